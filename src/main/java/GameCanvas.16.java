import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;

/**
 * Canvas that is also a Runnable. This part holds the enemy AI and the table that turns actions
 * into motion.
 */
public final class GameCanvas 
  extends Canvas
  implements Runnable
{

    private Effect effect;

    private Effect altEffect;

    private Effect background2;

    private int frameCount;

    private int scrollX;

    private byte frameDelay = 40;

    private static int[] colorTable;

    private int cursorIndex;

    private int cooldown2;

    private int animTick2;

    private int cursorX;

    private int cursorY;

    private int cameraTargetX;

    private int cellSize;

    public  String message;

    private int offsetY;

    private Sprite player;

    private int scrollX2;

    private byte phase;

    private int actionTimer;

    private int actionDuration;

    private int mode;

    public  int score2;

    private static int tileHeight;

    private byte direction;

    private static Hashtable cache;



    /**
     * Maps an action code to the sprite's velocity, facing and animation frame. other is the
     * sprite involved; only actions 770 and 771 check it for null.
     */
    private void applyMove(Sprite sprite, Sprite other, int action)
    {
        switch(action)
        {
        case 0:
            sprite.dx = 0;
            sprite.moveDelay = 0;
            sprite.turnDelay = 0;
            sprite.dy = 0;
            // Stopping keeps only horizontal facing: right if bit 2 was set, otherwise left, even
            // for a sprite facing only up or down.
            if ((sprite.flags() & 2) != 0)
            {
                sprite.setFlags(2);
            } else {
                sprite.setFlags(1);
            }
            setSpriteFrame(sprite, 0, sprite.flags(), true);
            return;

        case 1:
        case 2:
            // Flags are direction bits: 1 left, 2 right, 4 up, 8 down. Horizontal speed is twice
            // vertical. Empty or contradictory sets such as 0, 3, 7 and 11 call no setMotion.
            switch(sprite.flags())
            {
            case 0:
            case 3:
            case 7:
            case 11:
            default:
                break;

            case 1:
                setMotion(sprite, -4, 0, 0, 0);
                break;

            case 2:
                setMotion(sprite, 4, 0, 0, 0);
                break;

            case 4:
                setMotion(sprite, 0, -2, 0, 0);
                break;

            case 8:
                setMotion(sprite, 0, 2, 0, 0);
                break;

            case 5:
                setMotion(sprite, -4, -2, 0, 0);
                break;

            case 6:
                setMotion(sprite, 4, -2, 0, 0);
                break;

            case 9:
                setMotion(sprite, -4, 2, 0, 0);
                break;

            case 10:
                setMotion(sprite, 4, 2, 0, 0);
                break;
            }
            setSpriteFrame(sprite, 1, sprite.flags(), false);
            return;

        case 4:
        case 5:
            if (sprite.targetX > sprite.x)
            {
                sprite.setFlags(2);
                sprite.dx = 4;
            } else {
                sprite.setFlags(1);
                sprite.dx = -4;
            }
            if (sprite.targetY > sprite.y)
            {
                sprite.setFlags(sprite.flags() | 8);
                sprite.dy = 2;
            } else {
                sprite.setFlags(sprite.flags() | 4);
                sprite.dy = -2;
            }
            // State 5 doubles the horizontal step to 8.
            if (sprite.state == 5)
            {
                sprite.dx <<= 1;
                setSpriteFrame(sprite, 1, sprite.flags(), true);
            } else {
                setSpriteFrame(sprite, 1, sprite.flags(), true);
            }
            return;

        case 6:
            setSpriteFrame(sprite, 1, sprite.flags(), true);
            return;

        case 16:
            if (!handleCollision(sprite, other))
            {
                setSpriteFrame(sprite, 14, sprite.flags(), true);
                placeHpBar(sprite, true, 1);
            }
            return;

        case 512:
            setSpriteFrame(sprite, 5, sprite.flags(), true);
            return;

        case 531:
            setSpriteFrame(sprite, 2, sprite.flags(), true);
            return;

        case 533:
            int aiCode2[] = toPixels(17, 18);
            sprite.targetX = aiCode2[0];
            sprite.targetY = aiCode2[1];
            sprite.dx = -12;
            sprite.setFlags(1);
            setSpriteFrame(sprite, 2, sprite.flags(), true);
            setShake(2, 1, true);
            return;

        case 534:
            sprite.setFlags(1);
            sprite.dy = 0;
            sprite.moveDelay = 3;
            int aiCode1[] = toPixels(sprite.x, 15);
            sprite.y = aiCode1[1];
            sprite.turnDelay = -13;
            sprite.dx = -9;
            setSpriteFrame(sprite, 1, 1, true);
            return;

        case 768:
            if (other.stage == 0 && (other.flags() & 2) != 0)
                sprite.setFlags(1);
            else
                sprite.setFlags(2);
            if (!handleCollision(sprite, other))
            {
                steerGhost(other, sprite);
                setSpriteFrame(sprite, 7, sprite.flags(), true);
                placeHpBar(sprite, false, 1);
            }
            return;

        case 769:
            if (other.stage == 0 && (other.flags() & 2) != 0)
                sprite.setFlags(1);
            else
                sprite.setFlags(2);
            if (!handleCollision(sprite, other))
            {
                steerGhost(other, sprite);
                stepMotion(sprite);
                setSpriteFrame(sprite, 6, sprite.flags(), true);
                placeHpBar(sprite, true, 1);
            }
            return;

        case 770:
        case 771:
            if (other != null)
            {
                sprite.setFlags(other.flags());
                // A true result from handleCollision ends the action here, before any motion is
                // set.
                if (handleCollision(sprite, other)){
                    return;
                }
                placeHpBar(sprite, false, 1);
            } else
            {
                // With no attacker the facing bits are inverted, so the knockback below runs
                // against the sprite's current facing.
                sprite.setFlags(~sprite.flags());
            }
            sprite.dy = 0;
            sprite.moveDelay = 3;
            sprite.turnDelay = -13;
            // The sprite turns toward the hit side and slides away by 8; for example, an attacker
            // facing right (bit 2) leaves it facing left and moving right. If neither bit 1 nor
            // bit 2 is set, dx keeps its old value.
            if ((sprite.flags() & 2) != 0)
            {
                sprite.setFlags(1);
                sprite.dx = 8;
            } else
            if ((sprite.flags() & 1) != 0)
            {
                sprite.setFlags(2);
                sprite.dx = -8;
            }
            // Knockback is cancelled when the path to the new position crosses a tile of value
            // one, or when the sprite already stands in one.
            if (!isOne(scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy)))
            {
                if (isOne(tileValueAt(sprite.x, sprite.y)))
                    sprite.dx = 0;
            } else
            {
                sprite.dx = 0;
            }
            if (action == 771)
                setSpriteFrame(sprite, 9, sprite.flags(), true);
            else
                setSpriteFrame(sprite, 8, sprite.flags(), true);
            return;

        case 772:
            sprite.moveDelay = 3;
            sprite.turnDelay = -6;
            if (sprite.dx > 0)
                sprite.dx = 4;
            else
                sprite.dx = -4;
            if (isOne(scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy)))
                sprite.dx = 0;
            setSpriteFrame(sprite, 15, sprite.flags(), true);
            return;

        case 1536:
            sprite.dx = 0;
            sprite.dy = 0;
            // The carried sprite sits half its width in front of the player and 6 higher, facing
            // back toward the player.
            sprite.top = player.top - 6;
            sprite.y = player.y;
            if ((player.flags() & 2) != 0)
            {
                sprite.setFlags(1);
                sprite.x = player.x + (sprite.width >> 1);
            } else
            {
                sprite.setFlags(2);
                sprite.x = player.x - (sprite.width >> 1);
            }
            setSpriteFrame(sprite, 10, sprite.flags(), true);
            return;

        case 1537:
            if ((player.flags() & 2) != 0)
            {
                sprite.setFlags(2);
                sprite.dx = 4;
            } else
            {
                sprite.setFlags(1);
                sprite.dx = -4;
            }
            sprite.x = player.x;
            // This is subtracted on every call, so repeated calls keep raising the sprite by 12.
            sprite.top -= 12;
            if (isOne(scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy)))
                sprite.dx = 0;
            setSpriteFrame(sprite, 12, sprite.flags(), true);
            return;

        case 1538:
            sprite.moveDelay = 6;
            sprite.turnDelay = -10;
            if ((player.flags() & 2) != 0)
                sprite.dx = 14;
            else
                sprite.dx = -14;
            if (!handleCollision(sprite, other))
                setSpriteFrame(sprite, 13, sprite.flags(), true);
            return;

        case 1539:
            setShake(5, 1, true);
            sprite.moveDelay = 3;
            sprite.turnDelay = -6;
            if ((sprite.flags() & 2) != 0)
                sprite.dx = 4;
            else
                sprite.dx = -4;
            if (isOne(scanTiles(sprite.x, sprite.x + sprite.dx, sprite.y, sprite.y + sprite.dy)))
                sprite.dx = 0;
            setSpriteFrame(sprite, 15, sprite.flags(), true);
            return;

        case 1542:
            setSpriteFrame(sprite, 11, sprite.flags(), true);
            placeHpBar(sprite, false, 1);
            if (phase < 3)
                handleCollision(sprite, other);
            return;

        case 1792:
            setSpriteFrame(sprite, 15, sprite.flags(), true);
            return;

        case 2048:
            setSpriteFrame(sprite, 16, sprite.flags(), true);
            return;

        case 3840:
            if (sprite.spawnKinds != null)
            {
                for(int i = 0; i < sprite.spawnKinds.length; i++) {
                    spawnEntity(sprite, sprite.spawnKinds[i]);
                }

            }
            setSpriteFrame(sprite, 17, sprite.flags(), true);
            return;
        }
        // Any action not listed, 3 included, falls back to frame 0 without changing motion.
        setSpriteFrame(sprite, 0, sprite.flags(), true);
    }
    
    /**
     * Per-tick AI for one enemy. State 0 picks an action from the distance to the player. States 1
     * and 2 run until the cooldown expires or the player is reached. State 6 steers toward the
     * player until in range.
     */
    private void updateEnemy(Sprite sprite)
    {
        sprite.age++;
        // AI is skipped while a collision move is in progress or the sprite is paused, but
        // handleEvent still runs every tick.
        if(!tryCollisionMove(sprite))
        if(!sprite.paused)
        {
            switch(sprite.state)
            {

            case 0:
                // The threshold is drawn again every tick, so the first decision comes at a
                // varying age.
                if(sprite.age > randomRange(0, 2, 9))
                {
                    
                    if(sprite.isNear(player, 60, 20))
                    {
                        if(sprite.isNear(player, 30, 4))
                        {
                            sprite.cooldown = randomRange(0, 4, 16);
                            sprite.setFlags(directionTo(sprite, player.x, player.y));
                            // A larger drift in either direction widens the window for the close
                            // attack (512) over a retreat.
                            if(sprite.cooldown < 8 + Math.abs(sprite.drift))
                            {
                                sprite.hold = 0;
                                updateState(sprite, null, (short)512);
                                System.out.println("1 ");
                            } else
                            {
                                updateState(sprite, null, (short)1);
                                // Negating dx after entering state 1 sends the enemy away from the
                                // player while its facing still points at the player.
                                sprite.dx = -sprite.dx;
                                sprite.dy = 2;
                                if(randomRange(0, 0, 9) < 5)
                                    sprite.dy = -sprite.dy;
                            }
                        } else
                        if(sprite.isNear(player, 120, tileHeight * 3))
                        {
                            int dx2 = Math.abs(player.x - sprite.x);
                            int dy2 = Math.abs(player.y - sprite.y);
                            if(sprite.x < player.x)
                            {
                                sprite.dx = 8;
                                sprite.setFlags(2);
                                // Cooldown is the horizontal ticks minus the vertical ticks plus
                                // 2. For example, a gap of 80 by 20 gives 80/8 - 20/4 + 2 = 7. It
                                // can come out zero or negative.
                                sprite.cooldown = dx2 / sprite.dx;
                            } else
                            {
                                sprite.dx = -8;
                                sprite.cooldown = dx2 / Math.abs(sprite.dx);
                                sprite.setFlags(1);
                            }
                            if(sprite.y < player.y)
                            {
                                sprite.dy = 4;
                                sprite.setFlags(sprite.flags() | 8);
                                sprite.cooldown -= dy2 / sprite.dy;
                            } else
                            {
                                sprite.dy = -4;
                                sprite.cooldown -= dy2 / Math.abs(sprite.dy);
                                sprite.setFlags(sprite.flags() | 4);
                            }
                            sprite.targetX = player.x;
                            sprite.targetY = player.y;
                            sprite.cooldown += 2;
                            // Even while chasing, an enemy already within 10 across and 30
                            // vertically backs off instead.
                            if(Math.abs(sprite.x - player.x) < 10 && Math.abs(sprite.y - player.y) < 30)
                            {
                                updateState(sprite, null, (short)1);
                                sprite.dx = -sprite.dx;
                                sprite.dy = 2;
                                if(randomRange(0, 0, 9) < 5)
                                    sprite.dy = -sprite.dy;
                                System.out.println("3");
                            } else
                            if(sprite.state == 0)
                                updateState(sprite, null, (short)531);
                        } else
                        {
                            sprite.cooldown = randomRange(0, 2, 15);
                            sprite.setFlags(directionTo(sprite, player.x, player.y));
                            if(sprite.cooldown < 3)
                            {
                                sprite.setFlags(directionTo(sprite, player.x, player.y));
                                updateState(sprite, null, (short)1);
                                sprite.dx = -sprite.dx;
                                // After reversing, the retreat runs at half speed.
                                sprite.dx >>= 1;
                                if(randomRange(0, 0, 9) < 3)
                                    sprite.dy = 0;
                            } else
                            if(sprite.cooldown < 8)
                            {
                                sprite.setFlags(directionTo(sprite, player.x, player.y));
                                updateState(sprite, null, (short)1);
                            } else
                            {
                                sprite.setFlags(directionTo(sprite, player.x, player.y));
                                updateState(sprite, null, (short)1);
                                sprite.dy = 0;
                            }
                            System.out.println("4");
                        }
                    } else
                    if(sprite.isNear(player, 120, tileHeight * 3))
                    {
                        sprite.cooldown = randomRange(0, 4, 10);
                        sprite.setFlags(directionTo(sprite, player.x, player.y));
                        updateState(sprite, null, (short)2);
                    } else
                    {
                        updateState(sprite, null, (short)6);
                    }
                }
                break;

            case 1:
            case 2:
                // true when the sprite faces one way but moves the other
                boolean outOfScreen = ((sprite.flags() & 1) != 0) && sprite.dx > 0;
                outOfScreen  = outOfScreen ||((sprite.flags() & 2) != 0) && sprite.dx < 0;
                // A sprite backing away while facing the player is not stopped by coming into
                // range. Only the cooldown ends its retreat.
                if(sprite.isNear(player, 30, 4) && !outOfScreen)
                {
                    sprite.cooldown = 0;
                    updateState(sprite, null, (short)0);
                } else
                if(sprite.cooldown-- <= 0)
                {
                    sprite.cooldown = 0;
                    updateState(sprite, null, (short)0);
                }
                break;

            // Steers toward the player until back within the 60 by 20 range, then returns to state
            // 0 to decide again.
            case 6:
                if(sprite.isNear(player, 60, 20))
                    updateState(sprite, null, (short)0);
                else
                    sprite.setFlags(steerToward(sprite, player));
                break;
            }
        }
        handleEvent(sprite);
    }

}
