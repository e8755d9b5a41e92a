import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Progress in record store "gamedata", read at start and cleared by reset. The trial is on,
 * so saveGame stores nothing: the stored progress is written here in the layout saveGame writes.
 */
public class ProgressTest {
    private Phone phone;

    @Before
    public void fresh() {
        Phone.wipe();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** unlockedLevel 11, stage 5, clearedCount 10, counter 1234, best scores 100+j / 200+j, phase 3, clears 8 and 3, time, ending. */
    private static void storeProgress() throws Exception {
        // Sizes and order must match setupState's reads: byte, int, byte, int, int, 16 ints, int,
        // int, int, UTF string, boolean.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(11);
        out.writeByte(5);
        out.writeInt(10);
        out.writeInt(1234);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                // Row 0 gets 100 to 107, row 1 gets 200 to 207.
                out.writeInt(100 * (i + 1) + j);
            }
        }
        out.writeInt(3);
        out.writeInt(8);
        out.writeInt(3);
        // writeUTF writes a two-byte length before the text.
        out.writeUTF("05:00:00");
        out.writeBoolean(true);
        RecordStore rs = Phone.stores.openRecordStore("gamedata", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    private Object[] state() {
        return (Object[]) phone.script()[6];
    }

    /** The first line of each item of the panel shown. */
    private String[] items() {
        // A null item stays null here: it is hidden and has no lines.
        Object[] lines = (Object[]) ((Object[]) state()[8])[21];
        String[] first = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            first[i] = lines[i] == null ? null : ((String[]) lines[i])[0];
        }
        return first;
    }

    private void select(int downs, int slot) {
        phone.press(Phone.DOWN, downs);
        phone.press(Phone.FIRE);
        assertTrue("slot " + slot + ", shown " + phone.slot(), phone.awaitSlot(slot, 5000));
        Phone.sleep(300);
    }

    private void back(int slot) {
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to " + slot + ", shown " + phone.slot(), phone.awaitSlot(slot, 5000));
        Phone.sleep(300);
    }

    /** From the main menu with the focus on Play: the first two rows of "Levels 1-8", then back. */
    private String firstLevelRows() {
        phone.openLevelsOneToEight();
        Phone.sleep(300);
        String row = items()[0] + " / " + items()[1];
        // Three backs lead through the race and play menus to the main menu, with the focus left
        // on Play.
        back(12);
        back(13);
        back(0);
        return row;
    }

    @Test
    public void storedProgressShowsAndResetClearsItForGood() throws Exception {
        storeProgress();
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN, 2);
        assertEquals("the stored best scores show", "Level 1  Score 100 / Level 2  Score 101", firstLevelRows());
        assertEquals("05:00:00", ((String[]) phone.get("GameDisplay", "highScoreTimes"))[6]);

        // From Play at 2, four down reaches reset at 6; one down then picks the confirming choice,
        // unlike the "No" MenusTest takes.
        select(4, 5);
        select(1, 0);
        assertNull("reset deletes the stored progress", Phone.record("gamedata"));
        // After the reset the player's entry is the last, at index 9, as playerRank says.
        String[] cleared = {"12:41:01", "10:26:11", "08:19:21", "07:15:01", "06:50:40", "06:07:41", "04:04:28", "02:02:54", "01:01:21", "0:00:00"};
        assertArrayEquals("and the player's high-score entry", cleared, (String[]) phone.get("GameDisplay", "highScoreTimes"));
        assertEquals(9, phone.get("GameScreen", "playerRank"));
        // Four up goes from reset back to Play.
        phone.press(Phone.UP, 4);
        assertEquals("the level list is built again after the reset", "Level 1 / Locked", firstLevelRows());
        phone.stop();

        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN, 2);
        // No wipe between the two starts, so the same stores are read again.
        assertEquals("still cleared after a restart", "Level 1 / Locked", firstLevelRows());
        assertEquals("00:00:00", ((String[]) phone.get("GameDisplay", "highScoreTimes"))[9]);
        assertNull(Phone.record("gamedata"));
    }

    /**
     * setupState reads every field of the record in saveGame's order: with each field holding its
     * own value, a field read with the wrong size or out of order shifts the ones after it. Then,
     * with the trial on, the save the game asks for (GameScreen sets saveRequested when a level is
     * cleared) stores nothing.
     */
    @Test
    public void recordIsReadFieldByFieldAndTheTrialSavesNothing() throws Exception {
        storeProgress();
        phone = Phone.start();
        // By slot 22 setupState has read the record.
        assertTrue(phone.await(() -> phone.slot() == 22, 15000));
        assertEquals(11, phone.get("GameScreen", "unlockedLevel"));
        // stageIndex is a byte field, so the expected value is a Byte; an Integer would not equal
        // it.
        assertEquals((byte) 5, phone.get("GameDisplay", "stageIndex"));
        assertEquals(10, phone.get("GameScreen", "clearedCount"));
        assertEquals(1234, phone.get("GameDisplay", "scoreCounter"));
        int[][] best = (int[][]) phone.get("GameScreen", "bestScores");
        assertArrayEquals(new int[] {100, 101, 102, 103, 104, 105, 106, 107}, best[0]);
        assertArrayEquals(new int[] {200, 201, 202, 203, 204, 205, 206, 207}, best[1]);
        // Sums of each row: 100+...+107 = 828 and 200+...+207 = 1628.
        assertArrayEquals(new int[] {828, 1628}, (int[]) phone.get("GameScreen", "scoreTotals"));
        assertEquals(3, phone.get("GameScreen", "phase"));
        // Five counters, of which the record fills the first two.
        assertArrayEquals(new int[] {8, 3, 0, 0, 0}, (int[]) phone.get("GameScreen", "levelClears"));
        assertEquals("05:00:00", phone.get("GameScreen", "timeText"));
        assertEquals(true, phone.get("GameDisplay", "endingShown"));

        // Deleted first, so any record found afterwards comes from the requested save.
        Phone.stores.deleteRecordStore("gamedata");
        Class.forName("GameDisplay", true, phone.midlet.getClass().getClassLoader()).getField("saveRequested").setBoolean(null, true);
        // The loop clears the flag when it takes the request, so false means the save ran.
        assertTrue("the game loop takes the save request", phone.await(() -> Boolean.FALSE.equals(phone.get("GameDisplay", "saveRequested")), 5000));
        assertNull("nothing is saved while the trial is on", Phone.record("gamedata"));
    }
}
