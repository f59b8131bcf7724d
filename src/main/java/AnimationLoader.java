import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Drives the loading screen 21: the constructor switches to it, load() (first paint of 21) sets
 * up the splash and runs changeScene(scene) on its own thread; when that is done loading is
 * cleared and the paint enters nextMode (screenAfterLoad).
 */
final class AnimationLoader implements Runnable {
    private static Random random = new Random();
    Image[] logoImages;
    private GameCanvas canvas;
    private int scene;
    private boolean quick;

    AnimationLoader(GameCanvas canvas, int scene, int nextMode, boolean quick) {
        this.canvas = canvas;
        this.scene = scene;
        this.quick = quick;
        canvas.screenAfterLoad = nextMode;
        canvas.loading = true;
        canvas.quickLoad = quick;
        canvas.splashProgress = 0;
        // The fields are set before the switch to 21, so the first paint of the loading screen
        // already sees loading set and progress at 0.
        canvas.setMode(21);
    }

    void load() {
        if (quick) {
            logoImages = new Image[0];
        } else {
            // logo.png is shown dark, logo2.png is revealed over it from the top as loading goes on
            logoImages = new Image[]{GameCanvas.loadImage("logo.png"), GameCanvas.loadImage("logo2.png")};
        }
        canvas.loadedImages = logoImages;
        String[] tips = canvas.tipTexts;
        String[] lines = new String[0];
        if (tips != null && tips.length > 0) {
            // The tip is wrapped to 230 pixels, and at most its first 3 lines are kept below. With
            // no tips the splash has no lines.
            lines = ConfigLoader.wrapText(tips[Math.abs(random.nextInt()) % tips.length], 230, GameCanvas.font, '\n');
            if (lines.length > 3) {
                String[] first = new String[3];
                System.arraycopy(lines, 0, first, 0, 3);
                lines = first;
            }
        }
        canvas.splashLines = lines;
        // The thread starts last, so the splash images and lines are in place before changeScene
        // runs.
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
            // This is in finally, so even a failed changeScene ends the loading and the paint
            // moves on to screenAfterLoad.
            canvas.loading = false;
        }
    }
}
