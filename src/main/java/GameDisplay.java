/*
 * Drives a full-screen MIDP game canvas and hosts the game's per-screen callbacks. Platform key
 * callbacks fill small queues that flushInput drains once per frame into GameMidlet.onKey, turning
 * the two soft-key codes into the commands registered with setSlot and selectSlot. Resources come
 * from packed files named "r<n>" and "l0_<n>", whose entries are addressed by an id with the file
 * number in the high 16 bits, and one file at a time stays cached in memory. The screen callbacks
 * (setupState, stepScreen, paintScreen, handleTransition, handleKeyEvent and the menu builders)
 * share one Object[] state array, and two record stores hold progress and settings. attach and
 * then loadStrings must run before anything that touches the canvas, fonts or slot table.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Singleton canvas whose members are almost all static, so every helper reaches the one instance
 * created by attach.
 */
public final class GameDisplay extends GameCanvas {
    /**
     * Receives the dispatched key events from flushInput and the render call from drawHud.
     */
    private static GameMidlet midlet;
    /**
     * Key of the command shown on the left soft key, or -1 when that side is empty; the label,
     * icon and cost below are copies taken from slotData when the command is placed there.
     */
    private static int leftSlot;
    private static String leftLabel;
    private static Image leftIcon;
    private static int leftCost;
    /**
     * Same as the left-side fields, for the right soft key.
     */
    private static int rightSlot;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightCost;
    /**
     * Keyed by Integer: the bare key maps to the text id, 0x1000000|key to the label,
     * 0x2000000|key to the image and 0x3000000|key to the cost, all written by setSlot.
     */
    private static Hashtable slotData;
    private static Font font;
    private static GameDisplay instance;
    private static Object[] softKeyFont;
    /**
     * Keys currently held down; pressedCount is the index of the last valid entry, so -1 means
     * none are held.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    /**
     * Presses queued since the last flushInput, capped at five; pressedBufferCount uses the same
     * last-index convention.
     */
    private static int[] pressedBuffer;
    private static int pressedBufferCount;
    /**
     * Releases queued since the last flushInput, capped at five.
     */
    private static int[] releasedKeys;
    private static int releasedCount;
    /**
     * Repeats queued since the last flushInput, capped at five.
     */
    private static int[] repeatedKeys;
    private static int repeatedCount;
    /**
     * Set by the key callbacks and cleared by flushInput, so an empty frame skips each dispatch
     * loop.
     */
    private static boolean keyPressedFlag;
    private static boolean keyReleasedFlag;
    private static boolean keyRepeatedFlag;
    /**
     * Height reserved for the soft-key row: the small bold font's height plus 6, raised by
     * setSoftKeyFont when that font is taller.
     */
    private static int lineHeight;
    private static Graphics graphics;
    private static AudioClip audioClip;
    /**
     * 0 means sound is off; setBackgroundMusic stores 3 for on, and startClip plays nothing while
     * this is 0.
     */
    private static int soundMode;
    /**
     * Name of the resource file whose bytes sit in loadedData; openData reads a file only when a
     * different name is asked for.
     */
    private static String loadedName;
    private static byte[] loadedData;
    /**
     * 25 configuration strings indexed by n - 1 in getAppString, filled from resource "p" and then
     * from DCHOC-<n> application properties.
     */
    private static String[] stringTable;
    /**
     * Characters that the byte codes of every packed text index into; loaded once from "l0_0".
     */
    private static char[] charTable;
    private static String resourcePrefix;
    /**
     * Once set by lockRecords, writeRecord ignores every call whose last argument is not 1.
     */
    private static boolean recordLocked;
    private static TrialState playerState;
    private static Object[] drawContext;
    public static boolean blocksEnabled;
    public static int tutorialTimeout;
    public static int frameLimit;
    /**
     * The int tables below have sixteen rows each, except tiltLimits, tiltSpans, rushDistances and
     * calmDistances.
     */
    public static final int[] stayLimits;
    public static final int[] levelLengths;
    public static final int[][] colorTable;
    public static final int[] tiltLimits;
    public static final int[] tiltSpans;
    public static final int[] damageSteps;
    public static final int[] coinValues;
    public static final int[][] stageTable;
    public static final int[][] windZones;
    /**
     * Ten "mm:ss:hh" times from largest to smallest; highScoreLabels and highScoreIds are parallel
     * arrays, and GameScreen.playerRank points at the player's row.
     */
    public static String[] highScoreTimes;
    private static String[] highScoreLabels;
    private static int[] highScoreIds;
    public static final int[] rushDistances;
    public static final int[] calmDistances;
    /**
     * lastTimeMillis and previousTimeMillis hold the clock samples from which stepScreen measures
     * real elapsed time.
     */
    private static long lastTimeMillis;
    private static long previousTimeMillis;
    /**
     * Set by other code and consumed by the next stepScreen call, which saves the game and clears
     * it.
     */
    public static boolean saveRequested;
    /**
     * Stage number passed to GameScreen.init by startLevel; events 12, 24 and 25 change it.
     */
    private static byte stageIndex;
    private static byte[] randomBuffer;
    /**
     * Digit key codes that must be pressed in order on screen 0 to set cheatsEnabled.
     */
    private static int[] cheatKeys;
    public static boolean cheatsEnabled;
    private static Object[] fontSet;
    public static int gameMode;
    private static Object[] menuPanel;
    public static boolean endingShown;
    /**
     * Sum of the ticks passed to stepScreen, wrapped by subtracting 7000 whenever it goes past
     * 7000.
     */
    private static int elapsedTicks;
    private static int scoreCounter;
    private static Random random = new Random();
    /**
     * 256-entry fixed-point sine table, built on the first call to sine.
     */
    private static int[] sineTable;
    private static int[] stageTimes;
    /**
     * Result panel built once by buildResultPanel; events 4 and 27 set it back to null so the next
     * result builds a fresh one.
     */
    public static Object[] resultPanel;

