import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas that drives sprite AI and state changes. Facing flags used throughout: bit 1 is
 * left, 2 right, 4 up, 8 down; diagonals are sums, e.g. 9 is left and down, 6 is right and up.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Effect effect;
    private Effect angerTip;
    private Effect background2;
    private Effect attackTip;
    private int frameCount;
    private Image background;

    private int scrollX;
    private byte frameDelay = 40;

    private static int[] groundTiles;

    private int cursorIndex;
    private int cooldown2;
    private int animTick2;
    private int cursorX;
    private int cursorY;
    private int cameraTargetX;
    private int cellSize;


    private int actionPending;

    public String message;
    private int offsetY;

    private Sprite player;
    private int scrollX2;

    private byte phase;
    private int actionTimer;
    private int actionDuration;
    private int mode;
    public int score2;
    private static int tileHeight;

    private byte direction;
    private static Hashtable cache;

    private VolumeControl volumeControl;

    /**
     * Sets velocity, facing and animation frame for a sprite entering newState. Several states
     * return early when handleCollision reports true, which skips the frame and HP bar updates
     * after it.
     */
    private void applyStateChange(Sprite sprite, Sprite target, int newState) {
        switch (newState) {
            case 0:
                sprite.dx = 0;
                sprite.animOffset = 0;
                sprite.animDelay = 0;
                sprite.dy = 0;
                // Idle keeps only the horizontal facing, so any up or down bits are dropped here.
                if ((sprite.getFlags() & 2) != 0x0) {
                    sprite.setFlags(2);
                } else {
                    sprite.setFlags(1);
                }
                setSpriteFrame(sprite, 0, sprite.getFlags(), true);
                return;
            case 1:
                switch (sprite.getFlags()) {
                    case 1:
                        setMotion(sprite, -4, 0, 0, 0);
                        break;
                    case 2:
                        setMotion(sprite, 4, 0, 0, 0);
                        break;
                    case 4:
                        setMotion(sprite, 0, 2, 0, 0);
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
                }
                setSpriteFrame(sprite, 1, sprite.getFlags(), false);
                return;
            case 2:
                // Dash speeds come from the facing bits: dx is 6 to the right and -6 to the left,
                // dy is -3 up and 3 down. An axis with no bit set keeps its previous speed.
                if ((sprite.getFlags() & 2) != 0x0) {
                    sprite.dx = 6;
                } else if ((sprite.getFlags() & 1) != 0x0)
                    sprite.dx = -6;
                if ((sprite.getFlags() & 4) != 0x0) {
                    sprite.dy = -3;
                } else if ((sprite.getFlags() & 8) != 0x0) {
                    sprite.dy = 3;
                }
                setSpriteFrame(sprite, 1, sprite.getFlags(), false);
                return;
            case 6:
                setSpriteFrame(sprite, 1, sprite.getFlags(), true);
                return;
            case 4:
            case 5:
                if (sprite.targetX > sprite.x) {
                    sprite.setFlags(2);
                    sprite.dx = 4;
                } else {
                    sprite.setFlags(1);
                    sprite.dx = -4;
                }
                if (sprite.targetY > sprite.y) {
                    sprite.setFlags(sprite.getFlags() | 8);
                    sprite.dy = 2;
                } else {
                    sprite.setFlags(sprite.getFlags() | 4);
                    sprite.dy = -2;
                }
                // Doubling checks aiState, not newState, so state 5 runs at dx of 8 or -8 only
                // when aiState is also 5.
                if (sprite.aiState == 5) {
                    sprite.dx <<= 1;
                    setSpriteFrame(sprite, 1, sprite.getFlags(), true);
                    return;
                }
                setSpriteFrame(sprite, 1, sprite.getFlags(), true);
                return;
            case 16:
                if (!handleCollision(sprite, target)) {
                    setSpriteFrame(sprite, 14, sprite.getFlags(), true);
                    placeHpBar(sprite, true, 1);
                    return;
                }
                return;
            case 768:
                if (target != null) {
                    // A target facing right at stage 0 makes this sprite face left, towards it.
                    // Facing is set before handleCollision, so it holds even when that call
                    // returns early.
                    if (target.stage == 0 && (target.getFlags() & 0x2) != 0x0) {
                        sprite.setFlags(1);
                    } else {
                        sprite.setFlags(2);
                    }
                    if (handleCollision(sprite, target)) {
                        return;
                    }
                    steerGhost(target, sprite);
                }
                setSpriteFrame(sprite, 4, sprite.getFlags(), true);
                placeHpBar(sprite, false, 1);
                return;
            case 769:
                if (target != null) {
                    if (target.stage == 0 && (target.getFlags() & 0x2) != 0x0) {
                        sprite.setFlags(1);
                    } else {
                        sprite.setFlags(2);
                    }
                    if (handleCollision(sprite, target)) {
                        return;
                    }
                    steerGhost(target, sprite);
                }
                moveStep(sprite);
                setSpriteFrame(sprite, 3, sprite.getFlags(), true);
                placeHpBar(sprite, true, 1);
                return;
            case 770:
            case 771:
                if (target != null) {
                    sprite.setFlags(target.getFlags());
                    if (handleCollision(sprite, target)) {
                        return;
                    }
                } else {
                    // Without a target, ~ flips bits 1 and 2, so the branch below acts on the
                    // opposite side.
                    sprite.setFlags(~sprite.getFlags());
                }
                sprite.dy = 0;
                sprite.animOffset = 3;
                sprite.animDelay = -13;
                // Facing is swapped and dx points the other way, so the sprite is pushed 8 per
                // step away from the side it ends up facing. For example, with a target facing
                // right, this sprite faces left and dx is +8.
                if ((sprite.getFlags() & 2) != 0x0) {
                    sprite.setFlags(1);
                    sprite.dx = 8;
                } else if ((sprite.getFlags() & 1) != 0x0) {
                    sprite.setFlags(2);
                    sprite.dx = -8;
                }
                // Horizontal motion is cancelled if isOne holds for the tile scan along the step
                // or for the tile under the sprite.
                int next = scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy);
                if (isOne(next)) {
                    sprite.dx = 0;
                } else {
                    next = tileValueAt(sprite.x, sprite.y);
                    if (isOne(next)) {
                        sprite.dx = 0;
                    }
                }
                if (newState == 771) {
                    setSpriteFrame(sprite, 6, sprite.getFlags(), true);
                } else {
                    setSpriteFrame(sprite, 5, sprite.getFlags(), true);
                }
                placeHpBar(sprite, false, 1);
                return;
            case 772:
                sprite.animOffset = 3;
                sprite.animDelay = -6;
                // Keeps the sign of the current dx at a magnitude of 4; a dx of 0 counts as
                // leftward.
                if (sprite.dx > 0) {
                    sprite.dx = 4;
                } else {
                    sprite.dx = -4;
                }
                next = scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy);
                if (isOne(next)) {
                    sprite.dx = 0;
                }
                setSpriteFrame(sprite, 11, sprite.getFlags(), true);
                return;
            case 1536:
                sprite.dx = 0;
                sprite.dy = 0;
                // Pins the sprite to the player. For example, with width 20 and the player facing
                // right, x is player.x + 10, the sprite faces left, and top is 6 above the
                // player's top.
                sprite.top = player.top - 6;
                sprite.y = player.y;
                if ((player.getFlags() & 0x2) != 0x0) {
                    sprite.setFlags(1);
                    sprite.x = player.x + (sprite.width >> 1);
                } else {
                    sprite.setFlags(2);
                    sprite.x = player.x - (sprite.width >> 1);
                }
                setSpriteFrame(sprite, 7, sprite.getFlags(), true);
                return;
            case 1537:
                if ((player.getFlags() & 2) != 0x0) {
                    sprite.setFlags(2);
                    sprite.dx = 4;
                } else {
                    sprite.setFlags(1);
                    sprite.dx = -4;
                }
                sprite.x = player.x;
                // Top rises by 12 each time this state is entered.
                sprite.top -= 12;
                next = scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy);
                if (isOne(next)) {
                    sprite.dx = 0;
                }
                setSpriteFrame(sprite, 9, sprite.getFlags(), true);
                return;
            case 1538:
                sprite.animOffset = 6;
                sprite.animDelay = -10;
                if ((player.getFlags() & 0x2) != 0x0) {
                    sprite.dx = 14;
                } else {
                    sprite.dx = -14;
                }
                if (handleCollision(sprite, target)) {
                    return;
                }
                setSpriteFrame(sprite, 10, sprite.getFlags(), true);
                return;
            case 1792:
                setSpriteFrame(sprite, 11, sprite.getFlags(), true);
                return;
            case 2048:
                setSpriteFrame(sprite, 12, sprite.getFlags(), true);
                return;
            case 512:
                return;
            case 1539:
                setShake(5, 1, true);
                sprite.animOffset = 3;
                sprite.animDelay = -6;
                if ((sprite.getFlags() & 2) != 0x0) {
                    sprite.dx = 4;
                } else {
                    sprite.dx = -4;
                }
                next = scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy);
                if (isOne(next)) {
                    sprite.dx = 0;
                }
                setSpriteFrame(sprite, 11, sprite.getFlags(), true);
                return;
            case 533:
                int[] pos = toPixels(38, 8);
                sprite.targetX = pos[0];
                sprite.targetY = pos[1];
                sprite.dx = -8;
                sprite.setFlags(1);
                setSpriteFrame(sprite, 2, sprite.getFlags(), true);
                return;
            case 1542:
                setSpriteFrame(sprite, 8, sprite.getFlags(), true);
                placeHpBar(sprite, false, 1);
                // Collision is checked only while phase is below 3.
                if (phase < 3) {
                    handleCollision(sprite, target);
                }
                return;
            case 3840:
                // Spawns one entity per listed kind; a null list spawns nothing.
                if (sprite.spawnKinds != null) {
                    for (int index = 0; index < sprite.spawnKinds.length; index++) {
                        spawnEntity(sprite, sprite.spawnKinds[index]);
                    }
                }
                setSpriteFrame(sprite, 13, sprite.getFlags(), true);
                return;
            default:
                setSpriteFrame(sprite, 0, sprite.getFlags(), true);
                return;
        }
    }

    /**
     * Per-tick AI for one sprite. handleEvent runs on every path.
     */
    private void updateAi(Sprite sprite) {
        sprite.ticks++;
        // tryCollisionMove is called before frozen is tested, so it runs even for frozen sprites;
        // either condition skips the AI switch.
        if (tryCollisionMove(sprite) || sprite.frozen) {
            handleEvent(sprite);
            return;
        }
        switch (sprite.aiState) {
            case 0:
                if (sprite.ticks > randomRange(0, 2, 8)) {
                    if (sprite.inRange(player, 80, 20)) {
                        if (sprite.inRange(player, 40, 6)) {
                            sprite.timer = randomRange(0, 4, 16 + Math.abs(sprite.aggression));
                            sprite.setFlags(directionTo(sprite, player.x, player.y));
                            if (sprite.timer < 8 + Math.abs(sprite.aggression)) {
                                // frames must hold at least one entry for this pick.
                                sprite.frameIndex = randomRange(0, 0, sprite.frames.length - 1);
                                setSpriteFrame(sprite, sprite.frames[sprite.frameIndex], sprite.getFlags(), true);
                                updateState(sprite, null, (short) 512);
                            } else {
                                updateState(sprite, null, (short) 1);
                                // Negated after updateState, so this reverses whatever dx state 1
                                // left.
                                sprite.dx = -sprite.dx;
                                sprite.dy = 2;
                                if (randomRange(0, 0, 9) < 5) {
                                    sprite.dy = -sprite.dy;
                                }
                            }
                        } else if (sprite.inRange(player, 120, tileHeight * 3)
                                && randomRange(0, 4, 16) < 8 + Math.abs(sprite.aggression)) {
                            // Timer is horizontal steps minus vertical steps plus 2, using
                            // truncating division. For example, distX 60 and distY 15 give 60/6 -
                            // 15/3 + 2 = 7.
                            int distX = Math.abs(player.x - sprite.x);
                            int distY = Math.abs(player.y - sprite.y);
                            if (sprite.x < player.x) {
                                sprite.dx = 6;
                                sprite.setFlags(2);
                                sprite.timer = distX / sprite.dx;
                            } else {
                                sprite.dx = -6;
                                sprite.timer = distX / Math.abs(sprite.dx);
                                sprite.setFlags(1);
                            }
                            if (sprite.y < player.y) {
                                sprite.dy = 3;
                                sprite.setFlags(sprite.getFlags() | 8);
                                sprite.timer -= distY / sprite.dy;
                            } else {
                                sprite.dy = -3;
                                sprite.timer -= distY / Math.abs(sprite.dy);
                                sprite.setFlags(sprite.getFlags() | 4);
                            }
                            sprite.targetX = player.x;
                            sprite.targetY = player.y;
                            sprite.timer += 2;
                            if ((sprite.stage == 1) || (sprite.stage == 8)) {
                                updateState(sprite, null, (short) 531);
                            } else {
                                updateState(sprite, null, (short) 1);
                            }
                        } else {
                            sprite.timer = randomRange(0, 2, 15);
                            sprite.setFlags(directionTo(sprite, player.x, player.y));
                            if (sprite.timer < 3) {
                                sprite.setFlags(directionTo(sprite, player.x, player.y));
                                sprite.dx = -sprite.dx;
                                sprite.dx >>= 1;
                                if (randomRange(0, 0, 9) < 3) {
                                    sprite.dy = 0;
                                }
                                updateState(sprite, null, (short) 1);
                            } else if (sprite.timer < 8) {
                                sprite.setFlags(directionTo(sprite, player.x, player.y));
                                updateState(sprite, null, (short) 1);
                            } else {
                                sprite.setFlags(directionTo(sprite, player.x, player.y));
                                updateState(sprite, null, (short) 1);
                                sprite.dy = 0;
                            }
                        }
                    } else if (sprite.inRange(player, 120, tileHeight * 3)) {
                        sprite.timer = randomRange(0, 4, 10);
                        sprite.setFlags(directionTo(sprite, player.x, player.y));
                        updateState(sprite, null, (short) 2);
                    } else {
                        updateState(sprite, null, (short) 6);
                    }
                }
                break;
            case 1:
            case 2:
                // True when velocity opposes facing, for example facing left with dx > 0. Only
                // then is the early stop near the player skipped.
                boolean moving = ((sprite.getFlags() & 1) != 0x0 && sprite.dx > 0) || ((sprite.getFlags() & 2) != 0x0 && sprite.dx < 0);
                boolean blocked = moving;
                if (sprite.inRange(player, 30, 4) && !blocked) {
                    sprite.timer = 0;
                    updateState(sprite, null, (short) 0);
                } else {
                    // The old timer value is compared before the decrement: a timer of 3 moves for
                    // 3 more ticks and returns to state 0 on the 4th. A negative timer stops at
                    // once.
                    if ((sprite.timer--) <= 0) {
                        sprite.timer = 0;
                        updateState(sprite, null, (short) 0);
                    }
                }
                break;
            case 6:
                if (sprite.inRange(player, 60, 20)) {
                    updateState(sprite, null, (short) 0);
                } else {
                    sprite.setFlags(steerToward(sprite, player));
                }
        }
        handleEvent(sprite);
    }

    /**
     * Heading toward (tx, ty) as facing flags. For example, a sprite at (10,10) and a target at
     * (20,30) give 10. Pure vertical offsets never give 4 or 8; they keep the current flags. No
     * offset at all gives 1.
     */
    private static int directionTo(Sprite sprite, int tx, int ty) {
        int ddx = tx - sprite.x;
        int ddy = ty - sprite.y;
        int heading = sprite.getFlags();
        if (ddy > 0) {
            if (ddx > 0) {
                heading = 10;
            } else if (ddx < 0) {
                heading = 9;
            }
        } else if (ddy < 0) {
            if (ddx > 0) {
                heading = 6;
            } else if (ddx < 0) {
                heading = 5;
            }
        } else if (ddx > 0) {
            heading = 2;
        } else {
            heading = 1;
        }
        return heading;
    }

    /**
     * Sets dx/dy to 2 per axis toward other and returns the heading. A sprite steering to itself
     * keeps its flags and speeds. Headings 1 and 2 leave dy as it was.
     */
    private int steerToward(Sprite sprite, Sprite other) {
        if (sprite == other) {
            return sprite.getFlags();
        }
        int gx = other.x;
        int gy = other.y;
        int tolX = other.width;
        int tolY = other.height;
        int ddx = gx - sprite.x;
        int ddy = gy - sprite.y;
        int heading = directionTo(sprite, gx, gy);
        switch (heading) {
            case 1:
                sprite.dx = -2;
                break;
            case 2:
                sprite.dx = 2;
                break;
            case 4:
                sprite.dy = -2;
                break;
            case 5:
                sprite.dx = -2;
                sprite.dy = -2;
                break;
            case 6:
                sprite.dx = 2;
                sprite.dy = -2;
                break;
            case 8:
                sprite.dy = 2;
                break;
            case 9:
                sprite.dx = -2;
                sprite.dy = 2;
                break;
            case 10:
                sprite.dx = 2;
                sprite.dy = 2;
                break;
        }
        // stop on an axis once within the other sprite's extent
        if (Math.abs(ddx) <= tolX) {
            sprite.dx = 0;
        }
        if (Math.abs(ddy) <= tolY) {
            sprite.dy = 0;
        }
        return heading;
    }

    // reads a resource as 16-bit chars after its first two bytes, one entry per line
    private static String[] readLines(String name, int skipBytes) {
        StringBuffer textBuffer = new StringBuffer();
        ObjectList lines = new ObjectList();
        DataInputStream inputStream = openResourceStream(name);
        try {
            // Each readChar takes two bytes, big-endian.
            inputStream.skip(2L);
            char character;
            // A char is never -1, so the loop ends only when readChar throws at end of stream; the
            // empty catch turns that into normal completion.
            while ((character = inputStream.readChar()) != -1) {
                if (character == '\n') {
                    // Drops the character just before '\n', such as the '\r' of a CRLF line end. A
                    // '\n' with nothing buffered throws here and ends reading at that point.
                    textBuffer.deleteCharAt(textBuffer.length() - 1);
                    lines.add(textBuffer.toString());
                    textBuffer.delete(0, textBuffer.length());
                    continue;
                }
                textBuffer.append(character);
            }
        } catch (Exception ioError) {
        } finally {
            closeStream(inputStream);
        }
        // Text after the last newline is kept as a final line.
        if (textBuffer.length() > 0) {
            lines.add(textBuffer.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns a weight value, not an index, so callers need distinct weights to tell outcomes
     * apart. weights is sorted ascending in place, changing the caller's array. An empty array
     * throws on weights[0]; a single weight is returned as is.
     */
    private int pickWeighted(int[] weights) {
        for (int i = 0; i < weights.length - 1; i++) {
            int min = weights[i];
            int mi = i;
            for (int j = i + 1; j < weights.length; j++) {
                if (weights[j] < min) {
                    min = weights[j];
                    mi = j;
                }
            }
            weights[mi] = weights[i];
            weights[i] = min;
        }
        int totalWeight = 0;
        for (int i = 0; i < weights.length; i++) {
            totalWeight += weights[i];
        }
        // For example, {5,1,3} sorts to {1,3,5} with total 9. A pick of 0 gives 1, a pick of 2
        // gives 3, and a pick of 6 gives 5. A pick at or past the total matches no branch and
        // keeps weights[0].
        int pick = randomRange(0, 0, totalWeight);
        int acc = 0;
        int selected = weights[0];
        for (int i = 0; i < weights.length - 1; i++) {
            acc += weights[i];
            if (pick >= 0 && pick < weights[0]) {
                selected = acc;
                break;
            } else if (pick >= acc && pick < acc + weights[i + 1]) {
                selected = weights[i + 1];
                break;
            } else if (pick < acc + weights[i + 1]) {
                selected = weights[i + 1];
                break;
            }
        }
        return selected;
    }

}
