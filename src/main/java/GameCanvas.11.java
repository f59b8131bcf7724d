import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private Stage stage;
    private Stage nextStage;
    private Stage lastStage;
    private String titleText;
    private String infoText;
    private String hintText;
    private boolean initialized;
    private boolean running;
    private int lives = 2;
    private Image background3;
    private int animFrame3;
    private int bufferCount;
    private String[] textLines;
    private int scrollOffset;
    public static Font font;
    private static int lineHeight;
    private int cooldown2;
    private int animTick2;
    private int lastKey;
    private boolean fading;
    private boolean halted;
    private int cursorY;
    private int cursorX;
    private int cameraTargetX;
    private int cellSize;
    private int actionPending;
    private int offsetX;
    private byte animTick;
    private int offsetY;
    private Sprite player;
    private boolean dying;
    private int scrollX2;
    private Sprite targetActor;
    public boolean paused2;
    private int animFrame;
    private boolean autoScroll;
    private byte areaType;
    private static Random random;
    private static String[] soundFiles;
    public int soundLevelFlag;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    private int volumeLevel;
    private int currentTrack;
    private Player playerB;
    private Player playerC;
    private Player playerE;
    private Player playerF;
    private Player playerG;
    private Player playerH;
    private Player playerI;
    private int[] levelThresholds;
    private String[] highScoreNames;
    private char[] charBuffer;
    private int charIndex;
    private int newRankIndex;
    private boolean newHighScore;
    private int score;
    private String errorMessage;
    private int cooldown;
    private int messageDuration;
    private boolean messageShowing;
    private String currentMessage;
    private static String[] resourceNames;
    private Object[] resourceCache;


    /**
     * Each byte is masked with 0xff to stop sign extension. Example: bytes 00 00 01 02 give 258.
     * offset + 3 must be within the array.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    private void loadLoopingMusic(int i) {
        // Cleared first so that a failed creation leaves null rather than the old player.
        // setLoopCount(-1) then throws and is swallowed, leaving musicPlayer null.
        musicPlayer = null;
        try {
            musicPlayer = Manager.createPlayer(openResourceStream(new StringBuffer().append(
                    "/").append(soundFiles[i]).toString()), getMimeType(soundFiles[i]));
            musicPlayer.realize();
        } catch (Exception exception) {
        }
        try {
            // -1 makes the player loop indefinitely.
            musicPlayer.setLoopCount(-1);
            return;
        } catch (Exception exception1) {
            return;
        }
    }

    private void playMusic(int i) {
        // Music stays off when sound is disabled or the volume is 0, and currentTrack is then left
        // unchanged.
        if (soundLevelFlag == 0 || volumeLevel == 0) {
            return;
        }
        // The player is rebuilt only when the track changes; otherwise the existing one is
        // restarted.
        if (currentTrack != i) {
            stopMusic();
            loadLoopingMusic(i);
        }
        // Keeps the last VolumeControl the player reports. The shared volumeControl field is
        // overwritten here and in every resumePlayer method, so it refers to whichever player was
        // handled last.
        Control obj[] = ((Controllable) musicPlayer).getControls();
        for (int j = 0; j < obj.length; j++) {
            if (obj[j] instanceof VolumeControl) {
                volumeControl = (VolumeControl) obj[j];
            }
        }

        volumeControl.setLevel(volumeLevel);
        try {
            musicPlayer.start();
        } catch (Exception exception) {
        }
        currentTrack = i;
    }

    private int getMusicTrack() {
        int track = 0;
        // Area types 0 to 5 map to tracks 3 to 8 (areaType + 3); any other value gives track 0.
        switch (areaType) {
            case 0:
                track = 3;
                break;
            case 1:
                track = 4;
                break;
            case 2:
                track = 5;
                break;
            case 3:
                track = 6;
                break;
            case 4:
                track = 7;
                break;
            case 5:
                track = 8;
                break;
        }
        return track;

    }

    private void stopMusic() {
        try {
            musicPlayer.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }


    private void resumePlayerB() {
        try {
            Control obj[] = ((Controllable) playerB).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            playerB.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void resumePlayerC() {
        try {
            Control obj[] = ((Controllable) playerC).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }


            volumeControl.setLevel(volumeLevel);
            playerC.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void resumePlayerE() {
        try {
            Control obj[] = ((Controllable) playerE).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }


            volumeControl.setLevel(volumeLevel);
            playerE.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void resumePlayerF() {
        try {
            Control obj[] = ((Controllable) playerF).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }
            volumeControl.setLevel(volumeLevel);
            playerF.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void resumePlayerG() {
        try {
            Control obj[] = ((Controllable) playerG).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            playerG.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void resumePlayerH() {
        try {
            Control obj[] = ((Controllable) playerH).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            playerH.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void resumePlayerI() {
        try {
            Control obj[] = ((Controllable) playerI).getControls();
            for (int j = 0; j < obj.length; j++) {
                if (obj[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) obj[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            playerI.start();
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Matching is on the lowercased suffix only, with no dot required; anything else is treated as
     * MIDI.
     */
    private static final String getMimeType(String s) {
        String s1 = "audio/midi";
        if (s.toLowerCase().endsWith("wav")) {
            s1 = "audio/x-wav";
        } else if (s.toLowerCase().endsWith("mp3")) {
            s1 = "audio/mpeg";
        }
        return s1;
    }

    private static DataInputStream openResourceStream(String s) {
        new StringBuffer().append("openStream ").append(s).toString();
        // Resolved through String's class, so the path needs a leading "/" to be absolute; callers
        // prepend it.
        return new DataInputStream("".getClass().getResourceAsStream(s));
    }

    private static void closeStream(DataInputStream datainputstream) {
        try {
            datainputstream.close();
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void loadRankings() {
        newRankIndex = -1;
        GameCanvas thisCanvas = this;
        try {
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("chenz".concat("Top"), true);

            // Reads record 1 as all thresholds, then all names, in the order saveRankings writes
            // them. If the store is new or the record is missing, the exception is swallowed and
            // both arrays keep their current contents.
            byte abyte0[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for (int i = 0; i < thisCanvas.levelThresholds.length; i++) {
                thisCanvas.levelThresholds[i] = datainputstream.readInt();
            }

            for (int i = 0; i < thisCanvas.highScoreNames.length; i++) {
                thisCanvas.highScoreNames[i] = datainputstream.readUTF();
            }

        } catch (Exception exception) {
        }
        // Takes the first slot the score strictly beats, so a tie never displaces an existing
        // entry. If no slot is beaten, newRankIndex stays -1.
        for (int i = 0; i < levelThresholds.length; i++) {
            if (score > levelThresholds[i]) {
                newHighScore = true;
                newRankIndex = i;
                break;
            }
        }

        if (newHighScore) {
            charIndex = 0;
            // Moves every entry from newRankIndex down by one slot, dropping the old last entry.
            // Example: thresholds {50,40,30} and score 45 give newRankIndex 1; this loop yields
            // {50,30,40}, and the assignment below makes it {50,45,40}.
            // highScoreNames[newRankIndex] then holds the dropped name until the player confirms a
            // new one.
            for (int i = levelThresholds.length - 1; i > newRankIndex; i--) {
                int tmp = levelThresholds[i];
                levelThresholds[i] = levelThresholds[i - 1];
                levelThresholds[i - 1] = tmp;
                String tmpName = highScoreNames[i];
                highScoreNames[i] = highScoreNames[i - 1];
                highScoreNames[i - 1] = tmpName;
            }

            levelThresholds[newRankIndex] = score;
        }
        setMode(6);
    }

    private void drawRankings(Graphics g, Image bg, Image numberImage, Image timeNumberImage, int recordIndex) {
        g.setFont(font);
        g.setColor(0xff0000);
        if (bg != null) {
            drawImageAt(g, bg, 120, bg.getHeight(), 0, 3);
        } else {
            drawAlignedString(g, "\u6392\u884c\u699c", 120, 4, 17);
        }
        int initialletterW = 60;
        // Pulls the name start left by one glyph width per character. Example: 'A' 8 pixels wide
        // with 3 characters gives 60 - 24 = 36.
        initialletterW -= font.charWidth('A') * charBuffer.length;
        // Row pitch in pixels. Example: 5 names give 280/5 - 20 = 36, with rows starting at y =
        // 70.
        int byte0 = 280 / highScoreNames.length - 20;
        int someWidth = 180 - font.charWidth('0') * 6 / 2 - 40;
        for (byte r = 0; r < highScoreNames.length; r++) {
            if (r == newRankIndex) {
                for (byte c = 0; c < highScoreNames[r].length(); c++) {
                    if (numberImage != null) {
                        // The letter strip holds 26 equal cells; the digit strip below holds 10.
                        int wDiv26 = numberImage.getWidth() / 26;
                        int h = numberImage.getHeight();
                        int startX = initialletterW + c * wDiv26;
                        int startY = 70 + byte0 * r;
                        // the letter under the cursor blinks
                        if (charIndex != c || animTick++ % 3 != 0) {
                            drawImageText(numberImage, (new StringBuffer()).append("").append(charBuffer[c]).toString(), startX, startY, 0, g, wDiv26, h, 1, -1);
                        }
                    } else if (charIndex != c || animTick++ % 3 != 0) {
                        // The shift applies to the product, so glyphs are spaced twice the width
                        // of 'A'. Example: c = 2 and width 8 give 32.
                        g.drawChar(charBuffer[c], initialletterW + (c * font.charWidth('A') << 1), 70 + byte0 * r, 20);
                    }
                }

                // -1 sets white, since setColor uses only the low 24 bits.
                g.setColor(-1);
                g.drawString("\u4e0a\u4e0b\u9009\u62e9\u4e0d\u540c\u7684\u5b57\u6bcd", 120, 320 - 2 * lineHeight - 5, 17);
                g.drawString("\u5de6\u53f3\u9009\u62e9\u4e0d\u540c\u7684\u4f4d\u7f6e", 120, 320 - 1 * lineHeight - 3, 17);
            } else {
                for (byte c = 0; c < highScoreNames[r].length(); c++) {
                    if (numberImage != null) {
                        int byte3 = numberImage.getWidth() / 26;
                        int byte4 = numberImage.getHeight();
                        drawImageText(numberImage, (new StringBuffer()).append("").append(highScoreNames[r].charAt(c)).toString(), initialletterW + byte4 * c, 70 + byte0 * r, 0, g, byte3, byte4, 2, -1);
                    } else {
                        g.drawChar(highScoreNames[r].charAt(c), initialletterW + (c * font.charWidth('A') << 1), 70 + byte0 * r, 20);
                    }
                }

            }

            if (timeNumberImage != null) {
                int wDiv10 = timeNumberImage.getWidth() / 10;
                int h = timeNumberImage.getHeight();
                drawImageText(timeNumberImage, (new StringBuffer()).append("").append(levelThresholds[r]).toString(), someWidth, 70 + byte0 * r, 0, g, wDiv10, h, 1, -1);
            } else {
                drawAlignedString(g, (new StringBuffer()).append("").append(levelThresholds[r]).toString(), someWidth, 70 + byte0 * r, 20);
            }
        }

    }

    private void handleInput(int c) {
        if (isRightKeyHit() || isLeftKeyHit()) {
            c = 6;
        }
        // 50, 56, 52 and 54 are Canvas.KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6.
        switch (c) {
            case 1:
            case 50:
                // Up and down cycle through A to Z, wrapping at both ends.
                if (charBuffer[charIndex] == 'A') {
                    charBuffer[charIndex] = 'Z';
                } else {
                    charBuffer[charIndex]--;
                }
                break;

            case 2:
            case 56:
                if (charBuffer[charIndex] == 'Z') {
                    charBuffer[charIndex] = 'A';
                } else {
                    charBuffer[charIndex]++;
                }
                break;

            case 3:
            case 52:
                // The cursor is clamped to the buffer, so left on the first letter or right on the
                // last does nothing.
                if (charIndex > 0) {
                    charIndex--;
                }
                break;

            case 4:
            case 54:
                if (charIndex < charBuffer.length - 1) {
                    charIndex++;
                }
                break;

            // Commits on key 7. The name and score are stored only for a new high score, but the
            // score is reset either way.
            case 7:
                if (newHighScore) {
                    StringBuffer stringbuffer = new StringBuffer();
                    for (int i = 0; i < charBuffer.length; i++) {
                        stringbuffer.append(charBuffer[i]);
                    }

                    highScoreNames[newRankIndex] = new String(stringbuffer);
                    levelThresholds[newRankIndex] = score;
                    score = 0;
                    saveRankings();
                    newHighScore = false;
                } else {
                    newHighScore = false;
                    score = 0;
                }
                setMode(2);
                break;
        }
    }

    private void saveRankings() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            RecordStore recordstore = RecordStore.openRecordStore("chenz".concat("Top"), true);

            for (int i = 0; i < levelThresholds.length; i++) {
                dataoutputstream.writeInt(levelThresholds[i]);
            }

            for (int i = 0; i < highScoreNames.length; i++) {
                dataoutputstream.writeUTF(highScoreNames[i]);
            }

            // Record 1 is assumed to be the only record. A fresh store gets it from addRecord, and
            // later saves overwrite it in place.
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            } else {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            }

            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private void setErrorMessage(int i) {
        String s = null;
        switch (i) {
            case 0:
                s = "\u7CBE\u6C14\u4E0D\u8DB3";
                break;

            case 1:
                s = "\u751F\u547D\u503C\u4E0D\u8DB3";
                break;
        }
        errorMessage = s;
        cooldown = 0;
        messageShowing = true;
        messageDuration = 40;
        if (messageDuration == 0) {
            messageDuration = 40;
        }
    }

    private void showMessage(String s, int duration) {
        // The text "null", not a null reference, is what clears the message; s itself must be
        // non-null.
        if (s.compareTo("null") == 0) {
            currentMessage = null;
            animFrame = -1;
            resetScripts();
            return;
        }
        if (cellSize == 17 && animFrame == -1) {
            animFrame = 0;
        }
        currentMessage = s;
        cooldown = 0;
        messageDuration = duration;
        // A duration of 0 falls back to 40.
        if (messageDuration == 0) {
            messageDuration = 40;
        }
        resetScripts();
    }

    private void drawMessage(Graphics g) {
        if (currentMessage != null) {
            g.setFont(font);
            ObjectList lines = wrapText(currentMessage, font, 240, '^');
            int panelX = 0;
            // The panel is one line taller than the text and sits on the bottom edge of the
            // 320-pixel screen. Example: lineHeight 16 and 2 lines give panelY 272 and panelH 48.
            int panelY = 320 - lineHeight - lines.size() * lineHeight;
            int panelW = 240;
            int panelH = lines.size() * lineHeight + lineHeight;
            drawPanel(g, panelX, panelY, panelW, panelH, true);
            g.setColor(65280);
            for (int i = 0; i < lines.size(); i++) {
                drawAlignedString(g, lines.get(i).toString(), 120, (lines.size() <= 1 ? 0 : 5) + (320 - lines.size() * lineHeight) + i * lineHeight, 3);
            }

            // Messages auto-hide only in these two cellSize values; in any other they stay until
            // replaced or cleared. cooldown counts draws, and the message hides once cooldown has
            // gone past messageDuration.
            if (cellSize == 3 || cellSize == 43) {
                if (cooldown++ > messageDuration) {
                    currentMessage = null;
                    cooldown = 0;
                    messageShowing = false;
                }
            }
        }
    }

    private static boolean isEqual(int i, int j) {
        if (i == j) {
            return true;
        }
        return false;
    }

    private static boolean isFireKey(int i) {
        // 53 is Canvas.KEY_NUM5; code 6 counts as fire too.
        if (isEqual(i, 5) || isEqual(i, 53) || isEqual(i, 6)) {
            return true;
        }
        return false;
    }

    private static boolean isKeyCode7(int i) {
        return isEqual(i, 7);
    }

    private static boolean isKeyCode6(int i) {
        return isEqual(i, 6);
    }

    private static boolean isUpKey(int i) {
        if (isEqual(i, 1) || isEqual(i, 50)) {
            return true;
        }
        return false;
    }

    private static boolean isDownKey(int i) {
        if (isEqual(i, 2) || isEqual(i, 56)) {
            return true;
        }
        return false;
    }

    private static boolean isLeftKey(int i) {
        if (isEqual(i, 3) || isEqual(i, 52)) {
            return true;
        }
        return false;
    }

    private static boolean isRightKey(int i) {
        if (isEqual(i, 4) || isEqual(i, 54)) {
            return true;
        }
        return false;
    }

    /**
     * Only n2 (top) and n4 (height) are used; the panel always spans the full 240-pixel width. The
     * three fills leave 1-pixel border bands, and image 2 is stamped in each corner with a
     * transform matching its corner.
     */
    private void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        // Resets any narrower clip left by earlier drawing so the panel is not cut.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3223857);
        graphics.fillRect(0, n2, 240, n4);
        graphics.setColor(13395507);
        graphics.fillRect(1, n2 + 1, 238, n4 - 2);
        graphics.setColor(3221538);
        graphics.fillRect(2, n2 + 2, 236, n4 - 4);
        graphics.drawImage(this.getImage(2), 0, n2, 0);
        drawMirrored(graphics, this.getImage(2), 240, n2, 24);
        // Transform 6 is Sprite.TRANS_ROT270, and anchor 36 is BOTTOM|LEFT; the call below uses
        // TRANS_ROT180 with anchor 40, BOTTOM|RIGHT.
        graphics.drawRegion(this.getImage(2), 0, 0, this.getImage(2).getWidth(), this.getImage(2).getHeight(), 6, 0, n2 + n4, 36);
        drawRotated180(graphics, this.getImage(2), 240, n2 + n4, 40);
        graphics.setColor(3223857);
        graphics.drawRect(0, n2, 240, n4);
    }

    private static void drawMirrored(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, n, n2, n3);
    }

    private static void drawRotated180(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, n, n2, n3);
    }
    /**
     * Throws ClassCastException if the resource at i is not an Image.
     */
    private int getImageWidth(int i) {
        return ((Image) loadResource(i)).getWidth();
    }

    private int getImageHeight(int i) {
        return ((Image) loadResource(i)).getHeight();
    }
    private Image getImage(int index) {
        return (Image) loadResource(index);
    }

    private Object loadResource(int i) {
        byte abyte0[] = null;
        String s = resourceNames[i];
        // Resources are loaded lazily, one per index, and cached until cleared or released. An
        // extension not handled below, including "pak", leaves the slot null, so every call
        // retries and returns null.
        if (resourceCache[i] == null) {
            if (s.toLowerCase().endsWith("png")) {
                resourceCache[i] = loadImage(s);
            } else if (s.toLowerCase().endsWith("ani")) {
                resourceCache[i] = loadSpriteSheet(s);
            } else if (s.toLowerCase().endsWith("bin2")) {
                resourceCache[i] = loadSpriteSheetBasic(s);
            } else if (s.toLowerCase().endsWith("pnc")) {
                // a .pnc file lists hex palette values followed by the name of the png to recolor
                String as[] = readLines((new StringBuffer()).append("/").append(s).toString(), 2);
                System.out.println((new StringBuffer()).append("infos.length = ").append(as.length).toString());
                String s1 = as[as.length - 1];
                int ai[] = new int[as.length - 1];
                for (int j = 0; j < ai.length; j++) {
                    ai[j] = Integer.parseInt(as[j].trim(), 16);
                }

                // The same byte array handed to recolorPng is decoded into the image, so changes
                // recolorPng makes to it show up in the result.
                recolorPng(abyte0 = readResourceBytes((new StringBuffer()).append("/").append(s1).toString()), ai);
                resourceCache[i] = Image.createImage(abyte0, 0, abyte0.length);
            } else if (s.toLowerCase().endsWith("txt")) {
                resourceCache[i] = readLines((new StringBuffer()).append("/").append(s).toString(), 2);
            } else {
                s.toLowerCase().endsWith("pak");
            }
        }
        return resourceCache[i];
    }

    private void loadResourceByName(String s) {
        for (int i = 0; i < resourceNames.length; i++) {
            if (resourceNames[i].compareTo(s) == 0) {
                // Exact, case-sensitive match; only the first match loads, and an unknown name is
                // ignored.
                loadResource(i);
                return;
            }
        }

    }

    private void preloadResources(int ai[]) {
        for (int i = 0; i < ai.length; i++) {
            loadResource(ai[i]);
        }

    }

    private void clearResourceCache() {
        for (int i = 0; i < resourceCache.length; i++) {
            resourceCache[i] = null;
        }

        System.gc();
    }

    private void releaseResource(String s) {
        for (int i = 0; i < resourceNames.length; i++) {
            // Only the stored name is lowercased, so s must already be lowercase to match.
            if (resourceNames[i].toLowerCase().compareTo(s) == 0) {
                resourceCache[i] = null;
                System.gc();
                return;
            }
        }

    }

    private void sortPairs(int ai[], int ai1[]) {
        quickSortPairs(ai, ai1, 0, ai.length - 1);
    }

    // sorts ai in place, applying every swap to ai1 as well
    private void quickSortPairs(int ai[], int ai1[], int i, int j) {
        while (true) {
            int k = (i + j) / 2;
            swap(ai, k, j);
            swap(ai1, k, j);
            int l = ai[j];
            int i1 = j;
            int j1 = i - 1;
            while (true) {
                j1++;
                if (ai[j1] >= l) {
                    // The downward scan is bounded by index 0, not by i.
                    while (i1 != 0) {
                        i1--;
                        if (ai[i1] <= l) {
                            break;
                        }
                    }
                    swap(ai, j1, i1);
                    swap(ai1, j1, i1);
                    // Once the scans have crossed, the swap just made is undone before the pivot
                    // at j is moved into its final place, j1.
                    if (j1 >= i1) {
                        swap(ai1, j1, i1);
                        swap(ai, j1, i1);
                        swap(ai, j1, j);
                        swap(ai1, j1, j);
                        if (j1 - i > 1) {
                            quickSortPairs(ai, ai1, i, j1 - 1);
                        }
                        if (j - j1 <= 1) {
                            return;
                        }
                        i = j1 + 1;
                        break;
                    }
                }
            }
        }
    }
}