    public GameDisplay() {
        // Passing false to GameCanvas keeps key events flowing to keyPressed, keyReleased and
        // keyRepeated instead of suppressing them.
        super(false);
        this.setFullScreenMode(true);
        pressedKeys = new int[5];
        pressedBuffer = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        // A count of -1 marks each queue as empty, because the counters hold the index of the last
        // entry.
        pressedCount = -1;
        pressedBufferCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    public final void paint(Graphics g) {
        // MicroEmulator's flushGraphics shows the off-screen buffer through paint.
        super.paint(g);
    }

    public static void pauseAudio() {
        // A clip that fails to pause is left as it is; the exception is dropped.
        if (audioClip != null) {
            try {
                audioClip.pause();
            } catch (Exception e) {
                return;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        int removed = 0;
        // Removes every occurrence of keyCode and packs the rest to the front in one pass. removed
        // counts the removals seen so far, and each slot takes the value from removed positions further
        // on. For example, [A,B,A,C] with A removed becomes [B,C] and the count drops by 2.
        for (int i = 0; i <= pressedCount; ++i) {
            while (i + removed <= pressedCount && pressedKeys[i + removed] == keyCode) ++removed;
            // Once the source index i + removed goes past the end, there is nothing left to shift, and
            // the stale tail beyond the new count is simply ignored.
            if (i + removed > pressedCount) continue;
            pressedKeys[i] = pressedKeys[i + removed];
        }
        // The release is still queued for flushInput even though the key has already left the held
        // list; past five queued releases the extra ones are dropped, but the key is removed from
        // the held list all the same.
        pressedCount -= removed;
        if (releasedCount < 4) {
            releasedKeys[++releasedCount] = keyCode;
        }
        keyReleasedFlag = true;
    }

    protected final void hideNotify() {
    }

    // The id holds the resource file number in its high 16 bits and the entry index in its low 16 bits.
    public static byte[] loadResource(int id) {
        byte[] data = null;
        // An id of -1 yields null without opening a file. Otherwise, for example, id 655363
        // (0xA0003) opens "r10" and copies entry 3 of it; a file already cached is not read again.
        if (id != -1) {
            String name;
            final int file = id >>> 16;
            final int index = id & 0xFFFF;
            openData(name = "r" + file);
            data = readSlice(index);
        }
        return data;
    }

    protected final void keyRepeated(int keyCode) {
        // -6 and -7 are the codes that flushInput maps to the left and right soft-key commands, so
        // repeats of them are not queued.
        if (keyCode == -6 || keyCode == -7) return;
        if (repeatedCount < 4) {
            repeatedKeys[++repeatedCount] = keyCode;
        }
        keyRepeatedFlag = true;
    }

    private static boolean openData(String name) {
        // Keeps exactly one file in memory; asking for another name replaces the cache and sets
        // the two GameMidlet flags that mark this frame as slow.
        boolean loaded = false;
        if (name.equals(loadedName)) {
            loaded = true;
        } else {
            GameMidlet.slowFrameExpected = true;
            GameMidlet.skipNextUpdate = true;
            // Both fields are cleared before reading, so a failed load never leaves the previous
            // file looking valid under a new name.
            loadedName = null;
            loadedData = null;
            try {
                loadedData = new byte[4];
                // The path is resourcePrefix plus the name, resolved by Class.getResourceAsStream;
                // a missing resource returns false and leaves loadedName null.
                InputStream in = instance.getClass().getResourceAsStream(resourcePrefix + name);
                if (in != null) {
                    // The first four bytes are a big-endian total length that includes the header
                    // itself.
                    in.read(loadedData, 0, 4);
                    int length = readBigEndianInt(0);
                    int offset = 4;
                    // The new array keeps bytes 0 to 3 as zero and is filled from offset 4 on, so
                    // positions inside it equal positions in the file, which readSlice relies on.
                    loadedData = new byte[length];
                    while (offset < length) offset += in.read(loadedData, offset, length - offset);
                    in.close();
                    loadedName = name;
                    loaded = true;
                }
            } catch (Exception ex) {
            }
        }
        return loaded;
    }

    public static void setSlotLabel(int key, String text) {
        // The visible label is updated too when the key is shown on either soft key, so drawHud
        // picks up the new text on the next frame.
        slotData.put(new Integer(0x1000000 | key), text);
        if (leftSlot == key) {
            leftLabel = text;
        }
        if (rightSlot == key) {
            rightLabel = text;
        }
    }

    public static int getSlotCost(int key) {
        // The key must have been registered with setSlot; otherwise the lookup returns null and
        // unboxing it throws NullPointerException.
        return (Integer) slotData.get(new Integer(0x3000000 | key));
    }

    public static void stopAudio() {
        stopClip((AudioClip) null);
    }

    public static void showDisplay() {
        // Makes this canvas the current displayable of the midlet passed to attach.
        Display.getDisplay(midlet).setCurrent(instance);
    }

    public static void attach(GameMidlet m) {
        // Only the first call creates the canvas; later calls just swap the midlet that receives
        // events.
        if (instance == null) {
            instance = new GameDisplay();
        }
        midlet = m;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static void loadStrings() {
        String s;
        // Loading strings reads a resource, so the frame is flagged as slow and its update
        // skipped.
        GameMidlet.slowFrameExpected = true;
        GameMidlet.skipNextUpdate = true;
        stringTable = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }
        try {
            final InputStream resourceAsStream;
            // Resource "p" is a run of pairs: a 1-based index byte followed by a UTF string, read
            // until the stream ends.
            if ((resourceAsStream = instance.getClass().getResourceAsStream(resourcePrefix + "p")) != null) {
                final DataInputStream str = new DataInputStream(resourceAsStream);
                try {
                    byte b;
                    do {
                        b = str.readByte();
                        stringTable[b - 1] = str.readUTF();
                    }
                    while (true);
                } catch (EOFException ex2) {
                    str.close();
                }
            }
        } catch (Exception ex) {
        }
        // Application properties DCHOC-1 to DCHOC-25 override the matching resource strings.
        for (int i = 1; i <= 25; ++i) {
            if ((s = GameMidlet.instance.getAppProperty("DCHOC-" + i)) != null) {
                stringTable[i - 1] = s;
            }
        }
        final String[] array;
        s = (array = new String[1])[0] = getText(2);
        // The slot table and both soft-key sides are reset here, so setSlot and selectSlot may
        // only be called after this method.
        slotData = new Hashtable<>();
        leftSlot = -1;
        rightSlot = -1;
        // Font.getFont(32, 1, 8) is the proportional, bold, small system font; the extra 6 pixels
        // give the soft-key row its margins.
        lineHeight = (font = Font.getFont(32, 1, 8)).getHeight() + 2 + 2 + 2;
        // Graphics of the canvas's off-screen buffer; drawHud draws into it and then flushes it to
        // the screen.
        graphics = instance.getGraphics();
    }

    protected final void keyPressed(int keyCode) {
        // The held list grows by one slot when full, so no held key is lost; the per-frame queue
        // below instead drops presses past five.
        if (++pressedCount >= pressedKeys.length) {
            final int[] previous;
            pressedKeys = new int[(previous = pressedKeys).length + 1];
            System.arraycopy(previous, 0, pressedKeys, 0, previous.length);
        }
        pressedKeys[pressedCount] = keyCode;
        if (pressedBufferCount < 4) {
            pressedBuffer[++pressedBufferCount] = keyCode;
        }
        keyPressedFlag = true;
    }

    public static String getHint(int n) {
        String text = null;
        // Only the third row is read: the number in application string 22 picks a column, so a
        // setting of "1" asks for text 119, while -1 gives null and -2 an empty string.
        final int[][] ids = {{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 119, -2, 120, 121}};
        final String setting;
        if ((setting = getAppString(22)) != null) {
            final int index = Integer.parseInt(setting);
            // A one-character text counts as no hint, and the caller gets an empty string instead.
            // A setting that is not a number throws NumberFormatException out of this method.
            if ((text = getText(ids[2][index])) != null && text.length() == 1) {
                text = null;
            }
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    /**
     * Runs once per frame and passes the queued events on. The second argument of onKey is 0
     * for press, 1 for release, 2 for repeat, and 3 for a soft-key command carrying the slot key.
     */
    public static void flushInput() {
        // Queued presses are sent first, then releases, then repeats, so a press and release in
        // the same frame reach onKey in that order.
        if (keyPressedFlag) {
            for (int i = 0; i <= pressedBufferCount; ++i) {
                // releasePressed acts only for mode 0, so this call with 3 leaves the held list as
                // it is.
                releasePressed(3);
                final int keyCode;
                // -6 becomes the left soft-key command and -7 the right one, sent with event 3 and
                // the slot key; with nothing on that side the press is dropped.
                if ((keyCode = pressedBuffer[i]) != -6) {
                    if (keyCode != -7) {
                        midlet.onKey(keyCode, 0);
                    } else if (rightSlot != -1) {
                        midlet.onKey(rightSlot, 3);
                    }
                } else if (leftSlot != -1) {
                    midlet.onKey(leftSlot, 3);
                }
            }
            keyPressedFlag = false;
            pressedBufferCount = -1;
        }
        if (keyReleasedFlag) {
            // Each released key is taken out of the held list again; this has an effect only if
            // the key was pressed again after keyReleased ran.
            for (int i = 0; i <= releasedCount; ++i) {
                final int keyCode = releasedKeys[i];
                int removed = 0;
                for (int j = 0; j <= pressedCount; ++j) {
                    while (j + removed <= pressedCount && pressedKeys[j + removed] == keyCode) ++removed;
                    if (j + removed > pressedCount) continue;
                    pressedKeys[j] = pressedKeys[j + removed];
                }
                pressedCount -= removed;
                // Soft-key releases are not reported, since their presses were turned into
                // commands.
                if (keyCode == -6 || keyCode == -7) continue;
                midlet.onKey(keyCode, 1);
            }
            keyReleasedFlag = false;
            releasedCount = -1;
        }
        if (keyRepeatedFlag) {
            for (int i = 0; i <= repeatedCount; ++i) midlet.onKey(repeatedKeys[i], 2);
            keyRepeatedFlag = false;
            repeatedCount = -1;
        }
    }

    public static String replaceArgs(String src, final String[] args) {
        try {
            // A single argument replaces "%U"; several replace "%0U", "%1U" and so on. For
            // example, "%0U vs %1U" with {"A", "B"} gives "A vs B". Only the first occurrence of
            // each marker changes.
            if (args.length == 1) {
                src = replaceOnce(src, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; ++i) {
                    src = replaceOnce(src, "%" + i + "U", args[i]);
                }
            }
        } catch (Exception ex) {
        }
        return src;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    // Texts are stored as indices into a character table kept in the first entry of "l0_0".
    public static String getText(int id) {
        String text = null;
        // -1 means no text and gives null; -2 means an explicit empty text.
        if (id == -1) {
            return null;
        }
        if (id == -2) {
            return "";
        }
        try {
            // The character table comes from entry 0 of "l0_0": two leading bytes are skipped and
            // the rest is one UTF string whose characters are the alphabet for all texts.
            if (charTable == null) {
                final DataInputStream inp;
                openData("l0_0");
                (inp = new DataInputStream(new ByteArrayInputStream(readSlice(0)))).readByte();
                inp.readByte();
                final String utf = inp.readUTF();
                inp.close();
                charTable = utf.toCharArray();
            }
            // The id splits like a resource id: the high 16 bits choose file "l0_<n>" and the low
            // 16 bits the entry inside it.
            final int file = id >>> 16;
            final int index = id & 0xFFFF;
            final byte[] slice;
            openData("l0_" + file);
            final StringBuffer sb = new StringBuffer((slice = readSlice(index)).length);
            for (int i = 0; i < slice.length; ++i) {
                // Each byte is read unsigned, so codes 128 to 255 index the upper part of the
                // character table instead of going negative.
                sb.append(charTable[slice[i] & 0xFF]);
            }
            text = sb.toString();
        } catch (Exception ex) {
        }
        // Any failure, including a missing file, gives null. Since only one file stays cached,
        // switching between text and resource files reloads them.
        return text;
    }

    private static AudioClip playClip(int id, int loops) {
        AudioClip clip = null;
        try {
            final byte[] slice = loadResource(id);
            (clip = new AudioClip(1, slice, 0, slice.length)).play(loops, 80);
        } catch (Exception ex) {
        }
        return clip;
    }

    public static void writeRecord(final String s, final byte[] b, final int n) {
        // Record store access is slow, so the frame is flagged as slow and its update skipped.
        GameMidlet.slowFrameExpected = true;
        GameMidlet.skipNextUpdate = true;
        // After lockRecords only writes passing 1 get through; saveGame passes 0 and is then
        // ignored.
        if (recordLocked && n != 1) {
            return;
        }
        try {
            // The whole store is deleted first, so the new data always lands as record 1, which
            // readRecord reads back.
            RecordStore.deleteRecordStore(s);
        } catch (Exception ex) {
        }
        // Passing null data leaves the store deleted; resetProgress uses this to erase the saved
        // game.
        if (b == null) {
            return;
        }
        RecordStore openRecordStore = null;
        try {
            (openRecordStore = RecordStore.openRecordStore(s, true)).addRecord(b, 0, b.length);
            openRecordStore.closeRecordStore();
        } catch (Exception ex2) {
            // A failed add still closes the store, so later deletes of it succeed.
            try {
                if (openRecordStore != null) openRecordStore.closeRecordStore();
            } catch (Exception ex3) {
            }
        }
    }

    public static void selectSlot(int key, int mode) {
        // The key must have been registered with setSlot, since the cost is unboxed.
        String label = (String) slotData.get(new Integer(0x1000000 | key));
        Image image = (Image) slotData.get(new Integer(0x2000000 | key));
        int cost = (Integer) slotData.get(new Integer(0x3000000 | key));
        boolean onLeft = true;
        int displaced = -1;
        // Mode 0 places the command by cost. Cost 0 or 1 goes left unless the left side holds a
        // cost no greater than it, in which case it goes right. A higher cost goes right when that
        // side is empty or it outranks the right cost, and left otherwise. Mode 1 forces the left
        // side and any other mode the right.
        if (mode == 0) {
            if (cost == 0 || cost == 1) {
                if (leftSlot != -1) {
                    if (cost < leftCost) {
                        displaced = leftSlot;
                    } else {
                        onLeft = false;
                    }
                } else if (rightSlot != -1) {
                }
            } else if (rightSlot == -1) {
                onLeft = false;
            } else if (cost > rightCost) {
                displaced = rightSlot;
                onLeft = false;
            }
            // A displaced command moves to the other side through the forced modes, after
            // clearSlots empties both sides, so whatever held that other side is lost. For
            // example, left holding cost 1 and a new cost 0 puts the new command left and the old
            // one right.
            if (displaced != -1) {
                clearSlots();
                if (onLeft) selectSlot(displaced, 3);
                else selectSlot(displaced, 1);
            }
        } else if (mode != 1) {
            onLeft = false;
        }
        if (onLeft) {
            leftSlot = key;
            leftIcon = image;
            leftLabel = label;
            leftCost = cost;
        } else {
            rightSlot = key;
            rightIcon = image;
            rightLabel = label;
            rightCost = cost;
        }
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static void setSoftKeyFont(final Object[] font) {
        // A null font switches soft-key labels back to the system font but leaves lineHeight as it
        // was.
        if ((GameDisplay.softKeyFont = font) == null) {
            return;
        }
        final int height;
        // The line height only ever grows here, to the font's height plus 4 when that exceeds the
        // current value.
        if ((height = AnimationData.getLineHeight(GameDisplay.softKeyFont) + 2 + 2) > lineHeight) {
            lineHeight = height;
        }
    }

    // Entry 5 is a "!.!"-separated list of links; each may be overridden by a DCHOC-GMG-<n> property.
    public static String getAppString(final int n) {
        // n is 1-based; any entry other than 5 is returned as stored, possibly null.
        String substring = stringTable[n - 1];
        if (n == 5) {
            final String s = substring;
            substring = null;
            if (s != null) {
                final String s2 = stringTable[24];
                boolean b = true;
                int n3 = 0;
                int end;
                // The first pass counts the fields; a trailing separator adds no empty field, so
                // "a!.!b" and "a!.!b!.!" both count 2.
                for (int i = 0; i < s.length(); i = end + "!.!".length()) {
                    ++n3;
                    if ((end = s.indexOf("!.!", i)) == -1) {
                        end = s.length();
                    }
                }
                final String[] array = new String[n3];
                int n4 = 0;
                for (int j = 0; j < array.length; ++j) {
                    int n5;
                    if ((n5 = s.indexOf("!.!", n4)) == -1) {
                        n5 = s.length();
                    }
                    String s3 = s.substring(n4, n5);
                    String s4;
                    if ((s4 = GameMidlet.instance.getAppProperty("DCHOC-GMG-" + j)) != null && !s4.equals("")) {
                        // An override equal to entry 25 is treated as "none".
                        if (s4.equals(s2)) {
                            s4 = "none";
                        }
                        s3 = s4;
                    }
                    if (!s3.equals("none") && b) {
                        b = false;
                    }
                    array[j] = s3;
                    n4 = n5 + "!.!".length();
                }
                // The result is null when every field ends up "none"; otherwise the fields,
                // overrides applied, are joined again with "!.!".
                if (!b) {
                    String string = array[0];
                    for (int k = 1; k < array.length; ++k) {
                        string = string + "!.!" + array[k];
                    }
                    substring = string;
                }
            }
        }
        return substring;
    }

    public static void releaseAudio() {
        // The reference is dropped as well, so the next startClip creates a new clip instead of
        // reusing this one.
        stopClip(audioClip);
        audioClip = null;
    }

    public static void releasePressed(final int mode) {
        // Only mode 0 acts: it reports a release (event 1) for every held key and empties the held
        // list.
        if (mode == 0) {
            for (int i = 0; i <= pressedCount; ++i) {
                midlet.onKey(pressedKeys[i], 1);
            }
            pressedCount = -1;
        }
    }

    public static Object[] openResourceBuffer(int n) {
        Object[] panel = null;
        // Same addressing as loadResource, but the returned buffer reads the entry in place in the
        // cached file bytes rather than copying them.
        if (n != -1) {
            final int file = n >>> 16;
            final int index = n & 0xFFFF;
            openData("r" + file);
            final int length = loadedData.length;
            final int count = readBigEndianInt(4);
            n = readBigEndianInt(8 + (index << 2));
            int size;
            // The last entry runs to the end of the file; any other entry ends where the next
            // offset starts.
            if (index == count - 1) {
                size = length - n;
            } else {
                size = readBigEndianInt(8 + (index << 2) + 4) - n;
            }
            panel = openBuffer(loadedData, n, size);
        }
        return panel;
    }

    private static void writeBufferRecord(String name, Object[] buffer, int n) {
        byte[] byteArray = null;
        if (buffer != null) {
            // An input buffer writes its byte window: the whole array when the window covers it,
            // otherwise a copy of just that range. An output buffer writes what has been written
            // to its stream.
            if (((boolean[]) buffer[5])[0]) {
                if (((int[]) buffer[3])[1] == 0 && ((int[]) buffer[3])[0] == ((byte[]) buffer[1]).length) {
                    byteArray = (byte[]) buffer[1];
                } else {
                    final byte[] copy = new byte[((int[]) buffer[3])[0]];
                    System.arraycopy(((byte[]) buffer[1]), ((int[]) buffer[3])[1], copy, 0, ((int[]) buffer[3])[0]);
                    byteArray = copy;
                }
            } else {
                byteArray = ((ByteArrayOutputStream) buffer[2]).toByteArray();
            }
        }
        // A null buffer passes null on, which deletes the store.
        writeRecord(name, byteArray, n);
    }

    public static void clearSlots() {
        // Only the visible sides are emptied; the entries in slotData stay registered.
        rightLabel = (leftLabel = null);
        GameDisplay.leftIcon = (GameDisplay.rightIcon = null);
        rightSlot = (leftSlot = -1);
    }

    public static DataInputStream openStream(final int id) {
        if (id != -1) {
            return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
        }
        return null;
    }

    private static void startClip(final int id, final int loops) {
        // Nothing plays while sound is off or for id -1; otherwise the current clip is stopped and
        // released before the new one starts.
        if (soundMode != 0 && id != -1) {
            releaseAudio();
            audioClip = playClip(id, loops);
        }
    }

    private static int readBigEndianInt(int offset) {
        // Reads four bytes of the cached file as a big-endian int; for example 00 00 01 02 gives
        // 258.
        return (loadedData[offset] & 0xFF) << 24 | (loadedData[offset + 1] & 0xFF) << 16 | (loadedData[offset + 2] & 0xFF) << 8 | (loadedData[offset + 3] & 0xFF);
    }

    public static int mapKey(int keyCode) {
        // Digit keys (codes 48 to 57), '*' (42) and '#' (35) are returned unchanged.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) return keyCode;
        int action = 0;
        try {
            // -11111 skips the lookup and maps to 0; getGameAction may throw for an unknown code,
            // which also yields 0.
            if (keyCode != -11111) {
                action = instance.getGameAction(keyCode);
            }
        } catch (Exception ex) {
        }
        if (action != 0) {
            // MIDP game actions map onto the keypad: FIRE (8) to '5', UP (1) to '2', DOWN (6) to
            // '8', LEFT (2) to '4' and RIGHT (5) to '6'; any other action gives 0.
            keyCode = ((action == 8) ? 53 : ((action == 1) ? 50 : ((action == 6) ? 56 : ((action == 2) ? 52 : ((action == 5) ? 54 : 0)))));
            return keyCode;
        }
        return 0;
    }

    public static void drawHud() {
        // The midlet draws the frame first; the clip is then reset to the whole screen so soft-key
        // labels show even if rendering left a smaller clip.
        midlet.render(GameDisplay.graphics);
        final Graphics graphics;
        (graphics = GameDisplay.graphics).setClip(0, 0, instance.getWidth(), instance.getHeight());
        final int width = instance.getWidth();
        // Labels sit 2 pixels above the bottom edge.
        final int bottom = instance.getHeight() - 2;
        graphics.setFont(GameDisplay.font);
        if (leftSlot != -1) {
            if (leftIcon != null) {
                // Anchor 20 is TOP|LEFT, so the icon's top is placed one icon height above the
                // bottom line.
                graphics.drawImage(leftIcon, 2, bottom - leftIcon.getHeight(), 20);
            } else if (softKeyFont != null) {
                // Anchor 36 is BOTTOM|LEFT.
                AnimationData.drawString(softKeyFont, graphics, leftLabel, 2, bottom, 36);
            } else {
                // Without a bitmap font the label is drawn four times in black, one pixel left,
                // up, right and down of its spot, then once in white on top, which gives it a dark
                // outline.
                final int y = bottom - 1;
                graphics.setColor(0);
                graphics.drawString(leftLabel, 2, y, 36);
                graphics.drawString(leftLabel, 3, y - 1, 36);
                graphics.drawString(leftLabel, 4, y, 36);
                graphics.drawString(leftLabel, 3, y + 1, 36);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, 3, y, 36);
            }
        }
        if (rightSlot != -1) {
            if (rightIcon != null) {
                graphics.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), bottom - rightIcon.getHeight(), 20);
            } else if (softKeyFont != null) {
                // The x position is measured so the label ends 2 pixels from the right edge.
                AnimationData.drawString(softKeyFont, graphics, rightLabel, width - 2 - AnimationData.measureWidth(softKeyFont, rightLabel), bottom, 36);
            } else {
                final int x = width - 2;
                final int y = bottom - 1;
                graphics.setColor(0);
                // Anchor 40 is BOTTOM|RIGHT, so these labels end at x.
                graphics.drawString(rightLabel, x - 1, y, 40);
                graphics.drawString(rightLabel, x, y - 1, 40);
                graphics.drawString(rightLabel, x + 1, y, 40);
                graphics.drawString(rightLabel, x, y + 1, 40);
                graphics.setColor(16777215);
                graphics.drawString(rightLabel, x, y, 40);
            }
        }
        // Nothing appears on screen until the off-screen buffer is flushed here.
        instance.flushGraphics();
    }

    public static void lockRecords() {
        recordLocked = true;
    }

    public static byte[] readRecord(final String s) {
        byte[] record = null;
        GameMidlet.slowFrameExpected = true;
        GameMidlet.skipNextUpdate = true;
        try {
            final RecordStore openRecordStore;
            // The store is opened without creating it, so a missing store, like any other failure,
            // returns null.
            record = (openRecordStore = RecordStore.openRecordStore(s, false)).getRecord(1);
            openRecordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return record;
    }

    public static void setSlot(final int key, final int textId, final Image image, final int cost) {
        // The text id is kept under the bare key and its text resolved now; a null image is not
        // stored, so any image registered earlier for the same key stays.
        slotData.put(new Integer(key), new Integer(textId));
        slotData.put(new Integer(0x1000000 | key), getText(textId));
        if (image != null) {
            slotData.put(new Integer(0x2000000 | key), image);
        }
        slotData.put(new Integer(0x3000000 | key), new Integer(cost));
    }

    // Entry offsets start at byte 8; the entry count is stored at byte 4.
    private static byte[] readSlice(final int index) {
        int length;
        // The variable first holds the entry count, which decides whether this is the last entry.
        if (index == (length = readBigEndianInt(4)) - 1) {
            length = loadedData.length - readBigEndianInt(8 + (index << 2));
        } else {
            // For example, with three entries at offsets 20, 50 and 90 in a 120-byte file, entry 1
            // is 40 bytes long and entry 2 is 30.
            length = readBigEndianInt(8 + (index << 2) + 4) - readBigEndianInt(8 + (index << 2));
        }
        final byte[] slice = new byte[length];
        System.arraycopy(loadedData, readBigEndianInt(8 + (index << 2)), slice, 0, length);
        return slice;
    }

    public static Image loadImage(final int id) {
        Image image = null;
        // An id of -1 gives null; otherwise the entry's bytes are decoded as an image by
        // Image.createImage.
        if (id != -1) {
            final byte[] slice;
            image = Image.createImage((slice = loadResource(id)), 0, slice.length);
        }
        return image;
    }

    private static String replaceOnce(final String src, final String marker, final String value) {
        final int index;
        // Only the first occurrence is replaced; without the marker the source comes back
        // unchanged.
        if ((index = src.indexOf(marker)) >= 0) {
            return src.substring(0, index) + value + src.substring(index + marker.length());
        }
        return src;
    }

    protected final void showNotify() {
    }

    private static void stopClip(final AudioClip audioClip) {
        if (audioClip != null) {
            try {
                // A failure to stop is ignored.
                audioClip.stop();
            } catch (Exception ex) {
            }
        }
    }

    public static TrialState getPlayerState() {
        // Created on first use and shared from then on.
        if (playerState == null) {
            playerState = new TrialState();
        }
        return playerState;
    }

    public static Object[] getDrawContext() {
        if (drawContext == null) {
            // Four-slot context whose contents AnimationData.initOrigin fills; created once and
            // reused.
            final Object[] context = new Object[4];
            AnimationData.initOrigin(context);
            GameDisplay.drawContext = context;
        }
        return drawContext;
    }

    public static void setupState(final Object[] state, final DCGravity dcGravity, final Object[] primaryFont, final Object[] secondaryFont, final Object[] fonts) {
        // state[7] holds six ints: a countdown for screen 23, the current music track, the
        // previous screen, a cheat key counter, a notice timer and accumulated ticks. state[14]
        // holds eleven flags that the screen callbacks set and consume, such as confirm requests,
        // restart marks, link-opened and skip-step.
        state[7] = new int[6];
        state[14] = new boolean[11];
        instance.getHeight();
        ((int[]) state[7])[0] = 5000;
        ((int[]) state[7])[1] = -1;
        ((boolean[]) state[14])[7] = false;
        // Display names of the high-score rows, refilled by insertHighScore and resetProgress.
        state[4] = new String[10];
        fontSet = fonts;
        state[11] = primaryFont;
        state[12] = secondaryFont;
        // Flag 6 records whether any link survives the filtering in getAppString(5); isEnabledItem
        // uses it to offer the link menu.
        final boolean hasLinks = getAppString(5) != null;
        ((boolean[]) state[14])[6] = hasLinks;
        state[0] = getPlayerState();
        final boolean b2 = ((TrialState) state[0]).getScreenType() == 4;
        ((boolean[]) state[14])[7] = b2;
        final boolean b3 = ((TrialState) state[0]).handleCommand(2);
        ((boolean[]) state[14])[9] = b3;
        try {
            final Object[] systemFont = new Object[10];
            // System-font fallback kept in state[10]; applyMenuStyle gives it to slots 7 and 8.
            AnimationData.loadFont(systemFont, null, null, Font.getFont(32, 0, 8), 0, -1);
            state[10] = systemFont;
        } catch (IOException ex) {
        }
        AnimationData.setDefaultFonts((Object[]) state[11], (Object[]) state[12], fontSet);
        final Object[] array5 = state;
        GameMidlet.slowFrameExpected = true;
        final byte[] record;
        final Object[] openBuffer;
        // The "gamedata" record is read in the order saveGame writes it: version byte,
        // unlockedLevel, stageIndex, clearedCount, scoreCounter, sixteen best scores, phase, two
        // level-clear counts, time text and the ending flag.
        if ((openBuffer = ((record = readRecord("gamedata")) != null) ? openBuffer(record, 0, record.length) : null) != null) {
            try {
                // the read helpers throw EOFException unchecked; this lets the handler below compile
                if (false) {
                    throw (EOFException) null;
                }
                // leading version byte
                readUnsignedByte(openBuffer);
                GameScreen.unlockedLevel = readInt(openBuffer);
                stageIndex = readByte(openBuffer);
                GameScreen.clearedCount = readInt(openBuffer);
                scoreCounter = readInt(openBuffer);
                for (int i = 0; i < 2; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        GameScreen.bestScores[i][j] = readInt(openBuffer);
                    }
                    GameScreen.accumulateScores(i);
                }
                GameScreen.phase = readInt(openBuffer);
                for (int k = 0; k < 2; ++k) {
                    GameScreen.levelClears[k] = readInt(openBuffer);
                }
                GameScreen.timeText = readString(openBuffer);
                endingShown = readFlag(openBuffer);
            } catch (EOFException ex2) {
                // A truncated record throws EOFException, and resetProgress both zeroes the
                // progress and deletes the record.
                resetProgress(array5);
            }
        }
        try {
            // Runs after the load so the saved time is ranked into the high-score table.
            checkHighScores(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((int[]) state[7])[1] = -1;
        // The music track was reset just above, so the first setAudioMode call always starts its
        // track.
        final Object[] array6 = state;
        GameMidlet.slowFrameExpected = true;
        final byte[] settings;
        // Byte 3 of "settings" restores flag 5, which writeSettings stores from the same flag.
        if ((settings = readRecord("settings")) != null) {
            ((boolean[]) array6[14])[5] = (settings[3] == 1);
            // Byte 0 holds the sound mode that writeSettings stores.
            soundMode = settings[0];
        }
        // With the same position passed twice nothing is shifted; the player's row just gets the
        // current time text and label, and the name cache is refreshed.
        insertHighScore(state, GameScreen.playerRank, GameScreen.timeText, GameScreen.playerRank);
        Object fallbackFont = null;
        final Image fontImage;
        // Resource file 7, entry 0; when it cannot be loaded the system font is used for the
        // bitmap font instead.
        if ((fontImage = loadImage(458752)) == null) {
            fallbackFont = Font.getFont(32, 0, 8);
        }
        try {
            AnimationData.loadFont(new Object[10], fontImage, openStream(524288), (Font) fallbackFont, 0, -1);
        } catch (Exception ex3) {
        }
        new GameScreen((Object[]) state[11], (Object[]) state[12], fontSet);
        randomBuffer = new byte[16];
        for (byte i = 0; i < 16; ++i) {
            // i is never negative in this loop, so randomBuffer stays zero-filled.
            if (i < 0) {
                randomBuffer[i] = 2;
            }
        }
    }

    public static final void markRestart(final Object[] array) {
        ((boolean[]) array[14])[2] = true;
        ((boolean[]) array[14])[3] = true;
        ((int[]) array[7])[1] = -1;
    }

    public static final int stepScreen(final Object[] array, final int n, int n2) {
        // A pending save is written before anything else in the step.
        if (saveRequested) {
            saveGame(array);
            saveRequested = false;
        }
        if ((elapsedTicks += n2) > 7000) {
            elapsedTicks -= 7000;
        }
        final int n3 = 5;
        // Slot 5 of state[7] keeps summing the ticks passed in.
        final int n4 = ((int[]) array[7])[n3] + n2;
        ((int[]) array[7])[n3] = n4;
        // While flag 8 is off, which handleTransition sets only on entering screen 34, every step
        // skips the next update.
        if (!((boolean[]) array[14])[8]) {
            GameMidlet.skipNextUpdate = true;
        }
        // A skip request consumes exactly one step and returns before the clock sample below. The
        // next step then measures time from the step before the skip.
        // The request (trial time over, event 0) waits out the zero-tick step that ends a
        // transition, whose result is dropped.
        if (((boolean[]) array[14])[10] && n2 != 0) {
            ((boolean[]) array[14])[10] = false;
            return 0;
        }
        // real time since the previous step, kept within 1..200 ms
        int elapsed;
        // For example, samples 350 ms apart give 200, and two samples in the same millisecond give
        // 1.
        if ((elapsed = (int) ((lastTimeMillis = System.currentTimeMillis()) - previousTimeMillis)) >= 200) {
            elapsed = 200;
        }
        if (elapsed < 1) {
            elapsed = 1;
        }
        previousTimeMillis = lastTimeMillis;
        // The restart flag is cleared on any screen, but only screen 34 with a game in progress
        // reacts to it.
        if (((boolean[]) array[14])[2]) {
            ((boolean[]) array[14])[2] = false;
            // A restart request that arrives on screen 34 with GameScreen.playing on returns 6
            // straight away.
            if (n == 34 && GameScreen.playing) return 6;
        }
        // Returns -1 to stay on the screen; the other values are the results handed back for the
        // cases below.
        switch (n) {
            case 0:
                GameMidlet.skipNextUpdate = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
                GameMidlet.skipNextUpdate = true;
                ((boolean[]) array[14])[0] = false;
                break;
            case 22: {
                GameMidlet.skipNextUpdate = true;
                // Plays the animation in state[5] until it finishes or a confirm key sets flag 1,
                // then returns -2.
                if (!((boolean[]) array[14])[1] && !((AnimationData) array[5]).isFinished()) {
                    ((AnimationData) array[5]).advanceBy(elapsed);
                    break;
                }
                ((boolean[]) array[14])[1] = false;
                return -2;
            }
            case 23: {
                GameMidlet.skipNextUpdate = true;
                final int n6;
                ((int[]) array[7])[n6 = 0] -= elapsed;
                if (!((boolean[]) array[14])[1] && ((int[]) array[7])[n6] >= 0) {
                    GameMidlet.skipNextUpdate = true;
                    break;
                }
                ((boolean[]) array[14])[1] = false;
                return -2;
            }
            case 24: {
                GameMidlet.skipNextUpdate = true;
                GameMidlet.skipNextUpdate = true;
                // 0 keeps the link menu open, 1 a link was opened, 2 the menu was left
                int outcome = 0;
                MenuBuilder.tick += elapsed;
                int result;
                // With no links at all the menu is left at once.
                if (MenuBuilder.links.length == 0) {
                    result = 2;
                } else {
                    Object[] page = null;
                    // selected is a page index when zero or more, -1 for the error panel and -2
                    // for the panel shown for a "nolink" entry.
                    if (MenuBuilder.selected >= 0) {
                        page = MenuBuilder.pages[MenuBuilder.selected];
                    } else if (MenuBuilder.selected == -1) {
                        page = MenuBuilder.errorPanel;
                    } else if (MenuBuilder.selected == -2) {
                        page = MenuBuilder.noLinkPanel;
                    }
                    // When the wanted page differs from the one showing, it is swapped in and
                    // reset, and no scroll event is handled in that step.
                    if (MenuBuilder.current != null && MenuBuilder.current == page) {
                        final int[] event;
                        if ((event = AnimationData.advanceScroll(MenuBuilder.current, elapsed)) != null) {
                            // On the error or no-link panel any event leaves it: the no-link panel
                            // returns to the page saved in savedIndex, and the error panel ends
                            // the menu.
                            if (MenuBuilder.shownIndex < 0) {
                                if (MenuBuilder.shownIndex == -2) {
                                    MenuBuilder.selected = MenuBuilder.savedIndex;
                                } else {
                                    outcome = 2;
                                }
                            } else if (event[1] == MenuBuilder.confirmCode) {
                                if ((MenuBuilder.linkUrl = MenuBuilder.links[MenuBuilder.shownIndex]).equals("nolink")) {
                                    MenuBuilder.savedIndex = MenuBuilder.shownIndex;
                                    MenuBuilder.selected = -2;
                                } else if (GameMidlet.openUrl(MenuBuilder.linkUrl)) {
                                    outcome = 1;
                                } else {
                                    MenuBuilder.selected = -1;
                                }
                            } else {
                                outcome = 2;
                            }
                        }
                    } else {
                        MenuBuilder.shownIndex = MenuBuilder.selected;
                        MenuBuilder.current = page;
                        AnimationData.reset(page);
                    }
                    // Ending the menu drops every panel and arrow image and clears the soft keys,
                    // so the menu must be built again next time.
                    if (outcome != 0) {
                        MenuBuilder.shownIndex = 0;
                        MenuBuilder.selected = 0;
                        clearSlots();
                        MenuBuilder.current = null;
                        MenuBuilder.pages = null;
                        MenuBuilder.errorPanel = null;
                        MenuBuilder.noLinkPanel = null;
                        MenuBuilder.leftArrow = null;
                        MenuBuilder.rightArrow = null;
                    }
                    result = outcome;
                }
                if (result != 0) {
                    ((boolean[]) array[14])[4] = result == 1;
                    return -3;
                }
                break;
            }
            case 25:
            case 26:
            case 27:
            case 33:
            case 35: {
                final int status;
                // A non-zero status ends the trial screen; status 4 sets flag 7, and screen 27
                // returns -3 where the others return -2.
                if ((status = ((TrialState) array[0]).processInput(elapsed)) != 0) {
                    ((boolean[]) array[14])[7] = (status == 4);
                    return (n == 27) ? -3 : -2;
                }
                break;
            }
            case 29:
            case 30:
            case 31:
                break;
            case 34: {
                // Coming back from a pause restarts the music for this screen.
                if (Widget.wasPaused) {
                    setAudioMode(array, 34, true);
                    Widget.wasPaused = false;
                }
                final int option = ((Screen) array[2]).getOption(elapsed);
                final int mode;
                if ((mode = Widget.getCurrentState()) == 99 || mode == 100 || mode == 102 || mode == 103 || mode == 101) {
                    GameMidlet.skipNextUpdate = true;
                }
                // Option 11 updates the high scores and saves before returning 5; option 1 marks a
                // restart and returns 6; option 12 becomes 10; every other option is returned as
                // it is.
                if (option == 11) {
                    checkHighScores(array);
                    saveGame(array);
                    return 5;
                }
                if (option == 1) {
                    ((boolean[]) array[14])[3] = true;
                    return 6;
                }
                if (option == 12) {
                    return 10;
                }
                return option;
            }
            case 36:
                GameMidlet.skipNextUpdate = true;
                // Returns 3 once a confirm key on the high-score screen has set flag 0.
                if (((boolean[]) array[14])[0]) {
                    return 3;
                }
                break;
            default:
                GameMidlet.skipNextUpdate = true;
                break;
        }
        // The notice timer is set to 2000 when the cheat code matches; once it runs out the notice
        // panel in state[9] is refreshed and dropped. Cases that return early skip this countdown.
        if (((int[]) array[7])[4] > 0) {
            ((int[]) array[7])[4] -= elapsed;
            if (((int[]) array[7])[4] <= 0) {
                if ((Object[]) array[9] != null) {
                    AnimationData.refreshAll((Object[]) array[9]);
                    array[9] = null;
                }
            }
        }
        return -1;
    }

    public static final void paintScreen(final Object[] array, final int screen, final Graphics graphics) {
        switch (screen) {
            case 0:
                drawSkyBackground(graphics);
                return;
            case 22:
                graphics.setColor(16777215);
                // Screen 22 shows the animation centred on a white background.
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((AnimationData) array[5]).paintAt(graphics, instance.getWidth() >> 1, instance.getHeight() >> 1);
                return;
            case 23: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                // The wrapped lines are centred as a block: the top is (height - lines *
                // lineHeight) / 2 and each line adds lineHeight + 1. For example, 4 lines of
                // height 14 on a 320-pixel screen start at 132, 147, 162 and 177; anchor 17 is
                // TOP|HCENTER.
                final int lineHeight = AnimationData.getLineHeight((Object[]) array[11]);
                for (int i = 0; i < ((String[]) array[3]).length; ++i) {
                    AnimationData.drawString((Object[]) array[11], graphics, ((String[]) array[3])[i], instance.getWidth() >> 1, (instance.getHeight() - ((String[]) array[3]).length * lineHeight >> 1) + i * (lineHeight + 1), 17);
                }
                return;
            }
            case 24: {
                drawGroundBackground(graphics);
                // While the error or no-link panel is active only that panel is drawn.
                if (MenuBuilder.shownIndex < 0) {
                    if (MenuBuilder.shownIndex == -1) {
                        AnimationData.drawPanel(MenuBuilder.errorPanel, graphics, 0, 0);
                    }
                    if (MenuBuilder.shownIndex == -2) {
                        AnimationData.drawPanel(MenuBuilder.noLinkPanel, graphics, 0, 0);
                    }
                    return;
                }
                if (MenuBuilder.current != null) {
                    int x = 0;
                    // With more than one page the panel moves right by the arrow width plus 5 to
                    // leave room for the arrows.
                    if (MenuBuilder.pageCount > 1) {
                        x = MenuBuilder.rightArrow.getWidth() + 5;
                    }
                    AnimationData.drawPanel(MenuBuilder.current, graphics, x, 0);
                    if (MenuBuilder.shownIndex > -1 && MenuBuilder.pageCount > 1) {
                        // arrows bob back and forth with the menu tick
                        final int shift = MenuBuilder.tick / 120 % 5;
                        // Anchor 6 is VCENTER|LEFT and 10 is VCENTER|RIGHT; the tick shift of 0 to
                        // 4 moves both arrows outward, for example tick 480 gives a shift of 4.
                        graphics.drawImage(MenuBuilder.leftArrow, 5 - shift, instance.getHeight() / 2, 6);
                        graphics.drawImage(MenuBuilder.rightArrow, instance.getWidth() - 5 + shift, instance.getHeight() / 2, 10);
                    }
                }
                return;
            }
            case 25:
            case 26:
            case 27:
            case 33:
            case 35: {
                drawGroundBackground(graphics);
                // Trial screens draw the trial menus only while the trial state is enabled and has
                // them.
                final TrialState state = (TrialState) array[0];
                if (state.enabled && state.menus != null) {
                    AnimationData.drawPanel(state.menus, graphics, 0, 0);
                }
                return;
            }
            case 29:
            case 30:
            case 31:
            case 32:
                graphics.setColor(0);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                break;
            case 34:
                // Without a Screen in state[2] nothing is drawn for screen 34.
                if (((Screen) array[2]) != null) {
                    ((Screen) array[2]).paint(graphics);
                    return;
                }
                break;
            case 36:
                // Each paint of the high-score screen puts command 1 on the left soft key.
                selectSlot(1, 1);
                graphics.setColor(0);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                drawGroundBackground(graphics);
                graphics.setColor(14508800);
                graphics.fillRoundRect(0, 0, instance.getWidth(), 17, 5, 5);
                AnimationData.drawString((Object[]) array[11], graphics, (String) array[1], instance.getWidth() >> 1, 2, 17);
                // Rows sit 10 pixels apart from y = 20. The player's row uses fontSet and the
                // stored label and is drawn 10 pixels lower; other rows use the font in state[12]
                // and the cached names. Times end 10 pixels from the right edge, measured by the
                // width of the first time string.
                for (int j = 0; j < GameDisplay.highScoreTimes.length; ++j) {
                    if (j == GameScreen.playerRank) {
                        if (j != GameDisplay.highScoreTimes.length - 1) {
                            AnimationData.drawString(GameDisplay.fontSet, graphics, GameDisplay.highScoreLabels[j], 10, 20 + j * 10 - -10, 0);
                            AnimationData.drawString(GameDisplay.fontSet, graphics, GameDisplay.highScoreTimes[j], instance.getWidth() - AnimationData.measureWidth((Object[]) array[11], GameDisplay.highScoreTimes[0]) - 10, 20 + j * 10 - -10, 0);
                        } else {
                            AnimationData.drawString(GameDisplay.fontSet, graphics, GameDisplay.highScoreLabels[j], 10, 20 + j * 10 - -10, 0);
                            AnimationData.drawString(GameDisplay.fontSet, graphics, GameDisplay.highScoreTimes[j], instance.getWidth() - AnimationData.measureWidth((Object[]) array[11], GameDisplay.highScoreTimes[0]) - 10, 20 + j * 10 - -10, 0);
                        }
                    } else {
                        AnimationData.drawString((Object[]) array[12], graphics, ((String[]) array[4])[j], 10, 20 + j * 10, 0);
                        AnimationData.drawString((Object[]) array[12], graphics, GameDisplay.highScoreTimes[j], instance.getWidth() - AnimationData.measureWidth((Object[]) array[11], GameDisplay.highScoreTimes[0]) - 10, 20 + j * 10, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static final void handleTransition(final Object[] array, final int previous, final int screen, final Object[] panelData) {
        // Runs when the menu moves from previous to screen with the new panel, choosing the
        // panel's starting entry and the music.
        switch (screen) {
            case 0: {
                ((boolean[]) array[14])[8] = false;
                if (previous == 24) {
                    AnimationData.selectEntry(panelData, 5);
                    break;
                }
                break;
            }
            case 4:
            case 14: {
                ((boolean[]) array[14])[8] = false;
                break;
            }
            case 12: {
                if (previous == 15) {
                    AnimationData.selectEntry(panelData, 1);
                    break;
                }
                break;
            }
            case 13: {
                if (previous == 34) {
                    AnimationData.disposeCache(AnimationData.obtainEmptyCache());
                }
                if (Widget.paused) {
                    AnimationData.selectEntry(panelData, 1);
                    Widget.paused = false;
                    break;
                }
                if (previous == 36) {
                    AnimationData.selectEntry(panelData, 2);
                    break;
                }
                break;
            }
            case 15: {
                // Screen 15 starts on clearedCount % 8 when clearedCount is 9 to 15, so 11 selects
                // entry 3; otherwise entry 0.
                if (GameScreen.clearedCount <= 15 && GameScreen.clearedCount > 8) {
                    AnimationData.selectEntry(panelData, GameScreen.clearedCount % 8);
                    break;
                }
                AnimationData.selectEntry(panelData, 0);
                break;
            }
            case 16: {
                // Screen 16 starts on entry clearedCount for 0 to 7, otherwise on entry 0.
                if (GameScreen.clearedCount > 7) {
                    AnimationData.selectEntry(panelData, 0);
                    break;
                }
                AnimationData.selectEntry(panelData, GameScreen.clearedCount);
                break;
            }
            case 32: {
                // Entering screen 32 marks the midlet as exiting.
                GameMidlet.instance.exiting = true;
                break;
            }
            case 34: {
                ((boolean[]) array[14])[8] = true;
                break;
            }
        }
        // Leaving screen 4 writes the settings record.
        if (previous == 4) {
            writeSettings(array);
        }
        ((int[]) array[7])[2] = previous;
        // After a link was opened, leaving screen 24 keeps the current music.
        if (!((boolean[]) array[14])[4] || previous != 24) {
            // Leaving screen 34 restarts the music unless the new screen is 14.
            if (previous == 34 && screen != 14) {
                setAudioMode(array, screen, true);
            } else {
                setAudioMode(array, screen, false);
            }
        }
        // The new panel is kept in state[8], where handleEvent reads its option and value arrays.
        array[8] = panelData;
    }

    public static final void handleKeyEvent(final Object[] array, final int screen, int i, final int n2) {
        final int mappedKey = mapKey(i);
        // A confirm is a press that maps to '5', or a soft-key command whose registered cost is 0.
        final boolean confirm = n2 == 0 && mappedKey == 53 || n2 == 3 && getSlotCost(i) == 0;
        switch (screen) {
            case 0: {
                // The cheat check runs only on presses, only while application string 16 exists
                // and only until the code has been entered once.
                if (n2 == 0 && getAppString(16) != null && !cheatsEnabled) {
                    // the last key presses are kept in a ring buffer and compared with the cheat sequence
                    final int n3;
                    if ((int[]) array[6] == null) {
                        array[n3 = 6] = new int[GameDisplay.cheatKeys.length];
                    }
                    ((int[]) array[6])[((int[]) array[7])[3] % GameDisplay.cheatKeys.length] = mappedKey;
                    int mismatch = 0;
                    for (int k = 0; k < GameDisplay.cheatKeys.length && mismatch == 0; ++k) {
                        if (((int[]) array[6])[(((int[]) array[7])[3] + k + 1) % GameDisplay.cheatKeys.length] != GameDisplay.cheatKeys[k]) {
                            mismatch = 1;
                        }
                    }
                    if (mismatch == 0) {
                        cheatsEnabled = true;
                        // The notice takes three quarters of the width and of the height less the
                        // soft-key row, centred. On a 240 by 320 screen with lineHeight 20 that is
                        // 180 by 220 at x 30, y 50.
                        final int width = instance.getWidth() - (instance.getWidth() >> 2);
                        final int height = instance.getHeight() - (instance.getHeight() >> 2) - GameDisplay.lineHeight;
                        final int x = instance.getWidth() - width >> 1;
                        final int y = instance.getHeight() - height >> 1;
                        final int n9 = 4;
                        ((int[]) array[7])[n9] = 2000;
                        final Object[] notice = new Object[28];
                        AnimationData.allocateStateArrays(notice);
                        array[9] = notice;
                        AnimationData.initTable((Object[]) array[9], 1, 1, 3);
                        AnimationData.setItem((Object[]) array[9], 0, 1, GameDisplay.getText(22), -1);
                        ((int[]) ((Object[]) array[9])[9])[0] = 1;
                        AnimationData.applyStyle((Object[]) array[9], 4);
                        AnimationData.layoutInBounds((Object[]) array[9], x, y, width, height);
                    }
                    final int n10;
                    ((int[]) array[n10 = 7])[3] = ((int[]) array[n10])[3] + 1;
                    return;
                }
                break;
            }
            case 7:
                return;
            case 8:
            case 25:
            case 26:
            case 27:
            case 35: {
                final TrialState state;
                // Trial screens pass keys to the trial menus only while the trial is enabled and
                // not finished.
                if ((state = (TrialState) array[0]).enabled && !state.finished) {
                    if (state.menus != null) {
                        AnimationData.handleInput(state.menus, i, n2);
                    }
                    return;
                }
                return;
            }
            case 22:
            case 23: {
                // A confirm sets flag 1, which makes stepScreen end screen 22 or 23.
                if (confirm) {
                    ((boolean[]) array[14])[1] = true;
                    return;
                }
                break;
            }
            case 24: {
                if (MenuBuilder.current != null) {
                    // Left and right presses, mapped to '4' and '6', change the page with
                    // wrap-around, but only while a page rather than the error or no-link panel is
                    // showing.
                    if (MenuBuilder.pages != null) {
                        int key = 0;
                        if (n2 == 0) {
                            key = mapKey(i);
                        }
                        if (MenuBuilder.shownIndex >= 0) {
                            if (key == 52) {
                                if (--MenuBuilder.selected < 0) {
                                    MenuBuilder.selected = MenuBuilder.pages.length - 1;
                                }
                            } else if (key == 54 && ++MenuBuilder.selected > MenuBuilder.pages.length - 1) {
                                MenuBuilder.selected = 0;
                            }
                        }
                    }
                    // The key is always passed on to the current panel as well.
                    AnimationData.handleInput(MenuBuilder.current, i, n2);
                }
                return;
            }
            case 29:
            case 30:
            case 31:
            case 34: {
                if ((Screen) array[2] != null) {
                    ((Screen) array[2]).onKeyEvent(i, n2);
                    return;
                }
                break;
            }
            case 36: {
                // The soft-key command 1 that paintScreen places, or a press mapped to '5', sets
                // flag 0 so stepScreen returns 3.
                if (n2 == 3 && i == 1 || n2 == 0 && mappedKey == 53) {
                    ((boolean[]) array[14])[0] = true;
                }
                break;
            }
            default:
                break;
        }
    }

    public static final boolean checkFlag(final Object[] array, final int n) {
        // Ids 37 to 47 get fixed answers or answers from the state; any id not listed gives false.
        boolean b = true;
        switch (n) {
            case 37:
            case 41:
            case 42: {
                b = false;
                break;
            }
            case 39:
            case 43: {
                b = true;
                break;
            }
            case 38: {
                b = ((boolean[]) array[14])[9];
                break;
            }
            case 44: {
                b = ((TrialState) array[0]).handleCommand(3);
                break;
            }
            case 45: {
                b = ((TrialState) array[0]).handleCommand(5);
                break;
            }
            case 46: {
                // Id 46 is true only in gameMode 5.
                if (gameMode == 5) break;
                b = false;
                break;
            }
            case 47: {
                // Id 47 is true once unlockedLevel exceeds 2.
                if (GameScreen.unlockedLevel > 2) {
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b;
    }

    public static final void drawScreenBackground(final Object[] state, final int slot, final Graphics graphics, final Object[] panelData) {
        // Overlay panels (style 4 or 5) get a plain white background; screen 0 gets the sky
        // gradient and the rest the ground gradient.
        if (isOverlayScreen(panelData)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        } else if (slot == 0) {
            drawSkyBackground(graphics);
        } else {
            drawGroundBackground(graphics);
        }
        AnimationData.drawPanelDefault(panelData, graphics);
        // The cheat notice in state[9] is drawn over screen 0 until its timer runs out in
        // stepScreen.
        if (slot == 0 && state[9] != null) {
            AnimationData.drawPanelDefault((Object[]) state[9], graphics);
        }
    }

    private static void drawSkyBackground(final Graphics graphics) {
        // Vertical gradient from the first colour at the top to the second at the bottom.
        fillGradient(graphics, 41695, 14982677, 0, 0, instance.getWidth(), instance.getHeight(), 0);
    }

    private static void drawGroundBackground(final Graphics graphics) {
        fillGradient(graphics, 5324259, 24779, 0, 0, instance.getWidth(), instance.getHeight(), 0);
    }

    public static final void handleEvent(final Object[] state, final int event) {
        switch (event) {
            // Event 2 sets flag 5, which writeSettings stores in byte 3 of the settings record.
            case 2: {
                ((boolean[]) state[14])[5] = true;
                break;
            }
            case 4: {
                // Clearing resultPanel lets buildResultPanel make a fresh panel for the next
                // result.
                resultPanel = null;
                gameMode = 5;
                return;
            }
            case 9:
            case 16:
            case 30: {
                System.out.println("case MenuIDs.EVENT_QUICK_GAME_COMPLETED:");
                return;
            }
            case 10: {
                // Event 10 starts the level at the current stageIndex; event 12 moves to the next
                // stage first.
                final Screen screen = createGameScreen(state);
                state[2] = screen;
                startLevel(state, screen);
                return;
            }
            case 12: {
                ++GameDisplay.stageIndex;
                final Screen screen = createGameScreen(state);
                state[2] = screen;
                startLevel(state, screen);
                return;
            }
            case 14: {
                ((boolean[]) state[14])[3] = false;
                ((Screen) state[2]).stop();
                return;
            }
            case 15:
            case 29: {
                // Event 29 reads option 0 and event 15 option 3 of the panel's choice array, the
                // same places applyMenuStyle fills. Sound is set first so the clip below plays
                // only when sound was turned on, and the choice is then saved.
                setBackgroundMusic(((int[]) ((Object[]) state[8])[19])[(event == 29) ? 0 : 3] != 0);
                startClip(655360, 1);
                writeSettings(state);
                return;
            }
            case 17:
            case 18:
            case 31:
            case 32:
            case 34: {
                resetProgress(state);
                return;
            }
            case 20: {
                // In gameMode 5 a level starts at stageIndex; otherwise the screen is initialised
                // for mode 9 through showScreen.
                if (gameMode == 5) {
                    final Screen screen = createGameScreen(state);
                    state[2] = screen;
                    startLevel(state, screen);
                    return;
                }
                final Screen screen = createGameScreen(state);
                state[2] = screen;
                showScreen(state, screen);
                return;
            }
            case 24: {
                // The stage comes from value 45 of the current panel's value array; event 25 adds
                // 8 to it.
                GameDisplay.stageIndex = (byte) ((int[]) ((Object[]) state[8])[23])[45];
                final Screen screen = createGameScreen(state);
                state[2] = screen;
                startLevel(state, screen);
                return;
            }
            case 25: {
                GameDisplay.stageIndex = (byte) (((int[]) ((Object[]) state[8])[23])[45] + 8);
                final Screen screen = createGameScreen(state);
                state[2] = screen;
                startLevel(state, screen);
                return;
            }
            case 27: {
                resultPanel = null;
                gameMode = 4;
                final Screen screen = createGameScreen(state);
                state[2] = screen;
                showScreen(state, screen);
                return;
            }
            case 33:
            case 35:
            case 37: {
                setBackgroundMusic(true);
                return;
            }
            case 36: {
                setBackgroundMusic(false);
                return;
            }
            default:
                break;
        }
    }

    private static void checkHighScores(final Object[] state) {
        // Sized for the ten rows of the table; a null time text counts as zero.
        final long[] times = new long[10];
        for (int i = 0; i < GameDisplay.highScoreTimes.length; ++i) {
            times[i] = parseTimeMillis(GameDisplay.highScoreTimes[i]);
        }
        if (GameScreen.timeText == null) {
            GameScreen.timeText = "00:00:00";
        }
        final long storedTime = parseTimeMillis(GameDisplay.highScoreTimes[GameScreen.playerRank]);
        final long newTime = parseTimeMillis(GameScreen.timeText);
        final int oldPosition = GameScreen.playerRank;
        // A larger time ranks higher. The new rank is the first row with a smaller time, and the
        // rows from there down to the old rank shift one place. For example, 5:00:00 against the
        // stored table ranks at row 6, just above "04:04:28".
        if (newTime > storedTime) {
            for (int i = 0; i < times.length; ++i) {
                if (times[i] < newTime) {
                    GameScreen.playerRank = i;
                    break;
                }
            }
            insertHighScore(state, GameScreen.playerRank, GameScreen.timeText, oldPosition);
        }
    }

    /**
     * Moves entries position..oldPosition-1 down one place, overwriting the entry at oldPosition, and puts
     * the new time at position. For example, position = 2 and oldPosition = 5 shifts 2,3,4 into 3,4,5.
     */
    private static void insertHighScore(final Object[] state, final int position, final String time, int oldPosition) {
        // Shifting stops at position, so passing the same value for both rows only rewrites that
        // row.
        while (oldPosition > position) {
            GameDisplay.highScoreTimes[oldPosition] = GameDisplay.highScoreTimes[oldPosition - 1];
            GameDisplay.highScoreLabels[oldPosition] = GameDisplay.highScoreLabels[oldPosition - 1];
            GameDisplay.highScoreIds[oldPosition] = GameDisplay.highScoreIds[oldPosition - 1];
            --oldPosition;
        }
        GameDisplay.highScoreTimes[position] = time;
        // The player's row always gets text 81 as its label.
        GameDisplay.highScoreLabels[position] = getText(81);
        // state[4] caches the display names in table order and is filled again after every change.
        for (int i = 0; i < GameDisplay.highScoreIds.length; ++i) {
            ((String[]) state[4])[i] = getText(GameDisplay.highScoreIds[i]);
        }
    }

    // "mm:ss:hh" to milliseconds
    private static long parseTimeMillis(final String text) {
        // Both zero spellings short-circuit; resetProgress stores the shorter one.
        if (text.equals("00:00:00")) {
            return 0L;
        }
        if (text.equals("0:00:00")) {
            return 0L;
        }
        if (text == null) {
            return 0L;
        }
        // Fields are read at fixed positions, so the text must have two-digit fields in the
        // "mm:ss:hh" layout; for example "01:02:03" gives 60000 + 2000 + 30 = 62030.
        final String minutesText = text.substring(0, 2);
        final String secondsText = text.substring(3, 5);
        final String hundredthsText = text.substring(6, 8);
        int minutes = 0;
        if (minutesText.equals("00")) {
            minutes = 0;
        } else {
            minutes = Integer.parseInt(minutesText);
        }
        int seconds = 0;
        if (secondsText.equals("00")) {
            seconds = 0;
        } else {
            seconds = Integer.parseInt(secondsText);
        }
        int hundredths = 0;
        if (hundredthsText.equals("00")) {
            hundredths = 0;
        } else {
            hundredths = Integer.parseInt(hundredthsText);
        }
        return minutes * 60 * 1000 + seconds * 1000 + hundredths * 10;
    }

    private static Screen createGameScreen(final Object[] state) {
        // Each call builds a new GameScreen with the two text fonts from the state and the shared
        // font set.
        return new GameScreen((Object[]) state[11], (Object[]) state[12], GameDisplay.fontSet);
    }

    private static void showScreen(final Object[] state, final Screen screen) {
        new StringBuffer().append("Creating newgame class").append(screen.getClass().getName()).toString();
        // The screen is sized to the canvas before init; showScreen initialises with 0 and 9.
        if (screen != null) {
            state[2] = screen;
            ((Screen) state[2]).setScreenSize(instance.getWidth(), instance.getHeight());
            ((Screen) state[2]).init(0, 9);
        }
    }

    private static void startLevel(final Object[] state, final Screen screen) {
        new StringBuffer().append("Creating newgame class").append(screen.getClass().getName()).toString();
        if (screen != null) {
            state[2] = screen;
            ((Screen) state[2]).setScreenSize(instance.getWidth(), instance.getHeight());
            ((Screen) state[2]).init(GameDisplay.stageIndex, 11);
            GameScreen.difficulty = 2;
        }
    }

    public static final String getMenuText(final Object[] state, final int slot, final int textId, final int item) {
        int id = textId;
        // Some rows of slots 0, 2 and 3 swap in fixed text ids; for slot 0 row 0 the trial state's
        // link URL is returned directly.
        if (slot == 3) {
            if (item == 0 && ((boolean[]) state[14])[7]) {
                id = 20;
            }
        } else if (slot == 0) {
            if (item == 0) {
                return ((TrialState) state[0]).getLinkUrl();
            }
            if (item == 2) {
                id = 26;
            }
        } else if (slot == 2) {
            if (item == 0) {
                id = 83;
            } else if (item == 1) {
                id = 84;
            } else if (item == 2) {
                id = 85;
            }
        }
        final String text;
        // An empty text is returned as null.
        if ((text = getText(id)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    public static final void applyMenuStyle(final Object[] state, final int slot, final Object[] panelData, final int phase) {
        // Phase 1 gives slots 7 and 8 the system font from state[10].
        if (phase != 0) {
            if (phase == 1) {
                switch (slot) {
                    case 7:
                    case 8: {
                        AnimationData.setFonts(panelData, null, (Object[]) state[10], (Object[]) state[10]);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                // Phase 2 writes the current sound choice (0 off, 1 on) into option 0 of slot 4
                // and option 3 of slot 14, which handleEvent reads back for events 29 and 15.
                final int soundChoice = (GameDisplay.soundMode == 0) ? 0 : 1;
                switch (slot) {
                    case 0: {
                        return;
                    }
                    case 4: {
                        ((int[]) panelData[19])[0] = soundChoice;
                        break;
                    }
                    case 14: {
                        ((int[]) panelData[19])[3] = soundChoice;
                        return;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public static boolean isPreloadable(final int slot) {
        // Slot 9 is the only one reported as not preloadable.
        if (slot == 9) {
            return false;
        }
        return true;
    }

    public static boolean eitherIsOne(final int layer, final int otherLayer) {
        // True when either argument is 1.
        if (otherLayer == 1 || layer == 1) {
            return true;
        }
        return false;
    }

    public static int getLayerLoadSteps(final int layer) {
        // Fixed step counts for layers 0, 2, 3, 4 and 5; every other layer gives 0.
        switch (layer) {
            case 0: {
                return 100;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 20;
            }
            case 5: {
                return 10;
            }
            default: {
                return 0;
            }
        }
    }

    public static final void initScreen(final Object[] state, final int layer, final int step) {
        GameMidlet.slowFrameExpected = true;
        switch (layer) {
            case 0: {
                if (step == 0) {
                    // Layer 0 publishes the font set as the item font, which setMenuItem gives to
                    // blinking entries of slot 0.
                    state[13] = GameDisplay.fontSet;
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                }
                state[1] = getText(71);
                return;
            }
            case 2: {
                state[1] = getText(71);
                return;
            }
            case 3: {
                if (step == 0) {
                    // Layer 3 builds a one-item menu panel and, when flag 9 is set, has the trial
                    // state build its menus.
                    final Object[] menuPanel = new Object[28];
                    AnimationData.allocateStateArrays(menuPanel);
                    GameDisplay.menuPanel = menuPanel;
                    AnimationData.initTable(menuPanel, 1, 1, 1);
                    ((int[]) GameDisplay.menuPanel[9])[0] = 1;
                    AnimationData.applyStyle(GameDisplay.menuPanel, 4);
                    if (((boolean[]) state[14])[9]) {
                        ((TrialState) state[0]).buildMenus();
                        return;
                    }
                    break;
                }
                if (step == 1) {
                    return;
                }
                break;
            }
            case 4: {
                if (step == 0) {
                    // Layer 4 loads the animation that screen 22 plays and, on the next step,
                    // wraps text 49 to the screen width less 6 for screen 23.
                    state[5] = new AnimationData(AnimationData.loadFrame(655364), false);
                    return;
                }
                if (step == 1) {
                    state[3] = AnimationData.wrapText(getText(49), (Object[]) state[11], instance.getWidth() - 6);
                    return;
                }
                if (step == 2) {
                    return;
                }
                break;
            }
            case 5: {
                state[1] = getText(71);
                break;
            }
            default:
                break;
        }
    }

    public static final void exitScreen(final Object[] state, final int layer) {
        switch (layer) {
            case 0:
                // Layer 0 drops the item font and disposes the animation cache.
                state[13] = null;
                AnimationData.disposeCache(AnimationData.obtainEmptyCache());
                return;
            case 2:
                if (state[2] != null) {
                    ((Screen) state[2]).show();
                }
                break;
            case 4:
                ((AnimationData) state[5]).release();
                state[5] = null;
                state[3] = null;
                return;
            default:
                break;
        }
    }

    public static final int getSlotLoadSteps(final Object[] state, final int slot) {
        switch (slot) {
            case 24:
            case 27:
            case 31:
                return 100;
            case 34:
                // Screen 34 reports the Screen's own state value.
                return ((Screen) state[2]).getState();
            default:
                return 0;
        }
    }

    public static final void toggleAudio(Object[] state, boolean release) {
        // Releasing also forgets the track, so music restarts on the next setAudioMode; otherwise
        // the clip is only paused.
        if (release) {
            releaseAudio();
            ((int[]) state[7])[1] = -1;
        } else {
            pauseAudio();
        }
    }

    public static final void runMenuAction(final Object[] state, final int slot, final int step) {
        GameMidlet.slowFrameExpected = true;
        switch (slot) {
            case 24: {
                if (step == 1) {
                    // The resource starts with a column count byte, followed by four ints per
                    // column stored as pageResourceIds[row][column].
                    final byte[] data = loadResource(655363);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    try {
                        final byte columns = dataInputStream.readByte();
                        MenuBuilder.pageResourceIds = new int[4][columns];
                        for (int i = 0; i < columns; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                MenuBuilder.pageResourceIds[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    } catch (IOException ex3) {
                    }
                    // Command 34, text 124, cost 0, so it counts as a confirm key in
                    // handleKeyEvent.
                    setSlot(34, 124, null, 0);
                    String[] links;
                    final String linkData;
                    if ((linkData = getAppString(5)) != null) {
                        int count = 0;
                        int end;
                        // The count loop stops at the last separator after counting that last
                        // field, so a trailing separator adds no empty field.
                        for (int k = 0; k < linkData.length(); k = end + "!.!".length()) {
                            ++count;
                            if ((end = linkData.indexOf("!.!", k)) == -1) {
                                break;
                            }
                        }
                        final String[] parsed = new String[count];
                        int start = 0;
                        final String language = getText(125);
                        for (int l = 0; l < count; ++l) {
                            int fieldEnd;
                            if ((fieldEnd = linkData.indexOf("!.!", start)) == -1) {
                                fieldEnd = linkData.length();
                            }
                            // An empty field becomes "nolink"; "none" becomes null.
                            if (start < fieldEnd) {
                                final String field;
                                if ("none".equals(field = linkData.substring(start, fieldEnd))) {
                                    parsed[l] = null;
                                } else if ("nolink".equals(field)) {
                                    parsed[l] = "nolink";
                                } else {
                                    // A URL without them gets aid, clk, car (application string 2)
                                    // and lng (text 125) query parameters appended; the lng check
                                    // looks for "lng" without the equals sign.
                                    String link = field;
                                    if (field.indexOf("aid=") == -1) {
                                        link += "&aid=YOUR_APP_ID";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link += "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link += "&car=" + getAppString(2);
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link += "&lng=" + language;
                                    }
                                    parsed[l] = link;
                                }
                            } else {
                                parsed[l] = "nolink";
                            }
                            String override;
                            String trimmed;
                            // A non-empty DCHOC-GMG-<n> property replaces the field after
                            // trimming; "none" or a value equal to application string 25 turns the
                            // field into null.
                            if ((override = GameMidlet.instance.getAppProperty("DCHOC-GMG-" + l)) != null && !override.equals("")) {
                                if ((trimmed = override.trim()).equals("none") || trimmed.equals(getAppString(25))) {
                                    trimmed = null;
                                }
                                parsed[l] = trimmed;
                            }
                            start = fieldEnd + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        // Without a link string the menu gets a single "none" entry.
                        links = new String[] { "none" };
                    }
                    MenuBuilder.buildMenu(MenuBuilder.pageResourceIds[1], MenuBuilder.pageResourceIds[3], MenuBuilder.pageResourceIds[0], MenuBuilder.pageResourceIds[2], links, 34, 5);
                    return;
                }
                if (step == 2) {
                    // Step 2 of slot 24 writes the settings record.
                    writeSettings(state);
                    return;
                }
                break;
            }
            case 27: {
                if (step == 1) {
                    ((TrialState) state[0]).handleCommand(4);
                    ((TrialState) state[0]).buildMenus();
                    return;
                }
                break;
            }
            case 31: {
                return;
            }
            case 34: {
                try {
                    ((Screen) state[2]).setState(step);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            default:
                break;
        }
    }

    public static final void pauseScreen(final Object[] state, final int slot) {
        switch (slot) {
            case 34:
                // Screen 34 is shown again only when no restart is pending in flag 3.
                if (!((boolean[]) state[14])[3] && state[2] != null) {
                    ((Screen) state[2]).show();
                }
                break;
            default:
                break;
        }
    }

    private static void setBackgroundMusic(final boolean on) {
        // On stores 3 and off stores 0; off releases the clip entirely.
        int soundMode = on ? 3 : 0;
        GameDisplay.soundMode = soundMode;
        if (soundMode == 0) {
            releaseAudio();
            return;
        }
        stopClip(audioClip);
        // When on and a clip exists, it is stopped and then resumed.
        if (GameDisplay.soundMode != 0 && audioClip != null) {
            try {
                audioClip.resume();
            } catch (Exception ex) {
            }
        }
    }

    private static void setAudioMode(final Object[] state, int slot, final boolean restart) {
        // While the link-opened flag is set, any move into or out of screen 24 leaves the music
        // alone.
        if (((boolean[]) state[14])[4] && (slot == 24 || ((int[]) state[7])[2] == 24)) {
            return;
        }
        int track = -1;
        switch (slot) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 12:
            case 13:
            case 15:
            case 16:
            case 19:
            case 21:
            case 23:
            case 34:
            case 36:
                // All the listed screens share one track, 589824 (resource file 9, entry 0); every
                // other screen is silent.
                track = 589824;
                break;
            default:
                break;
        }
        if (track == -1) {
            releaseAudio();
        } else if (track != ((int[]) state[7])[1] || restart) {
            if (restart) {
                releaseAudio();
            }
            startClip(track, 255);
        }
        ((int[]) state[7])[1] = track;
    }

    private static void writeSettings(final Object[] state) {
        GameMidlet.slowFrameExpected = true;
        final byte[] record;
        (record = new byte[4])[3] = (byte) (((boolean[]) state[14])[5] ? 1 : 0);
        record[0] = (byte) soundMode;
        // Passing 1 lets the settings through even after lockRecords.
        writeRecord("settings", record, 1);
    }

    private static void resetProgress(final Object[] state) {
        // Progress returns to zero and the ending flag is cleared.
        GameScreen.unlockedLevel = 0;
        GameDisplay.stageIndex = 0;
        GameScreen.clearedCount = 0;
        GameDisplay.scoreCounter = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 8; ++j) {
                GameScreen.bestScores[i][j] = 0;
            }
        }
        GameScreen.phase = 0;
        for (int k = 0; k < 2; ++k) {
            GameScreen.levelClears[k] = 0;
        }
        final int position = GameScreen.playerRank;
        // Removes the player's entry by moving the later ones up, then adds a zero time at the end
        // and points playerRank at it.
        for (int i = position; i < GameDisplay.highScoreTimes.length - 1; ++i) {
            GameDisplay.highScoreTimes[i] = GameDisplay.highScoreTimes[i + 1];
            GameDisplay.highScoreLabels[i] = GameDisplay.highScoreLabels[i + 1];
            GameDisplay.highScoreIds[i] = GameDisplay.highScoreIds[i + 1];
        }
        // The stored zero time is "0:00:00", which parseTimeMillis also reads as zero.
        GameDisplay.highScoreTimes[GameDisplay.highScoreTimes.length - 1] = "0:00:00";
        GameDisplay.highScoreLabels[GameDisplay.highScoreTimes.length - 1] = getText(81);
        GameScreen.playerRank = GameDisplay.highScoreTimes.length - 1;
        for (int i = 0; i < GameDisplay.highScoreIds.length; ++i) {
            ((String[]) state[4])[i] = getText(GameDisplay.highScoreIds[i]);
        }
        GameDisplay.endingShown = false;
        // Passing null deletes the saved game store.
        writeRecord("gamedata", null, 1);
    }

    private static void saveGame(final Object[] state) {
        // Nothing is saved for trial screen type 4 or once cheats are enabled.
        if (getPlayerState().getScreenType() == 4) {
            return;
        }
        if (GameDisplay.cheatsEnabled) {
            return;
        }
        GameMidlet.slowFrameExpected = true;
        final Object[] buffer;
        // Output buffer: slot 2 collects the bytes, slot 4 writes to it and flag 5[0] false marks
        // it as writable.
        initStateFlags((buffer = new Object[6]));
        buffer[2] = new ByteArrayOutputStream();
        buffer[4] = new DataOutputStream((ByteArrayOutputStream) buffer[2]);
        ((boolean[]) buffer[5])[0] = false;
        // The first byte is the version read back in setupState, always 0 here.
        writeByte(buffer, 0);
        writeInt(buffer, GameScreen.unlockedLevel);
        writeByte(buffer, GameDisplay.stageIndex);
        writeInt(buffer, GameScreen.clearedCount);
        writeInt(buffer, GameDisplay.scoreCounter);
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 8; ++j) {
                writeInt(buffer, GameScreen.bestScores[i][j]);
            }
        }
        writeInt(buffer, GameScreen.phase);
        for (int k = 0; k < 2; ++k) {
            writeInt(buffer, GameScreen.levelClears[k]);
        }
        // The saved time never drops below the player's stored table time.
        if (parseTimeMillis(GameDisplay.highScoreTimes[GameScreen.playerRank]) > parseTimeMillis(GameScreen.timeText)) {
            GameScreen.timeText = GameDisplay.highScoreTimes[GameScreen.playerRank];
        }
        if (!((boolean[]) buffer[5])[0]) {
            try {
                ((DataOutputStream) buffer[4]).writeUTF(GameScreen.timeText);
            } catch (IOException ex) {
            }
        }
        if (!((boolean[]) buffer[5])[0]) {
            try {
                ((DataOutputStream) buffer[4]).writeBoolean(GameDisplay.endingShown);
            } catch (IOException ex) {
            }
        }
        // Passing 0 means the save is skipped after lockRecords.
        writeBufferRecord("gamedata", buffer, 0);
    }

    public static final void markSkipped(final Object[] state) {
        ((boolean[]) state[14])[10] = true;
    }

    private static boolean isOverlayScreen(final Object[] panelData) {
        // Style value 4 or 5 in panelData[23][14] marks a centred overlay panel.
        if (((int[]) panelData[23])[14] == 4 || ((int[]) panelData[23])[14] == 5) {
            return true;
        }
        return false;
    }

    private static boolean isEnabledItem(final Object[] state, final int slot, final int item) {
        // Rows not listed for a slot, and slots not listed, are enabled.
        switch (slot) {
            case 0:
                if (item == 1) {
                    // Rows 1 and 5 of slot 0 both need links, and flag 5 picks exactly one of
                    // them.
                    if (((boolean[]) state[14])[6] && !((boolean[]) state[14])[5]) {
                        return true;
                    }
                    return false;
                }
                if (item == 5) {
                    if (((boolean[]) state[14])[6] && ((boolean[]) state[14])[5]) {
                        return true;
                    }
                    return false;
                }
                if (item == 0) {
                    // Row 0 of slot 0 needs a link URL from the trial state.
                    if (((TrialState) state[0]).getLinkUrl() != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 8) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 4:
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 5) {
                    return true;
                }
                break;
            case 13:
                if (item == 2) {
                    return true;
                }
                break;
            case 14:
                if (item == 3) {
                    return true;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 6) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void initTable(Object[] panelData, int type, int capacity, int alignment) {
        AnimationData.initTable(panelData, type, capacity, alignment);
    }

    public static void setItemLabel(int slot, Object[] panelData, String title, Image icon, int alignment) {
        // Slot 13 without an icon always shows text 26, ignoring the title passed in.
        if (slot == 13) {
            if (icon == null) {
                title = getText(26);
            } else {
                title = null;
            }
            AnimationData.setHeader(panelData, title, icon, alignment);
            return;
        }
        // An icon replaces the title text.
        if (icon != null) {
            title = null;
        }
        AnimationData.setHeader(panelData, title, icon, alignment);
    }

    public static final void setSoftKey(final Object[] panelData, final int key, final int side) {
        ((int[]) panelData[9])[side] = key;
    }

    public static final void setMenuItem(final Object[] state, final int slot, final Object[] panelData, final int item, final int kind, String text, final AnimationData animationData, final Image[] images, final int event) {
        // Disabled rows are not added to the panel at all.
        if (isEnabledItem(state, slot, item)) {
            // non-zero when the entry is still locked
            int locked = 0;
            switch (slot) {
                case 15: {
                    if (item == 0) {
                        // The entry for row n stays locked until unlockedLevel passes 7 + n. The other
                        // list uses n itself, so row 0 there is always open.
                        locked = ((GameScreen.unlockedLevel < 8) ? 1 : 0);
                        break;
                    }
                    if (item == 1) {
                        // For example, row 3 of this list stays locked while unlockedLevel is
                        // below 11, and row 3 of slot 16 while it is below 3.
                        locked = ((GameScreen.unlockedLevel < 9) ? 1 : 0);
                        break;
                    }
                    if (item == 2) {
                        locked = ((GameScreen.unlockedLevel < 10) ? 1 : 0);
                        break;
                    }
                    if (item == 3) {
                        locked = ((GameScreen.unlockedLevel < 11) ? 1 : 0);
                        break;
                    }
                    if (item == 4) {
                        locked = ((GameScreen.unlockedLevel < 12) ? 1 : 0);
                        break;
                    }
                    if (item == 5) {
                        locked = ((GameScreen.unlockedLevel < 13) ? 1 : 0);
                        break;
                    }
                    if (item == 6) {
                        locked = ((GameScreen.unlockedLevel < 14) ? 1 : 0);
                        break;
                    }
                    if (item == 7) {
                        locked = ((GameScreen.unlockedLevel < 15) ? 1 : 0);
                        break;
                    }
                    locked = 0;
                    break;
                }
                case 16: {
                    if (item == 0) {
                        locked = 0;
                        break;
                    }
                    if (item == 1) {
                        locked = ((GameScreen.unlockedLevel < 1) ? 1 : 0);
                        break;
                    }
                    if (item == 2) {
                        locked = ((GameScreen.unlockedLevel < 2) ? 1 : 0);
                        break;
                    }
                    if (item == 3) {
                        locked = ((GameScreen.unlockedLevel < 3) ? 1 : 0);
                        break;
                    }
                    if (item == 4) {
                        locked = ((GameScreen.unlockedLevel < 4) ? 1 : 0);
                        break;
                    }
                    if (item == 5) {
                        locked = ((GameScreen.unlockedLevel < 5) ? 1 : 0);
                        break;
                    }
                    if (item == 6) {
                        locked = ((GameScreen.unlockedLevel < 6) ? 1 : 0);
                        break;
                    }
                    if (item == 7) {
                        locked = ((GameScreen.unlockedLevel < 7) ? 1 : 0);
                        break;
                    }
                    locked = 0;
                    break;
                }
                default:
                    locked = 0;
                    break;
            }
            // Locked entries are marked in panelData[15] and show text 21 instead of their name.
            if (locked != 0) {
                ((int[]) panelData[15])[item] = 1;
                text = getText(21);
            } else if (slot == 16 || slot == 15) {
                // Open rows of both lists get their 1-based number, and a best score when there is
                // one: slot 16 reads bestScores[0] and slot 15 bestScores[1]. For example,
                // "Stage", row 2 and a best score of 40 give "Stage 3  " followed by text 59 and
                // 40.
                if (slot == 16) {
                    if (GameScreen.bestScores[0][item] > 0) {
                        text = text + " " + (item + 1) + "  " + getText(59) + " " + GameScreen.bestScores[0][item];
                    } else {
                        text = new StringBuffer().append(text).append(" ").append(item + 1).toString();
                    }
                } else if (GameScreen.bestScores[1][item] > 0) {
                    text = text + " " + (item + 1) + "  " + getText(59) + " " + GameScreen.bestScores[1][item];
                } else {
                    text = new StringBuffer().append(text).append(" ").append(item + 1).toString();
                }
            }
            // The row's animation, when given, is stored alongside the row in panelData[6].
            if (animationData != null) {
                AnimationData.setItem(panelData, item, kind, text, event);
                ((AnimationData[]) panelData[6])[item] = animationData;
            } else {
                AnimationData.setItem(panelData, item, kind, text, event);
            }
            if (slot == 0) {
                // Row 1 blinks unless links are on with flag 5 off and flag 7 set; row 0 blinks
                // when flag 7 is set.
                boolean blink = false;
                if (item == 1) {
                    if (!isEnabledItem(state, 0, 1) || !((boolean[]) state[14])[7]) {
                        blink = true;
                    }
                } else if (item == 0 && ((boolean[]) state[14])[7]) {
                    blink = true;
                }
                if (blink) {
                    // The phase durations and the item font go into per-row arrays in panelData[0]
                    // and panelData[1], each created on first use with the size in
                    // panelData[23][31].
                    final int[] blinkPhases = { 300, 300, 300, 300, 1000, 300 };
                    if (panelData[0] == null) {
                        panelData[0] = new int[((int[]) panelData[23])[31]][];
                    }
                    ((int[][]) panelData[0])[item] = blinkPhases;
                    final Object[] itemFont = (Object[]) state[13];
                    if (panelData[1] == null) {
                        panelData[1] = new Object[((int[]) panelData[23])[31]][];
                    }
                    ((Object[][]) panelData[1])[item] = itemFont;
                }
            }
        }
    }

    public static final void setMenuOptions(final Object[] state, final int slot, final Object[] panelData, final int item, String text, final AnimationData animationData, final String[] options, final AnimationData animationData2, final int event) {
        if (isEnabledItem(state, slot, item)) {
            // Slot 13 keeps only the first option and is added only when an animation is given;
            // options must hold at least one entry.
            if (slot == 13) {
                final String[] firstOption = new String[1];
                for (int i = 0; i < firstOption.length; ++i) {
                    firstOption[i] = options[i];
                }
                if (animationData != null || animationData2 != null) {
                    AnimationData.setSubmenuItem(panelData, item, text, animationData, firstOption, animationData2, event);
                }
            } else if (animationData != null || animationData2 != null) {
                AnimationData.setSubmenuItem(panelData, item, text, animationData, options, animationData2, event);
            } else {
                // Without animations the row becomes a plain option list.
                AnimationData.setItemWithOptions(panelData, item, text, options, event);
            }
        }
    }

    public static void applyStyle(Object[] panelData, int mode) {
        AnimationData.applyStyle(panelData, mode);
    }

    public static final void layoutPanel(Object[] state, Object[] panelData) {
        int w = instance.getWidth();
        int h = instance.getHeight();
        int x = 0;
        int y = 0;
        // Overlay panels are measured and centred in the area above the soft-key row. On a 240 by
        // 320 screen with lineHeight 20 and a 200 by 100 panel they sit at x 20, y 100. Other
        // panels fill the whole screen from the corner.
        if (isOverlayScreen(panelData)) {
            final int width = instance.getWidth();
            final int height = instance.getHeight() - GameDisplay.lineHeight;
            w = AnimationData.measureSize(panelData, width);
            h = AnimationData.measureHeight(panelData, w, height);
            x = width - w >> 1;
            y = height - h >> 1;
        }
        AnimationData.layoutInBounds(panelData, x, y, w, h);
    }

    public static boolean isKeptInHistory(final int slot) {
        // Slots 7, 8, 22 and 23 are not kept in history; all others are.
        switch (slot) {
            case 7:
            case 8:
            case 22:
            case 23: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    public static final void drawLoadingScreen(final Object[] state, final Graphics graphics, final int progress) {
        final int width = instance.getWidth();
        final int height = instance.getHeight();
        final AnimationData bar = AnimationData.getEntry(AnimationData.obtainEmptyCache(), 1048578);
        final AnimationData fill = AnimationData.getEntry(AnimationData.obtainEmptyCache(), 1310721);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        final int[] box = bar.getCollisionBox();
        // The bar is drawn at the screen centre, shifted up by two values of its collision box.
        final int y = (height >> 1) - box[1] - bar.getCollisionBox()[3];
        bar.paintAt(graphics, width >> 1, y);
        // the second frame is revealed from the left as progress goes from 0 to 100
        graphics.setClip(0, 0, lerp((width >> 1) - (fill.getWidth() >> 1), (width >> 1) + (fill.getWidth() >> 1), progress, 100), height);
        fill.paintAt(graphics, width >> 1, y);
        graphics.setClip(0, 0, width, height);
        // Text 42 sits on a baseline three quarters of the way down, centred.
        AnimationData.drawString(GameDisplay.fontSet, graphics, getText(42), width >> 1, (height >> 1) + (height >> 2), Graphics.BASELINE | Graphics.HCENTER);
    }

    public static final int randomBelow(final int bound) {
        if (bound <= 0) {
            return 0;
        }
        // Returns a value in 0..bound-1. A bound of zero or less gives 0.
        return Math.abs(GameDisplay.random.nextInt()) % bound;
    }

    public static final int lerp(final int start, final int end, final int pos, final int range) {
        if (pos >= range) {
            return end;
        }
        if (pos <= 0) {
            return start;
        }
        // Integer interpolation from start to end as pos goes from 0 to range, clamped at both ends. For
        // example, lerp(10, 20, 50, 100) = 15.
        return start + (end - start) * pos / range;
    }

    public static final int clamp(final int value, final int max) {
        // For example, clamp(-3, 10) gives 0 and clamp(15, 10) gives 10.
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // Fixed-point sine (1.0 = 32768); the angle has 256 steps per turn in its high bits and an 8-bit fraction.
    public static final int sine(int angle) {
        if (GameDisplay.sineTable == null) {
            // The first quarter is built by a rotation step: 804/32768 is close to 2π/256, so each
            // step turns sin and cos by one of the 256 steps of a full turn.
            GameDisplay.sineTable = new int[256];
            int sin = 0;
            int cos = 32768;
            int i;
            for (i = 0; i < 64; ++i) {
                GameDisplay.sineTable[i] = sin;
                cos -= sin * 804 >> 15;
                sin += cos * 804 >> 15;
            }
            // Entry 64 is set to exactly 1.0, and entries 65 to 128 mirror the first quarter, i
            // taking the value at 128 - i.
            GameDisplay.sineTable[i++] = 32768;
            while (i <= 128) {
                GameDisplay.sineTable[i] = GameDisplay.sineTable[64 - (i - 64)];
                ++i;
            }
            // The second half is the first half negated, shifted by 128 steps.
            while (i < 256) {
                GameDisplay.sineTable[i] = -GameDisplay.sineTable[i - 128];
                ++i;
            }
        }
        // Masking with 0xFF wraps the step, so step 255 interpolates towards step 0 and negative
        // angles land on the right entries.
        final int fraction = angle & 0xFF;
        angle >>= 8;
        // Linear interpolation between two table entries, weighted by the 8-bit fraction. For
        // example, angle = 0x4080 is step 64 plus half a step: (table[65] * 128 + table[64] * 128) >>
        // 8.
        return GameDisplay.sineTable[angle + 1 & 0xFF] * fraction + GameDisplay.sineTable[angle & 0xFF] * (256 - fraction) >> 8;
    }

    public static final boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Edges that only touch do not count: boxes at x 0 width 10 and x 10 width 5 do not
        // overlap.
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    public static void fillGradient(Graphics g, int fromColor, int toColor, int x, int y, int w, int h, int direction) {
        int count = direction == 0 ? h : w;
        for(int i = 0; i < count; i++) {
            // weight goes from count at the first line down to 0 at the last, so the colour moves from fromColor
            // to toColor. For example, with 3 lines the weights of fromColor are 3, 1 and 0 thirds. The first
            // line is exactly fromColor and the last exactly toColor.
            int weight = (count * (count - 1 - i)) / (count - 1);
            // Each channel is blended separately: (ca * weight + cb * (count - weight)) / count.
            g.setColor(((((fromColor >> 16 & 255) * weight) + ((toColor >> 16 & 255) * (count - weight))) / count << 16) | ((((fromColor >> 8 & 255) * weight) + ((toColor >> 8 & 255) * (count - weight))) / count << 8) | (((fromColor & 255) * weight) + ((toColor & 255) * (count - weight))) / count);
            // Direction 0 draws horizontal lines from top to bottom; any other value draws
            // vertical lines from left to right.
            if(direction == 0) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

	/**
	 * Wraps bytes offset..offset+length for reading. buffer[3] holds {length, offset}, and flag 5[0] marks the
	 * buffer as input, so the write helpers do nothing on it.
	 */
	private static Object[] openBuffer(final byte[] data, final int offset, final int length) {
		final Object[] buffer;
		// Slot 0 is the reader and slot 1 the whole array; slots 2 and 4 stay empty for input
		// buffers.
		initStateFlags((buffer = new Object[6]));
		// The stream reads only offset..offset+length of the array, so several buffers can read
		// windows of the same cached file bytes.
		final ByteArrayInputStream in = new ByteArrayInputStream(data, offset, length);
		buffer[0] = new DataInputStream(in);
		buffer[1] = data;
		((int[]) buffer[3])[0] = length;
		((int[]) buffer[3])[1] = offset;
		((boolean[]) buffer[5])[0] = true;
		return buffer;
	}

	private static void initStateFlags(final Object[] buffer) {
		// Slot 3 holds the window {length, offset} and slot 5 the input flag.
		buffer[3] = new int[2];
		buffer[5] = new boolean[1];
	}

	public static final int getLength(final Object[] buffer) {
		// An input buffer reports its window length; an output buffer the bytes written so far.
		if (((boolean[]) buffer[5])[0]) {
			return ((int[]) buffer[3])[0];
		}
		return ((ByteArrayOutputStream) buffer[2]).size();
	}

	// The read helpers pass EOFException on unchecked and turn other read errors into a default value.
	public static final boolean readFlag(final Object[] buffer) {
		try {
			return ((DataInputStream) buffer[0]).readBoolean();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex2) {
			return false;
		}
	}

	public static final byte readByte(final Object[] buffer) {
		try {
			return ((DataInputStream) buffer[0]).readByte();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex2) {
			return 0;
		}
	}

	public static final int readUnsignedByte(final Object[] buffer) {
		try {
			return ((DataInputStream) buffer[0]).readUnsignedByte();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex2) {
			return 0;
		}
	}

	public static final short readShort(final Object[] buffer) {
		try {
			return ((DataInputStream) buffer[0]).readShort();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex2) {
			return 0;
		}
	}

	public static final int readInt(final Object[] buffer) {
		try {
			return ((DataInputStream) buffer[0]).readInt();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex2) {
			return 0;
		}
	}

	private static String readString(final Object[] buffer) {
		try {
			return ((DataInputStream) buffer[0]).readUTF();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex2) {
			// A read error other than end of stream gives null.
			return null;
		}
	}

	private static void writeByte(final Object[] buffer, final int value) {
		// Input buffers ignore writes; write errors are dropped.
		if (((boolean[]) buffer[5])[0]) {
			return;
		}
		try {
			((DataOutputStream) buffer[4]).writeByte(value);
		} catch (IOException ex) {
		}
	}

	private static void writeInt(final Object[] buffer, final int value) {
		if (((boolean[]) buffer[5])[0]) {
			return;
		}
		try {
			((DataOutputStream) buffer[4]).writeInt(value);
		} catch (IOException ex) {
		}
	}

	public static void setImage(Image[] images, Image image) {
		// The image must not be null, since isMutable is called on it.
		images[0] = image;
		if (image.isMutable()) {
			image.getGraphics();
		}
	}

	public static void setImageById(Image[] images, int id) {
		GameDisplay.setImage(images, GameDisplay.loadImage(id));
	}

	public static void initStageTimes(Widget widget) {
		// Ten entries, each set to -1.
		stageTimes = new int[10];
		for (int i = 0; i < stageTimes.length; ++i) {
			stageTimes[i] = -1;
		}
	}

	public static void buildResultPanel(Object[] resultFont, int elapsedTime, int score, boolean levelComplete) {
		// Builds the panel only when none exists, so repeated calls keep the first result until
		// events 4 or 27 clear it.
		if (resultPanel == null) {
			Object[] resultPanel = new Object[28];
			AnimationData.allocateStateArrays(resultPanel);
			GameDisplay.resultPanel = resultPanel;
			AnimationData.initTable(resultPanel, 1, 10, 1);
			AnimationData.setFonts(GameDisplay.resultPanel, resultFont, resultFont, resultFont);
			AnimationData.applyStyle(GameDisplay.resultPanel, 4);
			AnimationData.setHeader(GameDisplay.resultPanel, getText(50), null, 1);
			String timeStr;
			if (elapsedTime == -1) {
				timeStr = "-";
			} else {
				// For example, 125430 ms gives 2 minutes, 5 seconds and 43 hundredths, shown as
				// "2:5:43": seconds are not padded, hundredths below 10 get a leading zero, and -1
				// shows "-".
				final int minutes = elapsedTime / 60000;
				final int rest = elapsedTime - minutes * 60000;
				final int seconds = rest / 1000;
				final int hundredths = (rest - seconds * 1000) / 10;
				timeStr = new StringBuffer().append(minutes < 0 ? 0 : minutes).append(":").append(seconds < 0 ? 0 : seconds).append(":")
						.append(hundredths < 10 ? "0" : "").append(hundredths).toString();
			}
			// A completed level uses texts 114 and 115 with "ft" after the score; otherwise texts
			// 51 and 59.
			if (levelComplete) {
				AnimationData.setItem(GameDisplay.resultPanel, 3, 1, getText(114) + " " + timeStr, -1);
			} else {
				AnimationData.setItem(GameDisplay.resultPanel, 3, 1, getText(51) + " " + timeStr, -1);
			}
			if (!levelComplete) {
				AnimationData.setItem(GameDisplay.resultPanel, 4, 1, getText(59) + " " + score, -1);
			} else {
				AnimationData.setItem(GameDisplay.resultPanel, 4, 1, getText(115) + " " + score + "ft", -1);
			}
			// The extra row, text 118, is added only when clearedCount + 1 exceeds 2,
			// unlockedLevel is at most 2 and Widget.level is 2.
			if (GameScreen.clearedCount + 1 > 2 && GameScreen.unlockedLevel <= 2 && Widget.level == 2) {
				AnimationData.setItem(GameDisplay.resultPanel, 5, 1, getText(118), -1);
			}
			if (levelComplete) {
				// The layout height is three quarters of the screen for a completed level, the
				// screen height less 55 when the extra row is shown, and half the screen
				// otherwise.
				AnimationData.layout(GameDisplay.resultPanel, GameDisplay.instance.getWidth(), (GameDisplay.instance.getHeight() >> 1) + (GameDisplay.instance.getHeight() >> 2), false);
				return;
			}
			if (GameScreen.clearedCount + 1 > 2 && GameScreen.unlockedLevel <= 2 && Widget.level == 2) {
				AnimationData.layout(GameDisplay.resultPanel, GameDisplay.instance.getWidth(), GameDisplay.instance.getHeight() - 55, false);
				return;
			}
			AnimationData.layout(GameDisplay.resultPanel, GameDisplay.instance.getWidth(), GameDisplay.instance.getHeight() >> 1, false);
		}
	}

	public static boolean isLastFrame(AnimationData animationData) {
		// True from the frame before the duration's end onwards.
		if (animationData.getPosition() >= animationData.getDuration() - 1) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
        // The key codes are the digits 4, 7, 2, 8, 4, 8, 9 as returned by mapKey.
        GameDisplay.cheatKeys = new int[] { 52, 55, 50, 56, 52, 56, 57 };
        GameDisplay.gameMode = -1;
        GameDisplay.blocksEnabled = true;
        GameDisplay.tutorialTimeout = 6000;
        GameDisplay.frameLimit = 700;
        stayLimits = new int[] { 2000, 2000, 1500, 1500, 1500, 2000, 1500, 1500, 5000, 5000, 4000, 4000, 3000, 4000, 2000, 3000 };
        levelLengths = new int[] { 22000, 24000, 26000, 29000, 31000, 34000, 38000, 40000, 40000, 42500, 45000, 47500, 50000, 54500, 58900, 61000 };
        colorTable = new int[][] { { 43213, 9096447 }, { 16746550, 16180871 }, { 43213, 9096447 }, { 16746550, 16180871 }, { 43213, 9096447 }, { 16746550, 16180871 }, { 43213, 9096447 }, { 16746550, 16180871 }, { 8976598, 9096447 }, { 16746550, 16180871 }, { 8976598, 9096447 }, { 16746550, 16180871 }, { 8976598, 9096447 }, { 16746550, 16180871 }, { 8976598, 9096447 }, { 16746550, 16180871 } };
        tiltLimits = new int[] { 15, 20 };
        tiltSpans = new int[] { 30, 30 };
        damageSteps = new int[] { 2, 2, 3, 3, 4, 4, 4, 3, 3, 4, 4, 4, 5, 5, 5, 5 };
        coinValues = new int[] { 6, 5, 7, 6, 8, 7, 6, 4, 6, 6, 8, 7, 6, 7, 6, 9 };
        stageTable = new int[][] { { 10, 2, 0, 0, 2, 1, 1, 0, 0, 0 }, { 12, 1, 1, 0, 1, 0, 1, 0, 0, 0 }, { 9, 3, 1, 0, 2, 1, 0, 0, 0, 0 }, { 9, 2, 1, 0, 1, 1, 1, 0, 0, 0 }, { 7, 2, 1, 0, 1, 2, 1, 0, 0, 0 }, { 8, 1, 0, 0, 2, 1, 1, 0, 1, 1 }, { 9, 1, 1, 2, 0, 0, 0, 1, 1, 1 }, { 9, 1, 1, 1, 1, 2, 0, 2, 0, 1 }, { 9, 1, 1, 0, 2, 1, 1, 0, 0, 0 }, { 7, 1, 1, 0, 1, 2, 2, 0, 0, 0 }, { 6, 2, 1, 0, 1, 1, 1, 0, 0, 0 }, { 9, 1, 1, 0, 1, 1, 1, 0, 0, 0 }, { 9, 1, 1, 0, 1, 2, 1, 0, 0, 0 }, { 7, 2, 1, 2, 1, 0, 1, 1, 2, 1 }, { 7, 2, 1, 1, 1, 0, 0, 0, 1, 1 }, { 5, 2, 1, 2, 1, 1, 0, 0, 1, 2 } };
        windZones = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 2000, 1750, 12500, 2000 }, { 4000, 700, 22500, 850 }, { 2400, 1000, 19500, 850 }, { 7500, 1250, 8750, 1250 }, { 14000, 500, 0, 0 }, { 2400, 1000, 19500, 850 }, { 1000, 1000, 2500, 850 }, { 3000, 1000, 12500, 1050 }, { 7000, 1250, 22500, 950 }, { 15000, 1000, 33500, 1250 }, { 1000, 500, 34500, 550 }, { 16000, 1750, 42500, 550 }, { 4000, 1000, 8500, 850 }, { 52400, 1000, 16500, 1250 } };
        // Starts sorted from largest to smallest, with the zero time last where the player's row
        // begins.
        highScoreTimes = new String[] { "12:41:01", "10:26:11", "08:19:21", "07:15:01", "06:50:40", "06:07:41", "04:04:28", "02:02:54", "01:01:21", "00:00:00" };
        highScoreLabels = new String[] { getText(72), getText(73), getText(74), getText(75), getText(76), getText(77), getText(78), getText(79), getText(80), getText(81) };
        highScoreIds = new int[] { 72, 73, 74, 75, 76, 77, 78, 79, 80, 81 };
        rushDistances = new int[] { 900, 650, 700, 650 };
        calmDistances = new int[] { 15, 25, 50, 125 };
        GameDisplay.keyPressedFlag = false;
        GameDisplay.keyReleasedFlag = false;
        GameDisplay.keyRepeatedFlag = false;
        // An empty prefix makes resource names plain paths resolved by Class.getResourceAsStream
        // relative to this class.
        GameDisplay.resourcePrefix = "";
    }
}
