/*
 * Base game-screen logic: key state, a state machine with timing, fixed 33 ms steps, sprite
 * drawing and screen shake. onKeyEvent turns mapped key codes into bits in keyLatch, and
 * updateKeys turns the 0x10 and 0x20 bits of keys into press flags that last for one call.
 * changeState and setGhostState record the tick or step count at each change, so getStateTime and
 * getGhostStateTime measure from it. addTime feeds accum and nextFrame takes 33 ms steps from it,
 * while initShake and updateShake drive the static offsetX and offsetY.
 */
import javax.microedition.lcdui.Graphics;

public class Widget
{
    protected int screenWidth;
    protected int screenHeight;
    protected int worldWidth;
    protected int worldHeight;
    /**
     * Bits of the keys held down, set on press and cleared on release.
     */
    protected int keyLatch;
    protected int keys;
    protected int lastKey = -1;
    /**
     * Static, so it is shared by all widgets and getCurrentState can read it without an instance.
     */
    protected static int state;
    protected int ghostState;
    protected int prevGhostState;
    protected int prevState;
    protected boolean stateChanged;
    public static boolean paused;
    protected int ticks;
    protected int steps;
    public static int level;
    protected boolean loaded;
    /**
     * Milliseconds not yet used up by nextFrame.
     */
    private int accum;
    protected boolean firePressed;
    private boolean wasFireHeld;
    protected boolean selectPressed;
    private boolean wasSelectHeld;
    public static boolean wasPaused = false;
    private int ticksMark;
    private int stepsMark;
    protected int scrollX;
    protected int scrollY;
    private static int shakeLeft;
    private static int shakeTime;
    private static int shakeStrength;
    protected static int offsetX;
    protected static int offsetY;

    // Detects the rising edge of the 0x10 and 0x20 flag bits
    public final void updateKeys()
    {
        // Bit 0x10 gives firePressed and bit 0x20 gives selectPressed, each true for one call only.
        boolean fireHeld = (keys & 0x10) != 0;
        boolean selectHeld = (keys & 0x20) != 0;
        firePressed = fireHeld && !wasFireHeld;
        selectPressed = selectHeld && !wasSelectHeld;
        wasFireHeld = fireHeld;
        wasSelectHeld = selectHeld;
    }

    /**
     * Registers slots 50, 51, 52, 53 and 55, labels all but 51, and sets the static level before
     * initStageTimes runs.
     */
    public void init(int newLevel, int i)
    {
        GameDisplay.setSlot(50, -2, null, 0);
        GameDisplay.setSlotLabel(50, GameDisplay.getText(3));
        GameDisplay.setSlot(51, -2, null, 0);
        GameDisplay.setSlot(52, -2, null, 0);
        GameDisplay.setSlotLabel(52, GameDisplay.getText(4));
        GameDisplay.setSlot(53, -2, null, 0);
        GameDisplay.setSlotLabel(53, GameDisplay.getText(16));
        GameDisplay.setSlot(55, 8, null, 2);
        GameDisplay.setSlotLabel(55, GameDisplay.getText(8));
        level = newLevel;
        GameDisplay.initStageTimes(this);
    }

    // action 0 is a key press, 1 a key release, 3 stores the key
    public void onKeyEvent(int key, int action)
    {
        if (action != 0 && action != 1)
        {
            if (action == 3)
            {
                lastKey = key;
            }
            return;
        }
        // Example: a key mapped to 50 sets bit 4 on press and clears it on release; unmapped codes
        // give mask 0 and leave keyLatch unchanged.
        int code = GameDisplay.mapKey(key);
        int mask = 0;
        switch (code)
        {
            case 48:
                mask = 256;
                break;
            case 50:
                mask = 4;
                break;
            case 52:
                mask = 1;
                break;
            case 53:
                mask = 16;
                break;
            case 54:
                mask = 2;
                break;
            case 56:
                mask = 8;
                break;
            default:
                break;
        }
        if (action == 0)
        {
            keyLatch |= mask;
            return;
        }
        keyLatch &= ~mask;
    }

    public final void setScreenSize(int width, int height)
    {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * Also resets the frame timing, so the frame after stopping does not see a long gap.
     */
    public final void stop()
    {
        reset();
        stateChanged = true;
        GameMidlet.instance.resetTiming();
    }

    public final void reset()
    {
        lastKey = -1;
        keyLatch = 0;
    }

    public static int getCurrentState()
    {
        return state;
    }

    protected final void changeState(int newState)
    {
        // Leaving state 100 or 99 sets the static wasPaused flag.
        if (state == 100 || state == 99)
        {
            wasPaused = true;
        }
        prevState = state;
        state = newState;
        // Marks the tick count so getStateTime measures from this change.
        ticksMark = ticks;
    }

    protected final void setGhostState(int newState)
    {
        prevGhostState = ghostState;
        ghostState = newState;
        stepsMark = steps;
    }

    protected final int getStateTime()
    {
        return ticks - ticksMark;
    }

    protected final int getGhostStateTime()
    {
        return steps - stepsMark;
    }

    /**
     * Looks up a sprite in the cache that obtainEmptyCache returns.
     */
    static AnimationData getSprite(int spriteId)
    {
        return AnimationData.getEntry(AnimationData.obtainEmptyCache(), spriteId);
    }

    protected static void drawObject(Graphics graphics, int spriteId, int x, int y, int time)
    {
        AnimationData sprite;
        (sprite = AnimationData.getEntry(AnimationData.obtainEmptyCache(), spriteId)).seekTo(time);
        sprite.paintAt(graphics, x, y);
    }

    public final void addTime(int delta)
    {
        accum += delta;
    }

    // Consumes one 33 ms step from the accumulated time
    public final boolean nextFrame()
    {
        // The test is strictly greater, so exactly 33 ms waits for more time; accum 70 gives two
        // steps and keeps 4.
        if (accum > 33)
        {
            accum -= 33;
            return true;
        }
        return false;
    }

    /**
     * Restarts the shake at full strength for 800 ms, replacing any shake already running.
     */
    static void initShake(int strength)
    {
        shakeLeft = 800;
        shakeTime = 800;
        shakeStrength = strength;
    }

    // Offsets are random below a bound that shrinks linearly over 800 ms, then reset to zero
    static void updateShake(int i)
    {
        // For example a strength of 100 gives 95 after the first step, falling to 0 after about 25
        // steps.
        if ((shakeLeft -= 33) > 0)
        {
            int bound;
            offsetX = GameDisplay.randomBelow(bound = shakeStrength * shakeLeft / shakeTime);
            offsetY = GameDisplay.randomBelow(bound);
            return;
        }
        // Once the time runs out the offsets are zeroed on every call, so later calls keep them at
        // 0.
        offsetX = 0;
        offsetY = 0;
    }
}
