package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * TN3270 emulator. Each write brings one host record (the Telnet layer has already removed IAC EOR
 * and collapsed IAC IAC): a command (Write, Erase/Write, Erase/Write Alternate, Erase All
 * Unprotected), a WCC and the orders and EBCDIC text that fill the 80x24 buffer. Buffer address a
 * is row a / 80, column a % 80 of the item. Field attributes are kept in attrAt (-1 on a character
 * position) and shown as blank cells; writeData takes the keys and sends Read Modified records.
 */
public final class ChannelStream extends OutputChannel {
	private static final int COLUMNS = 80;
	private static final int ROWS = 24;
	private static final int SIZE = COLUMNS * ROWS;

	// field attribute bits
	private static final int FA_PROTECTED = 0x20;
	private static final int FA_NUMERIC = 0x10;
	private static final int FA_DISPLAY = 0x0C;
	private static final int FA_NONDISPLAY = 0x0C;
	private static final int FA_INTENSIFIED = 0x08;
	private static final int FA_MDT = 0x01;

	// orders
	private static final int ORDER_PT = 0x05;
	private static final int ORDER_GE = 0x08;
	private static final int ORDER_SBA = 0x11;
	private static final int ORDER_EUA = 0x12;
	private static final int ORDER_IC = 0x13;
	private static final int ORDER_SF = 0x1D;
	private static final int ORDER_SA = 0x28;
	private static final int ORDER_SFE = 0x29;
	private static final int ORDER_MF = 0x2C;
	private static final int ORDER_RA = 0x3C;

