/*
 * Walks character select to the second figure under three purchase states: not activated,
 * activated but unpaid, and paid. Methods run in name order and depend on it: c starts on the
 * screen b leaves, and b and d write a record store before restarting so the figure's state is
 * read afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Character select and the second figure behind its purchase (refused, bought). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static void selectSecondFigure() {
        Phone.toMenu();
        Phone.choose(0);
        // Character select is screen 22 and starts on the first figure.
        Phone.await(22);
        assertEquals(0, Phone.get("cursorIndex"));
        // RIGHT is pressed again until the cursor reaches the second figure, for up to five
        // seconds.
        Phone.waitFor(() -> {
            Phone.press(Phone.RIGHT);
            return (Integer) Phone.get("cursorIndex") == 1;
        }, 5000, "the second figure turned to");
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_secondFigureNeedsTheActivatedGame() {
        selectSecondFigure();
        assertEquals(22, Phone.screen());
        // Without activation the game stays on select and shows this message; RSOFT returns to
        // screen 2.
        assertEquals("游戏未激活，功能尚未开启。请先激活游戏再尝试使用。", Phone.get("currentMessage"));
        Phone.press(Phone.RSOFT);
        Phone.await(2);
    }

    @Test
    public void b_activatedGameOffersTheSecondFigureForSaleAndTheRefusedSmsLeavesItLocked() throws Exception {
        // A stored count of 1 makes the game activated.
        Phone.store("cz_start", (byte) 1);
        Phone.restart();
        selectSecondFigure();
        Phone.await(37);
        // The purchase screen 37 shows the second figure's text.
        assertTrue(String.join("", (String[]) Phone.field(Phone.get("battleSequence"), "lines")).contains("霍东婷"));
        Phone.press(Phone.LSOFT);
        Phone.await(41);
        Phone.press(Phone.FIRE);
        Phone.await(22);
        assertEquals(1, Phone.get("cursorIndex"));
        // The SMS is refused, so no count is stored and the cursor stays on the figure.
        assertNull("nothing stored as paid", Phone.record("cz_women"));
    }

    @Test
    public void c_backFromTheFigurePurchaseReturnsToCharacterSelect() {
        Phone.press(Phone.FIRE); // b left character select on the second figure
        Phone.await(37);
        Phone.press(Phone.RSOFT);
        Phone.await(22);
        assertEquals(1, Phone.get("cursorIndex"));
    }

    @Test
    public void d_boughtSecondFigureStartsTheGame() throws Exception {
        // A stored count of 2 owns the figure, so FIRE goes straight to play, screen 17.
        Phone.store("cz_women", (byte) 2);
        Phone.restart();
        selectSecondFigure();
        Phone.await(17);
        assertEquals("the second figure plays", false, Phone.get("manChosen"));
    }
}
