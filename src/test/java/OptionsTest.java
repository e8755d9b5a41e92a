/*
 * Checks the sound option end to end. It reads GameDisplay.audioClip and the clip's public state
 * and loops fields by reflection, and toggles the options panel's cycler with RIGHT. It then
 * checks the first byte of the "settings" record and that the choice survives a restart sharing
 * Phone.stores. A second test seeds the record before start and checks the intro music, the menu
 * item, and that the record stays unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sound option, its record store "settings", and the sound played through AudioClip. */
public class OptionsTest {
    /**
     * These are the state values the assertions expect: pausing gives PAUSED and exiting gives
     * STOPPED.
     */
    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;
    private Phone phone;

    @Before
    public void fresh() {
        // Phone.stores is static and outlives a restart, so each test starts with no record
        // stores.
        Phone.wipe();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** The clip GameDisplay holds, or null. */
    private Object clip() {
        return phone.get("GameDisplay", "audioClip");
    }

    private static int field(Object clip, String name) throws Exception {
        // getField finds public fields only; the clip's class comes from the game's class loader,
        // so its fields are read by reflection.
        return clip.getClass().getField(name).getInt(clip);
    }

    /** Waits for a clip in the given state playing with the given loops (255 music, 1 jingle). */
    private boolean awaitClip(final int state, final int loops) {
        // While no clip exists, clip() is null and field throws, which await counts as not yet.
        return phone.await(() -> field(clip(), "state") == state && field(clip(), "loops") == loops, 3000);
    }

    private void openOptions() {
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        assertTrue("options open, shown " + phone.slot(), phone.awaitSlot(4, 5000));
        Phone.sleep(300);
    }

    /** The value of the options panel's sound cycler (0 Off, 1 On). */
    private int soundCycler() {
        Object[] panel = (Object[]) ((Object[]) phone.script()[6])[8];
        return ((int[]) panel[19])[0];
    }

    @Test
    public void soundOptionPlaysThroughAudioClipAndComesBackAtTheNextStart() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        assertNull("sound is off on a fresh install", clip());
        openOptions();
        assertEquals(0, soundCycler());
        phone.press(Phone.RIGHT);
        assertTrue("turning sound on plays the jingle", awaitClip(PLAYING, 1));
        // Turning sound on writes 3 to the record's first byte, and turning it off writes 0.
        assertEquals("the choice is stored in \"settings\"", 3, Phone.record("settings")[0]);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(0, 5000));
        assertTrue("the menu music starts", awaitClip(PLAYING, 255));
        // The clip is kept so its state can still be read after stop.
        Object music = clip();
        phone.pauseApp();
        assertEquals("paused on pause", PAUSED, field(music, "state"));
        phone.startApp();
        phone.stop();
        assertEquals("stopped on exit", STOPPED, field(music, "state"));

        // There is no wipe before this start, so it reads the record the first start wrote.
        phone = Phone.start();
        phone.toMainMenu();
        assertTrue("sound is on again after a restart", awaitClip(PLAYING, 255));
        openOptions();
        assertEquals("the cycler shows the stored choice", 1, soundCycler());
        phone.press(Phone.RIGHT);
        assertTrue("turning sound off releases the clip", phone.await(() -> clip() == null, 3000));
        assertEquals(0, Phone.record("settings")[0]);
    }

    /** Both fields of the settings record are read before the first screen. */
    @Test
    public void settingsAreReadAtStart() throws Exception {
        RecordStore rs = Phone.stores.openRecordStore("settings", true);
        // The first byte 3 is the value that sound on stores; the last byte is the links-seen flag
        // checked below.
        rs.addRecord(new byte[] {3, 0, 0, 1}, 0, 4);
        rs.closeRecordStore();
        phone = Phone.start();
        assertTrue(phone.awaitSlot(23, 15000));
        assertTrue("the intro plays the music with sound stored on", awaitClip(PLAYING, 255));
        phone.toMainMenu();
        Object[] items = (Object[]) ((Object[]) ((Object[]) phone.script()[6])[8])[21];
        assertNull("the links-seen flag hides \"More games (new)\"", items[1]);
        assertEquals("and shows \"More games\"", "More games", ((String[]) items[5])[0]);
        assertArrayEquals("nothing rewrites the record at start", new byte[] {3, 0, 0, 1}, Phone.record("settings"));
    }
}
