import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animation instance that plays frame sequences loaded from packed resource data.
public final class AnimationData {

    private Object[][] rows;

    private Object[] attributes;

    private int count;

    private int frameOffset;

    private boolean dirty;

    private int playMode;

    private int flags;

    private static int tickCount;

    private static int unit;

    /**
     * Playback speed in 1/1024 units; it starts at unit, which is normal speed.
     */
    private int baseHeight = unit;

    private int cycles;

    private static Hashtable resourceTable;

    private static int[] emptyTable;

    private static int[] singleSlot;

    private static int[] maxValueTable;

    private static Object[][] loadedData;

    private static int[][] primaryTable;

    private static int[][] secondaryTable;

    private static int[] pair;

    private static Object[] sharedData;

    private static int[] keyList;

    private static int[] valueList;

    private static int cacheCursor;

    private static int depth;

    private static Vector imageCache = new Vector(96, 96);

    private static short[] cacheFlags = new short[96];

    private static int[] cacheKeys = new int[96];

    private static byte[] bytePool = new byte[96];

    private static short[] asciiOffsets = new short[96];

    private static int[][] palettes;

    private static Vector componentList;

    private static short[] componentUsage;

    private static int[] instanceKeys;

    private static Object lock;

    public static AnimationData primary;

    public static AnimationData secondary;

    private static AnimationData cachedPrimary;

    private static AnimationData cachedSecondary;

    private static boolean initialized;

    public static int originX;

    public static int originY;

    private static Object[] workData;

    private static Object[] frameData;

    private static Object[] layerData;

    private static Object[] extraData;

    private static int[] xValues;

    private static int[] yValues;

    private static int[] widthValues;

    private static int[] heightValues;

    private static int[] indexBuffer;

    private static int[] valueBuffer;

    // Shared point buffer for curved polygons.
    private static int[] pointBuffer;

    static {
        prepareData(new Object[2], 153);
        primaryTable = new int[0][];
        secondaryTable = new int[0][];
        pair = new int[2];
        singleSlot = new int[1];
        maxValueTable = new int[]{Integer.MAX_VALUE};
        emptyTable = new int[0];
        tickCount = 10;
        // Fixed-point shift for frame offsets and speed: 10 fractional bits, so unit is 1 << 10 =
        // 1024.
        unit = 1 << tickCount;
    }

    public AnimationData(int animId) {
        this(parseFrame(animId, false));
    }

    private AnimationData(Object[][] animData) {
        if (animData.length == 1) {
            this.setData((Object[][]) null, animData[0], -2);
            return;
        }
        this.setData(animData, null, -2);
    }

    private AnimationData(Object[] animData) {
        this.setData((Object[][]) null, animData, -2);
    }

    public AnimationData(Object[][] animData, boolean looping) {
        if (animData.length == 1) {
            this.setData((Object[][]) null, animData[0], looping ? -1 : 1);
            return;
        }
        this.setData(animData, null, looping ? -1 : 1);
    }

    public AnimationData(Object[] animData, boolean looping) {
        this.setData((Object[][]) null, animData, looping ? -1 : 1);
    }

    public AnimationData() {}

    private AnimationData duplicate() {
        // Mode -2 takes looping from the sequence data, so the copy must keep that mode instead of
        // a fixed looping flag.
        if (this.playMode == -2) {
            if (this.rows == null) {
                return new AnimationData(this.attributes);
            }
            return new AnimationData(this.rows);
        }
        if (this.rows == null) {
            return new AnimationData(this.attributes, this.playMode == -1);
        }
        return new AnimationData(this.rows, this.playMode == -1);
    }

    private void setData(Object[][] rows, Object[] attributes, int mode) {
        // Images held by the old data are released before the new data's counters are raised.
        if (this.rows != null) {
            release();
        } else if (this.attributes != null) {
            releaseImages(this.attributes);
        }
        this.rows = rows;
        if (rows != null) {
            int length = rows.length;
            while (--length >= 0) {
                tickCounters(rows[length], 1);
            }
        } else {
            tickCounters(attributes, 1);
            this.attributes = attributes;
        }
        // A new data set always starts at its first sequence and frame.
        setSequence(0, mode, true);
    }

    public final int getFrameSize() {
        return getDescent(this.attributes);
    }

    public final int getPosition() {
        Object[] sequence = this.attributes;
        int frame = count;
        // Start time of the current frame plus the whole ticks of the sub-unit offset.
        return ((int[]) sequence[1])[frame] + (frameOffset >> tickCount);
    }

