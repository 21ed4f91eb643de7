package unnamed;

import static unnamed.Emulator.row;
import static unnamed.Emulator.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.mobilessh.midp.MobileSSHApp;

import stubs.Tn5250Host;

/**
 * TN5250: a session on a TN5250 profile to the stand-in host, and the 5250 emulator's rules.
 */
public class ChannelWriterTest {
	private static MobileSSHApp app;
	private static Tn5250Host host;

	@BeforeClass
	public static void boot() throws Exception {
		app = Emulator.start();
		host = new Tn5250Host(12350).start();
	}

	@AfterClass
	public static void stop() throws IOException {
		host.close();
	}

	static void waitForText(TerminalItem[] item, MidpSession s, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			item[0] = s.getTerminalItem();
			if (item[0] != null && item[0].cellChars != null && screen(item[0]).indexOf(text) >= 0) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no '" + text + "' on screen:\n" + (item[0] == null ? "(none)" : screen(item[0])));
	}

	@Test(timeout = 40000)
	public void signOnTypeTwoFieldsAndEnter() throws Exception {
		ConnectionSettings2 cs = new ConnectionSettings2();
		cs.name = "tn5250";
		cs.host = "127.0.0.1";
		cs.port = host.getPort();
		cs.protocol = 0;
		cs.termType = 1;
		cs.termString = "IBM-3179-2";
		cs.deviceName = "QPADEV0042";
		cs.keepAlive = false;
		MidpSession s = new MidpSession(cs, app);
		s.connect();
		TerminalItem[] item = new TerminalItem[1];
		waitForText(item, s, "Sign On");
		TerminalItem t = item[0];
		// the host's Insert Cursor, at the record's end: row 5 column 31 (1-based)
		Emulator.waitCursor(t, 4 * 80 + 30);
		assertEquals(80, t.getColumns());
		assertEquals(24, t.getRowCount());
		assertEquals("IBM-3179-2", host.terminalType);
		assertEquals("QPADEV0042", host.deviceName);
		assertTrue(row(t, 4), row(t, 4).startsWith("          User . . . . . . ."));

		// typed on the keypad: the 5250 bindings (K:32-126:0) queue each key to the session
		for (char ch : "jsmith".toCharArray()) {
			int before = t.getCursorOffset();
			t.keyPressed(ch);
			long end = System.currentTimeMillis() + 5000;
			while (t.getCursorOffset() == before && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
		}
		assertEquals("jsmith", row(t, 4).substring(30, 36));
		// arrows: down one row, back six columns, onto the Password field's start
		s.sendCursorKey('B');
		for (int i = 0; i < 6; i++) {
			s.sendCursorKey('D');
		}
		assertEquals(5 * 80 + 30, t.getCursorOffset());
		s.sendInput("pw42".getBytes(), false);
		// the non-display field keeps the characters but draws no glyph (attr 0x20)
		assertEquals('p', t.getChar(5, 30));
		assertEquals(0x20, t.getAttr(5, 30) & 0x20);
		assertEquals(0, t.getAttr(4, 30) & 0x20);
		s.sendInput(new byte[] {9}, false);
		s.sendInput("CALL PAYROLL".getBytes(), false);
		// Enter key (K:10:1): the 5250 Enter AID
		t.keyPressed(10);

		waitForText(item, s, "Hello jsmith, you typed CALL PAYROLL (length 12)");
		// the answer screen's input field took the cursor
		Emulator.waitCursor(t, 5 * 80 + 15);
		assertTrue(screen(t), screen(t).indexOf("Password of 4 characters, cursor 7,43, AID f1") >= 0);
		assertEquals("jsmith", host.lastFields.get("5,31"));
		s.disconnect();
	}

	/** A writer on a bare item; records go to a capturing session. */
	static final class Capture extends Session {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();

		Capture() {
			super("127.0.0.1", 0, 24, 80, false, "IBM-3179-2", null, null);
		}

		public void writeData(byte[] b) {
			sent.write(b, 0, b.length);
		}

		public void sendKeepAlive() {
		}

		public void processData(byte[] b, int o, int l) {
		}

		public void onConnected() {
		}
	}

	static byte[] record(int... body) {
		byte[] r = new byte[10 + body.length];
		r[2] = 0x12;
		r[3] = (byte) 0xA0;
		r[6] = 4;
		r[9] = 3;
		for (int i = 0; i < body.length; i++) {
			r[10 + i] = (byte) body[i];
		}
		r[0] = (byte) (r.length >> 8);
		r[1] = (byte) r.length;
		return r;
	}

	@Test(timeout = 20000)
	public void fieldsCursorAndIacDoubling() throws Exception {
		Emulator.start();
		TerminalItem.contentWidth = 240;
		TerminalItem.contentHeight = 320;
		TerminalItem t = new TerminalItem(80, 24, 0, 0, 0xffffff, false, 0);
		t.colorShift = 7;
		Capture c = new Capture();
		ChannelWriter w = new ChannelWriter(t, c);
		// Clear Unit; WTD: SBA 2,1 "A" (EBCDIC C1); SF non-display field at 3,2 length 5; RA to 1,3 of '*';
		// IC 3,2; Read MDT Fields
		byte[] r = record(0x04, 0x40, 0x04, 0x11, 0x00, 0x00, 0x11, 2, 1, 0xC1,
				0x11, 3, 1, 0x1D, 0x40, 0x00, 0x27, 0, 5,
				0x11, 1, 1, 0x02, 1, 3, 0x5C,
				0x13, 3, 2, 0x04, 0x52, 0x00, 0x00);
		w.write(r, 0, r.length);
		assertEquals('A', t.getChar(1, 0));
		assertEquals("***", row(t, 0).substring(0, 3));
		assertEquals(2 * 80 + 1, t.getCursorOffset());
		assertEquals(0x20, t.getAttr(2, 1) & 0x20);

		// typing on a protected position is refused; arrows wrap round the screen
		w.writeData(new byte[] {0, 3});
		assertEquals(80 + 1, t.getCursorOffset());
		w.writeData("x".getBytes());
		assertEquals(0, t.getChar(1, 1));
		t.setCursorOffset(0);
		w.writeData(new byte[] {0, 5});
		assertEquals(1919, t.getCursorOffset());
		w.writeData(new byte[] {0, 6});
		w.writeData(new byte[] {0, 4});
		w.writeData(new byte[] {0, 4});
		assertEquals(160, t.getCursorOffset());
		w.writeData(new byte[] {0, 6});
		// 0xFF (Latin-1 y-diaeresis) is EBCDIC DF, and EBCDIC FF comes from Latin-1 0x9F
		w.writeData(new byte[] {(byte) 0x9F, 'a'});
		assertEquals(2 * 80 + 3, t.getCursorOffset());
		w.writeData(new byte[] {0, (byte) 0xF1});
		byte[] sent = c.sent.toByteArray();
		// length 18: header, cursor 3,4, AID F1, SBA 3,2, FF a; FF doubled, IAC EOR at the end
		byte[] want = {0, 18, 0x12, (byte) 0xA0, 0, 0, 4, 0, 0, 3, 3, 4, (byte) 0xF1,
				0x11, 3, 2, (byte) 0xFF, (byte) 0xFF, (byte) 0x81, (byte) 0xFF, (byte) 0xEF};
		assertEquals(toHex(want), toHex(sent));
	}

	static String toHex(byte[] b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			s.append(Integer.toHexString(0x100 | (b[i] & 0xFF)).substring(1)).append(' ');
		}
		return s.toString();
	}
}
