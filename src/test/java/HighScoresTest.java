/*
 * Each test starts from a wiped store and runs the game through Phone. The first test saves one
 * player time, walks the menus to the table, and checks the ten times, the names, and which screen
 * rows are drawn in white. The second test calls GameDisplay's private static methods by
 * reflection and reads the ranks back from the game's fields. Longer times rank higher throughout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The high-score table (slot 36), and the insertion and time rules it rests on. */
public class HighScoresTest {
    private Phone phone;

    @Before
    public void fresh() {
        // Wiping first means the only gamedata record is the one storeTime writes, and the second
        // test starts with none.
        Phone.wipe();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Stores a "gamedata" record holding only the player's time, in the layout setupState reads. */
    private static void storeTime(String time) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every field before the time is zero; the 2 + 16 + 1 + 2 = 21 ints must match what the
        // reader skips, or the time would be read from the wrong offset.
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        for (int i = 0; i < 2 + 16 + 1 + 2; i++) {
            out.writeInt(0);
        }
        out.writeUTF(time);
        out.writeBoolean(false);
        // Written before Phone.start, so the game finds the record when it loads its state.
        RecordStore rs = Phone.stores.openRecordStore("gamedata", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    private String[] times() {
        return (String[]) phone.get("GameDisplay", "highScoreTimes");
    }

    /** Calls one of GameDisplay's private static methods in the running game. */
    private Object call(String name, Class<?> type, Object arg) throws Exception {
        // Loading through the midlet's class loader makes the call reach the same static state the
        // running game uses.
        Class<?> c = Class.forName("GameDisplay", true, phone.midlet.getClass().getClassLoader());
        Method m = c.getDeclaredMethod(name, type);
        m.setAccessible(true);
        // The receiver is null because the method is static.
        return m.invoke(null, arg);
    }

    /** Counts white pixels of the table's highlight font in a band of screen rows. */
    private static int whiteIn(BufferedImage img, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The alpha byte is masked off, so only the colour decides.
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void tableShowsTenNamesAndTimesWithThePlayersTimeAtItsPlaceHighlighted() throws Exception {
        storeTime("05:00:00");
        phone = Phone.start();
        phone.toMainMenu();
        // Two steps down and fire reach the play menu (slot 13); two more steps there reach High
        // scores.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertTrue(phone.awaitSlot(13, 5000));
        Phone.sleep(300);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertTrue("high scores open, shown " + phone.slot(), phone.awaitSlot(36, 5000));
        Phone.sleep(500);
        // 05:00:00 lands at index 6, between 06:07:41 and 04:04:28.
        assertArrayEquals(new String[] {"12:41:01", "10:26:11", "08:19:21", "07:15:01", "06:50:40", "06:07:41", "05:00:00", "04:04:28", "02:02:54", "01:01:21"}, times());
        assertEquals("the player's row", 6, phone.get("GameScreen", "playerRank"));
        // Index 6 is the player's row, so only the other nine names are compared.
        String[] names = (String[]) ((Object[]) phone.script()[6])[4];
        assertArrayEquals(new String[] {"Ada", "Ben", "Cy", "Dee", "Eve", "Fay"}, java.util.Arrays.copyOf(names, 6));
        assertArrayEquals(new String[] {"Gus", "Hal", "Ivy"}, java.util.Arrays.copyOfRange(names, 7, 10));
        BufferedImage img = phone.screen();
        // Screen rows 80 to 92 hold table row 6.
        assertTrue("the player's row is drawn in the white highlight font", whiteIn(img, 80, 92) > 100);
        assertEquals("no other row is", 0, whiteIn(img, 17, 80) + whiteIn(img, 92, 160));
        phone.press(Phone.FIRE);
        assertTrue("OK returns to the play menu", phone.awaitSlot(13, 5000));
    }

    /** parseTimeMillis reads "mm:ss:hh"; checkHighScores moves the player's entry up to its place. */
    @Test
    public void timesParseAndANewTimeGoesInAtItsPlace() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // 12:41:01 is 12 min, 41 s and 1 hundredth: 720000 + 41000 + 10 = 761010 ms.
        assertEquals(12 * 60000L + 41 * 1000 + 10, call("parseTimeMillis", String.class, "12:41:01"));
        // 60000 + 2000 + 30 = 62030.
        assertEquals(62030L, call("parseTimeMillis", String.class, "01:02:03"));
        assertEquals(0L, call("parseTimeMillis", String.class, "0:00:00"));

        Object[] state = (Object[]) phone.script()[6];
        Class<?> screen = Class.forName("GameScreen", true, phone.midlet.getClass().getClassLoader());
        java.lang.reflect.Field time = screen.getDeclaredField("timeText");
        time.set(null, "05:00:00");
        call("checkHighScores", Object[].class, state);
        assertEquals(6, phone.get("GameScreen", "playerRank"));
        time.set(null, "07:00:00");
        call("checkHighScores", Object[].class, state);
        // 07:00:00 beats 06:50:40 but not 07:15:01, so it takes index 4.
        assertEquals("a better time moves the entry up", 4, phone.get("GameScreen", "playerRank"));
        time.set(null, "03:00:00");
        call("checkHighScores", Object[].class, state);
        assertEquals("a slower time changes nothing", 4, phone.get("GameScreen", "playerRank"));
        // The 05:00:00 entry was moved up rather than copied, so the table still holds ten times.
        assertArrayEquals(new String[] {"12:41:01", "10:26:11", "08:19:21", "07:15:01", "07:00:00", "06:50:40", "06:07:41", "04:04:28", "02:02:54", "01:01:21"}, times());
        // Eve and Fay shift down one place around the moved entry; Gus, Hal and Ivy stay.
        assertArrayEquals(new String[] {"Eve", "Fay", "Gus", "Hal", "Ivy"}, java.util.Arrays.copyOfRange((String[]) state[4], 5, 10));
    }
}
