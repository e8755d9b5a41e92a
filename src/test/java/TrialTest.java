/*
 * Checks the trial limits through the one-byte launch record "pc" and the fields of the display's
 * playerState object, which are read by reflection. The jad setting DCHOC-11 shortens play time so
 * that each run reaches the trial-over page within seconds. One test runs out of time and checks
 * that Back re-enters the run while Buy sends one platform request and exits. Another checks that
 * Back reloads the race from its first phase. The last seeds the launch count so that the second
 * start is past the limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The trial (setting 10, from the shipped settings), its launch count and its play time. */
public class TrialTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** With DCHOC-11 the time limit is 2 s instead of 600 s; the trial itself stays as shipped. */
    @Test
    public void countsTheLaunchShowsLaunchesLeftAndEndsTheRunWhenPlayTimeIsUp() throws Exception {
        Phone.wipe();
        phone = Phone.start(Phone.jad("DCHOC-11: 2"));
        assertTrue(phone.awaitSlot(23, 15000));
        phone.press(Phone.FIRE);
        assertTrue("trial page", phone.awaitSlot(25, 10000));
        // After wiping, the first launch leaves the single byte 1 in the record.
        assertArrayEquals("the launch is counted", new byte[] {1}, Phone.record("pc"));
        // The placeholder %U in text 129 is replaced with 10, the count this page must show after
        // the first launch.
        assertTrue(phone.await(() -> pageText().equals(phone.text(128) + " " + phone.text(129).replace("%U", "10")), 3000));
        Phone.sleep(300);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.awaitSlot(0, 5000));
        Phone.sleep(300);
        phone.startEndlessRun(2);

        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause", phone.awaitSlot(14, 3000));
        int paused = (Integer) trial("elapsed");
        Phone.sleep(2500);
        assertEquals("no play time counts in the pause menu", 14, phone.slot());
        // The 300 ms allowance only lets the elapsed time drift slightly, while the 2.5 s spent
        // paused must not count.
        assertTrue(paused + " -> " + trial("elapsed"), (Integer) trial("elapsed") - paused < 300);
        phone.press(Phone.FIRE);
        assertTrue("past 2 s of play the run ends on the trial-over page", phone.awaitSlot(27, 5000));
        assertTrue((Integer) trial("elapsed") > 2000);
        assertTrue(phone.await(() -> pageText().equals(phone.text(134)), 3000));
        // The first two entries of the page's menu array must be the ids 24 and 5.
        assertArrayEquals("Buy and Back", new int[] {24, 5}, Arrays.copyOf((int[]) ((Object[]) trial("menus"))[9], 2));

        Phone.sleep(300);
        phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(2500);
        assertEquals("back leads into the run, which ends again at once", 27, phone.slot());
        assertEquals(2, trial("state"));
        // No platform request may be recorded until Buy is pressed.
        assertEquals(0, phone.requests.size());
        assertTrue(phone.await(() -> trial("menus") != null, 3000));
        Phone.sleep(300);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("buy opens setting 10", phone.await(() -> phone.requests.size() == 1, 3000));
        assertEquals("http://localhost/buy", phone.requests.get(0));
        assertTrue(phone.await(() -> Boolean.TRUE.equals(phone.get("GameMidlet", "exiting")), 3000));
    }

    /** Back on the trial-over page loads the race again from its first tutorial phase, whose first frames are drawn before it ends again. */
    @Test
    public void backOnTheTrialOverPageAfterARaceDrawsTheRaceAgain() throws Exception {
        Phone.wipe();
        phone = Phone.start(Phone.jad("DCHOC-11: 1"));
        phone.toMainMenu();
        phone.press(Phone.DOWN, 2);
        phone.openLevelsOneToEight();
        phone.press(Phone.FIRE);
        assertTrue(phone.awaitSlot(34, 10000));
        phone.press(Phone.FIRE);
        assertTrue("past 1 s of play the race ends on the trial-over page", phone.awaitSlot(27, 10000));
        assertTrue(phone.await(() -> trial("menus") != null, 3000));
        // As after a run that reached the goal: the reload starts the tutorial at its first phase.
        phone.setGameField("wasBlocked", true);
        Phone.sleep(300);
        // Console output is captured so the reload's log line can be checked, and the finally
        // block restores both streams even when an await fails.
        java.io.PrintStream out = System.out, err = System.err;
        java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(console, true));
        System.setErr(System.out);
        try {
            phone.press(Phone.SOFT_RIGHT);
            assertTrue(phone.await(() -> phone.slot() == 34, 3000));
            // The reload must first reach slot 34 and then return to the trial-over page with its
            // menu built again.
            assertTrue(phone.await(() -> phone.slot() == 27 && trial("menus") != null, 5000));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(console.toString(), console.toString().contains("Level NO :0"));
        // An exception trace anywhere in the captured output fails the test, even though the slots
        // came out right.
        assertTrue(console.toString(), !console.toString().contains("Exception"));
        assertEquals("the first tutorial phase is not skipped", 0, phone.gameField("phase"));
        assertEquals(Boolean.FALSE, phone.gameField("phaseChanged"));
    }

    @Test
    public void eachStartCountsInOneByteAndPastTheLimitOnlyBuyAndQuitAreOffered() throws Exception {
        Phone.wipe();
        // The store is seeded with 9 before the first start, so that start writes 10 and the next
        // one writes 11, past the limit.
        RecordStore pc = Phone.stores.openRecordStore("pc", true);
        pc.addRecord(new byte[] {9}, 0, 1);
        phone = Phone.start();
        phone.toMainMenu();
        assertArrayEquals(new byte[] {10}, Phone.record("pc"));
        // This first phone is stopped here, because the @After method only stops the one stored
        // last.
        phone.stop();

        phone = Phone.start();
        assertTrue(phone.awaitSlot(23, 15000));
        phone.press(Phone.FIRE);
        assertTrue("trial page", phone.awaitSlot(25, 10000));
        assertArrayEquals(new byte[] {11}, Phone.record("pc"));
        assertTrue(phone.await(() -> pageText().equals(phone.text(130) + " " + phone.text(133)), 3000));
        // Past the limit, the menu ids are 24 and 6, with 6 in place of the Back entry seen on the
        // time-up page.
        assertArrayEquals("only Buy and Quit", new int[] {24, 6}, Arrays.copyOf((int[]) ((Object[]) trial("menus"))[9], 2));
        Phone.sleep(300);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("quit ends the MIDlet", phone.await(() -> Boolean.TRUE.equals(phone.get("GameMidlet", "exiting")), 3000));
        // Quitting records no platform request.
        assertEquals(0, phone.requests.size());
    }

    private Object trial(String field) throws Exception {
        Object trial = phone.get("GameDisplay", "playerState");
        // getDeclaredField only looks at the object's own class, so the field must be declared
        // there and not inherited; otherwise NoSuchFieldException is thrown.
        java.lang.reflect.Field f = trial.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(trial);
    }

    /** The trial page's text: its item's wrapped lines, joined again. */
    private String pageText() throws Exception {
        return String.join(" ", ((String[][]) ((Object[]) trial("menus"))[21])[1]);
    }
}
