import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Script state (currentScript, scriptLine and the variable list) is static, so every instance
 * shares one running script and one set of variables.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Effect effect;
    private Effect background2;
    private Effect attackTip;
    private Effect angerTip;
    private Effect bonusTimer;
    private String cursorImgName;
    private String tipStr;
    private boolean isLock;
    private boolean isPaint;
    private int keyCodes;
    private Image backBuffer;
    private Image backImage;
    private int scrollX;
    private int animFrame3;
    private byte frameDelay = 40;
    private static byte gameState;
    private static int[] keyHistory;
    public static Font font;
    private static int lineHeight;
    private int cursorX;
    private static StringBuffer logBuffer;
    private byte animTick;
    public String message;
    private AnimationLoader loader;
    public static int cameraX;
    public static int cameraY;
    private ObjectList currentItem;
    private byte[][] mapData;
    private ObjectList spriteList;
    private RecordStore recordStore;
    private short saveSlot;
    public static int gameState2;
    private static int scriptLine;
    private static ObjectList currentScript;
    private static Hashtable cache;
    private static ObjectList itemCollection;
    private int waitCounter;
    private boolean isWaiting;
    private ObjectList activeMenu;
    private String lastScript;
    private int menuIndex;
    private ObjectList trapList;
    private int triggerCount;
    private static Random random;
    private VolumeControl volumeControl;
    private char[] charBuffer;
    private int formationType;

    // Runs the following script lines until the variable reaches the limit;
    // command 13 jumps back to the current script line.
    private void runIfLine(String line) {
        if (!evalComparison(line)) {
            return;
        }
        // The first operator found in "=!<>[]" order splits the line. Unlike in evalComparison,
        // the limit on the right may name a variable.
        String aStr = null;
        int b = 0;
        for (int j = 0; j < 6; j++) {
            int a = line.indexOf("=!<>[]".charAt(j));
            if (a == -1) {
                continue;
            }
            aStr = line.substring(0, a);
            String bStr = line.substring(a + 1, line.length());
            int i = indexOfVariable(bStr);
            if (i != -1) {
                b = getVariable(bStr);
            } else {
                b = parseIntSafe(bStr);
            }
            break;
        }
        int a = scriptLine + 1;
        while (getVariable(aStr) < b) {
            final ObjectList objectList = (ObjectList) currentScript.get(a);
            final int command = objectList.getInt(0);
            runScriptCommand(objectList);
            if (command == 13) {
                a = scriptLine;
                continue;
            }
            a++;
        }
        // Leaves scriptLine one before the line where the loop stopped.
        scriptLine = a - 1;
    }

    private void tickWait() {
        if (!isWaiting) {
            return;
        }
        // The counter is tested before it drops, so a wait of 2 resets the scripts on the third
        // tick (2, 1, 0).
        final int count = this.waitCounter;
        this.waitCounter = count - 1;
        if (count <= 0) {
            resetScripts();
            isWaiting = false;
        }
    }

    private void handleMenuKey(int keyCode) {
        if (activeMenu == null) {
            return;
        }
        // 50, 56 and 53 are the MIDP codes for the numeric keys 2, 8 and 5.
        if (keyCode == 1 || keyCode == 50) {
            menuIndex = wrapIndex(menuIndex, activeMenu.size() - 1, -1);
        } else if (keyCode == 2 || keyCode == 56) {
            menuIndex = wrapIndex(menuIndex, activeMenu.size() - 1, 1);
        } else if (keyCode == 5 || keyCode == 53 || keyCode == 6) {
            // The choice is stored only if a variable named lastScript already exists. Clearing
            // activeMenu stops paintMenu from drawing it.
            if (indexOfVariable(lastScript) >= 0) {
                setVariable(lastScript, menuIndex);
            }
            new StringBuffer().append("select=").append(menuIndex).toString();
            activeMenu = null;
            resetScripts();
        }
    }

    /**
     * Moves one step and wraps past either end: from 0 with -1 gives maxIndex, and from maxIndex
     * with +1 gives 0.
     */
    private static int wrapIndex(int cur, int maxIndex, int delta) {
        final int c = cur + delta;
        if (delta < 0) {
            if (c < 0) {
                return maxIndex;
            }
            return c;
        }
        if (c > maxIndex) {
            return 0;
        }
        return c;
    }

    private void paintMenu(Graphics g) {
        if (activeMenu == null) {
            return;
        }
        g.setFont(font);
        // Centres the block on a 320-pixel height using lineHeight per row: 4 rows of 20 px give
        // y0 = 120. The rows themselves are spaced by the height of image 111 plus 3 px.
        int y0 = (320 - activeMenu.size() * lineHeight) >> 1;
        for (int i = 0; i < activeMenu.size(); i++) {
            g.drawImage(getImage(111), 0, y0 + (getImage(111).getHeight() + 3) * i, 0);
        }
        final int rowHeight = getImage(111).getHeight() + 3;
        g.setColor(16777215);
        for (int i = 0; i < activeMenu.size(); i++) {
            final String aStr = activeMenu.getString(i);
            int px = (240 - font.stringWidth(aStr)) >> 1;
            drawAlignedString(g, activeMenu.getString(i), px, y0 + rowHeight * i + 2, 0);
            if (menuIndex == i) {
                // The cursor sits 8 px left of the text and shifts by animTick % 4 so it bobs.
                drawAlignedImage(g, getImage(37), px - (animTick % 4) - 8,
                        y0 + menuIndex * rowHeight + (rowHeight >> 1) - 7, 0);
                drawHudImage(g, 1, getImage(1), 320);
            }
        }
    }

    /**
     * Scans trapList only while gameState2 is 5. Each entry is a String[]: [0] script name, [1]
     * trigger type, [3] '|'-separated arguments, [4] the id matched by removeTriggerById. Returns
     * true once any script has been started.
     */
    private boolean checkTriggers() {
        boolean flag = false;

        int pos[];
        if (gameState2 == 5) {
            Sprite mob;
            int yPos;
            int indexNum;
            String scriptName;
            String[] spriteTrig;
            ObjectList triggers;

            for (int i = 0; i < trapList.size(); i++) {
                spriteTrig = (String[]) trapList.get(i);
                // 提取剧本名称
                scriptName = spriteTrig[0];

                int type = Integer.parseInt(spriteTrig[1]);
                // 根据触发条件的Type来决定执行这条脚本
                triggers = splitTokens(spriteTrig[3], "|");

                switch (type) {
                    // Type 0 fires unconditionally and switches to game state 4. It keeps scanning
                    // instead of returning, so several type 0 entries can all run in one call.
                    case 0:
                        message = scriptName;
                        scriptLine = 0;
                        setGameState(4);
                        runScript(message);
                        resetScripts();
                        flag = true;
                        break;
                    // Type 1 fires when the named unit's tile column equals the second argument.
                    case 1:
                        mob = getUnit(indexOfUnitName(triggers.getString(0)));

                        pos = toTileCoords(mob.posX, mob.posY);
                        indexNum = triggers.getInt(1);
                        triggers.getInt(2);
                        if (pos[0] == indexNum) {
                            message = scriptName;
                            scriptLine = 0;
                            runScript(message);
                            flag = true;
                            resetInput();

                            // Returning here lets at most one trigger of types 1, 2, 4 or 5 start
                            // per call; later entries wait for the next call.
                            return flag;
                        }
                        break;
                    // Type 2 tests the camera tile. It checks the column when the row argument is
                    // -1 and the row when the column argument is -1; with neither set to -1 it
                    // never fires.
                    case 2:
                        pos = toTileCoords(cameraX, cameraY);
                        indexNum = triggers.getInt(0);
                        yPos = triggers.getInt(1);
                        boolean checkArea = false;
                        if (yPos == -1) {
                            checkArea = pos[0] == indexNum;
                        } else if (indexNum == -1) {
                            checkArea = pos[1] == yPos;
                        }
                        if (checkArea) {
                            message = scriptName;
                            scriptLine = 0;
                            runScript(message);
                            flag = true;
                            resetInput();

                            return flag;
                        }
                        break;
                    case 4:
                        boolean bean = false;
                        mob = getUnit(indexOfUnitName(triggers.getString(0)));
                        if (mob == null) {
                            continue;
                        }
                        final short flagNum = (short) triggers.getInt(1);

                        // high byte 15: fire once the unit has no hp left
                        if ((byte) (flagNum >> 8) == 15) {
                            if (mob.hp <= 0) {
                                bean = true;
                            }
                        } else if (flagNum == mob.state) {
                            bean = true;
                        }
                        if (bean) {
                            // Identity comparison. message holds the very String object of the
                            // last fired script, so this entry does not restart its script on
                            // every call while its condition stays true.
                            if (message != scriptName) {
                                message = scriptName;
                                scriptLine = 0;
                                runScript(message);
                                flag = true;
                                resetInput();

                                return flag;
                            }
                        }
                        break;
                    case 5:
                        // Type 5 fires when the current formationType equals the argument.
                        if (formationType != triggers.getInt(0)) {
                            continue;
                        }
                        if (message != scriptName) {
                            message = scriptName;
                            scriptLine = 0;
                            runScript(message);
                            flag = true;
                            resetInput();

                            return flag;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return flag;
    }

    private void removeTriggerById(int flag) {
        // -1 and -2 both clear every trigger and reset triggerCount. Otherwise only the last entry
        // whose id parses to flag is removed; a non-numeric id counts as 0.
        if ((flag == -1) || (flag == -2)) {
            trapList.clear();
            triggerCount = 0;
            return;
        }
        for (int i = this.trapList.size() - 1; i >= 0; i--) {
            final String[] tmpTrap = (String[]) this.trapList.get(i);
            if (parseIntSafe(tmpTrap[4]) == flag) {
                trapList.remove(i);
                new StringBuffer().append("delTrig=").append(i).toString();
                break;
            }
        }
    }

    private void removeTrigger(String getScr, int flag) {
        if ((getScr == null) || (getScr == "")) {
            removeTriggerById(flag);
            return;
        }
        // Only the last entry whose name matches exactly, case-sensitive, is removed. Without a
        // name, removal goes by id.
        for (int i = this.trapList.size() - 1; i >= 0; i--) {
            final String[] tmpTrap = (String[]) this.trapList.get(i);
            if (tmpTrap[0].equals(getScr)) {
                trapList.remove(i);
                new StringBuffer().append("delTrig=").append(getScr).toString();
                break;
            }
        }
    }

    /**
     * Variables are String[]{name, value} with names compared ignoring case. A duplicate name
     * keeps the old value and returns false.
     */
    private boolean addVariable(String var, String value) {
        if (indexOfVariable(var) != -1) {
            return false;
        }
        final String[] strings = new String[2];
        strings[0] = var;
        strings[1] = String.valueOf(value);
        new StringBuffer().append(var).append(" = ").append(value).toString();
        itemCollection.add((Object) strings);
        return true;
    }

    /**
     * The variable must already exist; nothing is created here.
     */
    private void setVariable(String var, int value) {
        Object[] objects = (Object[]) itemCollection.get(indexOfVariable(var));
        objects[1] = String.valueOf(value);
    }

    /**
     * "l" in either case gives 1; anything else gives 2.
     */
    private static int parseAlignment(String value) {

        value = value.toLowerCase();
        if (value.compareTo("l") == 0) {
            return 1;
        }
        return 2;

    }

    /**
     * Handles at most one && or ||. When both appear, && wins and the split is made there. On true
     * the script jumps to the label in value.
     */
    private boolean runConditional(String condition, String value) {

        boolean flag = false;

        int and = condition.indexOf("&&");
        int or = condition.indexOf("||");
        String condition2 = "";
        String condition3 = "";
        if ((and > 0) || (or > 0)) {
            // split at whichever operator was found
            final int op = and > 0 ? and : or;
            // op - 1 drops the character before the operator, so a space is expected there: "a=1
            // && b=2" splits into "a=1" and "b=2". An operator at position 0 does not count as a
            // split.
            condition2 = condition.substring(0, op - 1).trim();
            condition3 = condition.substring(op + 2, condition.length()).trim();
        }
        if (and > 0) {
            flag = evalComparison(condition2) && evalComparison(condition3);
        } else if (or > 0) {
            flag = evalComparison(condition2) || evalComparison(condition3);
        } else {
            flag = evalComparison(condition);
        }

        if (flag) {
            findLabel(value);
        } else {
            // On false with a label, nothing moves and true is returned. With no label, scriptLine
            // advances to the next line whose command is 9 and true is returned. If no such line
            // remains, scriptLine ends at the script size and false is returned.
            if (value.length() > 0) {
                return true;
            }
            for (int i = scriptLine; i < currentScript.size(); i++) {
                final ObjectList objectList = (ObjectList) currentScript.get(i);
                final int j = objectList.getInt(0);
                if (j == 9) {
                    return true;
                }
                scriptLine += 1;
            }
        }
        return false;
    }

    /**
     * Operators are tried in the order = ! < > [ ], not by position; '[' means <= and ']' means
     * >=. In "a!=5" the '=' is found first and the left side becomes "a!", so not-equal is written
     * "a!5". The left side is read as a variable (absent gives 0) and the right side only as a
     * literal (non-numeric gives 0). With no operator the result is false. Example: "hp[10" holds
     * while hp is at most 10.
     */
    private boolean evalComparison(String condition) {
        for (int i = 0; i < 6; i++) {
            int index = condition.indexOf("=!<>[]".charAt(i));

            if (index != -1) {
                int a = getVariable(condition.substring(0, index));
                int b = parseIntSafe(condition.substring(index + 1, condition.length()));

                switch (i) {
                    case 0:
                        if (a == b) {
                            return true;
                        }
                        return false;

                    case 1:
                        if (a != b) {
                            return true;
                        }
                        return false;

                    case 2:
                        if (a < b) {
                            return true;
                        }
                        return false;

                    case 3:
                        if (a > b) {
                            return true;
                        }
                        return false;

                    case 4:
                        if (a <= b) {
                            return true;
                        }
                        return false;

                    case 5:
                        if (a >= b) {
                            return true;
                        }
                        return false;

                    default:
                        return false;
                }
            }
        }

        return false;
    }

    /**
     * A label is a line whose first token, ignoring case, is value followed by ':'. scriptLine is
     * set to that line; with no match it is left unchanged.
     */
    private static void findLabel(String value) {
        for (int i = 0; i < currentScript.size(); i++) {

            final ObjectList objectList = (ObjectList) currentScript.get(i);
            String unitName = objectList.getString(0);

            unitName = unitName.toLowerCase();
            value = value.toLowerCase();

            if (unitName.equals(new StringBuffer().append(value).append(":").toString())) {
                new StringBuffer().append("falg=").append(value).append(":").append(i).toString();
                scriptLine = i;
                return;
            }
        }
    }

    private void evalAssignment(String expr) {
        final ObjectList args = splitTokens(expr, "=");
        final String aStr = args.getString(0).trim();
        final String[] strings = (String[]) itemCollection.get(indexOfVariable(aStr));

        int exprA;
        int exprB;
        for (int i = 0; i < 5; i++) {
            exprA = expr.indexOf("+-*/%".charAt(i));
            String valueA;
            String valueB;
            // 算术
            if (exprA >= 0) {
                valueA = expr.substring(expr.indexOf('=') + 1, exprA).trim();

                valueB = expr.substring(exprA + 1, expr.length()).trim();

                // An operand counts as a variable when that gives non-zero; otherwise it is parsed
                // as a number. Unknown text gives 0 either way.
                exprA = getVariable(valueA);
                if (exprA == 0) {
                    exprA = parseIntSafe(valueA);
                }

                exprB = getVariable(valueB);

                // 判断计算值是否为空
                if (exprB == 0) {
                    exprB = parseIntSafe(valueB);
                }

                switch (i) {
                    case 0:
                        exprB += exprA;
                        break;
                    case 1:
                        exprB = exprA - exprB;
                        break;
                    case 2:
                        exprB *= exprA;
                        break;
                    case 3:
                        // A zero divisor is replaced by 1, so "x = y / 0" stores y.
                        if (exprB == 0) {
                            exprB = 1;
                        }
                        exprB = exprA / exprB;
                        break;
                    case 4:
                        if (exprB == 0) {
                            exprB = 1;
                        }
                        exprB = exprA % exprB;
                        break;
                }

                new StringBuffer().append(strings[0]).append("=").append(exprB).toString();
                setVariable(strings[0], exprB);
                return;
            }
        }

    }

    private static int indexOfVariable(String var) {
        var = var.toLowerCase();
        for (int i = 0; i < itemCollection.size(); i++) {

            final String[] variable = (String[]) itemCollection.get(i);

            String variableName = variable[0];

            variableName = variableName.toLowerCase();
            if (variableName.equals(var)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The leading '$' is optional, and the name must not be empty. An absent variable gives 0, the
     * same as a stored 0; indexOfVariable tells the two apart.
     */
    private int getVariable(String var) {
        var = var.toLowerCase();
        if (var.charAt(0) == '$') {
            var = var.substring(1);
        }

        for (int i = 0; i < itemCollection.size(); i++) {

            final String[] variable = (String[]) itemCollection.get(i);
            String variableName = variable[0];

            variableName = variableName.toLowerCase();
            if (variableName.compareTo(var) == 0) {
                return parseIntSafe(variable[1]);
            }
        }

        return 0;
    }

    private ObjectList splitTokens(String str, String delim) {
        // A trailing delimiter is appended so the last field is captured: "a|b" gives ["a", "b"].
        // Empty input yields a single "".
        str = new StringBuffer().append(str).append(delim).toString();
        final ObjectList tempList = new ObjectList();
        int currentIndex = 0;
        int index = 0;

        String delim2 = "\"";
        if (str.length() < 2) {
            tempList.add("");
        } else {
            while ((currentIndex < str.length()) && ((index = str.indexOf(delim, currentIndex)) >= 0)) {
                String param = str.substring(currentIndex, index);
                // A token starting with '"' runs to the next quote, keeping any delimiter inside
                // the quotes, and scanning resumes past the closing quote.
                if (param.charAt(0) == delim2.charAt(0)) {
                    int next = str.indexOf(delim2, currentIndex + 1);
                    param = str.substring(currentIndex + 1, next);
                    index = next + 1;
                }

                // Tokens starting with '$' are replaced by the variable's value as a decimal
                // string.
                if (param.charAt(0) == '$') {
                    param = String.valueOf(getVariable(param.substring(1)));
                }

                tempList.add((Object) param);
                currentIndex = index + 1;
            }
        }
        return tempList;
    }

    /**
     * Appends sub when the string does not already end with it, so the result counts fields: "a,b"
     * with "," gives 2. Only the last character is compared, so sub is expected to be one
     * character. The search starts at index 1, so a sub at index 0 is not counted.
     */
    private static int countOccurrences(String str, String sub) {

        final String arg = str;
        if (!arg.substring(arg.length() - 1).equals(sub)) {
            str = new StringBuffer().append(str).append(sub).toString();
        }
        int count = 0;
        int currentIndex = 0;
        while (currentIndex != -1) {
            currentIndex = str.indexOf(sub, currentIndex + 1);
            if (currentIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Any failure, including null, gives 0.
     */
    private static int parseIntSafe(final String arg) {
        try {
            return Integer.parseInt(arg);
        } catch (Exception ey) {
            return 0;
        }
    }

    /**
     * Expects a big-endian 16-bit count followed by that many 16-bit characters. Returns null on
     * any read error.
     */
    private static StringBuffer readStringFile(String path) {
        int i = 0;
        final StringBuffer stringBuffer = new StringBuffer();
        try {
            System.out.println(new StringBuffer().append("binFileName").append(path).toString());

            final DataInputStream dataInputStream = openResourceStream(path);
            new StringBuffer().append("/").append(path).toString();

            short len = dataInputStream.readShort();
            for (i = 0; i < len; i++) {
                stringBuffer.append((char) dataInputStream.readShort());
            }
            dataInputStream.close();
            new StringBuffer().append((Object) stringBuffer).append("").toString();
            return stringBuffer;
        } catch (Exception exception) {
            logError(exception, "");
            return null;
        }
    }

    public static int randomRange(int min, int max, int base) {
        if (base <= 0) {
            return 0;
        }
        // nextInt() >>> 1 is never negative, so the result lies in max .. base - 1: randomRange(0,
        // 3, 10) gives 3 to 9.
        final int r = random.nextInt() >>> 1;
        return r % (base - max) + max;
    }

    private void drawImageText(Image img, final String text, int x, int y, int length, Graphics g, int width,
            int hegiht,
            int spaces, int anchor) {

        length = -1;
        final int charsize = width + spaces;
        final StringBuffer paintText = new StringBuffer();
        paintText.append(text);

        if (paintText.length() < length) {
            for (int i2 = paintText.length(); i2 < length; i2++) {
                paintText.insert(0, "0");
            }
        }
        final int[] offset = anchorOffset(0, paintText.length() * charsize, hegiht);

        // Without a glyph image the text is drawn with the font in red (0xFF0000).
        if (img == null) {
            g.setColor(Integer.MAX_VALUE & 0xFF0000);
            drawAlignedString(g, text, offset[0] + x, offset[1] + y, 0);
            return;
        }

        // Each character advances width + spaces, and its cell index times width gives the source
        // x. '/' is cell 10, ':' is 11 and '.' is 36; any other non-alphanumeric character leaves
        // a gap.
        for (int i2 = 0; i2 < paintText.length(); i2++) {
            int charNum = paintText.charAt(i2);
            if ((charNum > 47) & (charNum < 58)) {
                charNum -= 48;
                drawRegionFlipped(g, img, width * charNum, 0, width, hegiht,
                        0, charsize * i2 + offset[0] + x, offset[1] + y, 0);
            } else {
                if (((charNum > 64) & (charNum < 91)) | ((charNum > 96) & (charNum < 123))) {

                    if ((charNum > 96) & (charNum < 123)) charNum -= 97;//小写
                    else charNum -= 65;//大写

                    drawRegionFlipped(g, img, width * charNum, 0, width, hegiht,
                            0, charsize * i2 + offset[0] + x, offset[1] + y, 0);
                }

                if (charNum == '.') {
                    charNum = 36;
                    drawRegionFlipped(g, img, width * charNum, 0, width, hegiht,
                            0, charsize * i2 + offset[0] + x, offset[1] + y, 0);
                }
                if (charNum == ':') {
                    charNum = 11;
                    drawRegionFlipped(g, img, width * charNum, 0, width, hegiht,
                            0, charsize * i2 + offset[0] + x, offset[1] + y, 0);
                }
                if (charNum == '/') {
                    charNum = 10;
                    drawRegionFlipped(g, img, width * charNum, 0, width, hegiht,
                            0, charsize * i2 + offset[0] + x, offset[1] + y, 0);
                }
            }
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 340);
    }

    private static byte[] readResourceBytes(String path) {
        try {
            DataInputStream dataInputStream = null;
            dataInputStream = openResourceStream(path);

            int num = -1;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads the whole resource up to EOF. Returns null on failure.
            while ((num = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(num);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ey) {
            logError(ey, "");
            logError(ey, new StringBuffer().append("no").append(path).toString());

            return null;
        }
    }

    // Replaces palette colours of PNG data (pairs of from/to colours in decodeTable)
    // and recomputes the CRC of the PLTE chunk.
    private static void recolorPng(byte[] pngData, final int[] decodeTable) {

        if ((pngData == null) || (decodeTable == null)) {
            return;
        }
        // PNG data begins with an 8-byte signature. Each chunk is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so the next chunk starts 12 + length bytes on.
        // Walking stops at the PLTE chunk.
        int i = 8;
        for (; pngData[i + 4] != 'P' || pngData[i + 5] != 'L' ||
                pngData[i + 6] != 'T' || pngData[i + 7] != 'E'; i = i + 8 + 4 +
                        readBigEndianInt(pngData,
                                i)) {
            ;
        }
        final int chunkLength = readBigEndianInt(pngData, i);
        // Each palette entry is three bytes, R, G and B, so a 48-byte chunk holds 16 entries.
        int paletteSize = chunkLength / 3;
        i += 8;
        final int paletteStart = i;
        final int paletteEnd = i + chunkLength;
        int k = 0;
        // Each entry is tested against the even slots of decodeTable (0xRRGGBB) in order. The
        // first match is replaced by the colour in the following odd slot, and the rest of the
        // table is skipped. A table {0xFF0000, 0x00FF00} turns pure red entries green; entries
        // with no match stay as they are.
        for (int j = paletteStart; k < paletteSize; j += 3) {
            i = 0;
            do {
                if (i >= (decodeTable.length >> 1)) {
                    break;
                }

                byte key1 = (byte) (decodeTable[i << 1] >> 16);
                byte key2 = (byte) (decodeTable[i << 1] >> 8);
                byte key3 = (byte) decodeTable[i << 1];

                byte key1_2 = pngData[j];
                byte key2_2 = pngData[j + 1];
                byte key3_2 = pngData[j + 2];

                if ((key1 == key1_2) && (key2 == key2_2) &&
                        (key3 == key3_2)) {
                    final int replacement = (i << 1) + 1;
                    key1 = (byte) (decodeTable[replacement] >> 16);
                    key2 = (byte) (decodeTable[replacement] >> 8);
                    key3 = (byte) decodeTable[replacement];
                    pngData[j] = key1;
                    pngData[j + 1] = key2;
                    pngData[j + 2] = key3;
                    break;
                }
                ++i;
            } while (true);
            k++;
        }
        // The chunk CRC covers the type and the data but not the length field. It therefore starts
        // 4 bytes before the palette data and spans paletteSize * 3 + 4 bytes.
        k = paletteStart - 4;
        int l = paletteSize * 3 + 4;

        // This is CRC-32 as PNG defines it: reflected polynomial 0xEDB88320, a register starting
        // all ones and inverted at the end. Without the new CRC the edited image would fail the
        // chunk check when decoded.
        int crc = -1;
        final int[] table = new int[256];
        for (int i1 = 0; i1 < table.length; i1++) {
            int c = i1;
            for (int j1 = 0; j1 < 8; j1++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            table[i1] = c;
        }

        for (int index = k; index < k + l; index++) {
            crc = table[(crc ^ pngData[index]) & 0xff] ^ crc >>> 8;
        }
        final int crcValue = ~crc;
        // The CRC is stored big-endian in the 4 bytes right after the palette data.
        pngData[paletteEnd] = (byte) (crcValue >>> 24);
        pngData[paletteEnd + 1] = (byte) (crcValue >> 16);
        pngData[paletteEnd + 2] = (byte) (crcValue >> 8);
        pngData[paletteEnd + 3] = (byte) crcValue;
    }

}
