/*
 * Checks the game's rules by calling into the running canvas: a hit's damage, score, power and
 * kill, the bought attack and defence effects, the high-score table, the save record, line
 * wrapping, loader failures, missing music and the tile scan. Methods run in name order and share
 * one canvas started once at the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under play: damage and death, rankings, the save record, text wrapping and the loaders on bad input. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toMenu();
    }

    static int of(Object unit, String name) {
        // Reads an int field of a unit.
        return Player.of(unit, name);
    }

    /** Hits target with attacker (null: a trap), as the game does; returns whether the hit killed. */
    static boolean hit(Object target, Object attacker, int targetHp) {
        // The hp is set first so each hit starts from a known value and the returned hp loss can
        // be read straight off.
        Phone.set(target, "hp", targetHp);
        return (Boolean) Phone.call("handleCollision", target, attacker);
    }

    static String log() {
        return Phone.get("logBuffer").toString();
    }

    @Test
    public void hitsCostHpByAttackAndAttackerTheBoughtEffectsDoubleOrHalveThemAndTheLastHitKillsOnce() throws Exception {
        Phone.script("17,teach,teach");
        Object player = Phone.get("player");
        Object foe = Phone.call("createUnit", 1, 3, 10, 1, "foe"); // attacks cost 10, 10, 20, 30
        Phone.set(player, "maxPower", 100000);
        // the player's hit: state 531 or attack 4 or 11 give 20 points, state 1542 15, other attacks their cost
        int[][] stateAttackHp = {{531, 0, 100}, {1542, 0, 75}, {0, 4, 100}, {0, 11, 100}, {0, 32, 150}, {0, 99, 50}};
        // Score and power are zeroed for each case so the asserts see only this hit; e.g. state
        // 1542 is 15 points, so hp 1000 becomes 925, score 750 and power 6000.
        for (int[] c : stateAttackHp) {
            Phone.set(player, "state", (short) c[0]);
            ((int[]) Phone.field(player, "animState"))[1] = c[1];
            Phone.set(Phone.canvas, "score", 0);
            Phone.set(player, "power", 0);
            assertFalse(hit(foe, player, 1000));
            assertEquals(Arrays.toString(c), 1000 - c[2], of(foe, "hp"));
            assertEquals("50 score a point", c[2] * 10, Phone.get("score"));
            assertEquals("400 power a point", c[2] * 80, of(player, "power"));
        }
        // With the cap at 1000, a 100-point hit (8000 power) is clipped to the cap.
        Phone.set(player, "maxPower", 1000);
        hit(foe, player, 1000);
        assertEquals("power stops at the maximum", 1000, of(player, "power"));
        // Attack 3 of the foe costs 30, so 500 becomes 470.
        Phone.set(foe, "attackIndex", 3);
        hit(player, foe, 500);
        assertEquals("the fighter's attack cost", 470, of(player, "hp"));
        // A hit with no attacker costs 10.
        hit(player, null, 500);
        assertEquals(490, of(player, "hp"));

        // The 30-point hit on 30 hp leaves 0, puts the player in state 770 and reports the kill; a
        // later hit on a dead unit reports none.
        assertTrue("the last hit kills", hit(player, foe, 30));
        assertEquals(0, of(player, "hp"));
        assertEquals(770, of(player, "state"));
        assertFalse("the dead are not killed again", hit(player, foe, 0));
        Phone.set(player, "state", (short) 531);
        assertTrue(hit(foe, player, 50));
        assertEquals(770, of(foe, "state"));

        // Each effect's record is written with its endIndex and reread by prepare, so isPurchased
        // holds for it.
        for (String item : new String[]{"attackTip", "bonusTimer"}) { // attack x2 and defence x2 stored as bought
            Object effect = Phone.get(item);
            Phone.store(item.equals("attackTip") ? "cz_attack" : "cz_defend", (Byte) Phone.field(effect, "endIndex"));
            Phone.callOn(effect, "prepare");
        }
        // The foe is taken out of its death state 770 so it can be hit again; the player is still
        // in state 531, so 100 doubled is 200.
        Phone.set(foe, "state", (short) 0);
        hit(foe, player, 1000);
        assertEquals("attack x2", 800, of(foe, "hp"));
        // 30 is halved to 15, and the trap's 10 to 5.
        hit(player, foe, 500);
        assertEquals("defence x2 gives half back", 485, of(player, "hp"));
        hit(player, null, 500);
        assertEquals(495, of(player, "hp"));
    }

    @Test
    public void rankingsPutAScoreAboveTheFirstLowerOneShiftTheRestDownAndKeepFiveRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> names = Arrays.asList("ONE", "TWO", "THR", "FOU", "FIV");
        // The record holds five ints then five UTF names, scores falling from first to last.
        for (int s : new int[]{900, 700, 500, 300, 100}) {
            out.writeInt(s);
        }
        for (String n : names) {
            out.writeUTF(n);
        }
        Phone.store("chenzTop", bytes.toByteArray());
        // Each row is score, expected rank (-1 none), then the five scores after it. A tie goes
        // below the equal score (700 ranks 2), and a score equal to the last row (100) does not
        // enter.
        int[][] scoreRankRows = {{1000, 0, 1000, 900, 700, 500, 300}, {700, 2, 900, 700, 700, 500, 300},
                {150, 4, 900, 700, 500, 300, 150}, {100, -1, 900, 700, 500, 300, 100}};
        for (int[] c : scoreRankRows) {
            Phone.set(Phone.canvas, "newHighScore", false);
            Phone.set(Phone.canvas, "score", c[0]);
            // Each case starts again from the five stored rows, so loadRankings alone leaves the
            // record as it was.
            Phone.call("loadRankings");
            assertEquals("rank of " + c[0], c[1], Phone.get("newRankIndex"));
            assertArrayEquals(Arrays.copyOfRange(c, 2, 7), (int[]) Phone.get("highScores"));
            List<String> shifted = new ArrayList<>(names);
            if (c[1] >= 0) {
                shifted.add(c[1], "new");
            }
            String[] rows = (String[]) Phone.get("highScoreNames");
            for (int i = 0; i < 5; i++) {
                // The new row's name is not checked; every other row must be the old name moved
                // down one place past the new rank.
                assertTrue(rows[i], i == c[1] || rows[i].equals(shifted.get(i)));
            }
        }
        Phone.set(Phone.canvas, "score", 700);
        Phone.call("loadRankings");
        // The three typed characters become the name written for the pending 700 at rank 2 when
        // input 7 is handled.
        Phone.set(Phone.canvas, "charBuffer", new char[]{'X', 'Y', 'Z'});
        Phone.call("handleInput", 7);
        DataInputStream top = new DataInputStream(new ByteArrayInputStream(Phone.record("chenzTop")));
        for (int s : new int[]{900, 700, 700, 500, 300}) {
            assertEquals(s, top.readInt());
        }
        for (String n : new String[]{"ONE", "TWO", "XYZ", "THR", "FOU"}) {
            assertEquals(n, top.readUTF());
        }
        // FOU and the old 100 are dropped, nothing follows the fifth name.
        assertEquals("five rows only", 0, top.available());
    }

    @Test
    public void saveRecordGivesBackLevelScriptScorePlayerLevelAndFigureAndTheNextSaveReplacesIt() throws Exception {
        Phone.script("17,teach,teach");
        // Slot 1 has nothing before the first save.
        assertNull("no save yet", Phone.call("loadGame", 1));
        Object[][] saves = {{"/ustreet.s", 4321, 3, false}, {"/dock.s", 7, 1, true}};
        // loadGame returns each field as a string, in the order script, score, player level,
        // figure.
        for (Object[] s : saves) {
            Phone.set(Phone.canvas, "saveScript", s[0]);
            Phone.set(Phone.canvas, "score", s[1]);
            Phone.set(Phone.get("player"), "level", s[2]);
            Phone.set(Phone.canvas, "manChosen", s[3]);
            Phone.call("saveGame");
            assertEquals(Arrays.asList(s[0], "" + s[1], "" + s[2], "" + s[3]),
                    Phone.field(Phone.call("loadGame", 1), "items"));
        }
        RecordStore store = RecordStore.openRecordStore("chenz", false);
        // After two saves the store still has one record, so the second replaced the first.
        assertEquals("one record", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    static List<?> wrap(String text, int width) {
        return (List<?>) Phone.field(Phone.call("wrapText", text, Phone.get("font"), width, '^'), "items");
    }

    @Test
    public void wrapTextBreaksAtTheSeparatorAndBeforeTheCharacterThatOverflows() {
        // Width of one CJK character; widths below are whole multiples of it.
        int w = ((Font) Phone.get("font")).stringWidth("一");
        // At 3 widths the fourth character would overflow, so it starts the next line; '^' ends
        // "七" early.
        assertEquals(Arrays.asList("一二三", "四五六", "七", "八"), wrap("一二三四五六七^八", 3 * w));
        // Two separators in a row give an empty line, and a space is not a break point.
        assertEquals(Arrays.asList("ab", "", "c d"), wrap("ab^^c d", 240));
        // A line exactly as wide as the limit stays whole.
        assertEquals(Arrays.asList("一二三四五六七八"), wrap("一二三四五六七八", 8 * w));
    }

    @Test
    public void sheetAndTextLoadersGiveNullAndLogForAMissingResourceOrOneThatRunsOut() {
        assertNotNull(Phone.call("loadSpriteSheet", "ggg.ani"));
        assertNotNull(Phone.call("loadSpriteSheetBasic", "women.bin2"));
        assertNotNull(Phone.call("readStringFile", "/teach.s"));
        int logged = log().length();
        assertNull(Phone.call("loadSpriteSheet", "nosuch.ani"));
        assertNull(Phone.call("loadSpriteSheet", "yichaTip.txt")); // a text file read as a sheet runs out
        assertNull(Phone.call("loadSpriteSheetBasic", "nosuch.bin2"));
        assertNull(Phone.call("loadSpriteSheetBasic", "yichaTip.txt"));
        assertNull(Phone.call("readStringFile", "/nosuch.s"));
        // Drops any exception message up to the next '^', so only the tags and exception class
        // names are compared.
        String entries = log().substring(logged).replaceAll("Exception[^^]*\\^", "Exception^");
        assertEquals("[fileNameFailed = nosuch.ani]^java.lang.NullPointerException^"
                + "[fileNameFailed = yichaTip.txt]^java.io.EOFException^"
                + "[fileNameFailed = nosuch.bin2]^java.lang.NullPointerException^"
                + "[fileNameFailed = yichaTip.txt]^java.io.EOFException^[]^java.lang.NullPointerException^", entries);
    }

    @Test
    public void musicThatFailsToLoadLeavesTheGameRunningSilently() {
        String[] soundFiles = (String[]) Phone.get("soundFiles");
        String track = soundFiles[2];
        Phone.set(Phone.canvas, "soundLevelFlag", 1);
        Phone.set(Phone.canvas, "volumeLevel", 50);
        // The array is the canvas's own, changed in place, and is put back in finally so later
        // tests get the real track.
        soundFiles[2] = "nosuch.mid";
        try {
            Phone.script("46,2");
            assertNull(Phone.get("musicPlayer"));
        } finally {
            soundFiles[2] = track;
        }
    }

    @Test
    public void tileScanFindsTheSolidEdgeOnAPathGoingLeftAndDown() {
        Phone.script("17,teach,teach"); // floor rows 9-18, solid row 19
        // 18*16+8 is inside floor row 18 and 19*16+4 inside solid row 19, with 16-pixel rows.
        assertEquals(1, Phone.call("scanTiles", 100, 90, 18 * 16 + 8, 19 * 16 + 4));
    }
}
