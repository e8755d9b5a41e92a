import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads, in its plainest working form.
 * Run: cd /work/main && java -Djava.awt.headless=true res/MakeData.java res
 * Layouts follow the readers: GameDisplay.openData/readSlice (packs), getText (l0_0), loadStrings (p),
 * AnimationData.loadFrames (screen script), parseFrame (animations), loadFont (fonts), DCGravity stage 4
 * (soft-key slot table), GameDisplay.runMenuAction 24 (link pages). All numbers are big-endian.
 */
public class MakeData {
    /**
     * Output directory; main sets it before any file is written.
     */
    static Path dir;

    /** Big-endian byte builder. */
    static class B {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * Writes the low 8 bits of each value, so -1 and 255 give the same byte.
         */
        B b(int... v) { for (int x : v) o.write(x); return this; }
        /**
         * Writes the low 16 bits, high byte first: -1 becomes FF FF and 600 becomes 02 58.
         */
        B s(int... v) { for (int x : v) { o.write(x >> 8); o.write(x); } return this; }
        /**
         * Writes two 16-bit halves, high half first.
         */
        B i(int... v) { for (int x : v) { s(x >> 16); s(x); } return this; }
        B raw(byte[] d) { o.write(d, 0, d.length); return this; }
        /**
         * Writes a u16 byte length, then the UTF-8 bytes. For ASCII text this is the layout
         * DataInputStream.readUTF reads.
         */
        B utf(String t) { byte[] d = t.getBytes(java.nio.charset.StandardCharsets.UTF_8); s(d.length); return raw(d); }
        int size() { return o.size(); }
        byte[] get() { return o.toByteArray(); }
    }

    /** Pack: u32 totalLen (whole file), u32 count, u32 absolute offset[count], then the entries. */
    static void pack(String name, byte[]... entries) throws IOException {
        // Offset of the first entry is 8 header bytes plus 4 per offset, e.g. 20 for three
        // entries. An empty pack is just its 8-byte header.
        int at = 8 + 4 * entries.length;
        B head = new B(), body = new B();
        // Each offset is taken before its entry is appended, so offsets count from the start of
        // the file.
        for (byte[] e : entries) { head.i(at + body.size()); body.raw(e); }
        Files.write(dir.resolve(name), new B().i(at + body.size(), entries.length).raw(head.get()).raw(body.get()).get());
    }

    // ---------------------------------------------------------------- texts (l0_0)
    static final TreeMap<Integer, String> T = new TreeMap<>();
    /**
     * A repeated id replaces the earlier text. Ids come out sorted whatever the call order.
     */
    static void t(int id, String s) { T.put(id, s); }

