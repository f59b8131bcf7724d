import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    private Panel firstPanel;
    private Panel secondPanel;
    private Panel thirdPanel;
    private Panel fourthPanel;
    private Panel fifthPanel;
    private String firstText;
    private String secondText;
    private boolean mapLoaded;
    private int frameCount;
    private int keyCode;
    private int keyState;
    private int speed = 2;
    private int timer;
    private byte frameDelay = 40;
    private int menuIndex;
    private int menuCount;
    public static Font font;
    private boolean fading;
    private int cursorX;
    private int cursorY;
    private int sceneId;
    private int cursorIndex;
    public String sceneName;
    private Sprite player;
    private Sprite partner;
    public int score;
    public boolean paused;
    private GameMidlet midlet;
    public Image[] images;
    private int markX;
    private int markY;
    private static int[] tilesPerRow;
    private static int tileWidth;
    private static int tileHeight;
    public static int cameraX;
    public static int cameraY;
    private static int firstCol;
    private static int firstRow;
    private static int lastCol;
    private static int lastRow;
    private static Image mapBuffer;
    private static Graphics mapGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private ObjectList mapLayers;
    private byte[][] mapBytes;
    private Image[] tileImages;
    private ObjectList scenePersons;
    private int personCount;
    private byte shakeStep;
    private byte shakeType;
    private byte shakeTimes;
    private RecordStore recordStore;
    private int recordId;
    private boolean soundOn;
    private boolean hasRun;
    private short fadeHeight;
    private byte fadeType;
    private byte fadeStep;
    private byte decorSet;
    private byte torchTimer;
    private byte blinkTimer;
    private Image[] decorImages;
    private int layerCount;
    private int shakeOffsetX;
    private int shakeOffsetY;
    private ObjectList pendingStates;
    public static int scriptState;
    private static int scriptPos;
    private static ObjectList currentScript;
    private static Hashtable scripts;
    private Sprite targetPerson;
    private Sprite talkingPerson;
    private int personNums;

    /**
     * -1 keeps only the first entry and sets personCount to 1. -2 empties the list and drops the
     * talking and target references. Any other index removes just that entry.
     */
    private void removeScenePerson(int index) {
        if (index == -1) {
            // keep only the first person
            for (int i = scenePersons.size() - 1; i > 0; i--) {
                scenePersons.removeAt(i);
            }
            personCount = 1;
            return;
        }
        if (index == -2) {
            talkingPerson = null;
            targetPerson = null;
            scenePersons.clear();
            personCount = 0;
            return;
        }
        // personNums counts only entries whose kind passes isPersonKind; removing other entries
        // leaves it unchanged.
        if (isPersonKind(scenePerson(index).kind)) {
            personNums--;
            new StringBuffer().append("----------scene_personNums").append(personNums).toString();
        }
        scenePersons.removeAt(index);
    }

    // returns the first other scene person the sprite would touch after moving by (dx, dz)
    private Sprite findCollision(Sprite sprite, int dx, int dz) {
        // The trial move is undone before every return, so the sprite always ends where it
        // started.
        sprite.posX += dx;
        sprite.posZ += dz;
        for (int i = 0; i < scenePersons.size(); i++) {
            Sprite other;
            if ((other = scenePerson(i)) != sprite && other.overlaps(sprite, other.width >> 1, other.depth >> 1)) {
                sprite.posX -= dx;
                sprite.posZ -= dz;
                return other;
            }
        }
        sprite.posX -= dx;
        sprite.posZ -= dz;
        return null;
    }

    // true when the attacker's attack box meets the target's body box
    private static boolean attackHits(Sprite attacker, Sprite target) {
        // Both sprites must be active and alive, and both must have their boxes set; otherwise
        // nothing hits.
        if (!attacker.inactive && !target.inactive && attacker.attackBoxes != null && target.bodyBoxes != null
                && !attacker.dead && !target.dead) {
            // Depth reach defaults to the target's depth. Targets of kind 24 or 25 use 20. Against
            // other targets, a first sprite of kind 11 or higher in actions 517 to 528 uses 14.
            int reach = target.depth;
            if (target.kind != 25 && target.kind != 24) {
                if (attacker.kind >= 11 && attacker.action >= 517 && attacker.action <= 528) {
                    reach = 14;
                }
            } else {
                reach = 20;
            }
            // Kind 0 in action 518 reaches 30 in depth whatever the target.
            if (Math.abs(attacker.posZ - target.posZ) <= (attacker.kind == 0 && attacker.action == 518 ? 30 : reach)) {
                int attackLeft = attacker.attackBox(0) + attacker.posX;
                int attackTop = attacker.attackBox(1) + attacker.posY;
                int attackRight = attacker.attackBox(2) + attacker.posX;
                int attackBottom = attacker.attackBox(3) + attacker.posY;
                int bodyLeft = target.bodyBox(0) + target.posX;
                int bodyTop = target.bodyBox(1) + target.posY;
                int bodyRight = target.bodyBox(2) + target.posX;
                int bodyBottom = target.bodyBox(3) + target.posY;
                // The one-pixel shrink on each edge means the boxes must overlap by at least 2
                // pixels on each axis. An attack box 10..20 against a body 19..30 misses; against
                // a body 18..30 it hits.
                if (bodyLeft + 1 <= attackRight - 1
                        && attackLeft + 1 <= bodyRight - 1
                        && bodyTop + 1 <= attackBottom - 1
                        && attackTop + 1 <= bodyBottom - 1
                        && !(attackLeft == attackRight && attackTop == attackBottom)
                        && !(bodyLeft == bodyRight && bodyTop == bodyBottom)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static int frameAt(Resource animation, int action, int frame) {
        // Each frame takes two bytes in frames[action]; the even byte, read unsigned, is the value
        // returned.
        return animation.frames[action][frame << 1] & 0xff;
    }

    private void setAnimation(Sprite sprite, int action, int time, boolean restart) {
        Resource animation = getAnimation(sprite.animationName);
        // Both operands are evaluated. The state resets only when restart is set or the action
        // changes, so repeated calls with the same action keep the current frame.
        if (restart | action != sprite.animState[1]) {
            sprite.animState[1] = action;
            // animState holds the frame value at 0, the action at 1 and the frame position at 2;
            // index 3 is zeroed along with them.
            sprite.animState[2] = 0;
            sprite.animState[3] = 0;
            sprite.animState[0] = frameAt(animation, sprite.animState[1], sprite.animState[2]);
            sprite.animDone = false;
            sprite.prevFrame = -1;
            // pendingAnim carries the new action only during this first update and is back to -1
            // afterwards.
            sprite.pendingAnim = sprite.animState[1];
            sprite.update(time);
            sprite.pendingAnim = -1;
        }
    }

    public static Image loadImage(String s) {
        try {
            // Names resolve from the root of the application's resources. On failure the error is
            // logged and null is returned, so callers must check.
            return Image.createImage(new StringBuffer().append("/").append(s).toString());
        } catch (Exception e) {
            logError(e, new StringBuffer().append("fileName ").append(s).toString());
            return null;
        }
    }

    private void startShake(int type, int times, boolean force) {
        // -1 means endless and lower values are ignored. Both arguments are cast to byte, so times
        // above 127 wrap.
        if (times < -1) {
            return;
        }
        shakeType = (byte) type;
        shakeTimes = (byte) times;
        shakeStep = 0;
    }

    private void stopShake() {
        shakeTimes = 0;
        shakeStep = 0;
        // Zero times makes applyShake do nothing, and type -1 matches none of its cases.
        shakeType = -1;
    }

    private void applyShake(Graphics graphics) {
        if (shakeTimes != 0) {
            byte dx = 0;
            byte dy = 0;
            // Types 1 and 2 step through these six offsets, and type 3 moves x and y by the same
            // amount. Types 4 and 5 only set shakeOffsetX and shakeOffsetY, which the map buffer
            // picks up through drawBufferRegion.
            byte[] steps = {-4, 4, -2, 2, -1, 1};
            switch (shakeType) {
                case 1:
                    dx = steps[shakeStep];
                    break;
                case 2:
                    dy = (steps = new byte[]{-4, 4, -2, 2, -1, 1})[shakeStep];
                    break;
                case 3:
                    dx = (steps = new byte[]{1, -1, -1, 0, 0, 0})[shakeStep];
                    dy = steps[shakeStep];
                    break;
                case 4:
                    steps = new byte[]{1, -1};
                    shakeOffsetX = steps[shakeStep];
                    break;
                case 5:
                    steps = new byte[]{1, 0};
                    shakeOffsetY = steps[shakeStep];
                    break;
                default:
                    break;
            }
            graphics.translate(dx, dy);
            // Post-increment: the step wraps after the pattern's last entry, and each full pass
            // uses up one of shakeTimes. Type 1 with times 3 lasts 18 calls; type 4 with times 3
            // lasts 6.
            if (shakeStep++ > steps.length - 2) {
                shakeStep = 0;
                // -1 shakes without end
                if (shakeTimes != -1) {
                    shakeTimes--;
                    if (shakeTimes == 0) {
                        shakeTimes = 0;
                    }
                }
                graphics.translate(0, 0);
            }
        }
    }

    private void saveData() {
        String name = "ChenZenSave";
        try {
            // The store is removed first, so the record is written fresh; a missing store only
            // prints a message.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            System.out.println("delete RMS ChenZenSave failure");
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(stream)).writeBoolean(soundOn);
            output.writeBoolean(hasRun);
            System.out.println(new StringBuffer().append("isHasRun Write= ").append(hasRun).toString());
            recordStore = RecordStore.openRecordStore(name, true);
            byte[] bs = stream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(bs, 0, bs.length);
            } else {
                recordStore.setRecord(recordId, bs, 0, bs.length);
            }
            recordStore.closeRecordStore();
            output.close();
            stream.close();
            return;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {}
            System.out.println("DataSave() exception");
            return;
        }
    }

    private void loadData() {
        String name = "ChenZenSave";
        byte[] bs = new byte[4];
        for (int i = 0; i < 4; i++) {
            bs[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // The newest record id is taken as getNextRecordID minus one.
            recordId = recordStore.getNextRecordID();
            if (recordId > 0) {
                recordId--;
            }
            if (recordStore.getNumRecords() == 0) {
                // A new store gets a placeholder record of four zero bytes, and soundOn and hasRun
                // keep their current values.
                recordId = recordStore.addRecord(bs, 0, bs.length);
            } else {
                byte[] record = recordStore.getRecord(recordId);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);
                soundOn = input.readBoolean();
                hasRun = input.readBoolean();
                System.out.println(new StringBuffer().append("isHasRun = LOAD").append(hasRun).toString());
                input.close();
                stream.close();
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {}
            System.out.println("DataLoad() exception");
            return;
        }
    }

    // types 1 and 3 close the black bars, 2 and 4 open them
    private void startFade(int type) {
        fadeType = (byte) type;
        fading = true;
        // Closing grows the bars by 6 pixels a frame; opening shrinks them by 6.
        if (fadeType != 1 && fadeType != 3) {
            if (fadeType == 2 || fadeType == 4) {
                fadeStep = -6;
            }
        } else {
            fadeStep = 6;
            // Closing while bars are already showing and the script waits on a fade finishes at
            // once and releases the wait.
            if (fadeHeight > 0 && scriptState == 4) {
                fadeType = 0;
                fadeStep = 0;
                clearFadeWaits();
                fading = false;
                return;
            }
        }
    }

    private void drawFade(Graphics graphics) {
        if (fadeType > 0) {
            fadeHeight += fadeStep;
            if (fadeStep > 0) {
                // Types 1 and 2 stop past 80, so the two bars cover half of the 320-pixel height.
                // Types 3 and 4 stop past 160, so the bars cover all of it. Type 1 starting from 0
                // stops at 84 after 14 frames.
                int limit = fadeType <= 2 ? 80 : 160;
                if (fadeHeight > limit) {
                    fadeType = 0;
                    fadeStep = 0;
                    clearFadeWaits();
                    fading = false;
                }
            } else if (fadeHeight < fadeStep) {
                fadeType = 0;
                fadeStep = 0;
                clearFadeWaits();
                fading = false;
            }
        }
        if (fadeHeight > 0) {
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, fadeHeight);
            graphics.fillRect(0, 320 - fadeHeight, 240, fadeHeight);
            graphics.setColor(color);
        }
    }

    private void drawSceneProps(Graphics graphics) {
        switch (decorSet) {
            case 0:
                // Props sit at fixed world x positions shifted by cameraX; their y ignores
                // cameraY.
                graphics.drawImage(decorImages[4], 370 - cameraX + 70, 0, 0);
                graphics.drawImage(decorImages[3], 880 - cameraX, 282, 0);
                graphics.drawImage(decorImages[3], 2032 - cameraX, 272, 0);
                graphics.drawImage(decorImages[1], 1104 - cameraX, 276, 0);
                graphics.drawImage(decorImages[2], 640 - cameraX + 70, 277, 0);
                return;
            case 1:
                graphics.drawImage(decorImages[0], 64 - cameraX, 0, 0);
                graphics.drawImage(decorImages[0], 960 - cameraX, 0, 0);
                graphics.drawImage(decorImages[0], 1584 - cameraX, 0, 0);
                graphics.drawImage(decorImages[0], 2016 - cameraX, 0, 0);
                graphics.drawImage(decorImages[1], 480 - cameraX, 215, 0);
                graphics.drawImage(decorImages[1], 1296 - cameraX, 215, 0);
                return;
            case 2:
                return;
            case 3:
                graphics.drawImage(decorImages[1], 0 - cameraX, 289, 0);
                graphics.drawImage(decorImages[0], 64 - cameraX, 97, 0);
                graphics.drawImage(decorImages[1], 64 - cameraX, 289, 0);
                graphics.drawImage(decorImages[1], 352 - cameraX, 289, 0);
                graphics.drawImage(decorImages[0], 384 - cameraX, 97, 0);
                graphics.drawImage(decorImages[2], 416 - cameraX, 170, 0);
                graphics.drawImage(decorImages[1], 416 - cameraX, 289, 0);
                break;
            default:
                break;
        }
    }

    private void drawSceneAnimations(Graphics graphics) {
        switch (decorSet) {
            case 0:
                torchTimer++;
                // torchTimer counts 1 to 13 and resets at 14. decorImages[5] shows for 6 frames,
                // decorImages[6] for 8.
                if (torchTimer < 7) {
                    graphics.drawImage(decorImages[5], 336 - cameraX + 5, 74, 0);
                } else if (torchTimer < 14) {
                    graphics.drawImage(decorImages[6], 336 - cameraX + 5, 74, 0);
                } else {
                    torchTimer = 0;
                    graphics.drawImage(decorImages[6], 336 - cameraX + 5, 74, 0);
                }
                blinkTimer++;
                graphics.drawImage(decorImages[7], 272 - cameraX, 74, 0);
                // The blink cycle is 54 frames. decorImages[8] shows for 39 frames, then 9 and 8
                // alternate in two-frame steps. Frames 42–43 and 52–53 draw neither.
                if (blinkTimer < 40) {
                    graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                } else if (blinkTimer < 42) {
                    graphics.drawImage(decorImages[9], 224 - cameraX, 64, 0);
                } else if (blinkTimer >= 44) {
                    if (blinkTimer < 46) {
                        graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                    } else if (blinkTimer < 48) {
                        graphics.drawImage(decorImages[9], 224 - cameraX, 64, 0);
                    } else if (blinkTimer < 50) {
                        graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                    } else if (blinkTimer < 52) {
                        graphics.drawImage(decorImages[9], 224 - cameraX, 64, 0);
                    } else if (blinkTimer >= 54) {
                        blinkTimer = 0;
                        graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                    }
                }
                graphics.drawImage(decorImages[7], 832 - cameraX, 42, 0);
                graphics.drawImage(decorImages[8], 784 - cameraX, 32, 0);
                break;
            default:
                break;
        }
    }

    private void drawMap(Graphics graphics) {
        // Scene 17, and scene 35 until its map is loaded, show tileImages[0] as one picture
        // instead of the tile buffer.
        if (sceneId != 17 && (sceneId != 35 || mapLoaded)) {
            int col1 = cameraX >> 4;
            int row1 = cameraY >> 4;
            int col2 = cameraX + 240 >> 4;
            int row2 = cameraY + 320 >> 4;
            // redraw only the tile columns and rows that scrolled into view
            if (col1 != firstCol || col2 != lastCol) {
                // New columns are drawn over the current row range, and the row pass below then
                // fills any newly exposed rows.
                if (col2 > lastCol) {
                    drawTiles(lastCol + 1, row1, col2, row2);
                } else if (col1 < firstCol) {
                    drawTiles(col1, row1, firstCol - 1, row2);
                }
                firstCol = col1;
                lastCol = col2;
            }
            if (row1 != firstRow || row2 != lastRow) {
                if (row2 > lastRow) {
                    drawTiles(col1, lastRow + 1, col2, row2);
                } else if (row1 < firstRow) {
                    drawTiles(col1, row1, col2, firstRow - 1);
                }
                firstRow = row1;
                lastRow = row2;
            }
            // the buffer wraps around, so the view may need up to four pieces
            int srcX = cameraX % bufferWidth;
            int srcY = cameraY % bufferHeight;
            int endX = (cameraX + 240) % bufferWidth;
            int endY = (cameraY + 320) % bufferHeight;
            boolean fitsX = srcX < endX;
            boolean fitsY = srcY < endY;
            if (fitsX && fitsY) {
                drawBufferRegion(graphics, srcX, srcY, 240, 320, 0, 0);
            } else if (fitsY) {
                int leftWidth = bufferWidth - srcX;
                drawBufferRegion(graphics, srcX, srcY, leftWidth, 320, 0, 0);
                drawBufferRegion(graphics, 0, srcY, endX, 320, leftWidth, 0);
            } else if (fitsX) {
                int topHeight = bufferHeight - srcY;
                drawBufferRegion(graphics, srcX, srcY, 240, topHeight, 0, 0);
                drawBufferRegion(graphics, srcX, 0, 240, endY, 0, topHeight);
            } else {
                int leftWidth = bufferWidth - srcX;
                int topHeight = bufferHeight - srcY;
                drawBufferRegion(graphics, srcX, srcY, leftWidth, topHeight, 0, 0);
                drawBufferRegion(graphics, 0, srcY, endX, topHeight, leftWidth, 0);
                drawBufferRegion(graphics, srcX, 0, leftWidth, endY, 0, topHeight);
                drawBufferRegion(graphics, 0, 0, endX, endY, leftWidth, topHeight);
            }
            graphics.setClip(0, 0, 240, 340);
            return;
        }
        graphics.drawImage(tileImages[0], 0, 0, 0);
    }

    private void drawTiles(int col1, int row1, int col2, int row2) {
        mapGraphics.setColor(0);
        // The last layer is never drawn into the buffer.
        for (int layer = 0; layer < layerCount - 1; layer++) {
            // Rows and columns past the layer's size are skipped, so callers may pass ranges that
            // run off the map edge.
            for (int row = row1; row <= row2 && row < ((short[][]) mapLayers.elementAt(layer)).length; row++) {
                for (int col = col1; col <= col2 && col < ((short[][]) mapLayers.elementAt(layer))[0].length; col++) {
                    short tile = ((short[][]) mapLayers.elementAt(layer))[row][col];
                    // The buffer is a ring of 16 columns by 21 rows of 16-pixel tiles: a 240 by
                    // 320 view plus one partial tile each way. drawMap's modulo by bufferWidth and
                    // bufferHeight only lines up with this wrap when they are 256 and 336.
                    int destX = col % 16 << 4;
                    int destY = row % 21 << 4;
                    // The low 8 bits select the tile in the layer's sheet; the bits from 12 up
                    // give the drawRegion transform.
                    int tileIndex = tile & 0xff;
                    int transform = tile >> 12 & 0xff;
                    int srcX = tileIndex % tilesPerRow[layer] << 4;
                    int srcY = tileIndex / tilesPerRow[layer] << 4;
                    try {
                        // A failed tile draw is ignored and leaves whatever that buffer cell held
                        // before.
                        mapGraphics.drawRegion(tileImages[layer], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    } catch (Exception e) {}
                }
            }
        }
    }

    private void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        if (graphics != null) {
            int x = destX + shakeOffsetX;
            int y = destY + shakeOffsetY;
            graphics.setColor(0);
            graphics.setClip(x, y, width, height);
            // Anchor 20 is TOP|LEFT. The whole buffer is placed so the clip shows only the
            // requested piece, moved by the shake offsets.
            graphics.drawImage(mapBuffer, x - srcX, y - srcY, 20);
        }
    }

    /**
     * State 4 queues a wait that clearFadeWaits removes. runScript advances only in state 3, and 5
     * is set when a script ends or is reset.
     */
    public final void setScriptState(int state) {
        if (state == 4) {
            pendingStates.add(new Integer(state));
        }
        scriptState = state;
    }

    // drops the waits for a fade and resumes the script once nothing is left
    private void clearFadeWaits() {
        for (int i = pendingStates.size() - 1; i >= 0; i--) {
            if (((Integer) pendingStates.elementAt(i)).intValue() == 4) {
                pendingStates.removeAt(i);
            }
        }
        // If other states are still pending, scriptState is left unchanged.
        if (pendingStates.isEmpty()) {
            scriptState = 3;
        }
    }

    private static void resetScript() {
        scriptState = 5;
        currentScript.clear();
        scripts.clear();
        scriptPos = 0;
    }

    // parses "[name]" sections of command lines and returns the first section's name
    public final String loadScript(String s) {
        // Both tables are cleared before System.gc, so the old scripts can be reclaimed before the
        // new text is read.
        scriptState = 5;
        currentScript.clear();
        scripts.clear();
        System.gc();
        scriptPos = 0;
        // The file must begin with a "[name]" header, and each header must be followed by a
        // newline.
        String text = readTextFile(s).toString();
        int start = 0;
        String header = null;
        String firstName = null;
        ObjectList lines = new ObjectList();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ']') {
                String section = text.substring(start, i + 1).trim();
                header = new String(section);
                start = i + 1;
                // Skips the rest of the header line up to its newline.
                i = text.indexOf(10, i);
            }
            if (text.charAt(i) == '\n') {
                String line = new String(text.substring(start, i).trim());
                // start stays on the newline, which trim removes from the next line.
                start = i;
                if (line.trim().length() > 0) {
                    // the first character is the command type, the rest its arguments
                    ObjectList tokens;
                    (tokens = splitTokens(line.substring(1), ","))
                            .insertAt(new StringBuffer().append(line.charAt(0) - 48).append("").toString(), 0);
                    lines.add(tokens);
                }
            }
            // Reaching the next '[' or the last character stores the collected lines under the
            // current header, brackets included, for example "[intro]".
            if (text.charAt(i) == '[' && i > 0 || i == text.length() - 1) {
                if (firstName == null) {
                    firstName = header.substring(1, header.length() - 1);
                }
                scripts.put(header, lines.copy());
                lines.clear();
            }
        }
        return firstName;
    }

    public final void callScript(String s) {
        try {
            ObjectList script;
            // An unknown name leaves the current script and its position untouched.
            if ((script = findScript(s)) == null) {
                return;
            }
            if (scriptPos > 0) {
                scriptPos = 0;
            }
            currentScript.clear();
            // pendingStates is emptied first, so clearFadeWaits sets scriptState to 3 and the
            // copied script starts on the next runScript call.
            pendingStates.clear();
            // The script runs from a copy, so the entry stored in the table is never altered.
            currentScript = script.copy();
            clearFadeWaits();
            new StringBuffer().append("call[").append(s).toString();
            return;
        } catch (Exception e) {
            currentScript.clear();
            scriptPos = 0;
            return;
        }
    }

    private static ObjectList findScript(String s) {
        try {
            // Table keys keep their brackets, so callers pass the bare name; a missing name gives
            // null.
            return (ObjectList) scripts.get(new StringBuffer().append("[").append(s).append("]").toString());
        } catch (Exception e) {
            logError(e, "");
            return null;
        }
    }

    private void storePlayerPosition() {
        setVariable("px", player.posX);
        setVariable("pz", player.posZ);
    }

    // runs one command of the current script per call
    public final void runScript() {
        if (scriptState == 3) {
            if (scriptPos < currentScript.size()) {
                // The command may change scriptState, which stops further steps until the state
                // returns to 3.
                executeCommand((ObjectList) currentScript.elementAt(scriptPos));
                scriptPos++;
                return;
            }
            // Reaching the end sets state 5 and empties the list.
            scriptState = 5;
            if (!currentScript.isEmpty()) {
                currentScript.clear();
            }
        }
    }
}
