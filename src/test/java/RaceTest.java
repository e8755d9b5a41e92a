/*
 * Plays level 1 of the race the way a player does, then loses level 2 and retries it, all by
 * driving key presses into the running game and reading or rewriting its fields by name. The long
 * steering loop reads each game state, answers hint dialogs and holds one key per 30 ms step until
 * the race is won or lost. Mid-race the test pauses, rewrites coin positions and resumes, so the
 * opponent's steering choice can be checked against a known layout. The results panel, the level
 * list rows and the saved level data are then checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The race against the computer opponent, played from the level lists. Level 1 is won the
 * way a player wins it (hints dismissed, boost, steering through the finish gate), which unlocks
 * level 2; level 2 is then lost and retried.
 */
public class RaceTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void winningUnlocksTheNextLevelAndLosingOffersRetry() throws Exception {
        Phone.wipe();
        phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN, 2);
        phone.openLevelsOneToEight();
        String[] rows = rows();
        assertEquals("Level 1", rows[0]);
        for (int n = 1; n < 8; n++) {
            assertEquals("row " + n + " is locked", "Locked", rows[n]);
        }
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Phone.sleep(500);
        // The list slot, 16, must survive a FIRE on the locked second row. The 500 ms sleep gives
        // a level start time to show before the check.
        assertEquals("a locked row does not start", 16, phone.slot());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue("level 1 starts", phone.awaitSlot(34, 10000));
        assertTrue(phone.await(() -> state() == 1, 5000));
        assertEquals(0, phone.get("Widget", "level"));
        assertEquals("the opponent's tuning", 2, phone.get("GameScreen", "difficulty"));

        // The opponent steers for the nearest coin ahead of it: one 150 px below and 100 px to the
        // side is nearer than one 290 px below and 10 px to the other side.
        phone.await(() -> state() == 1 && i("ticks") - i("ticksMark") > 3000, 5000);
        phone.press(Phone.FIRE);
        // Waits until the opponent is at least 25 px from the player on either axis, so its own
        // position is read and not the player's. Positions are kept scaled by 256, and >> 8 turns
        // them into the pixels the comments speak of.
        assertTrue("the opponent rides", phone.await(() -> i("ghostState") == 3 && (state() == 2 || state() == 3)
                && (Math.abs((i("ghostX") >> 8) - (i("posX") >> 8)) >= 25 || Math.abs((i("ghostY") >> 8) - (i("posY") >> 8)) >= 25), 5000));
        phone.press(Phone.SOFT_RIGHT);
        // The layout is only rewritten while the game is paused, so nothing moves between reading
        // the opponent's position and placing the coins.
        assertTrue("pause", phone.awaitSlot(14, 3000));
        int gx = i("ghostX") >> 8, gy = i("ghostY") >> 8;
        // The near coin is put on the side towards x = 88. For example, with gx = 120, side is -1,
        // so coin 0 goes to x = 20 and coin 1 to x = 130.
        int side = gx >= 88 ? -1 : 1;
        int[][] coins = (int[][]) phone.gameField("traps");
        int[][] spikes = (int[][]) phone.gameField("hazards");
        // Every other coin and spike is pushed 1000 px or more below the opponent, leaving only
        // the two placed coins in reach.
        for (int n = 0; n < coins.length; n++) {
            coins[n][1] = gy + 1000 + 100 * n;
        }
        for (int n = 0; n < spikes.length; n++) {
            spikes[n][1] = gy + 1050 + 100 * n;
        }
        coins[0][0] = gx + 100 * side;
        coins[0][1] = gy + 150;
        // Index 3 is set to 0, the value the steering loop below also filters coins on.
        coins[0][3] = 0;
        // Coin 0 lies at about sqrt(100² + 150²) ≈ 180 px and coin 1 at about sqrt(10² + 290²) ≈
        // 290 px, so the nearer coin is the one off to the side.
        coins[1][0] = gx - 10 * side;
        coins[1][1] = gy + 290;
        coins[1][3] = 0;
        // The velocity is cleared so that its sign after resuming can only come from the new
        // steering choice.
        phone.setGameField("ghostVelX", 0);
        phone.press(Phone.FIRE);
        assertTrue(phone.awaitSlot(34, 3000));
        Phone.sleep(250);
        assertTrue("steers to the nearer coin, not the one further down: " + i("ghostVelX"), i("ghostVelX") * side > 0);

        // Plays the level: hints are dismissed, the boost is held while energy lasts, and the
        // player steers through the finish gate, lined up with it from 4000 px above.
        List<Integer> hintPhases = new ArrayList<Integer>();
        boolean rushed = false;
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && state() != 102 && state() != 103) {
            int st = state();
            // The flag records whether the opponent was seen in ghostState 11 at any point in the
            // race.
            rushed |= i("ghostState") == 11;
            // State 17 shows a hint. Its joined text must equal the dialog line for the current
            // phase, and FIRE dismisses it before steering resumes.
            if (st == 17) {
                phone.hold(0);
                String[] wanted = (String[]) phone.gameField("dialogLines");
                assertEquals("hint text of phase " + i("phase"), wanted[i("phase")], String.join(" ", (String[]) phone.gameField("lines")));
                hintPhases.add(i("phase"));
                phone.press(Phone.FIRE);
                phone.await(() -> state() != 17, 2000);
                continue;
            }
            int phase = i("phase");
            int x = (i("posX") >> 8) + 12, y = i("posY") >> 8;
            int[] gate = (int[]) phone.gameField("finishLine");
            int[] coin = null;
            for (int[] c : (int[][]) phone.gameField("traps")) {
                // This picks the nearest coin with index 3 at 0 that lies between 30 and 250 px
                // below the player.
                if (c[3] == 0 && c[1] > y + 30 && c[1] < y + 250 && (coin == null || c[1] < coin[1])) {
                    coin = c;
                }
            }
            // Checks run in priority order: the steering hint in phase 0, then the gate within
            // 4000 px, then a coin while energy is below 90, then a return towards x = 88, and
            // otherwise boost.
            if (phase == 0) {
                assertTrue("the steering hint shows", (Boolean) phone.gameField("showWarnA"));
                phone.hold((Boolean) phone.gameField("rightPress") ? '4' : '6');
            } else if (y > gate[1] - 4000 && gate[3] == 0) {
                int key = steer(gate[0] - x);
                // Once lined up with the gate, steer returns 0, and the boost key '8' is held
                // while energy is above 30.
                phone.hold(key == 0 && i("energy") > 30 ? '8' : key);
            } else if (coin != null && i("energy") < 90) {
                phone.hold(steer(coin[0] - x));
            } else if (Math.abs(x - 88) > 30) {
                phone.hold(x < 88 ? '6' : '4');
            } else {
                phone.hold(i("energy") > 30 ? '8' : 0);
            }
            Phone.sleep(30);
        }
        phone.hold(0);
        // Capping the sublist at the size recorded makes a short list fail the assertion with its
        // message, instead of throwing.
        assertEquals("the hints of level 1, phase by phase", Arrays.asList(1, 2, 3), hintPhases.subList(0, Math.min(3, hintPhases.size())));
        assertTrue("the opponent rushed", rushed);
        assertTrue("won through the gate: opponent there first " + phone.gameField("reachedGoalSide") + ", energy " + i("energy") + ", x "
                + (i("posX") >> 8) + ", gate " + ((int[]) phone.gameField("finishLine"))[0], phone.await(() -> state() == 102, 5000));
        assertTrue((Boolean) phone.gameField("reachedGoal"));
        int score = i("score");
        // The wait goes on until the results panel has filled its score row, so it is not read
        // half-built.
        assertTrue("results panel", phone.await(() -> ((String[][]) ((Object[]) phone.get("GameDisplay", "resultPanel"))[21])[4] != null, 2000));
        String[][] lines = (String[][]) ((Object[]) phone.get("GameDisplay", "resultPanel"))[21];
        assertTrue("score on the results " + lines[4][0], lines[4][0].endsWith(" " + score));

        Phone.sleep(300);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("next: the level list", phone.awaitSlot(16, 5000));
        rows = rows();
        assertTrue("the best score is kept: " + rows[0], rows[0].startsWith("Level 1 ") && rows[0].endsWith(" " + score));
        assertEquals("level 2 is unlocked", "Level 2", rows[1]);
        assertEquals("Locked", rows[2]);
        assertEquals(1, phone.get("GameScreen", "unlockedLevel"));

        // Level 2, focused: out of energy, the race is lost with its message; retry starts it again.
        phone.press(Phone.FIRE);
        assertTrue("level 2 starts", phone.awaitSlot(34, 10000));
        assertEquals(1, phone.get("Widget", "level"));
        assertTrue(phone.await(() -> state() == 1 && i("ticks") - i("ticksMark") > 3000, 8000));
        phone.press(Phone.FIRE);
        assertTrue(phone.await(() -> state() == 2, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause", phone.awaitSlot(14, 3000));
        phone.setGameField("energy", 0);
        phone.press(Phone.FIRE);
        assertTrue(phone.awaitSlot(34, 3000));
        assertTrue("the lost race ends on the retry screen", phone.await(() -> state() == 103, 8000));
        Object[] dialog = (Object[]) phone.gameField("dialogSprites");
        assertEquals("the lose message", "Out of energy!", String.join(" ", ((String[][]) dialog[21])[0]));
        Object lost = phone.game();
        Phone.sleep(300);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("retry starts the level again", phone.await(() -> phone.game() != lost && state() == 1, 10000));
        assertNotSame(lost, phone.game());
        assertEquals(1, phone.get("Widget", "level"));
        assertEquals("a lost race keeps no best score", 0, ((int[][]) phone.get("GameScreen", "bestScores"))[0][1]);
    }

    /** The texts of the level list shown. */
    private String[] rows() {
        String[][] lines = (String[][]) ((Object[]) phone.script()[18])[21];
        String[] rows = new String[8];
        for (int n = 0; n < 8; n++) {
            rows[n] = String.join(" ", lines[n]);
        }
        return rows;
    }

    private int state() {
        return i("state");
    }

    /**
     * The dead zone of 5 px stops the player swinging across the target. For example, dx = 10
     * gives '6', which steers right, and dx = -3 gives 0.
     */
    private static int steer(int dx) {
        return dx > 5 ? '6' : dx < -5 ? '4' : 0;
    }

    /**
     * The named field must hold an Integer, because the cast and its unboxing fail otherwise.
     */
    private int i(String name) {
        return (Integer) phone.gameField(name);
    }
}
