import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The test harness: starts the real DCGravity inside MicroEmulator without a display, the way
 * org.microemu.app.Headless does, then presses the phone's keys, reads the screen and the
 * record stores, and records the URLs the game hands to platformRequest.
 */
public final class Phone implements EmulatorContext {
    /**
     * Negative codes for arrows, fire and soft keys; digit keys go in as their char values, so '6'
     * is 54.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The record stores outlive a restart of the game, as on a phone. */
    static RecordStoreManager stores = new MemoryRecordStoreManager();

    /** One display for the JVM: the emulator keeps the device of its first start. */
    private static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    /**
     * volatile: written by the emulator's repaint thread, read by the test thread in screen().
     */
    private static volatile J2SEMutableImage shown;

    static {
        displayComponent.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                shown = (J2SEMutableImage) image;
            }
        });
    }
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    public final List<String> requests = new ArrayList<String>();
    public boolean requestsFail;
    public MIDlet midlet;
    private int held;
    private Common emulator;

    /** Starts DCGravity, with the descriptor's properties when a .jad path is given. */
    public static Phone start(String jad) {
        final Phone phone = new Phone();
        phone.emulator = new Common(phone);
        phone.emulator.setRecordStoreManager(stores);
        List<String> params = new ArrayList<String>();
        if (jad != null) {
            params.add("--propertiesjad");
            params.add(jad);
        }
        params.add("DCGravity");
        phone.emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set again after initParams, so the manager in place when the MIDlet starts is the shared
        // one.
        phone.emulator.setRecordStoreManager(stores);
        phone.emulator.initMIDlet(true);
        // The MIDlet just started; keys, reflection and lifecycle calls all go through it.
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    public static Phone start() {
        return start(null);
    }

    /** Forgets every record store, as a fresh install does. */
    public static void wipe() {
        stores = new MemoryRecordStoreManager();
    }

    public void press(int key) {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.getDisplayAccess().keyPressed(key);
        // A short hold between press and release, then time for the game to act before the next
        // key.
        sleep(80);
        if (access.getDisplayAccess() != null) { // null once the key ended the MIDlet
            access.getDisplayAccess().keyReleased(key);
        }
        sleep(120);
    }

    public void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Types digits on the keypad. */
    public void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Each char passes as its key code, so '0' is 48.
            press(digits.charAt(i));
        }
    }

    public BufferedImage screen() {
        J2SEMutableImage image = shown;
        // A copy, so later repaints leave the returned image unchanged.
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        return copy;
    }

    /** Reads a field of one of the game's classes, loaded as the phone loaded them. */
    public Object get(String className, String field) {
        try {
            // Through the MIDlet's class loader: the same name in another loader is another class
            // with its own statics.
            java.lang.reflect.Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
            f.setAccessible(true);
            // Instance fields are read on the MIDlet object, so only the MIDlet's own class has
            // instance fields readable here.
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : midlet);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen script: [6] is GameDisplay's state array, [15][0] the slot shown. */
    public Object[] script() {
        return (Object[]) get("DCGravity", "currentScreen");
    }

    /** The slot the screen script shows, or -1 while loading or between slots. */
    public int slot() {
        Object[] script = script();
        return script == null ? -1 : ((int[]) script[15])[0];
    }

    public boolean awaitSlot(final int slot, long ms) {
        return await(new Condition() {
            public boolean holds() {
                return slot() == slot;
            }
        }, ms);
    }

    /** The game screen (GameDisplay's state array, entry 2), or null outside a run. */
    public Object game() {
        return ((Object[]) script()[6])[2];
    }

    /** A field of the running game screen or of its Widget base. */
    private java.lang.reflect.Field gameFieldNamed(String name) {
        // getDeclaredField sees only a class's own fields, so the search climbs to the base
        // classes.
        for (Class<?> c = game().getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // in the base class
            }
        }
        // Reached only when no class up the chain declares the name.
        throw new IllegalStateException(name);
    }

    /** Reads a field of the running game screen, static or not. */
    public Object gameField(String name) {
        try {
            // For a static field the game object passed is ignored.
            return gameFieldNamed(name).get(game());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setGameField(String name, Object value) {
        try {
            gameFieldNamed(name).set(game(), value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text id of the game's text pack, as the game reads it. */
    public String text(int id) throws Exception {
        // getText is static, hence the null target.
        return (String) Class.forName("GameDisplay", true, midlet.getClass().getClassLoader()).getMethod("getText", int.class).invoke(null, id);
    }

    /** Holds one key of the keypad (0 = none), releasing the one held before. */
    public void hold(int key) {
        // Repeating the held key sends nothing, so the game sees no second press.
        if (key == held) {
            return;
        }
        if (held != 0) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(held);
        }
        if (key != 0) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        }
        held = key;
    }

    /** A descriptor of a try's own: res/DCGravity.jad's MIDlet lines plus the given properties. */
    public static String jad(String... properties) throws java.io.IOException {
        // A temp file per call, removed when the JVM exits.
        java.io.File file = java.io.File.createTempFile("dcgravity", ".jad");
        file.deleteOnExit();
        // Resolved against the working directory, so tests must run from the project root.
        List<String> lines = new ArrayList<String>(java.nio.file.Files.readAllLines(new java.io.File("res/DCGravity.jad").toPath()));
        // Added after the stock lines, each property as a line of its own.
        lines.addAll(java.util.Arrays.asList(properties));
        java.nio.file.Files.write(file.toPath(), lines);
        return file.getPath();
    }

    /** From the start: skips the intro, confirms the trial page and waits for the main menu. */
    public void toMainMenu() {
        if (!awaitSlot(23, 15000)) {
            throw new AssertionError("no intro, slot " + slot());
        }
        press(FIRE);
        if (!awaitSlot(25, 10000)) {
            throw new AssertionError("no trial page, slot " + slot());
        }
        sleep(300);
        press(SOFT_LEFT);
        if (!awaitSlot(0, 10000)) {
            throw new AssertionError("no main menu, slot " + slot());
        }
        sleep(300);
    }

    /** From the main menu: moves down to Play, opens the endless run and confirms its trial page. */
    public void startEndlessRun(int downsToPlay) {
        press(DOWN, downsToPlay);
        press(FIRE);
        if (!awaitSlot(13, 5000)) {
            throw new AssertionError("no play menu, slot " + slot());
        }
        press(FIRE);
        if (!awaitSlot(35, 5000)) {
            throw new AssertionError("no trial page before the run, slot " + slot());
        }
        sleep(300);
        press(SOFT_LEFT);
        if (!awaitSlot(34, 10000)) {
            throw new AssertionError("no run, slot " + slot());
        }
    }

    /** From the main menu with the focus on Play: opens Play, Race and "Levels 1-8". */
    public void openLevelsOneToEight() {
        press(FIRE);
        if (!awaitSlot(13, 5000)) {
            throw new AssertionError("no play menu, slot " + slot());
        }
        press(DOWN);
        press(FIRE);
        if (!awaitSlot(12, 5000)) {
            throw new AssertionError("no race menu, slot " + slot());
        }
        press(FIRE);
        if (!awaitSlot(16, 5000)) {
            throw new AssertionError("no levels 1-8, slot " + slot());
        }
    }

    /** The first record of a record store, or null when there is none. */
    public static byte[] record(String store) {
        try {
            // With create false a missing store throws, which the catch turns into null.
            javax.microedition.rms.RecordStore rs = stores.openRecordStore(store, false);
            javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // Only the first record is read.
            return e.hasNextElement() ? e.nextRecord() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given ms for the condition; false when it never held. */
    public boolean await(Condition condition, long ms) {
        // Exceptions from the condition count as not yet, since the screen may still be loading;
        // checked every 50 ms, false once the deadline passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(50);
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    public void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    public void stop() {
        try {
            // Failures are ignored, so stopping twice, by the test and again in @After, does no
            // harm.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        } catch (Exception e) {
            // already gone
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public java.io.InputStream getResourceAsStream(String name) {
        // Resources come from the current MIDlet's class, so they are found where the game's
        // classes are.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        // Every URL is recorded, also when the request is made to fail.
        requests.add(url);
        // In MIDP a true return tells the MIDlet it must exit before the request can go on.
        return !requestsFail;
    }
}
