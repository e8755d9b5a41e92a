import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class AnimationData {

    private Object[][] frameSlots;

    private int cursorY2;
    private boolean translateActive;

    private static int[] offsetTable;
    private static int[] sizeTable;
    private static Object[][] spriteCache;
    private static int[] tileCache;
    private static int cursorIndex;
    private static int limitIndex;

    private static Vector frames = new Vector(96, 96);
    private static short[] frameRefCount = new short[96];
    private static int[] frameKey = new int[96];
    private static byte[] frameType = new byte[96];
    private static short[] frameWidth = new short[96];

    private static int[][] palettes;
    private static Vector animations;
    private static short[] componentUsage;

    private static Object currentFocusedItem;

    public static AnimationData baseStyle;
    public static AnimationData current;
    private static AnimationData menuItemStyle;
    private static AnimationData subMenuStyle;
    private static Object[] globalFonts;
    private static Object[] globalColors;
    private static Object[] animations_direction;

    // Encodes the raw pixel data of a resource as a PNG in memory, optionally mirrored, flipped and scaled (1024 = 1:1)
    private static Image[] buildFrameImages(int key, int type, int transform, int size, int alpha) {
        // Type 253 bypasses the pixel encoder and loads a stored image directly, so transform,
        // size and alpha are ignored for it.
        if (type == 253) {
            Image[] images = new Image[1];
            Resources.loadImage(images, key);
            return images;
        }
        byte[] data = Resources.LOAD_BBAR(key);
        // The first two data bytes hold the width, big-endian; the high byte keeps its sign, so
        // widths are only read correctly up to 32767.
        int width = data[0] << 8 | data[1] & 0xff;
        int[] palette = null;
        int alphaType;
        int headerSize;
        int height;
        // Any type other than 254 or 255 is a palette index and must be a valid index into
        // palettes; its data has a 10-byte header followed by one byte per pixel.
        if (type != 254 && type != 255) {
            headerSize = 10;
            height = (data.length - 10) / width;
            palette = palettes[type];
            alphaType = -1;
        } else {
            alphaType = type;
            headerSize = 2;
            int columnBytes = (data.length - 2) / width;
            // 254 stores three bytes per pixel with no alpha, 255 stores four; the height is
            // whatever whole rows fit after the 2-byte header.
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
            paletteChunksSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (alphaType == 254) {
            srcBytesPerPixel = 3;
        }
        // size is a 10-bit fixed-point scale where 1024 means 1:1; for example width 30 at size
        // 512 gives 15, and any result of 0 is raised to 1 so the image is never empty.
        int scaledWidth = width * size >> 10;
        int outWidth = scaledWidth > 0 ? scaledWidth : 1;
        int scaledHeight = height * size >> 10;
        int outHeight = scaledHeight > 0 ? scaledHeight : 1;
        // largest stored deflate block holding whole rows
        int blockMax = 65531 - 65531 % (outWidth * bytesPerPixel + 1);
        // The trailing outHeight counts one filter byte per row.
        int rawSize = outWidth * outHeight * bytesPerPixel + outHeight;
        int blockCount = (rawSize - 1) / blockMax + 1;
        // IDAT data is the raw rows, a 2-byte zlib header, a 4-byte Adler-32 and a 5-byte header
        // for every stored block.
        int idatLength = rawSize + 6 + blockCount * 5;
        // 57 covers the fixed chunks: 8 signature bytes, 25 for the header chunk, 12 of framing
        // around the IDAT data and 12 for the end chunk. Palette images add 3 bytes per entry plus
        // 25 bytes of framing for the palette chunk and the one-byte transparency chunk.
        byte[] png = new byte[idatLength + 57 + paletteChunksSize];
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[18] = (byte) (outWidth >> 8);
        png[19] = (byte) outWidth;
        png[22] = (byte) (outHeight >> 8);
        png[23] = (byte) outHeight;
        png[24] = 8;
        // Colour type 3 is indexed, 6 is RGBA; bit depth is 8 in both cases.
        png[25] = (byte) (alphaType == -1 ? 3 : 6);
        // The chunk CRC covers the 4 type bytes and the 13 data bytes, never the length field.
        int headerCrc = crc32(png, 12, 17);
        png[29] = (byte) (headerCrc >> 24);
        png[30] = (byte) (headerCrc >> 16);
        png[31] = (byte) (headerCrc >> 8);
        png[32] = (byte) headerCrc;
        int pos = 33;
        if (alphaType == -1) {
            int plteLength = palette.length * 3;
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
            // The CRC starts at the chunk type, which lies 4 bytes before the palette entries.
            int plteCrc = crc32(png, pos - plteLength - 4, plteLength + 4);
            png[pos++] = (byte) (plteCrc >> 24);
            png[pos++] = (byte) (plteCrc >>> 16);
            png[pos++] = (byte) (plteCrc >>> 8);
            png[pos++] = (byte) plteCrc;
            // tRNS chunk making palette index 0 transparent
            pos += 3;
            png[pos++] = 1;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            // This skips the transparency value, which stays 0 from the fresh array.
            pos++;
            int trnsCrc = crc32(png, pos - 5, 5);
            png[pos++] = (byte) (trnsCrc >> 24);
            png[pos++] = (byte) (trnsCrc >>> 16);
            png[pos++] = (byte) (trnsCrc >>> 8);
            png[pos++] = (byte) trnsCrc;
        }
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
        for (int block = 0; block < blockCount; block++) {
            // Only the last block gets the final-block flag; earlier flag bytes stay 0. Writing at
            // pos before the increment puts the flag in the block header byte.
            if (block == blockCount - 1) {
                png[pos] = 1;
                // When rawSize is an exact multiple of blockMax this still gives a full block
                // rather than 0.
                blockLength = (rawSize - 1) % blockMax + 1;
            }
            pos++;
            png[pos++] = (byte) blockLength;
            png[pos++] = (byte) (blockLength >> 8);
            // Stored deflate blocks carry the length and its one's complement, both little-endian,
            // unlike the big-endian PNG fields.
            int complement = blockLength ^ 0xffff;
            png[pos++] = (byte) complement;
            png[pos++] = (byte) (complement >> 8);
            // written counts both the filter byte and the pixel bytes, so a block stops exactly
            // after its last whole row.
            for (int written = 0; row < outHeight && written < blockLength; written += rowStride, row++) {
                written++;
                // The filter byte is skipped and left 0, meaning no filter, so the pixel bytes go
                // out unchanged.
                pos++;
                int srcRow = flip ? outHeight - row - 1 : row;
                if (size != 1024) {
                    // Nearest-neighbour scaling maps each output row back through the inverse
                    // scale; at size 512, output row 7 reads source row 14.
                    srcRow = (srcRow << 10) / size;
                }
                int rowStart = srcRow * (width * srcBytesPerPixel) + headerSize;
                // Unscaled indexed rows are copied as runs of bytes; reversing the source index
                // handles mirroring without a per-pixel division.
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
                                // Sources without alpha are written fully opaque.
                                pixelAlpha = -1;
                            }
                            png[alphaPos] = pixelAlpha;
                        }
                    }
                }
            }
            if (!copyChecksums) {
                int s2 = adler >>> 16;
                int s1 = adler & 0xffff;
                // The Adler-32 runs over exactly the bytes of this block, filter bytes included.
                // It is reduced modulo 65521 on every byte, so the sums never overflow.
                for (int p = pos - blockLength; p < pos; p++) {
                    s1 = (s1 + (png[p] & 0xff)) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
                adler = (s2 << 16) + s1;
            }
        }
        if (copyChecksums) {
            // Data bytes 2 to 9 hold the Adler-32 followed by the IDAT CRC, and are valid only for
            // the unmodified layout.
            png[pos++] = data[2];
            png[pos++] = data[3];
            png[pos++] = data[4];
            png[pos++] = data[5];
            png[pos++] = data[6];
            png[pos++] = data[7];
            png[pos++] = data[8];
            // The last byte is written without an increment, so the skip of 5 below covers that
            // byte plus the four zero bytes of the end chunk's length.
            png[pos] = data[9];
        } else {
            png[pos++] = (byte) (adler >> 24);
            png[pos++] = (byte) (adler >>> 16);
            png[pos++] = (byte) (adler >>> 8);
            png[pos++] = (byte) adler;
            int idatCrc = crc32(png, idatStart, pos - idatStart);
            png[pos++] = (byte) (idatCrc >> 24);
            png[pos++] = (byte) (idatCrc >>> 16);
            png[pos++] = (byte) (idatCrc >>> 8);
            png[pos] = (byte) idatCrc;
        }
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
        Resources.zoom(frames, Image.createImage(png, 0, png.length));
        return frames;
    }

    /**
     * This adds delta to the reference counts of every frame and component used by the non-shared
     * elements of data. Counts are clamped at 0 and never go negative.
     */
    private static void tickCounters(Object[] data, int delta) {
        if (data != null) {
            for (int i = ((Object[][]) data[5]).length - 1; i >= 0; --i) {
                if (!isShared(data, i)) {
                    int[][] styles = (int[][]) getElement(data, i)[0];
                    for (int j = styles.length - 1; j >= 0; --j) {
                        int[] style = styles[j];
                        switch (style[0]) {
                            case 1:
                                int ref = style[3];
                                int count = frameRefCount[ref] + delta;
                                if (count < 0)
                                    count = 0;
                                frameRefCount[ref] = (short) count;
                                break;
                            case 9:
                                int cidx = style[4];
                                componentUsage[cidx] += delta;
                                // When a component's use count reaches 0, its animation is
                                // released and its slot is cleared, so a later lookup returns
                                // null.
                                if (componentUsage[cidx] <= 0) {
                                    componentUsage[cidx] = 0;
                                    AnimationData item = getAnimation(cidx);
                                    if (item != null) {
                                        item.release();
                                        animations.setElementAt(null, cidx);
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
     * A key of -1 marks a free slot and matches regardless of type and transform. Other keys also
     * need the type (read unsigned) and the transform to match. The search runs backwards, so the
     * highest matching index wins.
     */
    private static int findCacheSlot(int key, int type, int transform) {
        for (int i = frames.size() - 1; i >= 0; --i) {
            if (frameKey[i] == key
                    && (key == -1 || (type == (frameType[i] & 0xFF) && transform == frameWidth[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is the standard CRC-32 as used by PNG. The table is built on first use, and the initial
     * value of -1 and the final inversion are both required for the result to match.
     */
    private static int crc32(byte[] data, int offset, int length) {
        if (tileCache == null) {
            tileCache = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                    // This store is repeated on every pass, but only the value after the eighth
                    // pass is kept.
                    tileCache[n] = c;
                }
            }
        }
        int crc = -1;
        for (int i = offset, l = offset + length; i < l; ++i) {
            crc = tileCache[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Only loaded frames with no references are dropped. Setting the key to -1 lets findCacheSlot
     * hand the slot out again.
     */
    private static void evictUnused() {
        for (int i = frames.size() - 1; i >= 0; --i) {
            if (frameRefCount[i] == 0 && getCachedFrames(i) != null) {
                frames.setElementAt(null, i);
                frameKey[i] = -1;
            }
        }
    }

    private static Image[] getCachedFrames(int index) {
        return (Image[]) frames.elementAt(index);
    }

    private static AnimationData getAnimation(int index) {
        return (AnimationData) animations.elementAt(index);
    }

    /**
     * This must run before initTable, which writes into these arrays. The int array needs to reach
     * index 49, and the flag array index 6.
     */
    public static void allocateStateArrays(Object[] data) {
        data[23] = new int[52];
        data[27] = new boolean[8];
        data[8] = new int[2];
        data[9] = new int[2];
    }

    public static void setStateArrays(Object[] fonts, Object[] colors, Object[] direction) {
        globalFonts = fonts;
        globalColors = colors;
        animations_direction = direction;
    }

    /**
     * This requires baseStyle and current to be non-null, because both are duplicated here. A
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
        data[10] = new int[capacity];
        for (int i = 0; i < capacity; ++i) {
            ((int[]) data[10])[i] = -1;
        }
        data[5] = new String[capacity];
        data[21] = new String[capacity][];
        data[16] = new int[capacity];
        data[15] = new int[capacity];
        data[6] = new AnimationData[capacity];
        menuItemStyle = baseStyle.duplicate();
        subMenuStyle = current.duplicate();
        ((int[]) data[23])[31] = capacity;
        ((int[]) data[23])[34] = 1;
        ((boolean[]) data[27])[6] = false;
        ((int[]) data[23])[49] = 1;
        // Only type 3 tables hold nested item data, which measureSize recurses into.
        if (type == 3) {
            data[3] = new Object[capacity][];
        }
        ((int[]) data[9])[0] = -1;
        ((int[]) data[9])[1] = -1;
        // Palettes are applied before the style and before the resource metrics are read.
        setPalettes(data, globalFonts, globalColors, animations_direction);
        applyStyle(data, 2);
        int itemHeight = Resources.getItemHeight();
        ((int[]) data[23])[23] = itemHeight;
        int scrollWidth = Resources.getScrollWidth();
        ((int[]) data[23])[24] = scrollWidth;
        int rowHeight = Resources.getRowHeight();
        ((int[]) data[23])[25] = rowHeight;
    }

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
        // This runs for every style, even one that matches no case, and the style number is still
        // recorded.
        if (((boolean[]) data[27])[1]) {
            ((int[]) data[23])[19] = 1;
            ((int[]) data[23])[20] = 1;
        } else {
            ((int[]) data[23])[19] = 3;
            ((int[]) data[23])[20] = 3;
        }
        ((int[]) data[23])[14] = style;
    }

    public static final void setHeader(Object[] data, String title, Image icon, int alignment) {
        ((boolean[]) data[27])[6] = title != null || icon != null;
        data[2] = title;
        ((int[]) data[23])[32] = alignment;
    }

    public static final void setItem(Object[] data, int index, int type, String text, int actionIcon) {
        // The old occupant of the slot is cleared first, so its menus are released and focus is
        // moved.
        if (((int[]) data[10])[index] != -1) {
            clearItem(data, index);
        }
        ((int[]) data[10])[index] = type;
        ((int[]) data[16])[index] = actionIcon;
        ((String[]) data[5])[index] = text;
    }

    public static final void setItemWithOptions(Object[] data, int index, String name, String[] paths, int defaultValue) {
        setItem(data, index, 5, name, defaultValue);
        // The option arrays are created on first use, sized to the table capacity in [31].
        if ((int[]) data[19] == null) {
            data[19] = new int[((int[]) data[23])[31]];
            data[20] = new int[((int[]) data[23])[31]];
        }
        ((int[]) data[19])[index] = 0;
        ((int[]) data[20])[index] = paths != null ? paths.length : 0;
        if ((String[][]) data[22] == null) {
            data[22] = new String[((int[]) data[23])[31]][];
        }
        ((String[][]) data[22])[index] = paths;
        if ((AnimationData[]) data[7] == null) {
            data[7] = new AnimationData[((int[]) data[23])[31]];
        }
    }

    public static final void setSubmenuItem(Object[] data, int index, String name, AnimationData menu, String[] paths, AnimationData menuStyle, int defaultValue) {
        setItemWithOptions(data, index, name, paths, defaultValue);
        ((int[]) data[20])[index] = Math.max(((int[]) data[20])[index], menuStyle != null ? menuStyle.getSequenceCount() : 0);
        ((AnimationData[]) data[6])[index] = menu;
        ((AnimationData[]) data[7])[index] = menuStyle;
    }

    private static void clearItem(Object[] data, int index) {
        if (((int[]) data[10])[index] != -1) {
            // When the focused item is removed, focus moves to the next focusable item. If that
            // search lands before the index, the previous one is taken instead.
            if (((int[]) data[23])[45] == index) {
                ((int[]) data[23])[45] = findNextFocusable(data, index);
                if (((int[]) data[23])[45] < index) {
                    ((int[]) data[23])[45] = findPrevFocusable(data, index);
                }
            }
        }
        if ((AnimationData[]) data[6] != null && ((AnimationData[]) data[6])[index] != null) {
            ((AnimationData[]) data[6])[index].release();
            ((AnimationData[]) data[6])[index] = null;
        }
        if ((AnimationData[]) data[7] != null && ((AnimationData[]) data[7])[index] != null) {
            ((AnimationData[]) data[7])[index].release();
            ((AnimationData[]) data[7])[index] = null;
        }
        ((String[]) data[5])[index] = null;
        ((String[][]) data[21])[index] = null;
        ((int[]) data[10])[index] = -1;
        if ((String[][]) data[22] != null) {
            ((String[][]) data[22])[index] = null;
        }
        if ((Object[][]) data[3] != null && ((Object[][]) data[3])[index] != null) {
            refreshAll(((Object[][]) data[3])[index]);
            ((Object[][]) data[3])[index] = null;
        }
    }

    public static final void setPalettes(Object[] data, Object[] focusTextPalette, Object[] textPalette, Object[] accentPalette) {
        if (focusTextPalette != null) {
            data[24] = focusTextPalette;
            int h = getLineHeight(focusTextPalette);
            ((int[]) data[23])[11] = h;
        }
        if (textPalette != null) {
            data[25] = textPalette;
            int h = getLineHeight(textPalette);
            ((int[]) data[23])[12] = h;
        }
        if (accentPalette != null) {
            data[26] = accentPalette;
            int h = getLineHeight(accentPalette);
            ((int[]) data[23])[13] = h;
        }
    }

    public static final int measureSize(Object[] data, int width) {
        // Layout is run with unbounded height so the measured size is never cut short.
        setSequence(data, width, Integer.MAX_VALUE, true);
        int contentHeight = 0;
        if (!((boolean[]) data[27])[2])
            contentHeight = Math.max(0, ((int[]) data[23])[38]);
        int rows;
        if (((int[]) data[23])[26] == 3) {
            if (((boolean[]) data[27])[1])
                width -= 8;
            int totalH = 0;
            // The border in [19] is counted twice, once for each side, and nested tables are
            // measured with that much less width.
            totalH += ((int[]) data[23])[19] << 1;
            int max2 = 0;
            for (int i = 0; i < ((int[]) data[23])[31]; ++i) {
                Object[] subItems = ((Object[][]) data[3])[i];
                if (subItems != null)
                    max2 = Math.max(max2, measureSize(subItems, width - totalH));
            }
            rows = Math.max(contentHeight, max2 + totalH);
        } else {
            int max2 = 0;
            for (int i = 0; i < ((int[]) data[23])[31]; ++i) {
                int height = ((int[]) data[11])[2 + (i << 2)];
                max2 = Math.max(max2, height);
            }
            rows = Math.max(contentHeight, ((int[]) data[23])[29] - (((int[]) data[23])[42] - max2));
        }
        if (((boolean[]) data[27])[1])
            rows += 8;
        return rows;
    }
}
