import javax.microedition.lcdui.*;

/**
 * Base of the game's menu. The game calls update and then handleInput once a frame with the raw
 * key code of the last key press (0 when none), reads itemChosen in the same frame and clears
 * it at the end of the frame, so one press acts once.
 */
public class Screen {
    public byte selectedIndex;
    public boolean itemChosen;

    public byte getSelectedIndex() { return selectedIndex; }

    public void setSelectedIndex(byte i) { selectedIndex = i; }

    public boolean isItemChosen() { return itemChosen; }

    /** Per-frame animation; nothing to animate here. */
    public void update() {}

    /** Up (-1) and down (-2) move the selection; fire (-5) and the left soft key (-6) choose it. */
    public void handleInput(int keyCode) {
        if (keyCode == -1) {
            // No bounds and no wrapping here; a byte can go negative. Subclasses check the range.
            selectedIndex--;
        } else if (keyCode == -2) {
            selectedIndex++;
        } else if (keyCode == -5 || keyCode == -6) {
            itemChosen = true;
        }
    }

    /** Lays the screen out again after the theme or fonts changed. */
    public void relayout() {}

    public void paint(Graphics g) {}
}
