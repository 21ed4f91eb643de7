/*
 * Runs SSH-1 logins from the session list against a local SSH-1 host on a loopback port. It checks
 * the host key prompts, a shell command, the warning when the cached key changes, and the limit on
 * wrong passwords. Two plain unit tests check the RSA block padding and that random generators
 * made in the same millisecond differ. connect saves a profile, fires Connect and returns the
 * terminal the list has just set, and the wait helpers poll that session's screen text and
 * connection state. press repeats a command until its screen is replaced, and the @After step
 * clears the current terminal and shows the list again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import com.eldano.mobilessh.midp.MobileSSHApp;

import stubs.Ssh1Host;

/**
 * SSH-1 sessions through MidpSession on an SSH profile with "1 only", against the stand-in
 * SSH-1.5 host (stubs/Ssh1Host) on a free loopback port (and "2" against it, which falls back to 1);
 * plus the cipher and padding rules.
 */
public class Ssh1Test {

	/** Fires the command until the waiting session thread has taken it (an early press is lost). */
	static void press(Displayable d, Command c) throws InterruptedException {
		// Repeats every 100 ms for up to ten seconds while d is current. On timeout it returns
		// without failing, so the next wait reports the problem.
		long end = System.currentTimeMillis() + 10000;
		while (Emulator.display().getCurrent() == d && System.currentTimeMillis() < end) {
			Emulator.fire(d, c);
			Thread.sleep(100);
		}
	}