    public final int[] getCollisionBox() {
        // Returns the last box entry whose fifth value is zero, or null when there is none.
        Object[] record = getRecord(this.attributes, count);
        int length = ((int[][]) record[2]).length;
        while (--length >= 0) {
            if (((int[][]) record[2])[length][4] == 0) {
                return ((int[][]) record[2])[length];
            }
        }
        return null;
    }

    public final void seekTo(int positionTicks) {
        int target = positionTicks;
        int total = getDescent(this.attributes);
        // A sequence repeats while flags is -1 or more than one play remains.
        boolean looping = this.flags == -1 || this.flags > 1;
        if (looping) {
            // A looping target wraps into one cycle and a one-shot target is clamped to the end.
            // total must be nonzero here.
            target %= total;
        } else if (target > total) {
            target = total;
        }
        reset(0);
        boolean savedDirty = this.dirty;
        int savedSpeed = this.baseHeight;
        // Speed and the dirty flag are forced to neutral values so the target advances exactly one
        // tick per tick with fractions carried, then both are restored.
        this.dirty = false;
        this.baseHeight = unit;
        advanceBy(target);
        this.baseHeight = savedSpeed;
        this.dirty = savedDirty;
        if (looping) {
            // Whole cycles are kept so child timing stays continuous; for example 250 ticks with a
            // total of 100 seeks to 50 with cycles set to 2.
            this.cycles = positionTicks / total;
        }
    }

    public final void advanceBy(int ticks) {
        // Ticks are scaled by baseHeight, a speed in 1/1024 units where unit (1024) means normal
        // speed, so 3 ticks at normal speed add 3072. If the product comes out zero while speed is
        // positive, one sub-unit step is forced so the animation still moves.
        if (ticks > 0 && (ticks *= this.baseHeight) == 0 && this.baseHeight > 0) {
            ticks = 1;
        }
        int frameLength;
        int frameTicks = (frameLength = findSlot(this.attributes, count)) << tickCount;
        this.frameOffset += ticks;
        // One call can cross several frames, so this loops until the offset fits inside the
        // current frame's length.
        while (this.frameOffset >> tickCount >= frameLength) {
            this.frameOffset -= frameTicks;
            // With dirty set, the leftover fraction is dropped on each frame change instead of
            // carried into the next frame.
            if (this.dirty) {
                this.frameOffset = 0;
            }
            Object[] sequence = this.attributes;
            int length = ((Object[][]) sequence[5]).length;
            this.count++;
            if (this.count >= length) {
                // flags counts remaining plays when positive; -1 loops forever and is never
                // decremented; 0 means finished.
                if (this.flags > 0) {
                    this.flags--;
                }
                if (this.flags == 0) {
                    // On finishing, playback holds on the last frame with the offset one sub-unit
                    // short of its end, so position reads as the final tick.
                    this.count = length - 1;
                    this.frameOffset = frameTicks - 1;
                    return;
                }
                this.count = 0;
                this.cycles++;
            }
            frameTicks = (frameLength = findSlot(this.attributes, count)) << tickCount;
        }
    }

