/*
 * Starts GameMIDlet in MicroEmulator with no window and an in-memory record store, waits for its
 * GameScreen canvas, then drives the game by sending key codes through the DisplayAccess and by
 * reading, writing and calling the game's members by reflection. Timing follows the canvas's own
 * frameCounter and screen fields, polled with short sleeps under deadlines, so helpers such as tap
 * and startGame return only once the game loop has moved on. The canvas and display are set once
 * in the constructor and shared by every helper. pauseLoop freezes the state for direct rule
 * calls, and resumeLoop restarts the loop.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs GameMIDlet in MicroEmulator with no window, as org.microemu.app.Headless does,
 * presses its keys and reads the game's own state. The game's classes live in the MIDlet class
 * loader, so their fields are read by name.
 */
public class Phone {
    /**
     * Raw key codes, handed unchanged to DisplayAccess.keyPressed and keyReleased.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * The GameScreen instance shown after start. It is public so tests can pass it to the static
     * field helpers.
     */
    public final Object canvas;
    private final DisplayAccess display;

    public Phone() throws Exception {
        this(null);
    }

    /** Starts the MIDlet; records, when given, is the record store of an earlier run. */
    public Phone(RecordStoreManager records) throws Exception {
        // Headless keeps its Common in a private field, which find reaches by reflection.
        Headless headless = new Headless();
        Common emulator = (Common) field(headless, "emulator");
        // Asks for an in-memory record store and names GameMIDlet as the MIDlet class to run.
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("GameMIDlet");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The given manager replaces the one chosen from the arguments before the MIDlet starts,
        // so the new game sees what an earlier Phone saved.
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object current = null;
        // Polls up to 400 times, sleeping 5 ms each time, so about two seconds or more, for the
        // MIDlet to show its first Displayable.
        for (int i = 0; i < 400 && current == null; i++) {
            Thread.sleep(5);
            current = display.getCurrent();
        }
        // Compares by class name because GameScreen is loaded by the MIDlet's class loader and is
        // not visible to this class.
        if (current == null || !current.getClass().getName().equals("GameScreen")) {
            throw new AssertionError("GameMIDlet did not show its canvas: " + current);
        }
        canvas = current;
    }

    /** A field declared by the target's class or one above it, a private one too. */
    private static Field find(Object target, String name) throws Exception {
        // Walks up from the runtime class so that fields declared in a superclass such as
        // BaseCanvas are found. The first class that declares the name wins, so a subclass field
        // hides one of the same name above it.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object field(Object target, String name) throws Exception {
        return find(target, name).get(target);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        find(target, name).set(target, value);
    }

    /** A field of the canvas, its own or BaseCanvas' shared state. */
    public Object get(String name) throws Exception {
        return field(canvas, name);
    }

    /** A static field of one of the game's classes. */
    public Object shared(String className, String name) throws Exception {
        // getField resolves only public fields, inherited ones included. The null target is how
        // Field.get reads a static.
        return canvas.getClass().getClassLoader().loadClass(className).getField(name).get(null);
    }

    public static int num(Object target, String name) throws Exception {
        Object value = field(target, name);
        // Booleans become 1 or 0 so that await can wait on flags such as loaded. Any other value
        // that is not a Number throws ClassCastException.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    public int num(String name) throws Exception {
        return num(canvas, name);
    }

    public void set(String name, Object value) throws Exception {
        setField(canvas, name, value);
    }

    public Object player() throws Exception {
        return get("player");
    }

