package talvavel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * One phone for the tests: MicroEmulator's headless device (as org.microemu.app.Headless sets it
 * up, with an in-memory record store) running the real PacmanMIDlet. The emulator, BlueCove and
 * the game sit in a class loader of their own, as on a handset of their own, so several phones
 * run side by side; what is inside is reached by reflection.
 */
public class Phone {

    /** The emulator's device, counting the vibrations that it does not show. */
    public static class Handset extends J2SEDevice {
        /**
         * Static in a class that each phone's loader loads again, so each phone counts its own.
         */
        public static int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return super.vibrate(duration);
        }
    }

    private final ClassLoader loader;

    private final Object emulator;

    public Phone() throws Exception {
        // The platform loader as parent, not the test's, so each phone loads these classes again
        // instead of sharing them.
        loader = new URLClassLoader(new URL[] { location(Phone.class), location(PacmanMIDlet.class),
                location(Headless.class), location(LocalDevice.class), location(EmulatorTestsHelper.class) },
                ClassLoader.getPlatformClassLoader());
        // The emulator is built with this phone's loader as context loader.
        enter();
        emulator = get(loader.loadClass(Headless.class.getName()).getConstructor().newInstance(), "emulator");
        Object device = loader.loadClass("org.microemu.app.util.DeviceEntry")
                .getConstructor(String.class, String.class, String.class, boolean.class, boolean.class)
                .newInstance("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // The tests' own maps are resources of the MIDlet too.
        call(emulator, "initParams", new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory",
                "--appclasspath", new java.io.File(location(Phone.class).toURI()).getPath(),
                "talvavel.PacmanMIDlet")), device, loader.loadClass(Handset.class.getName()));
        restart();
    }

    /** Threads the phone's code starts from here belong to this phone. */
    private void enter() {
        Thread.currentThread().setContextClassLoader(loader);
    }

    private static URL location(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /** Starts the MIDlet again, in a new MIDlet class loader, with the same record store. */
    public void restart() {
        enter();
        // Each start gets a new MIDlet class loader, so statics of the game begin afresh while the
        // record store stays.
        call(emulator, "initMIDlet", true);
    }

    public Object midlet() {
        try {
            return call(loader.loadClass("org.microemu.MIDletBridge"), "getCurrentMIDlet");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A class as the running MIDlet sees it. */
    public Class<?> type(String name) {
        try {
            // The MIDlet's loader, not this phone's one, so classes such as Display match those
            // the MIDlet uses.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public Object current() {
        return call(call(type("javax.microedition.lcdui.Display"), "getDisplay", midlet()), "getCurrent");
    }

    /** Waits until the current Displayable is of the named class, and returns it. */
    public Object waitFor(String simpleName) throws InterruptedException {
        waitUntil(simpleName + " shown, not " + current(),
                () -> current() != null && current().getClass().getSimpleName().equals(simpleName));
        return current();
    }

    /** Sends a key code to the current Canvas, as the phone's keyboard does. */
    public void keyCode(int keyCode) {
        enter();
        call(current(), "keyPressed", keyCode);
    }

    /** Presses the key of a game action (Canvas.FIRE, UP, ...) on the current Canvas. */
    public void key(int gameAction) {
        enter();
        Object canvas = current();
        // Key codes of game actions differ per device, so the canvas maps them.
        keyCode((Integer) call(canvas, "getKeyCode", gameAction));
        // Blocks until the repaint the key caused is done, so the next read sees the new state.
        call(canvas, "serviceRepaints");
    }

    /** Chooses the command with this label on the current Displayable, as its soft key does. */
    public void command(String label) {
        enter();
        Object displayable = current();
        Vector<?> commands = (Vector<?>) call(displayable, "getCommands");
        for (Object command : commands) {
            if (label.equals(call(command, "getLabel"))) {
                // Through the emulator's display, as a soft key goes, not straight to the
                // listener.
                call(display(), "commandAction", command, displayable);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + displayable);
    }

    /** The emulator's side of the MIDlet's Display, which the phone's keys go through. */
    private Object display() {
        return get(call(type("javax.microedition.lcdui.Display"), "getDisplay", midlet()), "accessor");
    }

    /** Selects the entry with this text on the current List, as the select key does. */
    public void select(String item) {
        enter();
        Object list = current();
        int size = (Integer) call(list, "size");
        for (int i = 0; i < size; i++) {
            if (item.equals(call(list, "getString", i))) {
                call(list, "setSelectedIndex", i, true);
                // An implicit List reports a select as SELECT_COMMAND to its listener.
                call(call(list, "getCommandListener"), "commandAction",
                        get(type("javax.microedition.lcdui.List"), "SELECT_COMMAND"), list);
                return;
            }
        }
        throw new AssertionError("no entry " + item + " on " + list);
    }

    /** Tilts the phone: one sample of the accelerometer, handed to the Accelerometer's listener. */
    public void tilt(double x, double y, double z) {
        Object accelerometer = get(midlet(), "accelerometer");
        Class<?> dataType = type("javax.microedition.sensor.Data");
        Object data = Array.newInstance(dataType, 3);
        double[] axes = { x, y, z };
        for (int i = 0; i < 3; i++) {
            double[] values = { axes[i] };
            // Each Data answers every method with its one-value array.
            Array.set(data, i, Proxy.newProxyInstance(loader, new Class<?>[] { dataType }, (p, m, a) -> values));
        }
        // m_conn is passed as the connection the data came from.
        call(accelerometer, "dataReceived", get(accelerometer, "m_conn"), data, false);
    }

    public int vibrations() throws ClassNotFoundException {
        return (Integer) get(loader.loadClass(Handset.class.getName()), "vibrations");
    }

    /** Waits up to half a minute, time enough for a loaded machine. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 600 polls of 50 ms: 30 seconds.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + what);
    }

    /** Starts the MIDlet and waits through the title screen and the splash to the main menu. */
    public Phone toMenu() throws InterruptedException {
        waitFor("PacmanScreen");
        // 8 is FIRE.
        key(8);
        waitFor("PacmanDevotement");
        waitFor("PacmanMenu");
        return this;
    }

    /** Starts a single-player game from the main menu on the first level, and returns its World. */
    public Object singlePlayerGame() throws InterruptedException {
        waitFor("PacmanMenu");
        select("New Singleplayer Game");
        waitFor("ChooseLevelMenu");
        command("Start");
        return waitFor("World");
    }

    /** Calls a method by name (static when target is a Class), whatever its access. */
    public static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The name and count pick the method; methods that cannot be made accessible are
                // passed over.
                if (m.getName().equals(name) && m.getParameterCount() == args.length && m.trySetAccessible()) {
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (IllegalArgumentException e) {
                        // Wrong argument types: another method with the same name and count may
                        // fit.
                        continue;
                    } catch (InvocationTargetException e) {
                        // The game's own exception, unwrapped.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Then the interfaces, for methods not declared on the class itself.
            for (Class<?> i : c.getInterfaces()) {
                for (Method m : i.getMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        try {
                            return m.invoke(target, args);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Reads a field, or a path of fields "a.b.c" (static when target is a Class). */
    public static Object get(Object target, String path) {
        // split takes a regex, so the dot is escaped.
        for (String name : path.split("\\.")) {
            target = field(target, name, null, false);
        }
        return target;
    }

    public static void set(Object target, String name, Object value) {
        field(target, name, value, true);
    }

    private static Object field(Object target, String name, Object value, boolean write) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Object owner = target instanceof Class ? null : target;
                if (write) {
                    f.set(owner, value);
                }
                // Returns the value as it is after a write.
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
