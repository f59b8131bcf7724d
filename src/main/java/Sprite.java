/**
 * A unit on the scene: player, enemy, prop, pickup, or one of the sub-sprites (overlay, projectile,
 * flashEffect) that a unit carries. posX is the x of the feet, posY the screen y (moves with the
 * jump), groundY the ground line (depth lane, landing y, depth-sort key).
 */
final class Sprite {
    int posX;
    int posY;
    int groundY;
    int velX;
    int velY;
    int jumpSpeed;
    int gravity;
    int width;
    int height;
    int depth = 10;
    /**
     * Starts facing right, but the box tables stay null until setDirection is called.
     */
    private int direction = 2;
    byte kind;
    short state;
    short prevState;
    int ticks;
    int targetX;
    int targetY;
    int hp;
    int maxHp;
    int power;
    int maxPower;
    int status;
    int steps;
    int timer;
    int attackIndex;
    int[] skillIds;
    int[] skillDamage;
    int aggression;
    int[] spawnKinds;
    /**
     * [0] is the drawn frame (boxValue) and [1] the current action (getAction).
     */
    int[] animState;
    boolean animDone;
    int[] imageIds;
    Resource sheet;
    boolean hidden;
    boolean frozen;
    int id;
    int layer;
    int baseLayer;
    int level;
    String name;
    int lives;
    Sprite overlay;
    Sprite projectile;
    Sprite flashEffect;
    Sprite[] linked;
    int comboQueued;
    boolean disabled;
    boolean locked;
    boolean inactive;
    boolean dead;
    boolean invincible;
    boolean uiElement;
    boolean visible;
    int fixedFrame;
    int loopStep;
    int prevFrame;
    int pendingAnim;
    /*
     * Box tables of sheet, one short[4] (x1, y1, x2, y2 from posX/posY) per frame. The body box is
     * Resource.bodyBoxTable and the attack box Resource.attackBoxTable: loadSpriteSheet boxMode 1
     * allocates only the first set and boxMode 2 only the second, and attackHits needs
     * attacker.attackBoxes and target.bodyBoxes, so a first-only sheet (props, pickups) can be hit
     * but never hits and a second-only sheet (shots, slashes) hits but is never hit.
     */
    short[][] attackBoxes;
    short[][] bodyBoxes;
    int storedValue;
    int pendingValue;
    int introStep;

    Sprite() {
        animState = new int[4];
        // -1 means unset. With fixedFrame at -1 the animated frame animState[0] is used.
        fixedFrame = -1;
        loopStep = -1;
        prevFrame = -1;
        pendingAnim = -1;
    }

    Sprite(int[] imageIds, Resource sheet) {
        this();
        this.imageIds = imageIds;
        this.sheet = sheet;
    }

    // facing bitmask: 1 left, 2 right, 4 up, 8 down (5, 6, 9, 10 diagonals)
    int getDirection() {
        return direction;
    }

    // also turns the box tables of the sheet with the facing; the factory sets the facing of every
    // new unit after its sheet, so a unit can hit and be hit from the start
    void setDirection(int direction) {
        this.direction = direction;
        // Without a sheet the box tables keep whatever they held.
        if (sheet != null) {
            // Bit 0 means left, so the diagonals 5 and 9 use the mirrored tables as well.
            boolean left = (direction & 1) != 0;
            bodyBoxes = left ? sheet.bodyBoxTableMirrored : sheet.bodyBoxTable;
            attackBoxes = left ? sheet.attackBoxTableMirrored : sheet.attackBoxTable;
        }
    }

    boolean inRange(Sprite other, int rangeX, int rangeY) {
        // The bounds are inclusive, unlike overlaps. Depth is compared on groundY, so a jump does
        // not change the lane.
        return Math.abs(other.posX - posX) <= rangeX && Math.abs(other.groundY - groundY) <= rangeY;
    }

    // places the sprite at a screen-relative x
    void setScreenX(int screenX) {
        posX = GameCanvas.cameraX + screenX;
    }

    int attackBox(int i) {
        return boxValue(attackBoxes, i);
    }

    int bodyBox(int i) {
        return boxValue(bodyBoxes, i);
    }

    // box edge i (0 left, 1 top, 2 right, 3 bottom) of the drawn frame; 0 when the frame has none
    private int boxValue(short[][] boxes, int i) {
        int frame = fixedFrame != -1 ? fixedFrame : animState[0];
        // A frame past the table or without a box counts as edge 0.
        if (boxes == null || frame >= boxes.length || boxes[frame] == null) {
            return 0;
        }
        return boxes[frame][i];
    }

    // called by setAnimation after an action (re)start
    void applyDirection(int direction) {
        setDirection(direction);
    }

    // hit-spark sub-sprite, hidden until showHitSpark shows it
    void createOverlay(int[] imageIds, Resource sheet) {
        overlay = new Sprite(imageIds, sheet);
        overlay.hidden = true;
    }

    // shot sub-sprite, hidden until launchProjectile fires it
    void createProjectile(int[] imageIds, Resource sheet) {
        projectile = new Sprite(imageIds, sheet);
        projectile.hidden = true;
    }

    boolean overlaps(Sprite other, int halfWidth, int halfDepth) {
        // The bounds are strict: a distance equal to halfWidth is not an overlap.
        return Math.abs(other.posX - posX) < halfWidth && Math.abs(other.groundY - groundY) < halfDepth;
    }

    int getAction() {
        return animState[1];
    }

    void setLayer(int layer) {
        this.layer = layer;
    }
}