    /** Calls a method of the canvas or BaseCanvas by name, a private one too. */
    public Object call(String name, Object[] args) throws Exception {
        // Takes the first method whose name and parameter count match, without checking types, so
        // same-count overloads are chosen by getDeclaredMethods order. invoke unboxes the
        // arguments, so a Byte reaches a byte parameter.
        for (Class type = canvas.getClass(); type != null; type = type.getSuperclass()) {
            Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(canvas, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of one of the game's classes. */
    public Object make(String name, Class[] types, Object[] args) throws Exception {
        // getConstructor finds only public constructors, and types must match exactly, for example
        // int.class rather than Integer.class.
        Constructor constructor = canvas.getClass().getClassLoader().loadClass(name).getConstructor(types);
        return constructor.newInstance(args);
    }

    public void press(int code) {
        display.keyPressed(code);
    }

    public void release(int code) {
        display.keyReleased(code);
    }

    /** Presses and releases a key, holding it for two frames. */
    public void tap(int code) throws Exception {
        // Frames are counted by frameCounter, so the key stays down while the loop advances two
        // frames, and the call returns only after one more frame with the key up.
        press(code);
        frames(2);
        release(code);
        frames(1);
    }

    public void frames(int count) throws Exception {
        // The target is relative to the count read now: at frameCounter 100 with count 2, it waits
        // for 102. The 20 s deadline turns a stopped loop into an assertion failure rather than a
        // hang.
        int until = num("frameCounter") + count;
        long end = System.currentTimeMillis() + 20000;
        while (num("frameCounter") < until) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the loop thread stopped");
            }
            Thread.sleep(5);
        }
    }

    /** Waits up to 30 s for a field of target to hold value. */
    public static void await(Object target, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Compares through num, so a boolean field is matched as 0 or 1.
        while (num(target, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(target, name) + ", not " + value);
            }
            Thread.sleep(2);
        }
    }

    public void awaitScreen(int screen) throws Exception {
        await(canvas, "screen", screen);
    }

    /** From the sound question, answered 关, through the title to the menu. */
    public void menu() throws Exception {
        // The values are the game's screen field: 9 for the sound question, 4 after the right soft
        // key, and 3 after fire.
        awaitScreen(9);
        tap(RIGHT_SOFT);
        awaitScreen(4);
        tap(FIRE);
        awaitScreen(3);
    }

    /** From the sound question through the menu's new game and the loading screen to stage 1. */
    public void startGame() throws Exception {
        menu();
        tap(FIRE);
        // Fire is pressed on screen 2 only after loaded reads 1, and screen 5 is the stage itself.
        awaitScreen(2);
        await(canvas, "loaded", 1);
        tap(FIRE);
        awaitScreen(5);
    }

    /** Stops the loop thread after the frame it is drawing, so that state and screen hold still. */
    public void pauseLoop() throws Exception {
        set("loop", null);
        // Gives the loop thread time to finish its current frame after loop is cleared, before the
        // caller reads or changes state.
        Thread.sleep(150);
    }

    public void resumeLoop() throws Exception {
        // resume is looked up by name through call, on the canvas or on BaseCanvas.
        call("resume", new Object[0]);
    }

    public Displayable current() {
        return display.getCurrent();
    }

    /** Waits for the name box to be shown. */
    public TextBox textBox() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(current() instanceof TextBox)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no name box");
            }
            Thread.sleep(5);
        }
        return (TextBox) current();
    }

    /** Chooses the first command of the screen shown, as its soft key does. */
    public void command() throws Exception {
        // getCommands is not public, so it is reached by reflection. Element 0 of the returned
        // Vector is the command sent, and an empty Vector makes elementAt throw.
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        display.commandAction((Command) ((Vector) commands.invoke(current(), new Object[0])).elementAt(0), current());
    }

    /** The last frame painted. */
    public BufferedImage screen() {
        // The casts hold for the J2SEDevice chosen in the constructor, whose display image wraps a
        // BufferedImage.
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** How many pixels of the colour rgb (give or take 24 a channel: text is smoothed) the last frame has in the box. */
    public int count(int rgb, int x, int y, int width, int height) {
        BufferedImage image = screen();
        int found = 0;
        // The box is not clipped to the image, so a box reaching outside it makes getRGB throw.
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                int pixel = image.getRGB(i, j);
                // Each channel is compared on its own and alpha is ignored. For example, rgb
                // 0xFFFFFF matches 0xE8E8E8, which is 23 below on each channel, but not 0xE0E0E0,
                // which is 31 below.
                if (Math.abs((pixel >> 16 & 255) - (rgb >> 16 & 255)) <= 24 && Math.abs((pixel >> 8 & 255) - (rgb >> 8 & 255)) <= 24
                        && Math.abs((pixel & 255) - (rgb & 255)) <= 24) {
                    found++;
                }
            }
        }
        return found;
    }
}
