/*
 * Calls the canvas's script methods directly through Phone.call while the game sits on the main
 * menu, then checks their results and the canvas fields they change. eval, var and holds wrap
 * evalComparison, getVariable and runConditional; fire sets scriptState to 5, the idle state, and
 * clears lastTriggeredScript, so its result shows whether checkTriggers started a script and which
 * one. All tests share the canvas's variables, trigger list and script cache, and the trigger
 * tests load /teach.s after command 17 sets up a scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The script rules the levels rest on: conditions, variables, triggers and sections, on the canvas at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toMenu();
    }

    static boolean eval(String condition) {
        return (Boolean) Phone.call("evalComparison", condition);
    }

    static int var(String name) {
        return (Integer) Phone.call("getVariable", name);
    }

    /** runConditional jumps to its label when the condition holds, else returns true with a label given. */
    static boolean holds(String condition) {
        return !(Boolean) Phone.call("runConditional", condition, "nowhere");
    }

    static List<String> triggers() {
        List<String> names = new ArrayList<>();
        // Each trigger is a String[] whose first token is its name.
        for (Object t : (Vector<?>) Phone.field(Phone.get("trapList"), "items")) {
            names.add(((String[]) t)[0]);
        }
        return names;
    }

    /** Runs checkTriggers with no script running; returns the script it started, or null. */
    static Object fire() {
        // 5 is the idle state (a section's end leaves it there) and 3 the running one; triggers
        // are only checked when idle.
        Phone.set(Phone.canvas, "scriptState", 5);
        Phone.set(Phone.canvas, "lastTriggeredScript", null);
        return (Boolean) Phone.call("checkTriggers") ? Phone.get("lastTriggeredScript") : null;
    }

    @Test
    public void conditionsCompareAVariableWithALiteralAndJoinTwoWithAndOr() {
        Phone.call("setVariable", "a", "3");
        Phone.call("setVariable", "b", "1");
        // With a = 3, each listed operator holds; an unset variable reads 0, so unset=0 holds too.
        String[] hold = {"a=3", "a!4", "a<4", "a>2", "a[3", "a]3", "unset=0"};
        // a=b fails because the right side is taken as a literal and b is not looked up; a bare
        // name with no operator fails.
        String[] fail = {"a=4", "a!3", "a<3", "a>3", "a[2", "a]4", "a=b", "a"};
        for (String c : hold) {
            assertTrue(c, eval(c));
        }
        for (String c : fail) {
            assertFalse(c, eval(c));
        }
        assertTrue(holds("a=3 && b=1"));
        assertFalse(holds("a=3 && b=2"));
        assertTrue(holds("a=9 || b=1"));
        assertFalse(holds("a=9 || b=2"));
    }

    @Test
    public void variablesIgnoreCaseKeepTheFirstValueOnAddAndScriptsSetCopyComputeAndDelete() {
        // Names ignore case and a leading $, so Lives, lives and $LIVES are one variable.
        Phone.call("setVariable", "Lives", "5");
        assertEquals(5, var("lives"));
        assertEquals(5, var("$LIVES"));
        assertEquals(0, var("unknown"));
        // addVariable returns false for an existing name and keeps its first value, 5.
        assertFalse((Boolean) Phone.call("addVariable", "LIVES", "9"));
        assertEquals(5, var("lives"));
        Phone.call("setVariable", "lives", "7");
        assertEquals(7, var("lives"));
        try {
            // Phone.call turns the setter's exception into an AssertionError, which is caught
            // here.
            Phone.call("setVariable", "fresh", 1);
        } catch (AssertionError expected) { // the number setter needs the variable to exist
        }
        assertEquals("the number setter creates nothing", -1, Phone.call("indexOfVariable", "fresh"));
        // Command 5 copies a variable's value (7), or gives 0 when the text is not a number;
        // command 4 with $lives also gives 7.
        Phone.script("5,copy,lives");
        Phone.script("5,num,12x");
        Phone.script("4,text,$lives");
        assertEquals(7, var("copy"));
        assertEquals(0, var("num"));
        assertEquals(7, var("text"));
        // Command 10 computes an assignment: 7 * 3 = 21, 21 - 1 = 20, division by 0 leaves 20, 20
        // % 6 = 2.
        Phone.script("10,copy = lives * 3");
        assertEquals(21, var("copy"));
        Phone.script("10,copy = copy - 1");
        assertEquals(20, var("copy"));
        Phone.script("10,copy = copy / 0");
        assertEquals("division by 0 divides by 1", 20, var("copy"));
        Phone.script("10,copy = copy % 6");
        assertEquals(2, var("copy"));
        // Command 6 deletes the variable.
        Phone.script("6,copy");
        assertEquals(-1, Phone.call("indexOfVariable", "copy"));
    }

    @Test
    public void triggersFireOnTheirConditionOnlyWhenIdleAndTheirSectionsFirstLineRemovesThem() {
        Phone.script("17,teach,teach"); // a scene: the player and no triggers
        Object foe = Phone.call("createUnit", 1, 3, 10, 1, "foe");
        Phone.call("loadScript", "/teach.s"); // sections t_1 .. t_6 begin with @t_n,0
        // Command 15 adds a trigger: name, type, then arguments joined by |.
        Phone.script("15,t_1,1,foe|7|0");
        Phone.script("15,t_2,4,foe|512");
        Phone.script("15,t_3,4,foe|3840");
        Phone.script("15,t_4,5,0");
        Phone.script("15,t_5,0,0");
        assertEquals("type 0 fires at once", "t_5", fire());
        Phone.call("runScript");
        assertEquals(Arrays.asList("t_1", "t_2", "t_3", "t_4"), triggers());
        Phone.set(foe, "posX", 96); // tile column 6
        assertEquals("nothing holds", null, fire());
        // With 16-pixel tile columns, 96 / 16 = 6 matches no trigger and 112 / 16 = 7 matches t_1.
        Phone.set(foe, "posX", 112);
        Phone.set(Phone.canvas, "scriptState", 3);
        assertFalse("a running script blocks triggers", (Boolean) Phone.call("checkTriggers"));
        assertEquals("type 1: the unit in tile column 7", "t_1", fire());
        Phone.call("runScript");
        assertEquals(Arrays.asList("t_2", "t_3", "t_4"), triggers());
        Phone.set(foe, "state", (short) 512);
        assertEquals("type 4: the unit in state 512", "t_2", fire());
        Phone.set(Phone.canvas, "scriptState", 5);
        // checkTriggers is called directly, so lastTriggeredScript still holds t_2, and that
        // script is not started again.
        assertFalse("the script just started does not start again", (Boolean) Phone.call("checkTriggers"));
        Phone.set(Phone.canvas, "scriptState", 3);
        Phone.call("runScript");
        Phone.set(foe, "hp", 0);
        // hp 0 satisfies the 3840 condition of t_3.
        assertEquals("type 4 with high byte 15: no hp left", "t_3", fire());
        Phone.call("runScript");
        assertEquals("type 5 waits for the fighter count", null, fire());
        // Command 22 takes away the named unit, which leaves no fighters for the type 5 trigger.
        Phone.script("22,foe");
        assertEquals("type 5: no fighter left", "t_4", fire());
        Phone.call("runScript");
        assertEquals(Arrays.asList(), triggers());
        Phone.script("15,t_6,1,nobody|7|0");
        assertEquals("type 1 naming no unit", null, fire());
        Phone.script("16,,-1"); // no name: removal by id, -1 all
        assertEquals(Arrays.asList(), triggers());
    }

    @Test
    public void sectionsAreCalledByNameAndAScriptCallSkipsTheCalledSectionsFirstLine() throws Exception {
        Phone.script("17,teach,teach");
        assertEquals("the name of the first section", "teach", Phone.call("loadScript", "/teach.s"));
        // ObjectList is loaded through the canvas's class loader, where the game's classes live.
        java.lang.reflect.Constructor<?> list = Phone.canvas.getClass().getClassLoader().loadClass("ObjectList").getDeclaredConstructor();
        list.setAccessible(true);
        Object lines = list.newInstance();
        Phone.callOn(lines, "add", Phone.call("splitTokens", "7,t_2", ","));
        ((Hashtable<Object, Object>) Phone.get("cache")).put("[calls]", lines);
        Phone.script("15,t_2,4,玩家|512");
        Phone.call("callScript", "calls");
        Phone.call("callScript", "unknown");
        // Command 7 calls t_2; the unknown section before it leaves the calls section running.
        Phone.call("runScript"); // 7,t_2
        Phone.call("runScript");
        assertEquals("the second line ran", "按3键向右跳，空中按5键", Phone.get("currentMessage"));
        assertEquals("the first line (@t_2,0) did not", Arrays.asList("t_2"), triggers());
        Phone.call("runScript"); // ?t_3,4,玩家|530
        assertEquals(Arrays.asList("t_2", "t_3"), triggers());
        Phone.call("runScript");
        assertEquals("the end of the section stops the script", 5, Phone.get("scriptState"));

        // a script file whose last line has no newline, beside the game's classes
        Path file = Paths.get(Phone.class.getClassLoader().getResource("GameMidlet.class").toURI()).resolveSibling("last.s");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(text);
        // The lines end in CRLF, and the last line has no newline.
        String script = "[last]\r\n/last\r\n4a,1";
        // The file starts with a short holding the length in chars, followed by the text as UTF-16
        // chars.
        out.writeShort(script.length());
        out.writeChars(script);
        Files.write(file, text.toByteArray());
        try {
            assertEquals("last", Phone.call("loadScript", "/last.s"));
        } finally {
            Files.delete(file);
        }
        // The [last] section keeps both lines after its header, including the final line that has
        // no newline.
        assertEquals(2, ((Vector<?>) Phone.field(((Hashtable<?, ?>) Phone.get("cache")).get("[last]"), "items")).size());
    }
}
