package unnamed;

import java.lang.reflect.Field;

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
		// On the event thread, as the program itself starts it, not racing the display's own updates.
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		display().callSerially(new Runnable() {
			public void run() {
				MobileSSHApp.instance.onStart();
				done.countDown();
			}
		});
		done.await(5, java.util.concurrent.TimeUnit.SECONDS);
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

	/** A private field of an object, or a static one when o is a Class. */
	public static Object field(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	/** A screen's private static Command. */
	public static Command command(Class type, String name) throws Exception {
		return (Command) field(type, name);
	}

	/** Buffer row r of a terminal as text, blanks for empty cells. */
	public static String row(TerminalItem t, int r) {
		StringBuffer b = new StringBuffer();
		for (int c = 0; c < t.getColumns(); c++) {
			int ch = t.getChar(r, c) & 0xFF;
			b.append(ch == 0 ? ' ' : (char) ch);
		}
		return b.toString();
	}

	/** Every buffer row of a terminal, one line each. */
	public static String screen(TerminalItem t) {
		StringBuffer b = new StringBuffer();
		for (int r = 0; r < t.getBufferRows(); r++) {
			b.append(row(t, r)).append('\n');
		}
		return b.toString();
	}

	/** Waits until a host record has put the cursor at the offset (the text shows before the record ends). */
	public static void waitCursor(TerminalItem t, int offset) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (t.getCursorOffset() != offset && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		if (t.getCursorOffset() != offset) {
			throw new AssertionError("cursor at " + t.getCursorOffset() + ", expected " + offset);
		}
	}
}
