/**
 * Sprite-sheet data filled by GameCanvas.loadSpriteSheet (.ani) and loadSpriteSheetBasic (.bin2).
 */
final class Resource {
    // 5 shorts per clip: image slot (index into the sprite's imageIds), srcX, srcY, width, height
    short[] clips;
    // per frame, 4 shorts per part: clip, flags (bit 0 mirror x, bit 1 mirror y), dx, dy
    short[][] frames;
    // per frame x1, y1, x2, y2 (see Sprite.attackBoxes)
    short[][] bodyBoxTable;
    /**
     * The per-frame attack box, in the same layout.
     */
    short[][] attackBoxTable;
    // the same boxes for a left-facing sprite: [-x2, y1, -x1, y2]
    short[][] bodyBoxTableMirrored;
    /**
     * The mirrored attack boxes; e.g. [2, -30, 10, 0] becomes [-10, -30, -2, 0].
     */
    short[][] attackBoxTableMirrored;
    // step count per action
    byte[] actionLengths;
    // per action, (frame, duration) pairs
    short[][] actionSteps;
}
