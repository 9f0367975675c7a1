package unnamed;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * Runs the MIDlet in a headless MicroEmulator, through its MIDlet class loader, and presses keys
 * as a player does. The game's classes live in that loader, so their fields are read by name.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = '0', KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', KEY_9 = '9', STAR = '*', POUND = '#';

    private final Common common;

    /** Starts a new emulator with an empty record store. */
    Phone() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Logger.removeAllAppenders();
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--appclasspath");
        params.add("target/classes");
        params.add("--propertiesjad");
        params.add("target/cytevia.jad");
        params.add("CyteVia.CyteVia_2");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet again, with the record store the last run left. */
    void start() {
        common.initMIDlet(true);
        waitUntil("the game canvas", () -> canvas() != null && frames() > 0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The GameCanvas while it is the current screen, else null. */
    static Object canvas() {
        Object current = display() == null ? null : display().getCurrent();
        return current != null && current.getClass().getName().equals("unnamed.GameCanvas") ? current : null;
    }

    static int frames() {
        return (Integer) get("frameCount");
    }

    /** Holds the key for two frames, then lets go and waits two more. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        waitFrames(2);
        if (canvas() != null) {
            display().keyReleased(keyCode);
            waitFrames(2);
        }
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits n frames, or until the game has left the screen. */
    static void waitFrames(int n) {
        int end = frames() + n;
        waitUntil(n + " frames", () -> canvas() == null || frames() >= end);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + (canvas() == null ? ""
                            : " (screen " + get("currentScreen") + ", scene " + get("menuState") + ")"));
                }
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the menu scene is on screen and takes input. */
    static void waitScene(int scene) {
        waitUntil("scene " + scene, () -> (Integer) get("currentScreen") == 4
                && (Integer) get("menuState") == scene && (Integer) get("animFrame") > 10);
    }

    static void waitScreen(int screen) {
        waitUntil("screen " + screen, () -> (Integer) get("currentScreen") == screen);
    }

    /** Waits until a dialog is on screen and takes keys. */
    static void waitDialog() {
        waitUntil("a dialog that takes keys",
                () -> (Integer) get("currentScreen") == 2 && (Integer) get("animFrame") > 11);
    }

    /** Waits until a dialog takes keys, then closes it. */
    static void closeDialog() {
        waitDialog();
        press(SELECT);
    }

    /** Moves the map cursor tile by tile: 1 and 9 step along x, 3 and 7 along y. */
    static void moveTo(int x, int y) {
        for (int n = 0; n < 200 && (Integer) get("cursorDX") != x; n++) {
            press((Integer) get("cursorDX") > x ? KEY_1 : KEY_9);
        }
        for (int n = 0; n < 200 && (Integer) get("cursorDY") != y; n++) {
            press((Integer) get("cursorDY") > y ? KEY_3 : KEY_7);
        }
    }

    /** Record 1 of the game's record store "Rms". */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Rms", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int stat(int player, int index) {
        return ((int[][]) get("playerStats"))[player][index];
    }

    static short tile(int x, int y) {
        return ((short[]) get("tileFlags"))[x + (y << 6)];
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the game canvas, or a static of another game class ("MediaManager.paused"). */
    static Object get(String name) {
        try {
            Object canvas = canvas();
            if (canvas == null) {
                throw new AssertionError("the game canvas is not on screen");
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Class<?> type = canvas.getClass().getClassLoader().loadClass("unnamed." + name.substring(0, dot));
                return field(type, name.substring(dot + 1)).get(null);
            }
            return field(canvas.getClass(), name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int get(String name, int index) {
        return ((Number) Array.get(get(name), index)).intValue();
    }

    /** Calls a method of the game canvas, as the host or the game itself does. */
    static Object call(String method, Object... args) {
        try {
            Object canvas = canvas();
            for (Method m : canvas.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Object canvas = canvas();
            field(canvas.getClass(), name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
