import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The volume set-up and the settings: volume, sound on/off and the key sequence of the settings screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** The volume bar's level (MicroEmulator's MIDI VolumeControl is a stub that keeps no level). */
    static int volume() {
        return (Integer) Phone.get("volumeLevel");
    }

    @Test
    public void a_volumeSetUpSetsTheMusicVolume() {
        Phone.await(1);
        // Steps of 10: one more RIGHT below takes 20 to 30.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(20, volume());
        Phone.press(Phone.RSOFT);
        Phone.await(2);
    }

    @Test
    public void b_settingsChangeVolumeAndTurnSoundOffAndOn() {
        Phone.choose(4);
        Phone.await(5);
        Phone.press(Phone.RIGHT);
        assertEquals(30, volume());
        // At volume 0 the sound stays on; the next LEFT turns it off, and RIGHT turns it on again
        // at 10.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, volume());
        assertEquals("sound still on at volume 0", 1, Phone.get("soundLevelFlag"));
        Phone.press(Phone.LEFT);
        assertEquals("sound off", 0, Phone.get("soundLevelFlag"));
        Phone.press(Phone.RIGHT);
        assertEquals("sound on", 1, Phone.get("soundLevelFlag"));
        assertEquals(10, volume());
        // FIRE leaves the settings for the main menu.
        Phone.press(Phone.FIRE);
        Phone.await(2);
    }

    @Test
    public void c_keySequenceOnTheSettingsScreenTurnsTheCheatOn() {
        Phone.choose(4);
        Phone.await(5);
        // 0 clears what was typed before; then up up down down left left right right 9
        Phone.press(48, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT);
        // Six of the eight arrows are typed, so the cheat is still off.
        assertEquals("cheat off", (byte) 0, Phone.get("cheatState"));
        Phone.press(Phone.RIGHT, Phone.RIGHT, 57);
        assertNotEquals("cheat on", (byte) 0, Phone.get("cheatState"));
        Phone.press(Phone.RSOFT);
        Phone.await(2);
    }
}
