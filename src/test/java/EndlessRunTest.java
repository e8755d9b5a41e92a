import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The endless run, played from the main menu. Objects are put in the player's way while the
 * run is paused, so that the collision and energy rules are met within a short run.
 */
public class EndlessRunTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void runSteersCollidesEndsAndPutsItsTimeInTheHighScores() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.startEndlessRun(2);
        // State 1 with showWarnB means the ready text is up and the run waits for fire.
        assertTrue("the ready text is drawn after the countdown", phone.await(() -> state() == 1 && (Boolean) phone.gameField("showWarnB"), 8000));
        assertNotNull(phone.gameField("readyText"));
        phone.press(Phone.FIRE);
        // State 3 is riding.
        assertTrue("riding", phone.await(() -> state() == 3, 5000));

        // Steering: 6 pushes right, 4 pushes left, and either builds up the brake.
        down('6', 400);
        assertTrue("steers right", i("velX") > 0 && i("brake") > 0);
        up('6');
        down('4', 400);
        assertTrue("steers left", i("velX") < 0 && i("brake") > 0);
        up('4');

        // A jump costs 10 energy.
        phone.await(() -> state() == 3, 3000);
        // The energy is read right before the jump, so the difference is only the jump's cost.
        int energy = i("energy");
        phone.press(Phone.FIRE);
        assertTrue("jump", phone.await(() -> state() == 8 || state() == 9, 2000));
        assertEquals("a jump costs 10 energy", energy - 10, i("energy"));
        assertTrue(phone.await(() -> state() == 3, 4000));

        // A coin ahead gives 5 energy and is used up once its pickup animation ends.
        rideClearOfWind();
        pause();
        clearTrack();
        int[] coin = placeAhead("traps");
        energy = i("energy");
        int coins = i("trapHits");
        resume();
        assertTrue("coin taken", phone.await(() -> i("trapHits") == coins + 1, 3000));
        // Energy is capped at 100.
        assertEquals("a coin gives 5 energy", Math.min(100, energy + 5), i("energy"));
        // placeAhead set entry 3 to 0; 2 marks the coin used up.
        assertTrue("the pickup animation ends", phone.await(() -> coin[3] == 2, 3000));

        // A spike ahead (frames before 15) speeds the player up.
        rideClearOfWind();
        pause();
        int[] spike = placeAhead("hazards");
        int speed = i("velY");
        int spikes = i("hazardHits");
        resume();
        assertTrue("spike hit", phone.await(() -> i("hazardHits") == spikes + 1, 3000));
        // A spike hit leads to state 7, and velY must rise by more than 20000.
        assertTrue("the spike speeds up", state() == 7 && i("velY") > speed + 20000);

        // A block ahead bounces the player back and costs 5 energy: with 5 left, the run ends.
        rideClearOfWind();
        pause();
        clearTrack();
        int[] block = placeAhead("blocks");
        // This is exactly the block's cost, so the hit must bring energy to 0 and end the run.
        phone.setGameField("energy", 5);
        resume();
        boolean ended = phone.await(() -> state() == 101, 5000);
        assertTrue("out of energy, the results show: state " + state() + ", energy " + i("energy") + ", block " + Arrays.toString(block)
                + ", player " + (i("posX") >> 8) + "," + (i("posY") >> 8), ended);
        assertEquals("the block took the last 5 energy", 0, i("energy"));

        int elapsed = i("elapsedMs");
        // Positions carry 8 fraction bits: posY 25600 is 100 px.
        int distance = i("posY") >> 8;
        // The panel keeps its items as wrapped lines, in entry 21.
        assertTrue("results panel", phone.await(() -> ((String[][]) ((Object[]) phone.get("GameDisplay", "resultPanel"))[21])[4] != null, 2000));
        String[][] lines = (String[][]) ((Object[]) phone.get("GameDisplay", "resultPanel"))[21];
        // The results show minutes and seconds unpadded and hundredths padded: 65430 ms gives
        // "1:5:43".
        String time = (elapsed / 60000) + ":" + (elapsed / 1000 % 60) + ":" + String.format("%02d", elapsed % 1000 / 10);
        assertTrue("time " + time + " in " + lines[3][0], lines[3][0].endsWith(" " + time));
        assertTrue("distance " + distance + " in " + lines[4][0], lines[4][0].endsWith(" " + distance + "ft"));

        Phone.sleep(300);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("high scores", phone.awaitSlot(36, 5000));
        String timeText = (String) phone.get("GameScreen", "timeText");
        // The high-score text pads all three fields: 65430 ms gives "01:05:43".
        assertEquals(String.format("%02d:%02d:%02d", elapsed / 60000, elapsed / 1000 % 60, elapsed % 1000 / 10), timeText);
        assertTrue("the run's time is in the table", Arrays.asList((String[]) phone.get("GameDisplay", "highScoreTimes")).contains(timeText));
    }

    private int state() {
        return i("state");
    }

    /**
     * Rides on, keeping to the middle, until the player and the next 150 px are out of the level's
     * two wind bands (the endless run picks its level at random), riding in state 3.
     */
    private void rideClearOfWind() {
        // Each level has pairs of band start and band height. The level is read here, not chosen.
        int[] bands = ((int[][]) phone.get("GameDisplay", "windZones"))[(Integer) phone.get("Widget", "level")];
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Adding 12 gives the middle of the 24-px-wide player.
            int x = (i("posX") >> 8) + 12, y = i("posY") >> 8;
            boolean wind = false;
            for (int b = 0; b < 4; b += 2) {
                // A band counts if it overlaps [y, y + 150).
                wind |= y + 150 > bands[b] && y < bands[b] + bands[b + 1];
            }
            if (!wind && state() == 3) {
                // Releases the key so no steering carries into the next step.
                phone.hold(0);
                return;
            }
            // Steers back when the middle leaves 78..98, otherwise lets go.
            phone.hold(x < 78 ? '6' : x > 98 ? '4' : 0);
            Phone.sleep(30);
        }
        throw new AssertionError("still in the wind");
    }

    /** Pauses with the in-game soft key; the run stands still in the pause menu. */
    private void pause() {
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause menu", phone.awaitSlot(14, 3000));
    }

    private void resume() {
        phone.press(Phone.FIRE);
        assertTrue("back in the run", phone.awaitSlot(34, 3000));
    }

    /** Takes the coin and spikes off the track and the blocks far below, so only the placed object is met. */
    private void clearTrack() {
        ((int[][]) phone.gameField("traps"))[0][1] = 0;
        for (int[] spike : (int[][]) phone.gameField("hazards")) {
            spike[1] = 0;
        }
        for (int[] block : (int[][]) phone.gameField("blocks")) {
            // Blocks go 100000 px below the player, out of reach within the test.
            block[1] = (i("posY") >> 8) + 100000;
        }
    }

    /** Puts the first object of a table 60 px ahead of the player, fresh. */
    private int[] placeAhead(String table) {
        int[] object = ((int[][]) phone.gameField(table))[0];
        // Uses the same +12 as rideClearOfWind, so the object lies on the player's middle line.
        object[0] = (i("posX") >> 8) + 12;
        object[1] = (i("posY") >> 8) + 60;
        // 0 is the fresh state, ready to be met.
        object[3] = 0;
        return object;
    }

    private void down(int key, long ms) {
        phone.hold(key);
        Phone.sleep(ms);
    }

    private void up(int key) {
        // Releases whatever is held, then waits 50 ms so the game sees the release.
        phone.hold(0);
        Phone.sleep(50);
    }

    private int i(String name) {
        return (Integer) phone.gameField(name);
    }
}
