import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Reads the settings file: UTF-8 text, one "key=value" per line, '#' starts a comment line. In a
 * value "\n" stands for a line break. A key written as "profile.key" (e.g. "n73.splashCount")
 * replaces "key" for that profile. A missing file or key gives the default of its getter.
 *
 * Text resources (readText) are in the game's text format: u16 char count, then UTF-16BE chars.
 */
final class ConfigLoader {
    private Hashtable values = new Hashtable();

    ConfigLoader(String path, String profile) {
        Hashtable profileValues = new Hashtable();
        String text = readUtf8(path);
        if (text == null) {
            return;
        }
        String prefix = new StringBuffer().append(profile).append(".").toString();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int equals = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || equals <= 0) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            String value = unescape(line.substring(equals + 1).trim());
            if (profile != null && key.startsWith(prefix)) {
                profileValues.put(key.substring(prefix.length()), value);
            } else {
                values.put(key, value);
            }
        }
        for (Enumeration keys = profileValues.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            values.put(key, profileValues.get(key));
        }
    }

    // about text (screen 8), lines separated by '\n'
    String getFooterText() {
        return getValue("about", "");
    }

    // SMS body
    String getCurrentMap() {
        return getValue("smsBody", "");
    }

    // SMS number
    String getPendingText() {
        return getValue("smsNumber", "");
    }

    boolean isTrial() {
        return getFlag("trial", true);
    }

    // exit page (screen 25) shown before quitting
    boolean isFeatureEnabled() {
        return getFlag("exitPage", false);
    }

    boolean isChargeSkipped() {
        return getFlag("skipChargePrompts", false);
    }

    // send every SMS an item needs in one go
    boolean isPauseEnabled() {
        return getFlag("sendAll", false);
    }

    // number of logo screens, 0..3
    int getSplashCount() {
        return getNumber("splashCount", 0);
    }

    // address opened by "go online" (screens 24, 25)
    String getAccountName() {
        return getValue("onlineUrl", "");
    }

    // exit page text, lines separated by '\n'
    String getChannelName() {
        return getValue("channelText", "");
    }

    // 0: the activation text comes from yichaTip.txt, else from text0
    int getTipMode() {
        return getNumber("tipMode", 1);
    }

    // divisor of the SMS counts; never 0
    int getFrameCount() {
        int count = getNumber("frameCount", 1);
        return count > 0 ? count : 1;
    }

    int getBaseValue() {
        return getNumber("baseValue", 1);
    }

    // purchase text: 0 activation, 1 revive, 2 second figure, 3 unlimited rage, 4 attack x2,
    // 5 defence x2
    String getText(int index) {
        return getValue(new StringBuffer().append("text").append(index).toString(), "");
    }

    // property0 = version (number of lives); null when not set
    String getProperty(int index) {
        return (String) values.get(new StringBuffer().append("property").append(index).toString());
    }

    // a text resource in the game's text format; "" when it is missing
    static String readText(String name) {
        if (!name.startsWith("/")) {
            name = new StringBuffer().append("/").append(name).toString();
        }
        InputStream stream = ConfigLoader.class.getResourceAsStream(name);
        if (stream == null) {
            return "";
        }
        DataInputStream input = new DataInputStream(stream);
        StringBuffer text = new StringBuffer();
        try {
            int count = input.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                char c = input.readChar();
                if (c != '\r') {
                    text.append(c);
                }
            }
        } catch (Exception e) {
        }
        try {
            input.close();
        } catch (Exception e) {
        }
        return text.toString();
    }

    // {smsBody, smsNumber} from the two lines of /sms.txt; null when there is no such resource
    static String[] readOverrides() {
        InputStream probe = ConfigLoader.class.getResourceAsStream("/sms.txt");
        if (probe == null) {
            return null;
        }
        try {
            probe.close();
        } catch (Exception e) {
        }
        String[] lines = wrapText(readText("/sms.txt"), Integer.MAX_VALUE, null, '\n');
        Vector kept = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                kept.addElement(lines[i].trim());
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    // breaks text at separator and where a line would grow wider than width pixels
    static String[] wrapText(String text, int width, Font font, char separator) {
        Vector lines = new Vector();
        if (text != null) {
            String source = new StringBuffer().append(text).append(separator).toString();
            int lineStart = 0;
            int breakAt = 0;
            for (int index = 0; index < source.length(); index++) {
                char c = source.charAt(index);
                boolean atSeparator = c == separator;
                if (((c == ' ' || c == ',') && (short) c < 255) || atSeparator || (short) c >= 255) {
                    breakAt = index;
                }
                boolean tooWide = font != null && index > lineStart
                        && font.stringWidth(source.substring(lineStart, index + 1)) > width;
                if (tooWide || atSeparator) {
                    if (tooWide) {
                        breakAt = index;
                    }
                    lines.addElement(source.substring(lineStart, breakAt));
                    lineStart = atSeparator ? breakAt + 1 : breakAt;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static String[] splitText(String text, int width, Font font, char separator) {
        return wrapText(text, width, font, separator);
    }

    private String getValue(String key, String fallback) {
        Object value = values.get(key);
        return value != null ? (String) value : fallback;
    }

    private boolean getFlag(String key, boolean fallback) {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        String text = ((String) value).toLowerCase();
        return text.equals("1") || text.equals("true") || text.equals("yes");
    }

    private int getNumber(String key, int fallback) {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt((String) value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String readUtf8(String path) {
        InputStream stream = ConfigLoader.class.getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[1024];
            byte[] data = new byte[0];
            int read;
            while ((read = stream.read(buffer, 0, buffer.length)) > 0) {
                byte[] grown = new byte[data.length + read];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, read);
                data = grown;
            }
            int skip = data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB
                    && (data[2] & 0xff) == 0xBF ? 3 : 0;
            return new String(data, skip, data.length - skip, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    private static String unescape(String value) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                text.append(next == 'n' ? '\n' : next);
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
