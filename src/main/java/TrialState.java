/**
 * Tracks a trial set by app strings 10 to 12: a link string whose presence enables the trial, a
 * time limit in seconds, and a maximum launch count kept in the record named pc. The state field
 * picks one of three menus that buildMenus builds on demand; 1 means a limit was passed, and
 * command 4 sets 2. processInput selects the menu for the current state and then feeds keys to it,
 * and a choice either resumes play with result 4, opens the link, or finishes and asks the midlet
 * to exit. GameMidlet adds to elapsed each frame while active and sets state 1 when time runs out.
 */
public final class TrialState implements Runnable
{
    /**
     * Menu shown now; null until processInput selects menuItems[state], and cleared when a choice
     * resumes play.
     */
    Object[] menus;
    /**
     * Three menus indexed by state, rebuilt whenever this is null.
     */
    private Object[][] menuItems;
    private String linkUrl;
    int state = 0;
    int elapsed;
    /**
     * Limit in ms; 0 means no time limit, and the loop then does not count elapsed.
     */
    int timeLimit;
    boolean active;
    /**
     * Launches so far, this one included, read from the stored byte.
     */
    private int count;
    /**
     * 0 or an absent string means there is no launch limit.
     */
    private int maxCount;
    /**
     * False only when string 10 is exactly nolink; a null string counts as having a link, but then
     * enabled is false.
     */
    private boolean hasLink;
    boolean enabled;
    /**
     * Once set, processInput returns 0 at once.
     */
    boolean finished;

    public TrialState()
    {
        linkUrl = GameDisplay.getAppString(10);
        enabled = linkUrl != null;
        hasLink = !"nolink".equals(linkUrl);
        String s;
        if ((s = GameDisplay.getAppString(11)) != null)
        {
            // Seconds are turned into ms: a value of 30 gives 30000.
            timeLimit = Integer.parseInt(s) * 1000;
        }
        String s1;
        if ((s1 = GameDisplay.getAppString(12)) != null)
        {
            maxCount = Integer.parseInt(s1);
            if (maxCount != 0)
            {
                // Stored launch counter, incremented on every start
                byte[] bs;
                // The count is stored in one byte, so values above 127 read back negative.
                if ((bs = GameDisplay.readRecord("pc")) != null)
                {
                    count = bs[0];
                }
                else
                {
                    bs = new byte[1];
                }
                count++;
                bs[0] = (byte) count;
                GameDisplay.writeRecord("pc", bs, 1);
                // Example: maxCount 3 and a stored 3 make count 4, which is over the limit, so
                // state starts at 1.
                if (count > maxCount)
                {
                    state = 1;
                }
            }
        }
    }

