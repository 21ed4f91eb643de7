package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.lcdui.ItemPickerCanvas;
import com.eldano.mobilessh.midp.MobileSSHApp;

/**
 * Terminal screen, Telnet and VT100. The Telnet test needs inetutils-telnetd on 127.0.0.1:2323 with
 * user mstest/mstest (README, .ci/run); the negotiation test uses its own loopback peer on 18230.
 */
public class TerminalTest {
	private static MobileSSHApp app;

	@BeforeClass
	public static void boot() throws Exception {
		app = Emulator.start();
		if (TerminalItem.contentHeight <= 0) TerminalItem.contentHeight = app.mainScreen.getHeight();
		if (TerminalItem.contentWidth <= 0) TerminalItem.contentWidth = app.mainScreen.getWidth();
	}

	/** The screen rows (not the scrollback) as text, blanks for empty cells. */
	static String screen(TerminalItem t) {
		StringBuilder b = new StringBuilder();
		int first = (t.getRawCursorRow() - t.getCursorRow() + t.bufferRows) % t.bufferRows;
		for (int r = 0; r < t.rows; r++) {
			byte[] row = t.cellChars[(first + r) % t.bufferRows];
			for (int c = 0; c < t.columns; c++) b.append(row[c] == 0 ? ' ' : (char) (row[c] & 255));
			b.append('\n');
		}
		return b.toString();
	}

	static String row(TerminalItem t, int r) {
		return screen(t).split("\n")[r];
	}

