import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the one GameCanvas, which runs the whole game from paint(). */
public final class Car extends MIDlet {
    /** The running MIDlet. */
    public static Car self;
    /** Set on the way out, so the canvas being hidden then does not open the pause menu. */
    public static boolean saved;
    private GameCanvas canvas;

    public Car() {
        self = this;
    }

    protected void startApp() {
        // startApp runs again after every resume, so the canvas is made only once and the game it
        // holds lives on.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Set before stopping the sound, so the canvas being hidden as the suite ends does not
        // open the pause menu.
        saved = true;
        SoundManager.stopAll();
        notifyDestroyed();
    }
}
