import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also drives its own frame loop. cellSize holds the current screen id (3 is gameplay,
 * 9 is the paused screen, 35 to 42 the purchase screens), and key presses are turned into small
 * codes that the screen logic reads from animTick2.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private Effect effect;

    private Effect battleSequence;

    private Effect angerTip;

    private Effect background2;

    private Effect attackTip;

    private Effect bonusTimer;

    private String pendingText;

    private String currentMap;

    private int frameCount;

    private int cameraY2;

    private Image background;

    private boolean flagB;

    private boolean flagA2;

    private int lives = 2;

    private Image background3;

    private int animFrame3;

    private byte frameDelay = 40;

    private String[] menuItems;

    private static int[] colorTable;

    private int scrollOffset;

    private static int lineHeight;

    private int cursorIndex;

    private int cooldown2;

    private int animTick2;

    private boolean fading;

    private boolean flagH3;

    private int cursorX;

    private int cameraTargetX;

    private byte confirmState;

    private int cellSize;

    private int lastKey;

    private int actionPending;

    private byte animTick;

    public String message;

    private Sprite player;

    private byte comboCount;

    private int scrollX2;

    private int mode;

    public boolean paused;

    public boolean paused2;

    private boolean blockedFlag;

    private boolean fastForward;

    private ObjectList activeMenu;

    private char[] charBuffer;

    private int score;

    private int cooldown;

    /**
     * Turns keyCode into one code: 1 to 4 for up, down, left and right; 5 to 7 for the fire and
     * soft keys; 48 to 57 for digits. Math.abs makes negative device codes hit the same cases as
     * positive ones.
     */
    public final void keyPressed(int keyCode) {
        cooldown2 = Math.abs(keyCode);
        int prevKey = cooldown2;

        // getGameAction may throw IllegalArgumentException for a code the device does not know, so
        // the raw code is kept. MIDP actions UP 1, LEFT 2, RIGHT 5 and DOWN 6 become 1, 3, 4 and
        // 2.
        try {
            switch (getGameAction(keyCode)) {
                case 2:
                    cooldown2 = 3;
                    break;

                case 5:
                    cooldown2 = 4;
                    break;

                case 6:
                    cooldown2 = 2;
                    break;

                case 1:
                    cooldown2 = 1;
                    break;
            }
        } catch (Exception e) {
        }

        switch (cooldown2) {
            case 5:
            case 20:
                cooldown2 = 5;
                break;

            case 6:
            case 22:
                cooldown2 = 6;
                break;

            case 7:
            case 21:
                cooldown2 = 7;
                break;
        }

        // While fading or paused every key becomes 0, so no screen reacts to it.
        if (fading || paused) {
            cooldown2 = 0;
        } else {
            // the digit keys 2, 4, 6 and 8 keep their raw codes
            switch (prevKey) {
                case 50:
                    cooldown2 = 50;
                    break;

                case 52:
                    cooldown2 = 52;
                    break;

                case 54:
                    cooldown2 = 54;
                    break;

                case 56:
                    cooldown2 = 56;
                    break;
            }

            // animTick2 keeps the last pressed code after release, since keyReleased clears only
            // cooldown2.
            animTick2 = cooldown2;

            switch (cellSize) {
                case 17:
                    onKeyPressed(cooldown2);

                    if (blockedFlag) {
                        handlePageKey(animTick2);
                        break;
                    }

                    if (activeMenu != null) {
                        handleMenuKey(animTick2);
                    }

                    break;

                default:
                    break;

                case 3:
                    onKeyPressed(cooldown2);

                    if (blockedFlag) {
                        handlePageKey(animTick2);
                        break;
                    }

                    if (activeMenu != null) {
                        handleMenuKey(animTick2);
                        break;
                    }

                    if (player == null) {
                        break;
                    }

                    // The mode change does not end handling here. Codes 6 and 7 match none of the
                    // movement cases below, so nothing else runs.
                    if (isEqual(animTick2, 6)) {
                        cursorIndex = 0;
                        setMode(10);
                    } else if (isEqual(animTick2, 7)) {
                        if (flagB) {
                            setMode(9);
                            stopMusic();
                            actionPending = 3;
                        } else {
                            cursorIndex = 0;
                            setMode(43);
                        }
                    }

                    int key = animTick2;

                    if (flagH3) {
                        break;
                    }

                    Sprite s;

                    // Player input only applies while standing (state 0) or walking (state 1).
                    if (((s = player).state != 0) && (s.state != 1)) {
                        break;
                    }

                    if (s.locked) {
                        break;
                    }

                    // When cursorX already holds the same direction code, the press moves to state
                    // 2 instead of walking.
                    if (((cursorX == 3) || (cursorX == 52)) && (s.state != 2)) {
                        s.setDirection(1);
                        updateState(s, null, (short) 2);
                        break;
                    }

                    if (((cursorX == 4) || (cursorX == 54)) && (s.state != 2)) {
                        s.setDirection(2);
                        updateState(s, null, (short) 2);
                        break;
                    }

                    if ((key == 3) || (key == 52)) {
                        s.setDirection(1);
                        updateState(s, null, (short) 1);
                        break;
                    }

                    if ((key == 4) || (key == 54)) {
                        s.setDirection(2);
                        updateState(s, null, (short) 1);
                        break;
                    }

                    if (key == 55) {
                        // Costs a fifth of maxHealth in integer steps, and needs strictly more
                        // than that. For example, with maxHealth 100 it needs health 21 or more
                        // and takes 20, so health never reaches 0 this way.
                        if (s.health > s.maxHealth / 5) {
                            s.health -= s.maxHealth / 5;
                            updateState(s, null, (short) 520);
                            break;
                        }

                        // The hint only appears while cooldown is 0, so holding the key does not
                        // show it again.
                        if (cooldown == 0) {
                            setErrorMessage(1);
                        }
                    } else if (key == 57) {
                        // While angerTip is active the move is free. Otherwise it needs full power
                        // and sets power back to 0.
                        if (angerTip != null) {
                            if (angerTip.isActive()) {
                                updateState(s, null, (short) 521);
                                break;
                            }

                            if (s.power >= s.maxPower) {
                                updateState(s, null, (short) 521);
                                s.power = 0;
                                break;
                            }

                            if (cooldown == 0) {
                                setErrorMessage(0);
                            }
                        } else {
                            if (s.power >= s.maxPower) {
                                updateState(s, null, (short) 521);
                                s.power = 0;
                                break;
                            }

                            if (cooldown == 0) {
                                setErrorMessage(0);
                            }
                        }
                    } else if (key != 48) {
                        if ((key == 1) || (key == 50)) {
                            // Sets the up bit (4) and clears the down bit (8), keeping the other
                            // direction bits, so up and down never both hold.
                            s.setDirection((s.getDirection() & 0xFFFFFFF7) | 4);
                            updateState(s, null, (short) 1);
                            break;
                        }

                        if ((key == 2) || (key == 56)) {
                            s.setDirection((s.getDirection() & 0xFFFFFFFB) | 8);
                            updateState(s, null, (short) 1);
                            break;
                        }

                        // The high byte of state is the action group: 256 is group 1, 512 to 529
                        // group 2, 1024 group 4. A jump is refused while already in group 1.
                        if ((key == 49) && ((byte) (s.state >> 8) != 1)) {
                            s.setDirection(1);
                            updateState(s, null, (short) 256);
                            break;
                        }

                        if ((key == 51) && ((byte) (s.state >> 8) != 1)) {
                            s.setDirection(2);
                            updateState(s, null, (short) 256);
                            break;
                        }

                        if ((key == 53) || (key == 5)) {
                            Sprite target;

                            // objects of type 30..39 in front of the player are picked up
                            if (((target = findCollision(s, 0, -10)) != null)
                                    && ((target.type >= 30) && (target.type <= 39))
                                    && ((byte) (target.state >> 8) == 0)) {
                                // No new pickup starts while the player is still in the pickup
                                // group (4).
                                if ((byte) (s.state >> 8) != 4) {
                                    updateState(s, null, (short) 1024);
                                    updateState(target, null, (short) 1024);

                                    switch (target.type) {
                                        case 30:
                                        case 31:
                                            // At full health a type 30 gives 3000 points and a
                                            // type 31 gives 1500. Otherwise target.health is
                                            // added, capped at maxHealth. Types 32 to 39 always
                                            // give 1000.
                                            if (s.health == s.maxHealth) {
                                                score += (target.type == 30 ? 3000 : 1500);
                                            } else {
                                                s.health += target.health;
                                                if (s.health > s.maxHealth) {
                                                    s.health = s.maxHealth;
                                                }
                                            }
                                            break;

                                        default:
                                            score += 1000;
                                    }
                                }
                            } else if ((comboCount < 6)
                                    && (player.stance == 2)
                                    && (player.state != 2)) {
                                updateState(s, null, (short) 529);

                                comboCount = 0;
                            } else if ((byte) (s.state >> 8) != 2) {
                                if (player.level < 3) {
                                    updateState(s, null, (short) 512);
                                } else {
                                    updateState(s, null, (short) 513);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Releasing any key ends walking or running during gameplay, so movement lasts only while a
     * key is held.
     */
    public final void keyReleased(int keyCode) {
        cooldown2 = 0;

        if (cursorX != 0) {
            resetInput2();
        }

        switch (cellSize) {
            case 3:
                if ((player != null) && ((player.state == 1) || (player.state == 2))) {
                    updateState(player, null, (short) 0);
                }
        }
    }

    /**
     * Image 9 holds 8 menu frames stacked vertically, one per cursorIndex 0 to 7.
     */
    private void drawMainMenu(Graphics graphics) {
        int width = getImageWidth(9);
        int frameHeight = getImageHeight(9) / 8;
        // The shift binds looser than the minus, so this is (240 - width) / 2. For example, width
        // 100 gives x 70.
        int x = 240 - getImageWidth(9) >> 1;
        int y = 320 - frameHeight - 10;

        // Anchor 17 is HCENTER | TOP, so x 120 centres the title on the 240-pixel screen.
        graphics.drawImage(getImage(34), 120, 0, 17);

        animTick++;
        drawTiledFrame(cursorIndex, getImage(9), x, y - 12, 0, graphics, width, frameHeight);

        // The arrows sway by animTick % 7, that is 0 to 6 pixels. animTick is a byte, so after 127
        // it wraps negative and the offset runs 0 to -6.
        drawImageAt(graphics, getImage(37), 120 - width / 2 - 26 - animTick % 7, y - 7, 0, 0);

        drawImageAt(graphics, getImage(37), 120 + width / 2 + 12 + animTick % 7, y - 7, 1, 0);

        handleDirectionKey(animTick2, 7, 1);

        if (!isFireKey(animTick2)) {
            return;
        }

        switch (cursorIndex) {
            case 0:
                openScreen(22, 22, false);
                break;

            case 1:
                // Continue only opens when save slot 1 has data. Otherwise the press does nothing.
                if (hasSaveData(1)) {
                    openScreen(4, 3, false);
                }

                break;

            case 6:
                lastKey = 2;

                openScreen(8, 8, true);

                break;

            case 5:
                lastKey = 2;

                openScreen(7, 7, true);

                break;

            case 4:
                lastKey = 2;

                openScreen(5, 5, true);

                break;

            case 3:
                openScreen(6, 6, true);
                break;

            case 7:
                cellSize = 16;
                break;

            case 2:
                cellSize = 24;
        }

    }

    /**
     * On the purchase screens (35 to 42) an interruption changes nothing, so a running send keeps
     * its screen.
     */
    protected final void hideNotify() {
        if ((cellSize >= 35) && (cellSize <= 42)) {
            return;
        }

        stopMusic();

        // The screen to go back to is stored in actionPending only once, so a second hide while
        // paused does not overwrite it with 9.
        if (cellSize != 9) {
            actionPending = cellSize;
            cellSize = 9;
        }
    }

    public final void run() {
        while (true) {
            // Every exception is swallowed, so the frame loop never ends, even when interrupted.
            try {
                long l1 = System.currentTimeMillis();

                switch (cellSize) {
                    case 35:
                        // confirmState 10 means the send was confirmed. Setting 11 first keeps the
                        // next frame from starting it again.
                        if (confirmState == 10) {
                            confirmState = 11;

                            // At most endIndex - startIndex sends. The loop goes on to the next
                            // send only while advance() returns true or flagA2 is set. A failed
                            // send stops it and goes to screen 41. Completion goes to screen 42.
                            // cameraTargetX remembers the screen to return to.
                            for (int i = effect.startIndex; i < effect.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = cellSize;

                                    cellSize = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (effect.advance()) {
                                    cameraTargetX = cellSize;
                                    cellSize = 42;
                                } else {
                                    if (!flagA2) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 36:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = attackTip.startIndex; i < attackTip.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = cellSize;

                                    cellSize = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (attackTip.advance()) {
                                    cameraTargetX = cellSize;
                                    cellSize = 42;
                                } else {
                                    if (!flagA2) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 37:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = battleSequence.startIndex; i < battleSequence.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = cellSize;

                                    cellSize = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (battleSequence.advance()) {
                                    cameraTargetX = cellSize;
                                    cellSize = 42;
                                } else {
                                    if (!flagA2) {
                                        break;
                                    }

                                }

                            }

                        }

                        // Key 6 asks for confirmation only from the idle state. Key 7 cancels and
                        // goes back to screen 22 with cursor 1.
                        if (animTick2 == 6) {
                            if (confirmState == 0) {
                                confirmState = 1;

                            }

                        } else if (animTick2 == 7) {
                            confirmState = 0;
                            cursorIndex = 1;
                            cellSize = 22;
                        }

                        break;

                    case 38:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = bonusTimer.startIndex; i < bonusTimer.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = cellSize;

                                    cellSize = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (bonusTimer.advance()) {
                                    cameraTargetX = cellSize;
                                    cellSize = 42;
                                } else {
                                    if (!flagA2) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 39:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = angerTip.startIndex; i < angerTip.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = cellSize;

                                    cellSize = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (angerTip.advance()) {
                                    cameraTargetX = cellSize;
                                    cellSize = 42;
                                } else {
                                    if (!flagA2) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 40:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = background2.startIndex; i < background2.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = cellSize;

                                    cellSize = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (background2.advance()) {
                                    cameraTargetX = cellSize;
                                    cellSize = 42;
                                } else {
                                    if (!flagA2) {
                                        break;
                                    }

                                }

                            }

                        }
                }

                repaint();

                serviceRepaints();

                Thread.yield();

                // keep a frame time of 50 ms, doubled in fast-forward mode
                if ((l1 = System.currentTimeMillis() - l1) < 50L) {
                    // For example, 20 ms of work sleeps 30 ms, or 60 ms in fast-forward. Frames
                    // slower than 50 ms do not sleep at all.
                    l1 = 50L - l1;

                    if (fastForward) {
                        l1 <<= 1;
                    }

                    Thread.sleep(l1);
                }
            } catch (Exception e) {
            }
        }
    }
}
