import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javay.microedition.io.Connector;

public final class GameCanvas extends Canvas implements Runnable {
    private Effect primaryEffect;
    private Effect secondaryEffect;
    private Effect tertiaryEffect;
    private String mainText;
    private String subText;
    private int counter;
    private int timer;
    private boolean enabled;
    private int difficulty = 2;
    private int score;
    private int round;
    public static Font font;
    private static int lineHeight;
    private int selectedIndex;
    private int pressedKey;
    private int scrollDirection; // 1 = scroll up, 2 = scroll down
    private boolean paused;
    private boolean finished;
    private int keyState;
    private int scrollOffset;
    private byte sendingTicks;
    private int mode;
    private static StringBuffer errorLog;
    private boolean ready;
    private Sprite activeSprite;
    private int frameCount;
    private byte blinkTicks;
    public int splashProgress;
    public boolean splashLoading;
    public boolean splashDone;
    private AnimationLoader loader;
    public Image[] splashImages;
    private int lastSpeedX;
    private int lastJumpSpeed;
    private Sprite trackedSprite;
    private boolean inputLocked;
    private char[] charBuffer;
    public String[] splashLines;
    private Sprite comboSprite;

    /**
     * The band always spans the full 240-pixel screen width, starting at (x, y) and height pixels
     * tall.
     */
    private boolean isInBar(int x, int y, int width, int height) {
        return rectsOverlap(0, 0, x, y, 240, height);
    }

    /**
     * The hit area is a 30x30 square in the bottom-right corner of the 240x320 screen.
     */
    private boolean isRightKeyHit() {
        return rectsOverlap(0, 0, 210, 290, 30, 30);
    }

    /**
     * The hit area is the matching 30x30 square in the bottom-left corner.
     */
    private boolean isLeftKeyHit() {
        return rectsOverlap(0, 0, 0, 290, 30, 30);
    }

    private void resetInput() {
        this.scrollDirection = 0;
        this.keyState = 0;
        this.pressedKey = 0;
    }

