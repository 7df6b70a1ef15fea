import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas and the game on the first start and runs the frame loop on its
 * own thread. A later startApp, after a pause, resumes the game.
 */
public class GameData extends MIDlet implements Runnable {
    // Milliseconds a frame lasts at the least.
    private static final int FRAME_TIME = 50;

    private DrawUtil canvas;
    private PuzzleGame game;
    private Thread loop;
    private boolean looping = false;

    protected void startApp() {
        // game is null only on the first start; a later startApp follows pauseApp.
        if (game == null) {
            game = new PuzzleGame(this);
            canvas = new DrawUtil(this, game);
            game.initGame(canvas);
        } else {
            game.resume();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // One loop thread serves the MIDlet's whole life; once it has ended it is not started
        // again.
        if (loop == null) {
            looping = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        looping = false;
    }

    public void run() {
        while (looping) {
            long start = System.currentTimeMillis();
            game.update();
            // The update's own time is subtracted, so frames start about every 50 ms: a 30 ms
            // update sleeps 20. A longer frame still sleeps 1 ms so other threads get to run.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                looping = false;
            }
        }
    }

    /** Called by the game when the player leaves: ends the loop and the MIDlet. */
    public void exitApp() {
        looping = false;
        // Set before notifyDestroyed, so a flushScreen from the game no longer waits on a paint.
        canvas.ended = true;
        destroyApp(true);
        notifyDestroyed();
    }
}
