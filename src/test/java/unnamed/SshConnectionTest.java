/*
 * Runs the SSH-2 client against an in-process sshd that offers one key exchange (from the kex
 * field), one cipher, HMAC-SHA1 and RSA/DSA signatures, with password and public-key checks for
 * user mstest. Tests drive the client in one of two ways: through the emulated app (MidpSession,
 * the host-key prompt and the terminal screen), or straight through SshConnection with a Peer
 * listener that records output and errors. The sshd, userKey and kex fields are shared between
 * each test and the server's callbacks. The kex field is read only inside startServer, so a test
 * must set it first. Waits poll with fixed deadlines. One test needs an external OpenSSH server on
 * port 2222 and is skipped when nothing listens there, and another fakes an SSH-1 server with a
 * plain ServerSocket.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import com.eldano.mobilessh.midp.MobileSSHApp;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.After;
import org.junit.Test;

/**
 * SSH-2 sessions (MidpSession on an SSH profile) against Apache MINA sshd in-process on a
 * random loopback port, offering only the legacy algorithms the client speaks (key exchange
 * diffie-hellman-group1-sha1, or group14-sha256 where a test sets kex).
 */
public class SshConnectionTest {
	/**
	 * Set by startServer and stopped after each test; publicKeyLoginRsaAndDsa reads its bound port
	 * from here.
	 */
	private SshServer sshd;
	/**
	 * Compared by the public-key authenticator on server threads while the test thread replaces
	 * it, hence volatile; while it is null, no offered key matches.
	 */
	private volatile PublicKey userKey;
	/**
	 * JUnit 4 makes a new instance per test, so this is back to group1 unless a test changes it
	 * before startServer.
	 */
	private BuiltinDHFactories kex = BuiltinDHFactories.dhg1;

