/*
 * Opens the help menu from the main menu, then opens "how to play", "controls" and "about", and
 * judges each from screenshots. A text counts as drawn when the text area holds more than two
 * colours, and scrolling counts when a screenshot changes after DOWN presses. The sleeps give each
 * panel time to repaint before a capture.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The help and about panels show their texts, and long texts scroll. */
public class TextScreensTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Colours in the text area, between the header and the soft-key bar. */
    private static Set<Integer> colours(BufferedImage image) {
        Set<Integer> set = new HashSet<Integer>();
        for (int y = 30; y < image.getHeight() - 30; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                set.add(image.getRGB(x, y));
            }
        }
        return set;
    }

    /**
     * Both images must be the same size. The loop stops at the first differing pixel.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void helpAndAboutShowTheirTextsAndHelpScrolls() {
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        assertTrue("help menu", phone.awaitSlot(2, 5000));
        phone.press(Phone.FIRE);
        assertTrue("how to play", phone.awaitSlot(7, 5000));
        Phone.sleep(500);
        BufferedImage top = phone.screen();
        assertTrue("the help text is drawn", colours(top).size() > 2);
        // After three DOWN presses, a screen identical to the first capture would mean the text
        // did not scroll.
        phone.press(Phone.DOWN, 3);
        Phone.sleep(500);
        assertFalse("down scrolls the help text", same(top, phone.screen()));

        // SOFT_RIGHT leaves the panel for the help menu, slot 2, where "controls" sits one row
        // below the first entry.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(2, 5000));
        Phone.sleep(300);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("controls", phone.awaitSlot(6, 5000));
        Phone.sleep(500);
        assertTrue("the controls text is drawn", colours(phone.screen()).size() > 2);

        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(2, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.awaitSlot(0, 5000));
        Phone.sleep(300);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("about", phone.awaitSlot(8, 5000));
        Phone.sleep(500);
        assertTrue("the about text is drawn", colours(phone.screen()).size() > 2);
    }
}