	static void waitScreen(TerminalItem t, String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!screen(t).contains(text)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no '" + text + "' on screen:\n" + screen(t));
			Thread.sleep(50);
		}
	}

	/** Types through the key bindings, as the keypad does (K:32-126 Send Data, K:10 Enter). */
	static void type(TerminalItem t, String s) {
		for (int i = 0; i < s.length(); i++) t.keyPressed(s.charAt(i) == '\n' ? 10 : s.charAt(i));
	}

	/** Logs in to telnetd as mstest/mstest through the key bindings. */
	static void logIn(TerminalItem t) throws InterruptedException {
		waitScreen(t, "login:", 20000);
		type(t, "mstest\n");
		waitScreen(t, "assword", 10000);
		type(t, "mstest\n");
		waitScreen(t, "$", 15000);
	}

	@Test(timeout = 90000)
	public void telnetSessionLogsInRunsCommandsAndTerminalCommands() throws Exception {
		ConnectionSettings2 p = new ConnectionSettings2();
		p.name = "telnetd";
		p.host = "127.0.0.1";
		p.port = 2323;
		p.protocol = 0;
		p.termType = 0;
		p.localInputBuffer = false;
		p.rows = 20;
		p.columns = 60;
		MidpSession s = new MidpSession(p, app);
		s.connect();
		TerminalForm form = s.session;
		TerminalItem t = form.canvas;
		logIn(t);
		waitFor(() -> Emulator.display().getCurrent() == form); // the splash gave way
		type(t, "echo v$((6*7))w; stty size\n");
		waitScreen(t, "v42w", 10000);
		waitScreen(t, "\n20 60 ", 10000); // the window size (NAWS)

		// A full-screen program: vi paints its screen with cursor moves and erases; :q leaves it.
		type(t, "TERM=vt100 vi -u NONE /tmp/ms-vi-test\n");
		waitScreen(t, "~", 10000);
		waitScreen(t, "ms-vi-test", 10000);
		type(t, ":q\n");
		Thread.sleep(1000); // vi drops typeahead as it leaves
		type(t, "echo vi$((1+1))done\n");
		waitScreen(t, "vi2done", 10000);

		// Input line (event 30), then Send with Enter.
		t.handler.enqueue((byte) 30, null);
		waitFor(() -> Boolean.TRUE.equals(Emulator.field(form, "pendingInput")));
		TextField in = (TextField) form.get(1);
		in.setString("echo in$((1+1))put");
		form.commandAction((Command) Emulator.field(form, "sendWithEnterCommand"), form);
		waitScreen(t, "in2put", 10000);

		// Ctrl+ prompt (event 110): Ctrl+C stops a running sleep.
		type(t, "sleep 30; echo sl$((0+1))ept\n");
		Thread.sleep(500);
		t.handler.enqueue((byte) 110, null);
		waitFor(() -> "CTRL+".equals(in.getLabel()) && Boolean.TRUE.equals(Emulator.field(form, "pendingInput")));
		in.setString("c");
		form.commandAction((Command) Emulator.field(form, "sendDefaultCommand"), form);
		type(t, "echo ctl$((2+3))\n");
		waitScreen(t, "ctl5", 8000);
		assertFalse(screen(t).contains("sl1ept"));

		// Alt+ prompt (event 111): Alt+b (ESC b) moves back one word in the shell's line editor.
		type(t, "echo xyz");
		t.handler.enqueue((byte) 111, null);
		waitFor(() -> "ALT+".equals(in.getLabel()) && Boolean.TRUE.equals(Emulator.field(form, "pendingInput")));
		in.setString("b");
		form.commandAction((Command) Emulator.field(form, "sendDefaultCommand"), form);
		Thread.sleep(300);
		type(t, "w\n");
		waitScreen(t, "wxyz", 8000);

		// Special-key picker (event 112): Backspace removes the last typed character.
		type(t, "echo abcd");
		t.handler.enqueue((byte) 112, null);
		ItemPickerCanvas picker = (ItemPickerCanvas) Emulator.waitFor(ItemPickerCanvas.class, 5000);
		int index = 0;
		while (!"Backspace".equals(((CodedValue) t.handler.nameBindings.elementAt(index)).name)) index++;
		for (int i = 0; i < index; i++) picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
		picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
		waitFor(() -> Emulator.display().getCurrent() == form);
		type(t, "\n");
		waitScreen(t, "\nabc ", 8000);

		// Debug log (event 5) opens the log screen; back to the terminal.
		t.handler.enqueue((byte) 5, null);
		waitFor(() -> Emulator.display().getCurrent() != form);
		Emulator.display().setCurrent(form);
		waitFor(() -> Emulator.display().getCurrent() == form);

		// The menu's Disconnect (default.keys C:-2:Disconnect:122) asks first: No keeps the session,
		// Yes ends it.
		Command disconnect = null;
		for (Object c : ((java.util.Hashtable) Emulator.field(form, "commandMap")).keySet()) {
			if ("Disconnect".equals(((Command) c).getLabel())) disconnect = (Command) c;
		}
		assertEquals(Command.CANCEL, disconnect.getCommandType());
		form.commandAction(disconnect, form);
		Alert confirm = (Alert) Emulator.waitFor(Alert.class, 5000);
		assertEquals("Disconnect from this server?", confirm.getString());
		form.commandAction(new Command("No", Command.CANCEL, 2), confirm);
		waitFor(() -> Emulator.display().getCurrent() == form);
		type(t, "echo still$((3+4))\n");
		waitScreen(t, "still7", 8000);
		t.handler.enqueue((byte) 122, null);
		confirm = (Alert) Emulator.waitFor(Alert.class, 5000);
		form.commandAction(new Command("Yes", Command.OK, 1), confirm);
		assertEquals("Mobile SSH has disconnected from the server", Emulator.alertText(5000));
		assertEquals(null, s.session);
	}

	@Test(timeout = 60000)
	public void droppedConnectionSaysSoOnTheTerminal() throws Exception {
		ConnectionSettings2 p = new ConnectionSettings2();
		p.host = "127.0.0.1";
		p.port = 2323;
		MidpSession s = new MidpSession(p, app);
		s.connect();
		TerminalItem t = s.session.canvas;
		logIn(t);
		type(t, "exit\n");
		waitScreen(t, "*** Disconnected: Socket closed", 10000);
		TerminalForm form = (TerminalForm) Emulator.display().getCurrent();
		form.commandAction((Command) Emulator.field(form, "closeCommand"), form); // Close, added on disconnect
		Emulator.waitFor(SessionListScreen.class, 5000);
	}

	@Test(timeout = 20000)
	public void cancelOnTheSplashStopsConnecting() throws Exception {
		try (ServerSocket silent = new ServerSocket(18231, 1, InetAddress.getByName("127.0.0.1"))) {
			ConnectionSettings2 p = new ConnectionSettings2();
			p.host = "127.0.0.1";
			p.port = 18231;
			MidpSession s = new MidpSession(p, app);
			s.connect();
			Socket peer = silent.accept();
			SplashCanvas splash = (SplashCanvas) Emulator.waitFor(SplashCanvas.class, 5000);
			Field cancel = SplashCanvas.class.getDeclaredField("cancelCommand");
			cancel.setAccessible(true);
			splash.commandAction((Command) cancel.get(null), splash);
			assertEquals("Mobile SSH has disconnected from the server", Emulator.alertText(5000));
			peer.setSoTimeout(5000); // the client has closed its socket: EOF, not a timeout
			while (peer.getInputStream().read() >= 0) {
			}
			peer.close();
		}
	}

	/** A picker with no items takes keys and paints without failing. */
	@Test
	public void emptyPickerTakesKeysAndPaints() throws Exception {
		ItemPickerCanvas p = new ItemPickerCanvas(new String[0], new Object[0], Emulator.display(), null);
		p.keyPressed(p.getKeyCode(Canvas.RIGHT));
		p.keyPressed(p.getKeyCode(Canvas.FIRE));
		java.lang.reflect.Method paint = ItemPickerCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		paint.invoke(p, Image.createImage(176, 200).getGraphics());
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	static void waitFor(Cond c) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	@Test
	public void escapeSequences() throws Exception {
		TerminalItem t = new TerminalItem(80, 24, 10, 0, 0xffffff, true, 1);
		EscapeSequenceProcessor e = new EscapeSequenceProcessor(t);
		write(e, "\033[5;10HAB\0337\033[1;1HX\0338C");
		assertEquals("X", row(t, 0).trim());
		assertEquals("ABC", row(t, 4).trim());
		assertEquals(9, row(t, 4).indexOf("ABC"));
		// Painted at the host's layout size with no sizeChanged call (MicroEmulator makes none), the X shows.
		Image shot = Image.createImage(176, 176);
		t.paint(shot.getGraphics(), 176, 176);
		int[] px = new int[5 * 7];
		shot.getRGB(px, 0, 5, 0, 0, 5, 7);
		int lit = 0;
		for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == 0xffffff) lit++;
		assertTrue(lit > 0);
		write(e, "\033[3;1Hline3\033[3;3H\033[K");
		assertEquals("li", row(t, 2).trim());
		write(e, "\033[2J");
		assertEquals("", screen(t).trim());
		// A designator is swallowed.
		write(e, "\033[1;1Hok\033(B\033)0Z");
		assertEquals("okZ", row(t, 0).trim());
		// Once the ring has wrapped, deleting lines (CSI M) still works.
		for (int i = 0; i < 50; i++) write(e, "n" + i + "\r\n");
		write(e, "\033[1;1H\033[3M");
		assertEquals("n30", row(t, 0).trim());
		// A font change keeps the item's full height: 195 px of grid hold 32 tiny rows, then 27 medium.
		t.sizeChanged(176, 200);
		t.setFont(0);
		assertEquals(32, t.visibleRows);
		t.setFont(1);
		assertEquals(27, t.visibleRows);
		// Switching to 132 columns and back keeps painting (no stale cursor cell).
		Image img = Image.createImage(176, 200);
		Log.logBuffer = new StringBuffer();
		write(e, "\033[?3h\033[1;100H");
		t.paint(img.getGraphics(), 176, 200);
		write(e, "\033[?3l");
		t.paint(img.getGraphics(), 176, 200);
		assertFalse(Log.logBuffer.toString(), Log.logBuffer.toString().contains("Paint Exception"));
		assertEquals(80, t.columns);
		// Clear scrollback and screen (event 88).
		write(e, "top");
		t.clearScrollbackAndScreen();
		assertEquals("", screen(t).trim());
		for (int r = 0; r < t.bufferRows; r++) assertTrue(new String(t.cellChars[r]).trim().isEmpty());
	}

	@Test
	public void queuedEventsOfOneTypeMerge() {
		EventHandler h = new EventHandler();
		h.stop();
		EventDispatcher.Event queued = new EventDispatcher.Event((byte) 0, bytes(1, 2));
		assertTrue(h.canMerge(new EventDispatcher.Event((byte) 0, bytes(3)), queued));
		assertArrayEquals(bytes(1, 2, 3), queued.data);
		byte[] step = {1}; // a scroll binding's own data ({1}) stays as it is
		queued = new EventDispatcher.Event((byte) 10, step);
		assertTrue(h.canMerge(new EventDispatcher.Event((byte) 10, step), queued));
		assertArrayEquals(bytes(2), queued.data);
		assertArrayEquals(bytes(1), step);
	}

	@Test
	public void edgesOfTheLineAndTheRing() throws Exception {
		TerminalItem t = new TerminalItem(80, 24, 10, 0, 0xffffff, true, 1);
		EscapeSequenceProcessor e = new EscapeSequenceProcessor(t);
		write(e, "\033[" + new String(new char[130]).replace('\0', ';') + "HZ"); // 130 parameter bytes
		assertEquals("Z", row(t, 0).trim());
		write(e, "\033[2;1H" + new String(new char[80]).replace('\0', 'x') + "\033[1K"); // erase after a full line
		assertEquals("", row(t, 1).trim());
		write(e, "\033[1;10r\033[24;1H\033DX\033[20;1H\nY\033[r"); // IND and LF below the region
		assertEquals("X", row(t, 23).trim());
		assertEquals("Y", row(t, 20).trim());
		// After the ring has turned: 132 columns keep the bottom row, a smaller ring starts over,
		// and resize() to more rows still paints.
		for (int i = 0; i < 27; i++) write(e, "\r\n");
		write(e, "\033[?3h\033[24;1H\nend");
		assertEquals("end", row(t, 23).trim());
		t.configure(t.fontIndex, 80, 20, 0);
		write(e, "ok");
		assertEquals("ok", row(t, 0).trim());
		t.resize(40, 80);
		Log.logBuffer = new StringBuffer();
		t.paint(Image.createImage(176, 200).getGraphics(), 176, 200);
		assertFalse(Log.logBuffer.toString(), Log.logBuffer.toString().contains("Paint Exception"));
	}

	static void write(EscapeSequenceProcessor e, String s) {
		byte[] b = s.getBytes();
		e.write(b, 0, b.length);
	}

	@Test(timeout = 20000)
	public void telnetNegotiationReplies() throws Exception {
		try (ServerSocket server = new ServerSocket(18230, 1, InetAddress.getByName("127.0.0.1"))) {
			final StringBuffer got = new StringBuffer();
			final String[] error = new String[1];
			ConnectionListener l = new ConnectionListener() {
				public void onError(String d, Exception x, boolean a) { error[0] = d; }
				public boolean acceptHostKey(String k, byte[] h) { return false; }
				public void setTerminalMode(int m) { got.append("mode" + m + ";"); }
				public void dataStarted() { got.append("started;"); }
				public void receiveData(byte[] b) { for (byte x : b) got.append((char) (x & 255)); }
				public String askUsername() { return null; }
				public String askPassword(String h) { return null; }
				public String getPrivateKey() { return null; }
				public String[] prompt(String t, String i, String[] d, boolean[] v) { return null; }
				public String[] promptExtended(String t, String i, String[] d, boolean[] v, boolean s, boolean p) { return null; }
				public void showStatus(String s) { }
			};
			PrinterStreamFilter f = new PrinterStreamFilter("127.0.0.1", 18230, 24, 80, false, 1, 0, "vt100", "", l, new ConnectionSettings());
			f.start();
			Socket c = server.accept();
			c.setSoTimeout(5000);
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			assertArrayEquals(bytes(0xFF, 0xFB, 24), read(in, 3)); // WILL TTYPE on connect
			out.write(bytes(0xFF, 0xFA, 24, 1)); // SB TTYPE SEND, its end in a later read
			Thread.sleep(300);
			out.write(bytes(0xFF, 0xF0));
			assertArrayEquals(concat(bytes(0xFF, 0xFA, 24, 0), "vt100".getBytes(), bytes(0xFF, 0xF0)), read(in, 11));
			out.write(bytes(0xFF, 0xFD, 39, 0xFF, 0xFA, 39, 1, 0xFF, 0xF0)); // DO NEW-ENVIRON, SB SEND
			assertArrayEquals(bytes(0xFF, 0xFB, 39, 0xFF, 0xFA, 39, 0, 0xFF, 0xF0), read(in, 9));
			out.write(bytes(0xFF, 0xFB, 1, 0xFF, 0xFD, 32, 0xFF, 0xFF, 'h', 'i')); // WILL ECHO, DO TSPEED, data
			assertArrayEquals(bytes(0xFF, 0xFD, 1, 0xFF, 0xFC, 32), read(in, 6));
			long end = System.currentTimeMillis() + 5000;
			while (got.indexOf("hi") < 0 && System.currentTimeMillis() < end) Thread.sleep(20);
			assertEquals("mode0;started;\u00ffhi", got.toString());
			f.sendKeepAlive(); // IAC AYT; the host's "[Yes]" answer is not shown
			assertArrayEquals(bytes(0xFF, 0xF6), read(in, 2));
			out.write("\r\n[Yes]\r\n".getBytes());
			out.write(bytes(0xFF, 0xFE, 1)); // DONT ECHO ends local echo
			assertArrayEquals(bytes(0xFF, 0xFC, 1), read(in, 3));
			assertFalse(f.echo);
			assertEquals("mode0;started;\u00ffhi", got.toString());
			out.write(bytes(0xFF, 0xFD, 25, 'r', 'e', 'c')); // DO EOR, a record whose IAC EOR comes in a later read
			assertArrayEquals(bytes(0xFF, 0xFB, 25), read(in, 3));
			Thread.sleep(300);
			out.write(bytes(0xFF, 0xEF));
			end = System.currentTimeMillis() + 5000;
			while (got.indexOf("rec") < 0 && System.currentTimeMillis() < end) Thread.sleep(20);
			assertEquals("mode0;started;\u00ffhirec", got.toString());
			c.close(); // the peer closes: read() gives null and the session reports it
			end = System.currentTimeMillis() + 5000;
			while (error[0] == null && System.currentTimeMillis() < end) Thread.sleep(20);
			assertEquals("Socket closed", error[0]);
		}
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p, 0, p.length);
		return o.toByteArray();
	}

	static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		for (int i = 0; i < n;) {
			int r = in.read(b, i, n - i);
			if (r < 0) throw new AssertionError("closed after " + Arrays.toString(Arrays.copyOf(b, i)));
			i += r;
		}
		return b;
	}

	static void assertArrayEquals(byte[] want, byte[] got) {
		assertEquals(Arrays.toString(want), Arrays.toString(got));
	}
}