	/**
	 * DSA host keys are 1024 bits and others 2048; port 0 lets the system pick a free port, and
	 * getPort after start returns the port actually bound.
	 */
	private int startServer(String hostKeyType, BuiltinCiphers cipher) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(hostKeyType);
		g.initialize(hostKeyType.equals("DSA") ? 1024 : 2048);
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				Collections.singletonList(kex), ServerBuilder.DH2KEX));
		sshd.setCipherFactories(Collections.singletonList(cipher));
		sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa, BuiltinSignatures.dsa));
		sshd.setKeyPairProvider(KeyPairProvider.wrap(g.generateKeyPair()));
		// Only user mstest gets in, with password "secret" or with the key currently in userKey.
		sshd.setPasswordAuthenticator((u, p, s) -> "mstest".equals(u) && "secret".equals(p));
		sshd.setPublickeyAuthenticator((u, k, s) -> "mstest".equals(u) && k.equals(userKey));
		// An interactive shell prints a prompt, which is the first output that runCommand and
		// waitFor(peer, "") wait for.
		sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
		sshd.start();
		return sshd.getPort();
	}

	@After
	public void stop() throws Exception {
		// Null when a test never started a server, as in the OpenSSH and SSH-1 tests.
		if (sshd != null) sshd.stop(true);
	}

	/**
	 * Builds settings for an SSH-2 login as mstest and connects through the emulated app, so the
	 * host-key prompt and login form appear on the emulator display.
	 */
	private static MidpSession connect(int port, String password, String key) throws Exception {
		ConnectionSettings2 cs = new ConnectionSettings2();
		cs.name = "ssh" + port;
		cs.host = "127.0.0.1";
		cs.port = port;
		cs.protocol = 1;
		cs.sshVersion = 2;
		cs.login = "mstest";
		cs.password = password;
		cs.privateKey = key;
		MobileSSHApp app = Emulator.start();
		// as the session list's Connect does
		if (TerminalItem.contentHeight <= 0) TerminalItem.contentHeight = app.mainScreen.getHeight();
		if (TerminalItem.contentWidth <= 0) TerminalItem.contentWidth = app.mainScreen.getWidth();
		MidpSession s = new MidpSession(cs, app);
		s.connect();
		return s;
	}

	/** Answers the host-key prompt with the named command (Accept, Accept and Cache, Cancel). */
	private static void answerHostKey(String command) throws Exception {
		Displayable prompt = Emulator.waitFor(HostKeyPrompt.class, 10000);
		assertTrue(((Alert) prompt).getString().contains("Key fingerprint is: ssh-"));
		// The command names are static fields of HostKeyPrompt, read by reflection; hence
		// f.get(null).
		Field f = HostKeyPrompt.class.getDeclaredField(command);
		f.setAccessible(true);
		// a press before the session thread waits is lost, so press until the prompt goes
		for (int i = 0; i < 100 && Emulator.display().getCurrent() == prompt; i++) {
			Emulator.fire(prompt, (Command) f.get(null));
			Thread.sleep(100);
		}
	}

	/**
	 * Gives "" until the terminal item and its cells exist, so the polling loops can call it from
	 * the start of a session.
	 */
	private static String screen(MidpSession s) {
		TerminalItem t = s.getTerminalItem();
		return t == null || t.cellChars == null ? "" : Emulator.screen(t);
	}

	/** Types a command and waits for the text on the terminal screen. */
	private static void runCommand(MidpSession s, String command, String expect) throws Exception {
		// One 15 s deadline covers both waits. The first wait holds back typing until the session
		// shows any output.
		long end = System.currentTimeMillis() + 15000;
		while (screen(s).trim().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
		s.sendInput((command + "\n").getBytes(), false);
		while (!screen(s).contains(expect) && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(screen(s), screen(s).contains(expect));
	}

	@Test(timeout = 60000)
	public void passwordLoginRsaAes() throws Exception {
		int port = startServer("RSA", BuiltinCiphers.aes128cbc);
		MidpSession s = connect(port, "secret", "");
		answerHostKey("acceptAndCacheCommand");
		// Arithmetic makes the match come from the shell's output: the echoed command line holds
		// "$((6*7))XY", never "42XY".
		runCommand(s, "echo $((6*7))XY", "42XY");
		s.disconnect();
		// the cached key is not asked about again
		MidpSession again = connect(port, "secret", "");
		runCommand(again, "echo $((5*5))ZZ", "25ZZ");
		again.disconnect();
	}

	@Test(timeout = 60000)
	public void wrongPasswordIsReported() throws Exception {
		MidpSession s = connect(startServer("RSA", BuiltinCiphers.aes128cbc), "wrong", "");
		answerHostKey("acceptCommand");
		// A rejected password brings back the login form, with the reason in the label of item 1.
		LoginForm form = (LoginForm) Emulator.waitFor(LoginForm.class, 10000);
		assertTrue(((StringItem) form.get(1)).getLabel().startsWith("Incorrect password."));
		// Cancel is pressed again every 100 ms, for up to 10 s, until the connection drops.
		for (int i = 0; i < 100 && s.connection.isConnected(); i++) {
			Emulator.fire(form, LoginForm.cancelCommand);
			Thread.sleep(100);
		}
		assertTrue(!s.connection.isConnected());
	}

	/** A listener standing in for the terminal session: answers and records. */
	static class Peer implements ConnectionListener {
		/**
		 * Appended on the connection's side under the synchronized receiveData and polled by
		 * waitFor.
		 */
		final StringBuffer screen = new StringBuffer();
		/**
		 * Holds the description or, without one, the exception text; volatile so the polling test
		 * thread sees it.
		 */
		volatile String error;
		volatile String fingerprint;
		boolean acceptKey = true;
		String password;
		int passwordAsks;
		public void onError(String d, Exception e, boolean a) { error = d != null ? d : String.valueOf(e); }
		/**
		 * Records the string the client passes, which dssHostKeyTripleDesGroup14 matches as
		 * "ssh-dss 1024" plus a colon-separated hex fingerprint.
		 */
		public boolean acceptHostKey(String type, byte[] key) { fingerprint = type; return acceptKey; }
		public void setTerminalMode(int m) { }
		public void dataStarted() { }
		public synchronized void receiveData(byte[] b) { screen.append(new String(b)); }
		public String askUsername() { return "mstest"; }
		/**
		 * Gives the password on the first ask only and null afterwards; the count lets
		 * publicKeyLoginRsaAndDsa prove that no password was asked for.
		 */
		public String askPassword(String user) { return passwordAsks++ == 0 ? password : null; }
		public String getPrivateKey() { return key; }
		String key = "";
		public String[] prompt(String t, String i, String[] d, boolean[] v) { return null; }
		public String[] promptExtended(String t, String i, String[] d, boolean[] v, boolean s, boolean p) { return null; }
		public void showStatus(String s) { }
	}

	private static SshConnection open(int port, Peer peer) {
		// 24 rows by 80 columns and terminal type vt100 are what the OpenSSH test reads back
		// through $TERM and stty size.
		SshConnection c = new SshConnection("127.0.0.1", port, 24, 80, false, 2, 4096, "vt100", null, peer, new ConnectionSettings());
		c.start();
		return c;
	}

	/**
	 * Returns early when an error is reported; with text "", contains always holds, so it waits
	 * only for the first output.
	 */
	private static void waitFor(Peer peer, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!(peer.screen.length() > 0 && peer.screen.toString().contains(text)) && peer.error == null
				&& System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(peer.screen + " / " + peer.error, peer.screen.length() > 0 && peer.screen.toString().contains(text));
	}

	/**
	 * Asserts nothing; callers check the error text themselves.
	 */
	private static void waitForError(Peer peer) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (peer.error == null && System.currentTimeMillis() < end) Thread.sleep(50);
	}

	@Test(timeout = 60000)
	public void dssHostKeyTripleDesGroup14() throws Exception {
		kex = BuiltinDHFactories.dhg14_256;
		Peer peer = new Peer();
		peer.password = "secret";
		SshConnection c = open(startServer("DSA", BuiltinCiphers.tripledescbc), peer);
		waitFor(peer, "");
		// Sixteen hex pairs: fifteen "xx:" groups followed by a last pair.
		assertTrue(peer.fingerprint, peer.fingerprint.matches("ssh-dss 1024 ([0-9a-f]{2}:){15}[0-9a-f]{2}"));
		c.writeData("echo $((7*7))DS\n".getBytes());
		waitFor(peer, "49DS");
		// ~110 KB, past the 32 KB window: arrives only if the window is adjusted
		c.writeData("seq 100000 120000; echo E$((1+1))\n".getBytes());
		waitFor(peer, "120000\nE2");
		c.writeData("exit\n".getBytes());
		// Ending the shell closes the channel, which the client reports through onError.
		waitForError(peer);
		assertEquals("Connection closed", peer.error);
	}

	@Test(timeout = 60000)
	public void refusedHostKeyEndsConnection() throws Exception {
		Peer peer = new Peer();
		peer.acceptKey = false;
		SshConnection c = open(startServer("RSA", BuiltinCiphers.aes128cbc), peer);
		waitForError(peer);
		// A refused key must end the connection, not just report it.
		assertEquals("Host key not accepted", peer.error);
		assertTrue(!c.isConnected());
	}

	@Test(timeout = 60000)
	public void publicKeyLoginRsaAndDsa() throws Exception {
		// One RSA host key serves both rounds; each round swaps userKey, which the authenticator
		// reads.
		startServer("RSA", BuiltinCiphers.aes128cbc);
		for (String type : new String[] {"RSA", "DSA"}) {
			KeyPairGenerator g = KeyPairGenerator.getInstance(type);
			g.initialize(type.equals("DSA") ? 1024 : 2048);
			KeyPair kp = g.generateKeyPair();
			userKey = kp.getPublic();
			byte[] der;
			if (type.equals("RSA")) {
				// Unwraps the PKCS#8 encoding to the inner PKCS#1 RSAPrivateKey, the body of a
				// "BEGIN RSA PRIVATE KEY" block.
				der = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
			} else {
				DSAPrivateKey x = (DSAPrivateKey) kp.getPrivate();
				ASN1EncodableVector v = new ASN1EncodableVector();
				// OpenSSL's traditional DSA private key layout: version 0, then p, q, g, y and x.
				for (BigInteger i : new BigInteger[] {BigInteger.ZERO, x.getParams().getP(), x.getParams().getQ(),
						x.getParams().getG(), ((DSAPublicKey) kp.getPublic()).getY(), x.getX()}) v.add(new ASN1Integer(i));
				der = new DERSequence(v).getEncoded();
			}
			Peer peer = new Peer();
			// no password: were the key refused, askPassword would end the login
			peer.key = "-----BEGIN " + type + " PRIVATE KEY-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + " PRIVATE KEY-----\n";
			SshConnection c = open(sshd.getPort(), peer);
			waitFor(peer, "");
			c.writeData(("echo key$((40+2))" + type + "\n").getBytes());
			waitFor(peer, "key42" + type);
			// Zero password asks means the key alone logged in.
			assertEquals(0, peer.passwordAsks);
			c.reportMessage("bye");
		}
	}

	/** Debian openssh-server on 2222 (src/test/resources/sshd_config, user mstest/mstest), when .ci/run started it. */
	@Test(timeout = 30000)
	public void openSshOn2222() throws Exception {
		// A refused probe makes assumeNoException mark the test skipped rather than failed.
		try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 2222)) {
		} catch (java.io.IOException e) {
			org.junit.Assume.assumeNoException(e);
		}
		Peer peer = new Peer();
		peer.password = "mstest";
		SshConnection c = open(2222, peer);
		waitFor(peer, "");
		c.writeData("echo $((6*7))OS; echo $TERM; stty size\n".getBytes());
		// The remote terminal ends lines with \r\n; vt100 and "24 80" come from the arguments in
		// open.
		waitFor(peer, "42OS\r\nvt100\r\n24 80");
		c.reportMessage("bye");
	}

	@Test(timeout = 20000)
	public void onlySsh2RefusesSsh1Server() throws Exception {
		// Loopback only, on a free port, with a backlog of one for the single client.
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Peer peer = new Peer();
			open(ss.getLocalPort(), peer);
			java.net.Socket sock = ss.accept();
			// Sends only an SSH-1.5 identification line, which the client must reject by its
			// version.
			sock.getOutputStream().write("SSH-1.5-OldServer\r\n".getBytes());
			waitForError(peer);
			assertEquals("Server protocol version not supported: SSH-1.5-OldServer", peer.error);
			sock.close();
		}
	}
}