    static void texts() {
        // Ids the code asks for.
        t(2, "EN"); t(3, "OK"); t(4, "Menu"); t(8, "Try again"); t(16, "Next"); t(20, "Quit trial");
        t(21, "Locked"); t(22, "Cheats on!"); t(26, "Play"); t(42, "Loading..."); t(43, "Go!");
        t(44, "Get ready!"); t(45, "You beat every level!\\nWell done!"); t(46, "Trial info");
        t(47, "More games");
        // "\\n" in these strings is a backslash and an n, two table characters; a real line break
        // would make writeTexts fail.
        t(49, "DC GRAVITY\\n\\nFall down the track, steer with 4 and 6, boost with 8.\\n\\nPress 5 to go on.");
        t(50, "Results"); t(51, "Time"); t(59, "Score"); t(71, "High scores");
        String[] names = {"Ada", "Ben", "Cy", "Dee", "Eve", "Fay", "Gus", "Hal", "Ivy", "You"};
        for (int k = 0; k < 10; k++) t(72 + k, names[k]);
        t(83, "How to play"); t(84, "Controls"); t(85, "Controls");
        t(96, "Out of energy!"); t(97, "You missed the finish gate!"); t(98, "Blown away by the wind!");
        t(103, "Catch coins: they give energy."); t(104, "Spikes and blocks slow you down.");
        t(105, "Watch your energy bar."); t(106, "Good luck!"); t(107, "Race your rival to the bottom.");
        t(108, "Pass through the finish gate."); t(109, "Get to the bottom first to win.");
        t(110, "Blocks bounce you back."); t(111, "Wind pushes you. Steer against it!");
        t(112, "Press 8 to boost."); t(113, "Press 4 and 6 to steer.");
        t(114, "Finish time"); t(115, "Distance"); t(118, "Win races to unlock more levels.");
        t(119, "\\nIt is free to visit."); t(120, "\\nSee you there."); t(121, "\\nHave fun.");
        t(124, "Open"); t(125, "en"); t(126, "The link could not be opened.");
        t(127, "Nothing to open here yet. Come back soon!");
        t(128, "Trial version."); t(129, "Launches left: %U"); t(130, "No launches left.");
        t(131, "Enjoy the game!"); t(132, "Buy"); t(133, "Press Buy to get the full game.");
        t(134, "Time is up! Buy the full game?"); t(135, "Time is up! Thanks for playing."); t(136, "Trial");
        // Ids the data uses (script, soft keys, link pages).
        t(140, "DC Gravity"); t(141, "More games (new)"); t(142, "Race"); t(143, "Endless run");
        t(144, "Options"); t(145, "Help"); t(146, "About"); t(147, "Reset progress"); t(148, "Exit");
        t(149, "Sound"); t(150, "Off"); t(151, "On"); t(152, "Back");
        t(176, "4 / 6: steer left and right\\n8: boost\\n5: start, then jump (costs energy)\\nRight soft key: pause");
        t(153, "Fall down the track as far as you can.\\n\\n"
                + "Coins give energy. Spikes, blocks and wind cost energy. When it runs out the run ends.\\n\\n"
                + "Endless run: go as far as you can.\\nRace: beat your rival down 16 tracks.\\n\\n"
                + "Win a race to unlock the next level. Wind zones push you sideways: steer against them.");
        t(154, "DC Gravity\\nA small falling game.\\n\\nMade with plain boxes for art.\\nhttp://localhost");
        t(155, "Reset progress?"); t(156, "No"); t(157, "Yes"); t(158, "Levels 1-8"); t(159, "Levels 9-16");
        t(160, "Level"); t(161, "Pro"); t(162, "Paused"); t(163, "Resume"); t(164, "Restart");
        t(165, "Quit to menu"); t(166, "Select"); t(167, "Retry"); t(168, "Levels"); t(169, "Pause");
        t(170, "Skip"); t(171, "Quit");
        t(172, "Games"); t(173, "More games are waiting at localhost.");
        t(174, "News"); t(175, "No news yet.");
    }

    /** Entry 0: 2 bytes + writeUTF(character table); entry k: text k, one table index per character. */
    static void writeTexts() throws IOException {
        StringBuilder table = new StringBuilder();
        // The table holds the 95 printable ASCII characters, so each text byte is the character
        // minus 32: 'A' (65) is stored as 33.
        for (char c = 32; c < 127; c++) table.append(c);
        // There is one entry per id up to the highest. Ids without a text become empty entries,
        // and entry 0 is always the table, even if id 0 had a text.
        byte[][] e = new byte[T.lastKey() + 1][];
        e[0] = new B().b(0, 0).utf(table.toString()).get();
        for (int k = 1; k < e.length; k++) {
            String s = T.getOrDefault(k, "");
            e[k] = new byte[s.length()];
            for (int j = 0; j < s.length(); j++) {
                int x = table.indexOf(String.valueOf(s.charAt(j)));
                // Any character outside 32..126 stops the build rather than writing a wrong index.
                if (x < 0) throw new IllegalStateException("text " + k + ": no '" + s.charAt(j) + "' in the table");
                e[k][j] = (byte) x;
            }
        }
        pack("l0_0", e);
    }

    // ---------------------------------------------------------------- settings (p)
    /** Records u8 index + writeUTF, to the end of the file. 16 (cheat) is left unset. */
    static void settings() throws IOException {
        Files.write(dir.resolve("p"), new B()
                .b(5).utf("http://localhost/games?aid=dcgravity&clk=0&car=0&lng=en!.!nolink")
                .b(10).utf("http://localhost/buy")
                .b(11).utf("600")
                .b(12).utf("10")
                .b(22).utf("1").get());
    }

    // ---------------------------------------------------------------- screen script (r2/e0)
    static final int NONE = 255, SELECT = 10, BACK = 11, EXIT = 12;

