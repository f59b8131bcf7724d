/**
 * Opens the paged text dialog at the bottom of the screen (drawn by drawInfoPanel, paged and
 * closed by handlePageKey) with the given text, lines per page, and no speaker portrait. With
 * wait set the script pauses until the dialog is closed.
 */
final class MessageBox {
    MessageBox(GameCanvas canvas, String text, int lines, boolean wait) {
        // '^' breaks lines, as in the speaker dialog of script command 38; 230 = box width - 10
        ObjectList list = GameCanvas.wrapText(text, GameCanvas.font, 230, '^');
        // A null speaker means the dialog draws no portrait.
        canvas.speakerName = null;
        canvas.linesPerPage = lines;
        canvas.currentIndexPage = 0;
        canvas.dialogLines = list;
        // The lines and paging are set before the showing flag, so the box never draws old lines.
        canvas.dialogShowing = true;
        if (wait) {
            canvas.setScriptState(4);
        }
    }
}
