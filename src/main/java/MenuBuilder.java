import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable
{
    static Object[] current;
    static Object[][] pages;
    static String title;
    static int savedIndex;
    static int selected;
    static int shownIndex;
    public static int tick;
    static String[] labels;
    static Object[] helpMenu;
    static Object[] mainMenu;
    static Image leftArrow;
    static Image rightArrow;
    static int softkeyHeight;
    static int[][] menuCountMatrix;
    static int selectedCount;

    public final void run()
    {
        // title holds the address to open; selected -1 means the platform request failed.
        if (!GameMidlet.openUrl(title))
        {
            selected = -1;
        }
    }

    public static void buildMenu(int[] is, int[] is1, int[] is2, int[] is3, String[] ss, int i, int i1)
    {
        int length;
        String[] ss1 = new String[length = is.length];
        Image[] images = new Image[length];
        String[] ss2 = new String[length];
        Image[] images1 = new Image[length];
        for (int i2 = 0; i2 < length; i2++)
        {
            ss1[i2] = GameDisplay.getText(is[i2]);
            images[i2] = GameDisplay.loadImage(is1[i2]);
            ss2[i2] = GameDisplay.getText(is2[i2]);
            images1[i2] = GameDisplay.loadImage(is3[i2]);
        }
        String[] ss3 = ss;
        String[] ss4 = ss2;
        String[] ss5 = ss1;
        labels = ss3;
        selectedCount = 0;
        // Only non-null labels get a page, so null entries in ss are skipped.
        for (int i2 = 0; i2 < ss3.length; i2++)
        {
            if (ss3[i2] != null)
            {
                selectedCount++;
            }
        }
        softkeyHeight = 34;
        int i2 = 0;
        // With more than one page, leave room for the arrow icons
        if (selectedCount > 1)
        {
            leftArrow = GameDisplay.loadImage(655361);
            rightArrow = GameDisplay.loadImage(655362);
            // Narrows each page by both arrow widths plus 10 pixels of padding.
            i2 = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }
        labels = new String[selectedCount];
        pages = new Object[selectedCount][];
        int i3 = 0;
        for (int i4 = 0; i4 < ss3.length; i4++)
        {
            if (ss3[i4] != null)
            {
                labels[i3] = ss3[i4];
                String s = null;
                if (ss5[i4] != null)
                {
                    s = ss5[i4];
                }
                String s1 = null;
                if (ss4[i4] != null)
                {
                    String s2 = ss4[i4];
                    // Each page body gets the suffix from getHint(2) added on the end.
                    s1 = new StringBuffer().append(s2).append(GameDisplay.getHint(2)).toString();
                }
                Object[] os = new Object[28];
                AnimationData.allocateStateArrays(os);
                Object[] os1 = os;
                AnimationData.initTable(os, 1, 2, 0);
                AnimationData.setHeader(os1, s, null, 1);
                AnimationData.setItem(os1, 0, 1, s1, 0);
                ((int[]) os1[9])[0] = 34;
                ((int[]) os1[9])[1] = 5;
                AnimationData.layout(os1, GameDisplay.getScreenWidth() - i2, GameDisplay.getScreenHeight(), false);
                pages[i3] = os1;
                i3++;
            }
        }
        String s = GameDisplay.getText(47);
        Object[] os = new Object[28];
        AnimationData.allocateStateArrays(os);
        mainMenu = os;
        AnimationData.initTable(os, 1, 1, 0);
        AnimationData.setHeader(mainMenu, s, null, 1);
        AnimationData.setItem(mainMenu, 0, 1, GameDisplay.getText(126), 0);
        ((int[]) mainMenu[9])[0] = 1;
        AnimationData.layout(mainMenu, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
        Object[] os1 = new Object[28];
        AnimationData.allocateStateArrays(os1);
        helpMenu = os1;
        AnimationData.initTable(os1, 1, 1, 0);
        AnimationData.setHeader(helpMenu, s, null, 1);
        AnimationData.setItem(helpMenu, 0, 1, GameDisplay.getText(127), 0);
        ((int[]) helpMenu[9])[0] = 1;
        AnimationData.layout(helpMenu, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
    }
}
