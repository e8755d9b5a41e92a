import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menus lead where their events say, back returns, and Exit ends the MIDlet. */
public class MenusTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Moves the focus down, selects, checks the slot reached, then goes back with the given key. */
    private void openAndBack(int downs, int slot, int backKey) {
        phone.press(Phone.DOWN, downs);
        phone.press(Phone.FIRE);
        assertTrue("slot " + slot + " opens, shown " + phone.slot(), phone.awaitSlot(slot, 5000));
        // The pause after each switch lets the new screen settle before the next key.
        Phone.sleep(300);
        phone.press(backKey);
        assertTrue("back to the main menu from " + slot + ", shown " + phone.slot(), phone.awaitSlot(0, 5000));
        Phone.sleep(300);
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndExitQuits() {
        phone = Phone.start();
        phone.toMainMenu();
        // The focus stays on the item last opened, so the downs add up: items at 0, 2, 3, 4, 5 and
        // 6.
        openAndBack(0, 26, Phone.SOFT_LEFT);   // trial info page, OK
        openAndBack(2, 13, Phone.SOFT_RIGHT);  // play menu
        openAndBack(1, 4, Phone.SOFT_RIGHT);   // options
        openAndBack(1, 2, Phone.SOFT_RIGHT);   // help menu
        openAndBack(1, 8, Phone.SOFT_RIGHT);   // about
        openAndBack(1, 5, Phone.FIRE);         // reset confirmation, "No"

        // From the reset item at 6, four up lands on Play at 2.
        phone.press(Phone.UP, 4);
        phone.openLevelsOneToEight();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back from a level list leads to the race menu", phone.awaitSlot(12, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back from the race menu", phone.awaitSlot(13, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(0, 5000));

        // Checked false first, so the true below can only come from Exit.
        assertEquals(Boolean.FALSE, phone.get("GameMidlet", "exiting"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("Exit ends the MIDlet", phone.await(() -> Boolean.TRUE.equals(phone.get("GameMidlet", "exiting")), 5000));
    }
}