    public final void paint(int x, int y) {
        Object[] sequence = this.attributes;
        Object[] record = getRecord(sequence, count);
        int[][] commands = (int[][]) record[0];
        int commandCount = commands.length;
        if (commandCount == 0) {
            return;
        }
        Object[] context = Screen.getContext();
        int position = getPosition();
        int offsetX = 0;
        int offsetY = 0;
        boolean singleImage = false;
        Image[] images = null;
        int[] first;
        if (commandCount == 1 && (first = commands[0])[0] == 1) {
            singleImage = true;
            offsetX = -first[1];
            offsetY = -first[2];
            images = getCachedImages(first[3]);
        }
        // Absolute time counts completed cycles, so children keep advancing across loops of this
        // sequence.
        int time = position + cycles * getDescent(sequence);
        if (!singleImage) {
            int childTime = time;
            int wrapped = time;
            int total = ((int[]) sequence[3])[4];
            if (wrapped >= total) {
                wrapped %= total;
            }
            // Find the last frame whose start time is not after the wrapped time.
            int frameIndex;
            int index = ((int[]) sequence[0]).length;
            while (true) {
                if (--index < 0) {
                    frameIndex = -1;
                    break;
                }
                if (wrapped >= ((int[]) sequence[1])[index]) {
                    frameIndex = index;
                    break;
                }
            }
            // Unless the sequence's second flag is set, children get time local to the frame,
            // counted from its start.
            if (!((boolean[]) sequence[4])[1]) {
                childTime = wrapped - ((int[]) sequence[1])[frameIndex];
            }
            Object[] frame = ((Object[][]) sequence[5])[frameIndex];
            Object[] frameContext = Screen.getContext();
            int savedX = ((int[]) frameContext[3])[0];
            int savedY = ((int[]) frameContext[3])[1];
            setOffset(frameContext, x, y);
            int elementCount = ((int[][]) frame[0]).length;
            for (int e = 0; e < elementCount; e++) {
                int[] element = ((int[][]) frame[0])[e];
                int type = element[0];
                if (type == 1) {
                    drawImageAt(frameContext, getCachedImages(element[3]), element[1], element[2], 0);
                } else if (type == 9) {
                    int childX = element[1] + x;
                    int childY = element[2] + y;
                    AnimationData child = getComponent(element[4]);
                    Object[] childData = child.attributes;
                    // Children whose bounds miss the clip rectangle are neither sought nor
                    // painted.
                    if (childX - getAnchorX(childData) + getAdvance(childData) > ((Graphics) frameContext[0]).getClipX()
                            && childY - getAnchorY(childData) + getLeading(childData) > ((Graphics) frameContext[0]).getClipY()) {
                        if (childX - getAnchorX(childData) < ((Graphics) frameContext[0]).getClipX() + ((Graphics) frameContext[0]).getClipWidth()
                                && childY - getAnchorY(childData) < ((Graphics) frameContext[0]).getClipY() + ((Graphics) frameContext[0]).getClipHeight()) {
                            child.seekTo(childTime);
                            child.paint(childX, childY);
                        }
                    }
                } else {
                    ((Graphics) frameContext[0]).setColor(element[1]);
                    int translateX = ((int[]) frameContext[3])[0];
                    int translateY = ((int[]) frameContext[3])[1];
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
                            // The buffer holds x,y pairs, so it needs twice the point count; it is
                            // shared and only grows.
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
                                // The last segment ends at the first point, which closes the
                                // shape.
                                if (s == segmentCount - 1) {
                                    next = 3;
                                }
                                int inX = element[next + 2];
                                int inY = element[next + 3];
                                int endX = element[next];
                                int endY = element[next + 1];
                                // A segment whose control points sit on its ends is straight and
                                // adds only its start point.
                                if (startX == outX && startY == outY && inX == endX && inY == endY) {
                                    if (pass == 0) {
                                        pointCount++;
                                    } else {
                                        // Coordinates are stored truncated to 16 bits.
                                        pointBuffer[written++] = (short) startX;
                                        pointBuffer[written++] = (short) startY;
                                    }
                                } else {
                                    int length = approximateHypot(startX - outX, startY - outY)
                                            + approximateHypot(outX - inX, outY - inY)
                                            + approximateHypot(inX - endX, inY - endY);
                                    // About one point per 8 pixels of control-polygon length, at
                                    // least one; for example a length of 40 gives 5 points.
                                    int steps = length > 8 ? length / 8 : 1;
                                    if (pass == 0) {
                                        pointCount += steps;
                                    } else {
                                        // t runs in 1/32768 steps, so 5 points use a step of 6553
                                        // and the segment end is left to the next segment's start.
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
                        fillPolygon(frameContext, pointBuffer, 0, pointCount);
                    }
                }
            }
            // The caller's offset is restored so nested children do not leave the context shifted.
            setOffset(frameContext, savedX, savedY);
            return;
        }
        int savedX = ((int[]) context[3])[0];
        int savedY = ((int[]) context[3])[1];
        setOffset(context, x, y);
        drawImageAt(context, images, -offsetX, -offsetY, 0);
        setOffset(context, savedX, savedY);
    }

    public final void paintAt(Graphics g, int x, int y) {
        // Replaces the graphics target in the shared context, which stays in place after painting.
        Screen.getContext()[0] = g;
        paint(x, y);
    }

    public final void setSequence(int index, int mode, boolean immediate) {
        if (this.rows != null) {
            this.attributes = this.rows[index];
        }
        this.playMode = mode;
        this.dirty = immediate;
        reset(0);
    }

    private int indexOfSequence() {
        if (this.rows == null) {
            return 0;
        }
        int index;
        // attributes must be one of the rows here, or the search runs past the array.
        for (index = 0; this.attributes != this.rows[index]; index++) {}
        return index;
    }

    public final int getSequenceCount() {
        if (this.rows == null) {
            if (this.attributes != null) {
                return 1;
            }
            return 0;
        }
        return this.rows.length;
    }

    public final void reset(int cursor) {
        this.count = cursor;
        this.cycles = 0;
        // Mode -2 reads the loop flag from the sequence's first flag; any other mode is used as
        // the play count directly.
        if (this.playMode == -2) {
            if (((boolean[]) this.attributes[4])[0]) {
                this.flags = -1;
            } else {
                this.flags = 1;
            }
        } else {
            this.flags = this.playMode;
        }
        this.frameOffset = 0;
    }

    public final int getFrameIndex() {
        return count;
    }

    public final boolean isFinished() {
        if (this.flags == 0) {
            return true;
        }
        return false;
    }

    public final int getFrameDuration() {
        return getAdvance(this.attributes);
    }

    public final int getFrameSpan() {
        return getLeading(this.attributes);
    }

    public final void release() {
        if (this.rows != null) {
            int length = this.rows.length;
            while (--length >= 0) {
                releaseImages(this.rows[length]);
            }
            // Unused cached images are evicted only after every sequence has dropped its
            // references.
            evictUnused();
            this.rows = null;
        } else if (this.attributes != null) {
            releaseImages(this.attributes);
            evictUnused();
        }
        this.attributes = null;
    }

    public static void loadFrames(Object[] data, int resourceId, Object[] owner) {
        // Header ints: 0 and 1 start at -1, 2 and 3 hold the first count, 4 the second count, 5
        // their sum, 6 the extra count.
        data[15] = new int[15];
        data[16] = new long[1];
        data[17] = new boolean[4];
        ((int[]) data[15])[0] = -1;
        ((int[]) data[15])[1] = -1;
        try {
            data[6] = owner;
            data[2] = Screen.loadResource(resourceId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream((byte[]) data[2]));
            // The first byte gives the number of shorts that follow; the next byte is skipped.
            int shortCount = stream.read();
            stream.read();
            data[8] = new short[shortCount];
            for (int n = 0; n < shortCount; n++) {
                ((short[]) data[8])[n] = stream.readShort();
            }
            data[12] = new boolean[stream.read()];
            int[] header = (int[]) data[15];
            header[2] = stream.read();
            header[3] = header[2];
            header[4] = stream.read();
            header[5] = header[3] + header[4];
            int extraCount = stream.read();
            // Every entry has one type byte and one short offset into the raw resource bytes.
            int total = header[2] + header[4] + extraCount;
            data[3] = new byte[total];
            for (int n = 0; n < total; n++) {
                ((byte[]) data[3])[n] = stream.readByte();
            }
            data[9] = new short[total];
            for (int n = 0; n < total; n++) {
                ((short[]) data[9])[n] = stream.readShort();
            }
            header[1] = stream.read();
            data[5] = new Object[header[2]][];
            data[7] = new short[header[2]][];
            data[0] = new int[header[4]][];
            data[1] = new int[extraCount][];
            data[4] = new byte[header[2]];
            int index = header[2];
            // Second-group entries are numbered after the first group, starting at header[2].
            for (int n = 0; n < header[4]; n++) {
                loadTable(data, index);
                index++;
            }
            for (int n = 0; n < extraCount; n++) {
                // Extra entries follow both groups, so their offset index is the sum of both
                // counts plus the entry's position among the extras.
                short offset = ((short[]) data[9])[header[2] + header[4] + (index - header[5])];
                // Each entry is read from its own offset in the raw bytes rather than from the
                // sequential stream.
                DataInputStream entry = new DataInputStream(new ByteArrayInputStream((byte[]) data[2], offset,
                        ((byte[]) data[2]).length - offset));
                int[] range = new int[2];
                range[0] = readValue(entry);
                range[1] = readValue(entry);
                ((int[][]) data[1])[index - header[5]] = range;
                index++;
            }
            header[6] = extraCount;
            data[10] = new short[header[2] + extraCount + header[4]];
            header[7] = 0;
            ((boolean[]) data[17])[1] = false;
        } catch (IOException e) {
            // Unreadable data leaves the record partly filled.
        }
    }
}
