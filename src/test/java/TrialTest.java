import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial (nothing bought): the tutorial, the closed shop and the refused activation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    /**
     * The phone starts once for the whole class, so each test begins on the screen the previous
     * one left; NAME_ASCENDING keeps that a, b, c order.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_tutorialTeachesEachKeyThenTheFirstLevelStarts() {
        assertEquals(Arrays.asList("按1键：向左跳", "按5键：攻击", "按3键向右跳，空中按5键", "连按两次左键：冲刺",
                "按7键：横扫千军", "按9键：亢龙有悔", "练习完成！"), Player.tutorial());
    }

    @Test
    public void b_shopStaysClosedBeforeActivation() {
        Phone.press(Phone.RSOFT);
        Phone.await(43);
        Phone.press(Phone.FIRE);
        assertEquals(43, Phone.screen());
        assertEquals("未激活游戏，功能暂未开启", Phone.get("currentMessage"));
        // Leaves via the right soft key back to screen 3, where the next test starts.
        Phone.press(Phone.RSOFT);
        Phone.await(3);
    }

    @Test
    public void c_levelEndAsksForActivationAndTheRefusedSmsGoesToTheMenu() throws Exception {
        Player.fight(() -> Phone.screen() == 35, 120000);
        assertTrue(String.join("", (String[]) Phone.field(Phone.get("effect"), "lines")).startsWith("激活游戏"));
        Phone.press(Phone.LSOFT);
        Phone.await(41);
        Phone.press(Phone.FIRE);
        Phone.await(2);
        // Refusing the SMS must leave no "cz_start" record.
        assertNull("nothing stored as paid", Phone.record("cz_start"));
    }
}
