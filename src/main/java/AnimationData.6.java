public final class AnimationData {

	private Object[][] rows;

	private Object[] attributes;

	private int count;

	private int position;

	private static int[] colOffsets;

	private static int depth;

	private static short[] asciiOffsets = new short[96];

	private static AnimationData cachedSprite;

	private static AnimationData fallbackFocus;

	public static int drawDepth;

	public static int frameLimit;

	private static Object[] fontSet;

	private static Object[] palette;

	private static Object[] activeNode;

	public static final int measureExtent(Object[] item, int wantWidth, int wantHeight) {
		int totalHeight = 0;
		// The layout runs as a simulation, so item[2] and item[5] are kept and the real layout
		// later still finds its input strings.
		layout(item, wantWidth, wantHeight, true);
		if (((int[]) item[23])[26] == 3) {
			// segmented formatting, the tallest child determines the height
			if (((boolean[]) item[27])[1]) {
				// leave out the border
				wantWidth -= 8;
				wantHeight -= 8;
			}
			int longestChild = 0;
			totalHeight += ((int[]) item[23])[37];
			for (int child = 0; child < ((int[]) item[23])[31]; child++) {
				Object[] subTree;
				if ((subTree = ((Object[][]) item[3])[child]) != null) {
					// Each child gets the inner width less both horizontal insets and the height
					// below the title row.
					longestChild = Math.max(longestChild, measureExtent(subTree, wantWidth - (((int[]) item[23])[19] << 1), wantHeight - ((int[]) item[23])[37]));
				}
			}
			totalHeight += longestChild;
		} else {
			// normal formatting, only the visible part of the entries counts
			int dy = Math.min(((int[]) item[23])[43], ((int[]) item[23])[3]);
			if (((int[]) item[23])[26] == 1) {
				// round up to whole rows if any entry has text
				boolean allSet = false;
				for (int row = ((int[]) item[23])[31]; --row >= 0;) {
					allSet = (allSet || ((String[][]) item[21])[row] != null);
				}
				
				if (allSet) {
					int rowHeight = ((int[]) item[23])[12] + 1;
					// This rounds up to whole rows, for example a visible height of 25 with [12] =
					// 9 gives a row height of 10 and becomes 30.
					int rounded = dy / rowHeight * rowHeight;
					if (rounded < dy) {
						rounded += rowHeight;
					}
					dy = rounded;
				}
			} else if (((int[]) item[23])[26] == 0) {
				// vertical list, round down to whole lines
				dy = dy / ((int[]) item[23])[47] * ((int[]) item[23])[47];
			}
			
			// reduce the height by the unused entry area
			totalHeight += ((int[]) item[23])[30] - (((int[]) item[23])[43] - dy);
		}
		if (((boolean[]) item[27])[1]) {
			// add the border back
			totalHeight += 8;
		}
		return totalHeight;
	}

	public static final void layout(Object[] item, int wantWidth, int wantHeight, boolean simulate) {
		if (((boolean[]) item[27])[1]) {
			// leave out the border
			wantWidth -= 8;
			wantHeight -= 8;
		}

		((int[]) item[23])[29] = wantWidth;
		((int[]) item[23])[30] = wantHeight;

		if (((int[]) item[23])[26] == 3) {
			// remember whether more than one child segment is present
			int count = 0;
			// This counts every non-null slot in the array, not only the first [31] entries that
			// the loops below visit.
			for (int i = 0; i < ((Object[][]) item[3]).length; i++) {
				count += (((Object[][]) item[3])[i] != null) ? 1 : 0;
			}
			((boolean[]) item[27])[7] = (count > 1);
		}

		// inset border and inner width
		int insetBorderX = ((int[]) item[23])[19];
		((int[]) item[23])[40] = insetBorderX;

		int pixelShift = 0;
		pixelShift += ((int[]) item[23])[19] << 1;
		int wantWidth2 = wantWidth - pixelShift;
		((int[]) item[23])[42] = wantWidth2;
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
			int insetBorderY = Math.max(((int[]) item[23])[11], 0) + 4;
			((int[]) item[23])[37] = insetBorderY;
			int titleShift = 0;

			int width = ((boolean[]) item[27])[2]
					? ((int[]) item[23])[23]
					: ((int[]) item[23])[29];

			// a single title string becomes the only title line
			if ((String) item[2] != null) {
				// The single string is wrapped so that item[4] is the one path used for measuring.
				// When simulating, item[2] is kept, so the wrap is redone on every simulated call.
				item[4] = new String[] { (String) item[2] };
			}

			// widest title line
			int dx = 0;
			boolean use = false;
			if ((String[]) item[4] != null) {
				for (int i = 0; i < ((String[]) item[4]).length; i++) {
					dx = Math.max(dx, measureWidth((Object[]) item[24], ((String[]) item[4])[i]));
				}
				use = true;
				
				if (!simulate) {
					// Clearing item[2] after a real layout stops a later layout from replacing
					// title lines that were set in item[4].
					item[2] = null;
				}
			}
			if (use) {
				// The title width gets 6 pixels of padding and is capped so the padded width never
				// exceeds the available width. For example, a text width of 200 with a width of
				// 150 gives 150.
				int pixelShift2 = Math.min(dx, width - 6) + 6;
				((int[]) item[23])[38] = pixelShift2;
				titleShift += ((int[]) item[23])[38];
			} else {
				((int[]) item[23])[38] = 0;
			}
			((int[]) item[23])[36] = 0;
			if ((((int[]) item[23])[32] & 1) != 0) {
				// centred title
				((int[]) item[23])[36] = width - titleShift >> 1;
			} else if ((((int[]) item[23])[32] & 4) != 0) {
				// right aligned title
				((int[]) item[23])[36] = width - titleShift;
			}
		} else {
			((int[]) item[23])[37] = 0;
		}


		// top of the entry area and the space available below it
		int yItem = ((boolean[]) item[27])[6]
	            ? (((int[]) item[23])[37] + (((boolean[]) item[27])[2] ? ((int[]) item[23])[20] : 0))
                : ((int[]) item[23])[20];
		((int[]) item[23])[41] = yItem;
		int boundingBottom = ((int[]) item[23])[22] + ((int[]) item[23])[24] - ((int[]) item[23])[25];
		int lowestPoint = Math.min(((int[]) item[23])[30] - ((int[]) item[23])[41] - ((int[]) item[23])[20], boundingBottom - ((int[]) item[23])[41]);
		// This is the space left once drawDepth above and frameLimit below are reserved for scroll
		// markers. The second pass of the entry loop uses it.
		int lowestExtent = Math.min(((int[]) item[23])[30] - ((int[]) item[23])[20] - frameLimit, boundingBottom) - ((int[]) item[23])[41] - drawDepth;

		int maxWidth = 0; // maximum sprite width
		int maxHeight = 0; // maximum sprite height
		boolean flag_sprites = false;
		if (((int[]) item[23])[26] == 0) {
			// include entry sprites when calculating the maximum dimensions
			for (int i = 0; i < ((int[]) item[23])[31]; i++) {
				AnimationData seq = null;
				if ((seq = ((AnimationData[]) item[6])[i]) != null) {
					for (int j = 0; j < seq.getSequenceCount(); j++) {
						seq.setSequence(j, -2, true);
						maxWidth = Math.max(maxWidth, getBottomPadding(seq.attributes) + 6);
						maxHeight = Math.max(maxHeight, getLeading(seq.attributes) + 4);
					}
				}

				// icon entries also count towards the height
				flag_sprites = ((flag_sprites) || ((int[]) item[10])[i] == 5);
				if (((int[]) item[10])[i] == 5) {
					if ((seq = ((AnimationData[]) item[7])[i]) != null) {
						for (int j = 0; j < seq.getSequenceCount(); j++) {
							seq.setSequence(j, -2, true);
							maxHeight = Math.max(maxHeight, getLeading(seq.attributes) + 4);
						}
					}
				}
			}
		}

		// initialise dimensions
		item[11] = new int[((int[]) item[23])[31] << 2];
		item[14] = new int[((int[]) item[23])[31]];
		item[13] = new int[((int[]) item[23])[31]];
		if (((int[]) item[23])[26] == 1) {
			item[12] = new int[((int[]) item[23])[31]];
		}
		// These arrays exist only when some entry is an icon entry of type 5. The loop below
		// writes them only for such entries.
		if (flag_sprites) {
			item[18] = new int[((int[]) item[23])[31]];
			item[17] = new int[((int[]) item[23])[31]];
		}

		measure: {
			if (((int[]) item[23])[26] == 0) {
				// vertical spacing of the list entries
				int maxHeight2 = Math.max(maxHeight, ((int[]) item[23])[13] + 4);
				((int[]) item[23])[47] = maxHeight2;
				if ((Object[][]) item[1] != null) {
					// raise the vertical spacing if necessary
					for (int j = 0; j < ((int[]) item[23])[31]; j++) {
						if (((Object[][]) item[1])[j] != null) {
							maxHeight2 = Math.max(((int[]) item[23])[47], getLineHeight(((Object[][]) item[1])[j]) + 4);
							((int[]) item[23])[47] = maxHeight2;
						}
					}
				}
			} else if (((int[]) item[23])[26] == 3) {
				// bounds for the child segments
				if (!simulate) {
					((int[]) item[23])[41] = ((int[]) item[23])[37];
					((int[]) item[23])[43] = ((int[]) item[23])[30] - ((int[]) item[23])[37];

					final int xItem2 = ((int[]) item[23])[41];
					final int altItem = ((int[]) item[23])[29];
					final int sy0 = ((int[]) item[23])[43];
					int x_sprites = 0;
					int y_sprites = xItem2;
					int xItem3 = altItem;
					int yItem2 = sy0;
					// leave room for the border
					if (((boolean[]) item[27])[1]) {
						x_sprites += 4;
						y_sprites += 4;
					}

					for (int j = 0; j < ((int[]) item[23])[31]; j++) {
						Object[] subTree;
						if ((subTree = ((Object[][]) item[3])[j]) != null) {
							
							// apply the new bounds to the child
							int xSprites2 = x_sprites;
							int ySprites2 = y_sprites;
							((int[]) subTree[23])[21] = xSprites2;
							((int[]) subTree[23])[22] = ySprites2;
							((int[]) subTree[23])[23] = xItem3;
							((int[]) subTree[23])[24] = yItem2;
							((int[]) subTree[23])[25] = ((int[]) item[23])[25];
							
							// The child is laid out for real, so its strings are consumed as well.
							layout(subTree, ((int[]) item[23])[42], yItem2, false);
						}
					}
				}
				break measure;
			}

			// entry dimensions
			for (int j = 0; j < ((int[]) item[23])[31]; j++) {
				// font of the entry
				final Object[] setFontSet;
				final int lineHeight = getLineHeight(setFontSet = selectFontSet(item, j));

				int spritesWidth = 0;
				int spritesHeight = 0;
				if (((int[]) item[23])[26] == 0) {
					// list entries share the largest sprite size
					spritesWidth = maxWidth;
					spritesHeight = maxHeight;
				} else if (((AnimationData[]) item[6])[j] != null) {
					// size of the attached sprite
					AnimationData seq = ((AnimationData[]) item[6])[j];
					spritesWidth = getBottomPadding(seq.attributes) + 6;
					spritesHeight = getLeading(((AnimationData[]) item[6])[j].attributes);
				}

				((int[]) item[14])[j] = spritesWidth;

				// entry width
				int spritesWidth2 = 0;

				if (((int[]) item[10])[j] == 5) {
					// widest icon frame
					int iconWidth = 0;
					AnimationData seq;
					if ((seq = ((AnimationData[]) item[7])[j]) != null) {
						for (int k = 0; k < seq.getSequenceCount(); k++) {
							seq.setSequence(k, -2, true);
							iconWidth = Math.max(iconWidth, getBottomPadding(seq.attributes) + 6);
						}
					}
					((int[]) item[18])[j] = iconWidth;
					spritesWidth2 += iconWidth;

					// widest icon string
					int textWidth = 0;
					String[] strs;
					if ((strs = ((String[][]) item[22])[j]) != null) {
						for (int k = 0; k < strs.length; k++) {
							String str;
							if ((str = strs[k]) != null) {
								textWidth = Math.max(textWidth, measureWidth(setFontSet, str));
							}
						}
						textWidth += 6;
					}
					((int[]) item[17])[j] = textWidth;
					spritesWidth2 += textWidth;
				}

				// sprite width and the number of text rows it covers
				int j2 = 0;
				int spriteRows = 0;
				if (((int[]) item[23])[26] == 1) {
					if (((AnimationData[]) item[6])[j] != null) {
						AnimationData seq = ((AnimationData[]) item[6])[j];
						j2 = getBottomPadding(seq.attributes) + 6;
						int pixelShift2 = getLeading(((AnimationData[]) item[6])[j].attributes);
						// This is the ceiling of the sprite height in rows. For example, a height
						// of 25 with a row height of 10 covers 3 rows, and a height of 0 still
						// counts as 1 row.
						spriteRows = (pixelShift2 - 1) / (((int[]) item[23])[12] + 1) + 1;
					}
					((int[]) item[12])[j] = spriteRows;
				} else if (((int[]) item[23])[26] == 0) {
					spritesWidth2 += spritesWidth;
				}


				// text lines of the entry
				int height = spritesHeight;
				String[] arr = ((String[][]) item[21])[j];
				String string;
				if ((string = ((String[]) item[5])[j]) != null) {
					if (((int[]) item[23])[26] == 0) {
						arr = new String[] { string };
					} else {
						activeNode = ((int[]) item[23])[26] == 0 ? setFontSet : (Object[]) item[25];
						// The first spriteRows lines are split narrower by the sprite width j2.
						arr = splitLines(string, ((int[]) item[23])[42] - 6 - spritesWidth2, j2, spriteRows);
					}
				}
				if (arr != null) {
					int textWidth2 = 0;

					// widest text line, lines beside the sprite are shifted by its width
					Object[] font = (Object[]) item[25];
					if (((int[]) item[23])[26] == 0) {
						font = setFontSet;
					}
					for (int k = 0; k < arr.length; k++) {
						int textWidth = measureWidth(font, arr[k]);
						// Only lines beside the sprite are widened by j2, matching how they were
						// split.
						textWidth += (k < spriteRows) ? j2 : 0;
						textWidth2 = Math.max(textWidth2, textWidth);
					}

					// limit the text to the remaining horizontal space
					textWidth2 = Math.min(textWidth2, ((int[]) item[23])[42] - spritesWidth2 - 6);
					((int[]) item[13])[j] = textWidth2 + 6;
					spritesWidth2 += ((int[]) item[13])[j];

					// A list entry uses one line height plus 4. Other entries use [12] + 1 pixels
					// per line, for example 3 lines at [12] = 9 give 30.
					int lh = ((int[]) item[23])[26] == 0 ? lineHeight + 4 : (((int[]) item[23])[12] * arr.length) + arr.length;
					height = Math.max(height, lh);
					if (!simulate) {
						((String[]) item[5])[j] = null;
					}
					((String[][]) item[21])[j] = arr;
				} else if (((AnimationData[]) item[6])[j] == null) {
					height = 0;
				}

				if (((int[]) item[23])[26] == 1 && arr == null) {
					spritesWidth2 += spritesWidth;
				}
				if (!simulate && ((int[]) item[10])[j] == 5) {
					// In a real layout, icon entries stretch across the full inner width.
					spritesWidth2 = ((int[]) item[23])[42];
				}
				
				if (((int[]) item[23])[26] == 0) {
					if (height > 0) {
						// Every non-empty list entry gets the same spacing, so that scrolling by
						// whole lines lines up.
						height = ((int[]) item[23])[47];
					}
				}
				
				// store width and height of the entry
				((int[]) item[11])[(j << 2) + 2] = spritesWidth2;
				((int[]) item[11])[(j << 2) + 3] = height;
			}
			
			// horizontal alignment of the entries
			for (int j = 0; j < ((int[]) item[23])[31]; j++) {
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
				if (i != 0) {
					// entry area and scroll marker positions
					((int[]) item[23])[41] = yItem + drawDepth;
					((int[]) item[23])[43] = lowestExtent;
					((int[]) item[23])[4] = ((int[]) item[23])[29] >> 1;
					((int[]) item[23])[5] = ((int[]) item[23])[41] - drawDepth + (drawDepth >> 1);
					((int[]) item[23])[6] = ((int[]) item[23])[41] + ((int[]) item[23])[43] + (frameLimit >> 1);
				} else {
					((int[]) item[23])[43] = lowestPoint;
				}

				if (((int[]) item[23])[26] == 1) {
					((int[]) item[23])[41] = ((int[]) item[23])[41] + 2;
					((int[]) item[23])[43] = ((int[]) item[23])[43] - 4;
					if (!simulate) {
						// snap the entry area to whole rows if any entry has text
						boolean flag = false;
						for (int dr = ((int[]) item[23])[31]; --dr >= 0;) {
							flag = (flag || ((String[][]) item[21])[dr] != null);
						}
						if (flag) {
							// The leftover after whole rows is split evenly above and below. For
							// example, [43] = 47 with a row height of 10 moves the top down by 3
							// and trims the height to 40.
							int x_selection = ((int[]) item[23])[41] + (((int[]) item[23])[43] % (((int[]) item[23])[12] + 1) >> 1);
							((int[]) item[23])[41] = x_selection;
							x_selection = ((int[]) item[23])[43] / (((int[]) item[23])[12] + 1);
							((int[]) item[23])[43] = x_selection * (((int[]) item[23])[12] + 1);
						}
					}
				}

				// vertical positions and combined height of the entries
				int yHeiArray = 0;
				for (int j = 0; j < ((int[]) item[23])[31]; j++) {
					((int[]) item[11])[(j << 2) + 1] = yHeiArray;
					yHeiArray += ((int[]) item[11])[(j << 2) + 3];
					if (((int[]) item[23])[26] == 1) {
						if (yHeiArray != 0) {
							// In row mode every entry starts on a row boundary. For example, a
							// running height of 23 with a row height of 10 moves on to 30. A zero
							// height is left at 0.
							yHeiArray = ((yHeiArray - 1) / (((int[]) item[23])[12] + 1) + 1) * (((int[]) item[23])[12] + 1);
						}
					}
				}
				if (((int[]) item[23])[31] > 0) {
					((int[]) item[23])[3] = ((int[]) item[11])[(((int[]) item[23])[31] - 1 << 2) + 1] + ((int[]) item[11])[(((int[]) item[23])[31] - 1 << 2) + 3];
				}

				// repeat once if the entries overflow or scrolling is wanted
				boolean flag2 = false;
				if (i != 0) {
					flag2 = false;
				} else if (((int[]) item[23])[3] > ((int[]) item[23])[43]) {
					flag2 = true;
				} else if (((boolean[]) item[27])[4]) {
					if (((int[]) item[23])[26] == 0) {
						// Scroll markers are added even without overflow when at least 3 lines
						// still fit in the reduced area.
						flag2 = ((lowestExtent / ((int[]) item[23])[47]) >= 3) ? true : flag2;
					} else if (((int[]) item[23])[26] == 1) {
						flag2 = ((lowestExtent / (((int[]) item[23])[12] + 1)) >= 3) ? true : flag2;
					}
				}
				if (flag2) {
					continue;
				}
				break;
			}
		}

		// A simulation stops here, leaving the focus and selection untouched.
		if (simulate) {
			return;
		}

		if (((int[]) item[23])[26] == 0) {
			// [46] is the number of whole lines that fit in the entry area.
			int verticalShift = ((int[]) item[23])[43] / ((int[]) item[23])[47];
			((int[]) item[23])[46] = verticalShift;
			if (((int[]) item[23])[43] < ((int[]) item[23])[3]) {
				// centre the visible lines in the entry area
				int oy = ((int[]) item[23])[41];
				oy += (((int[]) item[23])[43] - (((int[]) item[23])[46] * ((int[]) item[23])[47])) >> 1;
				((int[]) item[23])[41] = oy;
			}
		}

		// A value of -1 means that nothing is focused, so the search starts again from the first
		// entry.
		if (((int[]) item[23])[45] == -1) {
			((int[]) item[23])[45] = 0;
		}
		((int[]) item[23])[45] = findNextFocusable(item, ((int[]) item[23])[45]);
		if (((int[]) item[23])[45] != -1) {
			((int[]) item[23])[45] = findPrevFocusable(item, ((int[]) item[23])[45]);
		}
		((int[]) item[23])[1] = 0;
		// Selection happens only when some entry can take focus.
		if (((int[]) item[23])[45] != -1) {
			selectEntry(item, ((int[]) item[23])[45]);
		}
	}

	public static final void layoutInBounds(Object[] item, int x, int y, int wantWidth, int wantHeight) {
		((int[]) item[23])[27] = 0;
		((int[]) item[23])[28] = 0;
		layout(item, wantWidth, wantHeight, false);
		((int[]) item[23])[27] = x;
		((int[]) item[23])[28] = y;
	}

	public static final void reset(Object[] item) {
		// Entries are cleared before the counters are reset. Both static sprites must be non-null
		// before this method is called.
		clearAll(item);

		((int[]) item[23])[0] = 0;
		((int[]) item[23])[35] = 2000;
		((int[]) item[23])[33] = 0;
		((int[]) item[23])[51] = 0;
		cachedSprite.setSequence(0, -1, true);
		fallbackFocus.setSequence(0, -1, true);
	}
}
