/*
 * Drives the unlicensed start-up path of the MIDlet in the emulator: the register screen that
 * gates the session list, the trial splash, serial checks, the trial request sent to a local
 * registration server, and the About and debug screens. The MIDlet is booted once for the class.
 * Before and after each test the settings are reset to unpaid, expiry just before the epoch and
 * splash on, and the emulator is restarted, so each test begins at the session list. The static
 * helpers press a command through a screen's own listener by reflection, switch screens and wait
 * for the switch, and look up form fields by label. gate() asks for the main screen so that the
 * register screen comes up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.mobilessh.midp.MobileSSHApp;

import stubs.RegistrationServer;

/** Start-up, licence gate, register, trial request, About and debug screens. */
public class LicenceTest {
	/**
	 * Set once for the class. The per-test restart in unlicensed() ignores the value
	 * Emulator.start() returns, so the tests keep calling this reference.
	 */
	static MobileSSHApp midlet;

	@BeforeClass
	public static void boot() throws Exception {
		midlet = Emulator.start();
	}

	/**
	 * Runs both before and after each test, so a test that stores paid, a later expiry or splash
	 * off cannot carry it into the next one. It then waits up to three seconds for the session
	 * list.
	 */
	@Before
	@After
	public void unlicensed() throws Exception {
		SettingsStore.putBoolean("paid", false);
		// new Date(-1) is one millisecond before the epoch, an expiry far in the past.
		SettingsStore.putDate("expiry", new Date(-1));
		SettingsStore.putBoolean("showsplash", true);
		Emulator.start(); // behind the gate through onStart()
		Emulator.waitFor(SessionListScreen.class, 3000);
	}