    /** eventTarget[event]: the slot each event leads to (-1 = stay). */
    static final int[] EVENTS = {
        27, 7, 24, 13, 12, 36, 14, 23, 38, -1,  //  0 trial over, 1 how to play, 2 links on, 3 scores closed, 4 race, 5 results, 6 pause, 7 splash, 8 intro
        34, 25, 34, 0, 34, -1, -1, 0, -1, 24,     // 10 retry, 11 trial start page, 12 next level, 13 menu, 14 resume, 15 sound, 17 reset, 19 more games
        34, 2, 16, 15, 34, 34, 8, 35, 26, -1,     // 20 start, 21 help menu, 22/23 level lists, 24/25 start level, 26 about, 27 endless, 28 trial info, 29 sound
        -1, -1, -1, -1, -1, -1, -1, -1, 4, 36,    // 38 options, 39 high scores
        5, 13, 32, 12, 16, 15, 34, 0,             // 40 reset?, 41 play menu, 42 exit, 43 race menu, 44/45 lists, 46 run, 47 quit to the main menu
        6                                         // 48 controls (no effect in GameDisplay.handleEvent)
    };
    /**
     * 22 + 15 + 11 = 48 slots; the EVENTS targets and the layer lists index into this range.
     */
    static final int P = 22, TB = 15, C = 11, SLOTS = P + TB + C;   // panels 0-21, tables 22-36, conditions 37-47

    static int[] item(int text, int event) { return new int[] {0, text, event}; }
    static int[] text(int text) { return new int[] {4, text}; }
    static int[] option(int text, int event, int... choices) {
        int[] r = new int[3 + choices.length];
        r[0] = 1; r[1] = text; r[2] = event;
        System.arraycopy(choices, 0, r, 3, choices.length);
        return r;
    }
    /**
     * Text -1 and no event.
     */
    static final int[] HIDDEN = item(-1, NONE);

    /** Panel record: header, soft keys (slot key + event, 255 = none), then the items. */
    static byte[] panel(int type, int align, int style, int header, int lk, int le, int rk, int re, int[]... items) {
        // The item count is one byte, so a panel holds at most 255 items. Soft keys go out as
        // single bytes, so -1 is written as 255, the same as NONE.
        B r = new B().b(items.length, type, align, style).i(header, -1).b(0, 1, lk, le, rk, re);
        for (int[] it : items) {
            r.b(it[0]).i(it[1]);
            // A plain item gets three empty (-1, 0) pairs, then its event.
            if (it[0] == 0) { for (int k = 0; k < 3; k++) r.i(-1).b(0); r.b(it[2]); }
            if (it[0] == 4) r.i(-1).b(0);
            if (it[0] == 1) {
                for (int k = 0; k < 4; k++) r.i(-1).b(0);
                // An option writes its choice count, the choice texts and one empty pair per
                // choice, then its event.
                r.b(it.length - 3);
                for (int k = 3; k < it.length; k++) r.i(it[k]);
                for (int k = 3; k < it.length; k++) r.i(-1).b(0);
                r.b(it[2]);
            }
        }
        return r.get();
    }
    /**
     * Select goes on the left key with no event of its own; the caller gives the right key and its
     * event.
     */
    static byte[] menu(int header, int rk, int re, int[]... items) { return panel(0, 3, 2, header, SELECT, NONE, rk, re, items); }
    static byte[] page(int header, int body) { return panel(1, 0, 1, header, BACK, NONE, -1, NONE, text(body)); }
    static byte[] table(int... events) { B r = new B().b(events.length); for (int e : events) r.b(e); return r.get(); }

