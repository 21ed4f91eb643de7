package unnamed;

import static unnamed.Emulator.row;
import static unnamed.Emulator.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.mobilessh.midp.MobileSSHApp;

import stubs.Tn3270Host;

/**
 * TN3270: a session on a TN3270 profile to the stand-in host, and the 3270 emulator's rules.
 */
public class ChannelStreamTest {
	private static MobileSSHApp app;
	private static Tn3270Host host;

	@BeforeClass
	public static void boot() throws Exception {
		app = Emulator.start();
		if (TerminalItem.contentWidth <= 0) {
			TerminalItem.contentWidth = 240;
			TerminalItem.contentHeight = 320;
		}
		host = new Tn3270Host(0).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	static TerminalItem waitForText(MidpSession s, String text) throws InterruptedException {
		TerminalItem t = null;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			t = s.getTerminalItem();
			if (t != null && t.getColumns() == 80 && screen(t).indexOf(text) >= 0) {
				return t;
			}
		}
		throw new AssertionError("no '" + text + "' on screen:\n" + (t == null ? "(none)" : screen(t)));
	}

	@Test(timeout = 40000)
	public void sessionTypesTwoFieldsAndEnter() throws Exception {
		ConnectionSettings2 cs = new ConnectionSettings2();
		cs.name = "tn3270";
		cs.host = "127.0.0.1";
		cs.port = host.getPort();
		cs.protocol = 0;
		cs.termType = 2;
		cs.keepAlive = false;
		MidpSession s = new MidpSession(cs, app);
		s.connect();
		TerminalItem t = waitForText(s, "PF3 ends."); // the record's last text
		assertEquals(24, t.getRowCount());
		assertEquals(7, t.colorShift);
		// Repeat to Address: '=' from row 1 column 1 up to column 40
		assertEquals(" =======================================  ", row(t, 1).substring(0, 42));
		assertTrue(row(t, 3), row(t, 3).startsWith("   Name . . . :"));
		// Insert Cursor put the cursor on the name field
		Emulator.waitCursor(t, 3 * 80 + 20);

		s.sendInput("ALICE".getBytes(), false);
		s.sendCursorKey('B');
		for (int i = 0; i < 5; i++) {
			s.sendCursorKey('D');
		}
		assertEquals(4 * 80 + 20, t.getCursorOffset());
		s.sendInput("pw42".getBytes(), false);
		// non-display: the character is kept, its glyph hidden (attr 0x20)
		assertEquals('p', t.getChar(4, 20));
		assertEquals(0x20, t.getAttr(4, 20) & 0x20);
		assertEquals(0, t.getAttr(3, 20) & 0x20);
		s.sendInput(new byte[0], true);

		waitForText(s, "Hello ALICE, your password has 4 chars");
		assertEquals("AID 7D cursor 344 name=ALICE password=4 chars", host.lastAnswer);
		// the new screen is empty again and the cursor back on the name field
		Emulator.waitCursor(t, 3 * 80 + 20);
		assertEquals(0, t.getChar(3, 20));
		s.disconnect();
	}

	/** Records the client's outgoing bytes. */
	static final class Capture extends Session {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();

		Capture() {
			super("127.0.0.1", 0, 24, 80, false, "IBM-3279-2-E", null, null);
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

	static void write(ChannelStream w, int... body) {
		byte[] r = new byte[body.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) body[i];
		}
		w.write(r, 0, r.length);
	}

	@Test(timeout = 20000)
	public void addressesOrdersFieldsAndReadModified() throws Exception {
		// 12-bit: row 1 col 0 = 80 as C1 50; 14-bit binary: 07 7F = 1919
		assertEquals(80, ChannelStream.decodeAddress((byte) 0xC1, (byte) 0x50));
		assertEquals(1919, ChannelStream.decodeAddress((byte) 0x07, (byte) 0x7F));
		TerminalItem t = new TerminalItem(80, 24, 0, 0, 0xffffff, false, 0);
		Capture c = new Capture();
		ChannelStream w = new ChannelStream(t, c);
		// Erase/Write: RA 'x' (A7) to address 3; SBA 14-bit 1919 'Z'; SF protected at 80, "AB";
		// SF unprotected non-display at 100; SF unprotected at 120, IC; SF protected at 130
		write(w, 0xF5, 0xC3, 0x3C, 0x40, 0xC3, 0xA7, 0x11, 0x07, 0x7F, 0xE9,
				0x11, 0xC1, 0x50, 0x1D, 0x60, 0xC1, 0xC2,
				0x11, 0xC1, 0xE4, 0x1D, 0x4C, 0x11, 0xC1, 0xF8, 0x1D, 0x40, 0x13,
				0x11, 0xC2, 0xC2, 0x1D, 0x60);
		assertEquals("xxx ", row(t, 0).substring(0, 4));
		assertEquals('Z', t.getChar(23, 79));
		assertEquals("AB", row(t, 1).substring(1, 3));
		assertEquals(121, t.getCursorOffset());
		assertEquals(0x20, t.getAttr(1, 21) & 0x20);
		assertEquals(0, t.getAttr(1, 41) & 0x20);

		// protected field refuses typing; arrows move; the input field takes it and sets MDT
		w.writeData(new byte[] {0, 3});
		w.writeData("q".getBytes());
		assertEquals(0, t.getChar(0, 41));
		w.writeData(new byte[] {0, 4});
		w.writeData(new byte[] {0, 5});
		w.writeData(new byte[] {0, 6});
		assertEquals(121, t.getCursorOffset());
		// Latin-1 0x9F is EBCDIC FF: doubled on the wire
		w.writeData(new byte[] {'a', (byte) 0x9F});
		w.writeData(new byte[] {0, 0x7D});
		// AID, cursor 123 = C1 7B, SBA 121 = C1 F9, 'a' 81, FF FF, IAC EOR
		assertEquals("7d c1 7b 11 c1 f9 81 ff ff ff ef ", toHex(c.sent.toByteArray()));

		// Erase All Unprotected: input emptied, MDT reset, cursor to the first input field
		write(w, 0x6F);
		assertEquals(0, t.getChar(1, 41));
		assertEquals(101, t.getCursorOffset());
		c.sent.reset();
		w.writeData(new byte[] {0, 0x7D});
		assertEquals("7d c1 e5 ff ef ", toHex(c.sent.toByteArray()));
		// Write (no erase) with EUA from 0 to 1920 keeps protected text
		write(w, 0xF1, 0x00, 0x11, 0x40, 0x40, 0x12, 0x40, 0x40);
		assertEquals("AB", row(t, 1).substring(1, 3));
	}

	static String toHex(byte[] b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			s.append(Integer.toHexString(0x100 | (b[i] & 0xFF)).substring(1)).append(' ');
		}
		return s.toString();
	}
}