	/**
	 * The six-bit codes of 12-bit buffer addresses: value v is sent as CODES[v].
	 */
	private static final byte[] CODES = {
		(byte) 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7,
		(byte) 0xC8, (byte) 0xC9, (byte) 0x4A, (byte) 0x4B, (byte) 0x4C, (byte) 0x4D, (byte) 0x4E, (byte) 0x4F,
		(byte) 0x50, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7,
		(byte) 0xD8, (byte) 0xD9, (byte) 0x5A, (byte) 0x5B, (byte) 0x5C, (byte) 0x5D, (byte) 0x5E, (byte) 0x5F,
		(byte) 0x60, (byte) 0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7,
		(byte) 0xE8, (byte) 0xE9, (byte) 0x6A, (byte) 0x6B, (byte) 0x6C, (byte) 0x6D, (byte) 0x6E, (byte) 0x6F,
		(byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7,
		(byte) 0xF8, (byte) 0xF9, (byte) 0x7A, (byte) 0x7B, (byte) 0x7C, (byte) 0x7D, (byte) 0x7E, (byte) 0x7F
	};

	/**
	 * EBCDIC code page 037 to Latin-1, one entry per EBCDIC byte. TO_EBCDIC is its inverse.
	 */
	private static final int[] TO_LATIN1 = {
		0x00,0x01,0x02,0x03,0x9C,0x09,0x86,0x7F,0x97,0x8D,0x8E,0x0B,0x0C,0x0D,0x0E,0x0F,
		0x10,0x11,0x12,0x13,0x9D,0x85,0x08,0x87,0x18,0x19,0x92,0x8F,0x1C,0x1D,0x1E,0x1F,
		0x80,0x81,0x82,0x83,0x84,0x0A,0x17,0x1B,0x88,0x89,0x8A,0x8B,0x8C,0x05,0x06,0x07,
		0x90,0x91,0x16,0x93,0x94,0x95,0x96,0x04,0x98,0x99,0x9A,0x9B,0x14,0x15,0x9E,0x1A,
		0x20,0xA0,0xE2,0xE4,0xE0,0xE1,0xE3,0xE5,0xE7,0xF1,0xA2,0x2E,0x3C,0x28,0x2B,0x7C,
		0x26,0xE9,0xEA,0xEB,0xE8,0xED,0xEE,0xEF,0xEC,0xDF,0x21,0x24,0x2A,0x29,0x3B,0xAC,
		0x2D,0x2F,0xC2,0xC4,0xC0,0xC1,0xC3,0xC5,0xC7,0xD1,0xA6,0x2C,0x25,0x5F,0x3E,0x3F,
		0xF8,0xC9,0xCA,0xCB,0xC8,0xCD,0xCE,0xCF,0xCC,0x60,0x3A,0x23,0x40,0x27,0x3D,0x22,
		0xD8,0x61,0x62,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0xAB,0xBB,0xF0,0xFD,0xFE,0xB1,
		0xB0,0x6A,0x6B,0x6C,0x6D,0x6E,0x6F,0x70,0x71,0x72,0xAA,0xBA,0xE6,0xB8,0xC6,0xA4,
		0xB5,0x7E,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7A,0xA1,0xBF,0xD0,0xDD,0xDE,0xAE,
		0x5E,0xA3,0xA5,0xB7,0xA9,0xA7,0xB6,0xBC,0xBD,0xBE,0x5B,0x5D,0xAF,0xA8,0xB4,0xD7,
		0x7B,0x41,0x42,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0xAD,0xF4,0xF6,0xF2,0xF3,0xF5,
		0x7D,0x4A,0x4B,0x4C,0x4D,0x4E,0x4F,0x50,0x51,0x52,0xB9,0xFB,0xFC,0xF9,0xFA,0xFF,
		0x5C,0xF7,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5A,0xB2,0xD4,0xD6,0xD2,0xD3,0xD5,
		0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0xB3,0xDB,0xDC,0xD9,0xDA,0x9F
	};
	private static final byte[] TO_EBCDIC = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			TO_EBCDIC[TO_LATIN1[i]] = (byte) i;
		}
	}

	private Session session;
	/**
	 * The field attribute stored at each buffer address, or -1 where a character is.
	 */
	private int[] attrAt = new int[SIZE];
	private int bufferAddress = 0;

	public ChannelStream(TerminalItem sink, Session session) {
		super(sink);
		this.session = session;
		clearBuffer();
	}

	/**
	 * One host record. Of the WCC only reset-MDT (0x01) acts; other commands (reads, Write
	 * Structured Field) are dropped.
	 */
	public synchronized final void writeWithTimeout(byte[] buf, int off, int len, long timeout) {
		if (len <= 0) {
			return;
		}
		int end = off + len;
		int command = buf[off] & 0xFF;
		int pos = off + 1;
		int cursor = getCursor();
		switch (command) {
		case 0x05:
		case 0xF5:
		case 0x0D:
		case 0x7E:
			// Erase/Write and Erase/Write Alternate: empty buffer, cursor home, then as Write
			clearBuffer();
			cursor = 0;
			// fall through
		case 0x01:
		case 0xF1:
			if (pos < end) {
				int wcc = buf[pos++] & 0xFF;
				if ((wcc & 0x01) != 0) {
					resetModified();
				}
			}
			cursor = applyOrders(buf, pos, end, cursor);
			break;
		case 0x0F:
		case 0x6F:
			cursor = eraseAllUnprotected();
			break;
		default:
			return;
		}
		paintAttributes();
		setCursor(cursor);
		sink.scheduleRepaint(128, timeout);
	}

	/**
	 * Runs the orders and text of a Write from buf[pos] to buf[end - 1]; returns the cursor
	 * address, moved only by Insert Cursor.
	 */
	private int applyOrders(byte[] buf, int pos, int end, int cursor) {
		bufferAddress = cursor;
		while (pos < end) {
			int b = buf[pos++] & 0xFF;
			switch (b) {
			case ORDER_SBA:
				if (pos + 1 < end) {
					bufferAddress = decodeAddress(buf[pos], buf[pos + 1]);
				}
				pos += 2;
				break;
			case ORDER_SF:
				if (pos < end) {
					putAttribute(buf[pos] & 0xFF);
				}
				pos++;
				break;
			case ORDER_SFE:
				// count, then type/value pairs; type 0xC0 is the field attribute
				if (pos < end) {
					int pairs = buf[pos++] & 0xFF;
					int fa = 0;
					for (int i = 0; i < pairs && pos + 1 < end; i++, pos += 2) {
						if ((buf[pos] & 0xFF) == 0xC0) {
							fa = buf[pos + 1] & 0xFF;
						}
					}
					putAttribute(fa);
				}
				break;
			case ORDER_SA:
				pos += 2;
				break;
			case ORDER_MF:
				if (pos < end) {
					pos += 1 + 2 * (buf[pos] & 0xFF);
				}
				break;
			case ORDER_IC:
				cursor = bufferAddress;
				break;
			case ORDER_PT:
				bufferAddress = nextUnprotected(bufferAddress);
				break;
			case ORDER_RA:
				if (pos + 2 < end) {
					int stop = decodeAddress(buf[pos], buf[pos + 1]);
					pos += 2;
					int c = buf[pos++] & 0xFF;
					if (c == ORDER_GE && pos < end) {
						c = buf[pos++] & 0xFF;
					}
					// stop equal to the current address fills the whole buffer
					do {
						putChar(c);
					} while (bufferAddress != stop);
				} else {
					pos = end;
				}
				break;
			case ORDER_EUA:
				if (pos + 1 < end) {
					int stop = decodeAddress(buf[pos], buf[pos + 1]);
					do {
						if (attrAt[bufferAddress] == -1 && !isProtected(bufferAddress)) {
							setCell(bufferAddress, 0);
						}
						bufferAddress = (bufferAddress + 1) % SIZE;
					} while (bufferAddress != stop);
				}
				pos += 2;
				break;
			case ORDER_GE:
				if (pos < end) {
					putChar(buf[pos] & 0xFF);
				}
				pos++;
				break;
			default:
				putChar(b);
				break;
			}
		}
		return cursor;
	}

	/**
	 * A 12-bit address keeps the low six bits of each byte; when the first byte's top bits are
	 * 00 it is a 14-bit binary address.
	 */
	public static int decodeAddress(byte b1, byte b2) {
		int address;
		if ((b1 & 0xC0) == 0) {
			address = ((b1 & 0x3F) << 8) | (b2 & 0xFF);
		} else {
			address = ((b1 & 0x3F) << 6) | (b2 & 0x3F);
		}
		return address % SIZE;
	}

	/**
	 * Writes a character at the buffer address (replacing a field attribute there) and moves on.
	 */
	private void putChar(int ebcdic) {
		attrAt[bufferAddress] = -1;
		setCell(bufferAddress, ebcdic);
		bufferAddress = (bufferAddress + 1) % SIZE;
	}

	private void putAttribute(int fa) {
		attrAt[bufferAddress] = fa;
		setCell(bufferAddress, 0);
		bufferAddress = (bufferAddress + 1) % SIZE;
	}

	private void setCell(int address, int ebcdic) {
		sink.setChar(address / COLUMNS, address % COLUMNS, (byte) TO_LATIN1[ebcdic & 0xFF]);
	}

	private int getCell(int address) {
		return TO_EBCDIC[sink.getChar(address / COLUMNS, address % COLUMNS) & 0xFF] & 0xFF;
	}

	private void clearBuffer() {
		for (int i = 0; i < SIZE; i++) {
			attrAt[i] = -1;
			setCell(i, 0);
			sink.setAttr(i / COLUMNS, i % COLUMNS, 0);
		}
	}

	/**
	 * The address of the attribute of the field holding address, or -1 on an unformatted screen.
	 */
	private int fieldStart(int address) {
		for (int i = 0; i < SIZE; i++) {
			int a = (address - i + SIZE) % SIZE;
			if (attrAt[a] != -1) {
				return a;
			}
		}
		return -1;
	}

	private boolean isProtected(int address) {
		int fa = fieldStart(address);
		return fa != -1 && (attrAt[fa] & FA_PROTECTED) != 0;
	}

	/**
	 * The screen's fields in address order, one TerminalCell each: start and length cover the
	 * characters after the attribute, attributeFlags holds the attribute byte and marker its
	 * address.
	 */
	private Vector getFields() {
		Vector fields = new Vector();
		int first = 0;
		while (first < SIZE && attrAt[first] == -1) {
			first++;
		}
		if (first == SIZE) {
			return fields;
		}
		int a = first;
		do {
			int next = (a + 1) % SIZE;
			int length = 0;
			while (attrAt[next] == -1) {
				next = (next + 1) % SIZE;
				length++;
			}
			int start = (a + 1) % SIZE;
			TerminalCell cell = new TerminalCell().init(0, start / COLUMNS, start % COLUMNS, length, attrAt[a], 0, 0, 0, COLUMNS);
			cell.marker = a;
			cell.clearSelection();
			if ((attrAt[a] & FA_MDT) != 0) {
				cell.select();
			}
			fields.addElement(cell);
			a = next;
		} while (a != first);
		return fields;
	}

	private void resetModified() {
		for (int i = 0; i < SIZE; i++) {
			if (attrAt[i] != -1) {
				attrAt[i] &= ~FA_MDT;
			}
		}
	}

	/**
	 * Nulls every unprotected field, resets their modified flags and returns the first
	 * unprotected field's first address (0 when there is none).
	 */
	private int eraseAllUnprotected() {
		Vector fields = getFields();
		for (int i = 0; i < fields.size(); i++) {
			TerminalCell cell = (TerminalCell) fields.elementAt(i);
			if ((cell.attributeFlags & FA_PROTECTED) == 0) {
				for (int j = 0; j < cell.length; j++) {
					setCell((cell.start + j) % SIZE, 0);
				}
				attrAt[cell.marker] &= ~FA_MDT;
			}
		}
		int first = nextUnprotected(SIZE - 1);
		return first;
	}

	/**
	 * The first character address of the next unprotected field after address, or 0 if there
	 * is none.
	 */
	private int nextUnprotected(int address) {
		for (int i = 1; i <= SIZE; i++) {
			int a = (address + i) % SIZE;
			if (attrAt[a] != -1 && (attrAt[a] & FA_PROTECTED) == 0 && attrAt[(a + 1) % SIZE] == -1) {
				return (a + 1) % SIZE;
			}
		}
		return 0;
	}

	/**
	 * Sets every cell's item attribute from its field: attribute cells are blank, non-display
	 * fields hide their glyphs (0x20), input fields are underlined (2); colours as on a 3279:
	 * input green, intensified input red, protected blue, intensified protected cyan.
	 */
	private void paintAttributes() {
		int fa = fieldStart(SIZE - 1);
		boolean formatted = fa != -1;
		int current = formatted ? attrAt[fa] : 0;
		for (int a = 0; a < SIZE; a++) {
			int shown = 0;
			if (attrAt[a] != -1) {
				current = attrAt[a];
			} else if (formatted) {
				boolean prot = (current & FA_PROTECTED) != 0;
				boolean bright = (current & FA_DISPLAY) == FA_INTENSIFIED;
				int color = prot ? (bright ? 3 : 5) : (bright ? 2 : 7);
				shown = sink.encodeColor(color);
				if ((current & FA_DISPLAY) == FA_NONDISPLAY) {
					shown |= 0x20;
				}
				if (!prot) {
					shown |= 2;
				}
			}
			sink.setAttr(a / COLUMNS, a % COLUMNS, shown);
		}
	}

	private int getCursor() {
		return (sink.getRawCursorRow() * COLUMNS + sink.getCursorColumn()) % SIZE;
	}

	private void setCursor(int address) {
		sink.setCursorOffset(address);
	}

	/**
	 * Keys: {0,3..6} move the cursor up, down, left and right; {0,aid} sends that attention key
	 * ({0,0x7D} is Enter); any other bytes are typed into the field under the cursor.
	 */
	public synchronized final void writeData(byte[] data) {
		if (data.length == 2 && data[0] == 0) {
			int cursor = getCursor();
			switch (data[1]) {
			case 3:
				setCursor((cursor - COLUMNS + SIZE) % SIZE);
				break;
			case 4:
				setCursor((cursor + COLUMNS) % SIZE);
				break;
			case 5:
				setCursor((cursor - 1 + SIZE) % SIZE);
				break;
			case 6:
				setCursor((cursor + 1) % SIZE);
				break;
			default:
				sendAid(data[1] & 0xFF);
				break;
			}
		} else {
			for (int i = 0; i < data.length; i++) {
				type(data[i] & 0xFF);
			}
			paintAttributes();
		}
		sink.requestRepaint(128);
	}

	/**
	 * Types one Latin-1 character at the cursor. Tab jumps to the next input field, backspace
	 * erases to the left; other control bytes, and any key on a field attribute or in a protected
	 * field, are refused.
	 */
	private void type(int ch) {
		int cursor = getCursor();
		if (ch == 9) {
			setCursor(nextUnprotected(cursor));
			return;
		}
		int fa = fieldStart(cursor);
		if (ch == 8) {
			// backspace: null the character left of the cursor inside the same input field
			int prev = (cursor - 1 + SIZE) % SIZE;
			if (attrAt[prev] == -1 && fieldStart(prev) == fa && !isProtected(prev)) {
				setCell(prev, 0);
				if (fa != -1) {
					attrAt[fa] |= FA_MDT;
				}
				setCursor(prev);
			}
			return;
		}
		if (ch < 0x20) {
			return;
		}
		if (attrAt[cursor] != -1 || (fa != -1 && (attrAt[fa] & FA_PROTECTED) != 0)) {
			return;
		}
		setCell(cursor, TO_EBCDIC[ch]);
		if (fa != -1) {
			attrAt[fa] |= FA_MDT;
		}
		int next = (cursor + 1) % SIZE;
		// the end of a field: skip an autoskip (protected numeric) attribute
		if (attrAt[next] != -1 && (attrAt[next] & (FA_PROTECTED | FA_NUMERIC)) == (FA_PROTECTED | FA_NUMERIC)) {
			next = nextUnprotected(next);
		}
		setCursor(next);
	}

	/**
	 * Sends an attention key. PA1-PA3 and Clear send the AID alone; the others a Read Modified:
	 * AID, cursor address, then SBA and the text without nulls of each modified field (or of the
	 * whole buffer when it has no fields).
	 */
	private void sendAid(int aid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(aid);
		if (aid != 0x6C && aid != 0x6E && aid != 0x6B && aid != 0x6D) {
			writeAddress(out, getCursor());
			Vector fields = getFields();
			if (fields.size() == 0) {
				for (int a = 0; a < SIZE; a++) {
					writeText(out, a);
				}
			}
			for (int i = 0; i < fields.size(); i++) {
				TerminalCell cell = (TerminalCell) fields.elementAt(i);
				if (cell.dirty) {
					out.write(ORDER_SBA);
					writeAddress(out, cell.start);
					for (int j = 0; j < cell.length; j++) {
						writeText(out, (cell.start + j) % SIZE);
					}
				}
			}
		}
		byte[] record = out.toByteArray();
		out.reset();
		// IAC doubled, IAC EOR appended
		for (int i = 0; i < record.length; i++) {
			out.write(record[i]);
			if (record[i] == (byte) 0xFF) {
				out.write(0xFF);
			}
		}
		out.write(0xFF);
		out.write(0xEF);
		try {
			session.writeData(out.toByteArray());
		} catch (IOException e) {
		}
	}

	private void writeText(ByteArrayOutputStream out, int address) {
		int c = getCell(address);
		if (c != 0) {
			out.write(c);
		}
	}

	public static void writeAddress(ByteArrayOutputStream out, int address) {
		out.write(CODES[(address >> 6) & 0x3F]);
		out.write(CODES[address & 0x3F]);
	}
}
