import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's MIDP classes in a plain JVM, with a 240x320 screen and RMS in memory; the game started
 * once with its loop stopped, and the tests running its frames, keys and server lines themselves.
 */
public final class TestPhone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The 确定 command, as the phone passes it to commandAction (made once the phone is up). */
    static Command OK;

    /** Every URL the MIDlets asked the phone to open. */
    public static final Vector requests = new Vector();

    /**
     * Null until setUp, which runs only once per JVM.
     */
    private static Phone common;

    /** Common with its JAD attributes reachable, so a test can set what getAppProperty answers. */
    private static final class Phone extends Common {
        Phone(EmulatorContext context) {
            super(context);
        }

        void setAppProperty(String key, String value) {
            jad.getMainAttributes().putValue(key, value);
        }
    }

    /** What the MIDlet's getAppProperty(key) answers from now on, as a JAD attribute would. */
    public static void setAppProperty(String key, String value) {
        // Ensures common exists before its JAD is written.
        setUp();
        common.setAppProperty(key, value);
    }

    public static synchronized void setUp() {
        if (common != null) {
            return;
        }
        final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        // An array because the context and the display refer to each other. The context is made
        // first and reads deviceDisplay[0] only when asked, after it is filled in below.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return TestPhone.class.getResourceAsStream(name); }
            // Records the URL and opens nothing, so tests can check what was asked.
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        common = new Phone(context);
        // A modifiable copy, since the list from Arrays.asList alone has a fixed size.
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"}));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        OK = new Command("确定", Command.OK, 1);
    }

    /** Makes the MIDlet of this class as MicroEmulator does and calls its startApp. */
    public static MIDlet start(Class midletClass) throws Exception {
        setUp();
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.registerMIDletContext(context);
        MIDlet midlet = (MIDlet) midletClass.newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        context.getMIDletAccess().startApp();
        return midlet;
    }

    /** Starts the game once with its loop stopped and waits for its thread to end, then resets what tests change. */
    static void startGame() throws Exception {
        // Only the first call starts the game; later calls only reset the state below.
        if (GameCanvas.instance == null) {
            // Set before start so the game's own loop ends and the tests drive frames alone.
            GameCanvas.stopped = true;
            start(Heart.class);
            // Waits up to 400 × 50 ms = 20 s for gameView to exist and the loop thread to be gone.
            for (int i = 0; i < 400 && (GameCanvas.gameView == null || gameThreadRuns()); i++) {
                Thread.sleep(50);
            }
            // the loop's first frame: keys are ignored before it
            GameCanvas.tickCount++;
        }
        // sendMessage only queues while a network thread is set
        GameCanvas.networkThread = new TunnelClient();
        GameCanvas.outgoingMessages.removeAllElements();
        GameCanvas.messageQueue.removeAllElements();
        GameCanvas.resourceCache.clear();
        GameCanvas.pendingMapName = null;
        GameCanvas.pendingMapData = null;
        GameCanvas.menuStack.removeAllElements();
        GameCanvas.waitTicks = -1;
        GameCanvas.inputLocked = false;
        GameCanvas.blockInput = false;
        GameCanvas.lastKey = -1000;
        GameCanvas.keyHeld = false;
        TransitionScreen.busy = false;
        GameMap.player = null;
        // Fresh screens each test, so nothing left on them by an earlier test carries over.
        GameCanvas.gameView = new ChatScreen();
        GameCanvas.currentScreen = GameCanvas.instance.mainScreen = new CoverScreen();
    }

    static boolean gameThreadRuns() {
        java.util.Iterator stacks = Thread.getAllStackTraces().values().iterator();
        while (stacks.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
            for (int i = 0; i < stack.length; i++) {
                // Matches the class name without a package, so any thread inside GameCanvas.run
                // counts.
                if ("GameCanvas".equals(stack[i].getClassName()) && "run".equals(stack[i].getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One pass of GameCanvas.run's loop. */
    static void frame() {
        // Frames do this in the same order every time: the tick first, then the gameView's key,
        // then commands, then drawing.
        GameCanvas.tickCount++;
        // -1000 means no key is pending.
        if (GameCanvas.lastKey != -1000) {
            GameCanvas.lastKey = GameCanvas.gameView.keyPressed(GameCanvas.lastKey);
        }
        byte processed = GameCanvas.currentScreen.handleCommands(GameCanvas.messageQueue);
        if (processed == 0) {
            // The current screen gets the key and its turn only when handleCommands processed
            // nothing.
            GameCanvas.lastKey = GameCanvas.currentScreen.keyPressed(GameCanvas.lastKey);
            GameCanvas.gameView.handleCommands(GameCanvas.messageQueue);
        }
        GameCanvas.currentScreen.draw(GameCanvas.bufferGraphics);
        GameCanvas.gameView.draw(GameCanvas.bufferGraphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key tapped on the phone: pressed for one frame, then released. */
    static void tap(int key) {
        // The key is held for one frame so it is seen while pressed. Six more frames after the
        // release let it settle.
        GameCanvas.instance.keyPressed(key);
        frame();
        GameCanvas.instance.keyReleased(key);
        frames(6);
    }

    /** A touch at (x, y), handled as GameCanvas.run does, then released. */
    static void touch(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        // The pointer goes through the gameView, which returns the position kept for the next
        // press.
        GameCanvas.pointerPos = GameCanvas.gameView.pointerPressed(GameCanvas.pointerPos);
        GameCanvas.instance.pointerReleased(x, y);
        frames(2);
    }

    /** A server line (or binary packet) arrives and the game loop runs two frames. */
    static void server(Object line) {
        GameCanvas.messageQueue.addElement(line);
        frames(2);
    }

    static boolean sent(String message) {
        return GameCanvas.outgoingMessages.contains(message);
    }

    /** Waits for a message holding text to reach these messages from another thread. */
    static void await(Vector messages, String text) throws Exception {
        // Up to 100 × 50 ms = 5 s. It searches the whole Vector's toString, so the text is matched
        // across every element.
        for (int i = 0; i < 100 && messages.toString().indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.toString().indexOf(text) >= 0);
    }

    static Object top() {
        return GameCanvas.gameView.layers.lastElement();
    }

    /** A menu message: the header, then items [i0]Item 0 ... [iN-1]Item N-1. */
    static String longMenu(String header, int items) {
        StringBuffer menu = new StringBuffer(header);
        for (int i = 0; i < items; i++) {
            // For example, longMenu("<m>", 2) gives "<m>|[i0]Item 0|[i1]Item 1".
            menu.append("|[i").append(i).append("]Item ").append(i);
        }
        return menu.toString();
    }

    static MenuPanel menu() {
        return (MenuPanel) top();
    }

    static String tagOf(MenuPanel panel, int item) {
        return ((RichTextLayout) panel.items.elementAt(item)).text;
    }

    /** Whether the game's screen holds more than one colour in this rectangle: something was drawn on its background. */
    static boolean inked(int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        GameCanvas.screenBuffer.getRGB(pixels, 0, width, x, y, width, height);
        // Compares each pixel with the first one, so a one-pixel rectangle never counts as inked.
        for (int i = 1; i < pixels.length; i++) {
            if (pixels[i] != pixels[0]) {
                return true;
            }
        }
        return false;
    }

    static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // Each value is narrowed to a byte: 255 becomes -1, and values above 255 keep only
            // their low 8 bits.
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of that size, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
