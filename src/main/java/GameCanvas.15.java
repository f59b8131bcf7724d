import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Game screen on an LCDUI Canvas. Sprite behaviour below is driven by 16-bit state codes whose
 * high byte is a category.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private ImageSheet spriteAnim;
    private ImageSheet angerTip;
    private ImageSheet effect;

    private int frameCount;
    private byte frameDelay = 40;

    private static int[] ARGB;

    public static Font font;

    private int cursorX;
    private int cursorY;
    private int itemUsage;
    private int cameraTargetX;
    private int cameraTargetY;

    public String message;

    private int textPadding;

    private Sprite hero;

    private int controllerIndex;

    // Number of hits taken while carrying a sprite
    private byte struggleCount;
    private Sprite carriedSprite;
    private int carryTimer;

    private int offsetX;
    private int offsetY;

    /**
     * Row-major tile grid. collisionMap[0].length is the column count used to split tile indices.
     */
    private byte[][] collisionMap;

    private int tileW;
    private int tileH;

    private byte phase;

    private SpriteList npcs;
    private SpriteList spriteList;

    private void setMonstersFrozen(boolean frozen) {
        if (frozen) {
            // The loop starts at 1, so the entry at index 0 is never frozen or unfrozen.
            // Non-monster kinds keep their flag.
            for (int i = 1; i < spriteList.size(); i++) {
                if (isMonsterKind(getUnit(i).kind)) {
                    getUnit(i).frozen = true;
                }
            }
            return;
        }
        for (int i = 1; i < spriteList.size(); i++) {
            if (isMonsterKind(getUnit(i).kind)) {
                getUnit(i).frozen = false;
            }
        }
    }

    /**
     * Returns true when the sprite is knocked by a colliding category-6 monster or picked up by
     * the hero, and false otherwise. Only the first matching monster is used.
     */
    private boolean checkInteraction(Sprite sprite) {
        // High byte of the state is its category
        byte category = (byte) (sprite.state >> 8);
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite other = getUnit(i);
            // Index 0 is included here, unlike in setMonstersFrozen. Sprites already in category
            // 2, 6 or 15, or in state 770 or 771, are not knocked again.
            if (sprite != other && collides(other, sprite) && isMonsterKind(other.kind) && (byte) (other.state >> 8) == 6
                    && category != 2 && category != 6
                    && category != 15 && sprite.state != 771 && sprite.state != 770) {
                applyState(sprite, other, (short) 770);
                return true;
            }
        }
        boolean heroNear = false;
        // Distance is measured to where the sprite will be after this frame's velocity, not to
        // where it is now.
        int distX = hero.posX - (sprite.posX + sprite.velX);
        int distY = hero.posY - (sprite.posY + sprite.velY);
        // Horizontal reach is half the hero's width; vertical reach is the full height.
        if (Math.abs(distX) <= hero.width >> 1 && Math.abs(distY) <= hero.height) {
            heroNear = true;
        }
        if (heroNear && hero.state == 1 && (byte) (hero.state >> 8) != 5 && (byte) (sprite.state >> 8) == 0) {
            // The hero is updated first because case 1536 places the sprite from the hero's drawY,
            // posY and facing. Code 1280 has no case of its own in applyState and gets the default
            // idle animation.
            applyState(hero, sprite, (short) 1280);
            // 1536 is 0x0600, category 6, the same category the loop above looks for in the other
            // sprite.
            applyState(sprite, hero, (short) 1536);
            carriedSprite = sprite;
            // Both counters restart on every pickup. Case 1542 of applyState reads struggleCount.
            carryTimer = 0;
            struggleCount = 0;
            return true;
        }
        return false;
    }

    private boolean clampToBounds(Sprite sprite) {
        // High half holds the blocked-side flags, low half the blocking tile index
        int result = boundsCheck(sprite);
        // The arithmetic shift keeps the sign, so a negative result from boundsCheck gives
        // negative flags and no correction is made.
        int flags = result >> 16;
        // The cast keeps the low 16 bits. A value of -1 means no blocking tile, and the
        // tile-relative targets below then fall back to the sprite's current position.
        short tile = (short) result;
        if (flags >= 0) {
            // Tile indices are row-major over collisionMap[0].length columns, and % binds tighter
            // than <<, so this is column * 16. With 20 columns, tile 45 is column 5, row 2, giving
            // tileLeft 80 and tileTop 32.
            int tileLeft = tile % collisionMap[0].length << 4;
            int tileTop = tile / collisionMap[0].length << 4;
            int rightOfTile = tile == -1 ? sprite.posX : tileLeft + tileW + 1;
            int leftOfTile = tile == -1 ? sprite.posX : tileLeft - 2;
            int belowTile = tile == -1 ? sprite.drawY : tileTop + tileH + 1;
            int aboveTile = tile == -1 ? sprite.drawY : tileTop - 2;
            int mapWidth = collisionMap[0].length * tileW;
            // Flags are bits: 1 and 2 are the left and right map edges, 4 and 8 the vertical
            // limits, 16 and 32 a tile on the left or right, 64 and 128 a tile above or below.
            // Only the single bits and the combinations listed are handled. Any other mix, such as
            // 3 or 48, falls to default and leaves the sprite uncorrected.
            switch (flags) {
                case 1:
                    // posX is the horizontal centre, so half the width puts the left edge on zero.
                    sprite.posX = sprite.width >> 1;
                    sprite.velX = 0;
                    break;
                case 2:
                    sprite.velX = 0;
                    // Keeps the right edge 2 pixels inside the map width.
                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                    break;
                case 4:
                    // The vertical limits apply only to kind 0; other kinds pass through
                    // unchanged.
                    if (sprite.kind == 0) {
                        sprite.placeY(sprite.width >> 1);
                        sprite.velX = 0;
                    }
                    break;
                case 8:
                    if (sprite.kind == 0) {
                        sprite.velX = 0;
                        sprite.placeY(240 - (sprite.width >> 1));
                    }
                    break;
                case 16:
                    sprite.velX = 0;
                    sprite.posX = rightOfTile;
                    break;
                case 32:
                    sprite.velX = 0;
                    sprite.posX = leftOfTile;
                    break;
                case 64:
                    sprite.velY = 0;
                    sprite.posY = belowTile;
                    break;
                // In the edge-plus-vertical cases (65, 66, 129, 130) vertical speed is cleared but
                // posY is not moved; only x is corrected.
                case 65:
                    sprite.posX = sprite.width >> 1;
                    sprite.velX = 0;
                    sprite.velY = 0;
                    break;
                case 66:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                    break;
                case 80:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = rightOfTile;
                    sprite.posY = belowTile;
                    break;
                case 96:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = leftOfTile;
                    sprite.posY = belowTile;
                    break;
                case 128:
                    sprite.velY = 0;
                    sprite.posY = aboveTile;
                    break;
                case 129:
                    sprite.posX = sprite.width >> 1;
                    sprite.velX = 0;
                    sprite.velY = 0;
                    break;
                case 130:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                    break;
                case 144:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = rightOfTile;
                    sprite.posY = aboveTile;
                    break;
                case 160:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = leftOfTile;
                    sprite.posY = aboveTile;
                    break;
                default:
                    break;
            }
        }
        // Always returns false, whatever was corrected.
        return false;
    }

    /**
     * Applies the entry effects of a state code (velocity, facing, animation) but never writes
     * sprite.state itself. Codes carry a category in the high byte, for example 770 is 0x0302,
     * category 3. Direction is a bit mask: 1 is -x, 2 is +x, 4 is -y, 8 is +y, and diagonals are
     * sums such as 5 or 10. Keep applyStateCompact in step when changing behaviour here.
     */
    private void applyState(Sprite sprite, Sprite other, int state) {
        switch (state) {
            case 0:
                sprite.velX = 0;
                sprite.gravity = 0;
                sprite.velZ = 0;
                sprite.velY = 0;
                // Collapses any diagonal or vertical facing to plain left or right. Anything
                // without bit 2 becomes 1.
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(2);
                } else {
                    sprite.setDirection(1);
                }
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
            case 1:
            case 2:
                // Horizontal speed is 4 and vertical speed is 2. Facings outside these eight, such
                // as 3 or 12, set no motion but still get the walk animation.
                switch (sprite.getDirection()) {
                    case 1:
                        setMotion(sprite, -4, 0, 0, 0);
                        break;
                    case 2:
                        setMotion(sprite, 4, 0, 0, 0);
                        break;
                    case 4:
                        setMotion(sprite, 0, -2, 0, 0);
                        break;
                    case 5:
                        setMotion(sprite, -4, -2, 0, 0);
                        break;
                    case 6:
                        setMotion(sprite, 4, -2, 0, 0);
                        break;
                    case 8:
                        setMotion(sprite, 0, 2, 0, 0);
                        break;
                    case 9:
                        setMotion(sprite, -4, 2, 0, 0);
                        break;
                    case 10:
                        setMotion(sprite, 4, 2, 0, 0);
                        break;
                    default:
                        break;
                }
                setAnimation(sprite, 1, sprite.getDirection(), false);
                return;
            case 4:
            case 5:
                // Head toward the target point
                if (sprite.targetX > sprite.posX) {
                    sprite.setDirection(2);
                    sprite.velX = 4;
                } else {
                    sprite.setDirection(1);
                    sprite.velX = -4;
                }
                if (sprite.targetY > sprite.posY) {
                    sprite.setDirection(sprite.getDirection() | 8);
                    sprite.velY = 2;
                } else {
                    sprite.setDirection(sprite.getDirection() | 4);
                    sprite.velY = -2;
                }
                // This reads the stored sprite.state, not the state argument, so the speed only
                // doubles if the sprite already holds state 5. Example: velX 4 becomes 8.
                if (sprite.state == 5) {
                    sprite.velX <<= 1;
                    setAnimation(sprite, 1, sprite.getDirection(), true);
                    return;
                }
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 6:
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 512:
                return;
            case 531:
                setAnimation(sprite, 2, sprite.getDirection(), true);
                return;
            case 533:
                {
                    int[] spot = findSpot(38, 8);
                    sprite.targetX = spot[0];
                    sprite.targetY = spot[1];
                    sprite.velX = -12;
                    sprite.setDirection(1);
                    setAnimation(sprite, 2, sprite.getDirection(), true);
                    triggerEffect(2, 1, true);
                    return;
                }
            case 534:
                sprite.setDirection(1);
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.posY = findSpot(sprite.posX, 15)[1];
                sprite.velZ = -13;
                sprite.velX = -9;
                setAnimation(sprite, 17, 1, true);
                break;
            case 768:
                // The sprite turns toward the attacker. A kind-0 attacker facing right (bit 2)
                // makes it face left; any other attacker, or one facing left, makes it face right.
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                // When checkKnockout returns true, damage, the hit animation and markHit are all
                // skipped.
                if (!checkKnockout(sprite, other)) {
                    applyDamage(other, sprite);
                    setAnimation(sprite, 7, sprite.getDirection(), true);
                    markHit(sprite, false, 1);
                    return;
                }
                break;
            case 769:
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                if (!checkKnockout(sprite, other)) {
                    applyDamage(other, sprite);
                    stagger(sprite);
                    setAnimation(sprite, 6, sprite.getDirection(), true);
                    markHit(sprite, true, 1);
                    return;
                }
                break;
            case 770:
            case 771:
                // Facing is copied from the attacker and then reversed, so velX pushes the sprite
                // the way the attacker faces. With a purely vertical facing (4 or 8) neither
                // branch runs, and velX keeps its earlier value.
                sprite.setDirection(other.getDirection());
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.velZ = -13;
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.velX = 8;
                } else if ((sprite.getDirection() & 1) != 0) {
                    sprite.setDirection(2);
                    sprite.velX = -8;
                }
                if (!checkKnockout(sprite, other)) {
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    // A solid tile one step ahead cancels only the horizontal push; the upward
                    // launch still happens.
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    if (state == 771) {
                        setAnimation(sprite, 9, sprite.getDirection(), true);
                    } else {
                        setAnimation(sprite, 8, sprite.getDirection(), true);
                    }
                    markHit(sprite, false, 1);
                    return;
                }
                break;
            case 772:
                {
                    sprite.gravity = 3;
                    sprite.velZ = -6;
                    // Keeps the sign of velX but sets its magnitude to 4. A velX of zero counts as
                    // negative and becomes -4.
                    if (sprite.velX > 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 14, sprite.getDirection(), true);
                    return;
                }
            case 1536:
                // Held above the hero
                sprite.velX = 0;
                sprite.velY = 0;
                // Held 6 pixels above the hero's draw line at the same depth, half a sprite width
                // in front, facing back toward the hero.
                sprite.drawY = hero.drawY - 6;
                sprite.posY = hero.posY;
                if ((hero.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.posX = hero.posX + (sprite.width >> 1);
                } else {
                    sprite.setDirection(2);
                    sprite.posX = hero.posX - (sprite.width >> 1);
                }
                setAnimation(sprite, 10, sprite.getDirection(), true);
                return;
            case 1537:
                {
                    if ((hero.getDirection() & 2) != 0) {
                        sprite.setDirection(2);
                        sprite.velX = 4;
                    } else {
                        sprite.setDirection(1);
                        sprite.velX = -4;
                    }
                    // Starts at the hero's posX, lifted 12 pixels on screen, moving the way the
                    // hero faces.
                    sprite.posX = hero.posX;
                    sprite.drawY -= 12;
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 12, sprite.getDirection(), true);
                    return;
                }
            case 1538:
                sprite.gravity = 6;
                sprite.velZ = -10;
                if ((hero.getDirection() & 2) != 0) {
                    // Direction comes from the hero, not from the other sprite.
                    sprite.velX = 14;
                } else {
                    sprite.velX = -14;
                }
                if (!checkKnockout(sprite, other)) {
                    setAnimation(sprite, 13, sprite.getDirection(), true);
                    return;
                }
                break;
            case 1539:
                {
                    triggerEffect(5, 1, true);
                    sprite.gravity = 3;
                    sprite.velZ = -6;
                    if ((sprite.getDirection() & 2) != 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 14, sprite.getDirection(), true);
                    return;
                }
            case 1542:
                setAnimation(sprite, 11, sprite.getDirection(), true);
                markHit(sprite, false, 1);
                // Below three struggles the knockout check runs; from three on it is skipped.
                if (struggleCount < 3) {
                    checkKnockout(sprite, other);
                    return;
                }
                break;
            case 1792:
                setAnimation(sprite, 14, sprite.getDirection(), true);
                return;
            case 2048:
                setAnimation(sprite, 15, sprite.getDirection(), true);
                return;
            case 3840:
                // Links are detached before the animation starts. A null links array is skipped.
                if (sprite.links != null) {
                    for (int i = 0; i < sprite.links.length; i++) {
                        detach(sprite, sprite.links[i]);
                    }
                }
                setAnimation(sprite, 16, sprite.getDirection(), true);
                return;
            // Unknown codes, including 1280, get the idle animation without any change to velocity
            // or facing.
            default:
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
        }
    }

    /**
     * Same dispatch as applyState, but with different animation indices (for example, 768 uses 5
     * instead of 7). In 533 the sprite moves at -8 and no effect is triggered. 534 has no case
     * here, so it falls to the default idle animation.
     */
    private void applyStateCompact(Sprite sprite, Sprite other, int state) {
        switch (state) {
            case 0:
                sprite.velX = 0;
                sprite.gravity = 0;
                sprite.velZ = 0;
                sprite.velY = 0;
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(2);
                } else {
                    sprite.setDirection(1);
                }
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
            case 1:
            case 2:
                switch (sprite.getDirection()) {
                    case 1:
                        setMotion(sprite, -4, 0, 0, 0);
                        break;
                    case 2:
                        setMotion(sprite, 4, 0, 0, 0);
                        break;
                    case 4:
                        setMotion(sprite, 0, -2, 0, 0);
                        break;
                    case 5:
                        setMotion(sprite, -4, -2, 0, 0);
                        break;
                    case 6:
                        setMotion(sprite, 4, -2, 0, 0);
                        break;
                    case 8:
                        setMotion(sprite, 0, 2, 0, 0);
                        break;
                    case 9:
                        setMotion(sprite, -4, 2, 0, 0);
                        break;
                    case 10:
                        setMotion(sprite, 4, 2, 0, 0);
                        break;
                    default:
                        break;
                }
                setAnimation(sprite, 1, sprite.getDirection(), false);
                return;
            case 4:
            case 5:
                // Head toward the target point
                if (sprite.targetX > sprite.posX) {
                    sprite.setDirection(2);
                    sprite.velX = 4;
                } else {
                    sprite.setDirection(1);
                    sprite.velX = -4;
                }
                if (sprite.targetY > sprite.posY) {
                    sprite.setDirection(sprite.getDirection() | 8);
                    sprite.velY = 2;
                } else {
                    sprite.setDirection(sprite.getDirection() | 4);
                    sprite.velY = -2;
                }
                if (sprite.state == 5) {
                    sprite.velX <<= 1;
                    setAnimation(sprite, 1, sprite.getDirection(), true);
                    return;
                }
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 6:
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 512:
                return;
            case 531:
                setAnimation(sprite, 2, sprite.getDirection(), true);
                return;
            case 533:
                {
                    int[] spot = findSpot(38, 8);
                    sprite.targetX = spot[0];
                    sprite.targetY = spot[1];
                    sprite.velX = -8;
                    sprite.setDirection(1);
                    setAnimation(sprite, 2, sprite.getDirection(), true);
                    return;
                }
            case 768:
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                if (!checkKnockout(sprite, other)) {
                    applyDamage(other, sprite);
                    setAnimation(sprite, 5, sprite.getDirection(), true);
                    markHit(sprite, false, 1);
                    return;
                }
                break;
            case 769:
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                if (!checkKnockout(sprite, other)) {
                    applyDamage(other, sprite);
                    stagger(sprite);
                    setAnimation(sprite, 4, sprite.getDirection(), true);
                    markHit(sprite, true, 1);
                    return;
                }
                break;
            case 770:
            case 771:
                sprite.setDirection(other.getDirection());
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.velZ = -13;
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.velX = 8;
                } else if ((sprite.getDirection() & 1) != 0) {
                    sprite.setDirection(2);
                    sprite.velX = -8;
                }
                if (!checkKnockout(sprite, other)) {
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    if (state == 771) {
                        setAnimation(sprite, 7, sprite.getDirection(), true);
                    } else {
                        setAnimation(sprite, 6, sprite.getDirection(), true);
                    }
                    markHit(sprite, false, 1);
                    return;
                }
                break;
            case 772:
                {
                    sprite.gravity = 3;
                    sprite.velZ = -6;
                    if (sprite.velX > 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 12, sprite.getDirection(), true);
                    return;
                }
            case 1536:
                // Held above the hero
                sprite.velX = 0;
                sprite.velY = 0;
                sprite.drawY = hero.drawY - 6;
                sprite.posY = hero.posY;
                if ((hero.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.posX = hero.posX + (sprite.width >> 1);
                } else {
                    sprite.setDirection(2);
                    sprite.posX = hero.posX - (sprite.width >> 1);
                }
                setAnimation(sprite, 8, sprite.getDirection(), true);
                return;
            case 1537:
                {
                    if ((hero.getDirection() & 2) != 0) {
                        sprite.setDirection(2);
                        sprite.velX = 4;
                    } else {
                        sprite.setDirection(1);
                        sprite.velX = -4;
                    }
                    sprite.posX = hero.posX;
                    sprite.drawY -= 12;
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 10, sprite.getDirection(), true);
                    return;
                }
            case 1538:
                sprite.gravity = 6;
                sprite.velZ = -10;
                if ((hero.getDirection() & 2) != 0) {
                    sprite.velX = 14;
                } else {
                    sprite.velX = -14;
                }
                if (!checkKnockout(sprite, other)) {
                    setAnimation(sprite, 11, sprite.getDirection(), true);
                    return;
                }
                break;
            case 1539:
                {
                    triggerEffect(5, 1, true);
                    sprite.gravity = 3;
                    sprite.velZ = -6;
                    if ((sprite.getDirection() & 2) != 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = probeCollision(sprite.posX, sprite.posX + sprite.velX, sprite.posY, sprite.posY + sprite.velY);
                    if (isSolid(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 12, sprite.getDirection(), true);
                    return;
                }
            case 1542:
                setAnimation(sprite, 9, sprite.getDirection(), true);
                markHit(sprite, false, 1);
                if (struggleCount < 3) {
                    checkKnockout(sprite, other);
                    return;
                }
                break;
            case 1792:
                setAnimation(sprite, 12, sprite.getDirection(), true);
                return;
            case 2048:
                setAnimation(sprite, 13, sprite.getDirection(), true);
                return;
            case 3840:
                if (sprite.links != null) {
                    for (int i = 0; i < sprite.links.length; i++) {
                        detach(sprite, sprite.links[i]);
                    }
                }
                setAnimation(sprite, 14, sprite.getDirection(), true);
                return;
            default:
                setAnimation(sprite, 0, sprite.getDirection(), true);
                break;
        }
    }
}
