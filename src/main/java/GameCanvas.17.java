import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable {
    private Effect effect;
    private Effect altEffect;
    private Effect extraEffect;
    private String message;
    private int mode;
    private int step = 2;
    private int layer;
    private byte frameDelay = 40;
    public static Font font;
    private int offsetX;
    private int offsetY;
    private int absX;
    private int absY;
    private int frameCount;
    public String title;
    private int animFrame;
    private Sprite player;
    private int walkAnim;
    private byte phase;
    private Sprite focusSprite;
    private int hitPause;
    private int hitIndex;
    private int shakePhase;
    public int status;
    private int cooldown;
    public static int cameraX;
    private byte[][] map;
    private int tileWidth2;
    private int tileHeight2;
    private byte blinkTimer;
    private ObjectList objectList;
    private ObjectList spriteList;

    // Runs one tick of a sprite's state machine; the high byte of the state selects its group.
    private void handleEvent(Sprite unit) {
        // The group is state >> 8, so 0x215 falls in group 2, 0x700 in group 7 and 0xF00 in group
        // 15.
        int moveIndex = unit.state >> 8;
        switch (moveIndex) {
            case 0:
                // Group 0 units are pinned to targetY every tick before any state is handled.
                unit.y = unit.targetY;
                switch (unit.state) {
                    case 0:
                        return;
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x06:
                        if (unit.state == 0x04 | unit.state == 0x05) {
                            final int x = unit.x;
                            final int y = unit.targetY;
                            final int[] here = toTileCoords(x, y);
                            final int x2 = unit.destX;
                            final int y2 = unit.destY;
                            final int[] dest = toTileCoords(x2, y2);
                            // Arrival is judged by tile, not pixel, and uses targetY, the height
                            // the unit settles to, rather than its current y.
                            final boolean sameX = here[0] == dest[0];
                            final boolean sameY = here[1] == dest[1];
                            // Each axis stops on its own once its tile matches, so the unit then
                            // moves along the other axis only.
                            if (sameX) unit.stopX = 0;
                            if (sameY) unit.stopY = 0;
                            // Arrived in both tile coordinates: scripts are reset, the state
                            // returns to 0, and this tick skips both the turn choice and the
                            // motion step.
                            if (sameX & sameY) {
                                resetScripts();
                                updateState(unit, null, (short) 0);
                                break;
                            }
                            if (unit.state == 0x04 || unit.state == 0x05) {
                                // States 4 and 5 move straight on without picking a turn.
                                stepMotion(unit);
                                break;
                            } else {
                                steerGhost(player, unit);
                                break;
                            }
                        }
                        // chooseTurn packs a direction code in the high 16 bits and a node index
                        // in the low 16. A negative code means no turn this tick, but the motion
                        // step below still runs.
                        final int move = chooseTurn(unit);
                        final int dir = move >> 16;
                        // The short cast keeps the low half signed, so 0xFFFF reads as -1, meaning
                        // no node. Each go* value then falls back to the unit's current position
                        // instead of the -16 the division would give.
                        final int gNode = (short) move;
                        if (dir >= 0) {
                            // This turns the node index into a pixel corner, 16 pixels per cell.
                            // With 20 columns, node 45 is column 5, row 2, so nx is 80, ny is 32
                            // and goLeft is 78.
                            final int nx = (gNode % map[0].length) << 4;
                            final int ny = (gNode / map[0].length) << 4;
                            final int goRight = gNode == -1 ? unit.x : nx + tileWidth2 + 1;
                            final int goLeft = gNode == -1 ? unit.x : nx - 2;
                            final int goDown = gNode == -1 ? unit.y : ny + tileHeight2 + 1;
                            final int goUp = gNode == -1 ? unit.y : ny - 2;
                            // This is the rightmost x the unit may take. With 20 columns,
                            // tileWidth2 of 16 and width 12, it is 320 - 2 - 6 = 312.
                            final int wrap = map[0].length * tileWidth2 - 2 - (unit.width >> 1);
                            // Codes combine as bits: 0x10 moves right, 0x20 left, 0x40 down and
                            // 0x80 up, so 0x50 is right plus down. A low 0x01 or 0x02 instead puts
                            // the unit at the left edge (half its width) or at the right edge.
                            switch (dir) {
                                case 0x41:
                                    unit.x = unit.width >> 1;
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    break;
                                case 0x42:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = wrap;
                                    break;
                                case 0x50:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goRight;
                                    // With no node, x stays where it was and targetY keeps its old
                                    // value.
                                    if (gNode != -1) unit.targetY = goDown;
                                    break;
                                case 0x60:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goLeft;
                                    if (gNode != -1) unit.targetY = goDown;
                                    break;
                                case 0x90:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goRight;
                                    if (gNode != -1) unit.targetY = goUp;
                                    break;
                                case 0xA0:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goLeft;
                                    if (gNode != -1) unit.targetY = goUp;
                                    break;
                                case 0x10:
                                    unit.stopX = 0;
                                    unit.x = goRight;
                                    break;
                                case 0x20:
                                    unit.stopX = 0;
                                    unit.x = goLeft;
                                    break;
                                case 0x40:
                                    unit.stopY = 0;
                                    if (gNode != -1) unit.targetY = goDown;
                                    break;
                                case 0x80:
                                    unit.stopY = 0;
                                    if (gNode != -1) unit.targetY = goUp;
                                    break;
                                case 0x81:
                                    unit.x = unit.width >> 1;
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    break;
                                case 0x82:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = wrap;
                                    break;
                                case 0x01:
                                    unit.x = unit.width >> 1;
                                    unit.stopX = 0;
                                    break;
                                case 0x02:
                                    unit.stopX = 0;
                                    unit.x = wrap;
                                    break;
                            }
                        }
                        stepMotion(unit);
                        break;
                    // State 0x10 waits for its trigger. It then restarts itself while
                    // player.flags[1] is 31 or 32, and otherwise goes to 0x303 in group 3.
                    case 0x10:
                        if (unit.triggered) {
                            if (player.flags[1] == 31 || player.flags[1] == 32) {
                                updateState(unit, null, (short) 0x10);
                            } else {
                                updateState(unit, null, (short) 0x303);
                            }
                        }
                        break;
                }
                break;
            case 2:
                final int x;
                final int y;
                final int x2;
                final int y2;
                final int[] here;
                final int[] dest;
                final boolean sameX;
                final boolean sameY;
                switch (unit.state) {
                    case 0x215:
                        interact(unit, player);
                        x = unit.x;
                        y = unit.targetY;
                        here = toTileCoords(x, y);
                        x2 = unit.destX;
                        y2 = unit.destY;
                        dest = toTileCoords(x2, y2);
                        sameX = here[0] == dest[0];
                        sameY = here[1] == dest[1];
                        if (sameX) unit.stopX = 0;
                        if (sameY) unit.stopY = 0;
                        if (sameX & sameY) {
                            updateState(unit, null, (short) 0);
                            // Stops are cleared after updateState, so they end at zero whatever it
                            // set.
                            unit.stopY = 0;
                            unit.stopX = 0;
                        }
                        stepMotion(unit);
                        break;
                    case 0x213:
                        x = unit.x;
                        y = unit.targetY;
                        here = toTileCoords(x, y);
                        x2 = unit.destX;
                        y2 = unit.destY;
                        dest = toTileCoords(x2, y2);
                        sameX = here[0] == dest[0];
                        sameY = here[1] == dest[1];
                        if (sameX) unit.stopX = 0;
                        if (sameY) unit.stopY = 0;
                        // & binds tighter than ||, so retries is decremented only on ticks where
                        // the unit has not arrived. It gives up once retries was already 0: a
                        // start of 3 allows three missed ticks and ends on the fourth.
                        if (sameX & sameY || unit.retries-- == 0) {
                            updateState(unit, null, (short) 0);
                            unit.stopY = 0;
                            unit.stopX = 0;
                        }
                        // Even after the reset above, this tick still interacts, picks a turn and
                        // moves.
                        interact(unit, player);
                        final int move = chooseTurn(unit);
                        final int dir = move >> 16;
                        final int gNode = (short) move;
                        if (dir >= 0) {
                            final int nx = (gNode % map[0].length) << 4;
                            final int ny = (gNode / map[0].length) << 4;
                            final int goRight = gNode == -1 ? unit.x : nx + tileWidth2 + 1;
                            final int goLeft = gNode == -1 ? unit.x : nx - 2;
                            final int goDown = gNode == -1 ? unit.y : ny + tileHeight2 + 1;
                            final int goUp = gNode == -1 ? unit.y : ny - 2;
                            // Only the eight move codes are handled here, so edge codes have no
                            // effect. With no node, goDown and goUp equal unit.y.
                            switch (dir) {
                                case 0x50:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goRight;
                                    unit.targetY = goDown;
                                    break;
                                case 0x60:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goLeft;
                                    unit.targetY = goDown;
                                    break;
                                case 0x90:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goRight;
                                    unit.targetY = goUp;
                                    break;
                                case 0xA0:
                                    unit.stopX = 0;
                                    unit.stopY = 0;
                                    unit.x = goLeft;
                                    unit.targetY = goUp;
                                    break;
                                case 0x10:
                                    unit.stopX = 0;
                                    unit.x = goRight;
                                    break;
                                case 0x20:
                                    unit.stopX = 0;
                                    unit.x = goLeft;
                                    break;
                                case 0x40:
                                    unit.stopY = 0;
                                    unit.targetY = goDown;
                                    break;
                                case 0x80:
                                    unit.stopY = 0;
                                    unit.targetY = goUp;
                                    break;
                            }
                        }
                        stepMotion(unit);
                        if (unit.triggered) {
                            updateState(unit, null, (short) 0);
                        }
                        break;
                    case 0x216:
                        if (unit.waitTimer > 0 && unit.y >= unit.targetY) {
                            if (unit.flags[1] == 1) {
                                setSpriteFrame(unit, 14, unit.getAnchor(), true);
                                player.setLayer(1);
                                updateState(player, null, (short) 0x07);
                                // Clearing waitTimer makes this branch fire once. The unit halts
                                // and hands the player state 0x07 on layer 1.
                                unit.stopX = 0;
                                unit.stopY = 0;
                                unit.waitTimer = 0;
                            } else if (unit.triggered) {
                                updateState(unit, null, (short) 0);
                            }
                        }
                        stepMotion(unit);
                        break;
                    default:
                        interact(unit, player);
                        if (unit.triggered) {
                            updateState(unit, null, (short) 0);
                        }
                }
                break;
            case 3:
                switch (unit.state) {
                    case 0x300:
                    case 0x301:
                        if (unit.triggered) {
                            updateState(unit, null, (short) 0);
                        }
                        break;
                    case 0x302:
                    case 0x303:
                    case 0x304:
                        snapToCell(unit);
                        if (unit.waitTimer > 0 && unit.y >= unit.targetY) {
                            // 0x302 and 0x303 both lead to 0x304 on landing, and 0x304 leads to
                            // 0x700, so the chain ends in group 7.
                            if (unit.state == 0x302 || unit.state == 0x303) {
                                updateState(unit, null, (short) 0x304);
                            } else {
                                updateState(unit, null, (short) 0x700);
                            }
                        }
                        stepMotion(unit);
                        break;
                }
                break;
            case 6:
                switch (unit.state) {
                    case 0x600:
                        if (unit.triggered) {
                            // Both sides of the pair are released together. If the tile at the
                            // unit's landing spot reads as one, the unit takes the player's x.
                            updateState(player, null, (short) 0);
                            updateState(unit, null, (short) 0);
                            unit.y = unit.targetY;
                            final int ty = tileValueAt(unit.x, unit.targetY);
                            if (isOne(ty)) unit.x = player.x;
                        } else if (player.state == 0x213) {
                            updateState(unit, player, (short) 0x601);
                        } else if (player.state == 0x214) {
                            updateState(unit, player, (short) 0x606);
                        } else if (player.state != 0x500) {
                            updateState(unit, null, (short) 0);
                            unit.y = unit.targetY;
                            final int ty = tileValueAt(unit.x, unit.targetY);
                            if (isOne(ty)) unit.x = player.x;
                        }
                        break;
                    case 0x601:
                        if (player.flags[3] > 0) {
                            // Lifting 3 pixels puts a unit that starts level above targetY, so the
                            // landing test in 0x602 is not met on its first tick.
                            unit.y -= 3;
                            updateState(unit, player, (short) 0x602);
                        }
                        break;
                    case 0x602:
                    case 0x603:
                        snapToCell(unit);
                        if (unit.waitTimer > 0 && unit.y >= unit.targetY) {
                            if (unit.state == 0x602) {
                                updateState(unit, player, (short) 0x603);
                            } else {
                                updateState(unit, player, (short) 0x700);
                            }
                        }
                        stepMotion(unit);
                        break;
                    case 0x606:
                        if (unit.triggered) {
                            // From phase 3 on, the unit breaks off to 0x302. Earlier, it returns
                            // to 0x600 and the player to 0x500, so the hold starts again.
                            if (phase >= 3) {
                                updateState(unit, player, (short) 0x302);
                            } else {
                                updateState(unit, player, (short) 0x600);
                                updateState(player, unit, (short) 0x500);
                            }
                        }
                        break;
                    case 0x605:
                        if (unit.y >= unit.targetY) {
                            updateState(unit, player, (short) 0);
                        }
                        stepMotion(unit);
                        break;
                }
                break;
            case 7:
                // Zero or negative health overrides every group 7 state and sends the unit to
                // 0xF00.
                if (unit.health <= 0) {
                    updateState(unit, null, (short) 0xF00);
                } else {
                    switch (unit.state) {
                        case 0x700:
                            if (unit.triggered) {
                                updateState(unit, null, (short) 0x800);
                            }
                            break;
                        case 0x701:
                            if (unit.triggered) {
                                updateState(unit, null, (short) 0x801);
                            }
                            break;
                    }
                }
                break;
            case 8:
                if (unit.triggered) {
                    updateState(unit, null, (short) 0);
                }
                break;
            case 10:
                if (unit.triggered) {
                    updateState(unit, null, (short) 0);
                }
                // Group 10 still moves on the tick its trigger resets it.
                stepMotion(unit);
                break;
            case 15:
                if (unit.triggered) {
                    // Kinds 0x0B and 0x0D to 0x10 survive and go to state 0x09, which matches no
                    // case in group 0, so from then on only y is pinned to targetY. All other
                    // kinds are removed, found by their frame value.
                    if (unit.kind != 0x0B && unit.kind != 0x0D && unit.kind != 0x0E && unit.kind != 0x0F && unit.kind != 0x10) {
                        removeSprite(indexOfUnitId(unit.frame));
                    } else {
                        updateState(unit, null, (short) 0x09);
                    }
                }
                break;
            case 127:
                // Any group 127 state forces a full stop: timers and stops are cleared, y is
                // pinned and the state goes back to 0.
                if (unit.state != 0) {
                    unit.pauseTimer = 0;
                    unit.waitTimer = 0;
                    unit.stopY = 0;
                    unit.stopX = 0;
                    unit.y = unit.targetY;
                    updateState(unit, null, (short) 0);
                }
                break;
        }
    }

    // Creates a unit from the template at the source's position and keeps it inside the 240-pixel view.
    private void spawnEntity(Sprite module, int templateId) {
        createUnit(templateId, 0, 0, 2, null);
        // Relies on createUnit appending the new unit as the last entry of spriteList.
        final Sprite unit = getUnit(spriteList.size() - 1);
        unit.x = module.x;
        unit.y = module.y;
        unit.targetY = module.targetY;
        // cameraX is the view's left edge. With cameraX 100, width 16 and x 105, the unit is 5
        // pixels in and gets shiftX(16).
        if (unit.x - cameraX <= unit.width) unit.shiftX(unit.width);
        else if (unit.x - cameraX >= 240) unit.shiftX(240 - unit.width);
        // State 0x101 is in group 1, which handleEvent has no case for, so it leaves the new unit
        // alone.
        updateState(unit, null, (short) 0x101);
    }

    private static StringBuffer logBuffer;
}
