import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class AnimationData
{
	private Object[][] frames;
	private Object[] attributes;
	private int position;

	private static int counter;

	// shared arrays used for frame id -1
	private static int[] defaultIndices2;
	private static int[] columnWidths;
	private static Object[][] glyphCache;

	// default collision boxes for frames without any
	private static int[][] defaultKeys;
	// default graphics list for frames without any
	private static int[][] defaultValues;

	// scratch result of the image cache lookup: slot, extra value
	private static int[] hashIndex;

	// pending image requests, 5 ints each: slot, image, bank, ops, frame count
	private static int[] colOffsets;
	private static int cacheCursor;
	// read position in the pending image queue
	private static int depth;

	private static Vector imageCache = new Vector( 4*24, 4*24);		// image data
	private static short[] cacheFlags = new short[4*24];
	private static int[] cacheKeys = new int[4*24];		// image id per slot
	private static byte[] bytePool = new byte[4*24];			// image bank per slot
	private static short[] asciiOffsets = new short[4*24];		// frame count and ops per slot

	private static int[][] table;

	// component cache
	private static Vector components;
	private static short[] componentUsage;
	private static int[] instanceKeys;
	// placeholder that reserves a component slot while it is being parsed
	private static Object currentItem;

	public static AnimationData active;

	/**
	 * Parses an animation record into [lengths, offsets, frame refs, header ints, flags, frame
	 * data]. Id -1 gives shared default arrays. Returns null if the record cannot be read.
	 */
	private static Object[] parseFrame(int frameID, boolean currentFrame) {
		// A top-level load starts the pending-queue read position at 0 again.
		if (!currentFrame) {
			depth = 0;
		}

		Object[] result = null;
		try {
			// parsed logical data
			Object[] data2 = new Object[6];
			data2[3] = new int[6];
			data2[4] = new boolean[3];
			((int[]) data2[3])[4] = Integer.MAX_VALUE;
			((boolean[]) data2[4])[2] = true;

			if (frameID == -1) {
				if (glyphCache == null) {
					glyphCache = new Object[1][];
					Object[] pfd = new Object[4];
					initDefaults(pfd, true);
					glyphCache[0] = pfd;
				}

				data2[5] = glyphCache;
				data2[0] = columnWidths;
				data2[2] = defaultIndices2;
				data2[1] = defaultIndices2;
			}
			else {
				if (!currentFrame) {
					depth = 0;
				}

				Object[] pfd = DataReader.openRecord(frameID);
				int archFlags = DataReader.readVarInt(pfd);
				boolean frameFormat = (archFlags & 1) == 0;
				boolean offsetFormat = (archFlags & 2) == 0;

				int numFrames = DataReader.readVarInt(pfd);
				data2[0] = new int[numFrames];
				data2[1] = new int[numFrames];
				// Reference ids are stored only for multi-frame records, so data2[2] stays null
				// for a single frame.
				if (numFrames > 1) {
					data2[2] = new int[numFrames];
				}
				data2[5] = new Object[numFrames][];

				boolean loop = DataReader.readBoolean(pfd);
				((boolean[]) data2[4])[0] = loop;

				boolean reverse = DataReader.readBoolean(pfd);
				((boolean[]) data2[4])[1] = reverse;

				if (frameFormat) {
					((int[]) data2[3])[0] = DataReader.readByte(pfd);
					((int[]) data2[3])[1] = DataReader.readByte(pfd);
					((int[]) data2[3])[2] = DataReader.readVarInt(pfd);
					((int[]) data2[3])[3] = DataReader.readVarInt(pfd);
				}
				else {
					((int[]) data2[3])[0] = DataReader.readShort(pfd);
					((int[]) data2[3])[1] = DataReader.readShort(pfd);
					((int[]) data2[3])[2] = DataReader.readShort(pfd);
					((int[]) data2[3])[3] = DataReader.readShort(pfd);
				}

				((int[]) data2[3])[5] = DataReader.readVarInt(pfd);

				// frame references; shared frames get no data of their own
				for (int i = 0; i < numFrames; i++) {
					int val = DataReader.readVarInt(pfd);
					// Every reference value is read to keep the stream position, even when it is
					// not stored.
					if (numFrames > 1) {
						((int[]) data2[2])[i] = val;
					}
					// Only non-shared frames get their own data block; shared ones are linked to
					// their reference frame after all frames are read.
					if (!isShared(data2, i)) {
						Object[][] datax2 = (Object[][]) data2[5];
						Object[] pfd2 = new Object[4];
						initDefaults(pfd2, false);
						datax2[i] = pfd2;
					}
				}

				// frame lengths and offsets; a zero length means endless
				boolean valid = false;
				int offset = 0;
				for (int i = 0; i < numFrames; i++) {
					int len;
					if (offsetFormat) {
						len = DataReader.readVarInt(pfd);
					}
					else {
						len = DataReader.readShort(pfd) & 0xFFFF;
					}
					// A zero length turns into Integer.MAX_VALUE, so the frame never ends and the
					// total duration stays at its Integer.MAX_VALUE default.
					if (len == 0) {
						len = Integer.MAX_VALUE;
						valid = true;
					}
					((int[]) data2[0])[i] = len;
					((int[]) data2[1])[i] = offset;
					// Offsets that follow an endless frame overflow; only the total is skipped in
					// that case.
					offset += len;
				}
				// With no endless frame, the total duration is the last frame's offset plus its
				// length, e.g. lengths 4, 6, 5 give offsets 0, 4, 10 and a total of 15.
				if (!valid) {
					((int[]) data2[3])[4] = ((int[]) data2[1])[numFrames - 1] + ((int[]) data2[0])[numFrames - 1];
				}

				// This flag is read and discarded so the stream stays aligned for the per-frame
				// data.
				DataReader.readBoolean(pfd);

				for (int i = 0; i < numFrames; i++) {
					if (!isShared(data2, i)) {
						Object[] frameData2 = ((Object[][]) data2[5])[i];

						if (frameFormat) {
							((int[]) frameData2[3])[0] = DataReader.readVarInt(pfd);
							((int[]) frameData2[3])[1] = DataReader.readVarInt(pfd);
						}
						else {
							((int[]) frameData2[3])[0] = DataReader.readShort(pfd);
							((int[]) frameData2[3])[1] = DataReader.readShort(pfd);
						}

						// collision
						int valCount;
						if ((valCount = DataReader.readVarInt(pfd)) == 0) {
							// Frames without boxes share defaultKeys instead of a new array.
							frameData2[2] = defaultKeys;
						}
						else {
							frameData2[2] = new int[valCount][];
							for (int j = 0; j < valCount; j++) {
								int aabbType = DataReader.readVarInt(pfd);
								short x1;
								short y1;
								int x2;
								int y2;
								if (frameFormat) {
									x1 = DataReader.readByte(pfd);
									y1 = DataReader.readByte(pfd);
									x2 = DataReader.readVarInt(pfd);
									y2 = DataReader.readVarInt(pfd);
								}
								else {
									x1 = DataReader.readShort(pfd);
									y1 = DataReader.readShort(pfd);
									x2 = DataReader.readShort(pfd);
									y2 = DataReader.readShort(pfd);
								}

								((int[][]) frameData2[2])[j] = new int[] {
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
						// A zero count points the frame at the shared defaultValues list, which
						// must not be changed through it.
						if ((gfxCount = DataReader.readShort(pfd)) == 0) {
							frameData2[0] = defaultValues;
						}
						else {
							frameData2[0] = new int[gfxCount][];
						}
						for (int j = 0; j < gfxCount; j++) {
							int[] gfxData = null;
							int type = DataReader.readVarInt(pfd);
							if (type == 1) {
								// image
								gfxData = new int[5];
								if (frameFormat) {
									gfxData[1] = DataReader.readByte(pfd);
									gfxData[2] = DataReader.readByte(pfd);
								}
								else {
									gfxData[1] = DataReader.readShort(pfd);
									gfxData[2] = DataReader.readShort(pfd);
								}
								int val = DataReader.readVarInt(pfd);
								// The packed value holds the frame count minus one above the low 4
								// bits and the scale in the low 4 bits, e.g. 0x23 gives 3 frames
								// and scale 3.
								int len = (val >> 4) + 1;
								int scale = val & 0xF;
								int img = DataReader.readInt(pfd);
								int bank = DataReader.readVarInt(pfd);

								// Image entries always take 0 as their extra value.
								hashIndex[1] = 0;
								int ops = 0;
								if (bank != 253) {
									ops = scale;
								}
								// Cache key packs the frame count minus one above the low 8 bits
								// and the scale ops below, e.g. 3 frames with scale 2 give (2 <<
								// 8) | 2 = 514. Bank 253 always keys with ops 0.
								int imgKey = (len - 1) << 8 | ops;

								// attempt to find the image if already loaded
								int cacheIndex;
								// An image that is already cached with the same id, bank and key
								// reuses its slot; otherwise the first empty slot is used, and
								// only when none is free does the cache grow.
								if ((cacheIndex = findCacheSlot(img, bank, imgKey)) == -1) {
									// find an available slot
									int newSlot;
									if ((newSlot = findCacheSlot(-1, 0, 0)) == -1) {
										// no slot found, expand the cache
										if ((newSlot = imageCache.size()) == cacheKeys.length) {
											int[] tmp = new int[newSlot << 1];
											byte[] tmpBank = new byte[newSlot << 1];
											short[] tmpFlags = new short[newSlot << 1];
											short[] tmpKeys = new short[newSlot << 1];

											System.arraycopy(cacheKeys, 0, tmp, 0, newSlot);
											System.arraycopy(bytePool, 0, tmpBank, 0, newSlot);
											System.arraycopy(cacheFlags, 0, tmpFlags, 0, newSlot);
											System.arraycopy(asciiOffsets, 0, tmpKeys, 0, newSlot);

											cacheKeys = tmp;
											bytePool = tmpBank;
											cacheFlags = tmpFlags;
											asciiOffsets = tmpKeys;
										}
										cacheFlags[newSlot] = 0;
									}

									// fill the cache slot with the image info
									cacheKeys[newSlot] = img;
									bytePool[newSlot] = (byte) bank;
									asciiOffsets[newSlot] = (short) imgKey;

									// make sure there is an element for newSlot
									if (newSlot == imageCache.size()) {
										imageCache.addElement(null);
									}

									// When currentFrame is true the images are built now;
									// otherwise the request is queued and built later by
									// advanceQueue, one per call.
									if (currentFrame) {
										// load the images now
										Image[] images = buildImages(img, bank, ops, len << 10, -1);
										imageCache.setElementAt(images, newSlot);
									}
									else {
										// queue the request, kept sorted by image id
										if (colOffsets == null) {
											colOffsets = new int[480];
										}

										int pos;
										// The queue holds cacheCursor records of 5 ints each, so
										// it is full when cacheCursor * 5 reaches its length; it
										// then doubles, e.g. 480 ints (96 requests) grow to 960.
										if ((pos = cacheCursor * 5) == colOffsets.length) {
											int[] tmp2 = new int[colOffsets.length << 1];
											System.arraycopy(colOffsets, 0, tmp2, 0, pos);
											colOffsets = tmp2;
										}

										colOffsets[pos] = newSlot;
										colOffsets[pos + 1] = img;
										colOffsets[pos + 2] = bank;
										colOffsets[pos + 3] = ops;
										colOffsets[pos + 4] = len;
										cacheCursor++;

										// Insertion step of an insertion sort: the new 5-int
										// record moves back one record at a time while its image
										// id is smaller than the one before, so the queue stays
										// ordered by image id. Records with equal ids keep arrival
										// order.
										for (; pos > 0 && colOffsets[pos + 1] < colOffsets[pos + 1 - 5]; pos -= 5) {
											int pos2 = pos;
											int pos3 = pos - 5;
											for (int n = 5; --n >= 0;) {
												int temp = colOffsets[pos2];
												colOffsets[pos2] = colOffsets[pos3];
												colOffsets[pos3] = temp;
												pos2++;
												pos3++;
											}
										}
									}
									hashIndex[0] = newSlot;
								}
								else {
									hashIndex[0] = cacheIndex;
								}

								gfxData[3] = hashIndex[0];
								gfxData[4] = hashIndex[1];
							}
							else if (type == 9) {
								// component
								gfxData = new int[5];
								if (frameFormat) {
									gfxData[1] = DataReader.readByte(pfd);
									gfxData[2] = DataReader.readByte(pfd);
								}
								else {
									gfxData[1] = DataReader.readShort(pfd);
									gfxData[2] = DataReader.readShort(pfd);
								}

								DataReader.readVarInt(pfd);
								int key = DataReader.readInt(pfd);

								if (instanceKeys == null) {
									instanceKeys = new int[96];
									componentUsage = new short[96];
									components = new Vector(96);
								}

								// attempt to find the component if already loaded
								int size = components.size();
								AnimationData resource = null;
								for (int n = 0; n < size; n++) {
									// A component key that is already loaded is copied from the
									// cached original instead of being parsed again.
									if (key == instanceKeys[n] && components.elementAt(n) != null) {
										AnimationData original = getComponent(n);
										resource = new AnimationData(cloneData(original.attributes));
										break;
									}
								}

								// find a free slot for the component
								int freeSlot;
								// Finds the first null component slot, or size when every slot is
								// taken.
								for (freeSlot = 0; freeSlot < size && components.elementAt(freeSlot) != null; freeSlot++) {}

								// expand the cache
								if (freeSlot >= instanceKeys.length) {
									int length = instanceKeys.length;
									int newLength = length << 1;
									short[] tmpInfo = new short[newLength];
									int[] tmpData = new int[newLength];
									System.arraycopy(componentUsage, 0, tmpInfo, 0, length);
									System.arraycopy(instanceKeys, 0, tmpData, 0, length);
									componentUsage = tmpInfo;
									instanceKeys = tmpData;
								}

								if (freeSlot == size) {
									components.addElement(null);
								}

								if (currentItem == null) {
									currentItem = new Object();
								}

								// The placeholder holds the slot during the nested parse, so a
								// component parsed inside it cannot claim the same slot.
								if (resource == null) {
									// reserve the slot while the component is parsed
									components.setElementAt(currentItem, freeSlot);
									resource = new AnimationData(parseFrame(key, currentFrame));
								}
								resource.setSequence(0, -2, false);

								// register the component
								components.setElementAt(resource, freeSlot);
								instanceKeys[freeSlot] = key;
								gfxData[4] = freeSlot;
							}
							else {
								// For other types the leading int goes into gfxData[1]. Types 6
								// and 8 read a counted list of pairs (6) or groups of 6 values (8)
								// from index 3 on, with the count in index 2.
								int value = DataReader.readInt(pfd);
								boolean variable = false;
								int arrLen = 2;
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
										int valCount2 = DataReader.readVarInt(pfd);
										(gfxData = new int[3 + valCount2 * arrLen])[2] = valCount2;
										int total = valCount2 * arrLen;
										for (int n = 0; n < total; n++) {
											gfxData[n + 3] = DataReader.readByte(pfd);
										}
									}
									else {
										gfxData[2] = DataReader.readByte(pfd);
										gfxData[3] = DataReader.readByte(pfd);
										// Type 4 reads all four values as bytes; other fixed types
										// read the last two as var ints.
										if (type == 4) {
											gfxData[4] = DataReader.readByte(pfd);
											gfxData[5] = DataReader.readByte(pfd);
										}
										else {
											gfxData[4] = DataReader.readVarInt(pfd);
											gfxData[5] = DataReader.readVarInt(pfd);
										}
									}
								}
								else {
									int total = 4;
									int start = 2;
									if (variable) {
										int valCount2 = DataReader.readVarInt(pfd);
										(gfxData = new int[3 + valCount2 * arrLen])[2] = valCount2;
										start = 3;
										total = valCount2 * arrLen;
									}
									for (int n = 0; n < total; n++) {
										gfxData[start + n] = DataReader.readShort(pfd);
									}
								}
								gfxData[1] = value;
							}
							gfxData[0] = type;
							((int[][]) frameData2[0])[j] = gfxData;
						}
					}
				}

				// link the shared frames to their reference frames
				if (numFrames > 1) {
					for (int i = 0; i < numFrames; i++) {
						int refFrame = ((int[]) data2[2])[i];
						if (isShared(data2, i)) {
							Object[][] datax2 = (Object[][]) data2[5];
							datax2[i] = datax2[refFrame];
						}
					}
				}
			}

			// parsed frame data
			result = data2;
		} catch (IOException ioe) {
			// a record that can't be read gives null
		}

		return result;
	}

	public static Object[] loadFrame( int frameID ) {
		return parseFrame(frameID, false);
	}

	public static Object[][] loadFrames( int[] frameIDs ) {
		Object[][] data = new Object[frameIDs.length][];
		for (int i = 0; i < frameIDs.length; i++) {
			data[i] = parseFrame(frameIDs[i], false);
		}
		return data;
	}

	public static Image loadImage( int img ) {
		return loadImages( img )[ 0 ];
	}

	private static Image[] loadImages( int imgID ) {
		Image[] ret = null;

		if( imgID != -1 ) {
			Object[] rec;

			if( DataReader.readType(rec = DataReader.openRecord(imgID)) == 6 ) {
				// plain image record
				try {
					int numFrames = (DataReader.readVarInt(rec) >> 4) + 1;
					ret = buildImages(DataReader.readInt(rec), DataReader.readVarInt(rec), 0, numFrames << 10, -1 );
				}
				catch (IOException ioe) {
					// a record that can't be read gives null
				}
			}
			else {
				// take the first image of the first frame of an animation
				Object[] data2 = parseFrame(imgID, true);
				Image[][] data = new Image[1][];
				Object[] frame = getRecord( data2, 0 );

				int imgCount = 0;
				int[][] gfx = (int[][]) frame[ 0 ];
				int gLen = gfx.length;
				for( int x = 0; x < gLen; x++ ) {
					int[] gData = gfx[ x ];
					if( gData[ 0 ] == 1 ) {
						// Only the first image of the frame is kept, because data has room for
						// one.
						if( imgCount < data.length ) {
							data[ imgCount ] = getCachedImages( gData[ 3 ] );
						}
						imgCount++;
					}
				}

				ret = data[0];

				// The animation was parsed only to get at its image, so its references are let go
				// once the image is taken.
				releaseImages( data2 );
			}
		}

		return ret;
	}

	public static int getPendingCount() {
		return cacheCursor;
	}

	/**
	 * Builds the next queued request, then empties the queue once every request has been handled.
	 * Must be called only while getPendingCount() is above zero.
	 */
	public static void advanceQueue() {
		int offset = depth * 5;
		int slot;

		// only build the images if the slot is still empty
		if( getCachedImages( slot = colOffsets[ offset++ ] ) == null ) {
			Image[] images = buildImages( colOffsets[ offset++ ], colOffsets[ offset++ ], colOffsets[ offset++ ], colOffsets[ offset ] << 10, -1 );
			imageCache.setElementAt( images, slot );
		}

		// clear the queue once every request has been handled
		if( ++depth == cacheCursor ) {
			colOffsets = null;
			depth = 0;
			cacheCursor = 0;
		}
	}
}
