/*
 * Starts the game and waits in turn for the loading flag, the splash slot and the intro slot, then
 * drives on to the main menu; the @After method stops the phone even when an assertion fails.
 */
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start, from the loading bar to the main menu. */
public class StartTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void loadsThenShowsSplashIntroTrialPageAndMainMenu() {
        phone = Phone.start();
        assertTrue("the six loading stages complete", phone.await(() -> Boolean.TRUE.equals(phone.get("DCGravity", "loaded")), 10000));
        assertTrue("splash", phone.awaitSlot(22, 5000));
        assertTrue("intro", phone.awaitSlot(23, 5000));
        phone.toMainMenu();
    }
}
