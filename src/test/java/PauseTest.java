import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/**
 * Pause and resume during an endless run, by the in-game soft key, by the host (pauseApp,
 * then startApp) and by a frame gap of over 2 s. Each pause holds the run still in the pause menu,
 * and resume goes on with the same run from where it stopped.
 */
public class PauseTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void pausesHoldTheRunAndResumeGoesOnWhereItStopped() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.startEndlessRun(2);
        assertTrue(phone.await(() -> i("state") == 1 && i("ticks") - i("ticksMark") > 3000, 8000));
        phone.press(Phone.FIRE);
        assertTrue("riding", phone.await(() -> i("elapsedMs") > 1000, 5000));
        // Kept to show that every resume continues this very instance.
        Object run = phone.game();

        // The in-game soft key; the sound option toggles in the pause menu.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause menu", phone.awaitSlot(14, 3000));
        int[] stopped = heldStill();
        // Two down is the sound item; pressing it twice leaves the setting as it was, and two up
        // returns to resume.
        phone.press(Phone.DOWN, 2);
        Object sound = phone.get("GameDisplay", "soundMode");
        phone.press(Phone.FIRE);
        assertNotEquals("sound toggles", sound, phone.get("GameDisplay", "soundMode"));
        phone.press(Phone.FIRE);
        assertEquals("and back", sound, phone.get("GameDisplay", "soundMode"));
        phone.press(Phone.UP, 2);
        phone.press(Phone.FIRE);
        goesOn(run, stopped);

        // The host pauses and starts the MIDlet again: the pause menu shows.
        phone.pauseApp();
        assertEquals(Boolean.TRUE, phone.get("GameMidlet", "paused"));
        stopped = heldStill();
        // Over the 2 s frame-gap limit, and still nothing may move while the host has paused.
        Phone.sleep(2000);
        assertTrue("nothing moves while the host has paused", Arrays.equals(stopped, snapshot()));
        phone.startApp();
        assertTrue("pause menu after startApp", phone.awaitSlot(14, 3000));
        stopped = heldStill();
        phone.press(Phone.FIRE);
        goesOn(run, stopped);

        // A frame gap of over 2 s is handled as a pause.
        Display.getDisplay(phone.midlet).callSerially(() -> Phone.sleep(2500));
        assertTrue("pause menu after a frame gap", phone.awaitSlot(14, 6000));
        stopped = heldStill();
        phone.press(Phone.FIRE);
        goesOn(run, stopped);

        // Restart starts the run again; quit leaves it for the menu and releases it.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(14, 3000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Restart builds a new run object, told apart from the old one by identity.
        assertTrue("restart", phone.await(() -> phone.game() != run && phone.slot() == 34 && i("state") == 1, 8000));
        Object again = phone.game();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(14, 3000));
        // Three down from resume is quit.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        assertTrue("quit to the main menu", phone.awaitSlot(0, 5000));
        // Quitting leaves the object in place and only marks it unloaded.
        assertSame(again, phone.game());
        assertEquals("the quit run is released", Boolean.FALSE, phone.gameField("loaded"));
    }

    /** Position, run time, energy and frame clock of the run. */
    private int[] snapshot() {
        return new int[] {i("posX"), i("posY"), i("elapsedMs"), i("energy"), i("ticks")};
    }

    /** Checks that the run stands still and returns where it stopped. */
    private int[] heldStill() {
        int[] stopped = snapshot();
        // Half a second is long enough for ticks to advance if the run were not held.
        Phone.sleep(500);
        assertTrue("the run stands still", Arrays.equals(stopped, snapshot()));
        return stopped;
    }

    /** After resume: the same run, still loaded, going on from where it stopped. */
    private void goesOn(Object run, int[] stopped) {
        assertTrue("back in the run", phone.awaitSlot(34, 3000));
        assertSame(run, phone.game());
        // Waits until the run clock is 300 ms past the stop, so movement can show.
        assertTrue(phone.await(() -> i("elapsedMs") > stopped[2] + 300, 3000));
        int[] now = snapshot();
        assertEquals(Boolean.TRUE, phone.gameField("loaded"));
        // posY has grown, under 1500 ms passed on the run clock despite the pause (stopped at
        // 5000, now below 6500), and energy fell by at most 10.
        assertTrue("goes on from where it stopped: " + Arrays.toString(stopped) + " -> " + Arrays.toString(now),
                now[1] > stopped[1] && now[2] < stopped[2] + 1500 && now[3] >= stopped[3] - 10);
    }

    private int i(String name) {
        return (Integer) phone.gameField(name);
    }
}
