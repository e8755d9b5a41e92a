/*
 * Drives the more-games screen from the main menu and checks it through MenuBuilder's fields, read
 * by reflection. The first test pages through the two default links with keypad 6 and 4, and opens
 * the nolink information page. It then swaps the emulator's MicroEmulator for a proxy whose
 * platformRequest throws, which reaches the error page, and puts the real one back. Finally it
 * sends the first link to Phone's platformRequest. The second test starts from a descriptor with
 * override lines and checks the links and pages built from them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** More games (slot 24), one page per link of setting 5. */
public class MoreGamesTest {
    /**
     * The first default link: it is both the first entry of MenuBuilder.links and the URL that
     * opening page 0 hands to the platform.
     */
    private static final String LINK0 = "http://localhost/games?aid=dcgravity&clk=0&car=0&lng=en";
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void pagesThroughLinksShowsNoLinkAndErrorPagesAndOpensALink() throws Exception {
        // Phone.stores is static, so wiping it starts the menu as on a fresh install.
        Phone.wipe();
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("more games", phone.awaitSlot(24, 5000));
        // Two links give two pages, 0 and 1, and paging wraps between them: 6 from 0 gives 1, 6
        // from 1 gives 0, and 4 from 0 gives 1.
        assertArrayEquals(new String[] {LINK0, "nolink"}, (String[]) phone.get("MenuBuilder", "links"));
        assertTrue(awaitPage(0));
        phone.press('6');
        assertTrue("6 pages forward", awaitPage(1));
        phone.press('6');
        assertTrue("and wraps", awaitPage(0));
        phone.press('4');
        assertTrue("4 pages back, wrapping", awaitPage(1));

        // SOFT_LEFT on the nolink page opens no URL, which the empty requests list below confirms.
        phone.press(Phone.SOFT_LEFT);
        assertTrue("the nolink entry shows its information page", awaitPage(-2));
        assertSame(phone.get("MenuBuilder", "noLinkPanel"), phone.get("MenuBuilder", "current"));
        assertEquals(phone.text(127), itemText(phone.get("MenuBuilder", "noLinkPanel")));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("closing it returns to its page", awaitPage(1));
        assertEquals(0, phone.requests.size());

        phone.press('6');
        assertTrue(awaitPage(0));
        MicroEmulator platform = MIDletBridge.getMicroEmulator();
        // The real platform is kept so it can be put back once the error page shows; while the
        // proxy is in place every open fails.
        List<String> tried = failPlatformRequests(platform);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("a failed open shows the error page", awaitPage(-1));
        // Restored at once, so the later open of the link reaches the real platform and
        // Phone.requests.
        MIDletBridge.setMicroEmulator(platform);
        assertEquals(Arrays.asList(LINK0), tried);
        assertSame(phone.get("MenuBuilder", "errorPanel"), phone.get("MenuBuilder", "current"));
        assertEquals(phone.text(126), itemText(phone.get("MenuBuilder", "errorPanel")));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("the error page leaves the menu", phone.awaitSlot(0, 5000));
        assertNull("leaving releases the pages", phone.get("MenuBuilder", "pages"));
        assertNull(phone.get("MenuBuilder", "current"));

        Phone.sleep(300);
        phone.press(Phone.FIRE);
        assertTrue("more games again: the focus is on the item that replaced 'More games (new)'", phone.awaitSlot(24, 5000));
        assertTrue(awaitPage(0));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("the link goes to platformRequest", phone.await(() -> phone.requests.size() == 1, 3000));
        assertEquals(LINK0, phone.requests.get(0));
        assertTrue("the platform asked the MIDlet to exit", phone.await(() -> Boolean.TRUE.equals(phone.get("GameMidlet", "exiting")), 3000));
    }

    /** DCHOC-GMG-j overrides link j: "none" drops its page, anything else (trimmed) replaces it. */
    @Test
    public void descriptorOverridesReplaceOrDropLinks() throws Exception {
        Phone.wipe();
        // The override lines are appended to the shipped descriptor: entry 0 is dropped and entry
        // 1's value is trimmed, so the default link and nolink pair becomes one link and one page.
        phone = Phone.start(Phone.jad("DCHOC-GMG-0: none", "DCHOC-GMG-1:  http://b.test/g "));
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("more games", phone.awaitSlot(24, 5000));
        assertArrayEquals(new String[] {"http://b.test/g"}, (String[]) phone.get("MenuBuilder", "links"));
        assertEquals(1, ((Object[]) phone.get("MenuBuilder", "pages")).length);
    }

    private boolean awaitPage(int page) {
        // Any exception here, such as unboxing a null shownIndex, counts as not yet because await
        // catches it; a non-null current is required too, since current is null after leaving the
        // menu.
        return phone.await(() -> (Integer) phone.get("MenuBuilder", "shownIndex") == page && phone.get("MenuBuilder", "current") != null, 3000);
    }

    /** The platform throws for every request from now on, as a phone does for a URL it cannot open. */
    private static List<String> failPlatformRequests(MicroEmulator platform) {
        List<String> tried = new ArrayList<String>();
        // platformRequest records its URL and throws; every other call goes to the real platform,
        // with InvocationTargetException unwrapped so callers see the original exception.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                tried.add((String) args[0]);
                throw new ConnectionNotFoundException();
            }
            try {
                return method.invoke(platform, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        return tried;
    }

    /** The wrapped lines of a one-item page, joined again. */
    private static String itemText(Object page) {
        return String.join(" ", ((String[][]) ((Object[]) page)[21])[0]);
    }
}
