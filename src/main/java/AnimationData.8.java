import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Class holding animation data.
 */
public final class AnimationData {

    private Object[][] sequences;
    private Object[] attributes;
    private int frameIndex;
    private boolean looping;
    private int frameTimer;
    private static int globalTick;
    /**
     * This initializer reads an instance field through a null reference, so it throws
     * NullPointerException whenever an AnimationData object is constructed.
     */
    private int state = ( ( AnimationData )null ).defaultState;
    private static int[] glyphX;
    private static int[] glyphY;
    private static int[] glyphWidth;
    private static int[] glyphHeight;
    private static int glyphCount;
    private static int[] charCodes = new int[96];
    private static short[] charGlyphs = new short[96];
    private static Object[] fontSmall;
    private static Object[] fontMedium;
    private static Object[] fontLarge;

    // Font set used by splitLines
    private static Object[] activeFont;

    // Scratch buffers for fillPolygon
    private static int[] polyX;
    private static int[] edgeTop;
    private static int[] edgeBottom;
    private static int[] edgeX;
    private static int[] edgeSlope;
    private static int[] activeEdges;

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
        if( startColor == endColor ) {
            // Equal colours return early, which also avoids dividing by zero when height is 1.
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
                // The last band is made shorter so the fill never goes past the rectangle; a
                // height of 10 with steps of 4 gives bands of 4, 4 and 2.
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

        // splitLines reads the font from this static field and clears it afterwards, so wrapText
        // is not reentrant.
        activeFont = font;

        // Split text into lines that fit the specified width
        return splitLines( text, maxWidth, 0, 0 );
    }

