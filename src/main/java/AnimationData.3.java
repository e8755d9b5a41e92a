import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData
{
	private Object[][] data;

	private int depth;

	private boolean clipped;

	private int flags;

	private static int globalState;

	private int state = defaultState;

	private int bound;

	private static int sequenceStack1[];
	private static int sequenceStack0[];

	private static int[] indexTable;

	private static Object[][] records;

	private static int[][] defaultKeys;

	private static int[][] defaultValues;

	private static int[] offsets;

	private static Object[] data_empty;

	private static int counter;

	private static byte[] asciiBytes = new byte[96];

	private static short[] asciiShorts = new short[96];

	private static Object[] cloneState(Object data[])
	{
		int j;
		Object d[] = new Object[6];
		d[0] = (int[]) data[0];
		d[1] = (int[]) data[1];
		d[2] = (int[]) data[2];
		// The metrics array is rebuilt rather than aliased, so changes to the copy's metrics never
		// reach the source; data[0], data[1] and data[2] stay aliased.
		d[3] = (int[]) new int[6];
		d[4] = (boolean[]) new boolean[3];
		((int[]) d[3])[5 - 1] = Integer.MAX_VALUE;
		((boolean[]) d[4])[3 - 1] = true;

		((boolean[]) d[4])[0] = ((boolean[]) data[4])[0];
		((int[]) d[3])[4] = ((int[]) data[3])[4];
		((boolean[]) d[4])[1] = ((boolean[]) data[4])[1];
		((int[]) d[3])[0] = ((int[]) data[3])[0];
		((int[]) d[3])[1] = ((int[]) data[3])[1];
		((int[]) d[3])[2] = ((int[]) data[3])[2];
		((int[]) d[3])[3] = ((int[]) data[3])[3];
		((int[]) d[3])[5] = ((int[]) data[3])[5];
		((boolean[]) d[4])[2] = ((boolean[]) data[4])[2];

		d[5] = new Object[j = ((Object[][]) data[5]).length][];
		for (int i = 0; i < j; i++)
		{
			if (!isShared(data, i))
			{
				((Object[][]) d[5])[i] = new Object[4];
				Object s[] = ((Object[][]) data[5])[i];
				Object t[] = ((Object[][]) d[5])[i];

				t[0] = (int[][]) s[0];
				t[1] = (Image[]) s[1];
				t[2] = (int[][]) s[2];

				// The two ints in t[3] are per-record state and get a fresh array; frame tables
				// and images stay shared with the source record.
				t[3] = (int[]) new int[2];
				((int[]) t[3])[0] = ((int[]) s[3])[0];
				((int[]) t[3])[1] = ((int[]) s[3])[1];

			}
		}
		// shared records point at the record they share
		if (j > 1)
			for (int i = 0; i < j; i++)
			{
				int m = ((int[]) data[2])[i];
				if (isShared(data, i))
					((Object[][]) d[5])[i] = ((Object[][]) d[5])[m];
			}

		return d;
	}

	private static int getAdvance(Object data[])
	{

		return ((int[]) data[3])[0];
	}

	private static int getTopPadding(Object data[])
	{

		return ((int[]) data[3])[1];
	}

	private static int getBottomPadding(Object data[])
	{
		return ((int[]) data[3])[2];

	}

	private static int getLeading(Object data[])
	{

		return ((int[]) data[3])[3];
	}

	private static int getDescent(Object data[])
	{

		return ((int[]) data[3])[4];
	}

	private static int getIndexAt(Object data[], int i)
	{
		return ((int[]) data[0])[i];
	}

	private static Object[] getRecord(Object data[], int i)
	{
		return ((Object[][]) data[5])[i];

	}

	private static boolean isShared(Object data[], int i)
	{
		// A record counts as shared only when there is more than one record and its slot in
		// data[2] is not 0xFF; a single record is never shared.
		return ((Object[][]) data[5]).length > 1 && ((int[]) data[2])[i] != 0xFF;
	}

	private static void releaseImages(Object data[])
	{
		int j = ((Object[][]) data[5]).length;
		Image img[];
		Object d[];
		while (--j >= 0)
			if ((img = (Image[]) (d = ((Object[][]) data[5])[j])[1]) != null)
				d[1] = null;
		tickCounters(data, -1);
	}

	private static void initDefaults(Object data[], boolean clearAll)
	{
		data[3] = new int[2];
		if (clearAll)
		{
			data[2] = (int[][]) defaultKeys;
			data[0] = (int[][]) defaultValues;
		}
	}

	public static Object[] obtainEmptyCache()
	{
		if (data_empty == null)
		{
			Object[] c;
			(c = data_empty = new Object[3])[2] = new int[1];
			((int[]) c[2])[0] = 0;
			Object[] b = (Object[]) new Object[2];
			initTables(b, 673);
			c[0] = b;
		}
		return data_empty;
	}

	public static final void appendIndices(Object data[], int a[])
	{
		int a2[];
		if (((int[]) data[1]) != null && ((int[]) data[1]).length != 0)
		{
			System.arraycopy(((int[]) data[1]), 0, a2 = new int[((int[]) data[1]).length + a.length], 0, ((int[]) data[1]).length);
			System.arraycopy(a, 0, a2, ((int[]) data[1]).length, a.length);
		}
		else
			a2 = a;
		data[1] = a2;
		((int[]) data[2])[0] = 0;
	}

	public static final void sortIndices(Object data[])
	{

		// Runs length/4 passes of a backward adjacent-swap scan; after a swap the index steps back
		// two so the moved value keeps sinking. Index 0 is never compared, and the result is not
		// guaranteed fully sorted for every input.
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
	 * Loads entries up to the given share of the pending list, resuming at the cursor in
	 * data[2][0]; for example 10 pending and 45 percent loads up to index 4. The list is sorted
	 * only when the cursor is at 0.
	 */
	public static final void preloadPercent(Object data[], int percent)
	{

		if (((int[]) data[1]) == null)
			return;
		else if (((int[]) data[2])[0] == 0)
			sortIndices(data);
		// Percent above 100 is clamped; a negative percent gives a limit at or below 0, so nothing
		// loads.
		for (int L = Math.min(100, percent) * ((int[]) data[1]).length / 100; ((int[]) data[2])[0] < L; ((int[]) data[2])[0]++)
			try
			{
				// Entries of -1 are placeholders and are skipped; a failing load is swallowed so
				// one bad entry does not stop the rest.
				if (((int[]) data[1])[((int[]) data[2])[0]] != -1)
					insertEntry(data, ((int[]) data[1])[((int[]) data[2])[0]]);
			}
			catch (Exception ex)
			{
			}
		// Once every pending entry has been walked the list is dropped, so later calls return at
		// once.
		if (((int[]) data[2])[0] >= ((int[]) data[1]).length)
			data[1] = null;
	}

	private static void insertEntry(Object data[], int seq)
	{
		if (seq == -1)
			return;
		if ((Object[]) data[0] == null)
		{
			Object b[] = (Object[]) new Object[2];
			initTables(b, 673);
			data[0] = b;
		}

		if (lookup((Object[]) data[0], seq) == null)
		{
			AnimationData aniData = new AnimationData(parseFrame(seq, true));

			Object b[] = (Object[]) data[0];

			// Guards against tables cleared by disposeCache; with zero buckets hashKey below would
			// divide by zero.
			if ((int[][]) b[0] == null || (Object[][]) b[1] == null)
			{
				b[0] = new int[0][];
				b[1] = new Object[0][];
			}
			int hash = hashKey(b, seq);
			int keyIndex = findSlot(b, hash, seq);
			// A key already present just has its frame replaced; buckets never hold the same key
			// twice.
			if (keyIndex != -1)// already in cache
				((Object[][]) b[1])[hash][keyIndex] = aniData;
			else if ((((int[][]) b[0])[hash]) == null)// not in cache and
			// bucket is empty
			{
				((int[][]) b[0])[hash] = (int[]) new int[1];
				((int[][]) b[0])[hash][0] = seq;
				((Object[][]) b[1])[hash] = (Object[]) new Object[1];
				((Object[][]) b[1])[hash][0] = aniData;
				return;
			}
			else
			// not in cache and bucket is non-empty
			{
				boolean added = false;
				for (int j = 0; j < ((int[][]) b[0])[hash].length; j++)
				{
					if (((int[][]) b[0])[hash][j] == seq)
					{
						((Object[][]) b[1])[hash][j] = aniData;
						added = true;
						break;
					}
				}
				if (!added)
				{
					// Buckets grow by one slot per new key, copying the key and value arrays in
					// step so index j matches in both.
					int newValues[] = new int[((int[][]) b[0])[hash].length + 1];
					Object newPointers[] = new Object[((Object[][]) b[1])[hash].length + 1];
					for (int j = 0; j < ((int[][]) b[0])[hash].length; j++)
					{
						newValues[j] = ((int[][]) b[0])[hash][j];
						newPointers[j] = ((Object[][]) b[1])[hash][j];
					}
					newValues[newValues.length - 1] = seq;
					newPointers[newPointers.length - 1] = aniData;
					((int[][]) b[0])[hash] = newValues;
					((Object[][]) b[1])[hash] = newPointers;
				}
			}
		}
	}

	public static final AnimationData getEntry(Object data[], int i)
	{
		if (i == -1)
			return null;
		AnimationData aniData = null;
		if ((aniData = (AnimationData) lookup((Object[]) data[0], i)) == null)
		{
			insertEntry(data, i);
			aniData = (AnimationData) lookup((Object[]) data[0], i);
		}
		return aniData;
	}

	public static final AnimationData acquireEntry(Object data[], int keyValue)
	{
		AnimationData frame;
		if ((frame = getEntry(data, keyValue)) != null)
		{
			int i = frame.getPosition();
			// Resets the cached frame to its own sequence while keeping its current position, so
			// callers get a frame in a known state without losing progress.
			frame.setSequence(frame.indexOfSequence(), 1, frame.clipped);
			frame.seekTo(i);
		}

		return frame;
	}

	public static final void disposeCache(Object data[])
	{

		Object a[] = (Object[]) data[0];
		int i = 0;
		int l;
		for (i = 0; i < ((int[][]) a[0]).length; i++)
		{
			if ((((Object[][]) a[1])[i]) != null)
				for (l = 0; l < ((Object[][]) a[1])[i].length; l++)
				{
					((AnimationData) ((Object[][]) a[1])[i][l]).release();
					((Object[][]) a[1])[i][l] = null;
				}
		}

		// After disposal data[0] is null, so getEntry with a valid key would fail in lookup until
		// the cache is rebuilt.
		a[0] = null;
		a[1] = null;
		data[0] = null;
		data[1] = null;
		data_empty = null;
	}

	private static void initTables(Object a[], int size)
	{
		a[0] = (int[][]) new int[size][];
		a[1] = (Object[][]) new Object[size][];
	}

	private static Object lookup(Object a[], int key)
	{
		if ((int[][]) a[0] == null || (Object[][]) a[1] == null)
		{
			a[0] = new int[0][];
			a[1] = new Object[0][];
		}
		int keyIndex = findSlot(a, hashKey(a, key), key);
		if (keyIndex < 0)
			return null;
		return ((Object[][]) a[1])[hashKey(a, key)][keyIndex];
	}

	private static int findSlot(Object a[], int slotIndex, int entry)
	{
		int b2 = -1;
		if ((((int[][]) a[0])[slotIndex]) != null)
		{
			for (int j = 0; j < ((int[][]) a[0])[slotIndex].length; j++)
			{
				if (((int[][]) a[0])[slotIndex][j] == entry)
				{
					b2 = j;
					break;
				}
			}
		}
		return b2;
	}

	private static int hashKey(Object a[], int key)
	{
		// scramble the key before picking the bucket
		int mixed = (((key - 1644122275) * -1644122275 - 1644122275) * -1644122275 - 1644122275 + key) * -1644122275
				- 1644122275;
		// Bucket index is the top 16 bits of the mixed value, reduced modulo the table length;
		// with the 673-slot tables built here every key lands in 0..672, and an empty table built
		// by lookup would divide by zero.
		return ((mixed ^ mixed >> 10) * -1644122275 - 1644122275 >>> 16) % ((int[][]) a[0]).length;
	}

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
			((int[]) data[8])[2] = (int) dis_font.readByte();
			((int[]) data[8])[3] = (int) dis_font.readByte();
			((int[]) data[8])[4] = (int) dis_font.readByte();
			int size = 1;
			// Glyph table size is the smallest power of two at least four thirds of the glyph
			// count, keeping it under 75 percent full; for 100 glyphs, 133 rounds up to 256. A
			// power of two lets probing mask with length-1.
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
			// Glyphs arrive in runs of consecutive character codes starting at beginIndex and are
			// stored from the end of the arrays toward index 0.
			while (numFontChars > 0)
			{
				int numRun = dis_font.read();
				char beginIndex = dis_font.readChar();
				while (numRun-- > 0)
				{
					numFontChars--;
					((byte[]) data[0])[numFontChars] = (byte) dis_font.readByte();
					((short[]) data[6])[numFontChars] = (short) dis_font.readShort();
					((byte[]) data[1])[numFontChars] = (byte) dis_font.readByte();
					((byte[]) data[2])[numFontChars] = (byte) dis_font.readByte();
					((byte[]) data[3])[numFontChars] = (byte) dis_font.readByte();

					short j = (short) numFontChars;
					char key = beginIndex;
					int keyIndex = hashChar(key);
					for (int i = 0; i < ((int[]) data[7]).length; i++)
					{
						if (((int[]) data[7])[keyIndex & ((int[]) data[7]).length - 1] == 0)
						{
							((int[]) data[7])[keyIndex & ((int[]) data[7]).length - 1] = key << 16 | j & 0xffff;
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
			data[4] = fnt;
			((int[]) data[8])[0] = fontCol;
			((int[]) data[8])[1] = font_shadowcol;
			((boolean[]) data[9])[0] = font_shadowcol != -1;
		}

	}

	private static int charIndex(Object data[], char ch)
	{
		int k;
		// Characters without a glyph draw as the space glyph; if space is missing too the result
		// is -1 and the array access fails.
		if ((k = findGlyph(data, ch)) == -1)
		{
			k = findGlyph(data, ' ');
		}
		return k;
	}

	public static final int measureWidth(Object data[], String string)
	{
		if (((Image) data[5]) != null)
		{
			int k = 0;
			for (int i1 = 0; i1 < string.length(); i1++)
			{
				int j2 = charIndex(data, string.charAt(i1));
				k += ((byte[]) data[1])[j2] + ((int[]) data[8])[2];
			}

			// A negative spacing was added after every character; subtracting it once removes the
			// trailing gap.
			if (((int[]) data[8])[2] < 0)
				k -= ((int[]) data[8])[2];
			return k;
		}
		else
			return ((Font) data[4]).stringWidth(string) + (((boolean[]) data[9])[0] ? 2 : 0);
	}

	private static int measureBuffer(Object data[], StringBuffer sb)
	{
		if (((Image) data[5]) != null)
		{
			int k = 0;
			for (int i1 = sb.length(); --i1 >= 0;)
			{
				int j2 = charIndex(data, sb.charAt(i1));
				k += ((byte[]) data[1])[j2] + ((int[]) data[8])[2];
			}

			if (((int[]) data[8])[2] < 0)
				k -= ((int[]) data[8])[2];
			return k;
		}
		else
			return ((Font) data[4]).stringWidth(sb.toString()) + (((boolean[]) data[9])[0] ? 2 : 0);

	}

	public static final int getLineHeight(Object data[])
	{
		if (((Image) data[5]) != null)
			return ((int[]) data[8])[3] + ((int[]) data[8])[4];
		else
			return ((Font) data[4]).getHeight() + (((boolean[]) data[9])[0] ? 2 : 0);
	}

	public static final void drawBuffer(Object data[], Graphics g,
			StringBuffer sb, int xx, int yy, int align)
	{
		if (((Image) data[5]) != null)
		{
			// Flag 1 centres and flag 8 right-aligns by shifting x by half or all of the measured
			// width; flags 16 and 32 move y from the top or bottom to the baseline.
			if ((align & (1 | 8)) != 0)
				xx -= ((align & 1) != 0) ? measureBuffer(data, sb) >> 1 : measureBuffer(data, sb);

			if ((align & 16) != 0)
				yy += ((int[]) data[8])[3];
			else if ((align & 32) != 0)
				yy -= ((int[]) data[8])[4];

			// Flag 2 set skips drawing for image fonts.
			if ((align & 2) == 0)
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				for (int charIndex, i = 0, len = sb.length(); i < len; i++)
				{
					char ch = sb.charAt(i);
					charIndex = charIndex(data, ch);
					byte advance = ((byte[]) data[1])[charIndex];
					if (ch != ' ')
					{
						// The x offset here is read as a signed byte, while drawString masks it
						// with 0xff, so offsets above 127 place glyphs differently in the two
						// methods.
						int cx = -((byte[]) data[0])[charIndex], cy = -((short[]) data[6])[charIndex] - ((byte[]) data[3])[charIndex];
						int ch1 = ((byte[]) data[3])[charIndex];
						int cw = ((byte[]) data[2])[charIndex];
						int clip2MaxX = clipX + clipWidth, clip2MaxY = clipY + clipHeight;
						int clip2MinX, clip2MinY, clip2Width, clip2Height;
						clip2MinX = Math.max(clipX, xx);
						clip2MinY = Math.max(clipY, yy - ch1);
						clip2Width = Math.max(clip2MinX, Math.min(clip2MaxX, xx + advance))
								- clip2MinX;
						clip2Height = Math.max(clip2MinY, Math.min(clip2MaxY, yy - ch1 + cw))
								- clip2MinY;
						// Clips to one glyph cell inside the caller's clip so that only this
						// glyph's part of the sheet shows; the original clip is restored after the
						// loop.
						g.setClip(clip2MinX, clip2MinY, clip2Width, clip2Height);
						g.drawImage((Image) data[5], xx + cx, yy + cy, 20);
					}
					xx += advance + ((int[]) data[8])[2];
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		else
		{
			// use default font
			g.setFont(((Font) data[4]));
			int col = g.getColor();
			// The shadow is drawn at four one-pixel offsets under the main text; the nudge toward
			// the anchor keeps the outline inside the measured box, which is why widths and
			// heights add 2.
			if (((boolean[]) data[9])[0])
			{
				if ((align & (4)) != 0)
					xx++;
				else if ((align & (8)) != 0)
					xx--;
				if ((align & (16)) != 0)
					yy++;
				else if ((align & (32)) != 0)
					yy--;
				g.setColor(((int[]) data[8])[1]);
				g.drawString(sb.toString(), xx, yy - 1, align);
				g.drawString(sb.toString(), xx - 1, yy, align);
				g.drawString(sb.toString(), xx + 1, yy, align);
				g.drawString(sb.toString(), xx, yy + 1, align);
			}
			g.setColor(((int[]) data[8])[0]);
			g.drawString(sb.toString(), xx, yy, align);
			// Restores the caller's colour.
			g.setColor(col);
		}

	}

	public static final void drawString(Object data[], Graphics g,
			String string, int xx, int yy, int align)
	{
		if (((Image) data[5]) != null)
		{
			if ((align & (1 | 8)) != 0)
			{
				xx -= ((align & 1) != 0) ? measureWidth(data, string) >> 1 : measureWidth(data, string);
			}
			if ((align & 16) != 0)
			{
				yy += ((int[]) data[8])[3];
			}
			else if ((align & 32) != 0)
			{
				yy -= ((int[]) data[8])[4];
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
						int ch1 = ((byte[]) data[3])[charIndex];
						int cw = ((byte[]) data[2])[charIndex];
						int clip2MaxX = clipX + clipWidth, clip2MaxY = clipY + clipHeight;
						int clip2MinX, clip2MinY, clip2Width, clip2Height;
						clip2MinX = Math.max(clipX, xx);
						clip2MinY = Math.max(clipY, yy - ch1);
						clip2Width = Math.max(clip2MinX, Math.min(clip2MaxX, xx + advance))
								- clip2MinX;
						clip2Height = Math.max(clip2MinY, Math.min(clip2MaxY, yy - ch1 + cw))
								- clip2MinY;
						g.setClip(clip2MinX, clip2MinY, clip2Width, clip2Height);
						g.drawImage((Image) data[5], xx + cx, yy + cy, 20);
					}
					xx += advance + ((int[]) data[8])[2];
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
					xx++;
				else if ((align & (8)) != 0)
					xx--;
				if ((align & (16)) != 0)
					yy++;
				else if ((align & (32)) != 0)
					yy--;
				g.setColor(((int[]) data[8])[1]);
				g.drawString(string, xx, yy - 1, align);
				g.drawString(string, xx - 1, yy, align);
				g.drawString(string, xx + 1, yy, align);
				g.drawString(string, xx, yy + 1, align);
			}
			g.setColor(((int[]) data[8])[0]);
			g.drawString(string, xx, yy, align);
			g.setColor(col);
		}
	}

	private static int findGlyph(Object data[], char ch)
	{
		int k = -1;

		int keyIndex = hashChar(ch);
		for (int i = 0, entry; i < ((int[]) data[7]).length; i++)
		{
			// An empty slot ends the probe chain, since insertion always fills the first free slot
			// along the same sequence.
			if ((entry = ((int[]) data[7])[keyIndex & ((int[]) data[7]).length - 1]) == 0)
				break;
			if (entry >>> 16 == ch)
			{
				k = entry & 0xFFFF;
				break;
			}
			keyIndex++;
		}
		return k;
	}

	private static int hashChar(char ch)
	{
		return (ch + 4660) * (ch + 17185);
	}

	private static int palettes[][];

	public static void loadPalettes()
	{
		Object on[] = XDataStream.open(4915202);
		palettes = (int[][]) new int[XDataStream.size(on) >> 2][];
		for (int i = 0; i < palettes.length; i++)
			try
			{
				Object son[] = XDataStream.open(XDataStream.readInt(on));
				palettes[i] = (int[]) new int[XDataStream.size(son) / 3];
				for (int j = 0; j < palettes[i].length; j++)
				{
					// Palette entries are 3-byte RGB made opaque; entry 0 is then set to 0, fully
					// transparent.
					palettes[i][j] = XDataStream.readByte(son) << 16 | XDataStream.readByte(son) << 8 | XDataStream.readByte(son) | 0xFF000000;
				}
				palettes[i][0] = 0;
			}
			catch (IOException e)
			{
			}
	}

	private static Vector components;

	private static Object charTable;

	public static AnimationData instance;

	public static int activeIndex;

}