    static void script() throws IOException {
        byte[][] rec = new byte[SLOTS][];
        int[] layer = new int[SLOTS];
        java.util.Arrays.fill(layer, -1);
        // Zero items, no header text and no keys: every panel slot not set below holds this.
        byte[] unused = panel(0, 0, 2, -1, -1, NONE, -1, NONE);
        for (int k = 0; k < P; k++) rec[k] = unused;
        for (int k = P; k < P + TB; k++) rec[k] = table();
        // A condition is two event bytes; event 13 targets slot 0 (EVENTS[13]).
        for (int k = P + TB; k < SLOTS; k++) rec[k] = new B().b(13, 13).get();   // unused conditions: to the main menu
        // Layer 0: menus; 1: trial pages (no load steps); 2: the game and its pause menu; 3: trial start; 4: splash;
        // 5: the link pages, so the main menu is built again on return, with item 5 (links seen) that handleTransition focuses;
        // 6: the reset question, so the level lists are built again after a reset.
        int[][] layers = {{0, 2, 4, 6, 7, 8, 12, 13, 15, 16, 32, 36}, {26, 27, 33, 35}, {14, 34}, {25}, {22, 23}, {24}, {5}};
        // Slots in no list keep layer -1, which is written as the byte 255.
        for (int l = 0; l < layers.length; l++) for (int s : layers[l]) layer[s] = l;

        // Main menu. GameDisplay: item 0 shown in trial (text 46), 1/5 shown by the links flag, 2 takes text 26, 3/8 hidden.
        rec[0] = menu(140, EXIT, 42, item(46, 28), item(141, 2), item(26, 41), HIDDEN, item(144, 38), item(47, 19),
                item(145, 21), item(146, 26), HIDDEN, item(147, 40), item(148, 42));
        // Options: item 0 the sound cycler (GameDisplay sets its value), items 1-4 hidden, 5 shown.
        rec[4] = menu(144, BACK, NONE, option(149, 29, 150, 151), HIDDEN, HIDDEN, HIDDEN, HIDDEN, item(152, 13));
        rec[5] = menu(155, BACK, NONE, item(156, 13), item(157, 17));
        rec[2] = menu(145, BACK, NONE, item(83, 1), item(84, 48));   // help: GameDisplay gives items 0 and 1 texts 83 and 84
        rec[6] = page(85, 176);
        rec[7] = page(83, 153);
        rec[8] = page(146, 154);
        rec[12] = menu(142, BACK, NONE, item(158, 44), item(159, 45));
        // Play menu: header text 26; 36 returns here (event 3), which also clears the scores screen's close flag.
        rec[13] = menu(26, BACK, NONE, item(143, 27), item(142, 4), item(71, 39));
        // Pause: items 1 and 3 shown plus 0 and >= 7; item 3 the sound cycler. Back resumes.
        rec[14] = menu(162, BACK, 14, item(163, 14), item(164, 10), HIDDEN, option(149, 15, 150, 151),
                HIDDEN, HIDDEN, HIDDEN, item(165, 47));
        int[][] easy = new int[8][], pro = new int[8][];
        for (int k = 0; k < 8; k++) { easy[k] = item(160, 24); pro[k] = item(161, 25); }
        // Right key event 43 leads to slot 12, the race menu. Every level item fires 24 or 25, and
        // both lead to slot 34.
        rec[15] = menu(159, BACK, 43, pro);
        rec[16] = menu(158, BACK, 43, easy);
        rec[22] = table(7);    // splash -> intro
        rec[23] = table(8);    // intro -> trial?
        rec[25] = table(13);   // trial start page -> main menu
        rec[26] = table(13);   // trial info -> main menu
        rec[33] = table(13);   // not reached: GameDisplay passes no keys to 33
        rec[35] = table(46);   // trial page before an endless run -> the run
        rec[38] = new B().b(11, 13).get();   // condition 38 (trial on): start page, else main menu

        // The header is the event count, a zero byte, then one s16 target per event, with -1
        // written as FF FF.
        B head = new B().b(EVENTS.length, 0);
        for (int e : EVENTS) head.s(e);
        head.b(layers.length, P, TB, C);
        for (int l : layer) head.b(l);
        // Records start after the 152 header bytes, 48 u16 offsets and the initial-slot byte: 152
        // + 96 + 1 = 249. These offsets count from the start of the entry, not of the file.
        int at = head.size() + 2 * SLOTS + 1;
        B body = new B();
        for (byte[] r : rec) { head.s(at + body.size()); body.raw(r); }
        // This byte sits between the offsets and the records, which is why at counts one more
        // byte.
        head.b(22);   // initial slot: the splash
        pack("r2", head.raw(body.get()).get());
    }

