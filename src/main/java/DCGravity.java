/*
 * Drives the game's loading and then hands each frame to one loaded screen. The update method
 * first runs six loading stages, one per call: palettes, three fonts, two arrow animations that
 * set the top and bottom arrow spacing, the prepared screen, a slot table read from a resource,
 * and a drain of the pending animation queue. While loading is set, render draws a bar up to half
 * full, and onKey and onEvent do nothing. After the last stage the prepared screen becomes pending
 * and frame timing is reset. Later updates swap that screen in and run its script, and render
 * shows either the second half of the bar or the screen itself.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGravity extends GameMidlet
{
    /**
     * Screen built in stage 3; it reaches update and render only after loading ends, by way of
     * pendingScreen.
     */
    private Object[] preparedScreen;
    /**
     * Screen that update, render, onKey and onEvent act on; it is null until the first update
     * after loading, so every handler checks it.
     */
    private Object[] currentScreen;
    /**
     * Screen to switch to at the start of the next loaded update; a change here takes effect only
     * there.
     */
    private Object[] pendingScreen;
    /**
     * Set once after the last stage and never cleared, so update skips the loading branch from
     * then on.
     */
    private boolean loaded;
    private boolean loading;
    /**
     * Set to 6 together with loading, and render divides by it only while loading is set, so that
     * division never sees zero.
     */
    private int stageCount;
    /**
     * Index of the next stage to run; it goes from 0 up to stageCount, and reaching stageCount
     * ends loading.
     */
    private int stage;
    /**
     * Starts at 0, so the second half of the bar shows from the first loaded frame; it is only
     * assigned from getProgress, and once that gives -1 update stops polling and render draws the
     * screen instead.
     */
    private int progress;
    /**
     * Ten-slot font table filled by AnimationData.loadFont in stage 1; the three fonts are passed
     * together to setDefaultFonts and to setupState.
     */
    private Object[] titleFont;
    private Object[] bodyFont;
    private Object[] footerFont;

    /**
     * Called each frame with the averaged frame time; during loading it does at most one step per
     * call and returns, so elapsed is unused until loading is done.
     */
    public final void update(int elapsed)
    {
        if (!loaded)
        {
            if (!this.loading)
            {
                // The first call only arms loading and returns, so stage 0 runs on the second call
                // and the bar is drawn once at 0 percent before any work.
                stageCount = 6;
                stage = 0;
                loading = true;
                return;
            }
            // Loading runs one stage per frame so the progress bar can be drawn in between
            if (stage < stageCount)
            {
                switch (stage)
                {
                    case 0:
                        AnimationData.loadPalettes();
                        break;
                    case 1:
                        {
                            try
                            {
                                // A fallback system font is made for the body and footer only when
                                // their image fails to load; otherwise null goes to loadFont.
                                Font bodyFallback = null;
                                Font footerFallback = null;
                                Image titleImage = GameDisplay.loadImage(-1);
                                Image bodyImage = GameDisplay.loadImage(327680);
                                Image footerImage = GameDisplay.loadImage(196608);
                                // Font.getFont(32, 0, 8) asks for a monospace, plain, small
                                // system font, the fallback for the title font.
                                Font titleFallback = Font.getFont(32, 0, 8);
                                if (bodyImage == null)
                                {
                                    // Monospace, bold, small.
                                    bodyFallback = Font.getFont(32, 1, 8);
                                }
                                if (footerImage == null)
                                {
                                    // Monospace, bold, medium.
                                    footerFallback = Font.getFont(32, 1, 0);
                                }
                                Object[] titleFont = new Object[10];
                                AnimationData.loadFont(titleFont, titleImage, GameDisplay.openStream(-1), titleFallback, 0, -1);
                                this.titleFont = titleFont;
                                Object[] bodyFont = new Object[10];
                                AnimationData.loadFont(bodyFont, bodyImage, GameDisplay.openStream(393216), bodyFallback, 16777215, 0);
                                this.bodyFont = bodyFont;
                                Object[] footerFont = new Object[10];
                                AnimationData.loadFont(footerFont, footerImage, GameDisplay.openStream(262144), footerFallback, 16776960, 0);
                                this.footerFont = footerFont;
                                AnimationData.setDefaultFonts(this.footerFont, this.titleFont, this.bodyFont);
                                // The footer font also serves the soft key labels.
                                GameDisplay.setSoftKeyFont(this.footerFont);
                                break;
                            }
                            catch (IOException e)
                            {
                                // On an IOException the stage still counts as done, since break
                                // leaves the switch and stage advances; any font field not yet
                                // assigned stays null.
                                break;
                            }
                        }
                    case 2:
                        {
                            // Each call builds one frame set from three resource ids; the first
                            // set drives primary, the second secondary.
                            Object[][] baseFrames = AnimationData.loadFrames(new int[]{655366, 655368, 655367});
                            Object[][] currentFrames = AnimationData.loadFrames(new int[]{655369, 655371, 655370});
                            AnimationData baseAnim = new AnimationData(baseFrames, true);
                            AnimationData currentAnim = new AnimationData(currentFrames, true);
                            AnimationData.primary = baseAnim;
                            AnimationData.secondary = currentAnim;
                            AnimationData.topArrowSpace = 0;
                            // topArrowSpace becomes the largest frame span over all base sequences
                            // plus two, for example spans 3 and 7 give 9.
                            for (int i = 0; i < baseAnim.getSequenceCount(); i++)
                            {
                                baseAnim.setSequence(i, -1, true);
                                AnimationData.topArrowSpace = Math.max(AnimationData.topArrowSpace, baseAnim.getHeight() + 2);
                            }
                            AnimationData.bottomArrowSpace = 0;
                            // bottomArrowSpace is worked out the same way as topArrowSpace, but over the
                            // sequences of the secondary animation.
                            for (int i = 0; i < currentAnim.getSequenceCount(); i++)
                            {
                                currentAnim.setSequence(i, -1, true);
                                AnimationData.bottomArrowSpace = Math.max(AnimationData.bottomArrowSpace, currentAnim.getHeight() + 2);
                            }
                            break;
                        }
                    case 3:
                        {
                            Object[] screen = new Object[19];
                            Object[] state = new Object[15];
                            // Stage 3 uses the fonts from stage 1, so the stage order matters; the
                            // state array gets this midlet and the three fonts before loadFrames
                            // builds the screen with it.
                            GameDisplay.setupState(state, this, footerFont, titleFont, bodyFont);
                            AnimationData.loadFrames(screen, 131072, state);
                            preparedScreen = screen;
                            break;
                        }
                    case 4:
                        {
                            byte[] data = GameDisplay.loadResource(5242881);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            // The loop counts bytes itself, 11 per record, while the stream moves
                            // its own read position in step.
                            int offset = 0;
                            int length = data.length;
                            try
                            {
                                // Each record is 11 bytes long
                                while (offset < length)
                                {
                                    int slotId = stream.read();
                                    int textId = stream.readInt();
                                    // A flag byte of exactly 1 takes the image from AnimationData;
                                    // any other value takes it from GameDisplay.
                                    int fromAnimation = stream.read() == 1 ? 1 : 0;
                                    int imageId = stream.readInt();
                                    // The cost is one unsigned byte, 0 to 255.
                                    int cost = stream.read();
                                    offset += 11;
                                    Image image = null;
                                    // An image id of -1 means no image, and setSlot then gets
                                    // null.
                                    if (imageId != -1)
                                    {
                                        if (fromAnimation != 0)
                                        {
                                            image = AnimationData.loadImage(imageId);
                                        }
                                        else
                                        {
                                            image = GameDisplay.loadImage(imageId);
                                        }
                                    }
                                    GameDisplay.setSlot(slotId, textId, image, cost);
                                }
                                break;
                            }
                            catch (IOException e)
                            {
                                // A read failure ends the table early; slots already set stay set
                                // and the stage still advances.
                                break;
                            }
                        }
                    case 5:
                        // getPendingCount is read again on each pass, so if advanceQueue shrinks
                        // the queue the loop runs fewer times than the starting count: a count of
                        // 4 that drops by one per advance stops after 2 passes.
                        for (int i = 0; i < AnimationData.getPendingCount(); i++)
                        {
                            AnimationData.advanceQueue();
                        }
                        break;
                    default:
                        break;
                }
                // Every stage, including one whose try failed, advances here, and the return keeps
                // the work to one stage per frame.
                stage++;
                return;
            }
            // Clearing loading here hands input and drawing over to the loaded screen.
            loaded = true;
            loading = false;
            // The prepared screen becomes current only on the next update, through the pending
            // check.
            pendingScreen = preparedScreen;
            // Timing is reset so the long loading frames neither raise the frame average nor trip
            // the two-second gap check in the loop.
            resetTiming();
            return;
        }
        // The references are compared, so a swap is picked up once; setting pendingScreen to the
        // screen already shown does nothing.
        if (pendingScreen != currentScreen)
        {
            currentScreen = pendingScreen;
        }
        if (currentScreen != null)
        {
            // runScript gets the capped average frame time, not the raw time of this frame.
            AnimationData.runScript(currentScreen, elapsed);
            // While progress is not -1 it tracks screen progress, and the screen is shown as
            // the second half of the bar.
            if (progress != -1)
            {
                progress = AnimationData.getProgress(currentScreen);
            }
        }
    }

    public final void render(Graphics graphics)
    {
        if (loading)
        {
            // For example stage 3 of 6 gives 3 * 50 / 6 = 25 percent; loading fills only the first
            // half.
            drawProgressBar(graphics, stage * 50 / stageCount);
            return;
        }
        if (currentScreen != null)
        {
            if (progress != -1)
            {
                // Progress is halved into the second half: 100 gives 50 + 50 = 100, and 37 gives
                // 50 + 18 = 68.
                drawProgressBar(graphics, 50 + (progress >> 1));
                return;
            }
            AnimationData.drawObject(currentScreen, graphics);
        }
    }

    public final void onKey(int key, int type)
    {
        // Key input is ignored while loading is under way.
        if (loading)
        {
            return;
        }
        if (currentScreen != null)
        {
            AnimationData.handleKey(currentScreen, key, type);
        }
    }

    /**
     * Event 1 resets the screen's state and event 5 releases its resources; events 0, 2 and 3 sent
     * by the loop are ignored here.
     */
    public final void onEvent(int type)
    {
        if (loading)
        {
            return;
        }
        if (currentScreen != null)
        {
            if (type == 1)
            {
                AnimationData.resetState(currentScreen);
                return;
            }
            if (type == 5)
            {
                AnimationData.releaseResources(currentScreen);
            }
        }
    }

    /**
     * Clears the whole screen to white and draws a black outlined bar centred on it, with a 2
     * pixel gap inside the outline before the fill.
     */
    private static void drawProgressBar(Graphics graphics, int percent)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight());
        // The bar is half the screen wide: 176 gives 88, and 240 gives 120.
        int barWidth = GameDisplay.getScreenWidth() * 88 / 176;
        int barHeight;
        // The height is 8/208 of the screen height, at least 5: a 208 pixel screen gives 8, while
        // 100 gives 3, which is raised to 5.
        if ((barHeight = (GameDisplay.getScreenHeight() << 3) / 208) < 5)
        {
            barHeight = 5;
        }
        // Shift binds looser than minus, so this is (width - barWidth) / 2, which centres the bar.
        int barX = GameDisplay.getScreenWidth() - barWidth >> 1;
        int barY = GameDisplay.getScreenHeight() - barHeight >> 1;
        // The fill spans the inner width less 2 pixels on each side; with a bar 88 wide, 50
        // percent gives 84 * 50 / 100 = 42.
        int fillWidth = (barWidth - 4) * percent / 100;
        graphics.setColor(0);
        // drawRect covers one pixel more than its width and height, so passing barWidth - 1 makes
        // the outline exactly barWidth wide.
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}
