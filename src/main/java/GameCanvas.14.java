import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private Effect effect;
    private Effect angerTip;
    private Effect background2;
    private Effect attackTip;
    private Effect bonusTimer;
    private String accountName;
    private String channelName;
    private int frameCount;
    private Image backBuffer;
    private Image background;
    private Image backImage;
    private int scrollX;
    private boolean flagB;
    private int lives = 2;
    private int animFrame3;
    private byte frameDelay = 40;
    private int bufferCount;
    private static int[] colorTable;
    private int scrollOffset;
    public static Font font;
    private int cursorIndex;
    private int cooldown2;
    private int animTick2;
    private int cursorX;
    private int cursorY;
    private int cameraTargetX;
    private int cellSize;
    private int actionPending;
    private static StringBuffer logBuffer;
    public String message;
    private int offsetY;
    private Sprite player;
    private byte comboCount;
    private int scrollX2;
    private byte phase;
    private Sprite targetActor;
    private int actionTimer;
    private int actionDuration;
    private int mode;
    public boolean paused2;
    private int animFrame;
    private static int tileHeight;
    public static int cameraX;
    private byte[][] mapData;
    private Image[] tileImages;
    private int tileWidth;
    private int tileHeight2;
    private ObjectList enemies;
    private ObjectList spriteList;
    private boolean hasPrompt;
    private byte areaType;
    private static Hashtable cache;
    private int cutsceneTarget;

    /** Drives a single actor by one frame along its state branch. */
    private void updateUnit(Sprite actor) {
        // Disabled actors are skipped completely: no timers, AI or events.
        if (actor.disabled) {
            return;
        }
        switch (actor.kind) {
            case 0:
            case 27:
                // attackIndex falls back to 0 after it has stayed nonzero for 11 frames.
                // actionDuration advances only while attackIndex is set.
                if (player.attackIndex != 0) {
                    actionDuration++;
                    if (actionDuration > 10) {
                        player.attackIndex = 0;
                        actionDuration = 0;
                    }
                }
                // mode wraps every 11 frames, and each wrap clears player.status. Every unit
                // struck below restarts this count.
                mode++;
                if (mode > 10) {
                    mode = 0;
                    player.status = 0;
                }
                // Once started (timer > 0), timer counts up to 11. It then hits up to
                // cutsceneTarget valid-kind units, starting from index 1. Kinds below 11 are
                // killed outright (health -1). Others lose maxHealth / 5: 30 loses 6, and anything
                // below 5 loses nothing.
                if (actor.timer > 0) {
                    actor.timer++;
                    if (actor.timer > 10) {
                        int selected = 0;
                        // The scan starts at 1, so entry 0 of spriteList is never struck.
                        for (int i = 1; i < spriteList.size(); i++) {
                            Sprite temp = getUnit(i);
                            if (isValidKind(temp.kind) && selected < cutsceneTarget) {
                                if (temp.kind < 11) {
                                    temp.health = -1;
                                } else {
                                    temp.health -= temp.maxHealth / 5;
                                }
                                // 770 is in group 3 (770 >> 8 = 3), the airborne hit reaction
                                // handled under case 3.
                                updateState(temp, player, (short) 770);
                                player.status++;
                                mode = 0;
                                selected++;
                            }
                        }
                        actor.timer = 0;
                    }
                }
                // the high byte of the state selects its group
                switch ((byte) (actor.state >> 8)) {
                    default:
                        return;

                    case 0:
                        // In group 0, jumpY tracks posY every frame. That makes it the landing
                        // height that the airborne states compare posY against. comboCount is a
                        // byte and wraps past 127.
                        actor.jumpY = actor.posY;
                        comboCount = (byte) (comboCount + 1);
                        switch (actor.state) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                                // States 4 and 5 walk toward targetX/targetY one cell axis at a
                                // time. Each axis whose cell matches the target's cell stops. When
                                // both match, scripts reset and the actor returns to state 0
                                // without moving.
                                if (actor.state == 4 || actor.state == 5) {
                                    int[] left = chooseTurnTarget(actor.posX, actor.posY);
                                    int[] right = chooseTurnTarget(actor.targetX, actor.targetY);
                                    boolean clear_x = left[0] == right[0];
                                    boolean clear_y = left[1] == right[1];
                                    if (clear_x) {
                                        actor.speedX = 0;
                                    }
                                    if (clear_y) {
                                        actor.speedY = 0;
                                    }
                                    if (clear_x & clear_y) {
                                        resetScripts();
                                        updateState(actor, null, (short) 0);
                                        return;
                                    }
                                    stepMotion(actor);
                                    return;
                                }
                                // blocked sides in the high half, map cell index in the low half
                                int move = chooseTurn(actor);
                                int axis = move >> 16;
                                short index = (short) move;
                                if (axis >= 0) {
                                    // Index to pixel, with 16 pixels per cell on this side. With
                                    // 20 columns, index 45 gives col 5 and row 2, so pixel 80, 32
                                    // and prev_x 78. For index -1 the results are never used:
                                    // every target falls back to posX or jumpY.
                                    int col = index % mapData[0].length;
                                    int row = index / mapData[0].length;
                                    col <<= 4;
                                    row <<= 4;
                                    // next_x and next_y sit just past the cell's far edge; prev_x
                                    // and prev_y sit 2 pixels before its near edge.
                                    int next_x = index == -1 ? actor.posX : col + tileWidth + 1;
                                    int prev_x = index == -1 ? actor.posX : col - 2;
                                    int next_y = index == -1 ? actor.jumpY : row + tileHeight2 + 1;
                                    int prev_y = index == -1 ? actor.jumpY : row - 2;
                                    // Map width in pixels, used to clamp against the right map
                                    // edge.
                                    int index_max = mapData[0].length * tileWidth;
                                    // The flags combine by OR. 1 and 2 clamp to the left or right
                                    // map edge, 4 and 8 to the screen edges (240 wide), 16 and 32
                                    // to the right or left of the cell, and 64 and 128 to below or
                                    // above it. Only the listed combinations move the actor; any
                                    // other value, such as 17 or 72, leaves it where it is.
                                    switch (axis) {
                                        case 1:
                                            actor.posX = (actor.width >> 1);
                                            actor.speedX = 0;
                                            break;
                                        case 2:
                                            actor.speedX = 0;
                                            actor.posX = index_max - 2 - (actor.width >> 1);
                                            break;
                                        case 4:
                                            actor.setScreenX(actor.width >> 1);
                                            actor.speedX = 0;
                                            break;
                                        case 8:
                                            actor.speedX = 0;
                                            actor.setScreenX(240 - (actor.width >> 1));
                                            break;
                                        case 16:
                                            actor.speedX = 0;
                                            actor.posX = next_x;
                                            break;
                                        case 32:
                                            actor.speedX = 0;
                                            actor.posX = prev_x;
                                            break;
                                        case 64:
                                            actor.speedY = 0;
                                            actor.posY = next_y;
                                            break;
                                        // 65 and 129 set only the X position, although both speeds
                                        // are cleared.
                                        case 65:
                                            actor.posX = (actor.width >> 1);
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            break;
                                        case 66:
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            actor.posX = index_max - 2 - (actor.width >> 1);
                                            break;
                                        case 80:
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            actor.posX = next_x;
                                            actor.posY = next_y;
                                            break;
                                        case 96:
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            actor.posX = prev_x;
                                            actor.posY = next_y;
                                            break;
                                        case 128:
                                            actor.speedY = 0;
                                            actor.posY = prev_y;
                                            break;
                                        case 129:
                                            actor.posX = (actor.width >> 1);
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            break;
                                        case 130:
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            actor.posX = index_max - 2 - (actor.width >> 1);
                                            break;
                                        case 144:
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            actor.posX = next_x;
                                            actor.posY = prev_y;
                                            break;
                                        case 160:
                                            actor.speedX = 0;
                                            actor.speedY = 0;
                                            actor.posX = prev_x;
                                            actor.posY = prev_y;
                                            break;
                                    }
                                }
                                Sprite hit;
                                // Only kinds 20-29 block the move. The actor is placed one pixel
                                // outside the hit box on the side it came from. X movement wins
                                // over Y, and both speeds are then cleared.
                                if ((hit = this.findCollision(actor, actor.speedX, actor.speedY)) != null && (hit.kind >= 20 && hit.kind <= 29)) {
                                    if (actor.speedX > 0) {
                                        actor.posX = (hit.posX - (hit.width >> 1)) - 1;
                                    } else if (actor.speedX < 0) {
                                        actor.posX = hit.posX + (hit.width >> 1) + 1;
                                    } else if (actor.speedY > 0) {
                                        actor.posY = (hit.posY - (hit.height >> 1)) - 1;
                                    } else if (actor.speedY < 0) {
                                        actor.posY = hit.posY + (hit.height >> 1) + 1;
                                    }
                                    actor.speedY = 0;
                                    actor.speedX = 0;
                                }
                                this.stepMotion(actor);
                                return;

                            case 9:
                                return;

                            case 17:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 0);
                                    player.setDirection(2);
                                }
                                // State 17 walks the actor until either its animation ends or the
                                // player comes within 30 pixels of the camera's left edge.
                                if (player.posX - cameraX < 30) {
                                    actor.speedX = 0;
                                    actor.animDone = true;
                                    updateState(actor, null, (short) 0);
                                    player.setDirection(2);
                                }
                                return;

                            case 18:
                                if (!actor.animDone) {
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                        }
                        return;

                    case 1:
                        switch (actor.state) {
                            case 256:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 257);
                                    return;
                                }
                                return;

                            case 257:
                            case 258:
                                boolean k_is_scene_main = animTick2 == 53 || animTick2 == 5;
                                if (k_is_scene_main) {
                                    // An airborne actor switches to 530 on input, but not when it
                                    // is already in 529 or 530 or came from 2816, 529 or 530.
                                    if (actor.jumpSpeed != 0 && actor.prevState != 2816 && actor.prevState != 529 && actor.prevState != 530 && actor.state != 530) {
                                        updateState(actor, null, (short) 530);
                                    }
                                }
                                // While the actor is falling, each finished animation advances 7
                                // to 8 and 8 to 9.
                                if (actor.jumpSpeed >= 0 && actor.animDone) {
                                    if (actor.anim[1] == 7) {
                                        setSpriteFrame(actor, 8, actor.getDirection(), false);
                                    } else if (actor.anim[1] == 8) {
                                        setSpriteFrame(actor, 9, actor.getDirection(), false);
                                    }
                                }
                                snapToCell(actor);
                                // Landing needs a positive jumpSpeed and posY no greater than
                                // jumpY. Kind 25 lands with jumpSpeed >= 0 instead.
                                if (actor.jumpSpeed > 0 && actor.jumpY >= actor.posY) {
                                    updateState(actor, null, (short) 259);
                                }
                                stepMotion(actor);
                                return;

                            case 259:
                                if (!actor.animDone) {
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                        }
                        return;

                    case 2:
                        if (actor.state == 520) {
                            if (actor.animDone) {
                                updateState(actor, null, (short) 517);
                                return;
                            }
                        } else if (actor.state == 521) {
                            if (actor.animDone) {
                                // timer = 1 arms the strike countdown at the top of this branch.
                                // It fires about ten frames later.
                                actor.timer = 1;
                                updateState(actor, null, (short) 518);
                                return;
                            }
                        } else if (actor.state == 518) {
                            // Parsed as (!hasPrompt && cellSize != 17) || kind 27. Kind 27 always
                            // advances; the others freeze here while a prompt is shown or cellSize
                            // is 17.
                            if (!hasPrompt && cellSize != 17 || (actor.kind == 27)) {
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 546);
                                }
                                snapToCell(actor);
                                stepMotion(actor);
                            }
                        } else if (actor.state == 546) {
                            if (!hasPrompt || (actor.kind == 27)) {
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 551);
                                }
                                snapToCell(actor);
                                stepMotion(actor);
                            }
                        } else if (actor.state == 551) {
                            snapToCell(actor);
                            stepMotion(actor);
                        }
                        // This runs on every group-2 frame, even when the state branch above did
                        // nothing. It collects at most cutsceneTarget units whose kind is valid,
                        // plus every kind 24 or 25 sprite. Index 0 is skipped.
                        int selected = 0;
                        ObjectList temp_list = new ObjectList();
                        for (int i = 1; i < spriteList.size(); i++) {
                            Sprite temp2 = getUnit(i);
                            if (isValidKind(temp2.kind)) {
                                if (selected < cutsceneTarget) {
                                    temp_list.add(temp2);
                                    selected++;
                                }
                            } else if (temp2.kind == 24 || temp2.kind == 25) {
                                temp_list.add(temp2);
                            }
                        }
                        int i = 0;
                        int cnt = temp_list.size();
                        // Every candidate goes through interact(). targetActor ends up as the last
                        // valid-kind candidate for which interact returned true; kinds 24 and 25
                        // reach targetActor only if isValidKind accepts them. If no candidate
                        // qualifies, targetActor keeps its previous value.
                        while (i < cnt) {
                            Sprite temp = (Sprite) temp_list.get(i++);
                            if (interact(player, temp) && isValidKind(temp.kind)) {
                                targetActor = temp;
                                actionTimer = 0;
                            }
                        }

                        // Air attacks end in one of three ways. 530 with vertical speed goes back
                        // to the fall state 258. 529 goes to 258 with frame 9 once it is no longer
                        // rising. Touching down from either state stops all motion and returns to
                        // state 0.
                        if (actor.state == 530 || actor.state == 529) {
                            if (actor.animDone) {
                                if ((actor.state == 530) && actor.jumpSpeed != 0) {
                                    updateState(actor, null, (short) 258);
                                } else if ((actor.state == 529) && actor.jumpSpeed >= 0) {
                                    updateState(actor, null, (short) 258);
                                    setSpriteFrame(actor, 9, actor.getDirection(), true);
                                }
                            }
                            snapToCell(actor);
                            if (actor.jumpSpeed > 0 && actor.jumpY >= actor.posY) {
                                actor.speedY = 0;
                                actor.speedX = 0;
                                updateState(actor, null, (short) 0);
                            }
                            stepMotion(actor);
                            // Combo window: input (animTick2 5 or 53) counts only near the end of
                            // the current animation. With 12 frames (last index 11), 513 accepts
                            // indices 7-11, 514 accepts 8-11 and 515 accepts 10 and 11. Only
                            // comboQueued > 0 matters; its value is never read.
                            return;
                        } else if ((actor.state == 513) || (actor.state == 514) || (actor.state == 515)) {
                            if (animTick2 == 53 || animTick2 == 5) {
                                if (actor.state == 513) {
                                    if (actor.anim[2] > (measureText(actor.spriteId).frameCounts[actor.anim[1]] - 1) - 5) {
                                        actor.comboQueued = 1;
                                    }
                                } else if (actor.state == 514) {
                                    if (actor.anim[2] > (measureText(actor.spriteId).frameCounts[actor.anim[1]] - 1) - 4) {
                                        actor.comboQueued = 2;
                                    }
                                } else if (actor.state == 515 && actor.anim[2] > (measureText(actor.spriteId).frameCounts[actor.anim[1]] - 1) - 2) {
                                    actor.comboQueued = 3;
                                }
                            }
                            if (!actor.animDone) {
                                return;
                            }
                            if (actor.comboQueued > 0) {
                                actor.comboQueued = 0;
                                if (actor.state == 513) {
                                    updateState(actor, null, (short) 514);
                                    return;
                                }
                                if (actor.state == 514) {
                                    System.out.println("SPT_ATT_COMBO3");
                                    updateState(actor, null, (short) 515);
                                    return;
                                }
                                if (actor.state == 515) {
                                    System.out.println("SPT_ATT_COMBO4");
                                    updateState(actor, null, (short) 516);
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                            } else {
                                updateState(actor, null, (short) 0);
                                return;
                            }
                        } else if (!actor.animDone) {
                            return;
                        } else {
                            if (targetActor != null) {
                                player.attackIndex++;
                                if (player.attackIndex > 3) {
                                    player.attackIndex = 0;
                                }
                                actionDuration = 0;
                            }
                            if (actor.comboQueued > 0) {
                                actor.comboQueued = 0;
                                if (actor.state == 513) {
                                    updateState(actor, null, (short) 514);
                                    return;
                                }
                                if (actor.state == 514) {
                                    System.out.println("SPT_ATT_COMBO3");
                                    updateState(actor, null, (short) 515);
                                    return;
                                }
                                if (actor.state == 515) {
                                    System.out.println("SPT_ATT_COMBO4");
                                    updateState(actor, null, (short) 516);
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                            } else {
                                updateState(actor, null, (short) 0);
                                return;
                            }
                        }
                    // All group-2 paths above return, so nothing falls into this case.
                    case 3:
                        switch (actor.state) {
                            case 768:
                            case 769:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 0);
                                    return;
                                }
                                return;

                            case 770:
                            case 771:
                            case 772:
                                this.snapToCell(actor);
                                if (actor.jumpSpeed > 0 && actor.jumpY >= actor.posY) {
                                    // On landing, animation 24 moves to state 772. Animation 25
                                    // switches to frame 26 and stays in the current state. Any
                                    // other animation enters the down state 1792 (group 7).
                                    if (actor.anim[1] == 24) {
                                        updateState(actor, null, (short) 772);
                                    } else if (actor.anim[1] == 25) {
                                        setSpriteFrame(actor, 26, actor.getDirection(), true);
                                    } else {
                                        updateState(actor, null, (short) 1792);
                                    }
                                }
                                this.stepMotion(actor);
                                return;

                            case 773:
                                if (actor.jumpSpeed > 0 && actor.jumpY >= actor.posY) {
                                    if (actor.anim[1] == 24) {
                                        setSpriteFrame(actor, 26, actor.getDirection(), true);
                                    } else {
                                        updateState(actor, null, (short) 1792);
                                    }
                                }
                                this.stepMotion(actor);
                                return;
                        }
                        return;

                    case 4:
                        if (!actor.animDone) {
                            return;
                        }
                        updateState(actor, null, (short) 0);
                        return;

                    case 5:
                        switch (actor.state) {
                            case 531:
                                if (actor.animDone) {
                                    this.phase = 0;
                                    player.attackIndex = 0;
                                    actionDuration = 0;
                                    updateState(actor, null, (short) 0);
                                    return;
                                }
                                return;

                            case 532:
                                if (actor.animDone) {
                                    if (this.phase > 2) {
                                        this.phase = 0;
                                        player.attackIndex = 0;
                                        actionDuration = 0;
                                        updateState(actor, null, (short) 0);
                                        return;
                                    } else {
                                        updateState(actor, null, (short) 1280);
                                    }
                                }
                                return;

                            case 1280:
                                // Inputs 3/52 and 4/54 turn to directions 1 and 2 and go to 531.
                                // Input 5/53 goes to 532 and counts phase. With no matching input
                                // the actor waits here.
                                if (animTick2 == 3 || animTick2 == 52) {
                                    actor.setDirection(1);
                                    updateState(actor, null, (short) 531);
                                } else if (animTick2 == 4 || animTick2 == 54) {
                                    actor.setDirection(2);
                                    updateState(actor, null, (short) 531);
                                } else if (animTick2 == 5 || animTick2 == 53) {
                                    updateState(actor, null, (short) 532);
                                    this.phase = (byte) (this.phase + 1);
                                }
                                return;
                        }
                        return;

                    case 7:
                        // Health is checked before the sub-state, so any group-7 state with no
                        // health left goes straight to the death state 3840.
                        if (actor.health <= 0) {
                            updateState(actor, null, (short) 3840);
                            return;
                        }
                        switch (actor.state) {
                            case 1792:
                                // A fall that came through 773 never advances from 1792 here.
                                if (actor.prevState != 773 && actor.animDone) {
                                    updateState(actor, null, (short) 2048);
                                    return;
                                }
                                return;

                            case 1793:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 2049);
                                    return;
                                }
                                return;
                        }
                        return;

                    case 8:
                        if (actor.animDone) {
                            updateState(actor, null, (short) 0);
                            return;
                        }
                        return;

                    case 15:
                        if (actor.animDone) {
                            // Handled only once the death animation has finished, and never while
                            // cellSize is 40. flagB or a null background2 sends the game to screen
                            // 18; otherwise it goes to background2's target screen.
                            if ((cellSize != 40)) {
                                if (!flagB && background2 != null) {
                                    byte winId = background2.targetScreen;
                                    openScreen(winId, winId, true);
                                    return;
                                } else {
                                    openScreen(18, 18, true);
                                    return;
                                }
                            }
                            return;
                        }
                        return;

                    case 127:
                        // Any state in group 127 is a hard reset: all motion stops, the landing
                        // height is re-based and the state becomes 0.
                        if (actor.state != 0) {
                            actor.jumpTime = 0;
                            actor.jumpSpeed = 0;
                            actor.speedY = 0;
                            actor.speedX = 0;
                            actor.jumpY = actor.posY;
                            updateState(actor, null, (short) 0);
                            return;
                        }
                        return;
                }

            // The player block always returns before this case.
            case 1:
                this.updateEnemy(actor);
                return;

            case 2: {
                Sprite dest = actor;
                dest.ticks++;
                // Status 7 marks a charge that has just been used. timer counts to 51 and then
                // clears it. A new charge needs timer == 0, so charges come at most once per 51
                // frames.
                if (dest.status == 7) {
                    dest.timer++;
                    if (dest.timer > 50) {
                        dest.timer = 0;
                        dest.status = 0;
                    }
                }
                // The AI runs only when tryCollisionMove returns false and the sprite is not
                // stunned. handleEvent still runs every frame.
                if (!this.tryCollisionMove(dest) && !dest.stunned) {
                    switch (dest.state) {
                        case 0:
                            if (dest.ticks > randomRange(0, 2, 8)) {
                                if (dest.inRange(player, 240, tileHeight)) {
                                    // Each approach is timed as horizontal steps minus vertical
                                    // steps plus 2. With dx 60, dy 9 and speeds 6 and 3, that is
                                    // 10 - 3 + 2 = 9. A wide vertical gap can make steps zero or
                                    // negative, which ends a walk on its first frame.
                                    int dx = Math.abs(player.posX - dest.posX);
                                    int dy = Math.abs(player.posY - dest.posY);
                                    if (dest.posX < player.posX) {
                                        dest.speedX = 6;
                                        dest.setDirection(2);
                                        dest.steps = dx / dest.speedX;
                                    } else {
                                        dest.speedX = -6;
                                        dest.steps = dx / Math.abs(dest.speedX);
                                        dest.setDirection(1);
                                    }
                                    if (dest.posY < player.posY) {
                                        dest.speedY = 3;
                                        dest.setDirection(dest.getDirection() | 8);
                                        dest.steps = dest.steps - dy / dest.speedY;
                                    } else {
                                        dest.speedY = -3;
                                        dest.steps = dest.steps - dy / Math.abs(dest.speedY);
                                        dest.setDirection(dest.getDirection() | 4);
                                    }
                                    dest.targetX = player.posX;
                                    dest.targetY = player.posY;
                                    dest.steps += 2;
                                    // Charging needs a low draw, an active parent and a finished
                                    // cooldown. If the draw passes but the player is in the
                                    // hit-reaction group 3, the state stays 0 this frame. A failed
                                    // draw falls back to the pursuit state 6.
                                    if (randomRange(0, 0, 10) < 7 && dest.parent.active && dest.timer == 0) {
                                        if ((byte) (player.state >> 8) != 3) {
                                            dest.status = 7;
                                            updateState(dest, null, (short) 517);
                                        }
                                    } else {
                                        updateState(dest, null, (short) 6);
                                    }
                                } else if (dest.inRange(player, 80, 20)) {
                                    // Melee range. Steps are drawn from 4 to 16 + aggression, and
                                    // a draw under 8 + aggression attacks with a random attack
                                    // animation. Otherwise the sprite backs off, reversing speedX,
                                    // with a random vertical sign.
                                    if (dest.inRange(player, 40, 6)) {
                                        dest.steps = randomRange(0, 4, 16 + dest.aggression);
                                        dest.setDirection(directionTo(dest, player.posX, player.posY));
                                        if (dest.steps < 8 + dest.aggression) {
                                            dest.attackIndex = randomRange(0, 0, dest.attackAnims.length - 1);
                                            this.setSpriteFrame(dest, dest.attackAnims[dest.attackIndex], dest.getDirection(), true);
                                            updateState(dest, null, (short) 512);
                                        } else {
                                            updateState(dest, null, (short) 1);
                                            dest.speedX = -dest.speedX;
                                            dest.speedY = 2;
                                            if (randomRange(0, 0, 9) < 5) {
                                                dest.speedY = -dest.speedY;
                                            }
                                        }
                                    } else if (dest.inRange(player, 120, tileHeight * 3) && randomRange(0, 4, 16) < 8 + dest.aggression) {
                                        int dx = Math.abs(player.posX - dest.posX);
                                        int dy = Math.abs(player.posY - dest.posY);
                                        if (dest.posX < player.posX) {
                                            dest.speedX = 6;
                                            dest.setDirection(2);
                                            dest.steps = dx / dest.speedX;
                                        } else {
                                            dest.speedX = -6;
                                            dest.steps = dx / Math.abs(dest.speedX);
                                            dest.setDirection(1);
                                        }
                                        if (dest.posY < player.posY) {
                                            dest.speedY = 3;
                                            dest.setDirection(dest.getDirection() | 8);
                                            dest.steps = dest.steps - dy / dest.speedY;
                                        } else {
                                            dest.speedY = -3;
                                            dest.steps = dest.steps - dy / Math.abs(dest.speedY);
                                            dest.setDirection(dest.getDirection() | 4);
                                        }
                                        dest.targetX = player.posX;
                                        dest.targetY = player.posY;
                                        dest.steps += 2;
                                        if (dest.kind != 1 && dest.kind != 8) {
                                            updateState(dest, null, (short) 1);
                                        } else {
                                            updateState(dest, null, (short) 531);
                                        }
                                    } else {
                                        // The sprite hangs around. Draws under 3 retreat at half
                                        // the reversed speed and sometimes drop the vertical
                                        // speed. Draws under 8 approach. Higher draws approach
                                        // horizontally only.
                                        dest.steps = randomRange(0, 2, 15);
                                        dest.setDirection(directionTo(dest, player.posX, player.posY));
                                        if (dest.steps < 3) {
                                            dest.setDirection(directionTo(dest, player.posX, player.posY));
                                            dest.speedX = -dest.speedX;
                                            dest.speedX >>= 1;
                                            if (randomRange(0, 0, 9) < 3) {
                                                dest.speedY = 0;
                                            }
                                            updateState(dest, null, (short) 1);
                                        } else if (dest.steps < 8) {
                                            dest.setDirection(directionTo(dest, player.posX, player.posY));
                                            updateState(dest, null, (short) 1);
                                        } else {
                                            dest.setDirection(directionTo(dest, player.posX, player.posY));
                                            updateState(dest, null, (short) 1);
                                            dest.speedY = 0;
                                        }
                                    }
                                } else if (dest.inRange(player, 120, tileHeight * 3)) {
                                    dest.steps = randomRange(0, 4, 10);
                                    dest.setDirection(directionTo(dest, player.posX, player.posY));
                                    updateState(dest, null, (short) 2);
                                } else {
                                    updateState(dest, null, (short) 6);
                                }
                            }
                            break;

                        case 1:
                        case 2:
                            // overturn is true when the facing and the horizontal speed disagree:
                            // facing bit 1 while moving right, or bit 2 while moving left. Only a
                            // sprite that is not backing off stops early next to the player.
                            boolean overturn = ((dest.getDirection() & 1) != 0) && (dest.speedX > 0) ? true : ((dest.getDirection() & 2) != 0) && (dest.speedX < 0);
                            if (dest.inRange(player, 30, 4) && !overturn) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            } else if (dest.steps-- <= 0) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 6:
                            if (!dest.inRange(player, 60, 20)) {
                                dest.setDirection(steerToward(dest, player));
                            } else {
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 517:
                            if (dest.animDone) {
                                this.beginAttack(dest, 0);
                                updateState(dest, null, (short) 545);
                            }
                            break;
                    }
                }
                this.handleEvent(dest);
                return;
            }

            case 3:
            case 6:
                this.updateAi(actor);
                return;

            case 4:
                this.updateAi(actor);
                return;

            case 5:
                this.updateAi(actor);
                return;

            case 8:
                this.updateAi(actor);
                return;

            case 9:
                this.updateEnemy(actor);
                return;

            case 10:
                this.updateEnemy(actor);
                return;

            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                Sprite dest = actor;
                dest.ticks++;

                if (!this.tryCollisionMove(dest) && !dest.stunned) {
                    switch (dest.state) {
                        case 0:
                            if (dest.ticks > randomRange(0, 2, 9)) {
                                // Inside 60x20 the sprite either attacks at 30x4 or chases within
                                // 120 x 3*tileHeight. The break below runs in both cases, so a
                                // sprite in this zone but in neither sub-zone does nothing this
                                // frame.
                                if (dest.inRange(player, 60, 20)) {
                                    if (dest.inRange(player, 30, 4)) {
                                        dest.steps = randomRange(0, 4, 16);
                                        dest.setDirection(directionTo(dest, player.posX, player.posY));

                                        if (dest.steps < 14) {
                                            dest.attackIndex = 0;
                                            this.setSpriteFrame(dest, dest.attackAnims[dest.attackIndex], dest.getDirection(), true);
                                            updateState(dest, null, (short) 512);
                                        } else {
                                            updateState(dest, null, (short) 1);
                                            dest.speedX = -dest.speedX;
                                            dest.speedY = 2;

                                            if (randomRange(0, 0, 9) < 5) {
                                                dest.speedY = -dest.speedY;
                                            }
                                        }
                                    } else if (dest.inRange(player, 120, tileHeight * 3)) {
                                        // Same timing as above at speeds 8 and 4: dx 80 and dy 8
                                        // give 10 - 2 + 2 = 10.
                                        int dx = Math.abs(player.posX - dest.posX);
                                        int dy = Math.abs(player.posY - dest.posY);

                                        if (dest.posX < player.posX) {
                                            dest.speedX = 8;
                                            dest.setDirection(2);
                                            dest.steps = dx / dest.speedX;
                                        } else {
                                            dest.speedX = -8;
                                            dest.steps = dx / Math.abs(dest.speedX);
                                            dest.setDirection(1);
                                        }

                                        if (dest.posY < player.posY) {
                                            dest.speedY = 4;
                                            dest.setDirection(dest.getDirection() | 8);
                                            dest.steps -= dy / dest.speedY;
                                        } else {
                                            dest.speedY = -4;
                                            dest.steps -= dy / Math.abs(dest.speedY);
                                            dest.setDirection(dest.getDirection() | 4);
                                        }

                                        dest.targetX = player.posX;
                                        dest.targetY = player.posY;
                                        dest.steps += 2;
                                        int n;
                                        // One draw picks 531 below 4, 517 below 7 and 521
                                        // otherwise.
                                        if ((n = randomRange(0, 0, 10)) < 4) {
                                            updateState(dest, null, (short) 531);
                                        } else {
                                            if (n < 7) {
                                                updateState(dest, null, (short) 517);
                                            } else {
                                                updateState(dest, null, (short) 521);
                                            }
                                        }
                                    }
                                    break;
                                }

                                if (dest.inRange(player, 220, tileHeight)) {
                                    int dx = Math.abs(player.posX - dest.posX);
                                    int dy = Math.abs(player.posY - dest.posY);

                                    if (dest.posX < player.posX) {
                                        dest.speedX = 8;
                                        dest.setDirection(2);
                                        dest.steps = dx / dest.speedX;
                                    } else {
                                        dest.speedX = -8;
                                        dest.steps = dx / Math.abs(dest.speedX);
                                        dest.setDirection(1);
                                    }

                                    if (dest.posY < player.posY) {
                                        dest.speedY = 4;
                                        dest.setDirection(dest.getDirection() | 8);
                                        dest.steps -= dy / dest.speedY;
                                    } else {
                                        dest.speedY = -4;
                                        dest.steps -= dy / Math.abs(dest.speedY);
                                        dest.setDirection(dest.getDirection() | 4);
                                    }

                                    dest.targetX = player.posX;
                                    dest.targetY = player.posY;
                                    dest.steps += 2;
                                    if (randomRange(0, 0, 10) < 5) {
                                        updateState(dest, null, (short) 519);
                                    } else {
                                        updateState(dest, null, (short) 6);
                                    }
                                } else if (dest.inRange(player, 120, tileHeight * 3)) {
                                    dest.steps = randomRange(0, 4, 10);
                                    dest.setDirection(directionTo(dest, player.posX, player.posY));
                                    updateState(dest, null, (short) 2);
                                } else {
                                    updateState(dest, null, (short) 6);
                                }
                            }
                            break;

                        case 1:
                        case 2:
                            boolean overturn = ((dest.getDirection() & 1) != 0) && (dest.speedX > 0) ? true : ((dest.getDirection() & 2) != 0) && (dest.speedX < 0);

                            if ((dest.inRange(player, 30, 4)) && !overturn) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            } else if (dest.steps-- <= 0) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 6:
                            if (!dest.inRange(player, 60, 20)) {
                                dest.setDirection(steerToward(dest, player));
                            } else {
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 8:
                        case 18:
                        case 19:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        // The attack states 517, 518, 520, 521, 545 and 546 return directly, so
                        // handleEvent is skipped while they run.
                        case 517:
                            if (dest.animDone) {
                                if (dest.kind == 11) {
                                    updateState(dest, null, (short) 545);
                                } else {
                                    updateState(dest, null, (short) 0);
                                }
                            }
                            interact(dest, player);
                            return;

                        case 518:
                            if (dest.animDone) {
                                // Kinds 11, 13 and 16 follow up with 546; the other kinds go back
                                // to state 0.
                                if (((dest.kind != 11) && (dest.kind != 13)) && (dest.kind != 16)) {
                                    updateState(dest, null, (short) 0);
                                } else {
                                    updateState(dest, null, (short) 546);
                                }
                            }
                            interact(dest, player);
                            return;

                        case 519:
                            if (dest.animDone) {
                                // All kinds except 12 launch the attack and enter 528; kind 12
                                // goes back to state 0.
                                if (((((dest.kind != 11) && (dest.kind != 13)) && (dest.kind != 14)) && (dest.kind != 15)) && (dest.kind != 16)) {
                                    updateState(dest, null, (short) 0);
                                } else {
                                    beginAttack(dest, 0);
                                    updateState(dest, null, (short) 528);
                                }
                            }
                            break;

                        case 520:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 517);
                            }
                            return;

                        case 521:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 518);
                            }
                            return;

                        case 545:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 0);
                            }
                            interact(dest, player);
                            return;

                        case 546:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 0);
                            }
                            snapToCell(dest);
                            stepMotion(dest);
                            interact(dest, player);
                            return;
                    }
                }
                this.handleEvent(dest);
                return;
            }

            case 20:
            case 24: {
                Sprite dest = actor;
                switch (dest.state) {
                    case 0:
                        return;

                    case 1:
                        // State 1 applies a hit. Only a destroyed object moves on: it goes to 3840
                        // and touches each linked sprite through interact(). A surviving object
                        // returns to 0.
                        if (dest.health <= 0) {
                            updateState(dest, null, (short) 3840);
                            if (dest.linked != null) {
                                for (int i = 0; i < dest.linked.length; i++) {
                                    interact(dest, dest.linked[i]);
                                }
                                return;
                            }
                            break;
                        }
                        updateState(dest, null, (short) 0);
                        return;

                    case 3840:
                        if (dest.animDone) {
                            // Removal looks the sprite up by id, because positions in the list can
                            // shift as sprites are removed.
                            this.removeSprite(indexOfUnitId(dest.id));
                        }
                        break;

                    default:
                        break;
                }
                return;
            }

            case 23: {
                Sprite dest = actor;
                if (actor.animDone) {
                    // Kind 23 becomes active once its animation has finished and stays active.
                    dest.active = true;
                }
                return;
            }

            case 25: {
                Sprite dest = actor;
                switch (dest.state) {
                    case 0:
                        updateState(dest, null, (short) 256);
                        return;
                    case 258:
                        if (dest.jumpSpeed >= 0 && dest.jumpY >= dest.posY) {
                            updateState(dest, null, (short) 259);
                        }
                        this.stepMotion(dest);
                        return;
                    case 259:
                        if (dest.animDone) {
                            updateState(dest, null, (short) 529);
                        }
                        this.stepMotion(dest);
                        return;
                    case 529:
                        // In state 529 the sprite drifts 3 pixels left per frame and touches the
                        // player only while it still has health.
                        dest.posX -= 3;
                        if (dest.health > 0) {
                            this.interact(dest, player);
                            return;
                        }
                        return;
                    case 3840:
                        if (dest.animDone) {
                            // Linked sprites are touched once the death animation has finished,
                            // just before removal.
                            if (dest.linked != null) {
                                for (int i = 0; i < dest.linked.length; i++) {
                                    interact(dest, dest.linked[i]);
                                }
                            }
                            this.removeSprite(indexOfUnitId(dest.id));
                        }
                        return;
                    default:
                        return;
                }
            }

            case 30:
            case 31:
            case 32: {
                Sprite dest = actor;
                switch (highByte(dest.state)) {
                    case 0:
                        dest.jumpY = dest.posY;
                        // steps counts lifetime frames. At 350 the animation switches to the
                        // variant 3 entries on; at 450 the sprite enters 3840 and is removed from
                        // group 15 on the next frame without waiting for an animation.
                        dest.steps++;
                        if (dest.steps == 350) {
                            this.setSpriteFrame(dest, dest.anim[1] + 3, dest.getDirection(), true);
                        } else if (dest.steps == 450) {
                            setState(dest, (short) 3840);
                        }
                        return;
                    case 1:
                        switch (dest.state) {
                            case 256:
                            case 257:
                            case 258:

                                if ((dest.jumpSpeed >= 0) && (dest.jumpY >= dest.posY)) {
                                    setState(dest, (short) 259);
                                }
                                break;

                            case 259:
                                if (dest.animDone) {
                                    setState(dest, (short) 0);
                                }
                                break;
                        }
                        this.stepMotion(dest);
                        return;
                    case 4:
                        // Lives only while the player's state stays in group 4.
                        if (highByte(player.state) != 4) {
                            setState(dest, (short) 3840);
                            return;
                        }
                        break;
                    case 15:
                        this.removeSprite(indexOfUnitId(dest.id));
                        return;
                }
                break;
            }

            case 48: {
                Sprite dest = actor;
                switch (dest.state) {
                    case 0:
                        if (dest.animDone) {
                            return;
                        }
                        return;
                    case 1:
                        if (dest.animDone) {
                            return;
                        }
                        return;
                    case 2:
                        if (dest.animDone) {
                            // State 2 becomes active once its animation has finished, while steps
                            // keeps counting.
                            dest.active = true;
                        }
                        dest.steps++;
                        // After 221 frames, active is cleared and the count restarts. active
                        // returns on the next frame where animDone holds.
                        if (dest.steps > 220) {
                            dest.active = false;
                            dest.steps = 0;
                        }
                        return;
                    case 3:
                        // State 3 triggers only in area types 0 and 1, only while steps is 0, and
                        // only once the player passes x 1968. Setting steps to 2 keeps it from
                        // triggering again.
                        if ((areaType != 0) && (areaType != 1)) {
                            return;
                        }
                        if (dest.steps != 0) {
                            return;

                        }
                        if (player.posX <= 1968) {
                            return;

                        }
                        dest.active = false;
                        updateState(dest, null, (short) 4);
                        dest.steps = 2;
                        return;
                    case 4:
                        if (dest.animDone) {
                            dest.active = true;
                        }
                        return;
                }
                return;
            }

            default:
                return;
        }
    }
}
