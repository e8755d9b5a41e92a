/*
 * Runs the game loop as a Runnable queued on the display thread and maps the MIDlet lifecycle onto
 * four hooks that subclasses supply. startApp queues run through callSerially, and each run does
 * one frame: first-time setup, any pending resume, frame timing, a trial time limit and then
 * update, after which it queues itself again unless the app is pausing or exiting. The loopQueued
 * flag, guarded by the instance lock, keeps startApp from queueing a second loop while one is
 * running or waiting, and releaseLoop clears it when the loop stops. pauseApp and destroyApp only
 * set flags and stop audio; the loop reacts on its next pass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    /**
     * Time of the previous frame in ms; resetTiming and a resume set it to now so the next delta
     * leaves out the gap.
     */
    private long lastTime;
    /**
     * Next frameTimes slot to overwrite, kept within 0 to 7 by masking with 7.
     */
    private int frameIndex;
    /**
     * Ring of the last 8 raw frame times; it is allocated on the first run, so resetTiming must
     * not be called before that.
     */
    private int[] frameTimes;
    /**
     * Sum of the ring's values, each capped at 500, so the average is never above 500.
     */
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean exiting;
    /**
     * Set when destroyApp was unconditional; the loop then skips its own exit steps, because
     * destroyApp has already sent event 3.
     */
    private boolean forcedExit;
    private boolean paused;
    /**
     * Set by startApp on resume; the loop handles it on its next pass, and releaseLoop checks it
     * so a resume is not dropped.
     */
    private boolean resumeRequested;
    /**
     * True from the moment startApp queues run until releaseLoop clears it; every read and write
     * happens under the instance lock.
     */
    private boolean loopQueued;
    /**
     * Set by the constructor to the newest midlet; static helpers such as openUrl and the trial
     * code reach the game through it.
     */
    static GameMidlet instance;
    /**
     * Set before a platform request so the long gap that follows is not taken as a pause; cleared
     * after every timed frame.
     */
    static boolean slowFrameExpected;
    /**
     * When set, the next frame skips the trial clock; cleared after every timed frame.
     */
    static boolean skipNextUpdate;

    protected GameMidlet()
    {
        instance = this;
        GameDisplay.attach(this);
    }

    /**
     * Runs one frame per call and queues itself again through callSerially, so frames run one
     * after another on the event thread and never overlap.
     */
    public void run()
    {
        l1:
        {
            l2:
            {
                try
                {
                    try
                    {
                        // One-time setup happens on the loop's own thread, and event 2 is sent
                        // once, before the first update.
                        if (!initialized)
                        {
                            frameTimes = new int[8];
                            resetTiming();
                            GameDisplay.loadStrings();
                            onEvent(2);
                            initialized = true;
                        }
                        // A resume sends event 1 and redraws before timing goes on; startApp has
                        // already set lastTime, so the paused time is not counted.
                        if (resumeRequested)
                        {
                            onEvent(1);
                            GameDisplay.releasePressed(1);
                            paused = false;
                            resumeRequested = false;
                            GameDisplay.drawHud();
                        }
                        if (!paused && !exiting)
                        {
                            // Average of the last 8 frame times, each capped at 500 ms
                            long currentTimeMillis;
                            int frameTime = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastTime);
                            lastTime = currentTimeMillis;
                            // Example: frames of 40 ms fill the ring to a sum of 320 and an
                            // average of 40, while one 900 ms frame adds only 500, giving (280 +
                            // 500) >> 3 = 97.
                            frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
                            frameTimeSum += Math.min(frameTime, 500);
                            // The raw time is stored and capped again when it is subtracted, which
                            // keeps the sum equal to the capped total.
                            frameTimes[frameIndex] = frameTime;
                            frameIndex = frameIndex + 1 & 7;
                            int averageTime = frameTimeSum >> 3;
                            // A long gap between frames is handled like a pause and resume
                            if (!slowFrameExpected && getLastFrameDelta() > 2000)
                            {
                                GameDisplay.pauseAudio();
                                GameDisplay.stopAudio();
                                onEvent(0);
                                GameDisplay.releasePressed(0);
                                onEvent(1);
                                GameDisplay.releasePressed(1);
                            }
                            slowFrameExpected = false;
                            if (!skipNextUpdate)
                            {
                                // The trial clock counts raw frame time only while the trial is
                                // active and has a limit; past the limit the state becomes 1, the
                                // trial stops and event 5 goes to the game, which DCGravity uses
                                // to release the screen's resources.
                                TrialState trial = GameDisplay.getPlayerState();
                                int delta = getLastFrameDelta();
                                TrialState trialState = trial;
                                if (trial.active && trialState.timeLimit != 0)
                                {
                                    trialState.elapsed += delta;
                                    if (trialState.elapsed > trialState.timeLimit)
                                    {
                                        trialState.state = 1;
                                        trialState.active = false;
                                        instance.onEvent(5);
                                    }
                                }
                            }
                            skipNextUpdate = false;
                            GameDisplay.flushInput();
                            // update gets the capped average, not this frame's raw time.
                            update(averageTime);
                            GameDisplay.releasePressed(2);
                            GameDisplay.drawHud();
                        }
                        Thread.yield();
                        // A frame on a fast host takes less than the 1 ms that the step clock
                        // counts at least, so frames are spaced to keep game time at real time.
                        Thread.sleep(10);
                    }
                    catch (Exception e)
                    {
                        // An exception ends this frame early, but the loop still goes on through
                        // the rescheduling below.
                        e.printStackTrace();
                        break l2;
                    }
                }
                catch (Throwable e)
                {
                    // A throwable still reschedules or releases the loop before it is rethrown, so
                    // the loop is not left marked as queued.
                    if (!exiting && !paused)
                    {
                        Display.getDisplay(this).callSerially(this);
                    }
                    else
                    {
                        synchronized (this)
                        {
                            releaseLoop();
                        }
                    }
                    throw e;
                }
                // Normal end of a frame: the next one is queued unless the app is pausing or
                // exiting.
                if (!exiting && !paused)
                {
                    Display.getDisplay(this).callSerially(this);
                    break l1;
                }
                // Clearing loopQueued lets startApp queue the loop again.
                synchronized (this)
                {
                    releaseLoop();
                    break l1;
                }
            }
            if (!exiting && !paused)
            {
                Display.getDisplay(this).callSerially(this);
            }
            else
            {
                synchronized (this)
                {
                    releaseLoop();
                }
            }
        }
        // Reached at the end of every pass; a non-forced exit is finished here by stopping audio
        // and sending event 3 before notifyDestroyed.
        if (exiting && !forcedExit)
        {
            GameDisplay.stopAudio();
            GameDisplay.releaseAudio();
            onEvent(3);
            notifyDestroyed();
        }
    }

    /**
     * Called holding the lock as the loop stops: a resume that came after the paused check
     * found loopQueued still set, so the loop queues itself for it.
     */
    private void releaseLoop()
    {
        if (resumeRequested)
        {
            // The resume keeps loopQueued set, since a run is queued again.
            Display.getDisplay(this).callSerially(this);
        }
        else
        {
            loopQueued = false;
        }
    }

    /**
     * Only sets flags and stops audio; for a non-forced exit the loop finishes the shutdown on its
     * next pass, so notifyDestroyed comes from run.
     */
    protected void destroyApp(boolean unconditional)
    {
        GameDisplay.stopAudio();
        GameDisplay.releaseAudio();
        forcedExit = unconditional;
        exiting = true;
        if (unconditional)
        {
            onEvent(3);
            return;
        }
    }

    /**
     * The paused check makes repeated calls send event 0 only once; the loop sees paused and stops
     * rescheduling after its current pass.
     */
    protected void pauseApp()
    {
        if (!paused)
        {
            GameDisplay.pauseAudio();
            GameDisplay.stopAudio();
            onEvent(0);
            GameDisplay.releasePressed(0);
            paused = true;
        }
    }

    protected void startApp()
    {
        // On resume lastTime is set first so the first frame after the pause has a short delta; if
        // the loop is still queued it picks up resumeRequested itself, otherwise a new loop is
        // queued.
        if (started && paused)
        {
            lastTime = System.currentTimeMillis();
            resumeRequested = true;
            synchronized (this)
            {
                // loopQueued stops a second loop from being queued while one is already
                // waiting.
                if (paused && !loopQueued)
                {
                    loopQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        // The first start shows the display and queues the first run, which does the one-time
        // setup.
        if (!started)
        {
            GameDisplay.showDisplay();
            synchronized (this)
            {
                if (!loopQueued)
                {
                    loopQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void render(Graphics graphics);

    public abstract void update(int elapsed);

    public abstract void onKey(int key, int type);

    public abstract void onEvent(int type);

    /**
     * Clears the ring and sets lastTime to now, so the average restarts from zero: after a reset
     * one 30 ms frame gives 30 >> 3 = 3, which reaches 30 only after eight frames.
     */
    public final void resetTiming()
    {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++)
        {
            frameTimes[i] = 0;
        }
        frameTimeSum = 0;
    }

    /**
     * Reads the most recently written slot, wrapping from 0 back to 7.
     */
    private int getLastFrameDelta()
    {
        int lastSlot;
        if ((lastSlot = frameIndex - 1) < 0)
        {
            lastSlot = 7;
        }
        return frameTimes[lastSlot];
    }

    /**
     * Returns false only when platformRequest throws; if it returns true the app must exit first,
     * so destroyApp(false) flags the exit and the loop ends the app.
     */
    public static boolean openUrl(String url)
    {
        boolean succeeded = true;
        try
        {
            slowFrameExpected = true;
            if (instance.platformRequest(url))
            {
                instance.destroyApp(false);
            }
        }
        catch (Exception e)
        {
            succeeded = false;
        }
        return succeeded;
    }
}