    // ---------------------------------------------------------------- fonts (r3-r8)
    /** Glyph sheet PNG (outlined, from a standard font) and metrics for characters 32..126. */
    static byte[][] font(int size, int rgb) throws IOException {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        // One pixel of outline goes above and below each glyph, so cell = asc + desc + 2.
        int asc = fm.getAscent() - 1, desc = fm.getDescent(), cell = asc + desc + 2;
        int n = 127 - 32, x = 0, y = 0;
        int[][] g = new int[n][];
        for (int k = 0; k < n; k++) {
            // Two more pixels per glyph make room for the outline on each side.
            int adv = fm.charWidth((char) (32 + k)) + 2;
            if (x > 127) { x = 0; y += cell; }           // sheet x must stay <= 127 (read as a signed byte)
            g[k] = new int[] {x, y, adv};
            x += adv;
        }
        // The 20 pixels past 128 hold the last glyph of a row, which may start at x 127.
        BufferedImage img = new BufferedImage(128 + 20, y + cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = img.createGraphics();
        gr.setFont(f);
        // Metrics header: u16 glyph count, a zero byte, ascent + 1, descent + 1, the count again
        // as a byte, then the first character code 32 as u16.
        B m = new B().s(n).b(0, asc + 1, desc + 1).b(n).s(32);
        for (int k = 0; k < n; k++) {
            String c = String.valueOf((char) (32 + k));
            gr.setColor(Color.BLACK);
            // Black copies shifted by up to one pixel each way form the outline. The coloured
            // glyph must be drawn after them so it sits on top.
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) gr.drawString(c, g[k][0] + 1 + dx, g[k][1] + 1 + asc + dy);
            gr.setColor(new Color(rgb));
            gr.drawString(c, g[k][0] + 1, g[k][1] + 1 + asc);
            // sheetX is written as a byte; sheetY is u16 because rows can go past 255.
            m.b(g[k][0]).s(g[k][1]).b(g[k][2], cell, asc + 1);   // sheetX, sheetY, advance, cell height, top
        }
        return new byte[][] {png(img), m.get()};
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** Small white triangle pointing left (-1) or right (1): the link pages' arrows. */
    static byte[] arrow(int dir) throws IOException {
        BufferedImage img = new BufferedImage(6, 11, BufferedImage.TYPE_INT_ARGB);
        // Column c covers rows 5-c..5+c, so the last column spans all 11 rows. For dir < 0 the
        // one-pixel tip is at x 0.
        for (int c = 0; c < 6; c++) for (int r = 5 - c; r <= 5 + c; r++) img.setRGB(dir < 0 ? c : 5 - c, r, 0xFFFFFFFF);
        return png(img);
    }

    // ---------------------------------------------------------------- animations (r10-r20)
    /**
     * One placeholder animation: frames showing one filled rectangle (type 2) w x h centred on the
     * origin, with one type-0 box of the same size. Frames after the first share its data.
     * flags 2: s8/u8 coordinates, u16 durations.
     */
    static byte[] anim(int w, int h, int rgb, int frames, int ms, boolean loop) {
        // Halves use integer division: a 9 x 4 sprite gets anchor 4, 2.
        int ax = w / 2, ay = h / 2;
        // w and h go out as bytes, so each must stay below 256.
        B r = new B().b(2, frames, loop ? 1 : 0, 0, ax, ay, w, h, 0);
        for (int k = 0; k < frames; k++) r.b(k == 0 ? 255 : 0);
        // Durations are u16, so each is at most 65535 ms.
        for (int k = 0; k < frames; k++) r.s(ms);
        r.b(0);                                          // unused flag
        // -ax and -ay are written as signed bytes (-12 is F4), so a half size must be at most 128.
        r.b(0, 0, 1, 0, -ax, -ay, w, h);                 // frame 0: two values, one type-0 box
        r.s(1).b(2).i(rgb).b(-ax, -ay, w, h);            // one element: fillRect
        return r.get();
    }
    static byte[] sprite(int w, int h, int rgb) { return anim(w, h, rgb, 4, 100, true); }

    static final int PLAYER = 0x2060FF, RIVAL = 0xE02020, GREY = 0x909090;

    /** Animation id (file << 16 | entry) -> record; every entry not listed is a small grey box. */
    static final TreeMap<Integer, byte[]> A = new TreeMap<>();
    static void a(int id, byte[] rec) { A.put(id, rec); }

    static void anims() throws IOException {
        // Every entry 0-13 of files 10-20 gets a grey box first, so each pack is filled without
        // gaps. The calls below replace entries by id.
        for (int f = 10; f <= 20; f++) for (int e = 0; e <= 13; e++) a(f << 16 | e, sprite(8, 8, GREY));
        // Player poses (GameScreen.poseSprites[0] and its preload list) and the rival's (poseSprites[1]).
        for (int id : new int[] {1114115, 1114113, 1245186, 1245188, 1048576, 1310723, 983047, 917506, 1114117,
                983041, 1114114, 1179651, 1310725, 983049, 851970, 786433, 720898}) a(id, sprite(24, 24, PLAYER));
        for (int id : new int[] {1310726, 983043, 917508, 1048577, 1310724, 786434, 917507, 1245189, 655373,
                1179653, 1245187, 917504, 983040, 851972, 983050, 983042, 983044}) a(id, sprite(24, 24, RIVAL));
        a(786436, sprite(12, 12, 0xFFD700));     // coin (trap)
        a(786432, sprite(12, 12, 0xFFFF99));     // coin taken
        a(1245184, sprite(28, 14, 0x9020C0));    // hazard
        a(720897, sprite(28, 14, 0xFF80C0));     // hazard hit
        a(655372, sprite(32, 12, 0x8B4513));     // block
        a(983046, sprite(32, 12, 0xFF8000));     // block hit
        a(917509, sprite(60, 60, 0x00C000));     // finish gate, taller than a racer falls in one frame
        a(1245185, sprite(30, 24, 0x806040));    // ground tile
        a(1179650, sprite(30, 16, 0xFFFFFF));    // cloud tile
        a(1179654, sprite(30, 30, 0x40A040));    // hill tile
        a(1179648, sprite(30, 40, 0x707070));    // side
        a(786438, sprite(10, 10, 0xFF0000));     // alarm
        a(1310727, sprite(10, 10, 0xFFFF00));    // HUD icons: score, time, rival score
        a(1310728, sprite(10, 10, 0xFFFFFF));
        a(1310729, sprite(10, 10, RIVAL));
        a(851968, sprite(16, 10, 0x00FFFF));     // wind arrows
        a(983048, sprite(16, 10, 0x00FFFF));
        a(1114116, sprite(16, 16, 0xFF4040));    // low energy warning
        a(983045, sprite(20, 20, 0xFFFFFF));     // start sign
        for (int id : new int[] {720899, 786437, 1179649, 786435, 917505}) a(id, sprite(20, 20, 0xFFA0A0));   // hint pictures
        a(1048578, sprite(100, 8, 0xC0C0C0));    // loading screen: bar frame (its box centres it)
        a(1310721, sprite(100, 8, 0x00B000));    //   and the fill revealed from the left
        a(655364, anim(120, 40, 0x0060CB, 1, 1500, false));   // splash: plays once, 1.5 s
        for (int e = 6; e <= 11; e++) a(10 << 16 | e, anim(9, 4, 0xFFFFFF, 1, 200, true));   // panel scroll arrows

        // r10: 0 jingle (empty), 1-2 page arrows, 3 link pages, 4-13 animations.
        A.put(10 << 16, new byte[0]);
        A.put(10 << 16 | 1, arrow(-1));
        A.put(10 << 16 | 2, arrow(1));
        // Link pages: u8 n, then n x (body text, title text, png, png).
        A.put(10 << 16 | 3, new B().b(2).i(173, 172, -1, -1).i(175, 174, -1, -1).get());
        for (int f = 10; f <= 20; f++) {
            List<byte[]> e = new ArrayList<>();
            // The loop stops at the first missing entry, so an id above 13 would be written only
            // if every entry before it exists.
            for (int k = 0; A.containsKey(f << 16 | k); k++) e.add(A.get(f << 16 | k));
            pack("r" + f, e.toArray(new byte[0][]));
        }
    }

    // ---------------------------------------------------------------- soft-key slot table (r80/e1)
    /** 11-byte records: u8 key, s32 text, u8 icon mode, s32 icon (-1), u8 cost (0/1 left, 2 back, higher right). */
    static byte[] slots() {
        int[][] keys = {{1, 3, 1}, {2, 167, 1}, {5, 152, 2}, {6, 171, 2}, {7, 168, 2}, {9, 169, 2},
                {SELECT, 166, 0}, {BACK, 152, 2}, {EXIT, 148, 3}, {14, 170, 1}};
        B r = new B();
        // Each record is 1 + 4 + 1 + 4 + 1 = 11 bytes.
        for (int[] k : keys) r.b(k[0]).i(k[1]).b(0).i(-1).b(k[2]);
        return r.get();
    }

    public static void main(String[] args) throws IOException {
        // Defaults to "res" when no argument is given.
        dir = Paths.get(args.length > 0 ? args[0] : "res");
        // texts() fills T, which writeTexts reads, so it must run first.
        texts();
        writeTexts();
        settings();
        script();
        byte[][] small = font(10, 0xFFFF40), body = font(11, 0xFFFFFF);
        pack("r3", small[0]);
        pack("r4", small[1]);
        pack("r5", body[0]);
        pack("r6", body[1]);
        // r7 and r8 reuse the body font.
        pack("r7", body[0]);
        pack("r8", body[1]);
        pack("r9", new byte[0]);                                  // music: may be empty
        anims();
        pack("r75", new byte[0], new byte[0], new byte[0]);        // e2: palette id list, empty
        // Entry 0 is empty; entry 1 is the soft-key slot table.
        pack("r80", new byte[0], slots());
    }
}
