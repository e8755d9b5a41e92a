import javax.microedition.lcdui.Graphics;

public class Widget
{
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int keyState;
    protected int flags;
    protected int lastKey = -1;
    protected static int time;
    protected int value;
    protected int prevValue;
    protected int prevTime;
    protected boolean done;
    public static boolean paused;
    protected int ticks;
    protected int steps;
    public static int screenId;
    protected boolean dirty;
    private int accum;
    protected boolean pressed;
    private boolean wasPressed;
    protected boolean released;
    private boolean wasReleased;
    public static boolean wasPaused = false;
    private int ticksMark;
    private int stepsMark;
    protected int scrollX;
    protected int scrollY;
    private static int speedNum;
    private static int speedDen;
    private static int baseSpeed;
    protected static int offsetX;
    protected static int offsetY;

    // Detects the rising edge of the 0x10 and 0x20 flag bits
    public final void updateKeys()
    {
        // Bit 0x10 gives pressed and bit 0x20 gives released, each true for one call only.
        boolean z = (flags & 0x10) != 0;
        boolean z1 = (flags & 0x20) != 0;
        pressed = z && !wasPressed;
        released = z1 && !wasReleased;
        wasPressed = z;
        wasReleased = z1;
    }

    public void init(int screen, int i)
    {
        leftSlot.addSlot(50, -2, null, 0);
        leftSlot.setSlotText(50, leftSlot.getText(3));
        leftSlot.addSlot(51, -2, null, 0);
        leftSlot.addSlot(52, -2, null, 0);
        leftSlot.setSlotText(52, leftSlot.getText(4));
        leftSlot.addSlot(53, -2, null, 0);
        leftSlot.setSlotText(53, leftSlot.getText(16));
        leftSlot.addSlot(55, 8, null, 2);
        leftSlot.setSlotText(55, leftSlot.getText(8));
        screenId = screen;
        leftSlot.setWidget(this);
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
        int code = leftSlot.mapKey(key);
        int mask = 0;
        // Maps the mapped key codes 48 to 56 onto direction and fire bits; any other key gives
        // mask 0 and changes nothing.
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
            keyState |= mask;
            return;
        }
        keyState &= ~mask;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void stop()
    {
        reset();
        done = true;
        GameMidlet.instance.resetTiming();
    }

    public final void reset()
    {
        lastKey = -1;
        keyState = 0;
    }

    public static int getTime()
    {
        return time;
    }

    protected final void setTime(int newTime)
    {
        // A time of 100 or 99 marks the widget as paused before the change.
        if (time == 100 || time == 99)
        {
            wasPaused = true;
        }
        prevTime = time;
        time = newTime;
        // Marks the tick count so getElapsedTicks measures from this change.
        ticksMark = ticks;
    }

    protected final void setValue(int n)
    {
        prevValue = value;
        value = n;
        stepsMark = steps;
    }

    protected final int getElapsedTicks()
    {
        return ticks - ticksMark;
    }

    protected final int getElapsedSteps()
    {
        return steps - stepsMark;
    }

    static AnimationData getLayer(int i)
    {
        return AnimationData.getEntry(AnimationData.obtainEmptyCache(), i);
    }

    protected static void drawLayer(Graphics graphics, int i, int i1, int i2, int i3)
    {
        AnimationData layer;
        (layer = AnimationData.getEntry(AnimationData.obtainEmptyCache(), i)).seekTo(i3);
        layer.paintAt(graphics, i1, i2);
    }

    public final void addTime(int i)
    {
        accum += i;
    }

    // Consumes one 33 ms step from the accumulated time
    public final boolean consumeTick()
    {
        // Needs more than 33 ms, so exactly 33 is kept for the next call.
        if (accum > 33)
        {
            accum -= 33;
            return true;
        }
        return false;
    }

    static void initSpeed(int speed)
    {
        speedNum = 800;
        speedDen = 800;
        baseSpeed = speed;
    }

    // Offsets shrink linearly over 800 ms, then reset to zero
    static void updateSpeed(int i)
    {
        // For example a speed of 100 gives 95 after the first step, falling to 0 after about 25
        // steps.
        if ((speedNum -= 33) > 0)
        {
            int i1;
            offsetX = leftSlot.clamp(i1 = baseSpeed * speedNum / speedDen);
            offsetY = leftSlot.clamp(i1);
            return;
        }
        offsetX = 0;
        offsetY = 0;
    }
}
