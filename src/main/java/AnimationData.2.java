import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
  private Object[][] rows;
  private Object[] attributes;

  private int count;
  private int flags;

  private static int unit;
  private int baseHeight = defaultBaseHeight;
  private int cycles;

  private static Hashtable cache;
  private static int[] defaultIndices;
  private static int[] previousIndices;
  private static int[][] indexTables;
  private static int[] extraIndices;
  private static int[] spareIndices;
  private static int cacheCursor;
  private static Vector pendingEntries = new Vector(96, 96);
  private static short[] pendingIds = new short[96];
  private static int[] pendingValues = new int[96];
  private static int[][] defaultKeys;
  public static int tickCount;

  public static final void runScript(Object[] anim, int tick) {
    if (((int[]) anim[15])[13] != 0) {
      GameMidlet.skipNextUpdate = true;
      if (((int[]) anim[15])[13] == 3) {
        if (((int[]) anim[15])[9] < ((int[]) anim[15])[8]) {
          // Load pending steps, spending at most about 50 ms per call
          long startTime = System.currentTimeMillis();
          int elapsed;
          do {
            if (((boolean[]) anim[17])[2]) {
              advanceQueue();
            } else {
              int index;
              // Steps are numbered in one sequence: first [10] frame steps, then [11] slot steps,
              // then one step per entry of anim[11]; [8] is their sum, as set in prepareSequence.
              if ((index = ((int[]) anim[15])[9]) < ((int[]) anim[15])[10]) {
                byte sprite = ((byte[]) anim[3])[((int[]) anim[15])[1]];
                LeftSlot.applyFrame((Object[]) anim[6], sprite, index);
              } else {
                int step;
                if ((step = index - ((int[]) anim[15])[10]) < ((int[]) anim[15])[11]) {
                  LeftSlot.applyStep((Object[]) anim[6], ((int[]) anim[15])[1], step);
                } else {
                  // For example, with [10]=2 and [11]=3, step index 7 gives sfxIndex 2, the third
                  // slot listed in anim[11].
                  int sfxIndex = step - ((int[]) anim[15])[11];
                  short effectSlot = ((short[]) anim[11])[sfxIndex];
                  try {
                    Object[] data = anim;
                    // readImages looks images up in this cache, so it must exist before any entry
                    // is parsed; advanceState drops it once the transition finishes.
                    if (cache == null) {
                      cache = new Hashtable();
                    }
                    short offset = ((short[]) data[9])[effectSlot];
                    // Parse a single entry from the packed resource data
                    DataInputStream dis;
                    // The first byte is the number of frame records that follow the header fields.
                    int units =
                        (dis =
                                new DataInputStream(
                                    new ByteArrayInputStream(
                                        (byte[]) data[2],
                                        offset,
                                        ((byte[]) data[2]).length - offset)))
                            .read();
                    Vector vec = new Vector();
                    Image[][] images = new Image[1][];
                    AnimationData[] transitions = new AnimationData[1];
                    int cursorSpeed = dis.read();
                    int resetTime = dis.read();
                    Object[] aData = new Object[28];
                    allocateStateArrays(aData);
                    LeftSlot.setSlotData((Object[]) data[6], effectSlot, aData, 0);
                    LeftSlot.setHeaderFields(aData, cursorSpeed, units, resetTime);
                    LeftSlot.setTiming(aData, dis.read());
                    int effect = dis.readInt();
                    String label = LeftSlot.loadString((Object[]) data[6], effectSlot, effect, -1);
                    readImages(dis, 1, images, transitions);
                    Image image = (images[0] == null) ? null : images[0][0];
                    AnimationData sub = transitions[0];
                    int spacing = dis.read();
                    // This only holds when sub is null, so the header label is set only when no
                    // imported image sequence was read.
                    if ((label != null || sub != null || image != null) && sub == null) {
                      LeftSlot.setLabel(effectSlot, aData, label, image, spacing);
                    }
                    byte srcLayer = dis.readByte();
                    int firstValue;
                    // A byte of 255 marks no value; only real values are recorded as (layer,
                    // value) pairs.
                    if ((firstValue = dis.read()) != 255) {
                      vec.addElement(new Integer(srcLayer));
                      vec.addElement(new Integer(firstValue));
                    }
                    LeftSlot.setLayer(aData, srcLayer, 0);
                    byte dstLayer = dis.readByte();
                    int secondValue;
                    if ((secondValue = dis.read()) != 255) {
                      vec.addElement(new Integer(dstLayer));
                      vec.addElement(new Integer(secondValue));
                    }
                    LeftSlot.setLayer(aData, dstLayer, 1);
                    for (int ti = 0; ti < units; ++ti) {
                      int kind;
                      switch (kind = dis.read()) {
                        case 0:
                          {
                            int val = dis.readInt();
                            String frameLabel =
                                LeftSlot.loadString((Object[]) data[6], effectSlot, val, ti);
                            readImages(dis, 3, images, transitions);
                            Image[] frameImages = images[0];
                            AnimationData frameSub = transitions[0];
                            int frameSpacing = readOptionalByte(dis);
                            LeftSlot.addFrame(
                                (Object[]) data[6],
                                effectSlot,
                                aData,
                                ti,
                                kind,
                                frameLabel,
                                frameSub,
                                frameImages,
                                frameSpacing);
                            break;
                          }
                        case 1:
                          {
                            int val = dis.readInt();
                            String frameLabel =
                                LeftSlot.loadString((Object[]) data[6], effectSlot, val, ti);
                            readImages(dis, 4, images, transitions);
                            AnimationData frameSub = transitions[0];
                            int optionCount;
                            String[] strings = new String[optionCount = dis.read()];
                            for (int i = 0; i < optionCount; ++i) {
                              int strVal = dis.readInt();
                              strings[i] =
                                  LeftSlot.loadString((Object[]) data[6], effectSlot, strVal, ti);
                            }
                            readImages(dis, optionCount, images, transitions);
                            AnimationData optionSub = transitions[0];
                            int frameSpacing = readOptionalByte(dis);
                            LeftSlot.addMultiFrame(
                                (Object[]) data[6],
                                effectSlot,
                                aData,
                                ti,
                                frameLabel,
                                frameSub,
                                strings,
                                optionSub,
                                frameSpacing);
                            break;
                          }
                        case 2:
                          {
                            // Records of kind 2 and 3 carry no data used here and are stepped over
                            // by their fixed sizes, 27 and 26 bytes.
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
                            int val = dis.readInt();
                            String frameLabel =
                                LeftSlot.loadString((Object[]) data[6], effectSlot, val, ti);
                            readImages(dis, 1, images, transitions);
                            Image[] frameImages = images[0];
                            AnimationData frameSub = transitions[0];
                            LeftSlot.addFrame(
                                (Object[]) data[6],
                                effectSlot,
                                aData,
                                ti,
                                1,
                                frameLabel,
                                frameSub,
                                frameImages,
                                -1);
                            break;
                          }
                        default:
                          break;
                      }
                    }
                    LeftSlot.setSlotData((Object[]) data[6], effectSlot, aData, 1);
                    LeftSlot.finishLoad((Object[]) data[6], aData);
                    setEntryIndex(aData, 0);
                    ((Object[][]) data[5])[effectSlot] = aData;
                    if (vec.size() > 0) {
                      // Pairs are stored flat as layer, value, layer, value; runScript reads them
                      // two at a time when matching flags[1].
                      short[] transitions2 = new short[vec.size()];
                      for (int i = 0; i < vec.size(); ++i) {
                        transitions2[i] = (short) ((Integer) vec.elementAt(i)).intValue();
                      }
                      ((short[][]) data[7])[effectSlot] = transitions2;
                    }
                  } catch (IOException ex) {
                  }
                }
              }
            }
            ++((int[]) anim[15])[9];
            // Progress index [9] advances even when an entry fails to parse, so a bad entry is
            // skipped rather than retried forever.
            elapsed = (int) (System.currentTimeMillis() - startTime);
          } while (((int[]) anim[15])[9] < ((int[]) anim[15])[8] && elapsed < 50);
          return;
        }
        int pending;
        // After the main steps, queued cache work ([2] set) reuses [9]/[8] as a second pass sized
        // by cacheCursor.
        if (!((boolean[]) anim[17])[2] && (pending = cacheCursor) > 0) {
          ((int[]) anim[15])[9] = 0;
          ((int[]) anim[15])[8] = pending;
          ((boolean[]) anim[17])[2] = true;
          return;
        }
        // Hold the finished state for 150 ms before moving on
        long currentTime = System.currentTimeMillis();
        // [3] marks the hold as started; the first call only records the time, and later calls
        // compare against it.
        if (!((boolean[]) anim[17])[3]) {
          ((boolean[]) anim[17])[3] = true;
          ((long[]) anim[16])[0] = currentTime;
        }
        int elapsed = (int) (currentTime - ((long[]) anim[16])[0]);
        boolean advance;
        // For example, a hold started at 1000 ms advances on the first call at or after 1150 ms.
        if (elapsed < 150) {
          advance = false;
        } else {
          ((boolean[]) anim[17])[3] = false;
          advance = true;
        }
        if (advance) {
          advanceState(anim);
        }
        return;
      }
    } else if (((int[]) anim[15])[1] != -1) {
      GameMidlet.skipNextUpdate = true;
      prepareSequence(anim);
      return;
    }

    // Normal idle path: resolve the current slot's option for this tick before checking the active
    // entry's flags.
    goToState(anim, LeftSlot.resolveOption((Object[]) anim[6], ((int[]) anim[15])[0], tick));
    if (anim[18] != null) {
      int[] flags = lookupPair((Object[]) anim[18], tick);
      byte[] targets = (byte[]) anim[4];
      int current = ((int[]) anim[15])[0];
      Object[] entry = (Object[]) anim[18];
      // The active entry's field 45 is saved per slot in anim[4] so advanceState can restore the
      // entry index on return.
      targets[current] = (byte) ((int[]) entry[23])[45];
      if (flags != null) {
        // flags[0]==1 jumps directly to state flags[1]; flags[0]==0 looks flags[1] up in this
        // slot's layer/value pairs.
        if (flags[0] == 1) {
          goToState(anim, flags[1]);
          return;
        }
        if (flags[0] == 0) {
          boolean browsed = false;
          short[] entries;
          if ((entries = ((short[][]) anim[7])[((int[]) anim[15])[0]]) != null) {
            int index = 0;
            while (index < entries.length) {
              short subIndex = entries[index++];
              short frame = entries[index++];
              // Every matching pair triggers goToState, so duplicate layers in the pair list cause
              // several transitions.
              if (subIndex == flags[1]) {
                goToState(anim, frame);
                browsed = true;
              }
            }
          }
          if (!browsed) {
            int option = flags[1];
            // With no matching pair, a kind-2 option steps back one level through goToState(-3).
            if (option != -1 && LeftSlot.slotKind(option) == 2) {
              goToState(anim, -3);
            }
          }
        }
      }
    }
  }

  public static final void drawObject(Object[] anim, Graphics g) {
    if (isAnimating(anim)) {
      LeftSlot.drawFrame((Object[]) anim[6], g, getProgress(anim));
      return;
    }
    LeftSlot.drawSlot((Object[]) anim[6], ((int[]) anim[15])[0], g);
    if (anim[18] != null) {
      LeftSlot.drawOverlay((Object[]) anim[6], ((int[]) anim[15])[0], g, (Object[]) anim[18]);
    }
  }

  public static final void setPosition(Object[] anim, int x, int y) {
    // Position changes are accepted only while idle (0) or finishing (5), not during loading or
    // transition.
    if (((int[]) anim[15])[13] != 0 && ((int[]) anim[15])[13] != 5) {
      return;
    }
    if (anim[18] != null) {
      setFrameOffset((Object[]) anim[18], x, y);
    }
    if (anim[6] != null) {
      LeftSlot.moveSlot((Object[]) anim[6], ((int[]) anim[15])[0], x, y);
    }
  }

  private static boolean isAnimating(Object[] anim) {
    // States 2 to 4 cover the transition; drawing then shows only the progress frame.
    return ((int[]) anim[15])[13] >= 2 && ((int[]) anim[15])[13] <= 4;
  }

  public static final void resetState(Object[] anim) {
    if (!isAnimating(anim)) {
      if (anim[18] != null) {
        ((int[]) ((Object[]) anim[18])[23])[0] = 0;
      }
      LeftSlot.clearSlot((Object[]) anim[6]);
    }
  }

  public static final void releaseResources(Object[] anim) {
    LeftSlot.releaseSlot((Object[]) anim[6]);
  }

  /**
   * Walks state forward from the current value, doing each case's work, until it reaches 3 with
   * steps pending ([8] > 0); state 5 returns straight to idle.
   */
  private static void advanceState(Object[] anim) {
    int state = ((int[]) anim[15])[13];
    do {
      switch (state) {
        case 1:
          if (((int[]) anim[15])[0] != -1) {
            byte targetLayer = ((byte[]) anim[3])[((int[]) anim[15])[1]];
            byte currentLayer;
            if ((currentLayer =
                    ((int[]) anim[15])[0] != -1
                        ? ((byte[]) anim[3])[((int[]) anim[15])[0]]
                        : (byte) -1)
                != -1) {
              // Leaving a layer group hides every other active layer and drops the parsed entries
              // of its slots, keeping the target layer.
              if (currentLayer != targetLayer && !LeftSlot.isSameGroup(currentLayer, targetLayer)) {
                int layer = ((boolean[]) anim[12]).length;
                while (--layer >= 0) {
                  if (((boolean[]) anim[12])[layer] && layer != targetLayer) {
                    LeftSlot.hideSlot((Object[]) anim[6], layer);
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
            LeftSlot.commitSlot((Object[]) anim[6], ((int[]) anim[15])[0]);
            anim[18] = null;
            anim[13] = null;
            anim[14] = null;
            LeftSlot.flushChanges();
          }
          break;
        case 4:
          {
            byte layer;
            if ((layer = ((byte[]) anim[3])[((int[]) anim[15])[1]]) != -1) {
              ((boolean[]) anim[12])[layer] = true;
            }
            cache = null;
            LeftSlot.setBusy((Object[]) anim[6], false);
            int prev = ((int[]) anim[15])[0];
            int next = ((int[]) anim[15])[1];
            ((int[]) anim[15])[0] = next;
            ((int[]) anim[15])[1] = -1;
            // The back-stack in anim[10] is cut back to the last occurrence of the new slot, so
            // returning to a slot does not grow the history.
            int i = ((int[]) anim[15])[7];
            while (--i >= 0) {
              if (((short[]) anim[10])[i] == ((int[]) anim[15])[0]) {
                ((int[]) anim[15])[7] = i;
                break;
              }
            }
            int j = ((int[]) anim[15])[0];
            if (isSlotUsable(anim, j)) {
              anim[18] = ((Object[][]) anim[5])[j];
              // [0] set means a forward jump, which starts the entry fresh; otherwise the saved
              // index from anim[4] is restored.
              if (((boolean[]) anim[17])[0]) {
                setEntryIndex((Object[]) anim[18], 0);
              } else {
                setEntryIndex((Object[]) anim[18], ((byte[]) anim[4])[((int[]) anim[15])[0]] & 0xFF);
              }
              LeftSlot.setSlotData((Object[]) anim[6], j, (Object[]) anim[18], 2);
              reset((Object[]) anim[18]);
              LeftSlot.setSlotData((Object[]) anim[6], j, (Object[]) anim[18], 3);
              boolean loop = LeftSlot.isLooping(j);
              ((boolean[]) anim[17])[1] = loop;
            } else if (j >= ((int[]) anim[15])[3]
                && j < ((int[]) anim[15])[3] + ((int[]) anim[15])[4]) {
              anim[13] = ((int[][]) anim[0])[j - ((int[]) anim[15])[3]];
              boolean loop = LeftSlot.isLooping(j);
              ((boolean[]) anim[17])[1] = loop;
            } else {
              setCurrentEntry(anim, j);
            }
            LeftSlot.swapSlot((Object[]) anim[6], prev, ((int[]) anim[15])[0], (Object[]) anim[18]);
            LeftSlot.resolveOption((Object[]) anim[6], ((int[]) anim[15])[0], 0);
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
      // Entering state 3 starts the loading pass from step 0 with the cache queue flag cleared.
      case 3:
        LeftSlot.setBusy((Object[]) anim[6], true);
        ((int[]) anim[15])[9] = 0;
        ((boolean[]) anim[17])[2] = false;
        LeftSlot.flushChanges();
        break;
      default:
        break;
    }
    ((int[]) anim[15])[13] = state;
  }

  /**
   * Remembers the current slot in [14], then follows chains of conditional slots, branching on
   * visibility, until the target is a normal slot.
   */
  private static void prepareSequence(Object[] anim) {
    ((int[]) anim[15])[14] = ((int[]) anim[15])[0];
    while (true) {
      int next = ((int[]) anim[15])[1];
      int first = ((int[]) anim[15])[3] + ((int[]) anim[15])[4];
      // Conditional slots occupy [3]+[4] up to that plus [6]; leaving that range ends the chain.
      if (!(next >= first && next < first + ((int[]) anim[15])[6])) {
        break;
      }
      ((int[]) anim[15])[0] = ((int[]) anim[15])[1];
      setCurrentEntry(anim, ((int[]) anim[15])[1]);
      if (LeftSlot.isVisible((Object[]) anim[6], ((int[]) anim[15])[1])) {
        goToState(anim, ((int[]) anim[14])[0]);
        continue;
      }
      goToState(anim, ((int[]) anim[14])[1]);
    }
    ((int[]) anim[15])[0] = ((int[]) anim[15])[14];
    ((int[]) anim[15])[10] = 0;
    byte targetLayer = ((byte[]) anim[3])[((int[]) anim[15])[1]];
    byte currentLayer = -1;
    if (((int[]) anim[15])[0] != -1) {
      currentLayer = ((byte[]) anim[3])[((int[]) anim[15])[0]];
    }
    // A layer change costs [10] extra steps when it crosses groups, and it loads every free,
    // unparsed slot on the target layer.
    if (targetLayer != -1 && targetLayer != currentLayer) {
      if (!LeftSlot.isSameGroup(targetLayer, currentLayer)) {
        ((int[]) anim[15])[10] = LeftSlot.lookupCost(targetLayer);
      }
      Vector stack = new Vector();
      for (int i = 0; i < ((byte[]) anim[3]).length; ++i) {
        if (((byte[]) anim[3])[i] == targetLayer
            && isSlotUsable(anim, i)
            && ((Object[][]) anim[5])[i] == null
            && LeftSlot.isFree(i)) {
          stack.addElement(new Short((short) i));
        }
      }
      int size = stack.size();
      anim[11] = new short[size];
      for (int i = 0; i < size; ++i) {
        ((short[]) anim[11])[i] = ((Short) stack.elementAt(i)).shortValue();
      }
    } else {
      int slot = ((int[]) anim[15])[1];
      if (isSlotUsable(anim, slot) && ((Object[][]) anim[5])[slot] == null) {
        anim[11] = new short[] {(short) slot};
      } else {
        anim[11] = new short[0];
      }
    }
    ((int[]) anim[15])[11] = LeftSlot.getSlotLength((Object[]) anim[6], ((int[]) anim[15])[1]);
    ((int[]) anim[15])[8] =
        ((int[]) anim[15])[10] + ((int[]) anim[15])[11] + ((short[]) anim[11]).length;
    ((int[]) anim[15])[12] = 75;
    advanceState(anim);
  }

  private static boolean isSlotUsable(Object[] anim, int slot) {
    // Only slots below [2] carry parseable entries; higher ids use tables instead.
    return slot < ((int[]) anim[15])[2];
  }

  private static void setCurrentEntry(Object[] anim, int entry) {
    // Tables in anim[1] are indexed relative to base [5].
    anim[14] = ((int[][]) anim[1])[entry - ((int[]) anim[15])[5]];
    ((boolean[]) anim[17])[1] = false;
  }

  /**
   * Reads count (key, type) pairs and always clears both outputs first; an image sequence is built
   * only if some key is not -1 and some type is 2 or 3.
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
        if ((image = (Object[]) cache.get(cacheKey)) == null) {
          // Frames are parsed once per key and shared through the cache until the transition ends.
          image = parseFrame(key, false);
          cache.put(cacheKey, image);
        }
        data[i] = image;
      }
      sub[0] = new AnimationData(data);
    }
  }

  private static void loadTable(Object[] anim, int entry) throws IOException {
    // A size byte of 0 keeps the shared default table rather than allocating an empty one.
    int[] data = defaultIndices;
    // Table offsets follow the [2] slot offsets in anim[9].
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

  private static int readOptionalByte(DataInputStream dis) throws IOException {
    int tmp;
    // 255 encodes -1; other bytes come back unsigned, 0 to 254.
    return ((tmp = dis.read()) == 255) ? -1 : tmp;
  }

  private static void goToState(Object[] anim, int state) {
    short previous = -1;
    if (((int[]) anim[15])[7] > 0) {
      previous = ((short[]) anim[10])[((int[]) anim[15])[7] - 1];
    }
    if (state != -1) {
      // -2 redirects to the first entry of the current table, if any; -3 pops the back-stack.
      if (state == -2) {
        if ((int[]) anim[13] != null && ((int[]) anim[13]).length > 0) {
          goToState(anim, ((int[]) anim[13])[0]);
          return;
        }
      } else {
        if (state == -3) {
          ((boolean[]) anim[17])[0] = false;
          ((int[]) anim[15])[1] = previous;
          --((int[]) anim[15])[7];
          return;
        }
        if (state >= 0) {
          short jump;
          if ((jump = ((short[]) anim[8])[state]) != -1) {
            ((boolean[]) anim[17])[0] = true;
            ((int[]) anim[15])[1] = jump;
            if (isSlotUsable(anim, ((int[]) anim[15])[0])) {
              ((byte[]) anim[4])[((int[]) anim[15])[0]] =
                  (byte) ((int[]) ((Object[]) anim[18])[23])[45];
            }
            // Jumping to the previous slot counts as going back, so the stack is popped instead of
            // pushed.
            if (previous == jump) {
              ((boolean[]) anim[17])[0] = false;
              --((int[]) anim[15])[7];
            } else if (((boolean[]) anim[17])[1]) {
              ((short[]) anim[10])[((int[]) anim[15])[7]++] = (short) ((int[]) anim[15])[0];
            }
          }
          LeftSlot.enterState((Object[]) anim[6], state);
        }
      }
    }
  }

  private static void clearEntry(Object[] anim, int slot) {
    // Entries are refreshed before being dropped so nothing keeps stale state.
    if (((Object[][]) anim[5])[slot] != null) {
      refreshAll(((Object[][]) anim[5])[slot]);
      ((Object[][]) anim[5])[slot] = null;
    }
  }

  public static final int getProgress(Object[] anim) {
    int progress = -1;
    // Outside state 3 the result is -1; the hold phase reports 100.
    if (((int[]) anim[15])[13] == 3) {
      if (((boolean[]) anim[17])[3]) {
        return 100;
      }
      int base = 100 - ((int[]) anim[15])[12];
      if (((boolean[]) anim[17])[2]) {
        // For example, with [12]=75, [9]=4 and [8]=8 in the queue pass: 25 + 4*75/8 = 62.
        progress = base + ((int[]) anim[15])[9] * ((int[]) anim[15])[12] / ((int[]) anim[15])[8];
      } else {
        // Main steps map onto 0..25; [8] is non-zero here because state 3 is entered only with
        // steps pending.
        progress = ((int[]) anim[15])[9] * base / ((int[]) anim[15])[8];
      }
    }
    return progress;
  }
}
