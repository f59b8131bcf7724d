import javax.microedition.lcdui.Graphics;

final class Painter {
    /**
     * A row of one colour is reused across calls. It is rebuilt only when it is too short or
     * row[0] shows another colour.
     */
    private static int[] row;

    private Painter() {
    }

    // fills the rectangle with a translucent colour (argb, alpha in the top byte)
    static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (row == null || row.length < w || row[0] != argb) {
            // The row only grows, so a later narrower fill reuses the longer row.
            row = new int[Math.max(w, row == null ? 0 : row.length)];
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
        }
        for (int line = 0; line < h; line++) {
            // The same row is drawn h times. The true flag blends the alpha byte over what is
            // beneath.
            g.drawRGB(row, 0, w, x, y + line, w, 1, true);
        }
    }
}
