import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class AnimationData {
    private Object[][] rows;
    private Object[] attributes;
    private int count;
    private boolean dirty;
    private int flags;
    private static Hashtable cache;
    private static int[] defaultIndices2;
    private static int[][] defaultValues;
    private static int depth;
    private static AnimationData cachedSprite;
    private static AnimationData fallbackFocus;
    private static boolean cacheReady;
    public static int frameLimit;
    private static Object[] fontSet;
    private static Object[] palette;
    private static int[] edgeSlope;

    /**
     * Advances all timed state by step ticks and returns the pending result array once a result
     * has been posted, or the nested panel's result in mode 3, otherwise null.
     */
    public static final int[] advanceScroll(Object[] data,int step){
        ((int[])data[23])[51] += step;
        ((int[])data[23])[51] &= 0xfffffff;

        // Scrolling only runs while a direction is set and the content is taller than the view.
        if(((int[])data[23])[0]!=0&&((int[])data[23])[3]>((int[])data[23])[43]){
            ((int[])data[23])[2]+=step;

            // Converts accumulated ticks into whole pixels at speed+1 pixels per 300 ticks, then
            // keeps the remainder; for example speed 2 with 250 ticks gives 2 pixels and 50 ticks
            // carried over.
            int dy=((int[])data[23])[2]*(((int[])data[23])[12]+1)/300;
            ((int[])data[23])[2]-=dy*300/(((int[])data[23])[12]+1);

            if(((int[])data[23])[0]==2) ((int[])data[23])[1]-=dy;
            else if(((int[])data[23])[0]==1) ((int[])data[23])[1]+=dy;

            // Release handshake with handleInput type 1: if the key was already released,
            // scrolling stops after this one step; otherwise the flag records that at least one
            // step was taken, so a later release stops it directly.
            if(((int[])data[23])[7]==2)
                ((int[])data[23])[0]=0;
            else
                ((int[])data[23])[7]=1;

            ((int[])data[23])[1]=Math.max(((int[])data[23])[1],0);
            ((int[])data[23])[1]=Math.min(((int[])data[23])[1],((int[])data[23])[3]-((int[])data[23])[43]);
        }
        // The header label's scroll state is swapped into the shared slots 8 to 10, because
        // scrollStep works only on those slots, and then stored back.
        if(((boolean[])data[27])[6]&&((String[])data[4])!=null) {
            String[] temp=((String[])data[4]);
            if(temp!=null) {
                ((int[])data[23])[10]=((int[])data[23])[35];
                ((int[])data[23])[8]=((int[])data[23])[33];
                ((int[])data[23])[9]=((int[])data[23])[34];
                // The available width is the label width minus 6 pixels of padding.
                scrollStep(data,step,measureWidth((Object[])data[24],temp[0]),((int[])data[23])[38]-6);
                ((int[])data[23])[33]=((int[])data[23])[8];
                ((int[])data[23])[34]=((int[])data[23])[9];
                ((int[])data[23])[35]=((int[])data[23])[10];
            }
        }
        // Per-item animations advance every tick; only the focused item's label gets marquee
        // scrolling, using its own saved state in slots 48 to 50.
        for(int i=0;i<((int[])data[23])[31];i++){
            if(((AnimationData[])data[6])[i]!=null)
                ((AnimationData[])data[6])[i].advanceBy(step);
            if(((AnimationData[])data[7])!=null&&((AnimationData[])data[7])[i]!=null)
                ((AnimationData[])data[7])[i].advanceBy(step);
            if(i==((int[])data[23])[45]&&((String[][])data[21])[i]!=null){
                ((int[])data[23])[10]=((int[])data[23])[50];
                String[] temp;
                if((temp=((String[][])data[21])[i])!=null){
                    ((int[])data[23])[8]=((int[])data[23])[48];
                    ((int[])data[23])[9]=((int[])data[23])[49];
                    scrollStep(data,step,measureWidth(selectFontSet(data,i),temp[0]),((int[])data[13])[i]-6);
                    ((int[])data[23])[48]=((int[])data[23])[8];
                    ((int[])data[23])[49]=((int[])data[23])[9];
                }
                ((int[])data[23])[50]=((int[])data[23])[10];
            }
        }
        // The shared arrow sprites are advanced only at the outermost level; the recursive call in
        // mode 3 sets cacheReady so they do not advance twice per tick.
        if(!cacheReady){
            cachedSprite.advanceBy(step);
            fallbackFocus.advanceBy(step);
        }
        // In mode 1 the arrow for the active scroll direction shows sequence 2; in other modes any
        // finished arrow animation falls back to idle sequence 0.
        if(((int[])data[23])[26]==1){
            int temp;
            if((temp=(((int[])data[23])[0]==2)?2:0)!=cachedSprite.indexOfSequence())
                cachedSprite.setSequence(temp,-1,true);
            if((temp=(((int[])data[23])[0]==1)?2:0)!=fallbackFocus.indexOfSequence())
                fallbackFocus.setSequence(temp,-1,true);
        }
        else{
            if(cachedSprite.isFinished())
                cachedSprite.setSequence(0,-1,true);
            if(fallbackFocus.isFinished())
                fallbackFocus.setSequence(0,-1,true);
        }
        // Mode 3 hands the tick to the focused child panel and returns its result in place of this
        // panel's own result.
        if(((int[])data[23])[26]==3&&((int[])data[23])[45]!=-1){
            cacheReady=true;
            int[] i=advanceScroll(((Object[][])data[3])[((int[])data[23])[45]],step);
            cacheReady=false;
            return i;
        }
        // A posted result is returned once and then cleared, so each result is reported a single
        // time.
        if(((boolean[])data[27])[5]){
            ((boolean[])data[27])[5]=false;
            return(int[])data[8];
        }
        return null;
    }

    /**
     * The up arrow shows only if the content is scrollable and either not at the top or its
     * sequence-1 animation is still running.
     */
    private static boolean hasPrevious(Object[] data){
        return ((int[])data[23])[3]>((int[])data[23])[43] &&
                (((int[])data[23])[1]>0||cachedSprite.indexOfSequence()==1);
    }

    private static boolean hasNext(Object[] data){
        return ((int[])data[23])[3]>((int[])data[23])[43] &&
                (((int[])data[23])[1]+((int[])data[23])[43]<((int[])data[23])[3]||fallbackFocus.indexOfSequence()==1);
    }

    /**
     * Draws in this order: header and content backgrounds, border, header item, the mode-specific
     * body, then the arrows. The caller's clip is restored at the end.
     */
    public static final void drawPanel(Object[] data,Graphics graphics, int x, int y) {
        // With a border, the content is inset by 4 pixels on each side.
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
        // The border rectangle grows by 4 pixels on each side to enclose the inset; it is undone
        // by the header height when the header sits inline above the content.
        if(((boolean[])data[27])[1]) {
            if((!((boolean[])data[27])[2])&&((boolean[])data[27])[3]) {
                contentY-=headerHeight;
                contentHeight+=headerHeight;
            }
            contentX-=4;
            contentY-=4;
            contentWidth+=8;
            contentHeight+=8;
            // The border is drawn under its own clip, and the previous clip is restored afterwards
            // so body drawing is not limited by it.
            int temp=graphics.getClipX();
            int temp1=graphics.getClipY();
            int temp2=graphics.getClipWidth();
            int temp3=graphics.getClipHeight();
            graphics.setClip(contentX,contentY,contentWidth,contentHeight);
            graphics.setColor(0xffffff);
            graphics.drawRect(contentX,contentY,contentWidth-1,contentHeight-1);
            graphics.drawRect(contentX+1,contentY+1,contentWidth-3,contentHeight-3);
            graphics.drawRect(contentX+3,contentY+3,contentWidth-7,contentHeight-7);
            graphics.setColor(((int[])data[23])[15]);
            graphics.drawRect(contentX+2,contentY+2,contentWidth-5,contentHeight-5);
            graphics.setClip(temp,temp1,temp2,temp3);
        }
        int bodyY=y;
        if(((boolean[])data[27])[6]) {
            int itemX=headerX+((int[])data[23])[36];
            if(clipToVisible(data,itemX,headerY,headerWidth,((int[])data[23])[37],graphics)) {
                int labelOffset=((int[])data[23])[38];
                drawItemFrame(data,graphics,-2,itemX,headerY,0,headerHeight*1);
                if(((int[])data[23])[38]>0) {
                    graphics.setClip(0,0,MainCanvas.screenWidth(),26);
                    graphics.setColor(0xdd6300);
                    graphics.fillRoundRect(0,0,MainCanvas.screenWidth(),28,5,5);
                }
                drawItemLabel(data,graphics,-2,itemX,headerY,labelOffset,headerHeight*1);
            }
            bodyY+=((int[])data[23])[37];
        }
        // The body clip leaves out the header height.
        graphics.setClip(x,bodyY,((int[])data[23])[29],((int[])data[23])[30]-((int[])data[23])[37]);
        // When the content is shorter than the view, the alignment bits in slot 44 choose where it
        // sits: bit 0x02 centres it and bit 0x08 places it at the bottom.
        if(((int[])data[23])[3]<((int[])data[23])[43] &&
                ((int[])data[23])[26]!=3) {
            if((((int[])data[23])[44]&0x02)!=0)
                y+=(((int[])data[23])[43]-((int[])data[23])[3])>>1;
            else if((((int[])data[23])[44]&0x08)!=0)
                y+=(((int[])data[23])[43]-((int[])data[23])[3]);
        }
        // Mode 0 draws only items that lie fully inside the view; mode 1 also draws items that are
        // only partly visible.
        if(((int[])data[23])[26]==0) {
            for(int i=0;i<((int[])data[23])[31];i++) {
                // Slot 11 holds four ints per item: x, y, width and height.
                int ix=x+((int[])data[23])[40]+((int[])data[11])[i<<2];
                int iy=((int[])data[11])[(i<<2)+1]-((int[])data[23])[1];
                int iw=((int[])data[11])[(i<<2)+2];
                int ih=((int[])data[11])[(i<<2)+3];
                if(iy>=0&&iy+ih<=((int[])data[23])[43]) {
                    iy+=y+((int[])data[23])[41];
                    if(clipToVisible(data,x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                            ((int[])data[23])[43],graphics))
                        drawItem(data,graphics,i,ix,iy,iw,ih,x);
                }
            }
        }
        else if(((int[])data[23])[26]==1){
            for(int i=0;i<((int[])data[23])[31];i++) {
                int ix=((int[])data[23])[40]+((int[])data[11])[i<<2];
                int iy=((int[])data[23])[41]+((int[])data[11])[(i<<2)+1]-((int[])data[23])[1];
                int iw=((int[])data[11])[(i<<2)+2];
                int ih=((int[])data[11])[(i<<2)+3];
                if(iy+ih>=((int[])data[23])[41] &&
                        iy<((int[])data[23])[41]+((int[])data[23])[43]) {
                    if(Config.variant==104) {
                        if(clipToVisible(data,x+((int[])data[23])[40],y+((int[])data[23])[41]-2*-1,((int[])data[23])[42],
                                ((int[])data[23])[43],graphics))
                            drawItem(data,graphics,i,x+ix,y+iy-2*-1,iw,ih,x);
                    }
                    else{
                        if(clipToVisible(data,x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                                ((int[])data[23])[43],graphics))
                            drawItem(data,graphics,i,x+ix,y+iy,iw,ih,x);
                    }
                }
            }
        }
        else if(((int[])data[23])[26]==3){
            // Mode 3 draws the focused child panel recursively inside this panel's content area.
            if(((int[])data[23])[45]!=-1) {
                Object[] object=((Object[][])data[3])[((int[])data[23])[45]];
                graphics.setClip(x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                        ((int[])data[23])[43]);
                drawPanel(object,graphics,x+((int[])data[23])[40],y+((int[])data[23])[41]);
            }
            if(((boolean[])data[27])[7]) {
                graphics.setClip(x+((int[])data[23])[40],y+((int[])data[23])[41],((int[])data[23])[42],
                        ((int[])data[23])[43]);
                int checkRectX0=x+((int[])data[23])[40];
                int checkRectX1=x+((int[])data[23])[40]+((int[])data[23])[42];
                int checkRectCenterY=y+((int[])data[23])[41]+(((int[])data[23])[43]>>1);
                AnimationData checkBoxAnim=null;
                checkBoxAnim.paintAt(graphics,
                        checkRectX0-(checkBoxAnim.getBottomPadding(checkBoxAnim.attributes)>>1)+
                                checkBoxAnim.getAdvance(checkBoxAnim.attributes),
                        checkRectCenterY-(checkBoxAnim.getLeading(checkBoxAnim.attributes)>>1)+
                                checkBoxAnim.getTopPadding(checkBoxAnim.attributes));
                checkBoxAnim.paintAt(graphics,
                        checkRectX1-(checkBoxAnim.getBottomPadding(checkBoxAnim.attributes)>>1)+
                                checkBoxAnim.getAdvance(checkBoxAnim.attributes),
                        checkRectCenterY-(checkBoxAnim.getLeading(checkBoxAnim.attributes)>>1)+
                                checkBoxAnim.getTopPadding(checkBoxAnim.attributes));
            }
        }
        // The arrows are drawn with the caller's clip restored, so they can extend outside the
        // body area.
        if(hasPrevious(data)) {
            int cornerX=x+((int[])data[23])[4];
            int cornerY=y+((int[])data[23])[5];
            cornerX-=(getBottomPadding(cachedSprite.attributes)>>1);
            cornerY-=(getLeading(cachedSprite.attributes)>>1);
            graphics.setClip(preClipX,preClipY,preClipWidth,preClipHeight);
            cachedSprite.paintAt(graphics,
                    cornerX+getAdvance(cachedSprite.attributes),cornerY+getTopPadding(cachedSprite.attributes));
        }

        if(hasNext(data)) {
            int cornerX=x+((int[])data[23])[4];
            int cornerY=y+((int[])data[23])[6];
            cornerX-=(getBottomPadding(fallbackFocus.attributes)>>1);
            cornerY-=(getLeading(fallbackFocus.attributes)>>1);
            graphics.setClip(preClipX,preClipY,preClipWidth,preClipHeight);
            if(Config.variant==104)
                fallbackFocus.paintAt(graphics,
                        cornerX+getAdvance(fallbackFocus.attributes),cornerY+250+getTopPadding(fallbackFocus.attributes));
            else
                fallbackFocus.paintAt(graphics,
                        cornerX+getAdvance(fallbackFocus.attributes),cornerY+getTopPadding(fallbackFocus.attributes));
        }
        graphics.setClip(preClipX,preClipY,preClipWidth,preClipHeight);
    }

    public static final void drawPanelDefault(Object[] data,Graphics graphics) {
        drawPanel(data,graphics,((int[])data[23])[27],((int[])data[23])[28]);
    }

    /**
     * Types 0, 1 and 3 are handled here. A result is posted in slot 8 as a code plus either the
     * item id or the key, and further input is ignored until advanceScroll reports the result.
     */
    public static final void handleInput(Object[] data,int key,int type) {
        int i;
        // In mode 3 the 4 and 6 digit keys switch between child panels, and all input is then
        // forwarded to the focused child.
        if(((int[])data[23])[26]==3) {
            if(((boolean[])data[27])[7]&&type==0) {
                if((i=MainCanvas.keyToDigit(key))==52) {
                    int e;
                    if((e=findPrevFocusable(data,((int[])data[23])[45]))!=-1) {
                        selectEntry(data,e);
                        clearSelection(data);
                    }
                    ((AnimationData)null).setSequence(1,1,true);
                }
                else if(i==54) {
                    int e;
                    if((e=findNextFocusable(data,((int[])data[23])[45]))!=-1) {
                        selectEntry(data,e);
                        clearSelection(data);
                    }
                    ((AnimationData)null).setSequence(1,1,true);
                }
            }
            if(((int[])data[23])[45]!=-1) {
                Object[] object=((Object[][])data[3])[((int[])data[23])[45]];
                Object[] oldObject=null;
                handleInput(object,key,type);
                return;
            }
        }
        int itemState=-1;
        if(!((boolean[])data[27])[5]) {
            switch(type) {
                case 0:
                    i=MainCanvas.keyToDigit(key);
                    // Digit keys 4 and 6 cycle a type-5 item's value through 0 to count-1; adding
                    // the count before the modulo keeps the result non-negative when stepping down
                    // from 0.
                    if(((int[])data[23])[26]==0 &&
                            ((int[])data[23])[45]!=-1 &&
                            ((int[])data[10])[((int[])data[23])[45]]==5&&
                            ((int[])data[15])[((int[])data[23])[45]]!=1) {
                        int oldValue=((int[])data[19])[((int[])data[23])[45]];
                        if(i==52)
                            ((int[])data[19])[((int[])data[23])[45]]--;
                        else if(i==54)
                            ((int[])data[19])[((int[])data[23])[45]]++;
                        ((int[])data[19])[((int[])data[23])[45]]+=((int[])data[20])[((int[])data[23])[45]];
                        ((int[])data[19])[((int[])data[23])[45]]%=((int[])data[20])[((int[])data[23])[45]];
                        if(((int[])data[19])[((int[])data[23])[45]]!=oldValue) itemState=1;
                    }
                    if(i==53) {
                        if(((int[])data[23])[26]==0) {
                            if(((int[])data[23])[45]!=-1&&((int[])data[15])[((int[])data[23])[45]]!=1) {
                                if(((int[])data[10])[((int[])data[23])[45]]==0){
                                    itemState=1;
                                }
                                else if(((int[])data[10])[((int[])data[23])[45]]==5) {
                                    ((int[])data[19])[((int[])data[23])[45]]++;
                                    ((int[])data[19])[((int[])data[23])[45]]%=((int[])data[20])[((int[])data[23])[45]];
                                    itemState=1;
                                }
                            }
                        }
                        else{
                            // Outside mode 0, the 5 key acts as the key stored in slot 9 entry 0.
                            if(((int[])data[9])[0]!=-1) {
                                itemState=0;
                                key=((int[])data[9])[0];
                            }
                        }
                    }
                    else if(i==50) {
                        if(((int[])data[23])[26]==0) {
                            int e;
                            if((e=findPrevFocusable(data,((int[])data[23])[45]))!=-1) {
                                selectEntry(data,e);
                                if(hasPrevious(data))
                                    cachedSprite.setSequence(1,1,true);
                                clearSelection(data);
                            }
                        }
                        else if(((int[])data[23])[26]==1) {
                            ((int[])data[23])[0]=2;
                            ((int[])data[23])[7]=0;
                        }
                    }
                    else if(i==56) {
                        if(((int[])data[23])[26]==0) {
                            int e;
                            if((e=findNextFocusable(data,((int[])data[23])[45]))!=-1) {
                                selectEntry(data,e);
                                if(hasNext(data))
                                    fallbackFocus.setSequence(1,1,true);
                                clearSelection(data);
                            }
                        }
                        else if(((int[])data[23])[26]==1) {
                            ((int[])data[23])[0]=1;
                            ((int[])data[23])[7]=0;
                        }
                    }
                    break;
                case 1:
                    // Release of a key: see the handshake in advanceScroll.
                    if(((int[])data[23])[7]==1)
                        ((int[])data[23])[0]=0;
                    else
                        ((int[])data[23])[7]=2;
                    break;
                case 3:
                    if(((int[])data[23])[26]==0) {
                        if(key==((int[])data[9])[1])
                            itemState=0;
                        if(((int[])data[23])[45]!=-1&&((int[])data[15])[((int[])data[23])[45]]!=1&&key==((int[])data[9])[0]) {
                            if(((int[])data[10])[((int[])data[23])[45]]==5) {
                                ((int[])data[19])[((int[])data[23])[45]]++;
                                ((int[])data[19])[((int[])data[23])[45]]%=((int[])data[20])[((int[])data[23])[45]];
                            }
                            itemState=1;
                        }
                    }
                    else
                        itemState=0;
                    break;
            }
        }
        if(itemState!=-1) {
            ((boolean[])data[27])[5]=true;
            ((int[])data[8])[0]=itemState;
            // Code 1 reports the focused item's id from slot 16; code 0 reports the key.
            if(itemState==1) ((int[])data[8])[1]=((int[])data[16])[((int[])data[23])[45]];
            else ((int[])data[8])[1]=key;
        }
    }

    /**
     * Focuses the first focusable entry at or after index; if none exists, the focus index becomes
     * -1 and the scroll offset is left unchanged.
     */
    public static final void selectEntry(Object[] data,int index) {
        int next=findNextFocusable(data,index-1);
        if((((int[])data[23])[45]=next)==-1) return;
        ((int[])data[23])[48]=((int[])data[23])[49]=((int[])data[23])[50]=0;
        if(((int[])data[23])[3]>((int[])data[23])[43]) {
            // Scroll in whole rows so that the entry ends up near the middle of the view
            int firstRow=((int[])data[23])[1]/((int[])data[23])[47];
            int rowCount=((int[])data[23])[3]/((int[])data[23])[47];
            int targetRow=((int[])data[11])[(index<<2)+1]/((int[])data[23])[47];
            int value=Math.max(firstRow,targetRow-(((int[])data[23])[46]>>1));
            // The upper bound keeps the target row inside the view when the view row count is
            // even; for 4 rows the target may sit at row offset 1 or 2.
            value=Math.min(value,targetRow-((((int[])data[23])[46]-1)>>1));
            value=Math.max(value,0);
            // Clamped last so the view never runs past the final row; if content is shorter than
            // the view this can go negative, but that branch is only taken when content is taller
            // than the view.
            value=Math.min(value,rowCount-((int[])data[23])[46]);
            ((int[])data[23])[1]=value*((int[])data[23])[47];
        }
        else ((int[])data[23])[1]=0;
        ((int[])data[23])[48]=((int[])data[23])[49]=0;
    }
}
