import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator in-process and headless with the MIDlet Yahtzee2 (one start a JVM: surefire
 * forks a JVM a test class), stands in for the device screen by painting the current screen into
 * a 240x320 image, and drives the game by the host's key codes.
 */
public abstract class Harness
{
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Throwable paintFault;

    /** Starts the MIDlet with extra JAD lines ("Name: value\n") and waits for its first screen. */
    protected static void start(String jadLines) throws Exception
    {
        File jad = File.createTempFile("fivedice", ".jad");
        jad.deleteOnExit();
        byte[] base = new byte[(int) new File("target/fivedice.jad").length()];
        FileInputStream in = new FileInputStream("target/fivedice.jad");
        in.read(base);
        in.close();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(base);
        out.write(jadLines.getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
            "org/microemu/device/large/device.xml", "Yahtzee2", "--propertiesjad", jad.getPath()});
        waitUntil("the MIDlet shows a screen", () -> display() != null && display().getCurrent() != null);
        Thread screen = new Thread(() -> {
            Image image = Image.createImage(240, 320);
            while (true)
            {
                try
                {
                    // Paints when the game asks for it, between its updates, as the host's
                    // serviceRepaints does.
                    synchronized (GameMidlet.lock)
                    {
                        if (GameMidlet.instance.destroyed)
                        {
                            // The MIDlet has ended: nothing is shown any more.
                            return;
                        }
                        // Only the screen the game shows: the host takes a new screen later
                        // than the game switches, and a screen the game let go is not painted.
                        Object shown = display().getCurrent();
                        Canvas2 game = GameMidlet.instance.currentScreen;
                        if (Canvas2.needsRepaint && shown instanceof Canvas2 && (game == null || shown == game))
                        {
                            ((Canvas2) shown).paint(image.getGraphics());
                        }
                    }
                    Thread.sleep(20);
                }
                catch (Throwable t)
                {
                    if (paintFault == null)
                    {
                        paintFault = t;
                        t.printStackTrace();
                    }
                }
            }
        });
        screen.setDaemon(true);
        screen.start();
    }

    /** Starts with the language chosen on the form and goes to the main menu. */
    protected static void startInMenu(int language) throws Exception
    {
        start("");
        chooseLanguage(language);
        toMainMenu();
    }

    protected static DisplayAccess display()
    {
        return GameMidlet.instance == null || MIDletBridge.getMIDletAccess(GameMidlet.instance) == null ? null
            : MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    protected static Object current()
    {
        return display().getCurrent();
    }

    protected static void chooseLanguage(int index) throws Exception
    {
        waitUntil("the language form", () -> current() instanceof Form);
        Form form = (Form) current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(index, true);
        Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        display().commandAction((Command) ((java.util.Vector) commands.invoke(form)).elementAt(0), form);
    }

    /** Skips the splash frames with a key and waits for the main menu. */
    protected static void toMainMenu() throws Exception
    {
        waitUntil("the splash screen", () -> current() instanceof SplashScreen);
        waitUntil("the main menu", () -> {
            // Only while the game runs the splash screen (the host shows a new screen a little
            // later), and with a key the main menu ignores should it come late.
            if (current() instanceof SplashScreen && GameMidlet.instance.currentScreen instanceof SplashScreen)
            {
                display().keyPressed('9');
                display().keyReleased('9');
                Thread.sleep(200);
            }
            return current() instanceof GameMenuScreen && intField(current(), "state") == 1 && idle();
        });
    }

    /** True once the worker has taken every queued event and the shown screen takes keys. */
    protected static boolean idle() throws Exception
    {
        return intField(GameMidlet.instance, "queueSize") == 0 && ((Boolean) field(GameMidlet.class, null, "screenReady")).booleanValue()
            && field(GameMidlet.class, GameMidlet.instance, "nextScreen") == GameMidlet.instance.currentScreen
            && !Yahtzee2.loading;
    }

    /** Presses and releases each key in turn, as a user does, waiting for the game to take it. */
    protected static void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            waitUntil("the game takes keys", Harness::idle);
            display().keyPressed(key);
            Thread.sleep(40);
            display().keyReleased(key);
            Thread.sleep(60);
            waitUntil("the game takes keys", Harness::idle);
        }
    }

    /** Presses the characters of a string: digits, '*' and '#'. */
    protected static void type(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++)
        {
            press(keys.charAt(i));
        }
    }

    protected interface Condition
    {
        boolean holds() throws Exception;
    }

    protected static void waitUntil(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static Object field(Object target, String name) throws Exception
    {
        return field(target.getClass(), target, name);
    }

    protected static Object field(Class type, Object target, String name) throws Exception
    {
        for (Class c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static int intField(Object target, String name) throws Exception
    {
        return ((Integer) field(target, name)).intValue();
    }

    protected static Object call(Object target, String name, Class[] types, Object... args) throws Exception
    {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** The state of the screen the game runs (menu or play), whether or not the host shows it yet. */
    protected static int screenState() throws Exception
    {
        return intField(GameMidlet.instance.currentScreen, "state");
    }

    /** Waits until the game screen shows a roll that is over (play state 3) and takes keys. */
    protected static GameState rolled() throws Exception
    {
        awaitPlay();
        return game().game;
    }

    protected static int[] faces(GameState game)
    {
        int[] faces = new int[5];
        for (int i = 0; i < 5; i++)
        {
            faces[i] = game.dice.getFace(i);
        }
        return faces;
    }

    protected static GameMenuScreen menu()
    {
        return (GameMenuScreen) current();
    }

    protected static GameScreen game()
    {
        return (GameScreen) current();
    }

    /** Waits until the game screen takes play keys (state 3), no roll running and no key in hand. */
    protected static void awaitPlay() throws Exception
    {
        waitUntil("play (game state 3)", () -> {
            synchronized (GameMidlet.lock)
            {
                return current() instanceof GameScreen && game().state == 3 && !game().rolling && idle();
            }
        });
    }

    /** Sets up a custom game (state 4) from the main menu by keys and starts it, past the rules summary. */
    protected static void customGame(int type, int players, int computers, int difficulty) throws Exception
    {
        // left from Classic goes round to Colours, right to Versus (two players at least)
        int[] steps = {type == 0 ? 0 : 1, players - (type == 1 ? 2 : 1), computers, difficulty};
        int last = 3;
        while (last > 0 && steps[last] == 0)
        {
            last--;
        }
        press('2');
        for (int row = 0; row <= last; row++)
        {
            if (row > 0)
            {
                press(DOWN);
            }
            for (int i = 0; i < steps[row]; i++)
            {
                press(row == 0 && type == 2 ? LEFT : RIGHT);
            }
        }
        press(LEFT_SOFT);
        if (current() instanceof GameMenuScreen && intField(menu(), "state") == 8)
        {
            press(LEFT_SOFT);
        }
        waitUntil("the game screen", () -> current() instanceof GameScreen);
    }

    /** The next dice rolled show these faces, one a die not held, in roll order; then random again. */
    protected static void queueFaces(int... faces) throws Exception
    {
        LinkedList<Integer> queue = new LinkedList<Integer>();
        for (int face : faces)
        {
            queue.add(face - 1);
        }
        Field random = GameMidlet.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random()
        {
            public synchronized int nextInt()
            {
                return queue.isEmpty() ? super.nextInt() : queue.removeFirst().intValue();
            }
        });
    }

    /** A stand-in for an MMAPI player (the headless host opens none): it keeps its state and media time. */
    protected static Player fakePlayer()
    {
        long[] state = {Player.UNREALIZED, 0};
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "realize":
                    state[0] = Player.REALIZED;
                    return null;
                case "prefetch":
                case "stop":
                    state[0] = Player.PREFETCHED;
                    return null;
                case "start":
                    state[0] = Player.STARTED;
                    state[1] = 100;
                    return null;
                case "close":
                    state[0] = Player.CLOSED;
                    return null;
                case "setMediaTime":
                    state[1] = (Long) args[0];
                    return state[1];
                case "getMediaTime":
                    return state[1];
                case "getState":
                    return (int) state[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        });
    }

    @After
    public void noPaintFault()
    {
        if (paintFault != null)
        {
            throw new AssertionError("painting failed: " + paintFault);
        }
    }
}
