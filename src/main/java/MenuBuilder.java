/*
 * Builds static menu panels: one page for each non-null link, with its title and body text, plus
 * two single-item panels that share heading text 47. buildMenu reads every title and text up
 * front, counts the links, and when there is more than one page loads two arrow images and lays
 * the pages out narrower. It then fills links and pages in the same order. run opens linkUrl
 * through GameMidlet.openUrl and sets selected to -1 if that fails.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable
{
    static Object[] current;
    static Object[][] pages;
    static String linkUrl;
    static int savedIndex;
    static int selected;
    static int shownIndex;
    public static int tick;
    /**
     * After buildMenu it holds only the non-null links, matched by index with pages.
     */
    static String[] links;
    static Object[] noLinkPanel;
    static Object[] errorPanel;
    static Image leftArrow;
    static Image rightArrow;
    /**
     * Set to 34 by buildMenu, the same value placed first in each page's int array at index 9.
     */
    static int confirmCode;
    static int[][] pageResourceIds;
    static int pageCount;

    public final void run()
    {
        // linkUrl holds the address to open; selected -1 means the platform request failed.
        if (!GameMidlet.openUrl(linkUrl))
        {
            selected = -1;
        }
    }

    /**
     * The title, image and text arrays are read up to titleIds.length, while linkList is read up
     * to its own length and indexes titles and texts, so linkList must not be longer than
     * titleIds.
     */
    public static void buildMenu(int[] titleIds, int[] titleImageIds, int[] textIds, int[] textImageIds, String[] linkList, int leftKey, int rightKey)
    {
        int length;
        String[] titles = new String[length = titleIds.length];
        Image[] titleImages = new Image[length];
        String[] texts = new String[length];
        Image[] textImages = new Image[length];
        for (int j = 0; j < length; j++)
        {
            titles[j] = GameDisplay.getText(titleIds[j]);
            titleImages[j] = GameDisplay.loadImage(titleImageIds[j]);
            texts[j] = GameDisplay.getText(textIds[j]);
            textImages[j] = GameDisplay.loadImage(textImageIds[j]);
        }
        links = linkList;
        pageCount = 0;
        // Only non-null links get a page, so null entries in linkList are skipped.
        for (int j = 0; j < linkList.length; j++)
        {
            if (linkList[j] != null)
            {
                pageCount++;
            }
        }
        confirmCode = 34;
        int arrowMargin = 0;
        // With more than one page, leave room for the arrow icons
        if (pageCount > 1)
        {
            leftArrow = GameDisplay.loadImage(655361);
            rightArrow = GameDisplay.loadImage(655362);
            arrowMargin = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }
        // links and pages share pageIndex, so page k belongs to links[k].
        links = new String[pageCount];
        pages = new Object[pageCount][];
        int pageIndex = 0;
        for (int j = 0; j < linkList.length; j++)
        {
            if (linkList[j] != null)
            {
                links[pageIndex] = linkList[j];
                String pageTitle = null;
                if (titles[j] != null)
                {
                    pageTitle = titles[j];
                }
                String pageText = null;
                if (texts[j] != null)
                {
                    String text = texts[j];
                    // Each page body gets the suffix from getHint(2) added on the end.
                    pageText = new StringBuffer().append(text).append(GameDisplay.getHint(2)).toString();
                }
                // Each page is a 28-slot panel whose int array at index 9 gets 34 and 5 in its
                // first two entries, while the two extra panels set only the first entry, to 1.
                Object[] page = new Object[28];
                AnimationData.allocateStateArrays(page);
                AnimationData.initTable(page, 1, 2, 0);
                AnimationData.setHeader(page, pageTitle, null, 1);
                AnimationData.setItem(page, 0, 1, pageText, 0);
                ((int[]) page[9])[0] = 34;
                ((int[]) page[9])[1] = 5;
                AnimationData.layout(page, GameDisplay.getScreenWidth() - arrowMargin, GameDisplay.getScreenHeight(), false);
                pages[pageIndex] = page;
                pageIndex++;
            }
        }
        // Both extra panels are laid out at the full screen width, without the arrow margin.
        String heading = GameDisplay.getText(47);
        Object[] mainPage = new Object[28];
        AnimationData.allocateStateArrays(mainPage);
        errorPanel = mainPage;
        AnimationData.initTable(mainPage, 1, 1, 0);
        AnimationData.setHeader(errorPanel, heading, null, 1);
        AnimationData.setItem(errorPanel, 0, 1, GameDisplay.getText(126), 0);
        ((int[]) errorPanel[9])[0] = 1;
        AnimationData.layout(errorPanel, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
        Object[] helpPage = new Object[28];
        AnimationData.allocateStateArrays(helpPage);
        noLinkPanel = helpPage;
        AnimationData.initTable(helpPage, 1, 1, 0);
        AnimationData.setHeader(noLinkPanel, heading, null, 1);
        AnimationData.setItem(noLinkPanel, 0, 1, GameDisplay.getText(127), 0);
        ((int[]) noLinkPanel[9])[0] = 1;
        AnimationData.layout(noLinkPanel, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
    }
}
