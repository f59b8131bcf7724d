import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.launcher.Launcher;

/**
 * The real MIDlet in MicroEmulator's headless phone (240x320, record stores in memory), driven by
 * key presses. MicroEmulator's own MIDlet class loader runs the game, as on the phone, so the game
 * is reached through the displayed canvas and reflection.
 */
final class Phone {
    /**
     * Key codes as the phone delivers them; digit keys are passed as their character codes, e.g.
     * 53 for 5.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /**
     * The game's displayable, taken by showing() at each start; get, call and screen read it.
     */
    static Object canvas;
    /** What the phone was asked to show or open (platformRequest ends up here in headless mode). */
    static final java.util.List<String> messages = new java.util.Vector<>();

    static void start() {
        // Registered before the phone starts, so a message from start-up or from quitting is kept
        // too.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Headless.main(new String[]{"--resizableDevice", "240", "320", "GameMidlet"});
        showing();
    }

    private static void showing() {
        // Requires a displayable other than the previous canvas, so after a restart the old game's
        // canvas is never taken for the new one.
        waitFor(() -> game() && display().getCurrent() != null && display().getCurrent() != canvas, 20000, "game shown");
        canvas = display().getCurrent();
    }

    static boolean game() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Compared by name: the game's class comes from the MIDlet class loader, so a class
        // literal here would be a different class.
        return midlet != null && midlet.getClass().getName().equals("GameMidlet");
    }

    /** Ends the game if it still runs, then starts it again from the phone's launcher; the record stores stay. */
    static void restart() {
        if (game()) {
            MIDletBridge.notifyDestroyed();
        }
        // Waits until the launcher has replaced the game before starting it again.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000, "launcher");
        try { // what the launcher's start command does
            Field common = Common.class.getDeclaredField("instance");
            common.setAccessible(true);
            ((Common) common.get(null)).initMIDlet(true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        showing();
    }

    private static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Presses and releases each key through the phone's event queue, each press taken by a paint. */
    static void press(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
            settle();
            // Looked up again, not reused: the press may have ended the game, and then no display
            // access is left.
            org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
            if (display == null) { // the key ended the game
                return;
            }
            display.keyReleased(code);
            settle();
        }
    }

    private static void settle() {
        if (!game()) { // the key ended the game
            return;
        }
        boolean[] done = {false};
        // The serial call runs only after the events queued before it, so done means the press was
        // delivered.
        display().callSerially(() -> done[0] = true);
        // pressedKey back at 0 means the game has taken the key; without this wait the next press
        // could overwrite it.
        waitFor(() -> done[0] && (!game() || (Integer) get("pressedKey") == 0), 5000, "key taken");
    }

    /** From the volume set-up straight to the main menu (right soft key). */
    static void toMenu() {
        await(1);
        press(RSOFT);
        await(2);
    }

    /** Moves the main-menu cursor to an entry and picks it. */
    static void choose(int entry) {
        // At most eight presses, so an entry the cursor never reaches fails the assertion below
        // instead of looping.
        for (int i = 0; i < 8 && (Integer) get("cursorIndex") != entry; i++) {
            press(RIGHT);
        }
        org.junit.Assert.assertEquals("menu cursor", entry, ((Integer) get("cursorIndex")).intValue());
        press(FIRE);
    }

    static int screen() {
        return (Integer) get("currentScreen");
    }

    static void await(int screenId) {
        waitFor(() -> screen() == screenId, 20000, "screen " + screenId);
    }

    /** Calls the game's method of that name and argument count on the canvas, between paints; returns its result. */
    static Object call(String name, Object... args) {
        return callOn(canvas, name, args);
    }

    static Object callOn(Object target, String name, Object... args) {
        Object[] result = new Object[2];
        boolean[] done = {false};
        // Runs on the event thread between paints, so the call never races the game loop; result
        // holds the return value at 0 and the throwable at 1.
        display().callSerially(() -> {
            try {
                java.lang.reflect.Method m = method(target.getClass(), name, args);
                // a method handle: Method.invoke would soon define an accessor class in the MIDlet class loader, which fails
                java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                // invokeWithArguments unboxes the arguments; a static method takes no receiver,
                // any other is bound to the target.
                result[0] = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args)
                        : h.bindTo(target).invokeWithArguments(args);
            } catch (Throwable e) {
                // Kept and rethrown on the test thread, where it fails the test instead of being
                // lost on the event thread.
                result[1] = e;
            }
            done[0] = true;
        });
        waitFor(() -> done[0], 5000, name);
        if (result[1] != null) {
            throw new AssertionError(name + " threw", (Throwable) result[1]);
        }
        return result[0];
    }

    private static java.lang.reflect.Method method(Class<?> of, String name, Object[] args) throws NoSuchMethodException {
        // Only the class's own methods, first fit wins: a null argument fits any parameter, and of
        // the primitives only int (Integer) and char (Character) fit. So setVariable with 1 picks
        // the int overload and with "1" the String one. With a null argument the choice follows
        // the unspecified getDeclaredMethods order.
        for (java.lang.reflect.Method m : of.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            boolean fits = m.getName().equals(name) && types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                fits = args[i] == null || (types[i].isPrimitive() ? types[i] == int.class && args[i] instanceof Integer
                        || types[i] == char.class && args[i] instanceof Character : types[i].isInstance(args[i]));
            }
            if (fits) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs one script line split as the game's script reader splits it, e.g. "15,name,4,unit|512". */
    static void script(String line) {
        call("executeCommand", call("splitTokens", line, ","));
    }

    static Object get(String name) {
        return field(canvas, name);
    }

    /** The player's field, e.g. state, hp, posX. */
    static int player(String name) {
        return ((Number) field(get("player"), name)).intValue();
    }

    static Object field(Object of, String name) {
        try {
            // Only fields declared by the object's own class; a superclass field is not found.
            Field f = of.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object of, String name, Object value) {
        try {
            Field f = of.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(of, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis, String what) {
        // The condition is checked before the deadline, so passing on the last poll still counts;
        // it is polled every 10 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The screen is added only while the game's canvas can be read; screen() would
                // throw otherwise.
                fail("timed out waiting for " + what + (canvas == null || !game() ? "" : " on screen " + screen()));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        // listRecordStores returns null while no store exists.
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            if (name.equals(store)) {
                // false: a missing store is not created here.
                RecordStore rs = RecordStore.openRecordStore(store, false);
                // Record ids start at 1, so record 1 is the first record ever added.
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            }
        }
        return null;
    }

    /** Writes record 1 of a record store, as the game keeps its purchases (one byte: SMS sent) and saves. */
    static void store(String name, byte... data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // The first write adds record 1 and later writes replace it, keeping one record per store.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }
}