    /**
     * Command 2 locks the records and recomputes state from the launch count, and command 4 stops
     * the clock and selects menu 2; both return true, while other commands and a disabled trial
     * return false.
     */
    public final boolean handleCommand(int command)
    {
        if (!enabled)
        {
            return false;
        }
        if (command == 2)
        {
            GameDisplay.lockRecords();
            if (count > maxCount)
            {
                state = 1;
            }
            else
            {
                state = 0;
            }
            return true;
        }
        if (command == 4)
        {
            active = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when no trial applies, 4 when play should resume, and 0 otherwise; a call that
     * finds a different menu from menuItems[state] only selects and resets it, so keys reach the
     * menu from the next call on.
     */
    public final int processInput(int key)
    {
        if (!enabled)
        {
            return 2;
        }
        if (finished)
        {
            return 0;
        }
        int result = 0;
        if (menuItems == null)
        {
            buildMenus();
        }
        if (this.menus != null && this.menus == menuItems[state])
        {
            int[] is;
            if ((is = AnimationData.advanceScroll(this.menus, key)) != null)
            {
                // Choices 1 and 5 resume play, 24 opens the link and finishes, and 6 finishes
                // without it.
                if (is[1] == 1)
                {
                    active = true;
                    result = 4;
                }
                else if (is[1] == 24)
                {
                    GameMidlet.openUrl(linkUrl);
                    finished = true;
                }
                else if (is[1] == 5)
                {
                    active = true;
                    result = 4;
                }
                else if (is[1] == 6)
                {
                    finished = true;
                }
            }
        }
        else
        {
            this.menus = menuItems[state];
            AnimationData.reset(this.menus);
        }
        // Resuming resets state to 0, clears the slots and drops the built menus, so the next call
        // rebuilds them with the current count.
        if (result != 0)
        {
            state = 0;
            GameDisplay.clearSlots();
            this.menus = null;
            menuItems = null;
        }
        // destroyApp(false) only sets the exit flags, and the loop carries out the exit on its
        // next pass.
        if (finished)
        {
            try
            {
                GameMidlet.instance.destroyApp(false);
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    public final void run()
    {
    }

    /**
     * Menu 0 shows text 128, plus the launches left when a count limit exists, and offers choice
     * 1. Menu 1 shows the over-limit or normal text followed by the link or no-link text, and menu
     * 2 shows only that link or no-link text. With a link, menus 1 and 2 offer choice 24; menu 1
     * always offers 6, and menu 2 offers 6 past the count limit or 5 within it.
     */
    public final void buildMenus()
    {
        String s = GameDisplay.getText(128);
        String s1;
        if (maxCount > 0)
        {
            // Launches left counts this one: maxCount 5 and count 2 give 5 - 2 + 1 = 4.
            s = new StringBuffer().append(s).append("\\n").append(GameDisplay.replaceArgs(GameDisplay.getText(129), new String[]{"" + (maxCount - count + 1)})).toString();
            if (count > maxCount)
            {
                s1 = GameDisplay.getText(130);
            }
            else
            {
                s1 = GameDisplay.getText(131);
            }
        }
        else
        {
            s1 = GameDisplay.getText(131);
        }
        String s2;
        String s3;
        if (hasLink)
        {
            GameDisplay.setSlot(24, 132, null, 0);
            s2 = new StringBuffer().append(s1).append("\\n").append(GameDisplay.getText(133)).toString();
            s3 = GameDisplay.getText(134);
        }
        else
        {
            s3 = GameDisplay.getText(135);
            s2 = new StringBuffer().append(s1).append("\\n").append(s3).toString();
        }
        this.menuItems = new Object[3][];
        String s4 = GameDisplay.getText(136);
        Object[][] menuItems = this.menuItems;
        Object[] os = new Object[28];
        AnimationData.allocateStateArrays(os);
        menuItems[0] = os;
        AnimationData.initTable(this.menuItems[0], 1, 2, 0);
        AnimationData.setHeader(this.menuItems[0], s4, null, 1);
        AnimationData.setItem(this.menuItems[0], 1, 1, s, 0);
        ((int[]) this.menuItems[0][9])[0] = 1;
        AnimationData.layout(this.menuItems[0], GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
        Object[][] menuItems1 = this.menuItems;
        Object[] os1 = new Object[28];
        AnimationData.allocateStateArrays(os1);
        menuItems1[1] = os1;
        AnimationData.initTable(this.menuItems[1], 1, 2, 0);
        AnimationData.setHeader(this.menuItems[1], s4, null, 1);
        AnimationData.setItem(this.menuItems[1], 1, 1, s2, 0);
        if (hasLink)
        {
            ((int[]) this.menuItems[1][9])[0] = 24;
        }
        ((int[]) this.menuItems[1][9])[1] = 6;
        AnimationData.layout(this.menuItems[1], GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
        Object[][] menuItems2 = this.menuItems;
        Object[] os2 = new Object[28];
        AnimationData.allocateStateArrays(os2);
        menuItems2[2] = os2;
        AnimationData.initTable(this.menuItems[2], 1, 2, 0);
        AnimationData.setHeader(this.menuItems[2], s4, null, 1);
        AnimationData.setItem(this.menuItems[2], 1, 1, s3, 0);
        if (hasLink)
        {
            ((int[]) this.menuItems[2][9])[0] = 24;
        }
        if (count > maxCount)
        {
            ((int[]) this.menuItems[2][9])[1] = 6;
        }
        else
        {
            ((int[]) this.menuItems[2][9])[1] = 5;
        }
        AnimationData.layout(this.menuItems[2], GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight(), false);
    }

    /**
     * Returns text 46 whenever the trial is enabled, not the stored linkUrl.
     */
    public final String getLinkUrl()
    {
        if (!enabled)
        {
            return null;
        }
        return GameDisplay.getText(46);
    }

    /**
     * 4 when the trial applies, otherwise 2, the same value processInput returns when disabled.
     */
    public final int getScreenType()
    {
        if (enabled)
        {
            return 4;
        }
        return 2;
    }
}
