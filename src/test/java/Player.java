/*
 * Plays the game with key presses only, reading canvas fields through Phone to choose each next
 * key. tutorial goes from the volume set-up through a new game and its six tutorial steps. fight
 * loops until the caller's condition holds: it presses FIRE on dialogs and menus, and otherwise
 * moves toward a fighter and attacks with key 5. units reads the items Vector inside the canvas's
 * spriteList, which of, unitNamed and fight all scan.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** Plays the game through the keys as a simple player would. */
final class Player {
    static Vector<?> units() {
        return (Vector<?>) Phone.field(Phone.get("spriteList"), "items");
    }

    static int of(Object unit, String name) {
        return ((Number) Phone.field(unit, name)).intValue();
    }

    static boolean unitNamed(String name) {
        return units().stream().anyMatch(u -> name.equals(Phone.field(u, "name")));
    }

    private static void standing() {
        // The player must stand (state 0) with no fade running, or the next step's key could be
        // ignored.
        Phone.waitFor(() -> !(Boolean) Phone.get("fading") && Phone.player("state") == 0, 5000, "player standing");
    }

    /** From the volume set-up: new game, first figure, each tutorial step; returns the step texts shown. */
    static List<Object> tutorial() {
        Phone.toMenu();
        Phone.choose(0);
        Phone.await(22);
        Phone.press(Phone.FIRE);
        Phone.await(17);
        Phone.waitFor(() -> (Boolean) Phone.get("dialogShowing"), 5000, "the opening dialog");
        Phone.press(Phone.FIRE);
        List<Object> seen = new ArrayList<>();
        Phone.waitFor(() -> Phone.get("currentMessage") != null, 5000, "first step");
        // Each row holds the keys for one tutorial step, and a second key is pressed after the
        // first.
        for (int[] keys : new int[][]{{49}, {53}, {51, 53}, {Phone.LEFT, Phone.LEFT}, {55}, {57}}) {
            standing();
            seen.add(Phone.get("currentMessage"));
            Phone.press(keys[0]); // 1 jump, 5 attack, 3 jump right (+5 in the air), left left run, 7, 9
            if (keys[0] == 51) {
                // For key 3 the second key, 5, must come while the player is in the air, in state
                // 257 or 258.
                Phone.waitFor(() -> Phone.player("state") == 257 || Phone.player("state") == 258, 5000, "in the air");
            }
            if (keys.length > 1) {
                Phone.press(keys[1]);
            }
        }
        Phone.waitFor(() -> "练习完成！".equals(Phone.get("currentMessage")), 10000, "tutorial done");
        seen.add(Phone.get("currentMessage"));
        Phone.await(3);
        return seen;
    }

    /** Plays until done: closes dialogs, goes for the last living fighter and hits it, else walks right. */
    static void fight(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("still fighting on screen " + Phone.screen(), System.currentTimeMillis() < end);
            if (Phone.screen() != 3) {
                // Math.max keeps the timeout from going negative; at 0 the wait fails at once
                // unless play or done already holds.
                Phone.waitFor(() -> Phone.screen() == 3 || done.getAsBoolean(), Math.max(0, end - System.currentTimeMillis()), "play");
            } else if ((Boolean) Phone.get("dialogShowing") || Phone.get("activeMenu") != null) {
                Phone.press(Phone.FIRE);
            } else {
                Object foe = null;
                // The last fighter in the list that matches wins: kind 1 to 19, hp above 0 and
                // state not 3840.
                for (Object u : units()) {
                    if (of(u, "kind") >= 1 && of(u, "kind") <= 19 && of(u, "hp") > 0 && of(u, "state") != 3840) {
                        foe = u;
                    }
                }
                // With no foe, dx is 999, so the player walks right.
                int dx = foe == null ? 999 : of(foe, "posX") - Phone.player("posX");
                int dy = foe == null ? 0 : of(foe, "posY") - Phone.player("posY");
                // Rows are lined up first, then the distance is closed, then key 5 attacks; e.g.
                // dx -60 and dy 4 gives LEFT, while dx 30 and dy 0 gives 53.
                Phone.press(Math.abs(dy) > 8 ? (dy > 0 ? Phone.DOWN : Phone.UP)
                        : Math.abs(dx) > 40 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : 53);
            }
        }
    }
}
