/*
 * Runs one session of the downhill game. setState is called with rising step numbers to build the
 * world and preload animations, getOption advances the simulation in fixed 33 ms frames and
 * returns a next-screen code, and paint draws the track, objects, racers and HUD from the same
 * fields. The player and, in mode 5, a computer opponent are 8.8 fixed-point bodies moved by keys,
 * gravity, drag, a depth-based slope term, wind zones and collisions with recycled trap, hazard
 * and block slots plus one finish marker. A numeric state drives everything: 0 to 15 are intro,
 * play and failure states, 17 pauses for tutorial text, and 100 to 104 are restart, result and
 * ending panels whose soft keys placeSoftKeys sets. Static progress fields outlive a session, and
 * show drops the world and the animation cache so the next setState(1) starts fresh.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Main play screen. Runs the player and, when mode is 5, a computer-driven opponent down a
 * vertical track. Both are kept in 8.8 fixed point and advanced in fixed 33 ms frames.
 */
public final class GameScreen extends Widget implements Screen {
	/**
	 * accel is added to the player's velY each frame as accel * 33 >> 8, so the value 2816 set in
	 * setState(1) adds 363 per frame.
	 */
	private static int accel;
	private static int moveStep;
	/**
	 * On each frame a side key is held, brake grows by gravityStep up to brakeMax and is taken off
	 * velY, so with 128 and 170 steering costs 128 on the first frame and 170 on every later one.
	 */
	private static int gravityStep;
	private static int brakeMax;
	private StringBuffer scoreText = new StringBuffer();
	/**
	 * gravityCar, sideStep, sideBrakeStep and sideBrakeMax are the opponent's counterparts of
	 * accel, moveStep, gravityStep and brakeMax, chosen from difficulty in setState(1).
	 */
	private static int gravityCar;
	private static int sideStep;
	private static int sideBrakeStep;
	private static int sideBrakeMax;
	/**
	 * Both are loaded by setState(2): readyText is drawn once the countdown has run three seconds,
	 * failText on the ending panel of state 104.
	 */
	private String readyText;
	private String failText;
	private static int layerIndex;
	/**
	 * The player's row in GameDisplay.highScoreTimes.
	 */
	public static int playerRank = GameDisplay.highScoreTimes.length - 1;
	/**
	 * Rewritten as two-digit minutes:seconds:hundredths whenever the endless result panel of state
	 * 101 is painted.
	 */
	public static String timeText = "00:00:00";
	/**
	 * Raised in state 102 when a level is finished; unlockedLevel takes the new clearedCount while
	 * it is below 16.
	 */
	public static int clearedCount;
	public static int unlockedLevel;
	/**
	 * Indexed by level / 8, so levels 0 to 7 share slot 0 and levels 8 to 15 share slot 1.
	 */
	public static int[] levelClears = new int[5];
	/**
	 * Tutorial texts indexed by phase; the fourteen entries cover phases 0 to 13.
	 */
	private String[] dialogLines;
	/** Blink period of the tutorial text. */
	private static final int blinkPeriod = GameDisplay.frameLimit;
	/**
	 * Sum of the delta values given to getOption; drawTutorial blinks the tutorial text from it.
	 */
	private int tickCounter;
	private StringBuffer energyText = new StringBuffer();
	private StringBuffer distanceText = new StringBuffer();
	private StringBuffer remainingText = new StringBuffer();
	private int frameTicks;
	/** Current tutorial step. */
	public static int phase;
	/**
	 * Set when a tutorial phase finishes; the end of the same frame moves phase on by one and
	 * rewraps its text.
	 */
	private boolean phaseChanged;
	/**
	 * Index 0 holds the trap count, 1 the hazard count and 4 the block count; the update and paint
	 * loops run to these counts.
	 */
	private int[] objectCounts = new int[10];
	private Random rng;
	private String[] lines;
	/** Player position and velocity in 8.8 fixed point. */
	private int posX;
	private int posY;
	private int velX;
	private int velY;
	private int brake;
	/** Distance left to the bottom of the track. */
	private int heightLeft;
	private AnimationData groundTile;
	private AnimationData cloudTile;
	private AnimationData hillTile;
	private AnimationData leftArrow;
	private AnimationData rightArrow;
	private AnimationData sideSprite;
	private AnimationData warnSprite;
	private AnimationData alarmSprite;
	private AnimationData scoreSprite;
	private AnimationData timeSprite;
	private AnimationData ghostScoreSprite;
	private AnimationData signSprite;
	/**
	 * True while the player's depth lies inside the level's first or second GameDisplay.windZones
	 * band; the first pushes the player left and the second pushes right.
	 */
	private static boolean rightZone;
	private static boolean leftZone;
	/** Opponent position and velocity in 8.8 fixed point. */
	private int ghostX;
	private int ghostY;
	private int ghostVelX;
	private int ghostVelY;
	/**
	 * Best race score per level, indexed [level / 8][level % 8].
	 */
	public static int[][] bestScores = new int[2][8];
	private int scrollLimit;
	/**
	 * Depth where the scenery's ground tiles end: worldHeight - 500 in endless mode, half the
	 * world minus 150 otherwise.
	 */
	private int goalY;
	private int goalOffset;
	/**
	 * Energy lost per hundredth of the world height the camera scrolls, and per second of waiting
	 * at the race start.
	 */
	private int damageStep;
	/**
	 * Energy gained per trap collected in the race; endless mode gives a fixed 5.
	 */
	private int coinValue;
	public static int difficulty = 0;
	private static int hazardW;
	private static int hazardH;
	private int elapsedMs;
	/**
	 * Phase written to finishLine[3] once a racer touches it; both the touch check and paint skip
	 * a finish whose phase equals this value.
	 */
	private static int finishTag = 1;
	private static int energy;
	/**
	 * Milliseconds spent in the outer tilt band of a wind zone; reaching
	 * GameDisplay.stayLimits[level] ends the run.
	 */
	private static int stayTicks;
	/**
	 * Percent widths for the tilt bands, looked up per group of eight levels.
	 */
	private static int tiltLimit;
	private static int tiltSpan;
	/** Object slots: [x, y, dy, phase, stamp, sprite id]. */
	private int[][] traps;
	private int trapHits;
	private int ghostHits;
	private int trapW;
	private int trapH;
	private int trapOffX;
	private int trapOffY;
	/**
	 * Same six-field slot layout as traps.
	 */
	private int[][] hazards;
	private int hazardHits;
	private int score;
	/**
	 * Set when the player touches the finish; it decides whether reaching the bottom wins (state
	 * 14) or crashes (state 13).
	 */
	private boolean reachedGoal;
	private boolean reachedGoalSide;
	/**
	 * Each flag makes paint show one hint animation near the bottom of the screen.
	 */
	private boolean showWarnA;
	private boolean showWarnB;
	private boolean showWarnC;
	/**
	 * Tick of the last restart; the hint animations are played from it.
	 */
	private int startTick;
	private Object[] fontImages;
	private Object[] fontSet;
	private Object[] textFont;
	/**
	 * Block slots; field 2 holds a vertical drift in pixels per frame.
	 */
	private int[][] blocks;
	/**
	 * One slot in the same layout for the finish marker; only modes other than 4 build and read
	 * it.
	 */
	private int[] finishLine;
	private int blockOffX;
	private int blockOffY;
	private int blockW;
	private int blockH;
	private int finishW;
	private int finishH;
	/**
	 * Animation ids indexed [layer][pose][variant], layer 0 for the player and layer 1 for the
	 * opponent; pose 0 is straight, 16 and 17 steer left and right, and paint picks the rest by
	 * state.
	 */
	private int[][][] poseSprites = {{{1114115}, {1114113}, {1245186}, {1245188}, {1048576}, {1310723}, {983047}, {917506},
			{1114117}, {983041}, {1114114}, {1179651}, {-1}, {1310725}, {-1}, {851970}, {786433}, {720898}},
			{{1310726}, {983043}, {917508}, {1048577}, {1310724}, {786434}, {917507}, {1245189}, {655373}, {1179653},
			{1245187}, {917504}, {-1}, {983040}, {-1}, {983050}, {983042}, {983044}}};
	private static int[] scoreTotals = new int[2];
	public static boolean playing;
	/**
	 * Set when the racers first touch; from then on a near overlap sends the opponent into state
	 * 9.
	 */
	private boolean ghostContact;
	/**
	 * Top and bottom colours of the background gradient, copied from the level's row of
	 * GameDisplay.colorTable.
	 */
	private int[] bgColors = new int[2];
	/**
	 * Copied from GameDisplay.gameMode when loading starts. 5 is the race with the opponent and
	 * tutorials, 4 is the endless run, and -1 means no load has happened yet.
	 */
	private static int mode = -1;
	/**
	 * Camera depth in hundredths of the world height at the previous frame; -1 makes the first
	 * frame charge no energy.
	 */
	private int lastRow;
	/**
	 * True on frames where the hold key drives the player straight down; state 11 ends on the
	 * first frame it is false.
	 */
	private boolean skidding = false;
	/**
	 * Milliseconds the hold key has been kept in state 3; past 200 the player switches to state
	 * 11.
	 */
	private int jumpHold;
	private int tutorialTimer;
	/**
	 * True while a tutorial phase is in progress; drawTutorial runs only then.
	 */
	private boolean stageActive;
	private boolean leftPress;
	private boolean rightPress;
	/**
	 * Set when fire dismisses tutorial state 17; the active phase consumes it to finish.
	 */
	private boolean clearPending;
	private boolean boostDone;
	/**
	 * Set by paint while a racer has reached the goal; used to advance the tutorial once that
	 * condition clears.
	 */
	private boolean wasBlocked;
	private int drainTimer;
	/**
	 * Distance the camera keeps above the player while it eases back after states 7, 11 or 15.
	 */
	private int cameraRise;
	private boolean climbing;
	/**
	 * Falls by 100 on each paint and wraps inside 0 to 2900; text and warnings blink from it.
	 */
	private int blinkMs = 3000;
	private Object[] dialogSprites;
	/**
	 * True inside the last 500 px of each 5000 px stretch of depth; the race HUD then shows the
	 * rounded distance left.
	 */
	private boolean nearBump;
	/**
	 * Time the opponent has spent on screen in an ordinary state; over ten seconds it is forced to
	 * rush.
	 */
	private int idleMs;
	/**
	 * Counts toward the once-a-second race score comparison.
	 */
	private int scoreTimer;

	/**
	 * fontImages draws the HUD numbers, textFont the tutorial lines and fontSet the ready and
	 * distance text; nothing else is built until setState(1).
	 */
	public GameScreen(Object[] fontImages, Object[] textFont, Object[] fontSet) {
		this.fontImages = fontImages;
		this.textFont = textFont;
		this.fontSet = fontSet;
		loaded = false;
	}

	/**
	 * Reports 100 until setState(1) has built the world, then 0.
	 */
	public final int getState() {
		if (!loaded) {
			return 100;
		}
		return 0;
	}

	/**
	 * Clears the shared dialog table to one item and sets its header from text 8, before a failure
	 * message is added to it.
	 */
	private void resetDialog() {
		AnimationData.initTable(dialogSprites, 1, 1, 3);
		AnimationData.setHeader(dialogSprites, GameDisplay.getText(8), null, 3);
	}

