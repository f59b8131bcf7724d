import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;

/**
 * Reads the settings file that ships with the game: UTF-8 text, one "key=value" per line, '#'
 * starts a comment line, "\n" in a value stands for a line break. A missing key gives the default
 * of its getter. Text resources (readText) are in the game's text format: u16 char count, then
 * UTF-16BE chars.
 */
final class ConfigLoader {
    /**
     * Maps a key to its value String. A key that appears again overrides the earlier line.
     */
    private Hashtable values = new Hashtable();

    ConfigLoader(String path, String profile) {
        String text = readUtf8(path);
        int start = 0;
        // A missing or unreadable file gives null here, which leaves the table empty, so every
        // getter returns its default.
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the '\r' of CRLF line ends and any surrounding blanks.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int equals = line.indexOf('=');
            // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c". A line
            // starting with '=' has no key and is skipped.
            if (equals > 0 && line.charAt(0) != '#') {
                String value = line.substring(equals + 1).trim();
                // Each two-character backslash-n becomes one line break; "a\nb" turns into "a", a
                // break, then "b".
                for (int i = value.indexOf("\\n"); i >= 0; i = value.indexOf("\\n")) {
                    value = new StringBuffer().append(value.substring(0, i)).append('\n').append(value.substring(i + 2)).toString();
                }
                values.put(line.substring(0, equals).trim(), value);
            }
        }
    }

    // about text (screen 8), lines separated by '\n'
    String getAboutText() {
        return getValue("about");
    }

    // SMS body
    String getCurrentMap() {
        return getValue("smsBody");
    }

    // SMS number
    String getPendingText() {
        return getValue("smsNumber");
    }

    boolean isTrial() {
        // Trial is on unless the key is present and numerically 0.
        return getNumber("trial", 1) != 0;
    }

    // exit page (screen 25) shown before quitting
    boolean isExitPageEnabled() {
        return getNumber("exitPage", 0) != 0;
    }

    boolean isChargeSkipped() {
        return getNumber("skipChargePrompts", 0) != 0;
    }

    // send every SMS an item needs in one go
    boolean isPauseEnabled() {
        return getNumber("sendAll", 0) != 0;
    }

    // number of logo screens, 0..3
    int getSplashCount() {
        return getNumber("splashCount", 0);
    }

    // address opened by "go online" (screens 24, 25)
    String getOnlineUrl() {
        return getValue("onlineUrl");
    }

    // exit page text, lines separated by '\n'
    String getExitPageText() {
        return getValue("channelText");
    }

    // 0: the activation text comes from yichaTip.txt, else from text0
    int getTipMode() {
        return getNumber("tipMode", 0);
    }

    // divisor of the SMS counts; never 0
    int getFrameCount() {
        return Math.max(1, getNumber("frameCount", 1));
    }

    int getBaseValue() {
        return getNumber("baseValue", 1);
    }

    // purchase text: 0 activation, 1 revive, 2 second figure, 3 unlimited rage, 4 attack x2,
    // 5 defence x2
    String getText(int index) {
        return getValue("text" + index);
    }

    // property0 = version (number of lives); null when not set
    String getProperty(int index) {
        // Unlike getValue, a missing key gives null here, not "".
        return (String) values.get("property" + index);
    }

    // a text resource in the game's text format; "" when it is missing
    static String readText(String name) {
        StringBuffer text = new StringBuffer();
        try {
            // The name is looked up from the jar root. A missing resource fails here and the
            // method returns "".
            DataInputStream input = new DataInputStream(ConfigLoader.class.getResourceAsStream("/" + name));
            // The count is in UTF-16 chars. If the data ends early, the chars read so far are
            // kept.
            for (int count = input.readUnsignedShort(); count > 0; count--) {
                char c = input.readChar();
                // Dropping '\r' leaves CRLF text with '\n' breaks only.
                if (c != '\r') {
                    text.append(c);
                }
            }
            input.close();
        } catch (Exception e) {
        }
        return text.toString();
    }

    // {smsBody, smsNumber} replacing the settings; this game ships none
    static String[] readOverrides() {
        return null;
    }

    // the game's line breaking (GameCanvas.wrapText) into an array
    static String[] wrapText(String text, int width, Font font, char separator) {
        // The argument order differs from GameCanvas.wrapText: font comes before width there.
        ObjectList lines = GameCanvas.wrapText(text, font, width, separator);
        String[] result = new String[lines.size()];
        lines.fillArray(result);
        return result;
    }

    static String[] splitText(String text, int width, Font font, char separator) {
        return wrapText(text, width, font, separator);
    }

    private String getValue(String key) {
        Object value = values.get(key);
        // A missing key gives the literal "".
        return value != null ? (String) value : "";
    }

    private int getNumber(String key, int fallback) {
        try {
            // A missing key makes parseInt(null) throw, and a non-number also throws. Both give
            // the fallback. Negative numbers are accepted.
            return Integer.parseInt((String) values.get(key));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String readUtf8(String path) {
        InputStream stream = ConfigLoader.class.getResourceAsStream(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = stream.read(); b >= 0; b = stream.read()) {
                bytes.write(b);
            }
            stream.close();
            // The whole file is read into memory first, then decoded as UTF-8.
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
