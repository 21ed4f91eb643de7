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
		sink.scheduleRepaint(TerminalItem.DIRTY_SCROLLED, timeout);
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
		sink.setChar(address / COLUMNS, address % COLUMNS, (byte) ChannelWriter.EBCDIC[ebcdic & 0xFF]);
	}

	private int getCell(int address) {
		return ChannelWriter.LATIN1[sink.getChar(address / COLUMNS, address % COLUMNS) & 0xFF] & 0xFF;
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
		return nextUnprotected(SIZE - 1);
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
		sink.requestRepaint(TerminalItem.DIRTY_SCROLLED);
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
		setCell(cursor, ChannelWriter.LATIN1[ch]);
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
		try {
			sendRecord(session, out.toByteArray());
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