    /**
     * Selects a font set for the specified item, or defaults to the main font
     * set
     *
     * @param data
     *            Menu data containing font information
     * @param id
     *            ID of the item to get the font for
     * @return The selected font set object, or the default font set if no
     *         specific font is assigned
     */
    private static Object[] selectFontSet( Object[] data, int id ) {

        // Check if the font array and specific font for the item exist
        // If not, return the default font set (index 26 in the object array)
        return ( ( ( ( Object[][] )data[1] ) == null ) || ( ( ( Object[][] )data[1] )[id] == null ) )
                        ? ( ( Object[] )data[26] )
                        : ( ( ( Object[][] )data[1] )[id] );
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
        int iconWidth = ( ( int[] )data[14] )[itemId];

        // In layout mode 1 the label starts at the item's edge
        if( ( ( ( int[] )data[23] )[26] == 1 ) && labelWidth > 0 ) {
            // In mode 1, a label with a width starts at x with no icon offset, since its rows may
            // wrap around the icon.
            iconWidth = 0;
        } else if( ( ( ( int[] )data[23] )[26] == 0 ) && ( itemId == ( ( int[] )data[23] )[45] ) ) {
            // Highlight currently focused item
            g.setColor( 0x01219B );
            g.fillRect( originX + ( ( int[] )data[23] )[40], y, ( ( int[] )data[23] )[42], h );
        }

        // Blinking items: data[0] holds phase durations, odd phases are hidden
        boolean hidden = false;
        int[] blinkPhases;
        if( ( ( ( int[][] )data[0] ) != null ) && ( ( blinkPhases = ( ( int[][] )data[0] )[itemId] ) != null ) ) {
            int period = 0;
            for( int k = 0; k < blinkPhases.length; k++ ) {
                period += blinkPhases[k];
            }
            // Slot 51 of data[23] is the blink clock; a phase array that adds up to 0 makes this
            // modulo throw ArithmeticException.
            int phaseTime = ( ( int[] )data[23] )[51] % period;
            int phaseEnd = 0;
            for( int k = 0; k < blinkPhases.length; k++ ) {
                phaseEnd += blinkPhases[k];
                if( phaseTime < phaseEnd ) {
                    // Even-indexed phases are visible and odd-indexed ones are hidden; with phases
                    // {300, 100} the item shows for 300 and hides for 100 of every 400 time units.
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
        drawItem( data, g, itemId, iconX, y, ( ( int[] )data[14] )[itemId], h );

        // Draw text label
        drawItemLabel( data, g, itemId, labelX, y, labelWidth, h );

        // Items of type 5 carry a state indicator with an optional caption
        if( ( ( int[] )data[10] )[itemId] == 5 ) {

            int labelW = ( ( int[] )data[17] )[itemId];
            int labelH = ( ( int[] )data[18] )[itemId];
            int horizontalOffset = 3;

            // Indicator sits at the right end by default
            int labelX2 = x + w - labelW - labelH;

            // Adjust indicator position for right-to-left layout
            if( ( ( ( int[] )data[23] )[44] & 0x04 ) != 0 ) {
                labelX2 = x;
            }

            // Current state of the indicator
            int currentFrame = ( ( int[] )data[19] )[itemId];

            // Draw animated graphical component
            if( ( ( AnimationData[] )data[7] )[itemId] != null ) {
                AnimationData gifAnim = ( ( AnimationData[] )data[7] )[itemId];

                // Set animation sequence if not already in correct state
                if( currentFrame != gifAnim.indexOfSequence() ) {
                    // The indicator animation's sequence index equals the item's state in
                    // data[19]; it is reset only when the state changes.
                    gifAnim.setSequence( currentFrame, -2, true );
                }

                // Draw the animation frame centered in its box
                gifAnim.paintAt( g,
                                labelX2 + getAdvance( gifAnim.attributes ) + ( labelH - getBottomPadding( gifAnim.attributes ) >> 1 ),
                                y + getTopPadding( gifAnim.attributes ) + ( h - getLeading( gifAnim.attributes ) >> 1 ) );

            }

            // Draw text component if present
            if( ( ( String[][] )data[22] )[itemId] != null ) {
                // Get appropriate font for the item
                Object[] itemFont = selectFontSet( data, itemId );

                // Calculate text dimensions
                int fontHeight = getLineHeight( itemFont );
                int textY = y + ( h - fontHeight >> 1 );

                // Get and draw the text string
                String textString = ( ( String[][] )data[22] )[itemId][currentFrame];
                // data[22] holds one caption per state; a null entry for the current state draws
                // no caption.
                if( textString != null ) {
                    drawString( itemFont, g, textString, labelX2 + labelH + horizontalOffset, textY, 20 );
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
    private static void drawItem( Object[] data, Graphics g, int itemId, int x, int y, int w, int h ) {

        boolean isHeaderItem = ( itemId == -2 );
        int savedClipX = 0, savedClipY = 0, savedClipW = 0, savedClipH = 0;

        if( isHeaderItem ) {
            // Save current clipping region for later restoration
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipW = g.getClipWidth();
            savedClipH = g.getClipHeight();

            // Clip to the whole screen
            g.setClip( 0, 0, leftSlot.getScreenWidth(), leftSlot.getScreenHeight() );
        }

        // Determine highlight state based on item properties
        int highlightState = 0;

        // Header items and layout mode 1 use no highlighting
        if( !isHeaderItem && ( ( ( int[] )data[23] )[26] != 1 ) ) {
            // A nonzero key code takes precedence over focus and chooses sequence 2.
            if( ( ( ( int[] )data[15] )[itemId] != 0 ) )
                highlightState = 2;
            else
                // Check if this is the focused item
                highlightState = ( ( ( int[] )data[23] )[45] == itemId ) ? 1 : 0;

            // Type 5 items in state 0 have their own look
            if( ( ( ( int[] )data[10] )[itemId] == 5 ) && ( ( ( int[] )data[19] )[itemId] == 0 ) ) {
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
            int animX = x + ( w - getBottomPadding( anim.attributes ) >> 1 );

            // Calculate vertical position
            if( !isHeaderItem && ( ( ( int[] )data[23] )[26] != 0 ) ) {

                // Get container for label texts
                String[][] labels = ( ( String[][] )data[21] );

                // Center on the label rows beside the icon, if the label has more rows
                if( ( labels[itemId] != null ) && ( labels[itemId].length > ( ( int[] )data[12] )[itemId] ) ) {

                    int lineHeight = ( ( int[] )data[23] )[12];

                    // The rows beside the icon are each lineHeight + 1 high without a gap after
                    // the last one; 2 rows of 10 pixels give 21.
                    int rowsHeight = ( ( int[] )data[12] )[itemId] * ( lineHeight + 1 ) - 1;

                    // An icon taller than the rows adds one pixel so the halved difference rounds
                    // the same way as with the row spacing.
                    if( getLeading( anim.attributes ) > rowsHeight ) {
                        rowsHeight++ ;
                    }

                    y += ( rowsHeight - getLeading( anim.attributes ) >> 1 );
                }
            } else {
                // Centered-vertically
                y += ( h - getLeading( anim.attributes ) >> 1 );
            }

            // Draw current frame
            anim.paintAt( g, animX + getAdvance( anim.attributes ), y + getTopPadding( anim.attributes ) );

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
        int fontBottomPadding = ( ( int[] )data[23] )[12];
        Object[] labelFont = ( Object[] )data[25];

        if( itemId == -2 ) {
            // Special font for title item
            fontBottomPadding = ( ( int[] )data[23] )[11];
            labelFont = ( Object[] )data[24];
        } else if( ( ( int[] )data[23] )[26] == 0 ) {
            // Item-specific font or default font
            labelFont = selectFontSet( data, itemId );
            // In layout mode 0 the row height comes from the item's own font, not from slot 12 of
            // data[23].
            fontBottomPadding = getLineHeight( labelFont );
        }

        // Multi-row text rendering in layout mode 1
        if( ( itemId != -2 ) && ( ( ( int[] )data[23] )[26] == 1 ) ) {

            // Rows are one pixel apart, matching the (lineHeight + 1) spacing used to centre the
            // icon in drawItem.
            int rowStep = fontBottomPadding + 1;

            int currentY = y;

            // Get clipping bounds
            int clipY = g.getClipY();
            int clipH = g.getClipHeight();

            int firstVisibleIndex = 0;

            if( currentY < clipY ) {
                int offscreenPixels = clipY - currentY;
                // Rows fully above the clip are skipped; with a 12-pixel step and the clip 30
                // pixels lower, drawing starts at row 2.
                firstVisibleIndex = offscreenPixels / rowStep;
            }

            int remainingPixels = clipY + clipH - ( currentY + firstVisibleIndex * rowStep );

            // The count is rounded up so a row that is only partly visible at the bottom is still
            // drawn; for instance, 25 remaining pixels with a 12-pixel step gives 3 rows.
            int lastVisibleIndex = firstVisibleIndex
                            + ( remainingPixels == 0 ? 0 : ( remainingPixels - 1 ) / rowStep + 1 );

            // Limit to the actual number of rows.
            lastVisibleIndex = Math.min( lastVisibleIndex, textRows.length );

            // Indent and number of rows beside the icon
            int labelWidth = ( ( int[] )data[14] )[itemId];
            int labelHeight = ( ( int[] )data[12] )[itemId];

            int alignment = ( ( int[] )data[23] )[44];

            // Render label rows within the visible area
            for( int i = firstVisibleIndex; i < lastVisibleIndex; i++ ) {

                String text = textRows[i];

                int textX = x;

                int textY = currentY + ( rowStep * i );

                if( i < labelHeight ) { // Rows beside the icon
                    if( ( alignment & 0x04 ) != 0 ) {
                        // Right aligned
                        textX += w - measureWidth( labelFont, text ) - 3 - labelWidth;
                    } else {
                        textX += labelWidth;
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
                drawString( labelFont, g, text, textX, textY, 20 );
            }
        } else {
            // Single-row text, centered vertically
            int textY = y + ( h - fontBottomPadding >> 1 );

            // Single-row mode draws only textRows[0]; any further rows are ignored.
            int labelWidth = measureWidth( labelFont, textRows[0] );

            // Check if horizontal scrolling is needed (6 = padding on both sides)
            boolean fitsInWidth = ( labelWidth <= ( w - 6 ) );

            // Save current clipping region for restoration later
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();

            if( !fitsInWidth ) {
                // Clip drawing to the label's box
                int clipX2 = savedClipX + savedClipW;
                int clipY2 = savedClipY + savedClipH;

                int correctedClipX = Math.max( savedClipX, x );
                int correctedClipY = Math.max( savedClipY, y );

                // Taking the max with the left and top edges keeps the clip width and height from
                // going below zero when the box lies outside the current clip.
                int correctedClipX2 = Math.max( correctedClipX, Math.min( clipX2, x + w - 6 ) );
                int correctedClipY2 = Math.max( correctedClipY, Math.min( clipY2, y + h ) );

                g.setClip( correctedClipX, correctedClipY, correctedClipX2 - correctedClipX, correctedClipY2
                                - correctedClipY );

                // Scroll the title or the focused item
                if( itemId == -2 ) // Title
                {
                    if( ( ( int[] )data[23] )[33] >= 0 ) {

                        // Slot 33 is the title's scroll offset and slot 38 its box width; a
                        // negative offset keeps the title unscrolled.
                        x -= Math.min( labelWidth - ( ( ( int[] )data[23] )[38] - 6 ),
                                        ( ( int[] )data[23] )[33] );
                    }
                } else if( ( itemId == ( ( int[] )data[23] )[45] ) ) // Item
                {
                    if( ( ( int[] )data[23] )[48] >= 0 ) {

                        // The offset is limited to the text's overflow beyond the item's label
                        // width minus padding, so the end of the text never scrolls past the box.
                        x -= Math.min( labelWidth - ( ( ( int[] )data[13] )[itemId] - 6 ),
                                        ( ( int[] )data[23] )[48] );
                    }
                }

            }

            // Draw the text with top-left anchor.
            drawString( labelFont, g, textRows[0], x, textY, 20 );

            // Restore the original clipping region.
            g.setClip( savedClipX, savedClipY, savedClipW, savedClipH );

        }
    }

    /**
     * Resets the transient state of the menu for the current selection.
     */
    private static void resetItems( Object[] data ) {

        leftSlot.clear();

        if( ( ( int[] )data[23] )[26] == 3 ) {

            // In layout mode 3, -1 in slot 45 means nothing has focus, and no sub-entry is reset.
            if( ( ( int[] )data[23] )[45] != -1 )
                reset( ( ( Object[][] )data[3] )[( ( int[] )data[23] )[45]] );
        } else {
            int selectedItemKeyCode = 0;

            // Determine type of the selected item
            if( ( ( ( int[] )data[15] ) != null ) && ( ( ( int[] )data[23] )[45] < ( ( int[] )data[15] ).length )
                            && ( ( ( int[] )data[23] )[45] != -1 ) )
                selectedItemKeyCode = ( ( int[] )data[15] )[( ( int[] )data[23] )[45]];

            // The first slot state is left alone when the focused item has key code 1; the second
            // is always reset when it is configured.
            if( ( ( ( int[] )data[9] )[0] != -1 ) && ( selectedItemKeyCode != 1 ) )
                leftSlot.setState( ( ( int[] )data[9] )[0], 0 );
            if( ( ( ( int[] )data[9] )[1] != -1 ) )
                leftSlot.setState( ( ( int[] )data[9] )[1], 0 );

            // Reset vertical scroll position
            if( ( ( int[] )data[23] )[26] == 1 )
                ( ( int[] )data[23] )[1] = 0;

            // Reset additional scroll state
            ( ( int[] )data[23] )[50] = 0;
        }

        // These calls go through a null reference and throw NullPointerException when reached,
        // which happens only in layout mode 3 with flag 7 in data[27] set.
        if( ( ( ( int[] )data[23] )[26] ) == 3 && ( ( boolean[] )data[27] )[7] ) {

            ( ( AnimationData )null ).setSequence( 0, -1, true );
            ( ( AnimationData )null ).setSequence( 0, -1, true );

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
        // The check count equals the item count, so the search finishes even when nothing is
        // selectable.
        int remainingChecks = ( ( int[] )data[23] )[31];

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
        // Only item types 0, 5 and 7 can get focus; every other type is skipped while navigating.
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
        // This is a two-character marker (a backslash and an n), written out in the text data, not
        // a newline character.
        String separator = "\\n";
        char spceAlternatives[] = { '.', '/' };

        // System fonts with flag 9 set reserve two extra pixels
        Object[] fontSet = activeFont;
        // When fontSet[5] is null the set uses a system Font in fontSet[4]; fontSet[9] must then
        // be a boolean array.
        if( ( fontSet[5] == null ) && ( ( boolean[] )fontSet[9] )[0] ) {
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

                int lineLength = 0;
                int lastSplitPos = -1;

                int currentPos = startPos;

                // Use reduced width for the first lines if indicated
                int effectiveWidth = width;
                // Only the first indentedLines lines over the whole text are shortened by indent,
                // however they are split across segments.
                if( lineCounter < indentedLines )
                    effectiveWidth -= indent;

                // Fill line with characters until width limit reached
                while( ( lineLength <= effectiveWidth ) && ( currentPos < newLinePosition ) ) {
                    char currentChar = text.charAt( currentPos );

                    // Bitmap font: glyph width plus spacing, else system font width
                    int charWidth;
                    if( fontSet[5] != null ) {
                        int glyph = getGlyphIndex( fontSet, currentChar );
                        // Bitmap font width is the glyph's entry in the fontSet[1] byte table plus
                        // the spacing in fontSet[8][2].
                        charWidth = ( ( byte[] )fontSet[1] )[glyph] + ( ( int[] )fontSet[8] )[2];
                    } else {
                        charWidth = ( ( Font )fontSet[4] ).charWidth( currentChar );
                    }
                    lineLength = lineLength + charWidth;

                    currentPos++ ;

                    // Track spaces for line-breaking
                    if( currentChar == ' ' )
                        lastSplitPos = currentPos;

                }

                int splitPos = currentPos;

                // Check if we reached end of segment without exceeding width
                if( ( currentPos == newLinePosition ) && ( lineLength <= effectiveWidth ) ) {
                    isFinished = true;
                } else if( lastSplitPos != -1 ) {
                    // Use previous space position if available
                    splitPos = --lastSplitPos;
                } else {
                    // Otherwise split at character before end position
                    splitPos-- ;
                    boolean splitFound = false;

                    // Look for split at dot or slash
                    for( int i = splitPos; ( i > startPos ) && ( !splitFound ); i-- ) {
                        char currentChar = text.charAt( i );
                        int j = spceAlternatives.length;
                        while( ( --j >= 0 ) && ( !splitFound ) ) {
                            if( currentChar == spceAlternatives[j] ) {
                                // If no dot or slash is found, splitPos remains one character
                                // before where the width was exceeded, which still moves forward
                                // by at least one when the line holds two or more characters.
                                splitPos = i + 1; // Split after
                                                  // the dot/slash
                                splitFound = true;
                            }
                        }
                    }
                }

                // Add line to result (single line segment)
                resultLines.addElement( text.substring( startPos, splitPos ) );

                lineCounter++ ;

                // Update position for next iteration
                if( isFinished && splitPos < strLength ) {
                    // Skip the two-character newline marker
                    startPos = splitPos + 2;
                } else if( lastSplitPos != -1 ) {
                    // +1 to skip the space at the split
                    startPos = splitPos + 1;
                } else {
                    // A break at a dot, slash or mid-word keeps the character at splitPos for the
                    // next line, so no text is lost.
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
        activeFont = null;
        return resultStrings;
    }

    /**
     * Refreshes all items.
     * 
     * @param data
     *            Menu data
     */
    public static final void refreshAll( Object[] data ) {
        if( ( ( int[] )data[10] ) != null ) {
            // Slot 31 of data[23] is the item count; data[10] must have at least that many
            // entries.
            for( int i = 0; i < ( ( int[] )data[23] )[31]; i++ ) {
                refreshItem( data, i );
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
    public static void initState( Object[] data ) {

        // Initialize origin vector {0, 0}
        data[3] = new int[2];
    }

    /**
     * The image is passed as the first element of an array; only img[0] is drawn, moved by the
     * origin in data[3].
     */
    private static void drawImageAt( Object[] data, Image[] img, int x, int y, int anchor ) {

        Image drawable = img[0];

        // Add origin coordinates to drawing position
        x += ( ( int[] )data[3] )[0];
        y += ( ( int[] )data[3] )[1];

        ( ( Graphics )data[0] ).drawImage( drawable, x, y, 0x14 );
    }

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
        if( ( ( int[] )data[1] ) == null || ( ( int[] )data[1] ).length < nPoints ) {
            data[1] = new int[nPoints];
            data[2] = new int[nPoints];
        }

        // Rotation terms in 17.15 fixed point
        int sinTheta = leftSlot.sin( 0 );
        int cosTheta = leftSlot.sin( 0x4000 );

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
        if( ( polyX == null ) || ( nPoints > polyX.length ) ) {
            polyX = new int[nPoints];
            edgeTop = new int[nPoints];
            edgeBottom = new int[nPoints];
            edgeX = new int[nPoints];
            edgeSlope = new int[nPoints];
            activeEdges = new int[nPoints];
        }

        // Initialize edge lists
        for( int i = 0; i < nPoints; i++ ) {
            // Shifting x left by 16 allows only about ±32767 pixels before the 32-bit value
            // overflows.
            edgeX[i] = ( ( ( ( int[] )data[1] )[i] ) << 16 );
            edgeTop[i] = ( ( ( int[] )data[2] )[i] );
        }

        // Initialize other edge points with offset
        for( int i = 0; i < nPoints; i++ ) {
            int j = i + 1;
            if( j == nPoints )
                j = 0;
            edgeBottom[i] = edgeTop[j];
            // Until the slope is computed, edgeSlope holds the next vertex's x in 16.16; the edge
            // from the last vertex wraps back to vertex 0, closing the polygon.
            edgeSlope[i] = edgeX[j];
        }

        // Calculate edge slopes and find boundary positions
        int numActiveEdges = 0;
        for( int i = 0; i < nPoints; i++ ) {
            int y1 = edgeBottom[i] - edgeTop[i];
            if( y1 != 0 ) {

                // Sort vertices by y-coordinate (top to bottom)
                if( y1 < 0 ) {
                    int temp = edgeTop[i];
                    edgeTop[i] = edgeBottom[i];
                    edgeBottom[i] = temp;
                    temp = edgeX[i];
                    edgeX[i] = edgeSlope[i];
                    edgeSlope[i] = temp;
                    y1 = -y1;
                }

                // Calculate slope (dx/dy) for this edge
                edgeSlope[i] -= edgeX[i];
                // Integer division makes the slope round toward zero, so long, shallow edges drift
                // slightly from their true end point.
                edgeSlope[i] /= y1;
            }

            // Add unique scanline boundaries to the list
            int v1 = edgeTop[i];
            int v2 = edgeBottom[i];
            boolean has1 = false;
            boolean has2 = false;

            // Check if these points are already in the list
            for( int j = numActiveEdges; --j >= 0; ) {
                if( activeEdges[j] == v1 )
                    has1 = true;
                if( activeEdges[j] == v2 )
                    has2 = true;
            }

            // Add new points to the list
            if( !has1 )
                activeEdges[numActiveEdges++] = v1;
            if( !has2 )
                activeEdges[numActiveEdges++] = v2;
        }

        // Sort boundary list
        for( int i = 0; i < numActiveEdges; i++ ) {
            for( int j = i + 1; j < numActiveEdges; j++ ) {
                if( activeEdges[i] > activeEdges[j] ) {
                    int temp = activeEdges[i];
                    activeEdges[i] = activeEdges[j];
                    activeEdges[j] = temp;
                }
            }
        }

        // Process each scanline
        int y = activeEdges[0];
        int activeEdgeIndex = 1;

        // Scan polygon top to bottom
        do {
            // Collect edges that are active at the current y level
            int numIntersections = 0;
            for( int j = nPoints; --j >= 0; ) {
                // Edges are half-open in y (top included, bottom excluded), so a shared vertex is
                // counted once and horizontal edges never become active.
                if( ( edgeTop[j] <= y ) && ( edgeBottom[j] > y ) ) {
                    polyX[numIntersections++] = j;
                }
            }

            // Sort intersections by x-coordinate
            for( int j = 0; j < numIntersections; j++ ) {
                for( int k = j + 1; k < numIntersections; k++ ) {
                    int a1 = polyX[j]; // Edge index
                    int a2 = polyX[k]; // Edge index
                    // When two edges start at the same x, the one with the smaller slope goes
                    // first so the pairs stay in order on the following scanlines.
                    if( edgeX[a1] > edgeX[a2] || ( edgeX[a1] == edgeX[a2] && edgeSlope[a1] > edgeSlope[a2] ) ) {
                        polyX[k] = a1;
                        polyX[j] = a2;
                    }
                }
            }

            // Find the next y level where polygon geometry changes
            int bottom = activeEdges[activeEdgeIndex++];
            // The last boundary is made one higher so the bottom scanline of the polygon is also
            // filled.
            if( activeEdgeIndex == numActiveEdges )
                bottom++ ;

            // Fill spans for each scanline from current y to bottom
            while( y < bottom ) {
                int lastRight = Integer.MIN_VALUE;

                // Process pairs of intersections (odd-even rule)
                for( int i = 0; i < numIntersections; ) {
                    // Get left edge
                    int e1 = polyX[i++];
                    int x1 = edgeX[e1];

                    // Get right edge
                    int e2 = polyX[i++];
                    int x2 = edgeX[e2];

                    // Round to pixel coordinates
                    int leftX = ( x1 >> 16 ) + ( ( x1 & 0xFFFF ) >> 0xF );
                    // The right edge gets one extra pixel so a span whose ends round to the same
                    // column still fills one pixel.
                    int rightX = ( x2 >> 16 ) + ( ( x2 & 0xFFFF ) >> 0xF ) + 1;

                    // Ensure left edge is not before previous right edge
                    if( leftX < lastRight )
                        leftX = lastRight;
                    lastRight = rightX;

                    // Fill the horizontal span
                    ( ( Graphics )data[0] ).fillRect( leftX, y, rightX - leftX, 1 );

                    // Advance edge positions to next scanline
                    edgeX[e1] += edgeSlope[e1];
                    edgeX[e2] += edgeSlope[e2];
                }

                // Move to next scanline
                y++ ;
            }
        } while( activeEdgeIndex < numActiveEdges );

    }

    /**
     * Approximates the length of the vector (dx, dy).
     */
    private static int approximateHypot( int absX, int absY ) {

        // Both arguments may be negative; only their magnitudes take part.
        absX = Math.abs( absX );
        absY = Math.abs( absY );

        if( absX > absY ) {
            // The shorter side is weighted by 106/256, about 0.41; for (3, 4) this gives 4 + (3 *
            // 106 >> 8) = 4 + 1 = 5.
            return absX + ( absY * 106 >> 8 );
        } else {
            return absY + ( absX * 106 >> 8 );
        }
    }

    private static int bezierInterpolate( int p0, int p1, int p2, int p3, int t ) {
        // Cubic bezier in fixed-point math with 0x8000 representing 1.0

        // Calculate (1-t)
        int s = 0x8000 - t;

        // Calculate squares and cubes with fixed-point normalization
        int s2 = ( s * s ) >> 0xF; // (1-t)²
        // With t = 0x4000 (one half), s = 0x4000, s2 = 0x2000 and s3 = 0x1000, that is 1/8 of
        // 0x8000 as expected.
        int s3 = ( s2 * s ) >> 0xF; // (1-t)³

        int t2 = ( t * t ) >> 0xF; // t²
        int t3 = ( t2 * t ) >> 0xF; // t³

        // Each weight is rounded down before it multiplies its point, so at t = 0x8000 the result
        // is exactly p3, but in between the sum can fall short by a few units of the point scale.
        return ( s3 * p0 + ( 3 * t * s2 >> 0xF ) * p1 + ( 3 * t2 * s >> 0xF ) * p2 + ( t3 * p3 ) >> 0xF );
    }

}