	/** Saves the profile and connects it from the session list, as Connect does. */
	static MidpSession connect(int port, int sshVersion, String password) throws Exception {
		// Keep-alive is off, and the login and password are stored in the profile. sshVersion is
		// taken as given (3 and 0 below). The name embeds port and password, so each run saves its
		// own profile.
		ConnectionSettings2 cs = new ConnectionSettings2();
		cs.name = "ssh1-" + port + "-" + password;
		cs.host = "127.0.0.1";
		cs.port = port;
		cs.protocol = 1;
		cs.sshVersion = sshVersion;
		cs.keepAlive = false;
		cs.login = "user";
		cs.password = password;
		ConnectionSettings2.save(cs, true, MobileSSHApp.store);
		SessionListScreen list = MobileSSHApp.instance.mainScreen;
		list.refreshList();
		// Selects the saved profile; the assertion fails if it is not in the refreshed list.
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(cs.name)) list.setSelectedIndex(i, true);
		}
		assertEquals(cs.name, list.getString(list.getSelectedIndex()));
		SessionListScreen.currentTerminal = null; // a terminal left by an earlier test
		Emulator.display().setCurrent(list);
		// The session is read right after firing Connect, so it must already be set when fire
		// returns.
		Emulator.fire(list, Emulator.command(SessionListScreen.class, "connectCommand"));
		return SessionListScreen.currentTerminal;
	}

	static String screen(MidpSession s) {
		// Gives an empty string while the session has no terminal item yet, so waitScreen can poll
		// from the start.
		TerminalItem t = s.getTerminalItem();
		return t == null ? "" : Emulator.screen(t);
	}

	static void waitScreen(MidpSession s, String text) throws InterruptedException {
		// Polls every 50 ms for up to 20 seconds, then fails and shows the current screen text.
		long end = System.currentTimeMillis() + 20000;
		while (!screen(s).contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("screen lacks " + text + ":\n" + screen(s), screen(s).contains(text));
	}

	static void waitClosed(MidpSession s) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (s.connection.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue("still connected", !s.connection.isConnected());
	}

	/**
	 * Joins the labels of the form's StringItems, which is where the login form's prompt is found.
	 */
	static String formText(Form f) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.size(); i++) {
			Item it = f.get(i);
			if (it instanceof StringItem) b.append(it.getLabel()).append(' ');
		}
		return b.toString();
	}

	@After
	public void backToList() {
		if (MobileSSHApp.instance != null) {
			SessionListScreen.currentTerminal = null;
			Emulator.display().setCurrent(MobileSSHApp.instance.mainScreen);
		}
	}

	@Test(timeout = 120000)
	public void loginRunsShellAndChangedHostKeyWarns() throws Exception {
		Emulator.start();
		Ssh1Host host = new Ssh1Host(0, "user", "secret").start();
		int port = host.getPort();
		MidpSession s = connect(port, 3, "secret");
		HostKeyPrompt p = (HostKeyPrompt) Emulator.waitFor(HostKeyPrompt.class, 20000);
		// No key is cached on the first connect, so the accept prompt shows a fingerprint line
		// starting with 1024. Accept and cache stores the key for the later connects.
		assertTrue(p.getString(), p.getString().startsWith("Would you like to accept the server key?\nKey fingerprint is: 1024 "));
		press(p, Emulator.command(HostKeyPrompt.class, "acceptAndCacheCommand"));

		waitScreen(s, "$ ");
		// The shell prompt "$ " marks the login. The sum 1234 + 4321 = 5555 must then appear at
		// the start of a line.
		s.sendInput("expr 1234 + 4321".getBytes(), true);
		waitScreen(s, "\n5555 ");
		s.sendInput("exit".getBytes(), true);
		waitClosed(s); // exit status, confirmation, the host closes
		host.close();

		// Another host key on the same host:port: the cached modulus no longer matches.
		Ssh1Host other = new Ssh1Host(port, "user", "secret").start();
		try {
			s = connect(port, 3, "secret");
			p = (HostKeyPrompt) Emulator.waitFor(HostKeyPrompt.class, 20000);
			assertTrue(p.getString(), p.getString().startsWith("WARNING! The server key has changed."));
			press(p, Emulator.command(HostKeyPrompt.class, "cancelCommand"));
			waitClosed(s);

			// A cached key of another length (one byte shorter) has changed as well.
			java.util.Vector keys = RecordStoreUtil.readRecords("SSHHostKeys");
			for (int i = 0; i < keys.size(); i++) {
				byte[] k = (byte[]) keys.elementAt(i);
				if (new String(k, 2, k[1]).equals("127.0.0.1:" + port)) keys.setElementAt(java.util.Arrays.copyOf(k, k.length - 1), i);
			}
			RecordStoreUtil.writeRecords("SSHHostKeys", keys);
			s = connect(port, 3, "secret");
			p = (HostKeyPrompt) Emulator.waitFor(HostKeyPrompt.class, 20000);
			assertTrue(p.getString(), p.getString().startsWith("WARNING! The server key has changed."));
			press(p, Emulator.command(HostKeyPrompt.class, "cancelCommand"));
			waitClosed(s);
		} finally {
			other.close();
		}
	}

	@Test(timeout = 120000)
	public void wrongPasswordIsRefused() throws Exception {
		Emulator.start();
		Ssh1Host host = new Ssh1Host(0, "user", "secret").start();
		try {
			connect(host.getPort(), 0, "wrong1"); // "2" (prefer 2) against a 1.5-only host
			HostKeyPrompt p = (HostKeyPrompt) Emulator.waitFor(HostKeyPrompt.class, 20000);
			press(p, Emulator.command(HostKeyPrompt.class, "acceptCommand"));
			// The first password has already failed. The login form asks twice more, for wrong2
			// and wrong3, and after that the alert reports too many failures. The password field
			// is the form's second-last item.
			for (int i = 2; i <= 3; i++) {
				LoginForm f = (LoginForm) Emulator.waitFor(LoginForm.class, 20000);
				assertTrue(formText(f), formText(f).contains("Incorrect password. Please enter password for user user"));
				((TextField) f.get(f.size() - 2)).setString("wrong" + i);
				press(f, LoginForm.okCommand);
			}
			assertEquals("Too many authentication failures for user", Emulator.alertText(20000));
		} finally {
			host.close();
		}
	}

	@Test
	public void rsaBlockPaddingHasNoZeroByte() throws Exception {
		CipherSuite cs = new CipherSuite();
		for (int i = 0; i < 2000; i++) {
			// randomInt(255) must stay within 0 to 254 over 2000 draws.
			int v = cs.randomInt(255);
			assertTrue("randomInt(255) gave " + v, v >= 0 && v < 255);
		}
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(768);
		java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		byte[] n = k.getModulus().toByteArray(), e = k.getPublicExponent().toByteArray();
		// BigInteger adds a sign byte when the top bit is set; dropping it gives n the key's byte
		// length, 96 for 768 bits.
		n = java.util.Arrays.copyOfRange(n, n[0] == 0 ? 1 : 0, n.length);
		byte[] data = new byte[32];
		for (int i = 0; i < 50; i++) {
			// SshTransport's argument order: (data, exponent, modulus)
			BigInteger c = new BigInteger(1, cs.buildRsaBlock(data, e, n));
			byte[] m = c.modPow(k.getPrivateExponent(), k.getModulus()).toByteArray(); // leading 00 dropped
			// The block must decrypt to 2, then nonzero padding, a 00 separator and the 32 data
			// bytes. With a 96-byte n, m is 95 bytes, so sep = 95 - 32 - 1 = 62 and bytes 1 to 61
			// are padding.
			assertEquals(2, m[0]);
			assertEquals(n.length - 1, m.length);
			int sep = m.length - data.length - 1;
			for (int j = 1; j < sep; j++) assertTrue("zero pad byte at " + j, m[j] != 0);
			assertEquals(0, m[sep]);
		}
	}

	@Test
	public void generatorsMadeInOneMillisecondDiffer() {
		// CipherSuite makes a generator for each random value it needs
		SecureRandomGenerator a, b;
		long t;
		// Both generators are made again until they are created within the same millisecond.
		// nextLong of a must then be nonzero and differ from b's.
		do {
			t = System.currentTimeMillis();
			a = new SecureRandomGenerator();
			b = new SecureRandomGenerator();
		} while (System.currentTimeMillis() != t);
		long x = a.nextLong(); // two next(32)
		assertTrue("nextLong gave " + x, x != 0 && x != b.nextLong());
	}
}
