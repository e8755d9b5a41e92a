/*
 * Plays frame-based animations parsed from packed resources, and holds the static screen, text and
 * menu code built on them. parseFrame turns a resource into an Object[6] sequence record: frame
 * lengths, frame start times, shared-frame references, bounds and duration, flags and per-frame
 * records. It places image references in a static image cache and nested animations in a static
 * component list; instances then step through a record with advanceBy or seekTo and draw it with
 * paint. Reference counts kept by tickCounters through setData, release and releaseImages decide
 * when evictUnused frees cached images and when a component is released. Screen records driven by
 * runScript and advanceState build menu panels step by step under a time budget, and each panel
 * keeps its layout, scroll and focus state in the int array at index 23 and the flag array at
 * index 27, which layout, advanceScroll, drawPanel and handleInput all share.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Animation instance that plays frame sequences loaded from packed resource data.
public final class AnimationData {

    /**
     * All sequences of a multi-sequence animation; null when the animation was built from a single
     * sequence, in which case only sequence is set.
     */
    private Object[][] sequences;

    /**
     * The sequence being played. Slot [0] holds frame lengths and [1] frame start times. Slot [2]
     * holds shared-frame references and [3] the bounds x, y, width, height, then total duration
     * and one extra value. Slot [4] holds flags (loop, child-time mode, one more) and [5] one
     * record per frame.
     */
    private Object[] sequence;

    /**
     * Index of the current frame in the arrays of sequence; set to 0 by setSequence and clamped to
     * the last frame when playback finishes.
     */
    private int frameIndex;

    /**
     * Time already spent in the current frame, in fixed point with fractionBits fraction bits, so
     * 2048 means two whole ticks.
     */
    private int frameOffset;

    /**
     * When true, crossing a frame boundary in advanceBy drops the leftover sub-frame time instead
     * of carrying it into the next frame.
     */
    private boolean dirty;

    /**
     * Play mode given to setSequence: -2 takes looping from the sequence's own flag, -1 loops
     * forever, a positive value is a number of plays; reset turns it into playsLeft.
     */
    private int playMode;

    /**
     * Remaining plays: -1 means endless, 0 means finished; advanceBy decrements a positive value
     * each time the last frame is passed.
     */
    private int playsLeft;

    /**
     * Number of fraction bits in frameOffset and speed; 10 once the static block has run.
     */
    private static int fractionBits;

    /**
     * Fixed-point one, 1 << fractionBits.
     */
    private static int unit;

    /**
     * Playback speed in units of unit. The initializer runs per instance after the static block,
     * so it starts at 1024, normal speed.
     */
    private int speed = unit;

    /**
     * Completed loops since the last reset. paint adds cycles times the duration to the position
     * to get a continuous time for child components, and seekTo sets it from the requested time.
     */
    private int cycles;

    /**
     * Cache from resource key to parsed sequence record used by readImages, so panels built during
     * one load share parsed data. runScript creates it before an entry is parsed, and advanceState
     * drops it when a transition completes.
     */
    private static Hashtable resourceTable;

    /**
     * Shared zero-length table given by loadTable to slots whose stored size is 0.
     */
    private static int[] emptyTable;

    // shared arrays used for frame id -1
    private static int[] singleSlot;

    /**
     * Frame length table for the frame id -1 placeholder; its single Integer.MAX_VALUE length
     * keeps advanceBy from ever leaving that frame.
     */
    private static int[] maxValueTable;

    /**
     * Frame records for the frame id -1 placeholder, built once on first use and shared by every
     * placeholder sequence.
     */
    private static Object[][] loadedData;

    // default collision boxes for frames without any
    private static int[][] defaultBoxes;

    // default graphics list for frames without any
    private static int[][] defaultGraphics;

    // scratch result of the image cache lookup: slot, extra value
    private static int[] pair;

    /**
     * Shared keyed animation cache returned by obtainEmptyCache: [0] hash tables, [1] keys waiting
     * to be preloaded, [2] preload cursor; disposeCache sets it back to null.
     */
    private static Object[] sharedData;

    /**
     * CRC-32 lookup table, built on the first call to crc32.
     */
    private static int[] crcTable;

    // pending image requests, 5 ints each: slot, image, bank, ops, frame count
    private static int[] loadQueue;

    /**
     * Number of 5-int requests stored in loadQueue; advanceQueue resets it to 0 once every request
     * has been handled.
     */
    private static int pendingCount;

    // read position in the pending image queue
    private static int queueReadPos;

    /**
     * Element i is the Image[] for cache slot i, or null while the slot is free or its request is
     * still queued; the parallel arrays below describe the same slots.
     */
    private static Vector imageCache = new Vector(96, 96);

    /**
     * Per-slot count of live element references kept by tickCounters; evictUnused frees slots
     * whose count is 0.
     */
    private static short[] imageRefCounts = new short[96];

    /**
     * Image resource id per cache slot; -1, written by evictUnused, marks a slot that
     * findCacheSlot may hand out again.
     */
    private static int[] cacheImageIds = new int[96];

    /**
     * Bank byte per cache slot, compared unsigned by findCacheSlot.
     */
    private static byte[] cacheBanks = new byte[96];

    /**
     * Per-slot key combining zoom and transform, built in parseFrame, so one image at two zooms
     * takes two slots.
     */
    private static short[] cacheImageKeys = new short[96];

    /**
     * Colour tables loaded by loadPalettes; buildFrameImages picks one by bank number for indexed
     * pixel data.
     */
    private static int[][] palettes;

    // component cache
    private static Vector componentList;

    /**
     * Reference count per component slot; when it drops to 0 in tickCounters the component is
     * released and its slot emptied.
     */
    private static short[] componentUsage;

    /**
     * Resource key per component slot, matched by parseFrame to reuse the parsed data of a
     * component already loaded.
     */
    private static int[] instanceKeys;

    // placeholder that reserves a component slot while it is being parsed
    private static Object slotPlaceholder;

    /**
     * Arrow animation that initTable duplicates into cachedPrimary; it must be set before any
     * panel is initialised.
     */
    public static AnimationData primary;

    /**
     * Second arrow animation, which initTable duplicates into cachedSecondary.
     */
    public static AnimationData secondary;

    /**
     * Copy of primary used for the upper scroll arrow and the segment arrows; it is static, so
     * every panel shares it and each initTable call replaces it.
     */
    private static AnimationData cachedPrimary;

    /**
     * Copy of secondary used for the lower scroll arrow.
     */
    private static AnimationData cachedSecondary;

    /**
     * Set while advanceScroll recurses into a child segment, so the shared arrows advance once per
     * tick.
     */
    private static boolean arrowsAdvanced;

    /**
     * Pixels reserved above the entries by the second layout pass for the upper scroll arrow.
     */
    public static int topArrowSpace;

    /**
     * Pixels reserved below the entries by the second layout pass for the lower scroll arrow.
     */
    public static int bottomArrowSpace;

    /**
     * Title font set applied by initTable to each new panel; set through setDefaultFonts.
     */
    private static Object[] defaultTitleFont;

    /**
     * Label font set applied by initTable to each new panel.
     */
    private static Object[] defaultLabelFont;

    /**
     * Item font set applied by initTable to each new panel.
     */
    private static Object[] defaultItemFont;

    // Font set used by splitLines
    private static Object[] splitFontSet;

    // Scratch buffers for fillPolygon
    private static int[] xValues;

    /**
     * For each polygon edge, the y of its upper end once the edge is oriented downwards.
     */
    private static int[] yValues;

    /**
     * For each polygon edge, the y of its lower end; an edge is active on rows from its upper y up
     * to but not including this value.
     */
    private static int[] widthValues;

    /**
     * For each polygon edge, the current x in 16.16 fixed point, stepped by the slope every row.
     */
    private static int[] heightValues;

    /**
     * For each polygon edge, first the other endpoint's x, then the x step per row in 16.16 fixed
     * point.
     */
    private static int[] indexBuffer;

    /**
     * Sorted distinct vertex y values where the set of active edges may change.
     */
    private static int[] valueBuffer;

    // Shared point buffer for curved polygons.
    private static int[] pointBuffer;

    // Build variant tested by drawPanel: 104 moves mode-1 items down 2px and the down arrow 250px.
    private static final class Config { static final int variant = 0; }

    static {
        // Frames with no collision boxes or no graphics share these empty arrays instead of
        // allocating their own.
        defaultBoxes = new int[0][];
        defaultGraphics = new int[0][];
        // Single shared scratch pair; parseFrame writes the cache slot into it and a second value
        // that it always sets to 0.
        pair = new int[2];
        // Serves as both the start-time table and the reference table of the frame id -1
        // placeholder; its one value 0 makes that frame start at time 0.
        singleSlot = new int[1];
        maxValueTable = new int[]{Integer.MAX_VALUE};
        emptyTable = new int[0];
        // With 10 fraction bits unit is 1024, so speed 512 plays at half speed and frameOffset
        // 3072 is three ticks.
        fractionBits = 10;
        unit = 1 << fractionBits;
    }

    /**
     * Parses resource animId with image loading deferred, so any new images are queued for
     * advanceQueue rather than built now.
     */
    public AnimationData(int animId) {
        this(parseFrame(animId, false));
    }

    /**
     * Mode -2 makes the play count come from the sequence's loop flag each time reset runs.
     */
    private AnimationData(Object[][] animData) {
        // A single sequence goes in the sequence field with sequences left null, so
        // getSequenceCount returns 1 and indexOfSequence returns 0.
        if (animData.length == 1) {
            this.setData(null, animData[0], -2);
            return;
        }
        this.setData(animData, null, -2);
    }

    /**
     * Wraps one sequence record, with looping taken from its flag.
     */
    private AnimationData(Object[] animData) {
        this.setData(null, animData, -2);
    }

    /**
     * looping true maps to play mode -1 (endless), false to one play that stops on the last frame.
     */
    public AnimationData(Object[][] animData, boolean looping) {
        if (animData.length == 1) {
            this.setData(null, animData[0], looping ? -1 : 1);
            return;
        }
        this.setData(animData, null, looping ? -1 : 1);
    }

    /**
     * Single-sequence form of the constructor above.
     */
    public AnimationData(Object[] animData, boolean looping) {
        this.setData(null, animData, looping ? -1 : 1);
    }

    /**
     * Leaves both sequence fields null; getSequenceCount returns 0 for such an instance.
     */
    public AnimationData() {}

    /**
     * Builds a new instance over the same parsed records, with its own playback state and its own
     * references added by setData. A positive play count is not kept: playMode 3 gives looping
     * false and so one play, while -1 stays endless and -2 keeps reading the loop flag.
     */
    private AnimationData duplicate() {
        if (this.playMode == -2) {
            if (this.sequences == null) {
                return new AnimationData(this.sequence);
            }
            return new AnimationData(this.sequences);
        }
        if (this.sequences == null) {
            return new AnimationData(this.sequence, this.playMode == -1);
        }
        return new AnimationData(this.sequences, this.playMode == -1);
    }

    /**
     * Drops the references of the old data, adds one reference per element of the new data through
     * tickCounters, then starts sequence 0 in the given mode with dirty set.
     */
    private void setData(Object[][] sequences, Object[] sequence, int mode) {
        // The multi-sequence path goes through release, which also evicts unused images; the
        // single-sequence path only drops references.
        if (this.sequences != null) {
            release();
        } else if (this.sequence != null) {
            releaseImages(this.sequence);
        }
        this.sequences = sequences;
        if (sequences != null) {
            int length = sequences.length;
            // Each sequence of a set is counted once, so a later release must drop each one once
            // to balance.
            while (--length >= 0) {
                tickCounters(sequences[length], 1);
            }
        } else {
            tickCounters(sequence, 1);
            this.sequence = sequence;
        }
        setSequence(0, mode, true);
    }

    /**
     * Total length of the current sequence in ticks; Integer.MAX_VALUE when some frame had length
     * 0 in the resource, which parseFrame treats as endless.
     */
    public final int getDuration() {
        return getSequenceDuration(this.sequence);
    }

    /**
     * Current time in whole ticks: the frame's start time plus the whole ticks spent in it. For
     * example, a frame starting at 12 with frameOffset 2560 gives 12 + 2 = 14.
     */
    public final int getPosition() {
        return ((int[]) sequence[1])[frameIndex] + (frameOffset >> fractionBits);
    }

    /**
     * Scans the current frame's boxes from last to first and returns the last one whose type value
     * at index 4 is 0, as {x1, y1, x2, y2, type}. Returns null when the frame has no box of that
     * type, including frames that use the shared empty box list.
     */
    public final int[] getCollisionBox() {
        Object[] record = getRecord(this.sequence, frameIndex);
        int length = ((int[][]) record[2]).length;
        while (--length >= 0) {
            if (((int[][]) record[2])[length][4] == 0) {
                return ((int[][]) record[2])[length];
            }
        }
        return null;
    }

    /**
     * Restarts the current sequence and replays it up to positionTicks. A looping sequence wraps
     * the target and restores the cycle count: duration 30 and position 75 give target 15 and
     * cycles 2. A sequence with one play left is clamped, so 40 becomes 30 and advanceBy stops on
     * the last frame.
     */
    public final void seekTo(int positionTicks) {
        int target = positionTicks;
        int total = getSequenceDuration(this.sequence);
        // A sequence repeats while playsLeft is -1 or more than one play remains.
        boolean looping = this.playsLeft == -1 || this.playsLeft > 1;
        if (looping) {
            target %= total;
        } else if (target > total) {
            target = total;
        }
        reset(0);
        // dirty is cleared during the replay so the remainder carries across frames and the seek
        // lands exactly on the target. speed is set to unit so the target is not scaled by the
        // current playback speed. Both are restored afterwards.
        boolean savedDirty = this.dirty;
        int savedSpeed = this.speed;
        this.dirty = false;
        this.speed = unit;
        advanceBy(target);
        this.speed = savedSpeed;
        this.dirty = savedDirty;
        if (looping) {
            // Set last, over whatever advanceBy counted, so cycles matches the requested time
            // rather than the replay.
            this.cycles = positionTicks / total;
        }
    }

    /**
     * Moves playback forward, possibly across several frames in one call, and applies the play
     * count at the end of the sequence. For frame lengths 2 and 3 at normal speed from frame 0,
     * advanceBy(3) adds 3072; the loop subtracts 2048 and moves to frame 1 with one tick already
     * spent there.
     */
    public final void advanceBy(int ticks) {
        // Ticks are scaled by speed, a speed in 1/1024 units where unit (1024) means normal
        // speed, so 3 ticks at normal speed add 3072. If the product comes out zero while speed is
        // positive, one sub-unit step is forced so the animation still moves.
        if (ticks > 0 && (ticks *= this.speed) == 0 && this.speed > 0) {
            ticks = 1;
        }
        int frameLength;
        // frameTicks is the current frame length in fixed point, so it can be subtracted from
        // frameOffset.
        int frameTicks = (frameLength = getFrameLength(this.sequence, frameIndex)) << fractionBits;
        this.frameOffset += ticks;
        // Loops while the whole ticks spent reach the frame length, so one large step can pass
        // several short frames.
        while (this.frameOffset >> fractionBits >= frameLength) {
            this.frameOffset -= frameTicks;
            if (this.dirty) {
                this.frameOffset = 0;
            }
            // The frame count is taken from the number of frame records.
            int length = ((Object[][]) sequence[5]).length;
            this.frameIndex++;
            if (this.frameIndex >= length) {
                // playsLeft counts remaining plays when positive; -1 loops forever and is never
                // decremented; 0 means finished.
                if (this.playsLeft > 0) {
                    this.playsLeft--;
                }
                if (this.playsLeft == 0) {
                    // A finished sequence rests on its last frame with the offset one fixed-point
                    // step short of the frame end, so getPosition stays inside the sequence and
                    // later calls clamp here again.
                    this.frameIndex = length - 1;
                    this.frameOffset = frameTicks - 1;
                    return;
                }
                // Wrapping starts the sequence over at frame 0 and counts one completed loop.
                this.frameIndex = 0;
                this.cycles++;
            }
            // The next frame's length is loaded before the loop test runs again.
            frameTicks = (frameLength = getFrameLength(this.sequence, frameIndex)) << fractionBits;
        }
    }

    /**
     * Draws the current frame with its origin at x, y on the shared draw context. A frame whose
     * only element is an image is drawn straight from the image cache. Any other frame is drawn
     * element by element, with the frame chosen again from the continuous time rather than from
     * frameIndex.
     */
    public final void paint(int x, int y) {
        Object[] record = getRecord(sequence, frameIndex);
        // Records hold their graphics list at index 0; a frame with none returns before touching
        // the draw context.
        int[][] commands = (int[][]) record[0];
        int commandCount = commands.length;
        if (commandCount == 0) {
            return;
        }
        // The draw context holds the Graphics at index 0 and a two-int origin at index 3, which
        // drawImageAt, fillPolygon and the primitive cases add to coordinates.
        Object[] context = GameDisplay.getDrawContext();
        int position = getPosition();
        int offsetX = 0;
        int offsetY = 0;
        boolean singleImage = false;
        Image[] images = null;
        int[] first;
        // The fast path needs exactly one element of type 1. Its offset is negated here and
        // negated back when drawn, so the image lands at x + element[1], y + element[2].
        if (commandCount == 1 && (first = commands[0])[0] == 1) {
            singleImage = true;
            offsetX = -first[1];
            offsetY = -first[2];
            images = getCachedFrames(first[3]);
        }
        // Continuous time across loops; for example, position 14 in the third pass of a 30-tick
        // sequence gives 14 + 2 * 30 = 74.
        int time = position + cycles * getSequenceDuration(sequence);
        if (!singleImage) {
            int childTime = time;
            int wrapped = time;
            // Wrapped back into one pass; an endless sequence keeps its Integer.MAX_VALUE
            // duration, so times below it are never wrapped.
            int total = ((int[]) sequence[3])[4];
            if (wrapped >= total) {
                wrapped %= total;
            }
            // Find the last frame whose start time is not after the wrapped time.
            int wrappedFrame;
            // Searches from the last frame backwards, so with start times 0, 12 and 20 a wrapped
            // time of 14 selects frame 1.
            int index = ((int[]) sequence[0]).length;
            while (true) {
                if (--index < 0) {
                    wrappedFrame = -1;
                    break;
                }
                if (wrapped >= ((int[]) sequence[1])[index]) {
                    wrappedFrame = index;
                    break;
                }
            }
            // With flag [1] clear, children get time relative to the start of this frame, e.g. 14
            // - 12 = 2; with it set they get the continuous time.
            if (!((boolean[]) sequence[4])[1]) {
                childTime = wrapped - ((int[]) sequence[1])[wrappedFrame];
            }
            Object[] frame = ((Object[][]) sequence[5])[wrappedFrame];
            Object[] frameContext = GameDisplay.getDrawContext();
            // The origin is saved so it can be restored after child components, which set it again
            // when they paint.
            int savedX = ((int[]) frameContext[3])[0];
            int savedY = ((int[]) frameContext[3])[1];
            // Moves the origin to x, y so element coordinates stored relative to the animation
            // land in place.
            setOffset(frameContext, x, y);
            int elementCount = ((int[][]) frame[0]).length;
            for (int e = 0; e < elementCount; e++) {
                int[] element = ((int[][]) frame[0])[e];
                int type = element[0];
                if (type == 1) {
                    // Type 1 elements carry their offset at [1], [2] and the image cache slot at
                    // [3].
                    drawImageAt(frameContext, getCachedFrames(element[3]), element[1], element[2], 0);
                } else if (type == 9) {
                    // Type 9 elements are nested components: [4] is the slot in the component list
                    // and [1], [2] the offset from this animation.
                    int childX = element[1] + x;
                    int childY = element[2] + y;
                    AnimationData child = getAnimation(element[4]);
                    Object[] childData = child.sequence;
                    // The child is drawn only when its bounds rectangle, placed at the child
                    // position minus its bounds offset, overlaps the current clip on both axes.
                    if (childX - getBoundsX(childData) + getBoundsWidth(childData) > ((Graphics) frameContext[0]).getClipX()
                            && childY - getBoundsY(childData) + getBoundsHeight(childData) > ((Graphics) frameContext[0]).getClipY()) {
                        if (childX - getBoundsX(childData) < ((Graphics) frameContext[0]).getClipX() + ((Graphics) frameContext[0]).getClipWidth()
                                && childY - getBoundsY(childData) < ((Graphics) frameContext[0]).getClipY() + ((Graphics) frameContext[0]).getClipHeight()) {
                            // The child is reset and replayed to this parent's time before
                            // painting, so its own advance state does not matter.
                            child.seekTo(childTime);
                            child.paint(childX, childY);
                        }
                    }
                } else {
                    ((Graphics) frameContext[0]).setColor(element[1]);
                    // All remaining element types store their colour at [1]. They are not drawn
                    // through drawImageAt, so the origin is added here by hand.
                    int translateX = ((int[]) frameContext[3])[0];
                    int translateY = ((int[]) frameContext[3])[1];
                    // Type 4 is a line between [2],[3] and [4],[5]; type 2 is a filled rectangle;
                    // type 5 is a filled ellipse drawn as a full 360-degree arc. Type 6 is a
                    // polygon whose point count is at [2] and whose x, y pairs start at [3].
                    if (type == 4) {
                        ((Graphics) frameContext[0]).drawLine(element[2] + translateX, element[3] + translateY,
                                element[4] + translateX, element[5] + translateY);
                    } else if (type == 2) {
                        ((Graphics) frameContext[0]).fillRect(element[2] + translateX, element[3] + translateY,
                                element[4], element[5]);
                    } else if (type == 5) {
                        ((Graphics) frameContext[0]).fillArc(element[2] + translateX, element[3] + translateY,
                                element[4], element[5], 0, 360);
                    } else if (type == 6) {
                        fillPolygon(frameContext, element, 3, element[2]);
                    } else {
                        // Curved polygon: the first pass counts points, the second fills the buffer.
                        int segmentCount = element[2];
                        int pointCount = 0;
                        int written = 0;
                        for (int pass = 0; pass < 2; pass++) {
                            // The buffer is static and grows only when too small, at two ints per
                            // point, so later curves reuse it.
                            if (pass == 1 && (pointBuffer == null || pointBuffer.length < pointCount << 1)) {
                                pointBuffer = new int[pointCount << 1];
                            }
                            int offset = 3;
                            for (int s = 0; s < segmentCount; s++) {
                                int startX = element[offset];
                                int startY = element[offset + 1];
                                int outX = element[offset + 4];
                                int outY = element[offset + 5];
                                int next;
                                offset = next = offset + 6;
                                if (s == segmentCount - 1) {
                                    next = 3;
                                }
                                int inX = element[next + 2];
                                int inY = element[next + 3];
                                int endX = element[next];
                                int endY = element[next + 1];
                                // A segment whose control points coincide with its ends is
                                // straight and adds only its start point.
                                if (startX == outX && startY == outY && inX == endX && inY == endY) {
                                    if (pass == 0) {
                                        pointCount++;
                                    } else {
                                        // The cast to short keeps each stored coordinate within
                                        // 16-bit signed range.
                                        pointBuffer[written++] = (short) startX;
                                        pointBuffer[written++] = (short) startY;
                                    }
                                } else {
                                    // Segment length is estimated along the control polygon, and
                                    // one point is emitted per 8 units. An estimated length of 40
                                    // gives 5 points at t = 0, 6553, 13106, 19659 and 26212 out of
                                    // 32768; the segment's end point is left to the next segment.
                                    int length = approximateHypot(startX - outX, startY - outY)
                                            + approximateHypot(outX - inX, outY - inY)
                                            + approximateHypot(inX - endX, inY - endY);
                                    int steps = length > 8 ? length / 8 : 1;
                                    if (pass == 0) {
                                        pointCount += steps;
                                    } else {
                                        int step = 32768 / steps;
                                        int t = 0;
                                        for (int n = 0; n < steps; n++) {
                                            pointBuffer[written++] = (short) bezierInterpolate(startX, outX, inX, endX, t);
                                            pointBuffer[written++] = (short) bezierInterpolate(startY, outY, inY, endY, t);
                                            t += step;
                                        }
                                    }
                                }
                            }
                        }
                        // pointCount matches the number of pairs written in the second pass, so
                        // only the filled part of the shared buffer is used.
                        fillPolygon(frameContext, pointBuffer, 0, pointCount);
                    }
                }
            }
            // Restores the origin saved before the frame was drawn.
            setOffset(frameContext, savedX, savedY);
            return;
        }
        // Single-image path: the image is drawn at the origin plus its stored offset, then the
        // origin is restored.
        int savedX = ((int[]) context[3])[0];
        int savedY = ((int[]) context[3])[1];
        setOffset(context, x, y);
        drawImageAt(context, images, -offsetX, -offsetY, 0);
        setOffset(context, savedX, savedY);
    }

    /**
     * Stores g in the shared draw context before painting. It stays there after the call, so later
     * paint calls without paintAt draw on the same Graphics.
     */
    public final void paintAt(Graphics g, int x, int y) {
        GameDisplay.getDrawContext()[0] = g;
        paint(x, y);
    }

    /**
     * Selects sequence index from the set, or ignores it for a single sequence. Stores the play
     * mode and the dirty flag, then restarts at frame 0 with a fresh play count.
     */
    public final void setSequence(int index, int mode, boolean immediate) {
        if (this.sequences != null) {
            this.sequence = this.sequences[index];
        }
        this.playMode = mode;
        this.dirty = immediate;
        reset(0);
    }

    /**
     * Finds the position of the current sequence in the set by identity, not by contents.
     */
    private int indexOfSequence() {
        if (this.sequences == null) {
            return 0;
        }
        int index;
        // sequence must be one of the sequences here, or the search runs past the array.
        for (index = 0; this.sequence != this.sequences[index]; index++) {}
        return index;
    }

    /**
     * The set size, 1 for a single sequence, 0 when none is set.
     */
    public final int getSequenceCount() {
        if (this.sequences == null) {
            if (this.sequence != null) {
                return 1;
            }
            return 0;
        }
        return this.sequences.length;
    }

    /**
     * Moves to the given frame with no sub-frame time and no completed loops. Mode -2 reads the
     * sequence's loop flag at [4][0]: true gives endless play, false a single play. Other modes
     * are copied directly.
     */
    public final void reset(int frameIndex) {
        this.frameIndex = frameIndex;
        this.cycles = 0;
        if (this.playMode == -2) {
            if (((boolean[]) this.sequence[4])[0]) {
                this.playsLeft = -1;
            } else {
                this.playsLeft = 1;
            }
        } else {
            this.playsLeft = this.playMode;
        }
        this.frameOffset = 0;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    /**
     * True only after advanceBy has used up the last play; an endless animation never finishes.
     */
    public final boolean isFinished() {
        if (this.playsLeft == 0) {
            return true;
        }
        return false;
    }

    public final int getWidth() {
        return getBoundsWidth(this.sequence);
    }

    public final int getHeight() {
        return getBoundsHeight(this.sequence);
    }

    /**
     * Drops the image and component references of every sequence, then frees cache slots that no
     * longer have references; afterwards both sequence fields are null.
     */
    public final void release() {
        if (this.sequences != null) {
            int length = this.sequences.length;
            while (--length >= 0) {
                releaseImages(this.sequences[length]);
            }
            // Eviction runs once, after all sequences are released, so images shared between
            // sequences are counted down fully first.
            evictUnused();
            this.sequences = null;
        } else if (this.sequence != null) {
            releaseImages(this.sequence);
            evictUnused();
        }
        this.sequence = null;
    }

    /**
     * Fills a screen record from a resource: slot tables, layer indexes, per-slot data offsets,
     * the state jump table and the second and third slot ranges; runScript later builds images and
     * panels. Header int[15] holds [0] current slot, [1] next slot and [2] first-range size.
     * [3]-[4] are the start and size of the second range and [5]-[6] of the third. [7] is the
     * history depth, [8]-[12] are load step counters and [13] is the state.
     */
    public static void loadFrames(Object[] anim, int resourceId, Object[] owner) {
        anim[15] = new int[15];
        anim[16] = new long[1];
        anim[17] = new boolean[4];
        ((int[]) anim[15])[0] = -1;
        ((int[]) anim[15])[1] = -1;
        try {
            anim[6] = owner;
            anim[2] = GameDisplay.loadResource(resourceId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream((byte[]) anim[2]));
            // The first byte is the length of the state jump table stored in anim[8]; the byte
            // after it is read and not used.
            int shortCount = stream.read();
            stream.read();
            anim[8] = new short[shortCount];
            for (int n = 0; n < shortCount; n++) {
                ((short[]) anim[8])[n] = stream.readShort();
            }
            // One flag per layer, set in advanceState when a layer becomes current and cleared
            // when it is exited.
            anim[12] = new boolean[stream.read()];
            int[] header = (int[]) anim[15];
            // Slot ranges are consecutive: first-range slots from 0, second-range slots from
            // header[3], third-range slots from header[5]. For example, counts 10, 4 and 3 give
            // second-range slots 10 to 13, third-range slots 14 to 16 and 17 slots in all.
            header[2] = stream.read();
            header[3] = header[2];
            header[4] = stream.read();
            header[5] = header[3] + header[4];
            int extraCount = stream.read();
            int total = header[2] + header[4] + extraCount;
            // One layer byte per slot; -1 means the slot belongs to no layer.
            anim[3] = new byte[total];
            for (int n = 0; n < total; n++) {
                ((byte[]) anim[3])[n] = stream.readByte();
            }
            // One offset per slot into the raw bytes at anim[2], where that slot's own data
            // starts.
            anim[9] = new short[total];
            for (int n = 0; n < total; n++) {
                ((short[]) anim[9])[n] = stream.readShort();
            }
            // The next slot is read from the stream, so the first runScript call in state 0 goes
            // through prepareSequence to load it.
            header[1] = stream.read();
            // anim[5] keeps built panels and anim[7] their key/state pairs, one per first-range
            // slot; anim[4] keeps each first-range slot's last focused entry.
            anim[5] = new Object[header[2]][];
            anim[7] = new short[header[2]][];
            anim[0] = new int[header[4]][];
            anim[1] = new int[extraCount][];
            anim[4] = new byte[header[2]];
            int index = header[2];
            // Each second-range slot gets its optional-byte table through loadTable.
            for (int n = 0; n < header[4]; n++) {
                loadTable(anim, index);
                index++;
            }
            for (int n = 0; n < extraCount; n++) {
                // Because header[5] equals header[2] + header[4], this index reduces to the slot
                // number itself.
                short offset = ((short[]) anim[9])[header[2] + header[4] + (index - header[5])];
                DataInputStream entry = new DataInputStream(new ByteArrayInputStream((byte[]) anim[2], offset,
                        ((byte[]) anim[2]).length - offset));
                // Third-range slots hold two optional bytes: the states prepareSequence passes to
                // goToState, picked by GameDisplay.checkFlag.
                int[] range = new int[2];
                range[0] = readOptionalByte(entry);
                range[1] = readOptionalByte(entry);
                ((int[][]) anim[1])[index - header[5]] = range;
                index++;
            }
            header[6] = extraCount;
            // History stack of slot numbers, sized for every slot.
            anim[10] = new short[header[2] + extraCount + header[4]];
            header[7] = 0;
            ((boolean[]) anim[17])[1] = false;
        } catch (IOException e) {
            // Unreadable data leaves the record partly filled.
        }
    }

  /**
   * Advances a screen record by one tick. During a transition it runs load steps under a time
   * budget, starts a second pass for queued images, holds the finished state and then completes
   * the switch through advanceState. When idle with a next slot pending it starts loading through
   * prepareSequence. Otherwise it steps the current screen and the active panel and turns their
   * results into state changes.
   */
  public static final void runScript(Object[] anim, int tick) {
    if (((int[]) anim[15])[13] != 0) {
      // Set whenever the record is not idle.
      GameMidlet.skipNextUpdate = true;
      if (((int[]) anim[15])[13] == 3) {
        // Steps [9] of [8] run in order: first [10] layer initialisation steps, then [11] slot
        // steps, then one panel build per slot listed in anim[11].
        if (((int[]) anim[15])[9] < ((int[]) anim[15])[8]) {
          // Load pending steps, spending at most about 50 ms per call
          long startTime = System.currentTimeMillis();
          int elapsed;
          do {
            // During the second pass each step builds one queued image.
            if (((boolean[]) anim[17])[2]) {
              advanceQueue();
            } else {
              int index;
              if ((index = ((int[]) anim[15])[9]) < ((int[]) anim[15])[10]) {
                byte targetLayer = ((byte[]) anim[3])[((int[]) anim[15])[1]];
                GameDisplay.initScreen((Object[]) anim[6], targetLayer, index);
              } else {
                int step;
                if ((step = index - ((int[]) anim[15])[10]) < ((int[]) anim[15])[11]) {
                  GameDisplay.runMenuAction((Object[]) anim[6], ((int[]) anim[15])[1], step);
                } else {
                  // For example, with [10]=2 and [11]=3, step index 7 gives slotIndex 2, the third
                  // slot listed in anim[11].
                  int slotIndex = step - ((int[]) anim[15])[11];
                  // Slot number of the panel to build; its data starts at the offset stored for
                  // that slot.
                  short slot = ((short[]) anim[11])[slotIndex];
                  try {
                    // Created lazily, because advanceState drops it after each transition.
                    if (resourceTable == null) {
                      resourceTable = new Hashtable();
                    }
                    short offset = ((short[]) anim[9])[slot];
                    // Parse a single entry from the packed resource data
                    DataInputStream dis;
                    // The first byte is the number of item records that follow the header fields.
                    int itemCount =
                        (dis =
                                new DataInputStream(
                                    new ByteArrayInputStream(
                                        (byte[]) anim[2],
                                        offset,
                                        ((byte[]) anim[2]).length - offset)))
                            .read();
                    Vector pairList = new Vector();
                    Image[][] images = new Image[1][];
                    AnimationData[] sequences = new AnimationData[1];
                    // After the item count come the layout mode, item alignment, style byte, title
                    // text id, title image pair and title alignment, then two soft keys of a key
                    // byte and a state byte each.
                    int tableType = dis.read();
                    int alignment = dis.read();
                    // Panels are Object[28] arrays; allocateStateArrays must run before initTable,
                    // because initTable writes into the arrays it creates.
                    Object[] entry = new Object[28];
                    allocateStateArrays(entry);
                    // applyMenuStyle is called with phases 0 and 1 around item parsing, and
                    // advanceState later calls it with 2 and 3 around reset.
                    GameDisplay.applyMenuStyle((Object[]) anim[6], slot, entry, 0);
                    GameDisplay.initTable(entry, tableType, itemCount, alignment);
                    GameDisplay.applyStyle(entry, dis.read());
                    int titleTextId = dis.readInt();
                    String label = GameDisplay.getMenuText((Object[]) anim[6], slot, titleTextId, -1);
                    // One key/type pair for the title image; when it yields an animation, the
                    // plain title is not set.
                    readImages(dis, 1, images, sequences);
                    Image image = (images[0] == null) ? null : images[0][0];
                    AnimationData sub = sequences[0];
                    int titleAlignment = dis.read();
                    // The label is set only when there is text or a plain image and no animation
                    // was read.
                    if ((label != null || image != null) && sub == null) {
                      GameDisplay.setItemLabel(slot, entry, label, image, titleAlignment);
                    }
                    byte firstKey = dis.readByte();
                    int firstState;
                    // A byte of 255 marks no state; only real states are recorded as (key,
                    // state) pairs.
                    if ((firstState = dis.read()) != 255) {
                      pairList.addElement(new Integer(firstKey));
                      pairList.addElement(new Integer(firstState));
                    }
                    // Soft keys are registered even when their state byte is 255.
                    GameDisplay.setSoftKey(entry, firstKey, 0);
                    byte secondKey = dis.readByte();
                    int secondState;
                    if ((secondState = dis.read()) != 255) {
                      pairList.addElement(new Integer(secondKey));
                      pairList.addElement(new Integer(secondState));
                    }
                    GameDisplay.setSoftKey(entry, secondKey, 1);
                    // Each item starts with a kind byte. Kind 0 is a text item with three image
                    // pairs and an action icon, and kind 1 an item with options. Kinds 2 and 3 are
                    // fixed-size records that are skipped. Kind 4 is a text item with one image
                    // pair, registered as kind 1 with no action icon. Unknown kinds read nothing
                    // more.
                    for (int item = 0; item < itemCount; ++item) {
                      int kind;
                      switch (kind = dis.read()) {
                        case 0:
                          {
                            int textId = dis.readInt();
                            String itemLabel =
                                GameDisplay.getMenuText((Object[]) anim[6], slot, textId, item);
                            readImages(dis, 3, images, sequences);
                            Image[] itemImages = images[0];
                            AnimationData itemSub = sequences[0];
                            int actionIcon = readOptionalByte(dis);
                            GameDisplay.setMenuItem(
                                (Object[]) anim[6],
                                slot,
                                entry,
                                item,
                                kind,
                                itemLabel,
                                itemSub,
                                itemImages,
                                actionIcon);
                            break;
                          }
                        case 1:
                          {
                            int textId = dis.readInt();
                            String itemLabel =
                                GameDisplay.getMenuText((Object[]) anim[6], slot, textId, item);
                            // Four image pairs for the item, then the option count, one text id
                            // per option and one image pair per option.
                            readImages(dis, 4, images, sequences);
                            AnimationData itemSub = sequences[0];
                            int optionCount;
                            String[] options = new String[optionCount = dis.read()];
                            for (int i = 0; i < optionCount; ++i) {
                              int optionTextId = dis.readInt();
                              options[i] =
                                  GameDisplay.getMenuText((Object[]) anim[6], slot, optionTextId, item);
                            }
                            readImages(dis, optionCount, images, sequences);
                            AnimationData optionSub = sequences[0];
                            int defaultValue = readOptionalByte(dis);
                            GameDisplay.setMenuOptions(
                                (Object[]) anim[6],
                                slot,
                                entry,
                                item,
                                itemLabel,
                                itemSub,
                                options,
                                optionSub,
                                defaultValue);
                            break;
                          }
                        case 2:
                          {
                            dis.skip(27L);
                            break;
                          }
                        case 3:
                          {
                            dis.skip(26L);
                            break;
                          }
                        case 4:
                          {
                            int textId = dis.readInt();
                            String itemLabel =
                                GameDisplay.getMenuText((Object[]) anim[6], slot, textId, item);
                            readImages(dis, 1, images, sequences);
                            Image[] itemImages = images[0];
                            AnimationData itemSub = sequences[0];
                            GameDisplay.setMenuItem(
                                (Object[]) anim[6],
                                slot,
                                entry,
                                item,
                                1,
                                itemLabel,
                                itemSub,
                                itemImages,
                                -1);
                            break;
                          }
                        default:
                          break;
                      }
                    }
                    // The panel is styled, laid out and focused on its first selectable entry
                    // before it is stored for the slot.
                    GameDisplay.applyMenuStyle((Object[]) anim[6], slot, entry, 1);
                    GameDisplay.layoutPanel((Object[]) anim[6], entry);
                    // Index 0 makes the search start at the first entry.
                    selectEntry(entry, 0);
                    ((Object[][]) anim[5])[slot] = entry;
                    if (pairList.size() > 0) {
                      // Pairs are stored flat as key, state, key, state; runScript reads them
                      // two at a time when matching result[1].
                      short[] pairs = new short[pairList.size()];
                      for (int i = 0; i < pairList.size(); ++i) {
                        pairs[i] = (short) ((Integer) pairList.elementAt(i)).intValue();
                      }
                      ((short[][]) anim[7])[slot] = pairs;
                    }
                  } catch (IOException ex) {
                  }
                }
              }
            }
            // A step is counted even when reading the panel data threw an IOException, so loading
            // still moves on.
            ++((int[]) anim[15])[9];
            elapsed = (int) (System.currentTimeMillis() - startTime);
          } while (((int[]) anim[15])[9] < ((int[]) anim[15])[8] && elapsed < 50);
          return;
        }
        // The second pass runs once per transition, because flag [2] stays set until advanceState
        // enters state 3 for the next load.
        int pending;
        // After the main steps, queued cache work ([2] set) reuses [9]/[8] as a second pass sized
        // by pendingCount.
        if (!((boolean[]) anim[17])[2] && (pending = pendingCount) > 0) {
          ((int[]) anim[15])[9] = 0;
          ((int[]) anim[15])[8] = pending;
          ((boolean[]) anim[17])[2] = true;
          return;
        }
        // Hold the finished state for 150 ms before moving on
        long currentTime = System.currentTimeMillis();
        // Flag [3] marks the hold as started and anim[16] keeps its start time; getProgress
        // reports 100 while the flag is set.
        if (!((boolean[]) anim[17])[3]) {
          ((boolean[]) anim[17])[3] = true;
          ((long[]) anim[16])[0] = currentTime;
        }
        int elapsed = (int) (currentTime - ((long[]) anim[16])[0]);
        boolean advance;
        if (elapsed < 150) {
          advance = false;
        } else {
          ((boolean[]) anim[17])[3] = false;
          advance = true;
        }
        if (advance) {
          // advanceState completes the switch from state 3 and returns the record to idle.
          advanceState(anim);
        }
        return;
      }
    } else if (((int[]) anim[15])[1] != -1) {
      // A next slot is pending while idle, so loading starts on this tick.
      GameMidlet.skipNextUpdate = true;
      prepareSequence(anim);
      return;
    }

    // Normal idle path: resolve the current slot's option for this tick before checking the active
    // entry's result.
    goToState(anim, GameDisplay.stepScreen((Object[]) anim[6], ((int[]) anim[15])[0], tick));
    if (anim[18] != null) {
      // advanceScroll returns the panel's pending result at most once and then clears it.
      int[] result = advanceScroll((Object[]) anim[18], tick);
      byte[] savedIndexes = (byte[]) anim[4];
      int current = ((int[]) anim[15])[0];
      Object[] entry = (Object[]) anim[18];
      // The panel's focused entry is saved every tick, so returning to this slot restores it.
      savedIndexes[current] = (byte) ((int[]) entry[23])[45];
      if (result != null) {
        // result[0]==1 jumps directly to state result[1]; result[0]==0 looks result[1] up in this
        // slot's key/state pairs.
        if (result[0] == 1) {
          goToState(anim, result[1]);
          return;
        }
        if (result[0] == 0) {
          boolean matched = false;
          short[] pairs;
          // Pairs come from the soft-key definitions read when the panel was built.
          if ((pairs = ((short[][]) anim[7])[((int[]) anim[15])[0]]) != null) {
            int index = 0;
            while (index < pairs.length) {
              short key = pairs[index++];
              short state = pairs[index++];
              // Every matching pair triggers goToState, so duplicate keys in the pair list cause
              // several transitions.
              if (key == result[1]) {
                goToState(anim, state);
                matched = true;
              }
            }
          }
          if (!matched) {
            int key = result[1];
            // With no matching pair, a kind-2 key steps back one level through goToState(-3).
            if (key != -1 && GameDisplay.getSlotCost(key) == 2) {
              goToState(anim, -3);
            }
          }
        }
      }
    }
  }

  /**
   * While loading, draws GameDisplay's loading screen with getProgress. Otherwise it paints the
   * current slot's screen and, when a panel is active, passes it to
   * GameDisplay.drawScreenBackground.
   */
  public static final void drawObject(Object[] anim, Graphics g) {
    if (isAnimating(anim)) {
      GameDisplay.drawLoadingScreen((Object[]) anim[6], g, getProgress(anim));
      return;
    }
    GameDisplay.paintScreen((Object[]) anim[6], ((int[]) anim[15])[0], g);
    if (anim[18] != null) {
      GameDisplay.drawScreenBackground((Object[]) anim[6], ((int[]) anim[15])[0], g, (Object[]) anim[18]);
    }
  }

  public static final void handleKey(Object[] anim, int key, int type) {
    // Key events are accepted only while idle (0) or finishing (5), not during loading or
    // transition.
    if (((int[]) anim[15])[13] != 0 && ((int[]) anim[15])[13] != 5) {
      return;
    }
    // The active panel sees the key before the screen owner does.
    if (anim[18] != null) {
      handleInput((Object[]) anim[18], key, type);
    }
    if (anim[6] != null) {
      GameDisplay.handleKeyEvent((Object[]) anim[6], ((int[]) anim[15])[0], key, type);
    }
  }

  /**
   * True in states 2 to 4; drawObject and resetState use it to tell a load in progress.
   */
  private static boolean isAnimating(Object[] anim) {
    return ((int[]) anim[15])[13] >= 2 && ((int[]) anim[15])[13] <= 4;
  }

  /**
   * Outside loading, stops the active panel's scrolling and asks GameDisplay to mark a restart.
   */
  public static final void resetState(Object[] anim) {
    if (!isAnimating(anim)) {
      if (anim[18] != null) {
        ((int[]) ((Object[]) anim[18])[23])[0] = 0;
      }
      GameDisplay.markRestart((Object[]) anim[6]);
    }
  }

  /**
   * Only forwards to GameDisplay.markSkipped for the owner.
   */
  public static final void releaseResources(Object[] anim) {
    GameDisplay.markSkipped((Object[]) anim[6]);
  }

  /**
   * Walks the transition states from the stored one until it stops in state 3 with load steps
   * pending or completes in state 5. State 1 tears down the current screen, state 4 makes the next
   * slot current and state 5 returns to idle. A call from idle with steps to load stops in state 3
   * for runScript; with nothing to load it runs straight through 4 and 5.
   */
  private static void advanceState(Object[] anim) {
    int state = ((int[]) anim[15])[13];
    do {
      switch (state) {
        case 1:
          // Teardown happens only when a slot is current.
          if (((int[]) anim[15])[0] != -1) {
            byte targetLayer = ((byte[]) anim[3])[((int[]) anim[15])[1]];
            byte currentLayer;
            if ((currentLayer =
                    ((int[]) anim[15])[0] != -1
                        ? ((byte[]) anim[3])[((int[]) anim[15])[0]]
                        : (byte) -1)
                != -1) {
              // On a move to another layer, every active layer except the target is exited and its
              // built panels are cleared. This is skipped when GameDisplay.eitherIsOne reports
              // true for the two layers.
              if (currentLayer != targetLayer && !GameDisplay.eitherIsOne(currentLayer, targetLayer)) {
                int layer = ((boolean[]) anim[12]).length;
                while (--layer >= 0) {
                  if (((boolean[]) anim[12])[layer] && layer != targetLayer) {
                    GameDisplay.exitScreen((Object[]) anim[6], layer);
                    int s = ((byte[]) anim[3]).length;
                    while (--s >= 0) {
                      if (((byte[]) anim[3])[s] == layer && isSlotUsable(anim, s)) {
                        clearEntry(anim, s);
                      }
                    }
                    ((boolean[]) anim[12])[layer] = false;
                  }
                }
              }
            } else if (isSlotUsable(anim, ((int[]) anim[15])[0])) {
              clearEntry(anim, ((int[]) anim[15])[0]);
            }
            // After teardown no panel, table or range is active until state 4 sets the new ones.
            GameDisplay.pauseScreen((Object[]) anim[6], ((int[]) anim[15])[0]);
            anim[18] = null;
            anim[13] = null;
            anim[14] = null;
            GameDisplay.clearSlots();
          }
          break;
        case 4:
          {
            byte layer;
            // Entering a slot marks its layer active, so a later layer change knows to exit it.
            if ((layer = ((byte[]) anim[3])[((int[]) anim[15])[1]]) != -1) {
              ((boolean[]) anim[12])[layer] = true;
            }
            // Parsed data shared during the load is dropped now that the built panels hold their
            // own instances.
            resourceTable = null;
            GameDisplay.toggleAudio((Object[]) anim[6], false);
            int prev = ((int[]) anim[15])[0];
            int next = ((int[]) anim[15])[1];
            ((int[]) anim[15])[0] = next;
            ((int[]) anim[15])[1] = -1;
            // If the new slot is already on the history stack, the stack is cut back to just below
            // it. For example, stack 5, 8, 2 at depth 3 with new slot 8 gives depth 1.
            int i = ((int[]) anim[15])[7];
            while (--i >= 0) {
              if (((short[]) anim[10])[i] == ((int[]) anim[15])[0]) {
                ((int[]) anim[15])[7] = i;
                break;
              }
            }
            int slot = ((int[]) anim[15])[0];
            // First-range slots get their built panel. Forward moves (flag [0]) focus entry 0;
            // back moves restore the saved entry, read as an unsigned byte.
            if (isSlotUsable(anim, slot)) {
              anim[18] = ((Object[][]) anim[5])[slot];
              if (((boolean[]) anim[17])[0]) {
                selectEntry((Object[]) anim[18], 0);
              } else {
                selectEntry((Object[]) anim[18], ((byte[]) anim[4])[((int[]) anim[15])[0]] & 0xFF);
              }
              GameDisplay.applyMenuStyle((Object[]) anim[6], slot, (Object[]) anim[18], 2);
              reset((Object[]) anim[18]);
              GameDisplay.applyMenuStyle((Object[]) anim[6], slot, (Object[]) anim[18], 3);
              // GameDisplay.isKeptInHistory decides whether the slot is pushed onto the history
              // when it is left.
              boolean keepsHistory = GameDisplay.isKeptInHistory(slot);
              ((boolean[]) anim[17])[1] = keepsHistory;
            } else if (slot >= ((int[]) anim[15])[3]
                && slot < ((int[]) anim[15])[3] + ((int[]) anim[15])[4]) {
              // Second-range slots make their optional-byte table the one that goToState(-2)
              // reads.
              anim[13] = ((int[][]) anim[0])[slot - ((int[]) anim[15])[3]];
              boolean keepsHistory = GameDisplay.isKeptInHistory(slot);
              ((boolean[]) anim[17])[1] = keepsHistory;
            } else {
              // All other slots are third-range slots, whose two states are loaded with
              // setCurrentEntry.
              setCurrentEntry(anim, slot);
            }
            GameDisplay.handleTransition((Object[]) anim[6], prev, ((int[]) anim[15])[0], (Object[]) anim[18]);
            // The new screen is stepped once with 0 ticks before it is first drawn.
            GameDisplay.stepScreen((Object[]) anim[6], ((int[]) anim[15])[0], 0);
            break;
          }
        case 5:
          ((int[]) anim[15])[13] = 0;
          return;
        default:
          break;
      }
      state++;
    } while (!(state == 3 && ((int[]) anim[15])[8] > 0));
    switch (state) {
      case 3:
        // Entering state 3 resets the step counter and flag [2], so runScript starts with the main
        // steps.
        GameDisplay.toggleAudio((Object[]) anim[6], true);
        ((int[]) anim[15])[9] = 0;
        ((boolean[]) anim[17])[2] = false;
        GameDisplay.clearSlots();
        break;
      default:
        break;
    }
    ((int[]) anim[15])[13] = state;
  }

  /**
   * Resolves the next slot and counts the load steps for it. Third-range slots are decision
   * points: each is made current in turn, and GameDisplay.checkFlag picks one of its two states,
   * until the next slot lies outside that range. The steps then cover a layer change, the slot's
   * own steps and one build per missing panel.
   */
  private static void prepareSequence(Object[] anim) {
    ((int[]) anim[15])[14] = ((int[]) anim[15])[0];
    // The current slot is saved in [14] and restored after the walk, because each decision point
    // becomes current for a moment.
    while (true) {
      int next = ((int[]) anim[15])[1];
      int first = ((int[]) anim[15])[3] + ((int[]) anim[15])[4];
      if (!(next >= first && next < first + ((int[]) anim[15])[6])) {
        break;
      }
      ((int[]) anim[15])[0] = ((int[]) anim[15])[1];
      setCurrentEntry(anim, ((int[]) anim[15])[1]);
      if (GameDisplay.checkFlag((Object[]) anim[6], ((int[]) anim[15])[1])) {
        goToState(anim, ((int[]) anim[14])[0]);
        continue;
      }
      goToState(anim, ((int[]) anim[14])[1]);
    }
    ((int[]) anim[15])[0] = ((int[]) anim[15])[14];
    ((int[]) anim[15])[10] = 0;
    // Layer steps are counted only when the layer changes and GameDisplay.eitherIsOne is false for
    // the pair.
    byte targetLayer = ((byte[]) anim[3])[((int[]) anim[15])[1]];
    byte currentLayer = -1;
    if (((int[]) anim[15])[0] != -1) {
      currentLayer = ((byte[]) anim[3])[((int[]) anim[15])[0]];
    }
    if (targetLayer != -1 && targetLayer != currentLayer) {
      if (!GameDisplay.eitherIsOne(targetLayer, currentLayer)) {
        ((int[]) anim[15])[10] = GameDisplay.getLayerLoadSteps(targetLayer);
      }
      // On a layer change, every missing, preloadable first-range panel of the target layer is
      // built during the load, not just the target's panel.
      Vector slots = new Vector();
      for (int i = 0; i < ((byte[]) anim[3]).length; ++i) {
        if (((byte[]) anim[3])[i] == targetLayer
            && isSlotUsable(anim, i)
            && ((Object[][]) anim[5])[i] == null
            && GameDisplay.isPreloadable(i)) {
          slots.addElement(new Short((short) i));
        }
      }
      int size = slots.size();
      anim[11] = new short[size];
      for (int i = 0; i < size; ++i) {
        ((short[]) anim[11])[i] = ((Short) slots.elementAt(i)).shortValue();
      }
    } else {
      // Within the same layer only the target's own panel is built, and only when it is missing.
      int slot = ((int[]) anim[15])[1];
      if (isSlotUsable(anim, slot) && ((Object[][]) anim[5])[slot] == null) {
        anim[11] = new short[] {(short) slot};
      } else {
        anim[11] = new short[0];
      }
    }
    ((int[]) anim[15])[11] = GameDisplay.getSlotLoadSteps((Object[]) anim[6], ((int[]) anim[15])[1]);
    ((int[]) anim[15])[8] =
        ((int[]) anim[15])[10] + ((int[]) anim[15])[11] + ((short[]) anim[11]).length;
    ((int[]) anim[15])[12] = 75;
    // With [12] at 75, the main steps fill the first quarter of the progress and the queued image
    // pass fills the remaining three quarters.
    advanceState(anim);
  }

  /**
   * Slots below the first-range size are the ones that can have a built panel.
   */
  private static boolean isSlotUsable(Object[] anim, int slot) {
    return slot < ((int[]) anim[15])[2];
  }

  /**
   * Loads the two states of a third-range slot and stops the current slot from being pushed onto
   * the history.
   */
  private static void setCurrentEntry(Object[] anim, int entry) {
    anim[14] = ((int[][]) anim[1])[entry - ((int[]) anim[15])[5]];
    ((boolean[]) anim[17])[1] = false;
  }

  /**
   * Reads count (key, type) pairs and always clears both outputs first; if some key is not -1, an
   * image sequence is built when some type is 2 or 3, else the plain images are loaded by key.
   */
  private static void readImages(
      DataInputStream dis, int count, Image[][] slot, AnimationData[] sub) throws IOException {
    slot[0] = null;
    sub[0] = null;
    int[] keys = new int[count];
    byte[] types = new byte[count];
    boolean needsImport = false;
    boolean hasImage = false;

    for (int i = 0; i < count; ++i) {
      keys[i] = dis.readInt();
      types[i] = dis.readByte();

      if (types[i] == 2 || types[i] == 3) {
        needsImport = true;
      }
      if (keys[i] != -1) {
        hasImage = true;
      }
    }

    if (!hasImage) {
      return;
    }

    if (needsImport) {
      Object[][] data = new Object[count][];
      for (int i = 0; i < count; ++i) {
        int key = keys[i];
        Integer cacheKey = new Integer(key);
        Object[] image;
        // resourceTable must exist here; runScript creates it before any panel is parsed.
        if ((image = (Object[]) resourceTable.get(cacheKey)) == null) {
          // Deferred loading: new images are queued and built during the load's second pass.
          image = parseFrame(key, false);
          resourceTable.put(cacheKey, image);
        }
        data[i] = image;
      }
      // Each key becomes one sequence of the new animation, in the order read.
      sub[0] = new AnimationData(data);
    } else {
      slot[0] = new Image[count];
      for (int i = 0; i < count; ++i) {
        if (keys[i] != -1) {
          // Type 1 keys go through this class's loadImage and other types through
          // GameDisplay.loadImage; keys of -1 leave a null entry.
          slot[0][i] = types[i] == 1 ? loadImage(keys[i]) : GameDisplay.loadImage(keys[i]);
        }
      }
    }
  }

  /**
   * Reads a second-range slot's table: a size byte followed by that many optional bytes, with each
   * 255 stored as -1.
   */
  private static void loadTable(Object[] anim, int entry) throws IOException {
    int[] data = emptyTable;
    // Since [3] equals [2], the offset index reduces to the slot number.
    short offset = ((short[]) anim[9])[((int[]) anim[15])[2] + (entry - ((int[]) anim[15])[3])];
    DataInputStream dis;
    int size;
    if ((size =
            (dis =
                    new DataInputStream(
                        new ByteArrayInputStream(
                            (byte[]) anim[2], offset, ((byte[]) anim[2]).length - offset)))
                .read())
        > 0) {
      data = new int[size];
      for (int i = 0; i < size; ++i) {
        data[i] = readOptionalByte(dis);
      }
    }
    ((int[][]) anim[0])[entry - ((int[]) anim[15])[3]] = data;
  }

  /**
   * Maps 255 to -1 and returns other bytes unchanged; the end of the stream also yields -1.
   */
  private static int readOptionalByte(DataInputStream dis) throws IOException {
    int value;
    return ((value = dis.read()) == 255) ? -1 : value;
  }

  /**
   * Applies a state code to a screen record. -1 does nothing; -2 repeats with the first value of
   * the current second-range table; -3 goes back to the slot on top of the history. A code of 0 or
   * more looks up its target slot in the jump table and is always reported to
   * GameDisplay.handleEvent, even when it has no target.
   */
  private static void goToState(Object[] anim, int state) {
    short previous = -1;
    // Top of the history stack, or -1 when it is empty.
    if (((int[]) anim[15])[7] > 0) {
      previous = ((short[]) anim[10])[((int[]) anim[15])[7] - 1];
    }
    if (state != -1) {
      if (state == -2) {
        if ((int[]) anim[13] != null && ((int[]) anim[13]).length > 0) {
          goToState(anim, ((int[]) anim[13])[0]);
          return;
        }
      } else {
        // Going back clears the forward flag, so advanceState restores the saved focus instead of
        // focusing entry 0.
        if (state == -3) {
          ((boolean[]) anim[17])[0] = false;
          ((int[]) anim[15])[1] = previous;
          --((int[]) anim[15])[7];
          return;
        }
        if (state >= 0) {
          short jump;
          // A jump of -1 means the state has no target slot.
          if ((jump = ((short[]) anim[8])[state]) != -1) {
            ((boolean[]) anim[17])[0] = true;
            ((int[]) anim[15])[1] = jump;
            // The current panel's focused entry is saved before leaving it.
            if (isSlotUsable(anim, ((int[]) anim[15])[0])) {
              ((byte[]) anim[4])[((int[]) anim[15])[0]] =
                  (byte) ((int[]) ((Object[]) anim[18])[23])[45];
            }
            // Jumping to the slot on top of the history counts as going back. For example, history
            // 3, 7 with current slot 9 and jump 7 pops to depth 1 instead of pushing 9.
            if (previous == jump) {
              ((boolean[]) anim[17])[0] = false;
              --((int[]) anim[15])[7];
            } else if (((boolean[]) anim[17])[1]) {
              ((short[]) anim[10])[((int[]) anim[15])[7]++] = (short) ((int[]) anim[15])[0];
            }
          }
          GameDisplay.handleEvent((Object[]) anim[6], state);
        }
      }
    }
  }

  /**
   * Releases a built panel's items and drops the panel, so the next load of the slot builds it
   * again.
   */
  private static void clearEntry(Object[] anim, int slot) {
    if (((Object[][]) anim[5])[slot] != null) {
      refreshAll(((Object[][]) anim[5])[slot]);
      ((Object[][]) anim[5])[slot] = null;
    }
  }

  /**
   * Load progress in percent, or -1 when not loading. With [12] at 75 and 10 main steps, 4 done
   * give 4 * 25 / 10 = 10. In a queue pass of 20 images, 10 built give 25 + 10 * 75 / 20 = 62.
   * During the final hold the result is 100.
   */
  public static final int getProgress(Object[] anim) {
    int progress = -1;
    if (((int[]) anim[15])[13] == 3) {
      if (((boolean[]) anim[17])[3]) {
        return 100;
      }
      int base = 100 - ((int[]) anim[15])[12];
      if (((boolean[]) anim[17])[2]) {
        progress = base + ((int[]) anim[15])[9] * ((int[]) anim[15])[12] / ((int[]) anim[15])[8];
      } else {
        progress = ((int[]) anim[15])[9] * base / ((int[]) anim[15])[8];
      }
    }
    return progress;
  }

	/**
	 * Makes a sequence record for another instance of the same component. Frame lengths, start
	 * times, references, graphics, boxes and images stay shared; the bounds array, the flag array
	 * and each record's two-int array are new copies.
	 */
	private static Object[] cloneState(Object data[])
	{
		int count;
		Object copy[] = new Object[6];
		copy[0] = (int[]) data[0];
		copy[1] = (int[]) data[1];
		copy[2] = (int[]) data[2];
		copy[3] = (int[]) new int[6];
		copy[4] = (boolean[]) new boolean[3];
		((int[]) copy[3])[4] = Integer.MAX_VALUE;
		((boolean[]) copy[4])[2] = true;

		((boolean[]) copy[4])[0] = ((boolean[]) data[4])[0];
		((int[]) copy[3])[4] = ((int[]) data[3])[4];
		((boolean[]) copy[4])[1] = ((boolean[]) data[4])[1];
		((int[]) copy[3])[0] = ((int[]) data[3])[0];
		((int[]) copy[3])[1] = ((int[]) data[3])[1];
		((int[]) copy[3])[2] = ((int[]) data[3])[2];
		((int[]) copy[3])[3] = ((int[]) data[3])[3];
		((int[]) copy[3])[5] = ((int[]) data[3])[5];
		((boolean[]) copy[4])[2] = ((boolean[]) data[4])[2];

		// Every non-shared frame gets a new record, and the default values written just above are
		// replaced by the source's values.
		copy[5] = new Object[count = ((Object[][]) data[5]).length][];
		for (int i = 0; i < count; i++)
		{
			if (!isShared(data, i))
			{
				((Object[][]) copy[5])[i] = new Object[4];
				Object source[] = ((Object[][]) data[5])[i];
				Object target[] = ((Object[][]) copy[5])[i];

				target[0] = (int[][]) source[0];
				target[1] = (Image[]) source[1];
				target[2] = (int[][]) source[2];

				// The two ints in target[3] are per-record state and get a fresh array; frame tables
				// and images stay shared with the source record.
				target[3] = (int[]) new int[2];
				((int[]) target[3])[0] = ((int[]) source[3])[0];
				((int[]) target[3])[1] = ((int[]) source[3])[1];

			}
		}
		// shared records point at the record they share
		if (count > 1)
			for (int i = 0; i < count; i++)
			{
				// Reached only for multi-frame records, since data[2] is null for a single frame;
				// each shared frame is pointed at the copy of its reference record.
				int sharedIndex = ((int[]) data[2])[i];
				if (isShared(data, i))
					((Object[][]) copy[5])[i] = ((Object[][]) copy[5])[sharedIndex];
			}

		return copy;
	}

	private static int getBoundsX(Object data[])
	{

		return ((int[]) data[3])[0];
	}

	private static int getBoundsY(Object data[])
	{

		return ((int[]) data[3])[1];
	}

	private static int getBoundsWidth(Object data[])
	{
		return ((int[]) data[3])[2];

	}

	private static int getBoundsHeight(Object data[])
	{

		return ((int[]) data[3])[3];
	}

	private static int getSequenceDuration(Object data[])
	{

		return ((int[]) data[3])[4];
	}

	/**
	 * Length of frame i in ticks; Integer.MAX_VALUE for an endless frame.
	 */
	private static int getFrameLength(Object data[], int i)
	{
		return ((int[]) data[0])[i];
	}

	/**
	 * Record of frame i: [0] graphics elements, [1] images, [2] collision boxes, [3] two per-frame
	 * values.
	 */
	private static Object[] getRecord(Object data[], int i)
	{
		return ((Object[][]) data[5])[i];

	}

	/**
	 * A frame shares another frame's record only in a multi-frame sequence, and only when its
	 * reference byte is not 255; 255 marks a frame with its own data.
	 */
	private static boolean isShared(Object data[], int i)
	{
		return ((Object[][]) data[5]).length > 1 && ((int[]) data[2])[i] != 0xFF;
	}

	/**
	 * Clears each frame's image field, then drops one reference per element of the sequence.
	 * Shared records are visited more than once, which only clears the same field again.
	 */
	private static void releaseImages(Object data[])
	{
		int j = ((Object[][]) data[5]).length;
		Object record[];
		while (--j >= 0)
			if ((record = ((Object[][]) data[5])[j])[1] != null)
				record[1] = null;
		tickCounters(data, -1);
	}

	/**
	 * Gives a new record its two-int array. With clearAll it also gets the shared empty box and
	 * graphics lists, as the frame id -1 placeholder uses.
	 */
	private static void initDefaults(Object data[], boolean clearAll)
	{
		data[3] = new int[2];
		if (clearAll)
		{
			data[2] = defaultBoxes;
			data[0] = defaultGraphics;
		}
	}

	/**
	 * Returns the shared keyed cache, creating it on the first call with 673 buckets, no pending
	 * keys and the preload cursor at 0.
	 */
	public static Object[] obtainEmptyCache()
	{
		if (sharedData == null)
		{
			Object[] cache;
			(cache = sharedData = new Object[3])[2] = new int[1];
			((int[]) cache[2])[0] = 0;
			Object[] tables = new Object[2];
			initTables(tables, 673);
			cache[0] = tables;
		}
		return sharedData;
	}

	/**
	 * Appends keys to the pending preload list and moves the cursor back to 0: pending 4, 9 plus 2
	 * gives 4, 9, 2, and the next preloadPercent sorts before loading. When nothing is pending,
	 * the given array is stored itself without copying.
	 */
	public static final void appendIndices(Object data[], int indices[])
	{
		int merged[];
		if (((int[]) data[1]) != null && ((int[]) data[1]).length != 0)
		{
			System.arraycopy(((int[]) data[1]), 0, merged = new int[((int[]) data[1]).length + indices.length], 0, ((int[]) data[1]).length);
			System.arraycopy(indices, 0, merged, ((int[]) data[1]).length, indices.length);
		}
		else
			merged = indices;
		data[1] = merged;
		((int[]) data[2])[0] = 0;
	}

	/**
	 * Passes of adjacent swaps, walking backwards from the end down to index 1, move smaller keys
	 * towards the front. The pass count is a quarter of the list length, so a list of fewer than
	 * four keys is left as it is.
	 */
	public static final void sortIndices(Object data[])
	{

		for (int i = ((int[]) data[1]).length >> 2; i > 0; i--)
			for (int j = ((int[]) data[1]).length - 2; j > 0; j--)
				if (((int[]) data[1])[j] > ((int[]) data[1])[j + 1])
				{
					int t = ((int[]) data[1])[j + 1];
					((int[]) data[1])[j + 1] = ((int[]) data[1])[j];
					((int[]) data[1])[j] = t;
					j -= 2;
				}
	}

	/**
	 * Loads pending keys until the given share of the list is done. The cursor persists, so calls
	 * with 30 and then 60 on ten keys load keys 0 to 2 and then 3 to 5. The share is capped at
	 * 100, a failing key is skipped, and the list is dropped once the cursor reaches its end.
	 */
	public static final void preloadPercent(Object data[], int percent)
	{

		if (((int[]) data[1]) == null)
			return;
		else if (((int[]) data[2])[0] == 0)
			sortIndices(data);
		for (int limit = Math.min(100, percent) * ((int[]) data[1]).length / 100; ((int[]) data[2])[0] < limit; ((int[]) data[2])[0]++)
			try
			{
				if (((int[]) data[1])[((int[]) data[2])[0]] != -1)
					insertEntry(data, ((int[]) data[1])[((int[]) data[2])[0]]);
			}
			catch (Exception ex)
			{
			}
		if (((int[]) data[2])[0] >= ((int[]) data[1]).length)
			data[1] = null;
	}

	/**
	 * Parses the key with its images built at once and files the new animation in its hash bucket;
	 * a key already present is left alone.
	 */
	private static void insertEntry(Object data[], int key)
	{
		if (key == -1)
			return;
		if ((Object[]) data[0] == null)
		{
			Object tables[] = new Object[2];
			initTables(tables, 673);
			data[0] = tables;
		}

		if (lookup((Object[]) data[0], key) == null)
		{
			// Built with the Object[][] constructor, so a single sequence is unwrapped and looping
			// comes from its flag.
			AnimationData aniData = new AnimationData(parseFrame(key, true));

			Object tables[] = (Object[]) data[0];

			if (tables[0] == null || tables[1] == null)
			{
				tables[0] = new int[0][];
				tables[1] = new Object[0][];
			}
			int hash = hashKey(tables, key);
			int keyIndex = findKeyIndex(tables, hash, key);
			if (keyIndex != -1)// already in cache
				((Object[][]) tables[1])[hash][keyIndex] = aniData;
			else if ((((int[][]) tables[0])[hash]) == null)// not in cache and
			// bucket is empty
			{
				((int[][]) tables[0])[hash] = (int[]) new int[1];
				((int[][]) tables[0])[hash][0] = key;
				((Object[][]) tables[1])[hash] = new Object[1];
				((Object[][]) tables[1])[hash][0] = aniData;
				return;
			}
			else
			// not in cache and bucket is non-empty
			{
				boolean added = false;
				// The bucket is scanned for the key once more before it is grown.
				for (int j = 0; j < ((int[][]) tables[0])[hash].length; j++)
				{
					if (((int[][]) tables[0])[hash][j] == key)
					{
						((Object[][]) tables[1])[hash][j] = aniData;
						added = true;
						break;
					}
				}
				if (!added)
				{
					// Buckets grow by one entry at a time, keeping keys and animations at matching
					// indexes.
					int newValues[] = new int[((int[][]) tables[0])[hash].length + 1];
					Object newPointers[] = new Object[((Object[][]) tables[1])[hash].length + 1];
					for (int j = 0; j < ((int[][]) tables[0])[hash].length; j++)
					{
						newValues[j] = ((int[][]) tables[0])[hash][j];
						newPointers[j] = ((Object[][]) tables[1])[hash][j];
					}
					newValues[newValues.length - 1] = key;
					newPointers[newPointers.length - 1] = aniData;
					((int[][]) tables[0])[hash] = newValues;
					((Object[][]) tables[1])[hash] = newPointers;
				}
			}
		}
	}

	/**
	 * Returns the cached animation for key, parsing and inserting it on a miss; -1 gives null.
	 * After disposeCache, insertEntry rebuilds the tables first.
	 */
	public static final AnimationData getEntry(Object data[], int key)
	{
		if (key == -1)
			return null;
		AnimationData aniData = null;
		if (data[0] == null || (aniData = (AnimationData) lookup((Object[]) data[0], key)) == null)
		{
			insertEntry(data, key);
			aniData = (AnimationData) lookup((Object[]) data[0], key);
		}
		return aniData;
	}

	/**
	 * Fetches a cached animation and restarts its current sequence as a single play. seekTo then
	 * returns it to its old position, clamped to the duration, so a shared looping entry stops at
	 * the end of its current pass.
	 */
	public static final AnimationData acquireEntry(Object data[], int key)
	{
		AnimationData frame;
		if ((frame = getEntry(data, key)) != null)
		{
			int position = frame.getPosition();
			frame.setSequence(frame.indexOfSequence(), 1, frame.dirty);
			frame.seekTo(position);
		}

		return frame;
	}

	/**
	 * Releases every cached animation, which drops their image and component references and evicts
	 * images left unused. It then empties the cache and the shared cache reference.
	 */
	public static final void disposeCache(Object data[])
	{

		Object tables[] = (Object[]) data[0];
		int i = 0;
		int j;
		for (i = 0; i < ((int[][]) tables[0]).length; i++)
		{
			if ((((Object[][]) tables[1])[i]) != null)
				for (j = 0; j < ((Object[][]) tables[1])[i].length; j++)
				{
					((AnimationData) ((Object[][]) tables[1])[i][j]).release();
					((Object[][]) tables[1])[i][j] = null;
				}
		}

		// After disposal data[0] is null; getEntry then rebuilds the cache through insertEntry.
		tables[0] = null;
		tables[1] = null;
		data[0] = null;
		data[1] = null;
		sharedData = null;
	}

	/**
	 * Creates size empty buckets: [0] key arrays, [1] matching value arrays.
	 */
	private static void initTables(Object tables[], int size)
	{
		tables[0] = (int[][]) new int[size][];
		tables[1] = (Object[][]) new Object[size][];
	}

	/**
	 * Returns the value for key, or null; missing tables are replaced by empty ones first.
	 */
	private static Object lookup(Object tables[], int key)
	{
		if (tables[0] == null || tables[1] == null)
		{
			tables[0] = new int[0][];
			tables[1] = new Object[0][];
		}
		int keyIndex = findKeyIndex(tables, hashKey(tables, key), key);
		if (keyIndex < 0)
			return null;
		// The bucket is recomputed from the same key, so it is the one that was searched.
		return ((Object[][]) tables[1])[hashKey(tables, key)][keyIndex];
	}

	/**
	 * Linear scan of one bucket; -1 when the bucket is empty or lacks the key.
	 */
	private static int findKeyIndex(Object tables[], int hash, int key)
	{
		int keyIndex = -1;
		if ((((int[][]) tables[0])[hash]) != null)
		{
			for (int j = 0; j < ((int[][]) tables[0])[hash].length; j++)
			{
				if (((int[][]) tables[0])[hash][j] == key)
				{
					keyIndex = j;
					break;
				}
			}
		}
		return keyIndex;
	}

	/**
	 * Returns a bucket index from 0 to length - 1: the unsigned shift by 16 leaves a non-negative
	 * value below 65536 before the modulo.
	 */
	private static int hashKey(Object tables[], int key)
	{
		// scramble the key before picking the bucket
		int mixed = (((key - 1644122275) * -1644122275 - 1644122275) * -1644122275 - 1644122275 + key) * -1644122275
				- 1644122275;
		return ((mixed ^ mixed >> 10) * -1644122275 - 1644122275 >>> 16) % ((int[][]) tables[0]).length;
	}

	/**
	 * Sets up a font set. With an image it reads a bitmap font: per glyph its x and y in the
	 * image, advance, height and top offset, plus spacing, ascent and descent for the whole font
	 * in [8][2] to [8][4]. It also builds an open-addressing table from character to glyph.
	 * Without an image it wraps a system Font with a text colour and an optional outline colour.
	 */
	public static void loadFont(Object data[],
			Image fontImage, DataInputStream dis_font, Font fnt,
			int fontCol, int font_shadowcol) throws IOException
	{
		data[8] = new int[5];
		data[9] = new boolean[1];

		if (fontImage != null)
		{
			data[5] = fontImage;
			int numFontChars = dis_font.readShort();
			((int[]) data[8])[2] = dis_font.readByte();
			((int[]) data[8])[3] = dis_font.readByte();
			((int[]) data[8])[4] = dis_font.readByte();
			int size = 1;
			// Table size is the smallest power of two not below four thirds of the glyph count,
			// e.g. 100 glyphs give 256, so probing always finds an empty slot.
			while (size < (numFontChars << 2) / 3)
			{
				size <<= 1;
			}

			data[7] = (int[]) new int[size];
			data[0] = (byte[]) new byte[numFontChars];
			data[6] = (short[]) new short[numFontChars];
			data[1] = (byte[]) new byte[numFontChars];
			data[2] = (byte[]) new byte[numFontChars];
			data[3] = (byte[]) new byte[numFontChars];
			// Glyphs come in runs of consecutive characters: a run length, the first character,
			// then five fields per glyph. Indexes are filled from the end, so the first glyph read
			// gets the highest index.
			while (numFontChars > 0)
			{
				int numRun = dis_font.read();
				char beginIndex = dis_font.readChar();
				while (numRun-- > 0)
				{
					numFontChars--;
					((byte[]) data[0])[numFontChars] = dis_font.readByte();
					((short[]) data[6])[numFontChars] = dis_font.readShort();
					((byte[]) data[1])[numFontChars] = dis_font.readByte();
					((byte[]) data[2])[numFontChars] = dis_font.readByte();
					((byte[]) data[3])[numFontChars] = dis_font.readByte();

					short glyph = (short) numFontChars;
					char key = beginIndex;
					int keyIndex = hashChar(key);
					for (int i = 0; i < ((int[]) data[7]).length; i++)
					{
						// Entries pack the character into the high 16 bits and the glyph index
						// into the low 16. A 0 marks an empty slot, and a collision moves to the
						// next slot modulo the table size.
						if (((int[]) data[7])[keyIndex & ((int[]) data[7]).length - 1] == 0)
						{
							((int[]) data[7])[keyIndex & ((int[]) data[7]).length - 1] = key << 16 | glyph & 0xffff;
							break;
						}
						else// probe the next slot
							keyIndex++;
					}
					beginIndex++;
				}
			}

		}
		else
		{
			// System font sets store the Font at [4] and their colours at [8][0] and [8][1]; an
			// outline colour of -1 turns the outline off.
			data[4] = fnt;
			((int[]) data[8])[0] = fontCol;
			((int[]) data[8])[1] = font_shadowcol;
			((boolean[]) data[9])[0] = font_shadowcol != -1;
		}

	}

	/**
	 * Glyph index for ch, falling back to the space glyph; -1 when neither is in the font.
	 */
	private static int charIndex(Object data[], char ch)
	{
		int index;
		if ((index = findGlyph(data, ch)) == -1)
		{
			index = findGlyph(data, ' ');
		}
		return index;
	}

	/**
	 * Bitmap width sums advance plus spacing per character, then takes one negative spacing back:
	 * advances 5 and 6 with spacing -1 give 4 + 5 + 1 = 10. System fonts add 2 pixels when the
	 * outline is drawn, one on each side.
	 */
	public static final int measureWidth(Object data[], String string)
	{
		if (((Image) data[5]) != null)
		{
			int width = 0;
			for (int i = 0; i < string.length(); i++)
			{
				int charIndex = charIndex(data, string.charAt(i));
				width += ((byte[]) data[1])[charIndex] + ((int[]) data[8])[2];
			}

			if (((int[]) data[8])[2] < 0)
				width -= ((int[]) data[8])[2];
			return width;
		}
		else
			return ((Font) data[4]).stringWidth(string) + (((boolean[]) data[9])[0] ? 2 : 0);
	}

	/**
	 * Same measure as measureWidth, over a StringBuffer.
	 */
	private static int measureBuffer(Object data[], StringBuffer sb)
	{
		if (((Image) data[5]) != null)
		{
			int width = 0;
			for (int i = sb.length(); --i >= 0;)
			{
				int charIndex = charIndex(data, sb.charAt(i));
				width += ((byte[]) data[1])[charIndex] + ((int[]) data[8])[2];
			}

			if (((int[]) data[8])[2] < 0)
				width -= ((int[]) data[8])[2];
			return width;
		}
		else
			return ((Font) data[4]).stringWidth(sb.toString()) + (((boolean[]) data[9])[0] ? 2 : 0);

	}

	/**
	 * Bitmap fonts use ascent plus descent; system fonts add 2 pixels for the outline.
	 */
	public static final int getLineHeight(Object data[])
	{
		if (((Image) data[5]) != null)
			return ((int[]) data[8])[3] + ((int[]) data[8])[4];
		else
			return ((Font) data[4]).getHeight() + (((boolean[]) data[9])[0] ? 2 : 0);
	}

	/**
	 * Draws sb the way drawString draws a String. For bitmap fonts, y is the baseline: anchor bit
	 * 16 moves down by the ascent and bit 32 up by the descent. Bit 1 centres and bit 8
	 * right-aligns by the measured width, and with bit 2 set nothing is drawn.
	 */
	public static final void drawBuffer(Object data[], Graphics g,
			StringBuffer sb, int x, int y, int align)
	{
		if (((Image) data[5]) != null)
		{
			if ((align & (1 | 8)) != 0)
				x -= ((align & 1) != 0) ? measureBuffer(data, sb) >> 1 : measureBuffer(data, sb);

			if ((align & 16) != 0)
				y += ((int[]) data[8])[3];
			else if ((align & 32) != 0)
				y -= ((int[]) data[8])[4];

			if ((align & 2) == 0)
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// Each glyph is drawn by clipping to its cell, intersected with the caller's clip,
				// and drawing the whole font image shifted so the glyph's source position lands at
				// x. Spaces only advance.
				for (int charIndex, i = 0, len = sb.length(); i < len; i++)
				{
					char ch = sb.charAt(i);
					charIndex = charIndex(data, ch);
					byte advance = ((byte[]) data[1])[charIndex];
					if (ch != ' ')
					{
						int cx = -(((byte[]) data[0])[charIndex] & 0xff), cy = -((short[]) data[6])[charIndex] - ((byte[]) data[3])[charIndex];
						int ascent = ((byte[]) data[3])[charIndex];
						int glyphHeight = ((byte[]) data[2])[charIndex];
						int clip2MaxX = clipX + clipWidth, clip2MaxY = clipY + clipHeight;
						int clip2MinX, clip2MinY, clip2Width, clip2Height;
						clip2MinX = Math.max(clipX, x);
						clip2MinY = Math.max(clipY, y - ascent);
						clip2Width = Math.max(clip2MinX, Math.min(clip2MaxX, x + advance))
								- clip2MinX;
						clip2Height = Math.max(clip2MinY, Math.min(clip2MaxY, y - ascent + glyphHeight))
								- clip2MinY;
						g.setClip(clip2MinX, clip2MinY, clip2Width, clip2Height);
						g.drawImage((Image) data[5], x + cx, y + cy, Graphics.TOP | Graphics.LEFT);
					}
					x += advance + ((int[]) data[8])[2];
				}
				// The caller's clip is restored after the loop.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		else
		{
			// use default font
			g.setFont(((Font) data[4]));
			int col = g.getColor();
			// With an outline, the text is drawn four times in the outline colour at one-pixel
			// offsets, then once in the text colour. Edge anchors first nudge the position one
			// pixel inwards, so the outline stays inside the 2 extra pixels counted by
			// measureWidth.
			if (((boolean[]) data[9])[0])
			{
				if ((align & (4)) != 0)
					x++;
				else if ((align & (8)) != 0)
					x--;
				if ((align & (16)) != 0)
					y++;
				else if ((align & (32)) != 0)
					y--;
				g.setColor(((int[]) data[8])[1]);
				g.drawString(sb.toString(), x, y - 1, align);
				g.drawString(sb.toString(), x - 1, y, align);
				g.drawString(sb.toString(), x + 1, y, align);
				g.drawString(sb.toString(), x, y + 1, align);
			}
			g.setColor(((int[]) data[8])[0]);
			g.drawString(sb.toString(), x, y, align);
			// The caller's colour is restored.
			g.setColor(col);
		}

	}

	/**
	 * String form of drawBuffer, with the same anchor handling and clipping.
	 */
	public static final void drawString(Object data[], Graphics g,
			String string, int x, int y, int align)
	{
		if (((Image) data[5]) != null)
		{
			if ((align & (1 | 8)) != 0)
			{
				x -= ((align & 1) != 0) ? measureWidth(data, string) >> 1 : measureWidth(data, string);
			}
			if ((align & 16) != 0)
			{
				y += ((int[]) data[8])[3];
			}
			else if ((align & 32) != 0)
			{
				y -= ((int[]) data[8])[4];
			}
			if ((align & 2) == 0)
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				for (int charIndex, i = 0; i < string.length(); i++)
				{
					char ch = string.charAt(i);
					charIndex = charIndex(data, ch);
					byte advance = ((byte[]) data[1])[charIndex];
					if (ch != ' ')
					{
						int cx = -(((byte[]) data[0])[charIndex] & 0xff), cy = -((short[]) data[6])[charIndex] - ((byte[]) data[3])[charIndex];
						int ascent = ((byte[]) data[3])[charIndex];
						int glyphHeight = ((byte[]) data[2])[charIndex];
						int clip2MaxX = clipX + clipWidth, clip2MaxY = clipY + clipHeight;
						int clip2MinX, clip2MinY, clip2Width, clip2Height;
						clip2MinX = Math.max(clipX, x);
						clip2MinY = Math.max(clipY, y - ascent);
						clip2Width = Math.max(clip2MinX, Math.min(clip2MaxX, x + advance))
								- clip2MinX;
						clip2Height = Math.max(clip2MinY, Math.min(clip2MaxY, y - ascent + glyphHeight))
								- clip2MinY;
						g.setClip(clip2MinX, clip2MinY, clip2Width, clip2Height);
						g.drawImage((Image) data[5], x + cx, y + cy, Graphics.TOP | Graphics.LEFT);
					}
					x += advance + ((int[]) data[8])[2];
				}

				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		else
		{
			// use default font
			g.setFont(((Font) data[4]));
			int col = g.getColor();
			if (((boolean[]) data[9])[0])
			{
				if ((align & (4)) != 0)
					x++;
				else if ((align & (8)) != 0)
					x--;
				if ((align & (16)) != 0)
					y++;
				else if ((align & (32)) != 0)
					y--;
				g.setColor(((int[]) data[8])[1]);
				g.drawString(string, x, y - 1, align);
				g.drawString(string, x - 1, y, align);
				g.drawString(string, x + 1, y, align);
				g.drawString(string, x, y + 1, align);
			}
			g.setColor(((int[]) data[8])[0]);
			g.drawString(string, x, y, align);
			g.setColor(col);
		}
	}

	/**
	 * Probes from the character's hash until it finds the character or an empty slot, visiting
	 * each slot at most once.
	 */
	private static int findGlyph(Object data[], char ch)
	{
		int index = -1;

		int keyIndex = hashChar(ch);
		for (int i = 0, entry; i < ((int[]) data[7]).length; i++)
		{
			if ((entry = ((int[]) data[7])[keyIndex & ((int[]) data[7]).length - 1]) == 0)
				break;
			if (entry >>> 16 == ch)
			{
				index = entry & 0xFFFF;
				break;
			}
			keyIndex++;
		}
		return index;
	}

	/**
	 * Only the low bits of the result are used, through the mask in the callers.
	 */
	private static int hashChar(char ch)
	{
		return (ch + 4660) * (ch + 17185);
	}

	/**
	 * Loads every palette listed in a resource of 4-byte ids, so a 12-byte list gives three
	 * palettes. Each palette resource holds 3 bytes per colour (red, green, blue), and colours are
	 * stored opaque. A palette that fails to load is left null.
	 */
	public static void loadPalettes()
	{
		Object paletteIds[] = GameDisplay.openResourceBuffer(4915202);
		palettes = (int[][]) new int[GameDisplay.getLength(paletteIds) >> 2][];
		for (int i = 0; i < palettes.length; i++)
			try
			{
				Object paletteData[] = GameDisplay.openResourceBuffer(GameDisplay.readInt(paletteIds));
				palettes[i] = (int[]) new int[GameDisplay.getLength(paletteData) / 3];
				for (int j = 0; j < palettes[i].length; j++)
				{
					palettes[i][j] = GameDisplay.readUnsignedByte(paletteData) << 16 | GameDisplay.readUnsignedByte(paletteData) << 8 | GameDisplay.readUnsignedByte(paletteData) | 0xFF000000;
				}
				// Entry 0 is stored as 0, without the opaque alpha the other entries get.
				palettes[i][0] = 0;
			}
			catch (Exception e)
			{
			}
	}

	/**
	 * Parses a sequence record from resource frameID; -1 gives a shared one-frame placeholder with
	 * no boxes or graphics. Image elements become image cache slots, built now when loadNow is
	 * true and queued otherwise; component elements become component list slots. No references are
	 * counted here, since the constructor's setData does that. Any exception gives null.
	 */
	private static Object[] parseFrame(int frameID, boolean loadNow) {
		if (!loadNow) {
			// Deferred parsing restarts the queue read position at 0, so advanceQueue begins again
			// from the first request.
			queueReadPos = 0;
		}

		Object[] result = null;
		try {
			// parsed logical data
			Object[] data = new Object[6];
			data[3] = new int[6];
			data[4] = new boolean[3];
			((int[]) data[3])[4] = Integer.MAX_VALUE;
			((boolean[]) data[4])[2] = true;

			if (frameID == -1) {
				if (loadedData == null) {
					loadedData = new Object[1][];
					Object[] record = new Object[4];
					initDefaults(record, true);
					loadedData[0] = record;
				}

				data[5] = loadedData;
				data[0] = maxValueTable;
				data[2] = singleSlot;
				data[1] = singleSlot;
			}
			else {
				Object[] buffer = GameDisplay.openResourceBuffer(frameID);
				// Bit 0 clear selects byte-sized coordinates and bit 1 clear byte-sized frame
				// lengths; set bits select 16-bit values.
				int archFlags = GameDisplay.readUnsignedByte(buffer);
				boolean frameFormat = (archFlags & 1) == 0;
				boolean offsetFormat = (archFlags & 2) == 0;

				int numFrames = GameDisplay.readUnsignedByte(buffer);
				data[0] = new int[numFrames];
				data[1] = new int[numFrames];
				// Reference ids are stored only for multi-frame records, so data[2] stays null
				// for a single frame.
				if (numFrames > 1) {
					data[2] = new int[numFrames];
				}
				data[5] = new Object[numFrames][];

				// The loop flag decides whether the sequence repeats under play mode -2; the
				// second flag makes paint pass continuous rather than frame-relative time to
				// children.
				boolean loop = GameDisplay.readFlag(buffer);
				((boolean[]) data[4])[0] = loop;

				boolean reverse = GameDisplay.readFlag(buffer);
				((boolean[]) data[4])[1] = reverse;

				if (frameFormat) {
					((int[]) data[3])[0] = GameDisplay.readByte(buffer);
					((int[]) data[3])[1] = GameDisplay.readByte(buffer);
					((int[]) data[3])[2] = GameDisplay.readUnsignedByte(buffer);
					((int[]) data[3])[3] = GameDisplay.readUnsignedByte(buffer);
				}
				else {
					((int[]) data[3])[0] = GameDisplay.readShort(buffer);
					((int[]) data[3])[1] = GameDisplay.readShort(buffer);
					((int[]) data[3])[2] = GameDisplay.readShort(buffer);
					((int[]) data[3])[3] = GameDisplay.readShort(buffer);
				}

				((int[]) data[3])[5] = GameDisplay.readUnsignedByte(buffer);

				// frame references; shared frames get no data of their own
				for (int i = 0; i < numFrames; i++) {
					// References are read for every frame but kept only for multi-frame sequences;
					// a frame whose reference is not 255 shares the referenced frame's record and
					// gets none of its own.
					int refFrame = GameDisplay.readUnsignedByte(buffer);
					if (numFrames > 1) {
						((int[]) data[2])[i] = refFrame;
					}
					if (!isShared(data, i)) {
						Object[][] records = (Object[][]) data[5];
						Object[] record = new Object[4];
						initDefaults(record, false);
						records[i] = record;
					}
				}

				// frame lengths and offsets; a zero length means endless
				boolean endless = false;
				// Start times are running sums: lengths 3, 5, 4 give start times 0, 3, 8 and a
				// duration of 12. A zero length becomes Integer.MAX_VALUE and leaves the duration
				// at Integer.MAX_VALUE.
				int offset = 0;
				for (int i = 0; i < numFrames; i++) {
					int len;
					if (offsetFormat) {
						len = GameDisplay.readUnsignedByte(buffer);
					}
					else {
						len = GameDisplay.readShort(buffer) & 0xFFFF;
					}
					if (len == 0) {
						len = Integer.MAX_VALUE;
						endless = true;
					}
					((int[]) data[0])[i] = len;
					((int[]) data[1])[i] = offset;
					offset += len;
				}
				if (!endless) {
					((int[]) data[3])[4] = ((int[]) data[1])[numFrames - 1] + ((int[]) data[0])[numFrames - 1];
				}

				// One more flag byte is read and not used.
				GameDisplay.readFlag(buffer);

				for (int i = 0; i < numFrames; i++) {
					if (!isShared(data, i)) {
						Object[] record = ((Object[][]) data[5])[i];

						// Two per-frame values; in 16-bit mode they are read as signed shorts.
						if (frameFormat) {
							((int[]) record[3])[0] = GameDisplay.readUnsignedByte(buffer);
							((int[]) record[3])[1] = GameDisplay.readUnsignedByte(buffer);
						}
						else {
							((int[]) record[3])[0] = GameDisplay.readShort(buffer);
							((int[]) record[3])[1] = GameDisplay.readShort(buffer);
						}

						// collision
						int boxCount;
						// Each box is a type byte followed by two signed and two unsigned values
						// in byte mode, or four shorts otherwise.
						if ((boxCount = GameDisplay.readUnsignedByte(buffer)) == 0) {
							// Frames without boxes share defaultBoxes instead of a new array.
							record[2] = defaultBoxes;
						}
						else {
							record[2] = new int[boxCount][];
							for (int j = 0; j < boxCount; j++) {
								int aabbType = GameDisplay.readUnsignedByte(buffer);
								short x1;
								short y1;
								int x2;
								int y2;
								if (frameFormat) {
									x1 = GameDisplay.readByte(buffer);
									y1 = GameDisplay.readByte(buffer);
									x2 = GameDisplay.readUnsignedByte(buffer);
									y2 = GameDisplay.readUnsignedByte(buffer);
								}
								else {
									x1 = GameDisplay.readShort(buffer);
									y1 = GameDisplay.readShort(buffer);
									x2 = GameDisplay.readShort(buffer);
									y2 = GameDisplay.readShort(buffer);
								}

								((int[][]) record[2])[j] = new int[] {
									x1, // 0
									y1, // 1
									x2, // 2
									y2, // 3
									aabbType // 4
								};
							}
						}

						// graphics
						int gfxCount;
						// A zero count points the frame at the shared defaultGraphics list, which
						// must not be changed through it.
						if ((gfxCount = GameDisplay.readShort(buffer)) == 0) {
							record[0] = defaultGraphics;
						}
						else {
							record[0] = new int[gfxCount][];
						}
						// Type 1 is an image and type 9 a component; any other type is a primitive
						// with a colour. Among those, type 6 is a polygon of x, y pairs and type 8
						// a curved shape with six values per segment.
						for (int j = 0; j < gfxCount; j++) {
							int[] gfxData = null;
							int type = GameDisplay.readUnsignedByte(buffer);
							if (type == 1) {
								// image
								gfxData = new int[5];
								if (frameFormat) {
									gfxData[1] = GameDisplay.readByte(buffer);
									gfxData[2] = GameDisplay.readByte(buffer);
								}
								else {
									gfxData[1] = GameDisplay.readShort(buffer);
									gfxData[2] = GameDisplay.readShort(buffer);
								}
								int packed = GameDisplay.readUnsignedByte(buffer);
								// The packed value holds the zoom factor minus one above the low 4
								// bits and the transform in the low 4 bits, e.g. 0x23 zooms 3 times
								// with transform 3.
								int zoom = (packed >> 4) + 1;
								int transform = packed & 0xF;
								int img = GameDisplay.readInt(buffer);
								int bank = GameDisplay.readUnsignedByte(buffer);

								// The second value handed back for image elements is always 0.
								pair[1] = 0;
								int ops = 0;
								// Bank 253 images are fetched by id through
								// GameDisplay.setImageById in buildFrameImages, so they ignore the
								// transform and always key with ops 0.
								if (bank != 253) {
									ops = transform;
								}
								// Cache key packs the zoom factor minus one above the low 8 bits
								// and the transform ops below, e.g. 3 times with transform 2 give (2 <<
								// 8) | 2 = 514. Bank 253 always keys with ops 0.
								int imgKey = (zoom - 1) << 8 | ops;

								// attempt to find the image if already loaded
								int cacheIndex;
								// A cached image is reused only when id, bank and key all match.
								if ((cacheIndex = findCacheSlot(img, bank, imgKey)) == -1) {
									// find an available slot
									int newSlot;
									// A free slot is one that evictUnused has emptied; when there
									// is none, a new slot is appended.
									if ((newSlot = findCacheSlot(-1, 0, 0)) == -1) {
										// no slot found, expand the cache
										if ((newSlot = imageCache.size()) == cacheImageIds.length) {
											int[] tmpIds = new int[newSlot << 1];
											byte[] tmpBank = new byte[newSlot << 1];
											short[] tmpFlags = new short[newSlot << 1];
											short[] tmpKeys = new short[newSlot << 1];

											System.arraycopy(cacheImageIds, 0, tmpIds, 0, newSlot);
											System.arraycopy(cacheBanks, 0, tmpBank, 0, newSlot);
											System.arraycopy(imageRefCounts, 0, tmpFlags, 0, newSlot);
											System.arraycopy(cacheImageKeys, 0, tmpKeys, 0, newSlot);

											cacheImageIds = tmpIds;
											cacheBanks = tmpBank;
											imageRefCounts = tmpFlags;
											cacheImageKeys = tmpKeys;
										}
										// A new slot starts with no references; tickCounters adds
										// them when an instance takes the record.
										imageRefCounts[newSlot] = 0;
									}

									// fill the cache slot with the image info
									cacheImageIds[newSlot] = img;
									cacheBanks[newSlot] = (byte) bank;
									cacheImageKeys[newSlot] = (short) imgKey;

									// make sure there is an element for newSlot
									if (newSlot == imageCache.size()) {
										imageCache.addElement(null);
									}

									// When loadNow is true the images are built now;
									// otherwise the request is queued and built later by
									// advanceQueue, one per call.
									if (loadNow) {
										// load the images now
										Image[] images = buildFrameImages(img, bank, ops, zoom << 10, -1);
										imageCache.setElementAt(images, newSlot);
									}
									else {
										// queue the request, kept sorted by image id
										if (loadQueue == null) {
											loadQueue = new int[480];
										}

										int pos;
										// The queue holds pendingCount records of 5 ints each, so
										// it is full when pendingCount * 5 reaches its length; it
										// then doubles, e.g. 480 ints (96 requests) grow to 960.
										if ((pos = pendingCount * 5) == loadQueue.length) {
											int[] tmpQueue = new int[loadQueue.length << 1];
											System.arraycopy(loadQueue, 0, tmpQueue, 0, pos);
											loadQueue = tmpQueue;
										}

										loadQueue[pos] = newSlot;
										loadQueue[pos + 1] = img;
										loadQueue[pos + 2] = bank;
										loadQueue[pos + 3] = ops;
										loadQueue[pos + 4] = zoom;
										pendingCount++;

										// Insertion sort by the image id at offset 1: the new
										// request moves towards the front until the one before it
										// has a smaller or equal id, so ids 4, 9 with a new 6
										// become 4, 6, 9.
										for (; pos > 0 && loadQueue[pos + 1] < loadQueue[pos + 1 - 5]; pos -= 5) {
											int cur = pos;
											int prev = pos - 5;
											for (int n = 5; --n >= 0;) {
												int temp = loadQueue[cur];
												loadQueue[cur] = loadQueue[prev];
												loadQueue[prev] = temp;
												cur++;
												prev++;
											}
										}
									}
									pair[0] = newSlot;
								}
								else {
									pair[0] = cacheIndex;
								}

								// [3] is the image cache slot that paint and tickCounters read.
								gfxData[3] = pair[0];
								gfxData[4] = pair[1];
							}
							else if (type == 9) {
								// component
								gfxData = new int[5];
								if (frameFormat) {
									gfxData[1] = GameDisplay.readByte(buffer);
									gfxData[2] = GameDisplay.readByte(buffer);
								}
								else {
									gfxData[1] = GameDisplay.readShort(buffer);
									gfxData[2] = GameDisplay.readShort(buffer);
								}

								// One byte is read and not used.
								GameDisplay.readUnsignedByte(buffer);
								int key = GameDisplay.readInt(buffer);

								if (instanceKeys == null) {
									instanceKeys = new int[96];
									componentUsage = new short[96];
									componentList = new Vector(96);
								}

								// attempt to find the component if already loaded
								int size = componentList.size();
								AnimationData resource = null;
								// A component whose key is already loaded gets a new instance over
								// a copy of that component's record, so playback state is separate
								// while frames and images are shared.
								for (int n = 0; n < size; n++) {
									if (key == instanceKeys[n] && componentList.elementAt(n) != null) {
										AnimationData original = getAnimation(n);
										resource = new AnimationData(cloneState(original.sequence));
										break;
									}
								}

								// find a free slot for the component
								int freeSlot;
								// First empty position in the component list, or its size when
								// none is empty.
								for (freeSlot = 0; freeSlot < size && componentList.elementAt(freeSlot) != null; freeSlot++) {}

								// expand the cache
								if (freeSlot >= instanceKeys.length) {
									// The key and count arrays double when the free position
									// reaches their length; the Vector grows by itself.
									int length = instanceKeys.length;
									int newLength = length << 1;
									short[] tmpUsage = new short[newLength];
									int[] tmpKeys = new int[newLength];
									System.arraycopy(componentUsage, 0, tmpUsage, 0, length);
									System.arraycopy(instanceKeys, 0, tmpKeys, 0, length);
									componentUsage = tmpUsage;
									instanceKeys = tmpKeys;
								}

								if (freeSlot == size) {
									componentList.addElement(null);
								}

								if (slotPlaceholder == null) {
									slotPlaceholder = new Object();
								}

								// The placeholder keeps nested components, parsed by the recursive
								// parseFrame, from taking this slot.
								if (resource == null) {
									// reserve the slot while the component is parsed
									componentList.setElementAt(slotPlaceholder, freeSlot);
									resource = new AnimationData(parseFrame(key, loadNow));
								}
								// Components play with their own loop flag; paint then positions
								// them with seekTo.
								resource.setSequence(0, -2, false);

								// register the component
								componentList.setElementAt(resource, freeSlot);
								instanceKeys[freeSlot] = key;
								// [4] is the component slot that tickCounters counts.
								gfxData[4] = freeSlot;
							}
							else {
								// The int read first is the colour, stored at [1] at the end.
								int value = GameDisplay.readInt(buffer);
								boolean variable = false;
								int arrLen = 2;
								// Fixed-size primitives use [2] to [5]. Line endpoints are read as
								// signed bytes, while the last two values of other fixed types are
								// read unsigned in byte mode.
								if (type != 8 && type != 6) {
									gfxData = new int[6];
								}
								else {
									if (type == 8) {
										arrLen = 6;
									}
									variable = true;
								}

								if (frameFormat) {
									if (variable) {
										// Variable shapes store the count at [2] and the values
										// from [3] on, so a type 6 polygon with 4 points gives an
										// array of 3 + 8 ints.
										int valCount = GameDisplay.readUnsignedByte(buffer);
										(gfxData = new int[3 + valCount * arrLen])[2] = valCount;
										int total = valCount * arrLen;
										for (int n = 0; n < total; n++) {
											gfxData[n + 3] = GameDisplay.readByte(buffer);
										}
									}
									else {
										gfxData[2] = GameDisplay.readByte(buffer);
										gfxData[3] = GameDisplay.readByte(buffer);
										if (type == 4) {
											gfxData[4] = GameDisplay.readByte(buffer);
											gfxData[5] = GameDisplay.readByte(buffer);
										}
										else {
											gfxData[4] = GameDisplay.readUnsignedByte(buffer);
											gfxData[5] = GameDisplay.readUnsignedByte(buffer);
										}
									}
								}
								else {
									// In 16-bit mode fixed shapes read four shorts into [2] to
									// [5].
									int total = 4;
									int start = 2;
									if (variable) {
										int valCount = GameDisplay.readUnsignedByte(buffer);
										(gfxData = new int[3 + valCount * arrLen])[2] = valCount;
										start = 3;
										total = valCount * arrLen;
									}
									for (int n = 0; n < total; n++) {
										gfxData[start + n] = GameDisplay.readShort(buffer);
									}
								}
								gfxData[1] = value;
							}
							gfxData[0] = type;
							((int[][]) record[0])[j] = gfxData;
						}
					}
				}

				// link the shared frames to their reference frames
				if (numFrames > 1) {
					// Shared frames are linked only after all own records exist, since a reference
					// may point at a later frame.
					for (int i = 0; i < numFrames; i++) {
						int refFrame = ((int[]) data[2])[i];
						if (isShared(data, i)) {
							Object[][] records = (Object[][]) data[5];
							records[i] = records[refFrame];
						}
					}
				}
			}

			// parsed frame data
			result = data;
		} catch (Exception ioe) {
			// a record that can't be read gives null
		}

		return result;
	}

	/**
	 * Parses with image loading deferred to the queue.
	 */
	public static Object[] loadFrame( int frameID ) {
		return parseFrame(frameID, false);
	}

	/**
	 * Parses each id in turn with deferred image loading; ids that fail leave null entries.
	 */
	public static Object[][] loadFrames( int[] frameIDs ) {
		Object[][] data = new Object[frameIDs.length][];
		for (int i = 0; i < frameIDs.length; i++) {
			data[i] = parseFrame(frameIDs[i], false);
		}
		return data;
	}

	/**
	 * Returns the first image built by loadImages.
	 */
	public static Image loadImage( int img ) {
		return loadImages( img )[ 0 ];
	}

	/**
	 * Builds the images for a resource. A record whose first byte is 6 is a plain image: a zoom
	 * byte whose high four bits hold zoom minus one, an image id and a bank. Any other resource is
	 * parsed as an animation with images built at once, and the images of the first image element
	 * of its first frame are returned.
	 */
	private static Image[] loadImages( int imgID ) {
		Image[] ret = null;

		if( imgID != -1 ) {
			Object[] buffer;

			if( GameDisplay.readUnsignedByte(buffer = GameDisplay.openResourceBuffer(imgID)) == 6 ) {
				// plain image record
				try {
					int zoom = (GameDisplay.readUnsignedByte(buffer) >> 4) + 1;
					ret = buildFrameImages(GameDisplay.readInt(buffer), GameDisplay.readUnsignedByte(buffer), 0, zoom << 10, -1 );
				}
				catch (Exception ioe) {
					// a record that can't be read gives null
				}
			}
			else {
				// take the first image of the first frame of an animation
				Object[] data = parseFrame(imgID, true);
				Image[][] images = new Image[1][];
				Object[] frame = getRecord( data, 0 );

				int imgCount = 0;
				int[][] gfx = (int[][]) frame[ 0 ];
				int gLen = gfx.length;
				for( int i = 0; i < gLen; i++ ) {
					int[] gData = gfx[ i ];
					if( gData[ 0 ] == 1 ) {
						// Only the first image of the frame is kept, because images has room for
						// one.
						if( imgCount < images.length ) {
							images[ imgCount ] = getCachedFrames( gData[ 3 ] );
						}
						imgCount++;
					}
				}

				ret = images[0];

				// Clears the record's images and counts its elements down, clamped at 0; no
				// eviction runs here, so the cached Image[] stays in its slot.
				releaseImages( data );
			}
		}

		return ret;
	}

	/**
	 * Number of queued image requests; runScript uses it to size the second loading pass.
	 */
	public static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Handles the next queued request, whose record holds slot, image id, bank, ops and zoom. It
	 * must only run while requests are pending, since the queue array is null otherwise.
	 */
	public static void advanceQueue() {
		int offset = queueReadPos * 5;
		int slot;

		// only build the images if the slot is still empty
		if( getCachedFrames( slot = loadQueue[ offset++ ] ) == null ) {
			// A slot that already holds images is skipped, but the request still counts as
			// handled; the fifth value is a zoom factor, turned here into a size in 1024ths.
			Image[] images = buildFrameImages( loadQueue[ offset++ ], loadQueue[ offset++ ], loadQueue[ offset++ ], loadQueue[ offset ] << 10, -1 );
			imageCache.setElementAt( images, slot );
		}

		// clear the queue once every request has been handled
		if( ++queueReadPos == pendingCount ) {
			loadQueue = null;
			queueReadPos = 0;
			pendingCount = 0;
		}
	}

    // Encodes the raw pixel data of a resource as a PNG in memory, optionally mirrored, flipped and scaled (1024 = 1:1)
    private static Image[] buildFrameImages(int key, int type, int transform, int size, int alpha) {
        // Bank 253 images come from GameDisplay by id rather than from pixel data.
        if (type == 253) {
            Image[] images = new Image[1];
            GameDisplay.setImageById(images, key);
            return images;
        }
        byte[] data = GameDisplay.loadResource(key);
        // Every pixel resource begins with a big-endian 16-bit width.
        int width = data[0] << 8 | data[1] & 0xff;
        int[] palette = null;
        int alphaType;
        int headerSize;
        int height;
        // Other banks hold one palette index per pixel after a 10-byte header, so width 16 and 170
        // bytes give height 10; banks 254 and 255 hold 3 and 4 bytes per pixel after the width.
        if (type != 254 && type != 255) {
            headerSize = 10;
            height = (data.length - 10) / width;
            palette = palettes[type];
            alphaType = -1;
        } else {
            alphaType = type;
            headerSize = 2;
            int columnBytes = (data.length - 2) / width;
            if (type == 254) {
                height = columnBytes / 3;
            } else {
                height = columnBytes >> 2;
            }
        }
        boolean mirror = (transform & 1) != 0;
        boolean flip = (transform & 2) != 0;
        boolean indexed = alphaType == -1 && headerSize != 0;
        int bytesPerPixel = 4;
        int srcBytesPerPixel = 4;
        int paletteChunksSize = 0;
        if (alphaType == -1) {
            bytesPerPixel = 1;
            srcBytesPerPixel = 1;
            // Room for the PLTE chunk (3 bytes per colour plus 12 bytes of length, type and CRC)
            // and for a 13-byte tRNS chunk.
            paletteChunksSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (alphaType == 254) {
            srcBytesPerPixel = 3;
        }
        // Output size scales by size / 1024 with at least one pixel, so width 16 at size 2048
        // gives 32.
        int scaledWidth = width * size >> 10;
        int outWidth = scaledWidth > 0 ? scaledWidth : 1;
        int scaledHeight = height * size >> 10;
        int outHeight = scaledHeight > 0 ? scaledHeight : 1;
        // largest stored deflate block holding whole rows
        int blockMax = 65531 - 65531 % (outWidth * bytesPerPixel + 1);
        // rawSize adds one filter byte per row.
        int rawSize = outWidth * outHeight * bytesPerPixel + outHeight;
        int blockCount = (rawSize - 1) / blockMax + 1;
        // IDAT data is the raw bytes plus 2 bytes of zlib header, 4 of Adler-32 and 5 of block
        // header per stored block, so 170 raw bytes in one block give 181.
        int idatLength = rawSize + 6 + blockCount * 5;
        // 57 covers the fixed parts: the 8-byte signature, the 25-byte IHDR, 12 bytes of IDAT
        // length, type and CRC, and the 12-byte IEND.
        byte[] png = new byte[idatLength + 57 + paletteChunksSize];
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        // IHDR data length 13 occupies bytes 8 to 11, and the chunk type bytes 12 to 15.
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[18] = (byte) (outWidth >> 8);
        png[19] = (byte) outWidth;
        png[22] = (byte) (outHeight >> 8);
        png[23] = (byte) outHeight;
        // Bit depth 8 and colour type 3 (palette) or 6 (RGBA); the compression, filter and
        // interlace bytes stay 0.
        png[24] = 8;
        png[25] = (byte) (alphaType == -1 ? 3 : 6);
        // The CRC covers the chunk type and its 13 data bytes.
        int headerCrc = crc32(png, 12, 17);
        png[29] = (byte) (headerCrc >> 24);
        png[30] = (byte) (headerCrc >> 16);
        png[31] = (byte) (headerCrc >> 8);
        png[32] = (byte) headerCrc;
        int pos = 33;
        if (alphaType == -1) {
            int plteLength = palette.length * 3;
            // PLTE length and type, followed by one RGB triple per palette colour.
            png[35] = (byte) (plteLength >> 8);
            png[36] = (byte) plteLength;
            png[37] = 80;
            png[38] = 76;
            png[39] = 84;
            png[40] = 69;
            pos = 41;
            for (int i = 0; i < palette.length; i++) {
                png[pos++] = (byte) (palette[i] >> 16);
                png[pos++] = (byte) (palette[i] >> 8);
                png[pos++] = (byte) palette[i];
            }
            int plteCrc = crc32(png, pos - plteLength - 4, plteLength + 4);
            png[pos++] = (byte) (plteCrc >> 24);
            png[pos++] = (byte) (plteCrc >>> 16);
            png[pos++] = (byte) (plteCrc >>> 8);
            png[pos++] = (byte) plteCrc;
            // tRNS chunk making palette index 0 transparent
            pos += 3;
            // The tRNS length is 1, and its single alpha byte is left 0.
            png[pos++] = 1;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            pos++;
            int trnsCrc = crc32(png, pos - 5, 5);
            png[pos++] = (byte) (trnsCrc >> 24);
            png[pos++] = (byte) (trnsCrc >>> 16);
            png[pos++] = (byte) (trnsCrc >>> 8);
            png[pos++] = (byte) trnsCrc;
        }
        // IDAT length, then its type and a zlib header for deflate without compression.
        png[pos++] = (byte) (idatLength >> 24);
        png[pos++] = (byte) (idatLength >> 16);
        png[pos++] = (byte) (idatLength >> 8);
        png[pos++] = (byte) idatLength;
        int idatStart = pos;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        png[pos++] = 120;
        png[pos++] = 1;
        int adler = 1;
        int blockLength = blockMax;
        int row = 0;
        // unchanged indexed data carries a precomputed Adler-32 and CRC in its header
        boolean copyChecksums = size == 1024 && transform == 0 && indexed;
        int rowStride = bytesPerPixel * outWidth;
        // Stored deflate blocks: a byte set to 1 only for the final block, then the length and its
        // ones' complement, then raw bytes.
        for (int block = 0; block < blockCount; block++) {
            if (block == blockCount - 1) {
                png[pos] = 1;
                // The last block takes the remainder, so rawSize 170 with blockMax 65518 gives one
                // block of 170.
                blockLength = (rawSize - 1) % blockMax + 1;
            }
            pos++;
            png[pos++] = (byte) blockLength;
            png[pos++] = (byte) (blockLength >> 8);
            int complement = blockLength ^ 0xffff;
            png[pos++] = (byte) complement;
            png[pos++] = (byte) (complement >> 8);
            for (int written = 0; row < outHeight && written < blockLength; written += rowStride, row++) {
                // The skipped byte is the row's filter type, left 0 for none.
                written++;
                pos++;
                // A vertical flip reads rows from the bottom; scaling maps each output row to
                // source row row * 1024 / size.
                int srcRow = flip ? outHeight - row - 1 : row;
                if (size != 1024) {
                    srcRow = (srcRow << 10) / size;
                }
                int rowStart = srcRow * (width * srcBytesPerPixel) + headerSize;
                // Unscaled indexed rows are copied straight, in reverse for a horizontal mirror.
                if (alphaType == -1 && size == 1024) {
                    if (mirror) {
                        int src = rowStart + outWidth - 1;
                        int remaining = outWidth;
                        while (--remaining >= 0) {
                            png[pos++] = data[src--];
                        }
                    } else {
                        int src = rowStart;
                        int remaining = outWidth;
                        while (--remaining >= 0) {
                            png[pos++] = data[src++];
                        }
                    }
                } else {
                    // Other rows sample each output pixel from source x * 1024 / size; RGB and
                    // RGBA pixels are written as four bytes, with alpha 0xFF for bank 254.
                    for (int x = 0; x < outWidth; x++) {
                        int srcX = mirror ? outWidth - x - 1 : x;
                        if (size != 1024) {
                            srcX = (srcX << 10) / size;
                        }
                        int src = rowStart + srcX * srcBytesPerPixel;
                        png[pos++] = data[src];
                        if (alphaType != -1) {
                            src++;
                            png[pos++] = data[src];
                            src++;
                            png[pos++] = data[src];
                            int alphaPos = pos++;
                            byte pixelAlpha;
                            if (alphaType == 255) {
                                src++;
                                pixelAlpha = data[src];
                            } else {
                                pixelAlpha = -1;
                            }
                            png[alphaPos] = pixelAlpha;
                        }
                    }
                }
            }
            // Adler-32 is updated over each block's bytes, filter bytes included, modulo 65521.
            if (!copyChecksums) {
                int s2 = adler >>> 16;
                int s1 = adler & 0xffff;
                for (int p = pos - blockLength; p < pos; p++) {
                    s1 = (s1 + (png[p] & 0xff)) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
                adler = (s2 << 16) + s1;
            }
        }
        if (copyChecksums) {
            // Bytes 2 to 5 of the resource become the Adler-32 and bytes 6 to 9 the IDAT CRC.
            png[pos++] = data[2];
            png[pos++] = data[3];
            png[pos++] = data[4];
            png[pos++] = data[5];
            png[pos++] = data[6];
            png[pos++] = data[7];
            png[pos++] = data[8];
            png[pos] = data[9];
        } else {
            png[pos++] = (byte) (adler >> 24);
            png[pos++] = (byte) (adler >>> 16);
            png[pos++] = (byte) (adler >>> 8);
            png[pos++] = (byte) adler;
            // The CRC covers the IDAT type and data.
            int idatCrc = crc32(png, idatStart, pos - idatStart);
            png[pos++] = (byte) (idatCrc >> 24);
            png[pos++] = (byte) (idatCrc >>> 16);
            png[pos++] = (byte) (idatCrc >>> 8);
            png[pos] = (byte) idatCrc;
        }
        // Skips the last CRC byte and the zero IEND length; the IEND type and its fixed CRC
        // follow.
        pos += 5;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        Image[] frames = new Image[1];
        GameDisplay.setImage(frames, Image.createImage(png, 0, png.length));
        return frames;
    }

    /**
     * Adds delta to the counts of every image slot and component slot used by the sequence's own
     * records; a null sequence is ignored. Image counts stop at 0. A component whose count reaches
     * 0 is released, which counts down its own references, and its slot is emptied.
     */
    private static void tickCounters(Object[] data, int delta) {
        if (data != null) {
            for (int i = ((Object[][]) data[5]).length - 1; i >= 0; --i) {
                // Shared frames are skipped so each record is counted once.
                if (!isShared(data, i)) {
                    int[][] gfx = (int[][]) getRecord(data, i)[0];
                    for (int j = gfx.length - 1; j >= 0; --j) {
                        int[] gfxData = gfx[j];
                        switch (gfxData[0]) {
                            case 1:
                                int ref = gfxData[3];
                                int count = imageRefCounts[ref] + delta;
                                if (count < 0)
                                    count = 0;
                                imageRefCounts[ref] = (short) count;
                                break;
                            case 9:
                                int cidx = gfxData[4];
                                componentUsage[cidx] += delta;
                                if (componentUsage[cidx] <= 0) {
                                    componentUsage[cidx] = 0;
                                    AnimationData component = getAnimation(cidx);
                                    if (component != null) {
                                        component.release();
                                        componentList.setElementAt(null, cidx);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A key of -1 marks a free slot and matches regardless of type and imgKey. Other keys also
     * need the type (read unsigned) and the imgKey to match. The search runs backwards, so the
     * highest matching index wins.
     */
    private static int findCacheSlot(int key, int type, int imgKey) {
        // Only slots below the Vector's size are searched.
        for (int i = imageCache.size() - 1; i >= 0; --i) {
            if (cacheImageIds[i] == key
                    && (key == -1 || (type == (cacheBanks[i] & 0xFF) && imgKey == cacheImageKeys[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * CRC-32 as used by PNG chunks, with the reflected polynomial and a byte table built on first
     * use.
     */
    private static int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                    // The assignment runs on every bit, so the table keeps the value after the
                    // eighth.
                    crcTable[n] = c;
                }
            }
        }
        int crc = -1;
        for (int i = offset, l = offset + length; i < l; ++i) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        // The final inversion matches the initial -1.
        return ~crc;
    }

    /**
     * Frees slots that have no references and hold images, marking them free for reuse; slots
     * whose requests are still queued hold null and are left alone.
     */
    private static void evictUnused() {
        for (int i = imageCache.size() - 1; i >= 0; --i) {
            if (imageRefCounts[i] == 0 && getCachedFrames(i) != null) {
                imageCache.setElementAt(null, i);
                cacheImageIds[i] = -1;
            }
        }
    }

    private static Image[] getCachedFrames(int index) {
        return (Image[]) imageCache.elementAt(index);
    }

    /**
     * The element may be null, a component, or the placeholder while a component is being parsed.
     */
    private static AnimationData getAnimation(int index) {
        return (AnimationData) componentList.elementAt(index);
    }

    /**
     * Allocates the arrays a panel needs before initTable: [23] 52 int state values, [27] 8 flags,
     * [8] the result pair returned by advanceScroll and [9] the two soft keys.
     */
    public static void allocateStateArrays(Object[] data) {
        data[23] = new int[52];
        data[27] = new boolean[8];
        data[8] = new int[2];
        data[9] = new int[2];
    }

    /**
     * Stored fonts are applied by each later initTable.
     */
    public static void setDefaultFonts(Object[] titleFont, Object[] labelFont, Object[] itemFont) {
        defaultTitleFont = titleFont;
        defaultLabelFont = labelFont;
        defaultItemFont = itemFont;
    }

    /**
     * This requires primary and secondary to be non-null, because both are duplicated here. A
     * value of -1 in data[10] marks an empty item slot.
     */
    public static final void initTable(Object[] data, int type, int capacity, int alignment) {
        ((int[]) data[23])[26] = type;
        ((int[]) data[23])[45] = -1;
        ((int[]) data[23])[1] = 0;
        ((int[]) data[23])[0] = 0;
        ((int[]) data[23])[44] = alignment;
        ((int[]) data[23])[2] = 0;
        ((int[]) data[23])[32] = alignment;
        // Item arrays: [10] types, [5] texts, [21] wrapped lines, [16] action values, [15]
        // per-item values and [6] item animations; mode 3 adds [3] for child panels.
        data[10] = new int[capacity];
        for (int i = 0; i < capacity; ++i) {
            ((int[]) data[10])[i] = -1;
        }
        data[5] = new String[capacity];
        data[21] = new String[capacity][];
        data[16] = new int[capacity];
        data[15] = new int[capacity];
        data[6] = new AnimationData[capacity];
        // Each call replaces the static arrow copies used by every panel.
        cachedPrimary = primary.duplicate();
        cachedSecondary = secondary.duplicate();
        ((int[]) data[23])[31] = capacity;
        ((int[]) data[23])[34] = 1;
        ((boolean[]) data[27])[6] = false;
        ((int[]) data[23])[49] = 1;
        if (type == 3) {
            data[3] = new Object[capacity][];
        }
        ((int[]) data[9])[0] = -1;
        ((int[]) data[9])[1] = -1;
        // Fonts come from setDefaultFonts; their line heights are stored at [11], [12] and [13].
        setFonts(data, defaultTitleFont, defaultLabelFont, defaultItemFont);
        // Style 2 is applied first; runScript applies the panel's own style afterwards.
        applyStyle(data, 2);
        // The visible window starts as the whole screen at 0, 0; a mode 3 parent's layout sets it
        // for its children.
        int screenWidth = GameDisplay.getScreenWidth();
        ((int[]) data[23])[23] = screenWidth;
        int screenHeight = GameDisplay.getScreenHeight();
        ((int[]) data[23])[24] = screenHeight;
        int rowHeight = GameDisplay.getLineHeight();
        ((int[]) data[23])[25] = rowHeight;
    }

    /**
     * Style presets. [27][0] fills the body with the gradient at [15] and [16], and [27][3] fills
     * the title with [17] and [18]. [27][1] draws a border and [27][2] spans the title across the
     * window. [27][4] asks layout to reserve room for scroll arrows. Unknown styles change no
     * flags but still set the insets and store the style.
     */
    public static final void applyStyle(Object[] data, int style) {
        switch (style) {
            case 1:
                ((boolean[]) data[27])[0] = true;
                ((int[]) data[23])[15] = 0xFFFFFF;
                ((int[]) data[23])[16] = 0xFFFFFF;
                ((boolean[]) data[27])[2] = false;
                ((boolean[]) data[27])[3] = false;
                ((boolean[]) data[27])[1] = false;
                ((boolean[]) data[27])[4] = true;
                break;
            case 2:
                ((boolean[]) data[27])[0] = false;
                ((boolean[]) data[27])[2] = true;
                ((boolean[]) data[27])[1] = false;
                ((boolean[]) data[27])[4] = true;
                break;
            case 3:
                ((boolean[]) data[27])[0] = true;
                ((int[]) data[23])[15] = 0xCCFFCC;
                ((int[]) data[23])[16] = 0x99FF99;
                ((boolean[]) data[27])[2] = false;
                ((boolean[]) data[27])[3] = true;
                ((int[]) data[23])[17] = 0xCCCCFF;
                ((int[]) data[23])[18] = 0x9999FF;
                ((boolean[]) data[27])[1] = false;
                ((boolean[]) data[27])[4] = true;
                break;
            case 4:
                ((boolean[]) data[27])[0] = true;
                ((int[]) data[23])[15] = 0xCCFFCC;
                ((int[]) data[23])[16] = 0x99FF99;
                ((boolean[]) data[27])[2] = true;
                ((boolean[]) data[27])[3] = true;
                ((int[]) data[23])[17] = 0xCCCCFF;
                ((int[]) data[23])[18] = 0x9999FF;
                ((boolean[]) data[27])[1] = true;
                ((boolean[]) data[27])[4] = false;
                break;
            case 5:
                ((boolean[]) data[27])[0] = true;
                ((int[]) data[23])[15] = 0xCCFFCC;
                ((int[]) data[23])[16] = 0x99FF99;
                ((boolean[]) data[27])[2] = false;
                ((boolean[]) data[27])[3] = true;
                ((boolean[]) data[27])[1] = true;
                ((boolean[]) data[27])[4] = false;
                break;
            case 6:
                ((boolean[]) data[27])[0] = false;
                ((boolean[]) data[27])[2] = false;
                ((boolean[]) data[27])[3] = true;
                ((int[]) data[23])[17] = 0xCCCCFF;
                ((int[]) data[23])[18] = 0x9999FF;
                ((boolean[]) data[27])[1] = false;
                ((boolean[]) data[27])[4] = false;
                break;
            case 7:
                ((boolean[]) data[27])[0] = false;
                ((boolean[]) data[27])[2] = false;
                ((boolean[]) data[27])[3] = true;
                ((int[]) data[23])[17] = 0xCCCCFF;
                ((int[]) data[23])[18] = 0x9999FF;
                ((boolean[]) data[27])[1] = true;
                ((boolean[]) data[27])[4] = false;
                break;
        }
        // Insets at [19] and [20] are 1 pixel with a border and 3 without.
        if (((boolean[]) data[27])[1]) {
            ((int[]) data[23])[19] = 1;
            ((int[]) data[23])[20] = 1;
        } else {
            ((int[]) data[23])[19] = 3;
            ((int[]) data[23])[20] = 3;
        }
        ((int[]) data[23])[14] = style;
    }

    /**
     * Records whether a title is shown and stores the title text and its alignment; layout later
     * turns the text into lines.
     */
    public static final void setHeader(Object[] data, String title, Image icon, int alignment) {
        ((boolean[]) data[27])[6] = title != null || icon != null;
        data[2] = title;
        ((int[]) data[23])[32] = alignment;
    }

    /**
     * Stores one item, first releasing whatever the index held.
     */
    public static final void setItem(Object[] data, int index, int type, String text, int actionIcon) {
        if (((int[]) data[10])[index] != -1) {
            clearItem(data, index);
        }
        ((int[]) data[10])[index] = type;
        ((int[]) data[16])[index] = actionIcon;
        ((String[]) data[5])[index] = text;
    }

    /**
     * Adds an item of type 5 with options. [19] is the current option, starting at 0; [20] is the
     * option count and [22] the option captions; [7] is allocated for indicator animations.
     * defaultValue goes to [16], the action value.
     */
    public static final void setItemWithOptions(Object[] data, int index, String name, String[] paths, int defaultValue) {
        setItem(data, index, 5, name, defaultValue);
        if (data[19] == null) {
            data[19] = new int[((int[]) data[23])[31]];
            data[20] = new int[((int[]) data[23])[31]];
        }
        ((int[]) data[19])[index] = 0;
        ((int[]) data[20])[index] = paths != null ? paths.length : 0;
        if (data[22] == null) {
            data[22] = new String[((int[]) data[23])[31]][];
        }
        ((String[][]) data[22])[index] = paths;
        if (data[7] == null) {
            data[7] = new AnimationData[((int[]) data[23])[31]];
        }
    }

    /**
     * The option count is raised to the indicator's sequence count, so every indicator frame can
     * be reached.
     */
    public static final void setSubmenuItem(Object[] data, int index, String name, AnimationData menu, String[] paths, AnimationData menuStyle, int defaultValue) {
        setItemWithOptions(data, index, name, paths, defaultValue);
        ((int[]) data[20])[index] = Math.max(((int[]) data[20])[index], menuStyle != null ? menuStyle.getSequenceCount() : 0);
        ((AnimationData[]) data[6])[index] = menu;
        ((AnimationData[]) data[7])[index] = menuStyle;
    }

    /**
     * Empties one item. If it had focus, focus moves to the next selectable item, or to the
     * previous one when the search wrapped below it. Its animations are released and a child panel
     * is cleared recursively.
     */
    private static void clearItem(Object[] data, int index) {
        if (((int[]) data[10])[index] != -1) {
            if (((int[]) data[23])[45] == index) {
                ((int[]) data[23])[45] = findNextFocusable(data, index);
                if (((int[]) data[23])[45] < index) {
                    ((int[]) data[23])[45] = findPrevFocusable(data, index);
                }
            }
        }
        if (data[6] != null && ((AnimationData[]) data[6])[index] != null) {
            ((AnimationData[]) data[6])[index].release();
            ((AnimationData[]) data[6])[index] = null;
        }
        if (data[7] != null && ((AnimationData[]) data[7])[index] != null) {
            ((AnimationData[]) data[7])[index].release();
            ((AnimationData[]) data[7])[index] = null;
        }
        ((String[]) data[5])[index] = null;
        ((String[][]) data[21])[index] = null;
        ((int[]) data[10])[index] = -1;
        if (data[22] != null) {
            ((String[][]) data[22])[index] = null;
        }
        if (data[3] != null && ((Object[][]) data[3])[index] != null) {
            refreshAll(((Object[][]) data[3])[index]);
            ((Object[][]) data[3])[index] = null;
        }
    }

    /**
     * Null fonts keep the current ones.
     */
    public static final void setFonts(Object[] data, Object[] titleFont, Object[] labelFont, Object[] itemFont) {
        if (titleFont != null) {
            data[24] = titleFont;
            int h = getLineHeight(titleFont);
            ((int[]) data[23])[11] = h;
        }
        if (labelFont != null) {
            data[25] = labelFont;
            int h = getLineHeight(labelFont);
            ((int[]) data[23])[12] = h;
        }
        if (itemFont != null) {
            data[26] = itemFont;
            int h = getLineHeight(itemFont);
            ((int[]) data[23])[13] = h;
        }
    }

    /**
     * Height the panel needs at width, from a simulated layout. Mode 3 uses the tallest child plus
     * the inset on both sides. Other modes take [29] minus ([42] minus the tallest entry height).
     * A border adds 8.
     */
    public static final int measureSize(Object[] data, int width) {
        layout(data, width, Integer.MAX_VALUE, true);
        int contentHeight = 0;
        // contentHeight is taken from [38], unless the title spans the window.
        if (!((boolean[]) data[27])[2])
            contentHeight = Math.max(0, ((int[]) data[23])[38]);
        int totalHeight;
        if (((int[]) data[23])[26] == 3) {
            if (((boolean[]) data[27])[1])
                width -= 8;
            int borders = 0;
            borders += ((int[]) data[23])[19] << 1;
            int maxHeight = 0;
            for (int i = 0; i < ((int[]) data[23])[31]; ++i) {
                Object[] subItems = ((Object[][]) data[3])[i];
                if (subItems != null)
                    maxHeight = Math.max(maxHeight, measureSize(subItems, width - borders));
            }
            totalHeight = Math.max(contentHeight, maxHeight + borders);
        } else {
            int maxHeight = 0;
            for (int i = 0; i < ((int[]) data[23])[31]; ++i) {
                int height = ((int[]) data[11])[2 + (i << 2)];
                maxHeight = Math.max(maxHeight, height);
            }
            totalHeight = Math.max(contentHeight, ((int[]) data[23])[29] - (((int[]) data[23])[42] - maxHeight));
        }
        if (((boolean[]) data[27])[1])
            totalHeight += 8;
        return totalHeight;
    }

	/**
	 * Height after a simulated layout at the given size. In mode 1 with an entry area of 100,
	 * content of 60 and rows of 13, the visible part rounds up to 65. With a wanted height of 120
	 * the result is 120 - (100 - 65) = 85.
	 */
	public static final int measureHeight(Object[] item, int wantWidth, int wantHeight) {
		int totalHeight = 0;
		layout(item, wantWidth, wantHeight, true);
		if (((int[]) item[23])[26] == 3) {
			// segmented formatting, the tallest child determines the height
			if (((boolean[]) item[27])[1]) {
				// leave out the border
				wantWidth -= 8;
				wantHeight -= 8;
			}
			int tallestChild = 0;
			totalHeight += ((int[]) item[23])[37];
			for (int child = 0; child < ((int[]) item[23])[31]; child++) {
				Object[] subTree;
				if ((subTree = ((Object[][]) item[3])[child]) != null) {
					tallestChild = Math.max(tallestChild, measureHeight(subTree, wantWidth - (((int[]) item[23])[19] << 1), wantHeight - ((int[]) item[23])[37]));
				}
			}
			totalHeight += tallestChild;
		} else {
			// normal formatting, only the visible part of the entries counts
			int visibleHeight = Math.min(((int[]) item[23])[43], ((int[]) item[23])[3]);
			if (((int[]) item[23])[26] == 1) {
				// round up to whole rows if any entry has text
				boolean hasText = false;
				for (int row = ((int[]) item[23])[31]; --row >= 0;) {
					hasText = (hasText || ((String[][]) item[21])[row] != null);
				}
				
				if (hasText) {
					int rowHeight = ((int[]) item[23])[12] + 1;
					int rounded = visibleHeight / rowHeight * rowHeight;
					if (rounded < visibleHeight) {
						rounded += rowHeight;
					}
					visibleHeight = rounded;
				}
			} else if (((int[]) item[23])[26] == 0) {
				// vertical list, round down to whole lines
				visibleHeight = visibleHeight / ((int[]) item[23])[47] * ((int[]) item[23])[47];
			}
			
			// reduce the height by the unused entry area
			totalHeight += ((int[]) item[23])[30] - (((int[]) item[23])[43] - visibleHeight);
		}
		if (((boolean[]) item[27])[1]) {
			// add the border back
			totalHeight += 8;
		}
		return totalHeight;
	}

	/**
	 * Computes the title, entry sizes, positions and scrolling for the panel. With simulate true
	 * the source texts stay in place so layout can run again. With false they are moved into
	 * wrapped lines, focus is fixed, and in mode 3 each child is laid out inside the entry area.
	 */
	public static final void layout(Object[] item, int wantWidth, int wantHeight, boolean simulate) {
		if (((boolean[]) item[27])[1]) {
			// leave out the border
			wantWidth -= 8;
			wantHeight -= 8;
		}

		((int[]) item[23])[29] = wantWidth;
		((int[]) item[23])[30] = wantHeight;

		// Flag [7], more than one child present, turns on the segment arrows and their keys.
		if (((int[]) item[23])[26] == 3) {
			// remember whether more than one child segment is present
			int count = 0;
			for (int i = 0; i < ((Object[][]) item[3]).length; i++) {
				count += (((Object[][]) item[3])[i] != null) ? 1 : 0;
			}
			((boolean[]) item[27])[7] = (count > 1);
		}

		// inset border and inner width
		int insetBorderX = ((int[]) item[23])[19];
		((int[]) item[23])[40] = insetBorderX;

		int insets = 0;
		insets += ((int[]) item[23])[19] << 1;
		// The inner width at [42] is the width less the inset on both sides, so 176 with inset 3
		// gives 170; [40] is the left inset.
		int innerWidth = wantWidth - insets;
		((int[]) item[23])[42] = innerWidth;
		if (((int[]) item[23])[26] == 3) {
			if (((boolean[]) item[27])[7]) {
				// inner width and inset stay as they are
				int temp = ((int[]) item[23])[42];
				((int[]) item[23])[42] = temp;
				temp = ((int[]) item[23])[40];
				((int[]) item[23])[40] = temp;
			}
		}
		if (((boolean[]) item[27])[6]) {
			// title row dimensions
			((int[]) item[23])[39] = 0;
			// Title height is the title line height plus 4.
			int titleHeight = Math.max(((int[]) item[23])[11], 0) + 4;
			((int[]) item[23])[37] = titleHeight;
			int titleWidth = 0;

			// The title measures against the window width when it spans the window, and against
			// the panel width otherwise.
			int width = ((boolean[]) item[27])[2]
					? ((int[]) item[23])[23]
					: ((int[]) item[23])[29];

			// a single title string becomes the only title line
			if ((String) item[2] != null) {
				item[4] = new String[] { (String) item[2] };
			}

			// widest title line
			int textWidth = 0;
			boolean hasTitle = false;
			if ((String[]) item[4] != null) {
				for (int i = 0; i < ((String[]) item[4]).length; i++) {
					textWidth = Math.max(textWidth, measureWidth((Object[]) item[24], ((String[]) item[4])[i]));
				}
				hasTitle = true;
				
				// Only a real layout consumes the single title string.
				if (!simulate) {
					item[2] = null;
				}
			}
			if (hasTitle) {
				// The title box is the widest line, capped at the width less 6, plus 6 of padding.
				int labelWidth = Math.min(textWidth, width - 6) + 6;
				((int[]) item[23])[38] = labelWidth;
				titleWidth += ((int[]) item[23])[38];
			} else {
				((int[]) item[23])[38] = 0;
			}
			((int[]) item[23])[36] = 0;
			if ((((int[]) item[23])[32] & 1) != 0) {
				// centred title
				((int[]) item[23])[36] = width - titleWidth >> 1;
			} else if ((((int[]) item[23])[32] & 4) != 0) {
				// right aligned title
				((int[]) item[23])[36] = width - titleWidth;
			}
		} else {
			((int[]) item[23])[37] = 0;
		}


		// top of the entry area and the space available below it
		int yItem = ((boolean[]) item[27])[6]
	            ? (((int[]) item[23])[37] + (((boolean[]) item[27])[2] ? ((int[]) item[23])[20] : 0))
                : ((int[]) item[23])[20];
		((int[]) item[23])[41] = yItem;
		// Entries may not extend below the window bottom less one row height.
		int boundingBottom = ((int[]) item[23])[22] + ((int[]) item[23])[24] - ((int[]) item[23])[25];
		// The first-pass height is the smaller of the wanted height less the top and bottom insets
		// and the room above that limit.
		int availableHeight = Math.min(((int[]) item[23])[30] - ((int[]) item[23])[41] - ((int[]) item[23])[20], boundingBottom - ((int[]) item[23])[41]);
		// This is the space left once topArrowSpace above and bottomArrowSpace below are reserved for scroll
		// markers. The second pass of the entry loop uses it.
		int heightWithMarkers = Math.min(((int[]) item[23])[30] - ((int[]) item[23])[20] - bottomArrowSpace, boundingBottom) - ((int[]) item[23])[41] - topArrowSpace;

		int maxWidth = 0; // maximum sprite width
		int maxHeight = 0; // maximum sprite height
		boolean hasIcons = false;
		// List mode gives every entry the size of the largest sprite, counting every sequence of
		// each item animation and of each indicator animation.
		if (((int[]) item[23])[26] == 0) {
			// include entry sprites when calculating the maximum dimensions
			for (int i = 0; i < ((int[]) item[23])[31]; i++) {
				AnimationData seq = null;
				if ((seq = ((AnimationData[]) item[6])[i]) != null) {
					for (int j = 0; j < seq.getSequenceCount(); j++) {
						// setSequence here changes the playing sequence of the item animations;
						// drawItemIcon picks the right one again before drawing.
						seq.setSequence(j, -2, true);
						maxWidth = Math.max(maxWidth, getBoundsWidth(seq.sequence) + 6);
						maxHeight = Math.max(maxHeight, getBoundsHeight(seq.sequence) + 4);
					}
				}

				// icon entries also count towards the height
				hasIcons = ((hasIcons) || ((int[]) item[10])[i] == 5);
				if (((int[]) item[10])[i] == 5) {
					if ((seq = ((AnimationData[]) item[7])[i]) != null) {
						for (int j = 0; j < seq.getSequenceCount(); j++) {
							seq.setSequence(j, -2, true);
							maxHeight = Math.max(maxHeight, getBoundsHeight(seq.sequence) + 4);
						}
					}
				}
			}
		}

		// initialise dimensions
		item[11] = new int[((int[]) item[23])[31] << 2];
		// [11] holds x, y, width and height per entry, [14] sprite widths and [13] text widths.
		item[14] = new int[((int[]) item[23])[31]];
		item[13] = new int[((int[]) item[23])[31]];
		if (((int[]) item[23])[26] == 1) {
			item[12] = new int[((int[]) item[23])[31]];
		}
		// These arrays exist when some entry is an icon entry of type 5, and in row mode, whose
		// loop below writes them for such entries.
		if (hasIcons || ((int[]) item[23])[26] == 1) {
			item[18] = new int[((int[]) item[23])[31]];
			item[17] = new int[((int[]) item[23])[31]];
		}

		measure: {
			if (((int[]) item[23])[26] == 0) {
				// vertical spacing of the list entries
				int lineSpacing = Math.max(maxHeight, ((int[]) item[23])[13] + 4);
				((int[]) item[23])[47] = lineSpacing;
				// Per-item fonts in [1] can raise the spacing.
				if ((Object[][]) item[1] != null) {
					// raise the vertical spacing if necessary
					for (int j = 0; j < ((int[]) item[23])[31]; j++) {
						if (((Object[][]) item[1])[j] != null) {
							lineSpacing = Math.max(((int[]) item[23])[47], getLineHeight(((Object[][]) item[1])[j]) + 4);
							((int[]) item[23])[47] = lineSpacing;
						}
					}
				}
			} else if (((int[]) item[23])[26] == 3) {
				// bounds for the child segments
				if (!simulate) {
					((int[]) item[23])[41] = ((int[]) item[23])[37];
					((int[]) item[23])[43] = ((int[]) item[23])[30] - ((int[]) item[23])[37];

					// Every child gets the same bounds: the full entry area below the title, moved
					// in by 4 when there is a border.
					final int top = ((int[]) item[23])[41];
					final int width = ((int[]) item[23])[29];
					final int height = ((int[]) item[23])[43];
					int childX = 0;
					int childY = top;
					// leave room for the border
					if (((boolean[]) item[27])[1]) {
						childX += 4;
						childY += 4;
					}

					for (int j = 0; j < ((int[]) item[23])[31]; j++) {
						Object[] subTree;
						if ((subTree = ((Object[][]) item[3])[j]) != null) {
							
							// apply the new bounds to the child
							((int[]) subTree[23])[21] = childX;
							((int[]) subTree[23])[22] = childY;
							((int[]) subTree[23])[23] = width;
							((int[]) subTree[23])[24] = height;
							((int[]) subTree[23])[25] = ((int[]) item[23])[25];
							
							// Children are laid out with the inner width and the entry area
							// height.
							layout(subTree, ((int[]) item[23])[42], height, false);
						}
					}
				}
				break measure;
			}

			// entry dimensions
			for (int j = 0; j < ((int[]) item[23])[31]; j++) {
				// font of the entry
				final Object[] entryFont;
				// The entry font is the item's own font, or the item font set.
				final int lineHeight = getLineHeight(entryFont = selectFontSet(item, j));

				int spritesWidth = 0;
				int spritesHeight = 0;
				if (((int[]) item[23])[26] == 0) {
					// list entries share the largest sprite size
					spritesWidth = maxWidth;
					spritesHeight = maxHeight;
				} else if (((AnimationData[]) item[6])[j] != null) {
					// size of the attached sprite
					AnimationData seq = ((AnimationData[]) item[6])[j];
					spritesWidth = getBoundsWidth(seq.sequence) + 6;
					spritesHeight = getBoundsHeight(((AnimationData[]) item[6])[j].sequence);
				}

				((int[]) item[14])[j] = spritesWidth;

				// entry width
				int entryWidth = 0;

				// Type 5 items reserve the widest indicator frame and the widest caption plus 6.
				if (((int[]) item[10])[j] == 5) {
					// widest icon frame
					int iconWidth = 0;
					AnimationData seq;
					if ((seq = ((AnimationData[]) item[7])[j]) != null) {
						for (int k = 0; k < seq.getSequenceCount(); k++) {
							seq.setSequence(k, -2, true);
							iconWidth = Math.max(iconWidth, getBoundsWidth(seq.sequence) + 6);
						}
					}
					((int[]) item[18])[j] = iconWidth;
					entryWidth += iconWidth;

					// widest icon string
					int textWidth = 0;
					String[] strs;
					if ((strs = ((String[][]) item[22])[j]) != null) {
						for (int k = 0; k < strs.length; k++) {
							String str;
							if ((str = strs[k]) != null) {
								textWidth = Math.max(textWidth, measureWidth(entryFont, str));
							}
						}
						textWidth += 6;
					}
					((int[]) item[17])[j] = textWidth;
					entryWidth += textWidth;
				}

				// sprite width and the number of text rows it covers
				int spriteIndent = 0;
				int spriteRows = 0;
				// Row mode puts the sprite at the start of the text and counts the text rows it
				// covers, so a 30-pixel sprite with 12-pixel rows spaced 13 covers 3 rows.
				if (((int[]) item[23])[26] == 1) {
					if (((AnimationData[]) item[6])[j] != null) {
						AnimationData seq = ((AnimationData[]) item[6])[j];
						spriteIndent = getBoundsWidth(seq.sequence) + 6;
						int rowSpriteHeight = getBoundsHeight(((AnimationData[]) item[6])[j].sequence);
						spriteRows = (rowSpriteHeight - 1) / (((int[]) item[23])[12] + 1) + 1;
					}
					((int[]) item[12])[j] = spriteRows;
				} else if (((int[]) item[23])[26] == 0) {
					entryWidth += spritesWidth;
				}


				// text lines of the entry
				int height = spritesHeight;
				String[] lines = ((String[][]) item[21])[j];
				String text;
				if ((text = ((String[]) item[5])[j]) != null) {
					// List entries keep their text on one line; other modes wrap it to the inner
					// width less the space already taken.
					if (((int[]) item[23])[26] == 0) {
						lines = new String[] { text };
					} else {
						splitFontSet = ((int[]) item[23])[26] == 0 ? entryFont : (Object[]) item[25];
						// The first spriteRows lines are split narrower by the sprite width spriteIndent.
						lines = splitLines(text, ((int[]) item[23])[42] - 6 - entryWidth, spriteIndent, spriteRows);
					}
				}
				if (lines != null) {
					int widest = 0;

					// widest text line, lines beside the sprite are shifted by its width
					Object[] font = (Object[]) item[25];
					if (((int[]) item[23])[26] == 0) {
						font = entryFont;
					}
					for (int k = 0; k < lines.length; k++) {
						int textWidth = measureWidth(font, lines[k]);
						// Only lines beside the sprite are widened by spriteIndent, matching how they were
						// split.
						textWidth += (k < spriteRows) ? spriteIndent : 0;
						widest = Math.max(widest, textWidth);
					}

					// limit the text to the remaining horizontal space
					widest = Math.min(widest, ((int[]) item[23])[42] - entryWidth - 6);
					((int[]) item[13])[j] = widest + 6;
					entryWidth += ((int[]) item[13])[j];

					// List entries are one line plus 4 high; row entries take one row of label
					// height plus 1 per line.
					int textHeight = ((int[]) item[23])[26] == 0 ? lineHeight + 4 : (((int[]) item[23])[12] * lines.length) + lines.length;
					height = Math.max(height, textHeight);
					if (!simulate) {
						((String[]) item[5])[j] = null;
					}
					((String[][]) item[21])[j] = lines;
				} else if (((AnimationData[]) item[6])[j] == null) {
					// An entry with neither text nor animation takes no height.
					height = 0;
				}

				if (((int[]) item[23])[26] == 1 && lines == null) {
					entryWidth += spritesWidth;
				}
				// On a real layout type 5 items take the full inner width, so their indicator
				// lines up at the right edge.
				if (!simulate && ((int[]) item[10])[j] == 5) {
					entryWidth = ((int[]) item[23])[42];
				}
				
				// List entries with any content all take the common line spacing.
				if (((int[]) item[23])[26] == 0) {
					if (height > 0) {
						height = ((int[]) item[23])[47];
					}
				}
				
				// store width and height of the entry
				((int[]) item[11])[(j << 2) + 2] = entryWidth;
				((int[]) item[11])[(j << 2) + 3] = height;
			}
			
			// horizontal alignment of the entries
			for (int j = 0; j < ((int[]) item[23])[31]; j++) {
				// Alignment bit 1 centres entries and bit 4 right-aligns them; otherwise x stays
				// 0.
				if ((((int[]) item[23])[44] & 1) != 0) {
					// centred entries
					((int[]) item[11])[j << 2] = ((int[]) item[23])[42] - ((int[]) item[11])[(j << 2) + 2] >> 1;
				} else if ((((int[]) item[23])[44] & 4) != 0) {
					// right aligned entries
					((int[]) item[11])[j << 2] = ((int[]) item[23])[42] - ((int[]) item[11])[(j << 2) + 2];
				}
			}

			// lay out the entries, a second time with room for the scroll markers if needed
			for (int i = 0;; i++) {
				// The second pass moves the entries below the top arrow, uses the height left
				// between the arrows and places both arrows at the horizontal centre.
				if (i != 0) {
					// entry area and scroll marker positions
					((int[]) item[23])[41] = yItem + topArrowSpace;
					((int[]) item[23])[43] = heightWithMarkers;
					((int[]) item[23])[4] = ((int[]) item[23])[29] >> 1;
					((int[]) item[23])[5] = ((int[]) item[23])[41] - topArrowSpace + (topArrowSpace >> 1);
					((int[]) item[23])[6] = ((int[]) item[23])[41] + ((int[]) item[23])[43] + (bottomArrowSpace >> 1);
				} else {
					((int[]) item[23])[43] = availableHeight;
				}

				// Row mode keeps 2 pixels above and below the entries.
				if (((int[]) item[23])[26] == 1) {
					((int[]) item[23])[41] = ((int[]) item[23])[41] + 2;
					((int[]) item[23])[43] = ((int[]) item[23])[43] - 4;
					if (!simulate) {
						// snap the entry area to whole rows if any entry has text
						boolean hasText = false;
						for (int row = ((int[]) item[23])[31]; --row >= 0;) {
							hasText = (hasText || ((String[][]) item[21])[row] != null);
						}
						if (hasText) {
							// The area is shrunk to whole rows and centred, so rows of 13 in 100
							// pixels leave 91 with the top moved down 4.
							int snapped = ((int[]) item[23])[41] + (((int[]) item[23])[43] % (((int[]) item[23])[12] + 1) >> 1);
							((int[]) item[23])[41] = snapped;
							snapped = ((int[]) item[23])[43] / (((int[]) item[23])[12] + 1);
							((int[]) item[23])[43] = snapped * (((int[]) item[23])[12] + 1);
						}
					}
				}

				// vertical positions and combined height of the entries
				int entryY = 0;
				for (int j = 0; j < ((int[]) item[23])[31]; j++) {
					((int[]) item[11])[(j << 2) + 1] = entryY;
					entryY += ((int[]) item[11])[(j << 2) + 3];
					if (((int[]) item[23])[26] == 1) {
						if (entryY != 0) {
							// In row mode each entry starts on a row boundary, so an end at 30
							// with rows of 13 moves the next entry to 39.
							entryY = ((entryY - 1) / (((int[]) item[23])[12] + 1) + 1) * (((int[]) item[23])[12] + 1);
						}
					}
				}
				// [3] is the combined entry height, the end of the last entry.
				if (((int[]) item[23])[31] > 0) {
					((int[]) item[23])[3] = ((int[]) item[11])[(((int[]) item[23])[31] - 1 << 2) + 1] + ((int[]) item[11])[(((int[]) item[23])[31] - 1 << 2) + 3];
				}

				// repeat once if the entries overflow or scrolling is wanted
				boolean repeat = false;
				// A second pass runs at most once: when the entries overflow, or when arrows are
				// wanted and at least three lines or rows fit between them.
				if (i != 0) {
					repeat = false;
				} else if (((int[]) item[23])[3] > ((int[]) item[23])[43]) {
					repeat = true;
				} else if (((boolean[]) item[27])[4]) {
					if (((int[]) item[23])[26] == 0) {
						repeat = ((heightWithMarkers / ((int[]) item[23])[47]) >= 3) ? true : repeat;
					} else if (((int[]) item[23])[26] == 1) {
						repeat = ((heightWithMarkers / (((int[]) item[23])[12] + 1)) >= 3) ? true : repeat;
					}
				}
				if (repeat) {
					continue;
				}
				break;
			}
		}

		if (simulate) {
			return;
		}

		// List mode counts whole visible lines and, when the content scrolls, centres them in the
		// area.
		if (((int[]) item[23])[26] == 0) {
			int visibleLines = ((int[]) item[23])[43] / ((int[]) item[23])[47];
			((int[]) item[23])[46] = visibleLines;
			if (((int[]) item[23])[43] < ((int[]) item[23])[3]) {
				// centre the visible lines in the entry area
				int top = ((int[]) item[23])[41];
				top += (((int[]) item[23])[43] - (((int[]) item[23])[46] * ((int[]) item[23])[47])) >> 1;
				((int[]) item[23])[41] = top;
			}
		}

		// The two searches keep the current entry when it is selectable and otherwise move to the
		// nearest selectable entry before it, wrapping; -1 when no entry is selectable.
		if (((int[]) item[23])[45] == -1) {
			((int[]) item[23])[45] = 0;
		}
		((int[]) item[23])[45] = findNextFocusable(item, ((int[]) item[23])[45]);
		if (((int[]) item[23])[45] != -1) {
			((int[]) item[23])[45] = findPrevFocusable(item, ((int[]) item[23])[45]);
		}
		((int[]) item[23])[1] = 0;
		if (((int[]) item[23])[45] != -1) {
			// selectEntry also scrolls the focused entry into view.
			selectEntry(item, ((int[]) item[23])[45]);
		}
	}

	/**
	 * Lays out at a position: the stored position is zero during layout and is set afterwards for
	 * drawPanelDefault.
	 */
	public static final void layoutInBounds(Object[] item, int x, int y, int wantWidth, int wantHeight) {
		((int[]) item[23])[27] = 0;
		((int[]) item[23])[28] = 0;
		layout(item, wantWidth, wantHeight, false);
		((int[]) item[23])[27] = x;
		((int[]) item[23])[28] = y;
	}

	/**
	 * Restarts a panel: item state through resetItems, scrolling stopped, the title marquee reset
	 * with 2000 ticks to wait in [35], and the blink clock at 0. Both arrows restart looping.
	 */
	public static final void reset(Object[] item) {
		resetItems(item);

		((int[]) item[23])[0] = 0;
		((int[]) item[23])[35] = 2000;
		((int[]) item[23])[33] = 0;
		((int[]) item[23])[51] = 0;
		cachedPrimary.setSequence(0, -1, true);
		cachedSecondary.setSequence(0, -1, true);
	}

    /**
     * Advances the panel by step ticks and returns a pending result once. It moves a held scroll
     * in row mode, steps the title and focused-entry marquees and advances item and arrow
     * animations. For a mode 3 panel it recurses into the focused child and returns the child's
     * result instead.
     */
    public static final int[] advanceScroll(Object[] data,int step){
        ((int[])data[23])[51] += step;
        ((int[])data[23])[51] &= 0xfffffff;

        // Scrolling runs only while a direction is held and the content is taller than the area.
        if(((int[])data[23])[0]!=0&&((int[])data[23])[3]>((int[])data[23])[43]){
            ((int[])data[23])[2]+=step;

            // Scrolling moves (rowHeight + 1) pixels per 300 ticks and keeps the remainder: rows
            // of 13 with 50 ticks give 650 / 300 = 2 pixels and leave 50 - 46 = 4.
            int dy=((int[])data[23])[2]*(((int[])data[23])[12]+1)/300;
            ((int[])data[23])[2]-=dy*300/(((int[])data[23])[12]+1);

            if(((int[])data[23])[0]==2) ((int[])data[23])[1]-=dy;
            else if(((int[])data[23])[0]==1) ((int[])data[23])[1]+=dy;

            // A key released before the first scroll step ([7] is 2) still scrolls once and then
            // stops; otherwise [7] becomes 1, so the release stops it.
            if(((int[])data[23])[7]==2)
                ((int[])data[23])[0]=0;
            else
                ((int[])data[23])[7]=1;

            ((int[])data[23])[1]=Math.max(((int[])data[23])[1],0);
            ((int[])data[23])[1]=Math.min(((int[])data[23])[1],((int[])data[23])[3]-((int[])data[23])[43]);
        }
        // The title marquee keeps its state in [23] values 33 to 35 and the focused entry's in 48
        // to 50. Both are copied into values 8 to 10, which scrollStep works on, and copied back.
        if(((boolean[])data[27])[6]&&data[4]!=null) {
            String[] titleLines=((String[])data[4]);
            if(titleLines!=null) {
                ((int[])data[23])[10]=((int[])data[23])[35];
                ((int[])data[23])[8]=((int[])data[23])[33];
                ((int[])data[23])[9]=((int[])data[23])[34];
                scrollStep(data,step,measureWidth((Object[])data[24],titleLines[0]),((int[])data[23])[38]-6);
                ((int[])data[23])[33]=((int[])data[23])[8];
                ((int[])data[23])[34]=((int[])data[23])[9];
                ((int[])data[23])[35]=((int[])data[23])[10];
            }
        }
        // Every item and indicator animation advances, not only the visible ones.
        for(int i=0;i<((int[])data[23])[31];i++){
            if(((AnimationData[])data[6])[i]!=null)
                ((AnimationData[])data[6])[i].advanceBy(step);
            if(data[7]!=null&&((AnimationData[])data[7])[i]!=null)
                ((AnimationData[])data[7])[i].advanceBy(step);
            // Only the focused entry's marquee moves.
            if(i==((int[])data[23])[45]&&((String[][])data[21])[i]!=null){
                ((int[])data[23])[10]=((int[])data[23])[50];
                String[] lines;
                if((lines=((String[][])data[21])[i])!=null){
                    ((int[])data[23])[8]=((int[])data[23])[48];
                    ((int[])data[23])[9]=((int[])data[23])[49];
                    scrollStep(data,step,measureWidth(selectFontSet(data,i),lines[0]),((int[])data[13])[i]-6);
                    ((int[])data[23])[48]=((int[])data[23])[8];
                    ((int[])data[23])[49]=((int[])data[23])[9];
                }
                ((int[])data[23])[50]=((int[])data[23])[10];
            }
        }
        // The shared arrow sprites are advanced only at the outermost level; the recursive call in
        // mode 3 sets arrowsAdvanced so they do not advance twice per tick.
        if(!arrowsAdvanced){
            cachedPrimary.advanceBy(step);
            cachedSecondary.advanceBy(step);
        }
        // In row mode each arrow shows sequence 2 while scrolling in its direction and 0
        // otherwise; in other modes a finished press sequence returns to 0.
        if(((int[])data[23])[26]==1){
            int sequence;
            if((sequence=(((int[])data[23])[0]==2)?2:0)!=cachedPrimary.indexOfSequence())
                cachedPrimary.setSequence(sequence,-1,true);
            if((sequence=(((int[])data[23])[0]==1)?2:0)!=cachedSecondary.indexOfSequence())
                cachedSecondary.setSequence(sequence,-1,true);
        }
        else{
            if(cachedPrimary.isFinished())
                cachedPrimary.setSequence(0,-1,true);
            if(cachedSecondary.isFinished())
                cachedSecondary.setSequence(0,-1,true);
        }
        // A mode 3 panel passes the tick to its focused child and returns the child's result, or
        // null.
        if(((int[])data[23])[26]==3&&((int[])data[23])[45]!=-1){
            arrowsAdvanced=true;
            int[] result=advanceScroll(((Object[][])data[3])[((int[])data[23])[45]],step);
            arrowsAdvanced=false;
            return result;
        }
        // Flag [5] is set by handleInput; clearing it lets input produce the next result.
        if(((boolean[])data[27])[5]){
            ((boolean[])data[27])[5]=false;
            return(int[])data[8];
        }
        return null;
    }

    /**
     * The upper arrow shows when the content overflows and either the view is scrolled down or its
     * press sequence 1 is playing.
     */
    private static boolean hasPrevious(Object[] data){
        return ((int[])data[23])[3]>((int[])data[23])[43] &&
                (((int[])data[23])[1]>0||cachedPrimary.indexOfSequence()==1);
    }

    /**
     * The lower arrow shows when the content overflows and either more content lies below or its
     * press sequence 1 is playing.
     */
    private static boolean hasNext(Object[] data){
        return ((int[])data[23])[3]>((int[])data[23])[43] &&
                (((int[])data[23])[1]+((int[])data[23])[43]<((int[])data[23])[3]||cachedSecondary.indexOfSequence()==1);
    }

    /**
     * Draws the panel at x, y: the title band, body and title gradients, border, title, the
     * entries of the current mode, segment arrows and scroll arrows. It restores the caller's clip
     * at the end; coordinates inside come from the last layout.
     */
    public static final void drawPanel(Object[] data,Graphics graphics, int x, int y) {
        // With a border the content starts 4 pixels in.
        if(((boolean[])data[27])[1]) {
            x+=4;
            y+=4;
        }
        int preClipX=graphics.getClipX();
        int preClipY=graphics.getClipY();
        int preClipWidth=graphics.getClipWidth();
        int preClipHeight=graphics.getClipHeight();

        int headerX=0;
        int headerY=0;
        int headerWidth=0;
        int headerHeight=0;
        int contentX=x;
        int contentY=y;
        int contentWidth=((int[])data[23])[29];
        int contentHeight=((int[])data[23])[30];
        // A title spanning the window is drawn at the window position and width.
        if(((boolean[])data[27])[6]) {
            if(((boolean[])data[27])[2]) {
                headerX=((int[])data[23])[21];
                headerY=((int[])data[23])[22];
                headerWidth=((int[])data[23])[23];
            }
            else{
                headerX=x;
                headerY=y;
                headerWidth=((int[])data[23])[29];
            }
            headerHeight=((int[])data[23])[37];
        }
        if(((boolean[])data[27])[6]) {
            // A filled title band takes its height off the gradient area of the body.
            if(((boolean[])data[27])[3]) {
                if(clipToVisible(data,headerX,headerY,headerWidth,headerHeight,graphics))
                    fillGradient(graphics,headerX,headerY,headerWidth,headerHeight,
                            ((int[])data[23])[17],((int[])data[23])[18],2);
                contentY+=headerHeight;
                contentHeight-=headerHeight;
            }
        }
        if(((boolean[])data[27])[0]) {
            if(clipToVisible(data,contentX,contentY,contentWidth,contentHeight,graphics))
                fillGradient(graphics,contentX,contentY,contentWidth,contentHeight,
                        ((int[])data[23])[15],((int[])data[23])[16],2);
        }
        // The border encloses the title too, unless the title spans the window, and extends 4
        // pixels around the area: three white frames and one in the body's first colour, drawn 2
        // pixels in.
        if(((boolean[])data[27])[1]) {
            if((!((boolean[])data[27])[2])&&((boolean[])data[27])[3]) {
                contentY-=headerHeight;
                contentHeight+=headerHeight;
            }
            contentX-=4;
            contentY-=4;
            contentWidth+=8;
            contentHeight+=8;
            int savedClipX=graphics.getClipX();
            int savedClipY=graphics.getClipY();
            int savedClipWidth=graphics.getClipWidth();
            int savedClipHeight=graphics.getClipHeight();
            graphics.setClip(contentX,contentY,contentWidth,contentHeight);
            graphics.setColor(0xffffff);
            graphics.drawRect(contentX,contentY,contentWidth-1,contentHeight-1);
            graphics.drawRect(contentX+1,contentY+1,contentWidth-3,contentHeight-3);
            graphics.drawRect(contentX+3,contentY+3,contentWidth-7,contentHeight-7);
            graphics.setColor(((int[])data[23])[15]);
            graphics.drawRect(contentX+2,contentY+2,contentWidth-5,contentHeight-5);
            graphics.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
        }
        int bodyY=y;
        if(((boolean[])data[27])[6]) {
            int titleX=headerX+((int[])data[23])[36];
            if(clipToVisible(data,titleX,headerY,headerWidth,((int[])data[23])[37],graphics)) {
                int labelWidth=((int[])data[23])[38];
                drawItemIcon(data,graphics,-2,titleX,headerY,0,headerHeight);
                // With a title label, a rounded bar in a fixed colour is filled across the top 26
                // rows of the screen before the label is drawn.
                if(((int[])data[23])[38]>0) {
                    graphics.setClip(0,0,GameDisplay.getScreenWidth(),26);
                    graphics.setColor(0xdd6300);
                    graphics.fillRoundRect(0,0,GameDisplay.getScreenWidth(),28,5,5);
                }
                drawItemLabel(data,graphics,-2,titleX,headerY,labelWidth,headerHeight);
            }
            bodyY+=((int[])data[23])[37];
        }
        // Entries are clipped to the panel below the title.
        graphics.setClip(x,bodyY,((int[])data[23])[29],((int[])data[23])[30]-((int[])data[23])[37]);
        // Content shorter than the area is moved down: alignment bit 2 centres it and bit 8 puts
        // it at the bottom.
        if(((int[])data[23])[3]<((int[])data[23])[43] &&
                ((int[])data[23])[26]!=3) {
            if((((int[])data[23])[44]&0x02)!=0)
                y+=(((int[])data[23])[43]-((int[])data[23])[3])>>1;
            else if((((int[])data[23])[44]&0x08)!=0)
                y+=(((int[])data[23])[43]-((int[])data[23])[3]);
        }
        // List mode draws only entries fully inside the visible area.
        if(((int[])data[23])[26]==0) {
            for(int i=0;i<((int[])data[23])[31];i++) {
                int ix=x+((int[])data[23])[40]+((int[])data[11])[i<<2];
                int iy=((int[])data[11])[(i<<2)+1]-((int[])data[23])[1];
                int iw=((int[])data[11])[(i<<2)+2];
                int ih=((int[])data[11])[(i<<2)+3];
                if(iy>=0&&iy+ih<=((int[])data[23])[43]) {
                    iy+=y+((int[])data[23])[41];
                    if(clipToVisible(data,x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                            ((int[])data[23])[43],graphics))
                        drawItemCell(data,graphics,i,ix,iy,iw,ih,x);
                }
            }
        }
        else if(((int[])data[23])[26]==1){
            // Row mode draws every entry that overlaps the area, partly visible ones included.
            for(int i=0;i<((int[])data[23])[31];i++) {
                int ix=((int[])data[23])[40]+((int[])data[11])[i<<2];
                int iy=((int[])data[23])[41]+((int[])data[11])[(i<<2)+1]-((int[])data[23])[1];
                int iw=((int[])data[11])[(i<<2)+2];
                int ih=((int[])data[11])[(i<<2)+3];
                if(iy+ih>=((int[])data[23])[41] &&
                        iy<((int[])data[23])[41]+((int[])data[23])[43]) {
                    if(Config.variant==104) {
                        if(clipToVisible(data,x+((int[])data[23])[40],y+((int[])data[23])[41]+2,((int[])data[23])[42],
                                ((int[])data[23])[43],graphics))
                            drawItemCell(data,graphics,i,x+ix,y+iy+2,iw,ih,x);
                    }
                    else{
                        if(clipToVisible(data,x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                                ((int[])data[23])[43],graphics))
                            drawItemCell(data,graphics,i,x+ix,y+iy,iw,ih,x);
                    }
                }
            }
        }
        else if(((int[])data[23])[26]==3){
            // Mode 3 draws only the focused child, clipped to the entry area.
            if(((int[])data[23])[45]!=-1) {
                Object[] subTree=((Object[][])data[3])[((int[])data[23])[45]];
                graphics.setClip(x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                        ((int[])data[23])[43]);
                drawPanel(subTree,graphics,x+((int[])data[23])[40],y+((int[])data[23])[41]);
            }
            // With several children, both segment arrows are drawn with cachedPrimary, centred on
            // the left and right edges of the area.
            if(((boolean[])data[27])[7]) {
                graphics.setClip(x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                        ((int[])data[23])[43]);
                int leftArrowX=x+((int[])data[23])[40];
                int rightArrowX=x+((int[])data[23])[40]+((int[])data[23])[42];
                int arrowY=y+((int[])data[23])[41]+(((int[])data[23])[43]>>1);
                cachedPrimary.paintAt(graphics,
                        leftArrowX-(cachedPrimary.getBoundsWidth(cachedPrimary.sequence)>>1)+
                                cachedPrimary.getBoundsX(cachedPrimary.sequence),
                        arrowY-(cachedPrimary.getBoundsHeight(cachedPrimary.sequence)>>1)+
                                cachedPrimary.getBoundsY(cachedPrimary.sequence));
                cachedPrimary.paintAt(graphics,
                        rightArrowX-(cachedPrimary.getBoundsWidth(cachedPrimary.sequence)>>1)+
                                cachedPrimary.getBoundsX(cachedPrimary.sequence),
                        arrowY-(cachedPrimary.getBoundsHeight(cachedPrimary.sequence)>>1)+
                                cachedPrimary.getBoundsY(cachedPrimary.sequence));
            }
        }
        // Scroll arrows are drawn with the caller's clip, so they may lie outside the panel.
        if(hasPrevious(data)) {
            int cornerX=x+((int[])data[23])[4];
            int cornerY=y+((int[])data[23])[5];
            cornerX-=(getBoundsWidth(cachedPrimary.sequence)>>1);
            cornerY-=(getBoundsHeight(cachedPrimary.sequence)>>1);
            graphics.setClip(preClipX,preClipY,preClipWidth,preClipHeight);
            cachedPrimary.paintAt(graphics,
                    cornerX+getBoundsX(cachedPrimary.sequence),cornerY+getBoundsY(cachedPrimary.sequence));
        }

        if(hasNext(data)) {
            int cornerX=x+((int[])data[23])[4];
            int cornerY=y+((int[])data[23])[6];
            cornerX-=(getBoundsWidth(cachedSecondary.sequence)>>1);
            cornerY-=(getBoundsHeight(cachedSecondary.sequence)>>1);
            graphics.setClip(preClipX,preClipY,preClipWidth,preClipHeight);
            if(Config.variant==104)
                cachedSecondary.paintAt(graphics,
                        cornerX+getBoundsX(cachedSecondary.sequence),cornerY+250+getBoundsY(cachedSecondary.sequence));
            else
                cachedSecondary.paintAt(graphics,
                        cornerX+getBoundsX(cachedSecondary.sequence),cornerY+getBoundsY(cachedSecondary.sequence));
        }
        graphics.setClip(preClipX,preClipY,preClipWidth,preClipHeight);
    }

    /**
     * Draws at the position stored by layoutInBounds.
     */
    public static final void drawPanelDefault(Object[] data,Graphics graphics) {
        drawPanel(data,graphics,((int[])data[23])[27],((int[])data[23])[28]);
    }

    /**
     * Handles key events: type 0 moves and activates, type 1 ends a held scroll, type 3 is matched
     * against the soft keys in [9]. A result goes into data[8] as a pair, code 1 with the focused
     * item's action value or code 0 with the key. Flag [5] holds it until advanceScroll returns
     * it, and while it is set these events are ignored.
     */
    public static final void handleInput(Object[] data,int key,int type) {
        int mappedKey;
        if(((int[])data[23])[26]==3) {
            if(((boolean[])data[27])[7]&&type==0) {
                // Mapped keys 52 and 54 switch segments when there are several; the pressed arrow
                // plays its sequence 1 once.
                if((mappedKey=GameDisplay.mapKey(key))==52) {
                    int entry;
                    if((entry=findPrevFocusable(data,((int[])data[23])[45]))!=-1) {
                        selectEntry(data,entry);
                        resetItems(data);
                    }
                    cachedPrimary.setSequence(1,1,true);
                }
                else if(mappedKey==54) {
                    int entry;
                    if((entry=findNextFocusable(data,((int[])data[23])[45]))!=-1) {
                        selectEntry(data,entry);
                        resetItems(data);
                    }
                    cachedSecondary.setSequence(1,1,true);
                }
            }
            // All other handling goes to the focused child.
            if(((int[])data[23])[45]!=-1) {
                Object[] subTree=((Object[][])data[3])[((int[])data[23])[45]];
                handleInput(subTree,key,type);
                return;
            }
        }
        int resultCode=-1;
        if(!((boolean[])data[27])[5]) {
            switch(type) {
                case 0:
                    mappedKey=GameDisplay.mapKey(key);
                    // Mapped keys 52 and 54 step a focused option item back or forward. Adding the
                    // count before the modulo keeps the value in range, so with 3 options stepping
                    // back from 0 gives 2. A change yields result code 1.
                    if(((int[])data[23])[26]==0 &&
                            ((int[])data[23])[45]!=-1 &&
                            ((int[])data[10])[((int[])data[23])[45]]==5&&
                            ((int[])data[15])[((int[])data[23])[45]]!=1) {
                        int oldValue=((int[])data[19])[((int[])data[23])[45]];
                        if(mappedKey==52)
                            ((int[])data[19])[((int[])data[23])[45]]--;
                        else if(mappedKey==54)
                            ((int[])data[19])[((int[])data[23])[45]]++;
                        ((int[])data[19])[((int[])data[23])[45]]+=((int[])data[20])[((int[])data[23])[45]];
                        ((int[])data[19])[((int[])data[23])[45]]%=((int[])data[20])[((int[])data[23])[45]];
                        if(((int[])data[19])[((int[])data[23])[45]]!=oldValue) resultCode=1;
                    }
                    // Mapped key 53 activates. In list mode it yields code 1 for types 0 and 5,
                    // and type 5 also steps its option. Other modes yield code 0 with the first
                    // soft key, if one is set.
                    if(mappedKey==53) {
                        if(((int[])data[23])[26]==0) {
                            if(((int[])data[23])[45]!=-1&&((int[])data[15])[((int[])data[23])[45]]!=1) {
                                if(((int[])data[10])[((int[])data[23])[45]]==0){
                                    resultCode=1;
                                }
                                else if(((int[])data[10])[((int[])data[23])[45]]==5) {
                                    ((int[])data[19])[((int[])data[23])[45]]++;
                                    ((int[])data[19])[((int[])data[23])[45]]%=((int[])data[20])[((int[])data[23])[45]];
                                    resultCode=1;
                                }
                            }
                        }
                        else{
                            if(((int[])data[9])[0]!=-1) {
                                resultCode=0;
                                key=((int[])data[9])[0];
                            }
                        }
                    }
                    else if(mappedKey==50) {
                        // Mapped key 50 moves list focus up, or in row mode starts scrolling up
                        // until the key is released.
                        if(((int[])data[23])[26]==0) {
                            int entry;
                            if((entry=findPrevFocusable(data,((int[])data[23])[45]))!=-1) {
                                selectEntry(data,entry);
                                if(hasPrevious(data))
                                    cachedPrimary.setSequence(1,1,true);
                                resetItems(data);
                            }
                        }
                        else if(((int[])data[23])[26]==1) {
                            ((int[])data[23])[0]=2;
                            ((int[])data[23])[7]=0;
                        }
                    }
                    else if(mappedKey==56) {
                        // Mapped key 56 moves list focus down, or starts scrolling down in row
                        // mode.
                        if(((int[])data[23])[26]==0) {
                            int entry;
                            if((entry=findNextFocusable(data,((int[])data[23])[45]))!=-1) {
                                selectEntry(data,entry);
                                if(hasNext(data))
                                    cachedSecondary.setSequence(1,1,true);
                                resetItems(data);
                            }
                        }
                        else if(((int[])data[23])[26]==1) {
                            ((int[])data[23])[0]=1;
                            ((int[])data[23])[7]=0;
                        }
                    }
                    break;
                case 1:
                    // A release stops scrolling after at least one step; before the first step it
                    // only sets [7] to 2, and advanceScroll stops after that step.
                    if(((int[])data[23])[7]==1)
                        ((int[])data[23])[0]=0;
                    else
                        ((int[])data[23])[7]=2;
                    break;
                case 3:
                    // In list mode, type 3 gives code 0 for the second soft key and code 1 for the
                    // first on a focused item; other modes give code 0 for any key.
                    if(((int[])data[23])[26]==0) {
                        if(key==((int[])data[9])[1])
                            resultCode=0;
                        if(((int[])data[23])[45]!=-1&&((int[])data[15])[((int[])data[23])[45]]!=1&&key==((int[])data[9])[0]) {
                            if(((int[])data[10])[((int[])data[23])[45]]==5) {
                                ((int[])data[19])[((int[])data[23])[45]]++;
                                ((int[])data[19])[((int[])data[23])[45]]%=((int[])data[20])[((int[])data[23])[45]];
                            }
                            resultCode=1;
                        }
                    }
                    else
                        resultCode=0;
                    break;
            }
        }
        if(resultCode!=-1) {
            ((boolean[])data[27])[5]=true;
            ((int[])data[8])[0]=resultCode;
            // Code 1 reports the focused item's action value, code 0 the key.
            if(resultCode==1) ((int[])data[8])[1]=((int[])data[16])[((int[])data[23])[45]];
            else ((int[])data[8])[1]=key;
        }
    }

    /**
     * Focuses the first selectable entry at or after index, wrapping, resets its marquee and
     * scrolls in whole lines of [47] so the entry sits near the middle. With spacing 20, offset
     * 40, content 200, 4 visible lines and the entry at y 160, the rows are 2, 10 and 8, giving
     * top row 6 and offset 120. Does nothing when no entry is selectable.
     */
    public static final void selectEntry(Object[] data,int index) {
        int next=findNextFocusable(data,index-1);
        if((((int[])data[23])[45]=next)==-1) return;
        ((int[])data[23])[48]=((int[])data[23])[49]=((int[])data[23])[50]=0;
        if(((int[])data[23])[3]>((int[])data[23])[43]) {
            // Scroll in whole rows so that the entry ends up near the middle of the view
            int firstRow=((int[])data[23])[1]/((int[])data[23])[47];
            int rowCount=((int[])data[23])[3]/((int[])data[23])[47];
            int targetRow=((int[])data[11])[(next<<2)+1]/((int[])data[23])[47];
            int topRow=Math.max(firstRow,targetRow-(((int[])data[23])[46]>>1));
            topRow=Math.min(topRow,targetRow-((((int[])data[23])[46]-1)>>1));
            topRow=Math.max(topRow,0);
            topRow=Math.min(topRow,rowCount-((int[])data[23])[46]);
            ((int[])data[23])[1]=topRow*((int[])data[23])[47];
        }
        else ((int[])data[23])[1]=0;
        ((int[])data[23])[48]=((int[])data[23])[49]=0;
    }

    /**
     * Fills a rectangular area with a vertical color gradient.
     *
     * @param graphics
     *            Graphics context to draw with
     * @param x
     *            X-coordinate of the rectangle's top-left corner
     * @param y
     *            Y-coordinate of the rectangle's top-left corner
     * @param width
     *            Width of the rectangle
     * @param height
     *            Height of the rectangle
     * @param startColor
     *            Starting color value (RGB)
     * @param endColor
     *            Ending color value (RGB)
     * @param steps
     *            Height in pixels of each gradient band
     */
    public static void fillGradient( Graphics graphics, int x, int y, int width, int height, 
                                  int startColor, int endColor, int steps ) {

        // If start and end colors are the same, fill with solid color
        if( startColor == endColor || height == 1 ) {
            // Equal colours, or a single row, fill with the start colour, which also avoids
            // dividing by zero when height is 1.
            graphics.setColor( startColor );
            graphics.fillRect( x, y, width, height );
            return;
        }

        // Extract RGB components
        int r0 = ( startColor >> 16 ) & 0xFF;
        int g0 = ( startColor >> 8 ) & 0xFF;
        int b0 = startColor & 0xFF;

        // Calculate color deltas
        int dr = ( ( endColor >> 16 ) & 0xFF ) - r0;
        int dg = ( ( endColor >> 8 ) & 0xFF ) - g0;
        int db = ( endColor & 0xFF ) - b0;

        // Draw gradient
        for( int i = 0; i < height; i += steps ) {

            // Ensure we don't exceed the height
            if( ( i + steps ) > height ) {
                // The last band is shortened: height 5 with bands of 2 draws rows 0-1, 2-3 and 4,
                // with colours at rows 0, 2 and 4 running from the start to the end colour over
                // height - 1.
                steps = height - i;
            }

            // Calculate intermediate color
            graphics.setColor( 
                r0 + ( i * dr / ( height - 1 ) ),
                g0 + ( i * dg / ( height - 1 ) ),
                b0 + ( i * db / ( height - 1 ) ) );

            // Draw one band
            graphics.fillRect( x, y + i, width, steps );
        }
    }

    /**
     * Wraps text within a specified width using a given font set.
     *
     * @param text
     *            The text to wrap
     * @param font
     *            The font set to use for text measurement
     * @param maxWidth
     *            The maximum width of each line
     * @return Array of wrapped text lines
     */
    public static String[] wrapText( String text, Object[] font, int maxWidth ) {

        // splitLines reads the font from splitFontSet and clears it again.
        splitFontSet = font;

        // Split text into lines that fit the specified width
        return splitLines( text, maxWidth, 0, 0 );
    }

    /**
     * Selects a font set for the specified item, or defaults to the main font
     * set
     *
     * @param data
     *            Menu data containing font information
     * @param itemId
     *            ID of the item to get the font for
     * @return The selected font set object, or the default font set if no
     *         specific font is assigned
     */
    private static Object[] selectFontSet( Object[] data, int itemId ) {

        // Check if the font array and specific font for the item exist
        // If not, return the default font set (index 26 in the object array)
        return ( ( data[1] == null ) || ( ( ( Object[][] )data[1] )[itemId] == null ) )
                        ? ( ( Object[] )data[26] )
                        : ( ( ( Object[][] )data[1] )[itemId] );
    }

    /**
     * Advances the back-and-forth scroll offset of a label that is wider than
     * its space.
     * 
     * @param data
     *            Menu data containing scrolling state
     * @param elapsed
     *            Time taken from the scroll accumulator
     * @param textWidth
     *            Width of the text
     * @param visibleWidth
     *            Width available for the text
     */
    private static void scrollStep( Object[] data, int elapsed, int textWidth, int visibleWidth ) {

        // Each 40 ticks move the label 1 pixel. The offset runs from -25 to the overflow plus 25
        // and back, while drawItemLabel shifts only for offsets from 0 to the overflow, so the
        // ends act as pauses. An overflow of 30 and 100 ticks with 20 left in the accumulator move
        // 2 pixels and leave 0.
        int remainingScroll;

        // Calculate remaining scroll distance
        remainingScroll = textWidth - visibleWidth;

        // If no scrolling needed, reset scroll offset
        if( remainingScroll <= 0 ) {
            ( ( int[] )data[23] )[8] = 0;
            return;
        }

        // Extend scroll range by padding
        remainingScroll += 25;

        // Update scroll accumulator
        ( ( int[] )data[23] )[10] -= elapsed;

        // Perform scroll steps when enough scroll energy accumulates
        while( ( ( int[] )data[23] )[10] < 0 ) {

            // Increment scroll position in current direction
            if( ( ( int[] )data[23] )[9] == 1 )
                ( ( int[] )data[23] )[8]++ ;
            else
                ( ( int[] )data[23] )[8]-- ;

            // Boundary conditions and direction reversal
            if( ( ( int[] )data[23] )[8] > remainingScroll ) {

                // Reached forward boundary - reverse direction
                ( ( int[] )data[23] )[8] = remainingScroll;
                ( ( int[] )data[23] )[9] = 0;

            } else if( ( ( int[] )data[23] )[8] < -25 ) {

                // Reached backward boundary - reverse direction
                ( ( int[] )data[23] )[8] = -25;
                ( ( int[] )data[23] )[9] = 1;
            }

            // Recharge scroll accumulator for next step
            ( ( int[] )data[23] )[10] += 40;
        }
    }

    /**
     * Draws a menu item (icon, label and optional state indicator) at the
     * specified coordinates.
     *
     * @param data
     *            Menu data
     * @param g
     *            Graphics context for rendering
     * @param itemId
     *            ID of the item to draw
     * @param x
     *            X-coordinate for item rendering
     * @param y
     *            Y-coordinate for item rendering
     * @param w
     *            Width of the allocated space
     * @param h
     *            Height of the allocated space
     * @param originX
     *            Horizontal origin of the focus highlight
     */
    private static void drawItemCell( Object[] data, Graphics g, int itemId, int x, int y, int w, int h, int originX ) {

        // Label width and icon width of the item
        int labelWidth = ( ( int[] )data[13] )[itemId];
        // Widths come from layout: [13] the label, [14] the sprite.
        int iconWidth = ( ( int[] )data[14] )[itemId];

        // In layout mode 1 the label starts at the item's edge
        if( ( ( ( int[] )data[23] )[26] == 1 ) && labelWidth > 0 ) {
            iconWidth = 0;
        } else if( ( ( ( int[] )data[23] )[26] == 0 ) && ( itemId == ( ( int[] )data[23] )[45] ) ) {
            // Highlight currently focused item
            g.setColor( 0x01219B );
            g.fillRect( originX + ( ( int[] )data[23] )[40], y, ( ( int[] )data[23] )[42], h );
        }

        // Blinking items: data[0] holds phase durations, odd phases are hidden
        boolean hidden = false;
        int[] blinkPhases;
        if( ( data[0] != null ) && ( ( blinkPhases = ( ( int[][] )data[0] )[itemId] ) != null ) ) {
            int period = 0;
            for( int k = 0; k < blinkPhases.length; k++ ) {
                period += blinkPhases[k];
            }
            // With phases 300 and 100 the period is 400; a clock of 350 from advanceScroll falls
            // in phase 1, so the item is hidden.
            int phaseTime = ( ( int[] )data[23] )[51] % period;
            int phaseEnd = 0;
            for( int k = 0; k < blinkPhases.length; k++ ) {
                phaseEnd += blinkPhases[k];
                if( phaseTime < phaseEnd ) {
                    hidden = ( k & 1 ) == 1;
                    break;
                }
            }
        }

        // Slot is invisible - skip drawing
        if( hidden ) {
            return;
        }

        // Calculate positions for icon and label
        int iconX = x;
        // Left to right, the label follows the sprite.
        int labelX = x + iconWidth;

        // Adjust positions for right-to-left layout
        if( ( ( ( int[] )data[23] )[44] & 0x04 ) != 0 ) {
            if( ( ( int[] )data[23] )[26] == 0 ) {
                labelX = x + w - labelWidth - iconWidth;
                iconX = labelX + labelWidth;
            } else {
                labelX = x;
                iconX = x + w - ( ( int[] )data[14] )[itemId];
            }

        }

        // Draw icon
        drawItemIcon( data, g, itemId, iconX, y, ( ( int[] )data[14] )[itemId], h );

        // Draw text label
        drawItemLabel( data, g, itemId, labelX, y, labelWidth, h );

        // Items of type 5 carry a state indicator with an optional caption
        if( ( ( int[] )data[10] )[itemId] == 5 ) {

            // Widths from layout: [17] the caption, [18] the indicator.
            int captionWidth = ( ( int[] )data[17] )[itemId];
            int indicatorWidth = ( ( int[] )data[18] )[itemId];
            int horizontalOffset = 3;

            // Indicator sits at the right end by default
            int indicatorX = x + w - captionWidth - indicatorWidth;

            // Adjust indicator position for right-to-left layout
            if( ( ( ( int[] )data[23] )[44] & 0x04 ) != 0 ) {
                indicatorX = x;
            }

            // Current state of the indicator
            int state = ( ( int[] )data[19] )[itemId];

            // Draw animated graphical component
            if( ( ( AnimationData[] )data[7] )[itemId] != null ) {
                AnimationData indicatorAnim = ( ( AnimationData[] )data[7] )[itemId];

                // Set animation sequence if not already in correct state
                if( state != indicatorAnim.indexOfSequence() ) {
                    // The indicator shows the sequence matching the current option, so sequence i
                    // stands for option i.
                    indicatorAnim.setSequence( state, -2, true );
                }

                // Draw the animation frame centered in its box
                indicatorAnim.paintAt( g,
                                indicatorX + getBoundsX( indicatorAnim.sequence ) + ( indicatorWidth - getBoundsWidth( indicatorAnim.sequence ) >> 1 ),
                                y + getBoundsY( indicatorAnim.sequence ) + ( h - getBoundsHeight( indicatorAnim.sequence ) >> 1 ) );

            }

            // Draw text component if present
            if( ( ( String[][] )data[22] )[itemId] != null ) {
                // Get appropriate font for the item
                Object[] itemFont = selectFontSet( data, itemId );

                // Calculate text dimensions
                int fontHeight = getLineHeight( itemFont );
                int textY = y + ( h - fontHeight >> 1 );

                // Get and draw the text string
                String caption = ( ( String[][] )data[22] )[itemId][state];
                // Captions are indexed by the current option.
                if( caption != null ) {
                    drawString( itemFont, g, caption, indicatorX + indicatorWidth + horizontalOffset, textY, Graphics.TOP | Graphics.LEFT );
                }
            }
        }
    }

    /**
     * Draws the icon animation of an item within the given box.
     * Handles highlighting, positioning and rendering based on item state.
     *
     * @param data
     *            Menu data
     * @param g
     *            Graphics context for rendering
     * @param itemId
     *            ID of the item to draw (-2 for header item)
     * @param x
     *            X-coordinate for item rendering
     * @param y
     *            Y-coordinate for item rendering
     * @param w
     *            Width of the allocated space
     * @param h
     *            Height of the allocated space
     */
    private static void drawItemIcon( Object[] data, Graphics g, int itemId, int x, int y, int w, int h ) {

        boolean isHeaderItem = ( itemId == -2 );
        int savedClipX = 0, savedClipY = 0, savedClipW = 0, savedClipH = 0;

        // For the title the clip is widened to the whole screen; no animation is looked up for
        // index -2, so only the clip changes and is restored.
        if( isHeaderItem ) {
            // Save current clipping region for later restoration
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipW = g.getClipWidth();
            savedClipH = g.getClipHeight();

            // Clip to the whole screen
            g.setClip( 0, 0, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight() );
        }

        // Determine highlight state based on item properties
        int highlightState = 0;

        // Header items and layout mode 1 use no highlighting
        if( !isHeaderItem && ( ( ( int[] )data[23] )[26] != 1 ) ) {
            if( ( ( ( int[] )data[15] )[itemId] != 0 ) )
                highlightState = 2;
            else
                // Check if this is the focused item
                highlightState = ( ( ( int[] )data[23] )[45] == itemId ) ? 1 : 0;

            // Type 5 items in state 0 have their own look
            if( ( ( ( int[] )data[10] )[itemId] == 5 ) && ( ( ( int[] )data[19] )[itemId] == 0 ) ) {
                // Sequence indexes are 0 normal, 1 focused, 2 when [15] is non-zero, and 3 for an
                // option item on option 0, which overrides the others.
                highlightState = 3;
            }
        }

        // Get animation for the item
        AnimationData anim = isHeaderItem ? null : ( ( AnimationData[] )data[6] )[itemId];

        if( anim != null ) {

            // Check if animation state needs updating
            if( highlightState != anim.indexOfSequence() ) {
                anim.setSequence( highlightState, -2, true );
            }

            // Center horizontally
            int animX = x + ( w - getBoundsWidth( anim.sequence ) >> 1 );

            // Calculate vertical position
            if( !isHeaderItem && ( ( ( int[] )data[23] )[26] != 0 ) ) {

                // Get container for label texts
                String[][] labels = ( ( String[][] )data[21] );

                // Center on the label rows beside the icon, if the label has more rows
                if( ( labels[itemId] != null ) && ( labels[itemId].length > ( ( int[] )data[12] )[itemId] ) ) {

                    int lineHeight = ( ( int[] )data[23] )[12];

                    int rowsHeight = ( ( int[] )data[12] )[itemId] * ( lineHeight + 1 ) - 1;

                    // Label rows of 12 with the sprite covering 2 rows give 25 pixels; a 30-pixel
                    // sprite makes that 26 and moves the sprite up 2.
                    if( getBoundsHeight( anim.sequence ) > rowsHeight ) {
                        rowsHeight++ ;
                    }

                    y += ( rowsHeight - getBoundsHeight( anim.sequence ) >> 1 );
                }
            } else {
                // Centered-vertically
                y += ( h - getBoundsHeight( anim.sequence ) >> 1 );
            }

            // Draw current frame
            anim.paintAt( g, animX + getBoundsX( anim.sequence ), y + getBoundsY( anim.sequence ) );

        }

        // Restore clipping region if it was modified for header item
        if( isHeaderItem ) {
            g.setClip( savedClipX, savedClipY, savedClipW, savedClipH );
        }
    }

    /**
     * Draws the text label for the specified item at the given coordinates.
     * Handles scrolling text and selected item highlighting.
     *
     * @param data
     *            Menu data
     * @param g
     *            Graphics context for rendering
     * @param itemId
     *            ID of the item to draw (-2 for title)
     * @param x
     *            X-coordinate for item rendering
     * @param y
     *            Y-coordinate for item rendering
     * @param w
     *            Width of the allocated space
     * @param h
     *            Height of the allocated space
     */
    private static void drawItemLabel( Object[] data, Graphics g, int itemId, int x, int y, int w, int h ) {

        String[] textRows;
        if( itemId == -2 )
            textRows = ( String[] )data[4];
        else
            textRows = ( ( String[][] )data[21] )[itemId];

        // Skip drawing if no label text is provided
        if( ( textRows == null ) )
            return;

        x += 3; // Small left padding

        // Get the appropriate font for this item
        int lineHeight = ( ( int[] )data[23] )[12];
        Object[] labelFont = ( Object[] )data[25];

        if( itemId == -2 ) {
            // Special font for title item
            lineHeight = ( ( int[] )data[23] )[11];
            labelFont = ( Object[] )data[24];
        } else if( ( ( int[] )data[23] )[26] == 0 ) {
            // Item-specific font or default font
            labelFont = selectFontSet( data, itemId );
            lineHeight = getLineHeight( labelFont );
        }

        // Multi-row text rendering in layout mode 1
        if( ( itemId != -2 ) && ( ( ( int[] )data[23] )[26] == 1 ) ) {

            // Rows are one pixel apart, matching the (lineHeight + 1) spacing used to centre the
            // icon in drawItemIcon.
            int rowStep = lineHeight + 1;

            // Get clipping bounds
            int clipY = g.getClipY();
            int clipH = g.getClipHeight();

            int firstVisibleIndex = 0;

            // Only rows inside the clip are drawn: with y 50, clip top 60 and rows of 13, none is
            // skipped, since the first row still reaches into the clip.
            if( y < clipY ) {
                int offscreenPixels = clipY - y;
                firstVisibleIndex = offscreenPixels / rowStep;
            }

            int remainingPixels = clipY + clipH - ( y + firstVisibleIndex * rowStep );

            int lastVisibleIndex = firstVisibleIndex
                            + ( remainingPixels == 0 ? 0 : ( remainingPixels - 1 ) / rowStep + 1 );

            // Limit to the actual number of rows.
            lastVisibleIndex = Math.min( lastVisibleIndex, textRows.length );

            // Indent and number of rows beside the icon
            int iconWidth = ( ( int[] )data[14] )[itemId];
            int iconRows = ( ( int[] )data[12] )[itemId];

            int alignment = ( ( int[] )data[23] )[44];

            // Render label rows within the visible area
            for( int i = firstVisibleIndex; i < lastVisibleIndex; i++ ) {

                String text = textRows[i];

                int textX = x;

                int textY = y + ( rowStep * i );

                // Rows beside the sprite are moved right by its width, or kept left of it when
                // right-aligned.
                if( i < iconRows ) { // Rows beside the icon
                    if( ( alignment & 0x04 ) != 0 ) {
                        // Right aligned
                        textX += w - measureWidth( labelFont, text ) - 3 - iconWidth;
                    } else {
                        textX += iconWidth;
                    }
                } else {
                    if( ( alignment & 0x01 ) != 0 ) {
                        // Center aligned
                        textX += ( w - measureWidth( labelFont, text ) >> 1 ) - 3;
                    } else if( ( alignment & 0x04 ) != 0 ) {
                        // Right aligned
                        textX += w - measureWidth( labelFont, text ) - 3;
                    }
                    // Left alignment is default (no adjustment needed)
                }

                // Draw the label text with anchor point at top-left
                drawString( labelFont, g, text, textX, textY, Graphics.TOP | Graphics.LEFT );
            }
        } else {
            // Single-row text, centered vertically
            int textY = y + ( h - lineHeight >> 1 );

            int textWidth = measureWidth( labelFont, textRows[0] );

            // Check if horizontal scrolling is needed (6 = padding on both sides)
            boolean fitsInWidth = ( textWidth <= ( w - 6 ) );

            // Save current clipping region for restoration later
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();

            // A label wider than its box is clipped to the box less 6. It is shifted by the
            // marquee offset of the title or of the focused entry, never by more than the
            // overflow.
            if( !fitsInWidth ) {
                // Clip drawing to the label's box
                int clipX2 = savedClipX + savedClipW;
                int clipY2 = savedClipY + savedClipH;

                int correctedClipX = Math.max( savedClipX, x );
                int correctedClipY = Math.max( savedClipY, y );

                int correctedClipX2 = Math.max( correctedClipX, Math.min( clipX2, x + w - 6 ) );
                int correctedClipY2 = Math.max( correctedClipY, Math.min( clipY2, y + h ) );

                g.setClip( correctedClipX, correctedClipY, correctedClipX2 - correctedClipX, correctedClipY2
                                - correctedClipY );

                // Scroll the title or the focused item
                if( itemId == -2 ) // Title
                {
                    if( ( ( int[] )data[23] )[33] >= 0 ) {

                        x -= Math.min( textWidth - ( ( ( int[] )data[23] )[38] - 6 ),
                                        ( ( int[] )data[23] )[33] );
                    }
                } else if( ( itemId == ( ( int[] )data[23] )[45] ) ) // Item
                {
                    if( ( ( int[] )data[23] )[48] >= 0 ) {

                        x -= Math.min( textWidth - ( ( ( int[] )data[13] )[itemId] - 6 ),
                                        ( ( int[] )data[23] )[48] );
                    }
                }

            }

            // Draw the text with top-left anchor.
            drawString( labelFont, g, textRows[0], x, textY, Graphics.TOP | Graphics.LEFT );

            // Restore the original clipping region.
            g.setClip( savedClipX, savedClipY, savedClipW, savedClipH );

        }
    }

    /**
     * Resets the transient state of the menu for the current selection.
     */
    private static void resetItems( Object[] data ) {

        GameDisplay.clearSlots();

        if( ( ( int[] )data[23] )[26] == 3 ) {

            if( ( ( int[] )data[23] )[45] != -1 )
                reset( ( ( Object[][] )data[3] )[( ( int[] )data[23] )[45]] );
        } else {
            int selectedItemKeyCode = 0;

            // Determine type of the selected item
            if( ( data[15] != null ) && ( ( ( int[] )data[23] )[45] < ( ( int[] )data[15] ).length )
                            && ( ( ( int[] )data[23] )[45] != -1 ) )
                selectedItemKeyCode = ( ( int[] )data[15] )[( ( int[] )data[23] )[45]];

            // The first soft key is reselected unless the focused item's [15] value is 1; the
            // second always is.
            if( ( ( ( int[] )data[9] )[0] != -1 ) && ( selectedItemKeyCode != 1 ) )
                GameDisplay.selectSlot( ( ( int[] )data[9] )[0], 0 );
            if( ( ( ( int[] )data[9] )[1] != -1 ) )
                GameDisplay.selectSlot( ( ( int[] )data[9] )[1], 0 );

            // Reset vertical scroll position
            if( ( ( int[] )data[23] )[26] == 1 )
                ( ( int[] )data[23] )[1] = 0;

            // Reset additional scroll state
            ( ( int[] )data[23] )[50] = 0;
        }

        // Segment arrows restart when there are several segments.
        if( ( ( ( int[] )data[23] )[26] ) == 3 && ( ( boolean[] )data[27] )[7] ) {

            cachedPrimary.setSequence( 0, -1, true );
            cachedSecondary.setSequence( 0, -1, true );

        }
    }

    /**
     * Finds the next focusable item in the list starting from current index
     * 
     * @param data
     *            Menu data
     * @param currentIndex
     *            Starting index from which to search for next focusable item
     * @return Index of next focusable item, or -1 if none found
     */
    private static int findNextFocusable( Object[] data, int currentIndex ) {

        // Early return if no items exist
        if( ( ( int[] )data[23] )[31] == 0 ) {
            return -1;
        }

        // Starting from current index, search forward for next focusable item
        int searchIndex = currentIndex;
        int remainingChecks = ( ( int[] )data[23] )[31];

        // With 5 items and a start of 4 it checks 0, 1, 2, 3 and then 4, so the start itself is
        // checked last; a start of -1 begins at 0.
        while( remainingChecks-- > 0 ) {
            // Move to next item (with wrap-around)
            searchIndex = ( searchIndex + 1 ) % ( ( int[] )data[23] )[31];

            // Check if item is focusable
            if( isSelectable( data, searchIndex ) )
                return searchIndex;
        }

        return -1; // No focusable items found
    }

    /**
     * Finds the previous focusable item in the list starting from current index
     * 
     * @param data
     *            Menu data
     * @param currentIndex
     *            Starting index from which to search for previous focusable
     *            item
     * @return Index of previous focusable item, or -1 if none found
     */
    private static int findPrevFocusable( Object[] data, int currentIndex ) {

        // Early return if no items exist
        if( ( ( int[] )data[23] )[31] == 0 ) {
            return -1;
        }

        // Start from current index or first item if no current focus
        int searchIndex = ( currentIndex == -1 ) ? 0 : currentIndex;
        int remainingChecks = ( ( int[] )data[23] )[31];

        // With 5 items and a start of 1 it checks 0, 4, 3, 2 and 1; a start of -1 is treated as 0,
        // so item 4 is checked first.
        while( remainingChecks-- > 0 ) {

            // Move to previous item (with wrap-around)
            searchIndex = ( searchIndex + ( ( int[] )data[23] )[31] - 1 ) % ( ( int[] )data[23] )[31];

            // Check if item is focusable
            if( isSelectable( data, searchIndex ) )
                return searchIndex;
        }

        return -1; // No focusable items found
    }

    /**
     * Determines if an item at the given index is focusable/selectable
     * 
     * @param data
     *            Menu data
     * @param itemIndex
     *            Index of the item to check
     * @return true if item is focusable, false otherwise
     */
    private static boolean isSelectable( Object[] data, int itemIndex ) {
        // Item types 0, 5 and 7 take focus; -1 marks an empty slot.
        if( ( ( ( int[] )data[10] )[itemIndex] == 0 ) || ( ( ( int[] )data[10] )[itemIndex] == 5 )
                        || ( ( ( int[] )data[10] )[itemIndex] == 7 ) ) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits text into lines that fit within an allotted width in pixels,
     * measured with the active font set.
     * 
     * @param text
     *            the text string to split
     * @param width
     *            allotted width in pixels
     * @param indent
     *            width taken from the first lines
     * @param indentedLines
     *            number of lines that are narrowed by the indent
     * @return the lines of text
     */
    private static String[] splitLines( String text, int width, int indent, int indentedLines ) {

        int newLinePosition = 0, strLength;
        String resultStrings[];
        // The marker is the two characters backslash and n, not a newline character, and each one
        // starts a new line.
        String separator = "\\n";
        char spaceAlternatives[] = { '.', '/' };

        // System fonts with flag 9 set reserve two extra pixels
        // When splitFontSet[5] is null the set uses a system Font in splitFontSet[4]; splitFontSet[9] must then
        // be a boolean array.
        if( ( splitFontSet[5] == null ) && ( ( boolean[] )splitFontSet[9] )[0] ) {
            width -= 2;
        }

        int startPos = 0;
        strLength = text.length();

        Vector resultLines = new Vector();
        int lineCounter = 0;

        // Special case: empty text
        if( text.length() == 0 ) {
            resultLines.addElement( text );
        }

        // Process each line segment (separated by newlines)
        while( newLinePosition < strLength ) {
            // Find position of next newline marker
            newLinePosition = text.indexOf( separator, startPos );
            if( newLinePosition == -1 )
                newLinePosition = strLength;

            boolean isFinished = false;

            // Process single line that fits width constraints
            while( !isFinished ) {

                int lineWidth = 0;
                int lastSplitPos = -1;

                int currentPos = startPos;

                // Use reduced width for the first lines if indicated
                int effectiveWidth = width;
                if( lineCounter < indentedLines )
                    effectiveWidth -= indent;

                // Fill line with characters until width limit reached
                while( ( lineWidth <= effectiveWidth ) && ( currentPos < newLinePosition ) ) {
                    char currentChar = text.charAt( currentPos );

                    // Bitmap font: glyph width plus spacing, else system font width
                    int charWidth;
                    if( splitFontSet[5] != null ) {
                        int glyph = charIndex( splitFontSet, currentChar );
                        // Bitmap font width is the glyph's entry in the splitFontSet[1] byte table plus
                        // the spacing in splitFontSet[8][2].
                        charWidth = ( ( byte[] )splitFontSet[1] )[glyph] + ( ( int[] )splitFontSet[8] )[2];
                    } else {
                        charWidth = ( ( Font )splitFontSet[4] ).charWidth( currentChar );
                    }
                    lineWidth = lineWidth + charWidth;

                    currentPos++ ;

                    // Track spaces for line-breaking
                    if( currentChar == ' ' )
                        lastSplitPos = currentPos;

                }

                // When a space was seen, lastSplitPos points just after it; stepping back one puts
                // the split on the space, which is left out of both lines.
                int splitPos = currentPos;

                // Check if we reached end of segment without exceeding width
                if( ( currentPos == newLinePosition ) && ( lineWidth <= effectiveWidth ) ) {
                    // The segment ended within the width, so the line is complete.
                    isFinished = true;
                } else if( lastSplitPos != -1 ) {
                    // Use previous space position if available
                    splitPos = --lastSplitPos;
                } else {
                    // Otherwise split at character before end position
                    splitPos = Math.max( splitPos - 1, startPos + 1 );
                    boolean splitFound = false;

                    // Look for split at dot or slash
                    for( int i = splitPos; ( i > startPos ) && ( !splitFound ); i-- ) {
                        char currentChar = text.charAt( i );
                        int j = spaceAlternatives.length;
                        while( ( --j >= 0 ) && ( !splitFound ) ) {
                            if( currentChar == spaceAlternatives[j] ) {
                                // If no dot or slash is found, splitPos remains one character
                                // before where the width was exceeded, but always at least one
                                // past startPos, so each line moves forward.
                                splitPos = i + 1; // Split after
                                                  // the dot/slash
                                splitFound = true;
                            }
                        }
                    }
                }

                // Add line to result (single line segment)
                resultLines.addElement( text.substring( startPos, splitPos ) );

                // Counts lines so that only the first indentedLines are narrowed.
                lineCounter++ ;

                // Update position for next iteration
                if( isFinished && splitPos < strLength ) {
                    // Skip the two-character newline marker
                    startPos = splitPos + 2;
                } else if( lastSplitPos != -1 ) {
                    // +1 to skip the space at the split
                    startPos = splitPos + 1;
                } else {
                    // After a hard split, the next line starts at the split itself.
                    startPos = splitPos;
                }
            }
        }

        // Convert Vector to String array for return
        resultStrings = new String[resultLines.size()];
        for( int i = 0; i < resultStrings.length; i++ ) {
            resultStrings[i] = ( String )resultLines.elementAt( i );
        }

        // Clear global reference
        splitFontSet = null;
        return resultStrings;
    }

    /**
     * Refreshes all items.
     * 
     * @param data
     *            Menu data
     */
    public static final void refreshAll( Object[] data ) {
        // data[10] is null until initTable has run, so an uninitialised panel is left alone.
        if( data[10] != null ) {
            for( int i = 0; i < ( ( int[] )data[23] )[31]; i++ ) {
                clearItem( data, i );
            }

        }

    }

    /**
     * Checks if a region intersects with the visible window and sets clipping
     * accordingly
     * 
     * @param data
     *            Menu data
     * @param rectX
     *            X-coordinate of the rectangle
     * @param rectY
     *            Y-coordinate of the rectangle
     * @param rectW
     *            Width of the rectangle
     * @param rectH
     *            Height of the rectangle
     * @param g
     *            Graphics context for clipping
     * @return true if the region intersects with visible window, false otherwise
     */
    private static boolean clipToVisible( Object[] data, int rectX, int rectY, int rectW, int rectH,
                    Graphics g ) {

        // Check if the rectangle intersects with the visible window
        if( ( rectX < ( ( int[] )data[23] )[21] + ( ( int[] )data[23] )[23] )
                        && ( ( rectX + rectW ) > ( ( int[] )data[23] )[21] )
                        && ( rectY < ( ( int[] )data[23] )[22] + ( ( int[] )data[23] )[24] )
                        && ( ( rectY + rectH ) > ( ( int[] )data[23] )[22] ) ) {

            // Set clipping based on layout mode
            if( ( ( int[] )data[23] )[26] == 0 ) {
                // Full-width rows
                g.setClip( 0, rectY, ( ( int[] )data[23] )[23], rectH );
            } else {
                g.setClip( rectX, rectY, rectW, rectH );
            }

            return true;
        }

        return false;
    }

    /**
     * Allocates the drawing origin.
     */
    public static void initOrigin( Object[] data ) {

        // Initialize origin vector {0, 0}
        data[3] = new int[2];
    }

    /**
     * Draws the first image of the array, anchored top-left, at x, y plus the context origin.
     */
    private static void drawImageAt( Object[] data, Image[] img, int x, int y, int anchor ) {

        Image drawable = img[0];

        // Add origin coordinates to drawing position
        x += ( ( int[] )data[3] )[0];
        y += ( ( int[] )data[3] )[1];

        ( ( Graphics )data[0] ).drawImage( drawable, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Sets the context origin that drawImageAt, fillPolygon and paint's primitives add to
     * coordinates.
     */
    private static void setOffset( Object[] data, int x, int y ) {

        ( ( int[] )data[3] )[0] = x;
        ( ( int[] )data[3] )[1] = y;
    }

    /**
     * Fills a polygon given as interleaved x, y pairs, rotated and moved to
     * the current origin, with a scanline algorithm.
     */
    private static void fillPolygon( Object[] data, int[] points, int start, int nPoints ) {

        // Get current origin coordinates
        int dx = ( ( int[] )data[3] )[0];
        int dy = ( ( int[] )data[3] )[1];

        // Allocate arrays for rotated points if needed
        if( data[1] == null || ( ( int[] )data[1] ).length < nPoints ) {
            // Rotated point arrays are kept in the context at [1] and [2] and grow when a larger
            // polygon arrives.
            data[1] = new int[nPoints];
            data[2] = new int[nPoints];
        }

        // Rotation terms in 17.15 fixed point
        int sinTheta = GameDisplay.sine( 0 );
        int cosTheta = GameDisplay.sine( 0x4000 );

        // Calculate rotated points
        for( int i = 0; i < nPoints; i++ ) {
            // Sign-extend the low 22 bits of each coordinate
            int x = ( points[start++] << 10 ) >> 10;
            int y = ( points[start++] << 10 ) >> 10;

            // Apply rotation: [ cos -sin ][x] + [dx]
            // [ sin cos ][y] [dy]
            ( ( int[] )data[1] )[i] = dx + ( ( x ) * cosTheta - ( y ) * sinTheta >> 0xF );
            ( ( int[] )data[2] )[i] = dy + ( ( y ) * cosTheta + ( x ) * sinTheta >> 0xF );
        }

        // Allocate working arrays for polygon algorithm
        if( ( xValues == null ) || ( nPoints > xValues.length ) ) {
            xValues = new int[nPoints];
            yValues = new int[nPoints];
            widthValues = new int[nPoints];
            heightValues = new int[nPoints];
            indexBuffer = new int[nPoints];
            valueBuffer = new int[nPoints];
        }

        // Initialize edge lists
        for( int i = 0; i < nPoints; i++ ) {
            // Edge start x in 16.16 fixed point and start y; edge i runs to vertex i + 1, and the
            // last one back to vertex 0.
            heightValues[i] = ( ( ( ( int[] )data[1] )[i] ) << 16 );
            yValues[i] = ( ( ( int[] )data[2] )[i] );
        }

        // Initialize other edge points with offset
        for( int i = 0; i < nPoints; i++ ) {
            int j = i + 1;
            if( j == nPoints )
                j = 0;
            widthValues[i] = yValues[j];
            indexBuffer[i] = heightValues[j];
        }

        // Calculate edge slopes and find boundary positions
        int numBoundaries = 0;
        for( int i = 0; i < nPoints; i++ ) {
            int edgeHeight = widthValues[i] - yValues[i];
            // An edge going up is swapped to run downwards, and its x step per row is its x
            // difference over its height, so (0, 0) to (10, 5) steps 2 in 16.16. Horizontal edges
            // are never active, because their top and bottom are equal.
            if( edgeHeight != 0 ) {

                // Sort vertices by y-coordinate (top to bottom)
                if( edgeHeight < 0 ) {
                    int temp = yValues[i];
                    yValues[i] = widthValues[i];
                    widthValues[i] = temp;
                    temp = heightValues[i];
                    heightValues[i] = indexBuffer[i];
                    indexBuffer[i] = temp;
                    edgeHeight = -edgeHeight;
                }

                // Calculate slope (dx/dy) for this edge
                indexBuffer[i] -= heightValues[i];
                indexBuffer[i] /= edgeHeight;
            }

            // Add unique scanline boundaries to the list
            int topY = yValues[i];
            int bottomY = widthValues[i];
            boolean hasTop = false;
            boolean hasBottom = false;

            // Check if these points are already in the list
            for( int j = numBoundaries; --j >= 0; ) {
                if( valueBuffer[j] == topY )
                    hasTop = true;
                if( valueBuffer[j] == bottomY )
                    hasBottom = true;
            }

            // Add new points to the list
            if( !hasTop )
                valueBuffer[numBoundaries++] = topY;
            if( !hasBottom )
                valueBuffer[numBoundaries++] = bottomY;
        }

        // Sort boundary list
        for( int i = 0; i < numBoundaries; i++ ) {
            for( int j = i + 1; j < numBoundaries; j++ ) {
                if( valueBuffer[i] > valueBuffer[j] ) {
                    int temp = valueBuffer[i];
                    valueBuffer[i] = valueBuffer[j];
                    valueBuffer[j] = temp;
                }
            }
        }

        // Process each scanline
        int y = valueBuffer[0];
        int boundaryIndex = 1;

        // Scan polygon top to bottom
        do {
            // Collect edges that are active at the current y level
            int numIntersections = 0;
            // Edges active in this band have their top at or above y and their bottom below it;
            // they are then ordered by current x, ties by slope.
            for( int j = nPoints; --j >= 0; ) {
                if( ( yValues[j] <= y ) && ( widthValues[j] > y ) ) {
                    xValues[numIntersections++] = j;
                }
            }

            // Sort intersections by x-coordinate
            for( int j = 0; j < numIntersections; j++ ) {
                for( int k = j + 1; k < numIntersections; k++ ) {
                    int edgeA = xValues[j]; // Edge index
                    int edgeB = xValues[k]; // Edge index
                    if( heightValues[edgeA] > heightValues[edgeB] || ( heightValues[edgeA] == heightValues[edgeB] && indexBuffer[edgeA] > indexBuffer[edgeB] ) ) {
                        xValues[k] = edgeA;
                        xValues[j] = edgeB;
                    }
                }
            }

            // Find the next y level where polygon geometry changes
            int bottom = valueBuffer[boundaryIndex++];
            // The final band is extended by one row so the bottom row is drawn.
            if( boundaryIndex == numBoundaries )
                bottom++ ;

            // Fill spans for each scanline from current y to bottom
            while( y < bottom ) {
                int lastRight = Integer.MIN_VALUE;

                // Process pairs of intersections (odd-even rule)
                for( int i = 0; i < numIntersections; ) {
                    // Get left edge
                    int leftEdge = xValues[i++];
                    int x1 = heightValues[leftEdge];

                    // Get right edge
                    int rightEdge = xValues[i++];
                    int x2 = heightValues[rightEdge];

                    // Round to pixel coordinates
                    int leftX = ( x1 >> 16 ) + ( ( x1 & 0xFFFF ) >> 0xF );
                    int rightX = ( x2 >> 16 ) + ( ( x2 & 0xFFFF ) >> 0xF ) + 1;

                    // Ensure left edge is not before previous right edge
                    if( leftX < lastRight )
                        leftX = lastRight;
                    // A span never starts left of the previous span's end, so overlapping pairs
                    // are not drawn twice.
                    lastRight = rightX;

                    // Fill the horizontal span
                    ( ( Graphics )data[0] ).fillRect( leftX, y, rightX - leftX, 1 );

                    // Advance edge positions to next scanline
                    heightValues[leftEdge] += indexBuffer[leftEdge];
                    heightValues[rightEdge] += indexBuffer[rightEdge];
                }

                // Move to next scanline
                y++ ;
            }
        } while( boundaryIndex < numBoundaries );

    }

    /**
     * Approximates the length of the vector (dx, dy).
     */
    private static int approximateHypot( int dx, int dy ) {

        dx = Math.abs( dx );
        dy = Math.abs( dy );

        // The larger component plus about 0.41 of the smaller, so (3, 4) gives 4 + 1 = 5.
        if( dx > dy ) {
            return dx + ( dy * 106 >> 8 );
        } else {
            return dy + ( dx * 106 >> 8 );
        }
    }

    private static int bezierInterpolate( int p0, int p1, int p2, int p3, int t ) {
        // Cubic bezier in fixed-point math with 0x8000 representing 1.0

        // Calculate (1-t)
        int s = 0x8000 - t;

        // Calculate squares and cubes with fixed-point normalization
        int s2 = ( s * s ) >> 0xF; // (1-t)²
        int s3 = ( s2 * s ) >> 0xF; // (1-t)³

        int t2 = ( t * t ) >> 0xF; // t²
        int t3 = ( t2 * t ) >> 0xF; // t³

        // Bernstein weights: at t = 16384 (one half) they are 4096, 12288, 12288 and 4096 out of
        // 32768, so the result is (p0 + 3 p1 + 3 p2 + p3) / 8.
        return ( s3 * p0 + ( 3 * t * s2 >> 0xF ) * p1 + ( 3 * t2 * s >> 0xF ) * p2 + ( t3 * p3 ) >> 0xF );
    }

}
