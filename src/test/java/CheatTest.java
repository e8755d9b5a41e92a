import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The cheat, allowed by DCHOC-16 in the try's own descriptor. */
public class CheatTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void sequenceOnTheMainMenuShowsTheNoticeAndDebugKeyEndsTheRunUnsaved() throws Exception {
        Phone.wipe();
        // The descriptor entry DCHOC-16: 1 is what allows the cheat in this run.
        phone = Phone.start(Phone.jad("DCHOC-16: 1"));
        phone.toMainMenu();
        phone.type("4728489");
        assertTrue("cheats on", phone.await(() -> Boolean.TRUE.equals(phone.get("GameDisplay", "cheatsEnabled")), 2000));
        Object[] notice = (Object[]) ((Object[]) phone.script()[6])[9];
        assertEquals(phone.text(22), String.join(" ", ((String[][]) notice[21])[0]));
        assertTrue("the notice goes after 2 s", phone.await(() -> ((Object[]) phone.script()[6])[9] == null, 4000));

        // 2 moved the focus up and 8 twice down: it rests on item 1, so Play is one below.
        phone.startEndlessRun(1);
        assertTrue(phone.await(() -> state() == 1 && (Boolean) phone.gameField("showWarnB"), 8000));
        phone.press(Phone.FIRE);
        assertTrue("riding", phone.await(() -> state() == 3, 5000));
        phone.press('1');
        // State 101 is the results screen.
        assertTrue("1 ends the endless run", phone.await(() -> state() == 101, 2000));
        Phone.sleep(500);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("high scores", phone.awaitSlot(36, 5000));
        // wipe() cleared the store, so a null record means the run saved nothing.
        assertNull("no progress saved", Phone.record("gamedata"));
    }

    /** The last seven keys, kept in a ring, must be the sequence in order; earlier keys do not matter. */
    @Test
    public void sequenceIsMatchedOverTheLastSevenKeysOnly() throws Exception {
        Phone.wipe();
        phone = Phone.start(Phone.jad("DCHOC-16: 1"));
        phone.toMainMenu();
        // This ends in 1, so the last key is off the sequence.
        phone.type("4728481");
        phone.type("47284");
        Phone.sleep(300);
        assertFalse("a wrong last key", (Boolean) phone.get("GameDisplay", "cheatsEnabled"));
        // The last seven keys are now 4728489; the twelve before them are ignored.
        phone.type("89");
        assertTrue("completed after twelve other keys", phone.await(() -> Boolean.TRUE.equals(phone.get("GameDisplay", "cheatsEnabled")), 2000));
    }

    private int state() {
        return (Integer) phone.gameField("state");
    }
}
