// Test helper: starts a MIDlet in MicroEmulator in this JVM, headless, as org.microemu.app.Headless does.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

public final class Emulator {
    /** The JAD whose properties getAppProperty answers with. */
    public static final String JAD = "src/main/resources/game.jad";
    private static RecordStoreManager rms;

    private Emulator() {
    }

    /** Starts midletClass (destroying any running MIDlet) on a 176x220 screen; keepRms reuses the last record stores. */
    public static MIDlet start(String midletClass, boolean keepRms) {
        new Headless(); // its constructor makes the Common that MIDletBridge then serves
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        if (!keepRms || rms == null) {
            rms = new MemoryRecordStoreManager();
        }
        emulator.setRecordStoreManager(rms);
        List<String> args = new ArrayList<String>();
        args.add("--appclassloader");
        args.add("system");
        if (new java.io.File(JAD).exists()) {
            args.add("--propertiesjad");
            args.add(JAD);
        }
        args.add(midletClass);
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
        }
        return midlet;
    }

    /** The running MIDlet's current Displayable, or null. */
    public static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Polls until the condition holds; false if timeoutMs passes first. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
