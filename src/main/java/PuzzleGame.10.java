import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
	private boolean enabled = false;
	private Image image;
	private Image overlayImage;

	private byte[][] board;
	private byte[] candidateMaskA;
	private byte[] flags;
	private byte gridSize;

	private byte difficulty;
	private Random random;
	
	private int currentSlot;

	private byte phase;

	private byte difficulty2;
	private byte firstVisit;
	private byte[][] choiceData;
	private byte[] bitmask;
	private byte[] timeData;

	private short pageOffset;

	private long elapsedMillis;
	private byte bonusCount;

	private Image[] frameImages;

	private byte currentLevel2;
	private static byte currentLevelIndex;

	public static byte themeIndex;

	private byte diffIndex;
	
	private byte blinkPhase;
	
// Record store slots
	private static final String[] lookupTable;
	private byte chunkIndex; // Multi-purpose index

	private void saveRecord(byte index) {

		switch (index) {

			case 0:
				DrawUtil.writeByte(index, 0, currentLevel2);
				break;

			case 1:
				DrawUtil.writeByte(index, 0, difficulty2);
				DrawUtil.writeByte(index, 2, themeIndex);
				DrawUtil.writeByte(index, 3, firstVisit);
				break;

			case 2:
				byte[] arr = null;
				int pos = 0;
				
				final byte level = currentLevelIndex;
				
				// With no level in progress, arr stays null and that null is what gets written for
				// this level.
				if (board != null) { // Level in progress
					int cellCount = gridSize * gridSize;
					// A 12-byte header precedes three planes of cellCount bytes each. With
					// gridSize 9 this gives 81 * 3 + 12 = 255 bytes.
					arr = new byte[cellCount * 3 + 12];
					arr[pos++] = gridSize;
					arr[pos++] = difficulty;
					// This maps 0..255 onto -128..127, so a reader must add 128 back.
					arr[pos++] = (byte) (currentSlot - 128); // stored as a signed byte, offset by -128
					arr[pos++] = (byte) Calendar.getInstance().get(Calendar.DAY_OF_MONTH); // the byte data type is a signed value that can only store values from -128 to 127. 
					arr[pos++] = (byte) (Calendar.getInstance().get(Calendar.MONTH) + 1);
					int year = Calendar.getInstance().get(Calendar.YEAR);
					// Only the last two digits of the year are kept, so the value fits in a byte.
					while (year > 99) {
						year -= 100;
					}
					arr[pos++] = (byte) (year);
					arr[pos++] = (byte) Calendar.getInstance().get(Calendar.HOUR); // value range = 0 -> 11
					arr[pos++] = (byte) Calendar.getInstance().get(Calendar.MINUTE);
					arr[pos++] = (byte) Calendar.getInstance().get(Calendar.SECOND);
					// pos is 9 here, so pos - 3 is the hour byte written above.
					if (arr[pos - 3] < 13 && Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) {
						arr[pos - 3] += 12;
					}
					arr[pos++] = (byte) (elapsedMillis / 1000 / 60 / 60);
					arr[pos++] = (byte) (elapsedMillis / 1000 / 60);
					arr[pos++] = (byte) (elapsedMillis / 1000 % 60);
					// Cell planes always start right after the 12-byte header.
					pos = 12;
					for (int i = 0; i < cellCount; i++) {

						// Cells are stored row by row while board is indexed [col][row]. With
						// gridSize 9, i = 10 reads column 1, row 1.
						arr[i +  pos] =			board[i % gridSize][i / gridSize]; // Col, Row
						arr[i +  pos + cellCount] = candidateMaskA[i]; 
						arr[i +  pos + cellCount * 2] = flags[i];
						
					}
					new StringBuffer().append("save data size = ").append(arr.length).toString();
				}

				DrawUtil.writeRecord(index, level, arr);
				break;

			case 3:
				DrawUtil.writeRecord(index, chunkIndex, bitmask);
				DrawUtil.writeByte(index, 5, bonusCount);
				DrawUtil.writeByte(index, 6, diffIndex);
				break;

			case 4:
				DrawUtil.writeRecord(index, chunkIndex, timeData);
				break;
		}
		// Every case ends by persisting its store, so index must be a valid lookupTable position.
		DrawUtil.saveStore(index, lookupTable[index]);
	}

	private void loadRecord(byte slot) {
		switch (slot) {
			case 0:
				if (DrawUtil.loadStore(slot, lookupTable[slot])) {
					currentLevel2 = (byte) (DrawUtil.readByte(slot, 0));
				} else {
					currentLevel2 = -1;
				}
				break;

			case 1:
				if (DrawUtil.loadStore(slot, lookupTable[slot])) {
					difficulty2 = (byte) (DrawUtil.readByte(slot, 0));
					themeIndex = (byte) (DrawUtil.readByte(slot, 2));
					firstVisit = (byte) (DrawUtil.readByte(slot, 3));
				} else {
					difficulty2 = 1;
					themeIndex = 0;
					firstVisit = 0;
				}
				break;

			case 2:
				if (DrawUtil.loadStore(slot, lookupTable[slot])) {
					for (int i = 0; i < choiceData.length; i++) {
						choiceData[i] = DrawUtil.readRecord(slot, i);
					}
				} else {
					// Only the current level's entry is cleared. The other entries keep whatever
					// they held.
					choiceData[currentLevelIndex] = null;
				}
				break;

			case 3:
				if (DrawUtil.loadStore(slot, lookupTable[slot])) {
					bitmask = DrawUtil.readRecord(slot, chunkIndex);
					bonusCount = (byte) (DrawUtil.readByte(slot, 5));
					diffIndex = (byte) (DrawUtil.readByte(slot, 6));
				} else {
					// Create record stores
					bitmask = new byte[(pageOffset + 4) / 8 + 1];
					DrawUtil.writeRecord(slot, 0, new byte[(pageOffset + 4) / 8 + 1]); 
					DrawUtil.writeRecord(slot, 1, new byte[(pageOffset + 4) / 8 + 1]);
					DrawUtil.writeRecord(slot, 2, new byte[(pageOffset + 4) / 8 + 1]);
					DrawUtil.writeRecord(slot, 3, new byte[(pageOffset + 4) / 8 + 1]);
					DrawUtil.writeRecord(slot, 4, new byte[(pageOffset) / 8 + 1]);
					bonusCount = 0;
					DrawUtil.writeByte(slot, 5, bonusCount);
					diffIndex = 0;
					DrawUtil.writeByte(slot, 6, diffIndex);
				}
				break;

			case 4:
				if (DrawUtil.loadStore(slot, lookupTable[slot])) {
					timeData = DrawUtil.readRecord(slot, chunkIndex);
				} else {
					// Three bytes per entry. With pageOffset 60 this is 192 bytes.
					timeData = new byte[(pageOffset + 4) * 3];
					DrawUtil.writeRecord(slot, 0, new byte[(pageOffset + 4) * 3]); 
					DrawUtil.writeRecord(slot, 1, new byte[(pageOffset + 4) * 3]);
					DrawUtil.writeRecord(slot, 2, new byte[(pageOffset + 4) * 3]);
					DrawUtil.writeRecord(slot, 3, new byte[(pageOffset + 4) * 3]);
					DrawUtil.writeRecord(slot, 4, new byte[pageOffset * 3]);
				}
				break;
		}
	}
	private void reset() {
		board = null;

		// Store 0 is written with -1, but the in-memory value is put back after that write.
		byte savedProgress = currentLevel2;
		currentLevel2 = -1;
		
		difficulty2 = 1;
		firstVisit = 0;
		choiceData = new byte[5][];
		bitmask = new byte[(pageOffset + 16) / 8 + 1];
		DrawUtil.deleteStores();

		DrawUtil.initStores();
		DrawUtil.createStore((byte) 0, (byte) 1);
		// Each count matches the records this class uses in that store: store 3 uses indexes 0 to
		// 6, so it gets 7.
		DrawUtil.createStore((byte) 1, (byte) 4);
		DrawUtil.createStore((byte) 2, (byte) 5);
		DrawUtil.createStore((byte) 3, (byte) 7);
		DrawUtil.createStore((byte) 4, (byte) 5);
		
		DrawUtil.writeRecord((byte) 3, (byte) 0, new byte[(int) ((pageOffset + 4) / 8) + 1]);
		DrawUtil.writeRecord((byte) 3, (byte) 1, new byte[(int) ((pageOffset + 4) / 8) + 1]); 
		DrawUtil.writeRecord((byte) 3, (byte) 2, new byte[(int) ((pageOffset + 4) / 8) + 1]); 
		DrawUtil.writeRecord((byte) 3, (byte) 3, new byte[(int) ((pageOffset + 4) / 8) + 1]); 
		DrawUtil.writeRecord((byte) 3, (byte) 4, new byte[(int) ((pageOffset + 4) / 8) + 1]); 
		bonusCount = 0;
		DrawUtil.writeByte((byte) 3, (byte) 5, bonusCount);
		diffIndex = 0;
		DrawUtil.writeByte((byte) 3, (byte) 6, diffIndex);
		
		timeData = new byte[(pageOffset + 4) * 3];
		DrawUtil.writeRecord((byte) 4, (byte) 0, new byte[(pageOffset + 4) * 3]); 
		DrawUtil.writeRecord((byte) 4, (byte) 1, new byte[(pageOffset + 4) * 3]); 
		DrawUtil.writeRecord((byte) 4, (byte) 2, new byte[(pageOffset + 4) * 3]); 
		DrawUtil.writeRecord((byte) 4, (byte) 3, new byte[(pageOffset + 4) * 3]); 
		DrawUtil.writeRecord((byte) 4, (byte) 4, new byte[(pageOffset) * 3]); 

		saveRecord((byte) 0);
		currentLevel2 = savedProgress; 

		saveRecord((byte) 1);
		// This leaves currentLevelIndex at 4, so the save below writes record 4 of store 2.
		for (int i = 0; i < 1+4; i++) {
			currentLevelIndex = (byte) i;
		}
		saveRecord( (byte) 2);
		saveRecord( (byte) 3);
		saveRecord( (byte) 4);
		System.gc();
	}

	/**
	 * Generates a random number within the specified range
	 */
	private int randomBelow(int range) {
		// For a positive range the result lies in 0..range-1. A range of zero throws
		// ArithmeticException.
		return Math.abs(random.nextInt() % range);
	}

}
