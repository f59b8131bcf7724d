/*
 * Drives one game session through a fixed order of tests, each starting on the screen the previous
 * test ended on, mostly the play screen 3. The setup writes the cz_start and cz_attack records and
 * then relaunches the game with them, plays the tutorial and beats the first wave through Player.
 * Later tests read the game's record stores (chenz, chenzTop, ChenZenSave) through Phone.record
 * and compare them with canvas fields. Because state carries over from test to test, running one
 * test alone or renaming tests out of order can leave a test on the wrong screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Play, its menus, the shop, save and continue, game over, revive and the ending, in an activated game that owns attack x2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // The records are written while the game already runs, so restart follows; the relaunched
        // game starts with them because the record stores survive a restart.
        Phone.store("cz_start", (byte) 1);
        Phone.store("cz_attack", (byte) 2);
        Phone.restart();
        Player.tutorial();
        // Stops once the game shows the message that follows the first wave, or fails after 30
        // seconds of play.
        Player.fight(() -> "向右前进！".equals(Phone.get("currentMessage")), 30000); // first wave beaten
    }

    @Test
    public void a_systemMenuOpensSettingsAndHelpAndGoesBackToPlay() {
        // During play the left soft key opens the system menu, screen 10, with the cursor on its
        // first row.
        Phone.press(Phone.LSOFT);
        Phone.await(10);
        Phone.press(Phone.DOWN, Phone.FIRE); // settings
        Phone.await(5);
        Phone.press(Phone.RSOFT);
        Phone.await(10);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // help
        Phone.await(7);
        Phone.press(Phone.RSOFT);
        Phone.await(10);
        Phone.press(Phone.FIRE); // back to the game: the cursor is on the first row again
        Phone.await(3);
    }

    @Test
    public void b_hidingTheGamePausesItUntilTheRightSoftKey() {
        // Showing another Displayable hides the canvas, and the game answers by switching to pause
        // screen 9; the wait also checks game() because get reads a canvas field.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("incoming call"));
        Phone.waitFor(() -> Phone.game() && (Integer) Phone.get("currentScreen") == 9, 5000, "pause");
        display.setCurrent((Displayable) Phone.canvas);
        Phone.waitFor(() -> display.getCurrent() == Phone.canvas, 5000, "game shown again");
        // FIRE does nothing on the pause screen; only the right soft key resumes play on screen 3.
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.press(Phone.RSOFT);
        Phone.await(3);
    }

    @Test
    public void c_shopSendsNoSmsForUnlimitedRageAndKnowsTheOwnedAttack() throws Exception {
        // During play the right soft key opens the shop, screen 43.
        Phone.press(Phone.RSOFT);
        Phone.await(43);
        Phone.press(Phone.FIRE); // unlimited rage
        Phone.await(39);
        // On screen 39 the left soft key leads to screen 41, and FIRE there returns to the shop
        // without any cz_anger record being created.
        Phone.press(Phone.LSOFT);
        Phone.await(41);
        Phone.press(Phone.FIRE);
        Phone.await(43);
        assertEquals(null, Phone.record("cz_anger"));
        // The attack item is already owned through the cz_attack record, so the shop stays on 43
        // and shows its owned message.
        Phone.press(Phone.DOWN, Phone.FIRE); // attack x2, stored as bought
        assertEquals(43, Phone.screen());
        assertEquals("已获得攻击永久加倍", Phone.get("currentMessage"));
        Phone.press(Phone.RSOFT);
        Phone.await(3);
    }

    @Test
    public void d_levelFoughtToItsEndIsSavedAndTheNextLevelStarts() throws Exception {
        // The score is read on the level-end screen 20, before the next level's screen 3, so it
        // must match the score that was saved.
        Player.fight(() -> Phone.screen() == 20, 90000);
        int score = (Integer) Phone.get("score");
        Phone.await(3);
        // Save layout as read here: the level's script path as UTF, then the score as an int.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("chenz")));
        assertEquals("/depot.s", saved.readUTF());
        assertEquals(score, saved.readInt());
        Phone.waitFor(() -> Player.unitNamed("冲撞1"), 10000, "the depot's first fighter");
        Object player = Phone.get("player");
        // Integer division gives half the energy, e.g. 100 gives 50, so the bar has a filled part
        // to sample.
        Phone.set(player, "power", Player.of(player, "maxPower") / 2);
        Image hud = Image.createImage(240, 320);
        // A mutable MIDP image starts white, so a non-white pixel at (30, 68) shows the bar was
        // painted there.
        Phone.call("drawUnitStatus", hud.getGraphics(), player, 0, 0);
        int[] energyBar = new int[1];
        hud.getRGB(energyBar, 0, 1, 30, 68, 1, 1);
        assertNotEquals("the HUD's energy bar is drawn", 0xffffff, energyBar[0] & 0xffffff);
    }

    @Test
    public void e_continueFromTheMenuLoadsTheSavedLevel() throws Exception {
        Phone.press(Phone.LSOFT);
        Phone.await(10);
        // Screen 15 comes next, and its left soft key leads to the main menu 2, where entry 1
        // continues from the save that test d checked.
        Phone.press(Phone.UP, Phone.FIRE); // back to the main menu
        Phone.await(15);
        Phone.press(Phone.LSOFT);
        Phone.await(2);
        Phone.choose(1);
        Phone.await(3);
        // The level path is skipped; the score after loading must equal the saved int.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("chenz")));
        saved.readUTF();
        assertEquals(saved.readInt(), ((Integer) Phone.get("score")).intValue());
        assertTrue(Player.unitNamed("冲撞1"));
    }

    @Test
    public void f_deathOffersReviveThatFailsThenGameOverAndRankingsTakeTheName() throws Exception {
        for (int used = 0; used < 4; ) { // the 7 skill costs a fifth of the HP while more than that is left
            // Dialogs are closed with FIRE without counting them; key 55 is the 7 key, which is
            // pressed only while the player stands.
            Phone.waitFor(() -> Phone.player("state") == 0 || (Boolean) Phone.get("dialogShowing"), 10000, "standing");
            if ((Boolean) Phone.get("dialogShowing")) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.press(55);
                used++;
            }
        }
        // Four uses take a fifth each, e.g. 100 HP drops to 80, 60, 40 and 20, which is at most
        // 100 / 5.
        assertTrue(Phone.player("hp") <= Phone.player("maxHp") / 5);
        Phone.waitFor(() -> {
            // The 7 key is pressed on every poll until the game refuses it with its low-HP error
            // message.
            Phone.press(55);
            return "生命值不足".equals(Phone.get("errorMessage"));
        }, 10000, "the HP warning");
        Phone.waitFor(() -> Phone.screen() == 40, 120000, "death"); // stands still, the fighters come
        // On the death screen 40 the left soft key leads to the revive screen 41, and FIRE there
        // ends on game-over screen 18.
        Phone.press(Phone.LSOFT);
        Phone.await(41);
        Phone.press(Phone.FIRE);
        Phone.await(18);
        int score = (Integer) Phone.get("score");
        Phone.press(Phone.FIRE);
        Phone.await(6);
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RSOFT); // name "BCA"
        Phone.await(2);
        // chenzTop holds five ints and then the names as UTF; the new score must come first, ahead
        // of the stored 1000 to 400, so its name is the first UTF read.
        DataInputStream top = new DataInputStream(new ByteArrayInputStream(Phone.record("chenzTop")));
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = top.readInt();
        }
        assertArrayEquals(new int[]{score, 1000, 800, 600, 400}, scores);
        assertEquals("BCA", top.readUTF());
    }

    @Test
    public void g_lastLevelEndsInTheEndingStoryAndRankings() throws Exception {
        ByteArrayOutputStream save = new ByteArrayOutputStream(); // a save at the last level, as saveGame writes it
        DataOutputStream out = new DataOutputStream(save);
        // Level path, score 5000, then an int and a boolean, written in the order saveGame writes
        // them.
        out.writeUTF("/factory.s");
        out.writeInt(5000);
        out.writeInt(1);
        out.writeBoolean(true);
        Phone.store("chenz", save.toByteArray());
        // Test f ended on the main menu 2, so entry 1 continues from this save.
        Phone.choose(1);
        Phone.await(3);
        // Screen 19 shows the ending story, whose first page line is checked.
        Player.fight(() -> Phone.screen() == 19, 120000);
        assertTrue(((String[]) Phone.get("pageLines"))[0].startsWith("陈真和霍东婷"));
        assertEquals("story cleared is stored", 1, Phone.record("ChenZenSave")[0]);
        Phone.press(Phone.LSOFT, Phone.LSOFT); // skip the scroll, then leave
        Phone.await(6);
        Phone.press(Phone.RSOFT);
        Phone.await(2);
    }
}
