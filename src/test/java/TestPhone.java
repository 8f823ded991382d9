import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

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

/** Test helper: MicroEmulator's MIDP classes in a plain JVM, with a 240x320 screen and RMS in memory. */
public final class TestPhone {
    /** Every URL the MIDlets asked the phone to open. */
    public static final Vector requests = new Vector();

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
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return TestPhone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        common = new Phone(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"}));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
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
}
