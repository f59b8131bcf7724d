import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Drives the loading screen 21: the constructor switches to it, load() (first paint of 21) sets
 * up the splash and runs changeScene(scene) on its own thread; when that is done paused is
 * cleared and the paint enters nextMode (score2).
 */
final class AnimationLoader implements Runnable {
    private static Random random = new Random();
    Image[] frames;
    private GameCanvas canvas;
    private int scene;
    private boolean quick;

    AnimationLoader(GameCanvas canvas, int scene, int nextMode, boolean quick) {
        this.canvas = canvas;
        this.scene = scene;
        this.quick = quick;
        canvas.score2 = nextMode;
        canvas.paused = true;
        canvas.paused2 = quick;
        canvas.splashProgress = 0;
        canvas.setMode(21);
    }

    void load() {
        if (quick) {
            frames = new Image[0];
        } else {
            // logo.png is shown dark, logo2.png is revealed over it from the top as loading goes on
            frames = new Image[]{GameCanvas.loadImage("logo.png"), GameCanvas.loadImage("logo2.png")};
        }
        canvas.loadedImages = frames;
        String[] tips = canvas.tipTexts;
        String[] lines = new String[0];
        if (tips != null && tips.length > 0) {
            lines = ConfigLoader.wrapText(tips[Math.abs(random.nextInt()) % tips.length], 230, GameCanvas.font, '\n');
            if (lines.length > 3) {
                String[] first = new String[3];
                System.arraycopy(lines, 0, first, 0, 3);
                lines = first;
            }
        }
        canvas.splashLines = lines;
        new Thread(this).start();
    }

    public void run() {
        try {
            canvas.changeScene(scene);
            if (!quick) {
                // keep the splash up for about a second (20 paints), at most 2 s
                for (int i = 0; i < 40 && canvas.splashProgress < 20; i++) {
                    Thread.sleep(50);
                }
            }
        } catch (Throwable e) {
        } finally {
            canvas.paused = false;
        }
    }
}
