/*
 * Registers itself in MidletHolder on construction; the first startApp builds the canvas, shows it
 * and starts its thread, later startApp calls only show it again, and quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    public GameMidlet() {
        MidletHolder.instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
