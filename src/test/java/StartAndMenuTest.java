/*
 * Walks one phone from its first launch through each main-menu entry, exit and going online. Tests
 * run in name order, and each one ends back on the main menu, screen 2, so the next can start from
 * there, except the last, which quits. Entries are picked by index with Phone.choose, and each
 * screen id is the canvas's currentScreen. Phone.messages collects what the emulator was asked to
 * open, so it stays empty until going online.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu and its screens, exit and go online. Runs in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_firstRunShowsLogoVolumeIntroAndStoryThenMenu() throws Exception {
        // Screen 0 comes before the volume set-up, screen 1.
        assertEquals(0, Phone.screen());
        Phone.await(1);
        Phone.press(Phone.FIRE);
        // After the volume set-up the game moves from 11 to 13 by itself.
        Phone.await(11);
        Phone.await(13);
        assertArrayEquals("stored: story not cleared, has run", new byte[]{0, 1}, Phone.record("ChenZenSave"));
        Phone.press(Phone.LSOFT);
        Phone.await(2);
    }

    @Test
    public void b_menuEntriesOpenTheirScreensAndComeBack() {
        // Each row holds a menu entry, the screen it opens and the key that returns to the menu;
        // the exit entry 7 returns with the left soft key.
        int[][] entryScreenBackKey = {{3, 6, Phone.RSOFT}, {4, 5, Phone.RSOFT}, {5, 7, Phone.RSOFT},
                {6, 8, Phone.RSOFT}, {2, 24, Phone.RSOFT}, {7, 16, Phone.LSOFT}};
        for (int[] e : entryScreenBackKey) {
            Phone.choose(e[0]);
            Phone.await(e[1]);
            Phone.press(e[2]);
            Phone.await(2);
        }
        Phone.choose(1);
        assertEquals("continue without a saved game stays on the menu", 2, Phone.screen());
    }

    @Test
    public void c_helpAndAboutShowTheirTexts() {
        Phone.choose(5);
        Phone.await(7);
        String help = String.join("|", (String[]) Phone.get("pageLines"));
        assertTrue(help, help.startsWith("按键说明：|左软键：确定/游戏中调出系统菜单|") && help.contains("9键：技能"));
        Phone.press(Phone.RSOFT);
        Phone.await(2);
        Phone.choose(6);
        Phone.await(8);
        assertEquals("关于本游戏|横版格斗动作游戏|版本 1.0|美术与音效均为占位素材。",
                String.join("|", (String[]) Phone.get("altPageLines")));
        Phone.press(Phone.RSOFT);
        Phone.await(2);
    }

    @Test
    public void d_exitConfirmShowsExitPageAndQuitsThenLaterRunAsksForIntro() {
        Phone.choose(7);
        Phone.await(16);
        // The right soft key confirms exit and shows the exit page 25.
        Phone.press(Phone.RSOFT);
        Phone.await(25);
        assertEquals("感谢您的游玩！", ((String[]) Phone.get("creditLines"))[0]);
        Phone.press(Phone.RSOFT);
        Phone.waitFor(() -> !Phone.game(), 5000, "quit");
        assertTrue(Phone.messages.toString(), Phone.messages.isEmpty());
        // The record stores survive the restart, so the second run goes from screen 1 to 12
        // instead of 11.
        Phone.restart();
        Phone.await(1);
        Phone.press(Phone.FIRE);
        Phone.await(12);
        Phone.press(Phone.RSOFT);
        Phone.await(2);
    }

    @Test
    public void e_goOnlineOpensTheSiteAndQuits() {
        Phone.choose(2);
        Phone.await(24);
        Phone.press(Phone.LSOFT);
        Phone.waitFor(() -> !Phone.game(), 5000, "quit");
        Phone.waitFor(() -> !Phone.messages.isEmpty(), 5000, "platformRequest");
        // The go-online entry's request reached the message listener as the site's address.
        assertTrue(Phone.messages.toString(), Phone.messages.get(0).endsWith("http://localhost/"));
    }
}