    private void drawTextDialog(Graphics g, int drawXor, int top, int reserved, int textFlags, String[] textLines, int totalPages, int cur) {
        int bottomBarH = lineHeight + 3;
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        // translucent dialog background
        Painter.fillAlphaRect(g, 1964513380, 0, top, 240, textFlags);
        // Clip text to the area above the bottom bar so scrolled lines never overlap the soft-key
        // labels.
        g.setClip(0, top, 240, textFlags - bottomBarH);
        g.setColor(16777215);
        // While a send is in progress the text is replaced by a centred status line, and every
        // third paint shows blanks instead of dots so it blinks.
        if (this.sendingTicks > 0) {
            g.setClip(0, 0, 240, 320);
            this.sendingTicks++;
            String dots = new StringBuffer().append("\u53d1\u9001\u4e2d").append(this.sendingTicks % 3 == 0 ? "   " : "...").toString();
            g.drawString(dots, 120, 160, 17);
        } else {
            for (int ti = 0; ti < textLines.length; ti++) {
                g.drawString(textLines[ti], 2, 42 + this.scrollOffset + (ti * lineHeight), 0);
            }
        }
        g.setClip(0, top + textFlags - bottomBarH, 240, bottomBarH);
        // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, putting the labels in the two lower
        // corners.
        g.drawString("确定", 0, top + textFlags, 36);
        g.drawString("返回", 240, top + textFlags, 40);
        int lineH2 = lineHeight;
        // Each paint moves the text 10 pixels while a scroll direction is held.
        if (this.scrollDirection == 2) {
            this.scrollOffset += 10;
        } else if (this.scrollDirection == 1) {
            this.scrollOffset -= 10;
        }
        // The lower limit is -10 - lines * lineHeight, e.g. 10 lines of 16 pixels give -170. Going
        // past either limit snaps the offset back to 0.
        if (this.scrollOffset < 40 - (textLines.length * lineH2) - 40 - 10) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > 210) {
            this.scrollOffset = 0;
        }
        // The page indicator is hidden only when both values are 0.
        if (totalPages != 0 || cur != 0) {
            g.setColor(16777215);
            g.setClip(0, top + textFlags - bottomBarH, 240, bottomBarH);
            g.drawString(new StringBuffer().append("").append(totalPages).append("/").append(cur).toString(), 120, (top + textFlags) - lineHeight, 17);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Returns true only if the send and the close both succeed. If opening fails, conn stays null
     * and the result is false.
     */
    private static boolean sendSms(String address, String msg) {
        MessageConnection conn = null;
        boolean sent = true;
        try {
            String target = new StringBuffer().append("sms://").append(address).toString();
            conn = (MessageConnection) Connector.open(target);
            TextMessage txtmsg = (TextMessage) conn.newMessage("text");
            txtmsg.setAddress(target);
            txtmsg.setPayloadText(msg);
            conn.send(txtmsg);
        } catch (Throwable e) {
            sent = false;
        }
        if (conn != null) {
            try {
                conn.close();
                return sent;
            } catch (Exception e2) {
                return false;
            }
        }
        return false;
    }

    private void setScreen(int index, boolean reset) {
        openScreen(index, index, reset);
    }

    private void openScreen(int index, int sub, boolean reset) {
        this.loader = new AnimationLoader(this, index, sub, reset);
        resetInput();
        this.selectedIndex = 0;
        // Only screens 35 to 42 restart scrolling at the top. Other screens keep the previous
        // offset.
        if (sub >= 35 && sub <= 42) {
            this.scrollOffset = 0;
        }
        resetShake();
    }

    public final void setMode(int i) {
        this.mode = i;
        resetShake();
        resetInput();
    }

    /**
     * errorLog must be created before the first call. Entries are appended as
     * "[message]^exception^".
     */
    private static void logError(Exception e, String message) {
        e.printStackTrace();
        System.out.println(new StringBuffer().append("!-------------\n").append(message).toString());
        System.out.println(message);
        System.out.println("--------------");
        errorLog.append(new StringBuffer().append("[").append(message).append("]^").append(e.toString()).append("^").toString());
    }

    // Draws a number using an image strip holding the digits 0-9 side by side.
    private static void drawNumber(Graphics g, String s, Image numImg, int x, int y) {
        int numH = numImg.getHeight();
        int numW = numImg.getWidth() / 10;
        for (int ti = 0; ti < s.length(); ti++) {
            // The strip is shifted left by digit cells so that cell lies inside the clip. For
            // example, with numW 8, position 1 and digit 3, the clip starts at x+8 and the strip
            // at x-16. Only the characters 0 to 9 map to a cell.
            int digit = s.charAt(ti) - 48;
            g.setClip(x + (ti * numW), y, numW, numH);
            g.drawImage(numImg, x + ((ti - digit) * numW), y, 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    private void drawBallStatus(Graphics g, Sprite sprite, int x, int y) {
        if (sprite.kind == 0) {
            g.drawImage(getImage(28), 0, 18, 0);
            g.drawImage(getImage(19), 13, 0, 0);
            // Bar width scales to 70 pixels, e.g. hp 35 of maxHp 100 gives 24. maxHp and maxEnergy
            // must be non-zero.
            g.setClip(18, 58, (sprite.hp * 70) / sprite.maxHp, 4);
            g.drawImage(getImage(27), 18, 58, 0);
            g.setClip(24, 67, (sprite.energy * 70) / sprite.maxEnergy, 4);
            // a full energy bar blinks
            if (sprite.energy < sprite.maxEnergy || ++this.blinkTicks % 3 != 0) {
                g.drawImage(getImage(27), 18, 58, 0);
            }
            g.setClip(0, 0, 240, 320);
            if (sprite.combo >= 3) {
                // Two-digit combos push the label right by one digit width.
                int numX = sprite.combo < 10 ? 2 : 2 + getImage(45).getWidth() / 10;
                // Restart the combo animation whenever it ends, so it loops while the combo lasts.
                if (this.comboSprite.animationEnded) {
                    this.comboSprite.hold = false;
                    setSpriteFrame(this.comboSprite, 0, this.comboSprite.getAnimation(), true);
                }
                drawNumber(g, new StringBuffer().append("").append(sprite.combo).toString(), getImage(45), 2, 90);
                g.drawImage(getImage(48), numX + 35, 90, 0);
                return;
            }
        } else if (isValidKind(sprite.kind)) {
            g.drawImage(getImage(30), x, y, 0);
            g.setClip(x + 8, y + 3, (sprite.hp * 62) / sprite.maxHp, 3);
            g.drawImage(getImage(29), x + 8, y + 3, 0);
        }
    }

    private void handleDirectionKey(int key, int max, int ignored) {
        // Mode 2 moves the selection with left/right and ignores up/down. Other modes do the
        // reverse.
        if (isUpKey(key)) {
            if (this.mode == 2) {
                return;
            }
            this.selectedIndex = wrapIndex(this.selectedIndex, max, -1);
        } else if (isDownKey(key)) {
            if (this.mode == 2) {
                return;
            }
            this.selectedIndex = wrapIndex(this.selectedIndex, max, 1);
        } else if (isLeftKey(key)) {
            if (this.mode == 2) {
                this.selectedIndex = wrapIndex(this.selectedIndex, max, -1);
            }
        } else if (isRightKey(key) && this.mode == 2) {
            this.selectedIndex = wrapIndex(this.selectedIndex, max, 1);
        }
    }

    private static void setMotion(Sprite sprite, int velX, int velY, int jumpSpeed, int gravity) {
        sprite.velX = velX;
        sprite.velY = velY;
        sprite.jumpSpeed = jumpSpeed;
        sprite.gravity = gravity;
    }

    private void stepMotion(Sprite sprite) {
        // Gravity is applied before moving, so the first step already includes one gravity
        // increment.
        sprite.jumpSpeed += sprite.gravity;
        sprite.posX += sprite.velX;
        sprite.posY += sprite.jumpSpeed + sprite.velY;
        // The ground follows vertical drift, and posY never ends below it.
        sprite.groundY += sprite.velY;
        if (sprite.posY > sprite.groundY) {
            sprite.posY = sprite.groundY;
        }
        if (this.trackedSprite != null && sprite == this.trackedSprite) {
            this.lastSpeedX = (byte) Math.abs(sprite.velX);
            this.lastJumpSpeed = (byte) Math.abs(sprite.jumpSpeed);
        }
    }

    private void resetBall(Sprite sprite, int i) {
        sprite.linked.hold = false;
        sprite.storedValue = sprite.pendingValue;
        sprite.pendingValue = 0;
        sprite.linked.posY = 0;
        sprite.linked.posX = 0;
        setSpriteFrame(sprite.linked, 0, sprite.getAnimation(), true);
    }

    private void drawSplash(Graphics g) {
        if (this.splashLoading) {
            // The check runs before the increment, so progress settles at 121.
            if (this.splashProgress > 120) {
                this.splashProgress = 120;
            }
            this.splashProgress++;
        }
        if (this.splashDone) {
            return;
        }
        fillScreen(g, 0);
        g.drawImage(this.splashImages[0], 120, 160, 3);
        // reveal the second image from the top as loading progresses
        g.setClip(0, (320 - this.splashImages[0].getHeight()) / 2, 240, (this.splashImages[0].getHeight() * this.splashProgress) / 120);
        g.drawImage(this.splashImages[1], 120, 160, 3);
        g.setClip(0, 0, 240, 320);
        g.setColor(-1);
        g.setFont(font);
        for (int ti = 0; ti < this.splashLines.length; ti++) {
            // The lines start three line heights above the bottom edge.
            g.drawString(this.splashLines[ti], 120, 320 - (lineHeight * 3) + (lineHeight * ti) + 7, 17);
        }
    }
}
