package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The suite started from target/mobilessh.jad as the launcher does: MicroEmulator's strict class
 * loader reads the suite jar alone, so the jar must carry the crypto classes. (One JVM per test class.)
 */
public class SuiteJarTest {
	private static Displayable waitFor(Class type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Displayable d = null;
		while (!type.isInstance(d) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			d = m == null ? null : Display.getDisplay(m).getCurrent();
		}
		if (!type.isInstance(d)) {
			throw new AssertionError("expected " + type.getName() + " but showing " + d);
		}
		return d;
	}

	@Test(timeout = 30000)
	public void wrongSerialFromJadStartIsRefused() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "strict", "target/mobilessh.jad"});
		// the splash closes by itself and the unregistered start shows the register screen
		Form screen = (Form) waitFor(Form.class, 15000);
		assertEquals(RegisterScreen.class.getName(), screen.getClass().getName());
		assertNotSame(RegisterScreen.class, screen.getClass());
		LicenceTest.field(screen, "Serial Number: ").setString("ABCDEFGHJK");
		LicenceTest.press(screen, "Register");
		assertEquals("Invalid Serial Number!", ((Alert) waitFor(Alert.class, 5000)).getString());
	}
}
