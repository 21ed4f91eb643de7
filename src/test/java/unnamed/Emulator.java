package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.eldano.mobilessh.midp.MobileSSHApp;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless host (memory record stores),
 * as the README start does in the Swing window, and helps tests drive its screens.
 */
public final class Emulator {
	private static boolean booted;

	private Emulator() {
	}

	/** The running MIDlet, past the licence gate through onStart() as the tests are allowed to. */
	public static synchronized MobileSSHApp start() throws InterruptedException {
		if (!booted) {
			booted = true;
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", MobileSSHApp.class.getName()});
			long end = System.currentTimeMillis() + 10000;
			while (MobileSSHApp.instance == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		MobileSSHApp.instance.onStart();
		return MobileSSHApp.instance;
	}

	public static Display display() {
		return Display.getDisplay(MobileSSHApp.instance);
	}

	/** Waits until the current screen is of the given class, and returns it. */
	public static Displayable waitFor(Class type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Displayable d = display().getCurrent();
		while (!type.isInstance(d) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			d = display().getCurrent();
		}
		if (!type.isInstance(d)) {
			throw new AssertionError("expected " + type.getName() + " but showing " + d + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
		}
		return d;
	}

	/** Waits for an Alert and returns its text. */
	public static String alertText(long millis) throws InterruptedException {
		return ((Alert) waitFor(Alert.class, millis)).getString();
	}

	/** Fires a command on a screen through its listener, as a key press on the command does. */
	public static void fire(Displayable screen, Command c) {
		((CommandListener) screen).commandAction(c, screen);
	}
}