	/** Presses the command labelled so on a screen, through the screen's own listener. */
	static void press(Displayable d, String label) throws Exception {
		// The first command whose label matches exactly is passed to the screen's listener with
		// the screen as source, as choosing that command on the device would. With no match the
		// test fails and names the screen.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		Method l = Displayable.class.getDeclaredMethod("getCommandListener");
		l.setAccessible(true);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) l.invoke(d)).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Shows a screen and waits until the display has switched to it. */
	static void show(Displayable d) throws Exception {
		Emulator.display().setCurrent(d);
		// setCurrent only asks for the switch. A runnable queued with callSerially runs after
		// pending display work, so once the latch opens, the display should already show d, which
		// the last assertion checks.
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Emulator.display().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(3, java.util.concurrent.TimeUnit.SECONDS));
		assertSame(d, Emulator.display().getCurrent());
	}

	/**
	 * Returns the first TextField whose label equals the text exactly, trailing spaces included.
	 * So "Serial Number: " must keep its colon and space.
	 */
	static TextField field(Form f, String label) {
		for (int i = 0; i < f.size(); i++) {
			Item it = f.get(i);
			if (it instanceof TextField && label.equals(it.getLabel())) {
				return (TextField) it;
			}
		}
		throw new AssertionError("no field " + label);
	}

	/**
	 * The main screen is requested, but unlicensed() left the program unpaid, so the register
	 * screen comes up instead and is returned for the test to drive.
	 */
	static RegisterScreen gate() throws Exception {
		BaseMidlet.startMainScreen(midlet);
		return (RegisterScreen) Emulator.waitFor(RegisterScreen.class, 3000);
	}

	@Test(timeout = 20000)
	public void unlicensedStartShowsRegisterScreenAndSplashLeadsThere() throws Exception {
		// With the splash off, startApp goes straight to the register screen. With it on, a trial
		// notice canvas comes first; it is painted into an offscreen image, and key 5 leads on to
		// the register screen.
		SettingsStore.putBoolean("showsplash", false);
		midlet.startApp();
		Emulator.waitFor(RegisterScreen.class, 3000);

		SettingsStore.putBoolean("showsplash", true);
		midlet.startApp();
		TrialNoticeCanvas splash = (TrialNoticeCanvas) Emulator.waitFor(TrialNoticeCanvas.class, 3000);
		Image shot = Image.createImage(176, 208);
		splash.paint(shot.getGraphics());
		splash.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
		Emulator.waitFor(RegisterScreen.class, 3000);
	}

	@Test(timeout = 20000)
	public void cancelKeepsRegisterScreenAfterTrialExpired() throws Exception {
		// An expiry one day before now. Cancel on the gate must then leave the register screen
		// current, checked after half a second so that any switch would have happened.
		SettingsStore.putDate("expiry", new Date(System.currentTimeMillis() - 86400000L));
		press(gate(), "Cancel");
		Thread.sleep(500);
		assertTrue(Emulator.display().getCurrent() instanceof RegisterScreen);
	}

	@Test(timeout = 20000)
	public void wrongSerialsAreRefused() throws Exception {
		RegisterScreen screen = gate();
		TextField serial = field(screen, "Serial Number: ");
		// A five-character serial and a ten-character one are refused with different alert texts,
		// the second ending in '!'. show(screen) brings the form back after the first alert. paid
		// stays false after both.
		serial.setString("ABC12");
		press(screen, "Register");
		assertEquals("Invalid Serial Number", Emulator.alertText(3000));

		show(screen);
		serial.setString("ABCDEFGHJK");
		press(screen, "Register");
		assertEquals("Invalid Serial Number!", Emulator.alertText(3000));
		assertFalse(SettingsStore.getBoolean("paid", false));
	}

	@Test(timeout = 30000)
	public void trialFormChecksFieldsThenStandInRefuses() throws Exception {
		// The server listens on port 18089, and the Registration-URL attribute points the trial
		// request at it.
		RegistrationServer server = new RegistrationServer(18089).start();
		try {
			setAppProperty("Registration-URL", "http://127.0.0.1:18089/wirelesstrial.cs");
			RegisterScreen screen = gate();
			press(screen, "Request Trial");
			Form form = (Form) Emulator.waitFor(TrialRegistrationForm.class, 3000);
			// Each row holds first name, last name, email and the expected alert: an empty first
			// name, a last name of one space, an empty email, and the email ann@x are each refused
			// in turn.
			String[][] steps = {
				{"", "Doe", "a@b.example", "You must enter your first name"},
				{"Ann", " ", "a@b.example", "You must enter your last name"},
				{"Ann", "Doe", "", "You must enter your email address"},
				{"Ann", "Doe", "ann@x", "ann@x is not a valid email address"},
			};
			for (int i = 0; i < steps.length; i++) {
				show(form);
				field(form, "First Name:").setString(steps[i][0]);
				field(form, "Last Name:").setString(steps[i][1]);
				field(form, "Email:").setString(steps[i][2]);
				press(form, "Request Trial");
				assertEquals(steps[i][3], Emulator.alertText(3000));
			}
			show(form);
			field(form, "Email:").setString("ann@mail.example");
			press(form, "Request Trial");
			// The answer is polled every 50 ms for up to 15 seconds until an alert beginning with
			// Received shows. Any other current screen resets the text to empty.
			long end = System.currentTimeMillis() + 15000;
			String text = "";
			while (!text.startsWith("Received") && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				Displayable d = Emulator.display().getCurrent();
				text = d instanceof Alert ? ((Alert) d).getString() : "";
			}
			assertEquals("Received invalid server response: 403 Forbidden", text);
			// The request carries the email URL-encoded, with @ as %40, followed by the first
			// name, and it carries the PIN of the register screen. The server's 403 answer leaves
			// the program unpaid.
			assertTrue(server.lastRequest, server.lastRequest.indexOf("&email=ann%40mail.example&first=Ann") > 0);
			assertTrue(server.lastRequest.indexOf("&pin=" + screen.getPin()) > 0);
			assertFalse(SettingsStore.getBoolean("paid", false));
		} finally {
			// Runs in finally, so the attribute is removed and the server stopped even when an
			// assertion fails.
			setAppProperty("Registration-URL", null);
			server.stop();
		}
	}

	@Test(timeout = 20000)
	public void aboutAndDebugReturnToList() throws Exception {
		// About is painted into an offscreen image, and Close returns to the list. Register on the
		// list opens the register screen. The debug form opened through showMenu must return on
		// Cancel to the very same list instance.
		SessionListScreen list = (SessionListScreen) Emulator.waitFor(SessionListScreen.class, 3000);
		press(list, "About");
		AboutScreen about = (AboutScreen) Emulator.waitFor(AboutScreen.class, 3000);
		about.paint(Image.createImage(176, 208).getGraphics());
		press(about, "Close");
		Emulator.waitFor(SessionListScreen.class, 3000);

		press(list, "Register");
		Emulator.waitFor(RegisterScreen.class, 3000);
		show(list);
		midlet.showMenu();
		press(Emulator.waitFor(DebugForm.class, 3000), "Cancel");
		assertSame(list, Emulator.waitFor(SessionListScreen.class, 3000));
	}

	/** Sets a JAD attribute in the running emulator, as a JAD line would (null removes it). */
	static void setAppProperty(String name, String value) throws Exception {
		// The emulator keeps the JAD as a Manifest in the field jad of org.microemu.app.Common.
		// Its main attributes are edited in place, and the last assertion checks that
		// getAppProperty sees the change, removal included.
		Object emulator = org.microemu.MIDletBridge.getMicroEmulator();
		Field f = org.microemu.app.Common.class.getDeclaredField("jad");
		f.setAccessible(true);
		java.util.jar.Attributes a = ((java.util.jar.Manifest) f.get(emulator)).getMainAttributes();
		if (value == null) {
			a.remove(new java.util.jar.Attributes.Name(name));
		} else {
			a.putValue(name, value);
		}
		assertEquals(value, midlet.getAppProperty(name));
	}
}