	/**
	 * One stage of incremental loading, called with increasing step numbers. Steps without a case
	 * of their own go to the animation cache's preloadPercent. Step 1 does the actual world setup
	 * only once per load, guarded by loaded, and leaves the screen in state 99 so that update can
	 * place the player.
	 */
	public final void setState(int step) {
		switch (step) {
			case 1:
				if (!loaded) {
					// The mode is fixed here for the whole session; later steps 52, 55 and 60 read
					// it.
					mode = GameDisplay.gameMode;
					changeState(1);
					rng = new Random();
					// Starts 20 px down (5120 >> 8); worldWidth may still be the previous
					// session's value here, which is why getOption recentres posX when it leaves
					// state 99.
					posX = worldWidth << 7;
					posY = 5120;
					hazardHits = 0;
					energy = 100;
					stayTicks = 0;
					reachedGoal = false;
					reachedGoalSide = false;
					wasBlocked = false;
					phaseChanged = false;
					idleMs = 0;
					cameraRise = screenHeight >> 1;
					climbing = false;
					lastRow = -1;
					if (mode == 5) {
						ghostX = worldWidth << 7;
						ghostY = 5120;
					}
					if (mode == 5) {
						ghostContact = false;
						score = 0;
						// The race track is one screen wide, its length comes from
						// GameDisplay.levelLengths and its object counts from the level's
						// stageTable row.
						worldWidth = screenWidth;
						System.out.println(new StringBuffer().append("Level NO :").append(level).toString());
						worldHeight = GameDisplay.levelLengths[level];
						scrollLimit = worldHeight / 10;
						objectCounts[0] = GameDisplay.stageTable[level][0];
						objectCounts[1] = GameDisplay.stageTable[level][1];
						objectCounts[4] = GameDisplay.stageTable[level][4];
						buildHazards(GameDisplay.stageTable[level][1]);
						buildBlocks(GameDisplay.stageTable[level][4]);
						AnimationData finishSprite = getSprite(917509);
						finishSprite.seekTo(0);
						finishW = finishSprite.getCollisionBox()[2];
						finishH = finishSprite.getCollisionBox()[3];
						if (finishLine == null) {
							finishLine = new int[6];
						}
						// The finish sits in the middle half of the screen width, 1500 px above
						// the track bottom; with screenWidth 240 its x lies in 60 to 179.
						finishLine[0] = randomBetween(screenWidth >> 2, screenWidth - (screenWidth >> 2));
						finishLine[1] = worldHeight - 1500;
						finishLine[5] = 917509;
						setStamp(finishLine, 0);
						// Pushing the stamp up to one animation length into the future staggers
						// the marker's animation, since elapsed reads 0 until ticks catches up.
						finishLine[4] = finishLine[4] + randomBelow(finishSprite.getDuration());
					} else {
						// Endless mode picks a random level in 0 to 15 for colours and tuning and
						// starts with a 100000 px world, which getOption doubles as the player
						// nears its end.
						level = randomBelow(15);
						worldWidth = screenWidth;
						worldHeight = 100000;
						scrollLimit = worldHeight / 10;
						scrollLimit *= 9;
						scrollLimit /= 10;
						objectCounts[0] = 1;
						objectCounts[1] = 2;
						objectCounts[4] = 2;
						buildHazards(2);
						buildBlocks(2);
					}
					// The scenery tiles are created once and kept across sessions.
					if (groundTile == null) {
						groundTile = new AnimationData(1245185);
					}
					if (cloudTile == null) {
						cloudTile = new AnimationData(1179650);
					}
					if (hillTile == null) {
						hillTile = new AnimationData(1179654);
					}
					if (sideSprite == null) {
						sideSprite = getSprite(1179648);
					}
					if (mode == 5) {
						alarmSprite = getSprite(786438);
						ghostScoreSprite = new AnimationData(1310729);
					} else {
						timeSprite = new AnimationData(1310728);
					}
					scoreSprite = new AnimationData(1310727);
					leftArrow = getSprite(851968);
					rightArrow = getSprite(983048);
					warnSprite = getSprite(1114116);
					if (signSprite == null) {
						signSprite = new AnimationData(983045);
					}
					// Everything below is per level, so the endless mode's random level above must
					// be chosen first.
					bgColors[0] = GameDisplay.colorTable[level][0];
					bgColors[1] = GameDisplay.colorTable[level][1];
					if (mode == 4) {
						goalY = worldHeight - 500;
					} else {
						goalY = (worldHeight >> 1) - 150;
					}
					// goalOffset aligns the tile rows to goalY; for example goalY 24850 with 100
					// px tiles gives 50.
					goalOffset = goalY % groundTile.getHeight();
					damageStep = GameDisplay.damageSteps[level];
					coinValue = GameDisplay.coinValues[level];
					tiltLimit = GameDisplay.tiltLimits[level / 8];
					tiltSpan = GameDisplay.tiltSpans[level / 8];
					accel = 2816;
					moveStep = 768;
					gravityStep = 128;
					brakeMax = 170;
					// Difficulty 2 gives the opponent a stronger pull (2816 against 2304) but
					// smaller side steps (768 against 1280).
					gravityCar = difficulty == 2 ? 2816 : 2304;
					sideStep = difficulty == 2 ? 768 : 1280;
					sideBrakeStep = difficulty == 2 ? 128 : 85;
					sideBrakeMax = difficulty == 2 ? 170 : 85;
					// Only race levels 0, 1 and 2 run tutorials, starting at phases 0, 5 and 11.
					if (mode == 5) {
						if (level == 0) {
							stageActive = false;
							phase = 0;
						}
						if (level == 1) {
							stageActive = false;
							phase = 5;
						}
						if (level == 2) {
							stageActive = false;
							leftZone = false;
							rightZone = false;
							phase = 11;
						}
					}
					// The camera starts 5000 px down, clamped so it never shows past the world
					// edges.
					scrollX = (worldWidth >> 1) - (screenWidth >> 1);
					scrollY = 5000;
					scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
					scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
					tickCounter = 0;
					frameTicks = 0;
					changeState(99);
					stateChanged = true;
					loaded = true;
					return;
				}
				break;
			case 2:
				{
					readyText = GameDisplay.getText(44);
					GameDisplay.getText(43);
					failText = GameDisplay.getText(45);
					// Fourteen tutorial lines, looked up by phase number; the same text id may
					// appear for more than one phase.
					dialogLines = new String[]{GameDisplay.getText(113), GameDisplay.getText(112), GameDisplay.getText(103),
							GameDisplay.getText(104), GameDisplay.getText(106), GameDisplay.getText(107), GameDisplay.getText(110),
							GameDisplay.getText(105), GameDisplay.getText(108), GameDisplay.getText(109), GameDisplay.getText(106),
							GameDisplay.getText(111), GameDisplay.getText(111), GameDisplay.getText(106)};
					// Allocates the dialog table used for failure and ending messages.
					Object[] sprites = new Object[28];
					AnimationData.allocateStateArrays(sprites);
					dialogSprites = sprites;
					AnimationData.initTable(dialogSprites, 1, 1, 3);
					return;
				}
			case 16:
				return;
			case 21:
				return;
			case 31:
				// These steps preload animation ids into the shared cache before play. The lists
				// must include every id that the update and paint code later fetch with
				// acquireEntry or getEntry.
				AnimationData.appendIndices(AnimationData.obtainEmptyCache(),
						new int[]{720899, 786437, 1179649, 786435, 917505});
				return;
			case 47:
				AnimationData.appendIndices(AnimationData.obtainEmptyCache(),
						new int[]{1245184, 720897, 786436, 786432, 655372, 983046, 917509, 851968, 983048, 1114116,
						786438, 983045});
				return;
			case 50:
				AnimationData.appendIndices(AnimationData.obtainEmptyCache(),
						new int[]{1114115, 1114113, 1245186, 1245188, 1048576, 1310723, 983047, 917506, 1114117, 983041,
						1114114, 1179651, 1310725, 983049, 851970, 786433, 720898});
				return;
			case 52:
				if (mode == 5) {
					AnimationData.appendIndices(AnimationData.obtainEmptyCache(),
							new int[]{1310726, 983043, 917508, 1048577, 1310724, 786434, 917507, 1245189, 655373,
							1179653, 1245187, 917504, 983040, 851972, 983050, 983042, 983044});
					return;
				}
				break;
			case 55:
				// The race uses the level's trap count, endless mode a single trap.
				buildTraps(mode == 5 ? GameDisplay.stageTable[level][0] : 1);
				return;
			case 58:
				return;
			case 60:
				{
					// Rewinds some cached pose animations to frame 0; the opponent's only in the
					// race, and the last one depends on whether the goal was reached.
					AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 1245186).reset(0);
					if (mode == 5) {
						AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 917508).reset(0);
					}
					AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 1048576).reset(0);
					if (mode == 5) {
						AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 1310724).reset(0);
					}
					if (mode == 5) {
						if (reachedGoal) {
							AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 1245188).reset(0);
							return;
						}
						AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 1048577).reset(0);
					}
					return;
				}
			case 61:
				// Ends preloading: loads what is still pending and drops the list, while the
				// sprites that step 1 keeps stay in the cache.
				AnimationData.preloadPercent(AnimationData.obtainEmptyCache(), 100);
				return;
			default:
				AnimationData.preloadPercent(AnimationData.obtainEmptyCache(), step);
				break;
		}
	}

	/**
	 * Keeps the higher of the stored and current race score, and never stores a negative one.
	 */
	private void recordBest() {
		if (bestScores[level / 8][level % 8] == 0 || bestScores[level / 8][level % 8] < score) {
			bestScores[level / 8][level % 8] = score < 0 ? 0 : score;
		}
	}

	/**
	 * Sums one row of eight best scores into scoreTotals[row]; a row covers the levels level / 8
	 * selects.
	 */
	public static void accumulateScores(int row) {
		scoreTotals[row] = 0;
		for (int n = 0; n < 8; n++) {
			scoreTotals[row] += bestScores[row][n];
		}
	}

	/**
	 * Runs as many fixed 33 ms frames as nextFrame allows; each frame applies the camera, the
	 * scroll energy charge, tutorial logic, player physics, object collisions, opponent AI and
	 * state exits, in that order. Returns -1 to stay on this screen, 1 for soft key 9, or the
	 * screen code chosen by a result or failure state, which also ends the frame loop early.
	 */
	public final int getOption(int delta) {
		// playing is false only in the restart, result and fail panels.
		if (state != 100 && state != 103 && state != 101 && state != 102) {
			playing = true;
		} else {
			playing = false;
		}
		int result = -1;
		tickCounter += delta;
		// Masking keeps frameTicks within 28 bits so it never turns negative.
		frameTicks &= 0xfffffff;
		// A latched 0x20 that is already in keys is dropped here, so it lasts at most one call.
		if ((keys & 0x20) != 0) {
			keyLatch &= ~0x20;
		}
		if (energy > 100) {
			energy = 100;
		}
		// The ids tested here are the ones placeSoftKeys passes to GameDisplay.selectSlot: 9
		// returns 1 at once, 50, 53, 14 and 2 latch 0x20, and 7 and 55 latch 0x40.
		if (this.lastKey != -1) {
			int key = this.lastKey;
			reset();
			if (key == 9) {
				return 1;
			}
			if (key != 50 && key != 53 && key != 14 && key != 2) {
				if (key == 7 || key == 55) {
					keyLatch |= 0x40;
				}
			} else {
				keyLatch |= 0x20;
			}
		}
		if (GameDisplay.resultPanel != null) {
			AnimationData.advanceScroll(GameDisplay.resultPanel, delta);
		}
		AnimationData.advanceScroll(dialogSprites, delta);
		addTime(delta);
		// State 99 is left by setState(1). On the first update the player is centred and the
		// countdown state 1 begins, for the opponent too in the race.
		if (state == 99) {
			posX = worldWidth / 2 << 8;
			changeState(1);
			if (mode == 5) {
				setGhostState(1);
			}
			stateChanged = true;
		}
		while (nextFrame()) {
			// ticks drives every slot stamp and animation time, so it must advance before objects
			// are stamped this frame.
			ticks += 33;
			steps += 33;
			// elapsedMs, the run time shown in endless mode, counts only in play states 2 to 12
			// and restarts at 0 during the countdown.
			switch (state) {
				case 1:
					elapsedMs = 0;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					elapsedMs += 33;
					break;
				default:
					break;
			}
			// keys is snapshotted from the latch once per frame, so every check in this frame sees
			// the same bits.
			keys = keyLatch;
			updateKeys();
			// camera
			switch (state) {
				// In state 0 the camera climbs 30 px a frame; the loop's last check restarts once
				// it reaches the player's usual view.
				case 0:
					scrollY -= 30;
					break;
				// On the finish the camera centres the player in both directions.
				case 12:
					scrollX = (posX >> 8) - (screenWidth >> 1);
					scrollY = (posY >> 8) - (screenHeight >> 1);
					scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
					scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
					break;
				// In state 15 cameraRise grows each frame, so the player sinks down the screen
				// until it leaves the bottom and state 103 follows.
				case 15:
					climbing = true;
					scrollX = (posX >> 8) - (screenWidth >> 1);
					scrollY = (posY >> 8) - screenHeight / 4 - cameraRise;
					cameraRise++;
					scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
					scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
					break;
				case 17:
				case 100:
					break;
				default:
					// Outside states 7 and 11 the player is kept a quarter screen below the top
					// edge; after a climb the offset shrinks by 1 px a frame, from a third back to
					// a quarter.
					scrollX = (posX >> 8) - (screenWidth >> 1);
					if (state != 11 && state != 7) {
						if (climbing && scrollY < (posY >> 8) - screenHeight / 4) {
							scrollY = (posY >> 8) - cameraRise;
							cameraRise--;
							scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
							scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
							break;
						}
						climbing = false;
						scrollY = (posY >> 8) - screenHeight / 4;
						cameraRise = screenHeight / 4;
						scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
						scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
						break;
					}
					// In states 7 and 11 the camera lags 1 px per frame until the player sits a
					// third of the screen down, then follows at that offset.
					climbing = true;
					cameraRise = screenHeight / 3;
					if (scrollY > (posY >> 8) - screenHeight / 3) {
						scrollY--;
						scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
						scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
						break;
					}
					scrollY = (posY >> 8) - screenHeight / 3;
					scrollX = GameDisplay.clamp(scrollX, worldWidth - screenWidth);
					scrollY = GameDisplay.clamp(scrollY, worldHeight - screenHeight);
					break;
			}
			// The race charges damageStep for each hundredth of the world the camera passes before
			// the finish. With worldHeight 60000 a row is 600 px, so scrolling from 1190 to 1210
			// moves from row 1 to row 2 and costs one damageStep.
			if (mode == 5 && state != 12 && state != 17 && scrollY / (worldHeight / 100) - lastRow > 0 && lastRow != -1
					&& posY >> 8 < finishLine[1]) {
				energy -= damageStep * (scrollY / (worldHeight / 100) - lastRow);
			}
			lastRow = scrollY / (worldHeight / 100);
			switch (state) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if (state != 17) {
						if (state != 0 && state != 104) {
							if ((posY >> 8) % 5000 > 4500 && (posY >> 8) % 5000 < 5000) {
								nearBump = true;
							} else {
								nearBump = false;
							}
							if (energy <= 20) {
								warnSprite.advanceBy(33);
							}
							if (mode == 5 && posY >> 8 > finishLine[1] - 3000 && posY >> 8 < finishLine[1]) {
								alarmSprite.advanceBy(33);
							}
							// heightLeft feeds the remaining-distance HUD in the race.
							heightLeft = worldHeight - (posY >> 8);
							// tutorial steps
							if (level < 3 && mode == 5) {
								if (level == 0) {
									if (phase == 0) {
										tutorialTimer += 33;
										// Phase 0 finishes after both left and right have been
										// pressed, or after GameDisplay.tutorialTimeout.
										if (state == 2 && !stageActive) {
											stageActive = true;
											showWarnA = true;
											tutorialTimer = 0;
										}
										if (stageActive) {
											if (leftPress && rightPress) {
												stageActive = false;
												phaseChanged = true;
												tutorialTimer = 0;
												showWarnA = false;
											} else if (tutorialTimer > GameDisplay.tutorialTimeout) {
												stageActive = false;
												phaseChanged = true;
												showWarnA = false;
												tutorialTimer = 0;
											}
										}
									}
									// Phase 1 pauses with hint C at 10% of the depth; boostDone is
									// set by holding the hold key for four seconds in that phase.
									if (phase == 1) {
										tutorialTimer += 33;
										if (posY >> 8 > worldHeight * 10 / 100 && !boostDone && !stageActive) {
											stageActive = true;
											showWarnC = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											stageActive = false;
											phaseChanged = true;
											showWarnC = false;
											clearPending = false;
										}
									}
									// Phase 2 pauses at 15% of the depth and finishes when fire
									// dismisses the pause.
									if (phase == 2) {
										tutorialTimer += 33;
										if (posY >> 8 > worldHeight * 15 / 100 && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												stageActive = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
											tutorialTimer = 0;
										}
									}
									// Phase 3 pauses after GameDisplay.tutorialTimeout has passed.
									if (phase == 3) {
										tutorialTimer += 33;
										if (tutorialTimer > GameDisplay.tutorialTimeout && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
								} else if (level == 1 && phase > 4) {
									if (phase == 5) {
										tutorialTimer += 33;
										if (posY >> 8 > (worldHeight << 1) / 100 && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
									if (phase == 6) {
										tutorialTimer += 33;
										if (posY >> 8 > worldHeight * 5 / 100 && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
									if (phase == 7) {
										tutorialTimer += 33;
										if (posY >> 8 > worldHeight * 30 / 100 && !stageActive) {
											stageActive = true;
											showWarnB = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
											showWarnB = false;
										}
									}
									if (phase == 8) {
										tutorialTimer += 33;
										if (posY >> 8 > worldHeight * 45 / 100 && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
									if (phase == 9) {
										tutorialTimer += 33;
										if (posY >> 8 > worldHeight * 55 / 100 && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
								} else if (level == 2 && phase >= 10) {
									if (phase == 11) {
										tutorialTimer += 33;
										if (leftZone && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
									if (phase == 12) {
										tutorialTimer += 33;
										if (rightZone && !stageActive) {
											stageActive = true;
											tutorialTimer = 0;
											if (state != 17) {
												stateChanged = true;
												changeState(17);
											}
										}
										if (stageActive && clearPending) {
											clearPending = false;
											stageActive = false;
											phaseChanged = true;
										}
									}
								}
								// Hints are hidden in the finish, crash, end and failure states.
								if (state >= 12 && state <= 16) {
									showWarnC = false;
									showWarnB = false;
									showWarnA = false;
								}
							}
							// Running out of energy or staying too long in the outer tilt band
							// ends the run: endless mode goes to state 14, the race to failure
							// state 15 with text 96 for no energy or 98 for the tilt.
							if (energy <= 0 || stayTicks > GameDisplay.stayLimits[level]) {
								GameDisplay.resultPanel = null;
								if (mode == 4) {
									energy = 0;
									changeState(14);
								} else {
									if (energy <= 0) {
										energy = 0;
										resetDialog();
										AnimationData.setItem(dialogSprites, 0, 1, GameDisplay.getText(96), -1);
										AnimationData.applyStyle(dialogSprites, 4);
									} else {
										resetDialog();
										AnimationData.setItem(dialogSprites, 0, 1, GameDisplay.getText(98), -1);
										AnimationData.applyStyle(dialogSprites, 4);
									}
									changeState(15);
								}
								stateChanged = true;
							}
							// Each windZones row holds start and length for the left band, then
							// start and length for the right band.
							if (posY >> 8 > GameDisplay.windZones[level][0]
									&& posY >> 8 < GameDisplay.windZones[level][0] + GameDisplay.windZones[level][1]) {
								leftZone = true;
							} else {
								leftZone = false;
							}
							if (posY >> 8 > GameDisplay.windZones[level][2]
									&& posY >> 8 < GameDisplay.windZones[level][2] + GameDisplay.windZones[level][3]) {
								rightZone = true;
							} else {
								rightZone = false;
							}
							// Hazard hits and boosts last one second, the two scoring states two
							// seconds, before returning to state 3.
							if ((state == 7 || state == 4) && getStateTime() > 1000) {
								changeState(3);
							}
							if (state == 8 && getStateTime() > 2000) {
								changeState(3);
							}
							if (state == 9 && getStateTime() > 2000) {
								changeState(3);
							}
							// State 15 ends once the player's centre is below the bottom edge of
							// the screen.
							if (state == 15 && (posY >> 8) + offsetY + 12 - scrollY > screenHeight) {
								stateChanged = true;
								changeState(103);
							}
							// Velocity times 33 ms, shifted back by 8, gives the position change;
							// velY 2560 moves posY by 330, about 1.3 px.
							posX += velX * 33 >> 8;
							posY += velY * 33 >> 8;
							// The countdown holds the player centred; after three seconds the fire
							// bit starts the run, and until then the race drains damageStep every
							// second.
							if (state == 1) {
								posX = worldWidth / 2 << 8;
								if (getStateTime() > 3000) {
									if ((keys & 0x10) != 0) {
										showWarnB = false;
										changeState(2);
									}
									if (mode == 5) {
										drainTimer += 33;
										if (drainTimer > 1000) {
											drainTimer = 0;
											energy -= damageStep;
										}
									}
								}
							} else if (state == 2 && getStateTime() > 1900) {
								changeState(3);
							}
							// Steering and physics run in every moving state; states 1, 13, 14 and
							// 17 are left out.
							if (state == 11 || state == 7 || state == 8 || state == 9 || state == 6 || state == 5
									|| state == 3 || state == 4 || state == 2 || state == 12 || state == 15) {
								// A wind zone pushes by half a side step per frame and plays its
								// arrow.
								if (leftZone) {
									leftArrow.advanceBy(33);
									velX -= moveStep >> 1;
								} else if (rightZone) {
									rightArrow.advanceBy(33);
									velX += moveStep >> 1;
								}
								// Key steering is skipped while the racers touch; the opponent
								// code moves both of them then.
								if (!touchingGhost()) {
									// Holding key bit 8 while falling with over 20 energy drives
									// straight down; after 200 ms in state 3 it becomes state 11
									// with an extra push.
									if (energy > 20 && velY > 0 && (state == 3 || state == 11) && !leftZone && !rightZone
											&& (keys & 8) != 0) {
										if (state != 11) {
											jumpHold += 33;
											if (jumpHold > 200) {
												jumpHold = 0;
												changeState(11);
												velY += moveStep;
											}
										}
										tutorialTimer += 33;
										if (stageActive && phase == 1 && tutorialTimer > 4000) {
											boostDone = true;
											tutorialTimer = 0;
										}
										skidding = true;
										velY += moveStep;
										velX = 0;
										brake = 0;
									} else {
										skidding = false;
										// A side key adds or takes moveStep from velX and builds
										// up brake; the tutorial's phase 0 records which sides
										// were pressed.
										if ((keys & 1) != 0) {
											if (stageActive && phase <= 0) {
												leftPress = true;
											}
											jumpHold = 0;
											velX -= moveStep;
											brake = Math.min(brake + gravityStep, brakeMax);
										} else if ((keys & 2) != 0) {
											if (stageActive && phase <= 0) {
												rightPress = true;
											}
											jumpHold = 0;
											velX += moveStep;
											brake = Math.min(brake + gravityStep, brakeMax);
										} else {
											jumpHold = 0;
											brake = 0;
										}
									}
								}
								// State 11 lasts only while the hold key keeps skidding true.
								if (state == 11 && !skidding) {
									changeState(3);
								}
								velY -= brake;
								int drag;
								// Drag is the percent of speed lost per second, applied per 33 ms:
								// with 250 and velY 2560 the loss is 2560 * 250 / 10 * 33 / 100 >>
								// 8 = 82.
								if (mode == 4) {
									drag = 220;
								} else {
									drag = 250;
									if (state == 12) {
										drag = 500;
									}
								}
								// Gravity is added before drag is taken off; 2816 adds 363 per
								// frame.
								velY += accel * 33 >> 8;
								velX -= velX * drag / 10 * 33 / 100 >> 8;
								velY -= velY * drag / 10 * 33 / 100 >> 8;
								// The slope term from GameDisplay.lerp uses the current depth
								// against worldHeight, with a limit of 200 in endless mode and 900
								// in the race.
								int slope;
								if (mode == 4) {
									slope = GameDisplay.lerp(0, 200, posY >> 8, worldHeight);
								} else {
									slope = GameDisplay.lerp(0, 900, posY >> 8, worldHeight);
								}
								velY += slope;
								// Hitting a side wall stops the sideways motion and clears that
								// side's latched key, so a held key does not keep pushing.
								if (posX < 0) {
									velX = 0;
									posX = 0;
									keyLatch &= ~1;
								}
								if ((posX >> 8) + 25 > worldWidth) {
									velX = 0;
									posX = worldWidth - 25 << 8;
									keyLatch &= ~2;
								}
								// The fire bit in state 3 while falling scores 150 if the opponent
								// is on screen (state 8), otherwise 100 (state 9), and always
								// costs 10 energy.
								if (!leftZone && !rightZone && prevState != 17 && state != 17 && (keys & 0x10) != 0
										&& state == 3 && velY > 0 && energy > 20) {
									if ((ghostY >> 8) + 12 - scrollY > 0 && (ghostY >> 8) + 12 - scrollY < screenHeight) {
										changeState(8);
										score += 150;
									} else {
										changeState(9);
										score += 100;
									}
									if (state != 5 && state != 6 && !leftZone && !rightZone) {
										energy -= 10;
									}
								}
								// The player box is 25 px; its bottom within 150 px of the world
								// end stops the run, as a win if the finish was touched, otherwise
								// a crash.
								int bottom = (posY >> 8) + 25;
								if (bottom > worldHeight - 150 && (state == 3 || state == 12 || state == 11 || state == 7
										|| state == 8 || state == 9)) {
									velY = 0;
									velX = 0;
									if (reachedGoal) {
										stateChanged = true;
										changeState(14);
									} else {
										stateChanged = true;
										changeState(13);
										initShake(20);
									}
								}
							}
							// A crash waits three seconds, then shows text 97 in the fail dialog.
							if (state == 13) {
								if (getStateTime() > 3000) {
									stateChanged = true;
									resetDialog();
									AnimationData.setItem(dialogSprites, 0, 1, GameDisplay.getText(97), -1);
									AnimationData.applyStyle(dialogSprites, 4);
									changeState(103);
								}
								velY = 0;
								velX = 0;
								brake = 0;
							} else if (state == 14) {
								if (mode == 4) {
									stateChanged = true;
									changeState(101);
								} else if (getStateTime() > 2000) {
									stateChanged = true;
									changeState(102);
								}
								velY = 0;
								velX = 0;
								brake = 0;
							}
							// Tilt bands apply only inside a wind zone. With worldWidth 240 the
							// track centre is 107; tiltLimit 40 gives an outer limit of 30 * 215 /
							// 100 = 64 px, and with tiltSpan 20 the inner limit is 43 px. Outside
							// 64 px sets state 5 and counts stayTicks (except in phase 11);
							// outside 43 px sets state 6.
							if (!leftZone && !rightZone || state == 17) {
								if (state == 6 || state == 5) {
									changeState(3);
								}
								stayTicks = 0;
							} else if (Math.abs((posX >> 8) - (worldWidth - 25) / 2)
									> (100 - tiltLimit >> 1) * (worldWidth - 25) / 100 && state != 7) {
								if (state != 5 && state != 7 && state != 8 && state != 9
										&& stayTicks < GameDisplay.stayLimits[level]) {
									changeState(5);
								}
								if (phase != 11) {
									stayTicks += 33;
								}
							} else if (Math.abs((posX >> 8) - (worldWidth - 25) / 2)
									> (100 - tiltLimit - tiltSpan >> 1) * (worldWidth - 25) / 100 && state != 7) {
								if (state != 6 && state == 3) {
									changeState(6);
								}
							} else if (state != 3 && state != 11 && state != 7) {
								changeState(3);
								stayTicks = 0;
							}
							// Endless mode doubles the world height once the player is within 4000
							// px of its end, so the run never reaches a bottom.
							if (posY >> 8 > worldHeight - 4000 && mode == 4) {
								worldHeight <<= 1;
								scrollLimit = worldHeight / 10;
								scrollLimit *= 9;
								scrollLimit /= 10;
								goalY = worldHeight - 500;
							}
							// Past the finish the player is pushed toward the right half and then
							// stops moving sideways.
							if (mode == 5 && state != 14 && state != 13 && finishLine[1] < posY >> 8) {
								if (posX >> 8 < screenWidth >> 1) {
									velX += moveStep << 1;
								} else {
									velX = 0;
								}
							}
						}
					}
					if (state != 15) {
						if (level < 3 && mode == 5) {
							// The phase advances at most once a frame, and lines is cleared so the
							// next phase's text is wrapped.
							if (phase >= 0 && phaseChanged) {
								phase++;
								tutorialTimer = 0;
								phaseChanged = false;
								lines = null;
							}
							if (lines == null) {
								lines = AnimationData.wrapText(dialogLines[phase], textFont, screenWidth - 4);
							}
						}
						// Collisions use whole-pixel corners and a 25 px box for both racers.
						int playerX = posX >> 8;
						int playerY = posY >> 8;
						int otherX = ghostX >> 8;
						int otherY = ghostY >> 8;
						int trapWidth = trapW;
						int trapHeight = trapH;
						for (int n = 0; n < objectCounts[0]; n++) {
							if (traps[n][1] != 0) {
								// A trap two screens above the camera respawns two to four screens
								// below it, at x from a quarter width to 1/16 short of the right
								// edge.
								if (traps[n][1] - scrollY < -(screenHeight << 1)) {
									traps[n][0] = randomBetween(screenWidth >> 2, screenWidth - (screenWidth >> 4));
									traps[n][1] = randomBetween(scrollY + (screenHeight << 1), scrollY + (screenHeight << 2));
									traps[n][5] = 786436;
									setStamp(traps[n], 0);
									// A spot within 50 px of another object parks the slot at y 1;
									// once that lies two screens above the camera, a later frame
									// respawns it again.
									if (overlapsAny(traps[n][0], traps[n][1])) {
										traps[n][1] = 1;
									}
									// In the race a trap that would land near or past the finish
									// gets y 0, which the checks and paint skip for the rest of
									// the session.
									if (mode == 5 && traps[n][1] > finishLine[1] - 50) {
										traps[n][1] = 0;
									}
								}
								// Phase 0 traps can be collected; the player cannot collect while
								// in state 11. Energy is capped at 100 and the race also scores 3.
								if (traps[n][3] == 0 && traps[n][1] != 0) {
									int left = traps[n][0] - (trapW >> 1);
									int top = traps[n][1] - (trapH >> 1);
									if (state != 11 && GameDisplay.overlaps(playerX, playerY, 25, 25, left, top, trapWidth,
											trapHeight)) {
										if (mode == 4) {
											energy += 5;
										} else {
											energy += coinValue;
										}
										if (energy > 100) {
											energy = 100;
										}
										trapHits++;
										if (mode == 5) {
											score += 3;
										}
										traps[n][5] = 786432;
										setStamp(traps[n], 1);
									}
									if (ghostState != 11 && mode == 5
											&& GameDisplay.overlaps(otherX, otherY, 25, 25, left, top, trapWidth, trapHeight)) {
										ghostHits++;
										traps[n][5] = 786432;
										setStamp(traps[n], 1);
									}
								} else if (traps[n][3] == 1) {
									AnimationData sprite = AnimationData.acquireEntry(AnimationData.obtainEmptyCache(),
											786432);
									sprite.seekTo(elapsed(traps[n]));
									if (GameDisplay.isLastFrame(sprite)) {
										traps[n][3] = 2;
									}
								}
							}
						}
						if (objectCounts[1] > 0) {
							int hazardWidth = hazardW;
							int hazardHeight = hazardH;
							for (int n = 0; n < objectCounts[1]; n++) {
								if (hazards[n][1] != 0) {
									// Hazards respawn relative to the player rather than the
									// camera: two screens above it, new depth one to eight screens
									// below it.
									if (hazards[n][1] < (posY >> 8) - (screenHeight << 1)) {
										hazards[n][0] = randomBetween(screenWidth >> 2, screenWidth - (screenWidth >> 4));
										hazards[n][1] = randomBetween((posY >> 8) + screenHeight,
												(posY >> 8) + (screenHeight << 3));
										hazards[n][5] = 1245184;
										setStamp(hazards[n], 0);
										if (overlapsAny(hazards[n][0], hazards[n][1])) {
											hazards[n][1] = 1;
										}
										if (mode == 5 && hazards[n][1] > finishLine[1] - 100) {
											hazards[n][1] = 0;
										}
									}
									// Hazards are ignored during the finish, boost, scoring and
									// tilt states.
									if (state != 12 && state != 10 && state != 7 && state != 8 && state != 9 && state != 5
											&& state != 6) {
										if (hazards[n][3] == 0 && hazards[n][1] != 0) {
											int left = hazards[n][0] - (hazardW >> 1);
											int top = hazards[n][1] - (hazardH >> 1);
											if (GameDisplay.overlaps(playerX, playerY, 25, 25, left, top, hazardWidth,
													hazardHeight)) {
												hazardHits++;
												AnimationData sprite = AnimationData.getEntry(
														AnimationData.obtainEmptyCache(), 1245184);
												// The frame is read from the cache entry for the
												// hazard id, so all hazards share it: from frame 15
												// on a touch hurts and bounces, before it the touch
												// boosts downward.
												if (sprite.getFrameIndex() >= 15) {
													if (mode == 5) {
														if (score < 3) {
															score = 0;
														} else {
															score -= 3;
														}
													} else {
														energy -= 10;
													}
													velY = -velY;
													changeState(4);
												} else {
													if (mode == 5) {
														score += 50;
													}
													// A boost adds 44000 to velY, about 22 px of
													// movement per frame, and twice that in state 11.
													if (state == 11) {
														velY += 88000;
													} else {
														velY += 44000;
													}
													changeState(7);
												}
												hazards[n][5] = 720897;
												setStamp(hazards[n], 1);
											}
											// The opponent gets the same hit-or-boost choice and
											// also uses up the hazard.
											if (mode == 5 && GameDisplay.overlaps(otherX, otherY, 25, 25, left, top,
													hazardWidth, hazardHeight)) {
												AnimationData sprite = AnimationData.getEntry(
														AnimationData.obtainEmptyCache(), 1245184);
												if (sprite.getFrameIndex() >= 15) {
													ghostVelY = -ghostVelY;
													setGhostState(4);
												} else {
													ghostVelY += 44000;
													setGhostState(7);
												}
												hazards[n][5] = 720897;
												setStamp(hazards[n], 1);
											}
										} else if (hazards[n][3] == 1) {
											AnimationData sprite = AnimationData.acquireEntry(
													AnimationData.obtainEmptyCache(), 720897);
											sprite.seekTo(elapsed(hazards[n]));
											if (GameDisplay.isLastFrame(sprite)) {
												hazards[n][3] = 2;
											}
										}
									}
								}
							}
						}
						// Blocks move by their own drift every frame, except while getCurrentState
						// returns 0, 1 or 100.
						if (GameDisplay.blocksEnabled && objectCounts[4] > 0) {
							if (getCurrentState() != 1 && getCurrentState() != 0 && getCurrentState() != 100) {
								for (int n = 0; n < objectCounts[4]; n++) {
									blocks[n][1] = blocks[n][1] + blocks[n][2];
								}
							}
							int blockWidth = blockW;
							int blockHeight = blockH;
							for (int n = 0; n < objectCounts[4]; n++) {
								// A block one screen above the camera respawns one to four screens
								// below the player with a new drift; in the race a block whose hit
								// animation has finished stays gone.
								if ((mode == 4 || blocks[n][3] != 2) && blocks[n][1] - scrollY < -screenHeight) {
									blocks[n][0] = randomBetween(blockW >> 1, screenWidth - (blockW >> 1));
									blocks[n][1] = randomBetween((posY >> 8) + screenHeight,
											(posY >> 8) + (screenHeight << 2));
									blocks[n][5] = 655372;
									// The minus binds before the shift, so 300 to 799 gives a
									// drift of -2 to -4 px per frame; for example -513 >> 8 is -3.
									blocks[n][2] = -randomBetween(300, 800) >> 8;
									setStamp(blocks[n], 0);
									if (mode == 5 && blocks[n][1] > finishLine[1] - 50) {
										blocks[n][1] = 0;
									}
								}
								if (state != 12 && state != 7 && state != 8 && state != 9 && state != 5) {
									// Blocks collide by their collision box offset, not centred on
									// their position like traps and hazards.
									int left = blocks[n][0] + blockOffX;
									int top = blocks[n][1] + blockOffY;
									if (blocks[n][3] == 0 && GameDisplay.overlaps(playerX, playerY, 25, 25, left, top,
											blockWidth, blockHeight)) {
										// A block deflects the player sideways by half its
										// downward speed, away from the block's centre, and halves
										// and reverses velY; with velY 2000 the player gets velX
										// -1000 and velY -1000.
										if (left + (blockWidth >> 1) > playerX + 12) {
											velX = -velY >> 1;
										} else {
											velX = velY >> 1;
										}
										if (mode == 5) {
											if (score < 3) {
												score = 0;
											} else {
												score -= 3;
											}
										} else {
											energy -= 5;
										}
										velY = -(velY >> 1);
										changeState(3);
										blocks[n][5] = 983046;
										setStamp(blocks[n], 1);
									} else if (blocks[n][3] == 1) {
										AnimationData sprite = AnimationData.acquireEntry(AnimationData.obtainEmptyCache(),
												983046);
										sprite.seekTo(elapsed(blocks[n]));
										if (GameDisplay.isLastFrame(sprite)) {
											blocks[n][3] = 2;
										}
									}
									// The opponent is deflected in the same way.
									if (mode == 5) {
										if (blocks[n][3] == 0 && GameDisplay.overlaps(otherX, otherY, 25, 25, left, top,
												blockWidth, blockHeight)) {
											if (left + (blockWidth >> 1) > otherX + 12) {
												ghostVelX = -ghostVelY >> 1;
											} else {
												ghostVelX = ghostVelY >> 1;
											}
											ghostVelY = -(ghostVelY >> 1);
											setGhostState(3);
											blocks[n][5] = 983046;
											setStamp(blocks[n], 1);
										}
									} else if (blocks[n][3] == 1) {
										AnimationData sprite = AnimationData.acquireEntry(AnimationData.obtainEmptyCache(),
												983046);
										sprite.seekTo(elapsed(blocks[n]));
										if (GameDisplay.isLastFrame(sprite)) {
											blocks[n][3] = 2;
										}
									}
								}
							}
						}
						// The first racer to touch the finish stamps it with finishTag, so the
						// second racer gets no reward.
						if (mode != 4) {
							int finishWidth = finishW;
							int finishHeight = finishH;
							if (finishLine[3] == 0) {
								int left = finishLine[0] - (finishW >> 1);
								int top = finishLine[1] - (finishH >> 1);
								if (GameDisplay.overlaps(playerX, playerY, 25, 25, left, top, finishWidth, finishHeight)
										&& finishLine[3] != finishTag) {
									velY = -velY >> 1;
									score += 200;
									changeState(12);
									setStamp(finishLine, finishTag);
									reachedGoal = true;
								}
								if (GameDisplay.overlaps(otherX, otherY, 25, 25, left, top, finishWidth, finishHeight)
										&& finishLine[3] != finishTag) {
									ghostVelY = -ghostVelY >> 1;
									setGhostState(12);
									setStamp(finishLine, finishTag);
									reachedGoalSide = true;
								}
							}
						}
						updateShake(33);
						// Once a second during normal race play, being further down than the
						// opponent scores 3; otherwise 2 is lost, never going below 0.
						if (mode == 5 && state > 2 && state != 12 && state != 14 && state != 15) {
							scoreTimer += 33;
							if (scoreTimer > 1000) {
								if (posY >> 8 > ghostY >> 8) {
									score += 3;
								} else if (score < 2) {
									score = 0;
								} else {
									score -= 2;
								}
								scoreTimer = 0;
							}
						}
					}
					break;
				default:
					break;
			}
			// opponent
			if (mode == 5) {
				// The opponent freezes during the intro, fail, result and tutorial pause states.
				if (state != 0 && state != 103 && state != 102 && state != 16 && state != 17) {
					switch (ghostState) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
							if (state != 17) {
								if (mode == 5) {
									// idleMs grows while the opponent is visible in an ordinary
									// state and resets otherwise.
									if ((ghostY >> 8) - scrollY > -25 && (ghostY >> 8) - scrollY < screenHeight
											&& ghostState != 11 && ghostState != 1 && ghostState != 2 && ghostState != 13
											&& ghostState != 12 && ghostState != 14) {
										idleMs += 33;
									} else {
										idleMs = 0;
									}
									int trapDist = -1;
									int hazardDist = -1;
									int nearestTrap = -1;
									int nearestHazard = -1;
									// Hit and boost states return after one second, to state 11 if
									// the opponent was rushing before.
									if ((ghostState == 7 || ghostState == 4) && getGhostStateTime() > 1000) {
										if (prevGhostState == 11) {
											setGhostState(prevGhostState);
										} else {
											setGhostState(3);
										}
									}
									if ((ghostState == 9 || ghostState == 8) && getGhostStateTime() > 1000) {
										setGhostState(3);
									}
									ghostX += ghostVelX * 33 >> 8;
									ghostY += ghostVelY * 33 >> 8;
									// After the same three-second countdown the opponent starts 31
									// px (7936 >> 8) right of centre.
									if (ghostState == 1) {
										ghostX = worldWidth / 2 << 8;
										if (getGhostStateTime() > 3000) {
											setGhostState(2);
											ghostX += 7936;
										}
									} else if (ghostState == 2 && getGhostStateTime() > 800) {
										setGhostState(3);
									}
									if (ghostState != 1 && ghostState != 13 && ghostState != 14) {
										// Outside wind zones, or within 150 px of centre, the
										// opponent steers for the finish once it is ahead,
										// otherwise it looks for the nearest trap and hazard ahead
										// by squared distance.
										if (ghostState != 1
												&& (!leftZone && !rightZone || Math.abs((ghostX >> 8) - worldWidth / 2) <= 150)) {
											if (aheadOf(finishLine[0], finishLine[1]) && finishLine[3] == 0) {
												if (ghostX >> 8 > finishLine[0]) {
													ghostVelX -= sideStep;
													ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
												} else if (ghostX >> 8 < finishLine[0]) {
													ghostVelX += sideStep;
													ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
												} else {
													ghostVelX = 0;
												}
											} else {
												for (int n = 0; n < objectCounts[0]; n++) {
													if (aheadOf(traps[n][0], traps[n][1]) && traps[n][3] != 2) {
														int dist = distSq(traps[n][0], traps[n][1]);
														if (trapDist == -1 || dist < trapDist) {
															trapDist = dist;
															nearestTrap = n;
														}
													}
												}
												if (objectCounts[1] > 0) {
													for (int n = 0; n < objectCounts[1]; n++) {
														if (aheadOf(hazards[n][0], hazards[n][1]) && hazards[n][3] != 2) {
															int dist = distSq(hazards[n][0], hazards[n][1]);
															if (hazardDist == -1 || dist < hazardDist) {
																hazardDist = dist;
																nearestHazard = n;
															}
														}
													}
												}
												if (GameDisplay.blocksEnabled && objectCounts[4] > 0) {
													for (int n = 0; n < objectCounts[4]; n++) {
														aheadOf(blocks[n][0], blocks[n][1]);
													}
												}
											}
										}
										// Past the finish the opponent moves to the left quarter
										// and stops; otherwise the first matching case below
										// decides its steering.
										if (finishLine[1] < ghostY >> 8) {
											if (ghostState == 11) {
												setGhostState(3);
											}
											if (ghostX >> 8 > screenWidth >> 2) {
												ghostVelX -= sideStep << 1;
											} else {
												ghostVelX = 0;
											}
										} else if (touchingGhost() && ghostState != 9 && ghostState != 8 && state != 8
												&& state != 9 && finishLine[3] == 0) {
											ghostContact = true;
											// When one racer is at least 25 px below the other,
											// the lower one is pushed down and the upper one up,
											// unless the upper one is in state 11, which throws
											// the lower one up and sideways. Side by side, both
											// are pushed apart and braked.
											if (posY - ghostY >> 8 >= 25) {
												if (ghostState == 11) {
													velY = -8800;
													changeState(3);
													if (posX >> 8 > screenWidth >> 1) {
														velX = moveStep << 2;
													} else {
														velX = -moveStep << 2;
													}
												} else {
													velY += 8800;
													ghostVelY -= 8800;
													setGhostState(3);
													if (posX >> 8 > screenWidth >> 1) {
														ghostVelX = -ghostVelY >> 1;
														velX = velY >> 1;
													} else {
														ghostVelX = ghostVelY >> 1;
														velX = -velY >> 1;
													}
												}
											} else if (ghostY - posY >> 8 >= 25) {
												if (state == 11) {
													ghostVelY = -2200;
													setGhostState(3);
													if (ghostX >> 8 > screenWidth >> 1) {
														ghostVelX = sideStep << 3;
													} else {
														ghostVelX = -sideStep << 3;
													}
												} else {
													changeState(3);
													velY -= 2200;
													ghostVelY += 2200;
													if (ghostX >> 8 > screenWidth >> 1) {
														ghostVelX = ghostVelY >> 1;
														velX = -velY >> 1;
													} else {
														ghostVelX = -ghostVelY >> 1;
														velX = velY >> 1;
													}
												}
											} else if (ghostX > posX) {
												ghostVelX += sideStep >> 1;
												ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
												velX -= moveStep >> 1;
												velY -= Math.min(brake + gravityStep, brakeMax);
											} else if (ghostX < posX) {
												ghostVelX -= sideStep >> 1;
												ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
												velX += moveStep >> 1;
												velY -= Math.min(brake + gravityStep, brakeMax);
											} else {
												ghostVelX = 0;
											}
										} else if (state == 8 && ghostState != 9 && ghostState != 8) {
											if (ghostX >> 8 < worldWidth / 2) {
												ghostVelX -= sideStep << 1;
											} else {
												ghostVelX += sideStep << 1;
											}
										} else if (ghostState == 11) {
											ghostVelY += sideStep;
											ghostVelX = 0;
										} else if (ghostContact && state != 11 && ghostState != 11
												&& GameDisplay.overlaps(ghostX >> 8, ghostY >> 8, 50, 50, posX >> 8, posY >> 8, 25, 25)) {
											setGhostState(9);
										} else if ((ghostY >> 8) + 12 - scrollY > 0 && (ghostY >> 8) + 12 - scrollY < screenHeight
												&& nearestTrap != -1 && nearestHazard != -1 && state == 9) {
											setGhostState(8);
										} else if (nearestHazard != -1) {
											if (hazards[nearestHazard][0] > ghostX >> 8) {
												ghostVelX += sideStep >> 1;
												ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
											} else if (hazards[nearestHazard][0] < ghostX >> 8) {
												ghostVelX -= sideStep >> 1;
												ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
											} else {
												ghostVelX = 0;
											}
										} else if (nearestTrap != -1) {
											if (traps[nearestTrap][0] > ghostX >> 8) {
												ghostVelX += sideStep >> 1;
												ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
											} else if (traps[nearestTrap][0] < ghostX >> 8) {
												ghostVelX -= sideStep >> 1;
												ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
											} else {
												ghostVelX = 0;
											}
										}
										// The opponent rushes when the player is more than
										// GameDisplay.rushDistances ahead, and stops rushing when it leads by
										// GameDisplay.calmDistances. Both are looked up per group of four
										// levels.
										if (!leftZone && !rightZone && posY >> 8 > (ghostY >> 8) + GameDisplay.rushDistances[level / 4]
												&& ghostState == 3) {
											if (ghostVelY > 0) {
												setGhostState(11);
											}
										} else if ((posY >> 8 < (ghostY >> 8) - GameDisplay.calmDistances[level / 4] || leftZone
												|| rightZone) && ghostState == 11) {
											setGhostState(3);
										}
										// An opponent left visible without rushing for over ten
										// seconds is forced to rush.
										if (idleMs > 10000 && ghostState != 11) {
											setGhostState(11);
										}
										if (leftZone || rightZone) {
											ghostVelY -= Math.min(brake + sideBrakeStep, sideBrakeMax);
										}
										// The opponent's drag, gravity and slope match the
										// player's race values, with gravityCar in place of accel.
										int drag = 250;
										if (ghostState == 12) {
											drag = 500;
										}
										ghostVelY += gravityCar * 33 >> 8;
										ghostVelX -= ghostVelX * drag / 10 * 33 / 100 >> 8;
										ghostVelY -= ghostVelY * drag / 10 * 33 / 100 >> 8;
										int slope = GameDisplay.lerp(0, 900, ghostY >> 8, worldHeight);
										ghostVelY += slope;
										if (ghostX < 0) {
											ghostVelX = 0;
											ghostX = 0;
										}
										if ((ghostX >> 8) + 25 > worldWidth) {
											ghostVelX = 0;
											ghostX = worldWidth - 25 << 8;
										}
										// The opponent stops 100 px from the world end, as a win
										// if it touched the finish, otherwise a crash.
										int bottom = (ghostY >> 8) + 25;
										if (bottom > worldHeight - 100 && (ghostState == 3 || ghostState == 12 || ghostState == 11)) {
											ghostVelY = 0;
											ghostVelX = 0;
											if (reachedGoalSide) {
												setGhostState(14);
											} else {
												setGhostState(13);
												initShake(9);
											}
										}
									}
									if (ghostState == 13) {
										ghostVelY = 0;
										ghostVelX = 0;
										brake = 0;
									} else if (ghostState == 14) {
										ghostVelY = 0;
										ghostVelX = 0;
										brake = 0;
									}
									// In a wind zone, an opponent more than 100 px from the track
									// centre steers back toward it.
									if (!leftZone && !rightZone || Math.abs((ghostX >> 8) - (worldWidth - 25) / 2) <= 100) {
										break;
									}
									if (ghostX >> 8 < worldWidth / 2) {
										ghostVelX += sideStep >> 1;
										break;
									}
									ghostVelX -= sideStep >> 1;
								}
							}
							break;
						default:
							break;
					}
				}
			}
			int next;
			// The panel and end states pick the screen code returned to the caller; a code other
			// than -1 stops the frame loop.
			if (state == 100) {
				startTick = ticks;
				restart();
				stateChanged = true;
				next = -1;
			} else if (state == 14) {
				GameDisplay.resultPanel = null;
				stateChanged = true;
				next = -1;
			} else if (state == 16) {
				stateChanged = true;
				if (firePressed || selectPressed) {
					if (mode == 4) {
						changeState(101);
					} else {
						changeState(102);
					}
				}
				next = -1;
			} else if (state == 101) {
				if (firePressed || selectPressed) {
					if (mode == 4) {
						paused = true;
					}
					stateChanged = true;
					next = 11;
				} else if ((keys & 0x40) != 0) {
					if (mode == 4) {
						paused = true;
					}
					stateChanged = true;
					next = 10;
				} else {
					next = -1;
				}
			} else if (state == 102) {
				if (!firePressed && !selectPressed) {
					if ((keys & 0x40) != 0) {
						if (level >= levelClears[level / 8]) {
							levelClears[level / 8]++;
						}
						if (level >= unlockedLevel && unlockedLevel < 16) {
							unlockedLevel = ++clearedCount;
						}
						recordBest();
						GameDisplay.saveRequested = true;
						stateChanged = true;
						next = 12;
					} else {
						next = -1;
					}
				} else {
					if (level >= levelClears[level / 8]) {
						levelClears[level / 8]++;
					}
					if (level >= unlockedLevel && unlockedLevel < 16) {
						unlockedLevel = ++clearedCount;
					}
					recordBest();
					GameDisplay.saveRequested = true;
					if (clearedCount < 16 || GameDisplay.endingShown) {
						next = clearedCount >= 8 && clearedCount < 16 ? 23 : 22;
					} else {
						AnimationData.initTable(dialogSprites, 1, 1, 3);
						AnimationData.setItem(dialogSprites, 0, 1, failText, -1);
						AnimationData.layoutInBounds(dialogSprites, 5, 0, screenWidth - 10, screenHeight);
						GameDisplay.endingShown = true;
						GameDisplay.saveRequested = true;
						changeState(104);
						next = -1;
					}
				}
			} else if (state == 103) {
				if (firePressed || selectPressed) {
					stateChanged = true;
					next = 12;
				} else if ((keys & 0x40) != 0) {
					next = clearedCount >= 8 && clearedCount < 16 ? 23 : 22;
				} else {
					next = -1;
				}
			} else if (state == 104) {
				stateChanged = true;
				if (firePressed || selectPressed) {
					next = 4;
				} else {
					next = -1;
				}
			} else {
				// Fire ends a tutorial pause and resumes the state before it, with state 11
				// resuming as state 3.
				if (state == 17 && (firePressed || selectPressed)) {
					clearPending = true;
					if (prevState != 3 && prevState != 11) {
						changeState(prevState);
					} else {
						changeState(3);
					}
					placeSoftKeys();
				}
				next = -1;
			}
			result = next;
			if (next != -1) {
				break;
			}
			// The intro ends once the camera is back at the player's quarter-screen view, or when
			// fire or select is pressed.
			if (state == 0 && (scrollY <= (posY >> 8) - screenHeight / 4 || firePressed || selectPressed)) {
				restart();
			}
		}
		// Soft keys are placed again once per update call, after any state change in its frames.
		if (stateChanged) {
			placeSoftKeys();
			stateChanged = false;
		}
		return result;
	}

	// Presses and releases from GameDisplay reach the game's own key handlers.
	public final void onKeyEvent(int keyCode, int action) {
		if (action == 0) {
			keyPressed(keyCode, action);
		} else if (action == 1) {
			keyReleased(keyCode, action);
		} else {
			super.onKeyEvent(keyCode, action);
		}
	}

	/**
	 * Forwards the key to the base handler, the dialog table and any result panel.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
		super.onKeyEvent(keyCode, 0);
		AnimationData.handleInput(dialogSprites, keyCode, gameAction);
		// With GameDisplay.cheatsEnabled in state 3, key 49, key 51, or key 55 while level / 8 is
		// below 4 ends the level: endless mode only on 49, the race as a win with 51 raising the
		// score to 1000. Key 57 refills energy.
		if (state == 3 && GameDisplay.cheatsEnabled) {
			if (keyCode != 49 && keyCode != 51 && (level / 8 >= 4 || keyCode != 55)) {
				if (keyCode == 57) {
					energy = 100;
				}
			} else {
				GameDisplay.resultPanel = null;
				if (mode == 4) {
					if (keyCode == 49) {
						stateChanged = true;
						changeState(101);
					}
				} else {
					reachedGoal = true;
					if (keyCode == 51 && score < 1000) {
						score = 1000;
					}
					stateChanged = true;
					changeState(102);
				}
			}
		}
		if (GameDisplay.resultPanel != null) {
			AnimationData.handleInput(GameDisplay.resultPanel, keyCode, gameAction);
		}
	}

	public final void keyReleased(int keyCode, int gameAction) {
		super.onKeyEvent(keyCode, 1);
	}

	/**
	 * Always allocates a fresh array; each hazard gets a random x at least one sprite width from
	 * both edges, a depth two to eight screens down, and a staggered animation start.
	 */
	private final void buildHazards(int count) {
		hazards = new int[count][];
		AnimationData sprite = getSprite(1245184);
		hazardW = sprite.getWidth();
		hazardH = sprite.getHeight();
		int length = hazards.length;
		for (int n = 0; n < length; n++) {
			sprite.seekTo(0);
			int duration = sprite.getDuration();
			hazards[n] = new int[6];
			hazards[n][0] = randomBetween(sprite.getWidth(), screenWidth - sprite.getWidth());
			hazards[n][1] = randomBetween(screenHeight << 1, screenHeight << 3);
			hazards[n][5] = 1245184;
			setStamp(hazards[n], 0);
			hazards[n][4] = hazards[n][4] + randomBelow(duration);
		}
	}

	/**
	 * Reuses the array while it exists, so a new count takes effect only after show has cleared
	 * it; the trap size and offset come from the sprite's collision box.
	 */
	private final void buildTraps(int count) {
		if (traps == null) {
			traps = new int[count][];
		}
		int spriteId = 786436;
		AnimationData sprite = getSprite(786436);
		sprite.seekTo(0);
		int duration = sprite.getDuration();
		trapW = sprite.getCollisionBox()[2];
		trapH = sprite.getCollisionBox()[3];
		trapOffX = sprite.getCollisionBox()[0];
		trapOffY = sprite.getCollisionBox()[1];
		int length = traps.length;
		for (int n = 0; n < length; n++) {
			if (traps[n] == null) {
				traps[n] = new int[6];
			}
			traps[n][5] = spriteId;
			setStamp(traps[n], 0);
			traps[n][4] = traps[n][4] + randomBelow(duration);
			traps[n][0] = randomBetween(sprite.getWidth(), screenWidth - sprite.getWidth());
			traps[n][1] = randomBetween(screenHeight, screenHeight << 3);
		}
	}

	/**
	 * Reuses the array while it exists; endless blocks start 5000 px down within four screens,
	 * race blocks anywhere from 1000 px to 1/32 short of the world end, each with a random upward
	 * drift.
	 */
	private final void buildBlocks(int count) {
		if (blocks == null) {
			blocks = new int[count][];
		}
		AnimationData sprite = getSprite(655372);
		sprite.reset(0);
		int duration = sprite.getDuration();
		blockOffX = sprite.getCollisionBox()[0];
		blockOffY = sprite.getCollisionBox()[1];
		blockW = sprite.getCollisionBox()[2];
		blockH = sprite.getCollisionBox()[3];
		int length = blocks.length;
		for (int n = 0; n < length; n++) {
			if (blocks[n] == null) {
				blocks[n] = new int[6];
			}
			int worldY;
			if (mode == 4) {
				worldY = randomBetween(5000, 5000 + (screenHeight << 2));
			} else {
				worldY = randomBetween(1000, worldHeight - (worldHeight >> 5));
			}
			blocks[n][5] = 655372;
			int worldX = randomBetween(screenWidth >> 2, screenWidth - (screenWidth >> 4));
			blocks[n][2] = -randomBetween(300, 800) >> 8;
			setStamp(blocks[n], 0);
			blocks[n][4] = blocks[n][4] + randomBelow(duration);
			blocks[n][0] = worldX;
			blocks[n][1] = worldY;
		}
	}

	/** Whether the point lies up to 300 px below the opponent and within 120 px sideways. */
	private boolean aheadOf(int x, int y) {
		if (y > ghostY >> 8 && y - (ghostY >> 8) < 300 && Math.abs(x - (ghostX >> 8)) <= 120) {
			return true;
		}
		return false;
	}

	/** Squared distance from the opponent, so that the callers pick the nearest object. */
	private int distSq(int x, int y) {
		return (x - (ghostX >> 8)) * (x - (ghostX >> 8)) + (y - (ghostY >> 8)) * (y - (ghostY >> 8));
	}

	/** Whether another trap or hazard lies within 50 px of the point. */
	private boolean overlapsAny(int x, int y) {
		int length = traps.length;
		for (int n = 0; n < length; n++) {
			if (traps[n][1] > 1 && (traps[n][0] != x || traps[n][1] != y)
					&& (traps[n][0] - x) * (traps[n][0] - x) + (traps[n][1] - y) * (traps[n][1] - y) < 2500) {
				return true;
			}
		}
		int hazardCount = hazards.length;
		for (int n = 0; n < hazardCount; n++) {
			if (hazards[n][1] > 1 && (hazards[n][0] != x || hazards[n][1] != y)
					&& (hazards[n][0] - x) * (hazards[n][0] - x) + (hazards[n][1] - y) * (hazards[n][1] - y) < 2500) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The racers touch when their 25 px boxes overlap, except during the countdown states 1 and 2.
	 */
	private boolean touchingGhost() {
		if (state != 1 && state != 2 && GameDisplay.overlaps(ghostX >> 8, ghostY >> 8, 25, 25, posX >> 8, posY >> 8, 25, 25)) {
			return true;
		}
		return false;
	}

	/**
	 * Restarts the countdown, with the camera at the player's usual quarter-screen view.
	 */
	private void restart() {
		stateChanged = true;
		changeState(1);
		if (mode == 5) {
			setGhostState(1);
		}
		scrollY = (posY >> 8) - screenHeight / 4;
	}

	public final void paint(Graphics graphics) {
		// Starting at 3000, the first paint gives 2900; each paint takes 100 off, and 0 wraps back
		// to 2900.
		blinkMs = (blinkMs + 2900) % 3000;
		if (state == 100) {
			return;
		}
		if (!loaded) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		GameDisplay.fillGradient(graphics, bgColors[0], bgColors[1], 0, 0, screenWidth, screenHeight + 10, 0);
		// The sign moves up 1 px per 128 px of scroll; at scrollY 5120 it sits at y 40.
		if (80 - (scrollY >> 7) > -signSprite.getWidth() >> 1) {
			signSprite.paintAt(graphics, screenWidth - signSprite.getWidth(), 80 - (scrollY >> 7));
		}
		// Endless mode draws one cloud 500 px down the world and repeats ground tiles below it to
		// goalY, drawing only tiles near the screen.
		if (mode == 4) {
			int top;
			if ((top = -scrollY + 500) + offsetY > -cloudTile.getHeight()
					&& top + offsetY < screenHeight + cloudTile.getHeight()) {
				cloudTile.paint(15 + offsetX, top + offsetY + (cloudTile.getHeight() >> 1));
			}
			// Endless mode repeats the ground tile from just below the cloud down to goalY.
			for (int dy = cloudTile.getHeight(); dy <= goalY; dy += groundTile.getHeight()) {
				if (top + dy + offsetY > -groundTile.getHeight() && top + dy + offsetY < screenHeight + groundTile.getHeight()) {
					groundTile.paint(15 + offsetX, top + dy + offsetY + (groundTile.getHeight() >> 1));
				}
			}
		} else {
			// The race draws the scenery strip from half the world height, aligned by goalOffset,
			// with the hill and side sprites where the ground tiles stop.
			int top;
			if ((top = -scrollY + (worldHeight >> 1) + goalOffset - 50) + offsetY > -cloudTile.getHeight()
					&& top + offsetY < screenHeight + cloudTile.getHeight()) {
				cloudTile.paint(15 + offsetX, top + offsetY - (cloudTile.getHeight() >> 1));
			}
			if (top + offsetY + goalY - goalOffset - groundTile.getHeight() + (hillTile.getHeight() >> 1)
					> -(sideSprite.getHeight() + groundTile.getHeight())) {
				sideSprite.paint(15 + offsetX, top + offsetY + goalY - goalOffset + (hillTile.getHeight() >> 1));
			}
			if (top + offsetY + goalY - goalOffset - groundTile.getHeight() + (hillTile.getHeight() >> 1)
					> -(hillTile.getHeight() + groundTile.getHeight())) {
				hillTile.paint(15 + offsetX, top + offsetY + goalY - goalOffset + (hillTile.getHeight() >> 1));
			}
			for (int dy = 0; dy <= goalY - hillTile.getHeight() - goalOffset; dy += groundTile.getHeight()) {
				if (top + dy + offsetY > -groundTile.getHeight() && top + dy + offsetY < screenHeight + groundTile.getHeight()) {
					groundTile.paint(15 + offsetX, top + dy + offsetY + (groundTile.getHeight() >> 1));
				}
			}
		}
		if (objectCounts[1] > 0) {
			for (int n = 0; n < objectCounts[1]; n++) {
				if (hazards[n][3] != 2 && hazards[n][1] != 0) {
					int sx = hazards[n][0] - (scrollX - offsetX);
					int sy = hazards[n][1] - (scrollY - offsetY);
					drawObject(graphics, hazards[n][5], sx, sy, elapsed(hazards[n]));
				}
			}
		}
		if (GameDisplay.blocksEnabled && objectCounts[4] > 0) {
			for (int n = 0; n < objectCounts[4]; n++) {
				if (blocks[n][3] != 2) {
					int sx = blocks[n][0] - scrollX;
					int sy = blocks[n][1] - scrollY;
					drawObject(graphics, blocks[n][5], sx, sy, elapsed(blocks[n]));
				}
			}
		}
		if (mode != 4) {
			if (finishLine[3] != finishTag) {
				int sx = finishLine[0] - scrollX;
				int sy = finishLine[1] - scrollY;
				drawObject(graphics, finishLine[5], sx, sy, elapsed(finishLine));
			}
		}
		if (objectCounts[0] > 0) {
			for (int n = 0; n < objectCounts[0]; n++) {
				if (traps[n][3] != 2 && traps[n][1] != 0) {
					int sx = traps[n][0] - scrollX;
					int sy = traps[n][1] - scrollY;
					// Traps are drawn only when their collision box meets the screen.
					if (GameDisplay.overlaps(0, 0, screenWidth, screenHeight, sx + trapOffX, sy + trapOffY, trapW, trapH)) {
						drawObject(graphics, traps[n][5], sx, sy, elapsed(traps[n]));
					}
				}
			}
		}
		if (state != 16 && state != 101 && state != 102 && state != 103) {
			if (state != 0 && state != 104) {
				int px = (posX >> 8) + offsetX;
				int py = (posY >> 8) + offsetY;
				px += 12;
				py += 12;
				// The player's pose comes from its sideways speed, then from upward motion, then
				// from the state, with the later checks taking precedence.
				int spriteId = poseSprites[0][velX >> 8 < -2 ? 16 : velX >> 8 > 2 ? 17 : 0][0];
				if (velY < 0) {
					spriteId = poseSprites[0][1][0];
				}
				if (state == 12) {
					spriteId = poseSprites[0][6][0];
				} else if (state == 4) {
					spriteId = poseSprites[0][7][0];
				} else if (state == 1) {
					spriteId = poseSprites[0][2][0];
				} else if (state == 2) {
					spriteId = poseSprites[0][4][0];
				} else if (state == 13) {
					spriteId = poseSprites[0][5][0];
				} else if (state != 14 && state != 104) {
					if (state != 5 && state != 15) {
						if (state == 6) {
							if (px > worldWidth >> 1) {
								spriteId = poseSprites[0][10][0];
							} else {
								spriteId = poseSprites[0][8][0];
							}
						} else if (state == 7) {
							spriteId = poseSprites[0][11][0];
						} else if (state == 8) {
							spriteId = poseSprites[0][13][0];
						} else if (state == 9) {
							spriteId = poseSprites[0][13][0];
						} else if (state == 10) {
							spriteId = poseSprites[0][14][0];
						} else if (state == 11) {
							spriteId = poseSprites[0][15][0];
						}
					} else {
						spriteId = poseSprites[0][8][0];
					}
				} else if (mode != 4) {
					spriteId = poseSprites[0][3][0];
				}
				// The left-zone arrow is drawn at the right edge and the right-zone arrow at the
				// left edge, level with the player.
				if (leftZone) {
					leftArrow.paintAt(graphics, screenWidth - (leftArrow.getWidth() >> 1), py - scrollY);
				}
				if (rightZone) {
					rightArrow.paintAt(graphics, leftArrow.getWidth() >> 1, py - scrollY);
				}
				AnimationData sprite = getSprite(spriteId);
				sprite.seekTo(getStateTime());
				// While falling in state 3 the frame follows sideways speed: velX >> 8 of 3, 4 and
				// 5 pick frames 0, 1 and 2 and higher ones frame 3; -3 and -4 pick 0 and 1 and
				// lower ones 2.
				if (state == 3 && velY > 0) {
					if (velX >> 8 > 2) {
						if (velX >> 8 == 3) {
							sprite.reset(0);
						} else if (velX >> 8 == 4) {
							sprite.reset(1);
						} else if (velX >> 8 != 5) {
							sprite.reset(3);
						} else {
							sprite.reset(2);
						}
					} else if (velX >> 8 < -2) {
						if (velX >> 8 == -3) {
							sprite.reset(0);
						} else if (velX >> 8 == -4) {
							sprite.reset(1);
						} else {
							sprite.reset(2);
						}
					}
				}
				sprite.paintAt(graphics, px - scrollX, py - scrollY);
			}
			if (mode == 5) {
				if (state != 0 && state != 104) {
					int gx = ghostX >> 8;
					int gy = ghostY >> 8;
					gx += 12;
					gy += 12;
					layerIndex = 1;
					// The opponent's speed is shifted by 10, not 8, so it needs four times the
					// player's speed for a steering pose; ghostVelX 3072 gives 3.
					int spriteId = poseSprites[layerIndex][ghostVelX >> 10 < -2 ? 16 : ghostVelX >> 10 > 2 ? 17 : 0][difficulty - 2];
					if (ghostVelY < 0) {
						spriteId = poseSprites[layerIndex][1][difficulty - 2];
					}
					if (ghostState == 12) {
						spriteId = poseSprites[layerIndex][6][difficulty - 2];
					} else if (ghostState == 4) {
						spriteId = poseSprites[layerIndex][7][difficulty - 2];
					} else if (ghostState == 1) {
						spriteId = poseSprites[layerIndex][2][difficulty - 2];
					} else if (ghostState == 2) {
						spriteId = poseSprites[layerIndex][4][difficulty - 2];
					} else if (ghostState == 13) {
						spriteId = poseSprites[layerIndex][5][difficulty - 2];
					} else if (ghostState == 14) {
						spriteId = poseSprites[layerIndex][3][difficulty - 2];
					} else if (ghostState == 10) {
						spriteId = poseSprites[layerIndex][14][difficulty - 2];
					} else if (ghostState == 11) {
						spriteId = poseSprites[layerIndex][15][difficulty - 2];
					} else if (ghostState == 7) {
						spriteId = poseSprites[layerIndex][11][difficulty - 2];
					} else if (ghostState == 9) {
						spriteId = poseSprites[layerIndex][13][difficulty - 2];
					} else if (ghostState == 8) {
						spriteId = poseSprites[layerIndex][13][difficulty - 2];
					}
					AnimationData sprite = getSprite(spriteId);
					sprite.seekTo(getGhostStateTime());
					if (ghostState == 3 && ghostVelY > 0) {
						if (ghostVelX >> 10 > 2) {
							if (ghostVelX >> 10 == 3) {
								sprite.reset(0);
							} else if (ghostVelX >> 10 == 4) {
								sprite.reset(1);
							} else if (ghostVelX >> 10 != 5) {
								sprite.reset(3);
							} else {
								sprite.reset(2);
							}
						} else if (ghostVelX >> 10 < -2) {
							if (ghostVelX >> 10 == -3) {
								sprite.reset(0);
							} else if (ghostVelX >> 10 == -4) {
								sprite.reset(1);
							} else {
								sprite.reset(2);
							}
						}
					}
					sprite.paintAt(graphics, gx - scrollX, gy - scrollY);
				}
			}
		}
		// During the intro the world height is shown in blinking text.
		if (state == 0) {
			if (blinkMs > 1000) {
				distanceText.delete(0, distanceText.length());
				distanceText.append(worldHeight);
				distanceText.append(" Ft");
				AnimationData.drawBuffer(fontSet, graphics, distanceText, (screenWidth >> 1) - 20,
						screenHeight - (screenHeight >> 2), 20);
			}
		} else {
			if (state != 16 && state != 101 && state != 102 && state != 103) {
				// Outside wind zones, or in states 7 to 9, the HUD shows energy (blinking at 20 or
				// less), the run time in endless mode and the score in the race; inside a wind
				// zone a tilt bar with a marker at the player's x is drawn instead.
				if (!leftZone && !rightZone || state == 9 || state == 8 || state == 7) {
					if (energy > 20 || blinkMs < 2000) {
						scoreSprite.paintAt(graphics, 0, 1);
						energyText.delete(0, energyText.length());
						energyText.append(energy);
						AnimationData.drawBuffer(fontImages, graphics, energyText, scoreSprite.getWidth() + 2, 2, 20);
					}
					if (mode == 4) {
						// The run time prints as minutes:seconds:hundredths with only the
						// hundredths padded; 83456 ms gives 1:23:45.
						int minutes = elapsedMs / 60000;
						int rest = elapsedMs - minutes * 60000;
						int seconds = rest / 1000;
						int hundredths = (rest - seconds * 1000) / 10;
						String text = new StringBuffer().append(Integer.toString(minutes < 0 ? 0 : minutes)).append(":")
								.append(seconds < 0 ? 0 : seconds).append(":").append(hundredths < 10 ? "0" : "")
								.append(hundredths).toString();
						timeSprite.paintAt(graphics, screenWidth - 1, 0);
						AnimationData.drawString(fontImages, graphics, text, screenWidth - 2 - timeSprite.getWidth(), 2, 24);
					}
					if (mode == 5) {
						// Within 2000 px of the finish the exact distance left is shown while it
						// exceeds two screens; earlier it appears only in nearBump stretches,
						// rounded down to thousands, so 37420 shows as 37000.
						if (posY >> 8 > finishLine[1] - 2000 && heightLeft > screenHeight << 1) {
							remainingText.delete(0, remainingText.length());
							remainingText.append(heightLeft);
							remainingText.append(" Ft");
							AnimationData.drawBuffer(fontImages, graphics, remainingText, (screenWidth >> 1) - 20,
									AnimationData.getLineHeight(fontImages) + 2, 20);
						} else if (nearBump && posY >> 8 < finishLine[1] - 2000) {
							remainingText.delete(0, remainingText.length());
							remainingText.append(heightLeft / 1000 * 1000);
							remainingText.append(" Ft");
							AnimationData.drawBuffer(fontImages, graphics, remainingText, (screenWidth >> 1) - 20,
									AnimationData.getLineHeight(fontImages) + 2, 20);
						}
						ghostScoreSprite.paintAt(graphics, screenWidth, 0);
						scoreText.delete(0, scoreText.length());
						scoreText.append(score < 0 ? 0 : score);
						AnimationData.drawBuffer(fontImages, graphics, scoreText,
								screenWidth - 2 - ghostScoreSprite.getWidth(), 3, 24);
					}
				} else {
					Math.abs((posX >> 8) - (worldWidth - 25) / 2);
					int barWidth = GameDisplay.getScreenWidth();
					GameDisplay.getScreenHeight();
					GameDisplay.fillGradient(graphics, 16711680, 65280, 0, 5, barWidth >> 1, 13, 1);
					GameDisplay.fillGradient(graphics, 65280, 16711680, barWidth >> 1, 5, barWidth >> 1, 13, 1);
					graphics.setColor(16777215);
					graphics.fillRect(posX >> 8, 5, 3, 13);
				}
				if (mode == 5) {
					// The progress bar is 50 px tall; with worldHeight 40000 each pixel is 800 px
					// of depth, so a racer 20000 px down is marked 25 px down the bar.
					if (posY >> 8 < finishLine[1]) {
						graphics.setColor(16777215);
						graphics.fillRect(10, screenHeight - 70 - 10, 5, 50);
						graphics.setColor(15920906);
						graphics.fillRect(5, screenHeight - 70 - 10 + (posY >> 8) / (worldHeight / 50), 15, 3);
						graphics.setColor(15597594);
						graphics.fillRect(10, screenHeight - 70 - 10 + (ghostY >> 8) / (worldHeight / 50), 15, 3);
					}
				}
				if (mode == 5) {
					if (energy <= 20) {
						if (posY >> 8 < finishLine[1]) {
							warnSprite.paintAt(graphics, (posX >> 8) + offsetX + 12 - scrollX,
									(posY >> 8) + offsetY - 12 - scrollY);
						}
					}
				} else if (energy <= 20) {
					warnSprite.paintAt(graphics, (posX >> 8) + offsetX + 12 - scrollX, (posY >> 8) + offsetY - 12 - scrollY);
				}
				// In the 3000 px before an untaken finish the alarm is drawn at the finish's x,
				// and tutorial levels force the tutorial box on; paint changes game state here.
				if (mode == 5) {
					if (posY >> 8 > finishLine[1] - 3000 && posY >> 8 < finishLine[1] && finishLine[3] != finishTag) {
						if (level < 3) {
							stageActive = true;
							showWarnC = false;
						}
						alarmSprite.paintAt(graphics, finishLine[0], screenHeight - (alarmSprite.getHeight() >> 1));
					}
				}
				// While either racer has reached the goal the tutorial box is held off and
				// wasBlocked is set; when both flags are false again, the tutorial phase advances
				// once.
				if (!reachedGoal && !reachedGoalSide) {
					if (wasBlocked) {
						phaseChanged = true;
						wasBlocked = false;
					}
				} else {
					stageActive = false;
					wasBlocked = true;
				}
			}
			if (showWarnB) {
				int lift = screenHeight / 9;
				AnimationData sprite = AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 1179649);
				sprite.seekTo(ticks - startTick);
				sprite.paint(screenWidth >> 1, screenHeight - lift);
			}
			if (showWarnA) {
				int lift = screenHeight / 9;
				AnimationData sprite = AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 786437);
				sprite.seekTo(ticks - startTick);
				sprite.paint(screenWidth >> 1, screenHeight - lift);
			}
			if (showWarnC) {
				int lift = screenHeight / 9;
				AnimationData sprite = AnimationData.acquireEntry(AnimationData.obtainEmptyCache(), 786435);
				sprite.seekTo(ticks - startTick);
				sprite.paint(screenWidth >> 1, screenHeight - lift - 10);
			}
			if (state != 101 && state != 102 && state != 16) {
				// The fail dialog is laid out on an area larger than the screen; the ending panel
				// first fills the whole screen with one colour.
				if (state == 103) {
					int right = screenWidth + 30;
					int bottom = screenHeight + 30;
					AnimationData.layoutInBounds(dialogSprites, -5, 0, right - 16, bottom + (screenHeight >> 2) - 20);
					AnimationData.drawPanelDefault(dialogSprites, graphics);
				} else if (state == 104) {
					graphics.setColor(14508800);
					graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 0, 0);
					AnimationData.drawPanelDefault(dialogSprites, graphics);
				}
			} else {
				switch (state) {
					case 101:
						{
							// Unlike the HUD, every field is padded to two digits: 83456 ms gives
							// 01:23:45, stored in timeText.
							int minutes = elapsedMs / 60000;
							int rest = elapsedMs - minutes * 60000;
							int seconds = rest / 1000;
							int hundredths = (rest - seconds * 1000) / 10;
							String minuteText;
							if (minutes < 10) {
								minuteText = new StringBuffer().append("0").append(minutes).toString();
							} else {
								minuteText = new StringBuffer().append("").append(minutes).toString();
							}
							String secondText;
							if (seconds < 10) {
								secondText = new StringBuffer().append("0").append(seconds).toString();
							} else {
								secondText = new StringBuffer().append("").append(seconds).toString();
							}
							String hundredthText;
							if (hundredths < 10) {
								hundredthText = new StringBuffer().append("0").append(hundredths).toString();
							} else {
								hundredthText = new StringBuffer().append("").append(hundredths).toString();
							}
							timeText = new String(new StringBuffer().append(minuteText).append(":").append(secondText)
									.append(":").append(hundredthText).toString());
							GameDisplay.buildResultPanel(fontImages, elapsedMs, posY >> 8, true);
							AnimationData.drawPanel(GameDisplay.resultPanel, graphics, 0, screenHeight >> 3);
							break;
						}
					case 102:
						GameDisplay.buildResultPanel(fontImages, elapsedMs, score < 0 ? 0 : score, false);
						// The race result panel is drawn higher when level 2 has just been cleared
						// with clearedCount + 1 above 2 and unlockedLevel at most 2.
						if (clearedCount + 1 > 2 && unlockedLevel <= 2 && level == 2) {
							AnimationData.drawPanel(GameDisplay.resultPanel, graphics, 0, screenHeight >> 3);
							break;
						}
						AnimationData.drawPanel(GameDisplay.resultPanel, graphics, 0, screenHeight >> 2);
						break;
					default:
						break;
				}
			}
			if (level < 3 && mode == 5 && state != 103 && state != 102 && state != 16 && stageActive) {
				drawTutorial(graphics);
			}
		}
		// For two thirds of the blink cycle the countdown shows the race's track length, and after
		// three seconds the ready text instead; the ready text also turns hint B on.
		if (blinkMs > 1000 && state == 1) {
			if (getStateTime() > 3000) {
				showWarnB = true;
				AnimationData.drawString(fontSet, graphics, readyText,
						(screenWidth >> 1) - AnimationData.measureWidth(fontSet, readyText) / 2, screenHeight >> 1, 20);
				return;
			}
			if (mode == 5) {
				distanceText.delete(0, distanceText.length());
				distanceText.append(worldHeight);
				distanceText.append(" Ft");
				AnimationData.drawBuffer(fontSet, graphics, distanceText, (screenWidth >> 1) - 20,
						screenHeight - (screenHeight >> 2), 20);
			}
		}
	}

	/**
	 * Draws the wrapped tutorial lines on a banded panel one eighth of the way down the screen;
	 * the panel height is lines.length * (lineHeight + 2) + 4, so three lines of height 12 give 46
	 * px.
	 */
	private void drawTutorial(Graphics graphics) {
		int visible = 1;
		if (lines == null) {
			return;
		}
		// The text is visible only when tickCounter modulo blinkPeriod exceeds half the period;
		// the panel itself stays drawn, except in the end states 13 and 14.
		int blinkOn = tickCounter % blinkPeriod > blinkPeriod >> 1 ? 1 : 0;
		if (state == 14 || state == 13) {
			visible = 0;
		}
		if (visible != 0) {
			int top = screenHeight / 8;
			graphics.setColor(2536446);
			AnimationData.fillGradient(graphics, 0, top - 2, screenWidth,
					lines.length * (AnimationData.getLineHeight(textFont) + 2) + 4, 7787263, 102621, 3);
			graphics.setColor(153735);
			graphics.fillRect(0, top - 2, screenWidth, 1);
			graphics.fillRect(0, top + lines.length * (AnimationData.getLineHeight(textFont) + 2) + 2, screenWidth, 1);
			graphics.setColor(2547198);
			graphics.fillRect(0, top - 2 + 1, screenWidth, 1);
			graphics.fillRect(0, top + lines.length * (AnimationData.getLineHeight(textFont) + 2) + 2 - 1, screenWidth, 1);
			if (blinkOn != 0) {
				int length = lines.length;
				for (int n = 0; n < length; n++) {
					AnimationData.drawString(textFont, graphics, lines[n], screenWidth / 2,
							top + n * (AnimationData.getLineHeight(textFont) + 2), 17);
				}
			}
		}
	}

	/** Stores the slot's phase and the tick it entered that phase. */
	private void setStamp(int[] slot, int phase) {
		slot[3] = phase;
		slot[4] = ticks;
	}

	/** Ticks since the slot was stamped, never negative. */
	private int elapsed(int[] slot) {
		int time;
		if ((time = ticks - slot[4]) < 0) {
			time = 0;
		}
		return time;
	}

	/**
	 * Returns a value from 0 to max inclusive, so randomBelow(15) gives 0 to 15; max below 0 gives
	 * 0.
	 */
	private int randomBelow(int max) {
		if (++max <= 0) {
			return 0;
		}
		return Math.abs(rng.nextInt()) % max;
	}

	/**
	 * Returns min up to max - 1; max must exceed min, since Random.nextInt rejects a bound of zero
	 * or less.
	 */
	private int randomBetween(int min, int max) {
		return min + rng.nextInt(max - min);
	}

	/**
	 * Clears the soft keys and places the ones for the current state. States without an entry of
	 * their own get soft key 9.
	 */
	private static void placeSoftKeys() {
		// State 0 gets soft key 14 as well as the default soft key 9, because its case breaks
		// instead of returning; state 100 gets no soft key.
		GameDisplay.clearSlots();
		switch (state) {
			case 0:
				GameDisplay.selectSlot(14, 1);
				break;
			case 16:
				GameDisplay.selectSlot(50, 1);
				return;
			case 17:
				GameDisplay.selectSlot(50, 1);
				return;
			case 100:
				return;
			case 101:
				GameDisplay.selectSlot(50, 1);
				GameDisplay.selectSlot(55, 3);
				return;
			case 102:
				GameDisplay.selectSlot(53, 1);
				GameDisplay.selectSlot(55, 3);
				return;
			case 103:
				GameDisplay.selectSlot(2, 1);
				GameDisplay.selectSlot(7, 0);
				return;
			case 104:
				GameDisplay.selectSlot(50, 1);
				return;
			default:
				break;
		}
		GameDisplay.selectSlot(9, 0);
	}

	/**
	 * Drops the world so getState reports 100 and the next setState(1) rebuilds everything;
	 * clearing traps and blocks lets their builders size them anew, and blocks are cleared only
	 * when GameDisplay.blocksEnabled is set.
	 */
	public final void show() {
		loaded = false;
		rng = null;
		hazards = null;
		traps = null;
		sideSprite = null;
		if (GameDisplay.blocksEnabled) {
			blocks = null;
		}
		AnimationData.disposeCache(AnimationData.obtainEmptyCache());
	}
}
