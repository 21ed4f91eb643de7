package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * TN5250 emulator: paints the host's 5250 records (one per write, Telnet bytes already removed)
 * on the terminal item, 80x24, and sends the keyboard's input fields back to the host.
 * Screen positions are linear, row * 80 + column, as in TerminalCell.
 */
public final class ChannelWriter extends OutputChannel {
	private static final int COLUMNS = 80;
	private static final int SIZE = 80 * 24;
	private static final int ESC = 0x04;
	private static final int ATTR_UNDERLINE = 2;
	private static final int ATTR_REVERSE = 4;
	// drawCell draws no glyph for a cell with this bit.
	private static final int ATTR_HIDDEN = 0x20;

	/**
	 * Code page 037: EBCDIC byte to Latin-1 character, for 5250 and 3270 (ChannelStream). LATIN1 is its inverse.
	 */
	static final int[] EBCDIC = {
		0x00, 0x01, 0x02, 0x03, 0x9C, 0x09, 0x86, 0x7F, 0x97, 0x8D, 0x8E, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
		0x10, 0x11, 0x12, 0x13, 0x9D, 0x85, 0x08, 0x87, 0x18, 0x19, 0x92, 0x8F, 0x1C, 0x1D, 0x1E, 0x1F,
		0x80, 0x81, 0x82, 0x83, 0x84, 0x0A, 0x17, 0x1B, 0x88, 0x89, 0x8A, 0x8B, 0x8C, 0x05, 0x06, 0x07,
		0x90, 0x91, 0x16, 0x93, 0x94, 0x95, 0x96, 0x04, 0x98, 0x99, 0x9A, 0x9B, 0x14, 0x15, 0x9E, 0x1A,
		0x20, 0xA0, 0xE2, 0xE4, 0xE0, 0xE1, 0xE3, 0xE5, 0xE7, 0xF1, 0xA2, 0x2E, 0x3C, 0x28, 0x2B, 0x7C,
		0x26, 0xE9, 0xEA, 0xEB, 0xE8, 0xED, 0xEE, 0xEF, 0xEC, 0xDF, 0x21, 0x24, 0x2A, 0x29, 0x3B, 0xAC,
		0x2D, 0x2F, 0xC2, 0xC4, 0xC0, 0xC1, 0xC3, 0xC5, 0xC7, 0xD1, 0xA6, 0x2C, 0x25, 0x5F, 0x3E, 0x3F,
		0xF8, 0xC9, 0xCA, 0xCB, 0xC8, 0xCD, 0xCE, 0xCF, 0xCC, 0x60, 0x3A, 0x23, 0x40, 0x27, 0x3D, 0x22,
		0xD8, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0xAB, 0xBB, 0xF0, 0xFD, 0xFE, 0xB1,
		0xB0, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0xAA, 0xBA, 0xE6, 0xB8, 0xC6, 0xA4,
		0xB5, 0x7E, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0xA1, 0xBF, 0xD0, 0xDD, 0xDE, 0xAE,
		0x5E, 0xA3, 0xA5, 0xB7, 0xA9, 0xA7, 0xB6, 0xBC, 0xBD, 0xBE, 0x5B, 0x5D, 0xAF, 0xA8, 0xB4, 0xD7,
		0x7B, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0xAD, 0xF4, 0xF6, 0xF2, 0xF3, 0xF5,
		0x7D, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0xB9, 0xFB, 0xFC, 0xF9, 0xFA, 0xFF,
		0x5C, 0xF7, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0xB2, 0xD4, 0xD6, 0xD2, 0xD3, 0xD5,
		0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0xB3, 0xDB, 0xDC, 0xD9, 0xDA, 0x9F,
	};
	static final byte[] LATIN1 = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			LATIN1[EBCDIC[i]] = (byte) i;
		}
	}

	private Session session;
	/**
	 * Input fields (TerminalCell, FFW in attributeFlags/colorFlags), ordered by start.
	 */
	private Vector fields = new Vector();
	private int address = 0;
	private int look;
	private int insertCursor = -1;
	private int readCommand = 0x52;

	public ChannelWriter(TerminalItem sink, Session session) {
		super(sink);
		this.session = session;
	}

	/**
	 * Paints one host record: GDS header, then commands that each start with ESC.
	 */
	public final void writeWithTimeout(byte[] buf, int off, int len, long timeout) {
		if (len < 10) {
			return;
		}
		byte[] record = new byte[len];
		System.arraycopy(buf, off, record, 0, len);
		boolean cleared = false;
		try {
			ByteReader reader = new ByteReader(record);
			while (reader.hasMore()) {
				if (reader.readByte() != ESC) {
					continue;
				}
				int command = reader.readByte() & 0xFF;
				switch (command) {
				case 0x20: // Clear Unit Alternate
					reader.readByte();
				case 0x40: // Clear Unit
					look = toLook(0x20);
					sink.clearVisible(look);
					fields.removeAllElements();
					address = 0;
					cleared = true;
					break;
				case 0x50: // Clear Format Table
					fields.removeAllElements();
					break;
				case 0x11: // Write To Display
					writeToDisplay(reader);
					break;
				case 0x42: // Read Input Fields
				case 0x52: // Read MDT Fields
				case 0x82: // Read MDT Alternate
					reader.readByte();
					reader.readByte();
					readCommand = command;
					break;
				}
			}
		} catch (Exception e) {
			Log.logObject("5250: " + e.toString());
		}
		// The cursor goes where the host put it, else on a new screen to its first input field.
		if (insertCursor >= 0) {
			sink.setCursorOffset(insertCursor);
			insertCursor = -1;
		} else if (cleared) {
			sink.setCursorOffset(nextField(SIZE - 1));
		}
		sink.scheduleRepaint(TerminalItem.DIRTY_SCROLLED, timeout);
	}

	private void writeToDisplay(ByteReader reader) throws Exception {
		int reset = (reader.readByte() & 0xE0) >> 5;
		reader.readByte();
		// CC1: 2, 5, 6 reset the MDT of input fields, 3 and 7 of all fields; 4 and 5 null input
		// fields whose MDT is on, 6 and 7 all input fields.
		for (int i = 0; i < fields.size(); i++) {
			TerminalCell field = (TerminalCell) fields.elementAt(i);
			boolean input = !field.isBright();
			if (input && (reset >= 6 || (reset >= 4 && field.dirty))) {
				field.fill('\0', sink);
			}
			if (reset == 3 || reset == 7 || (input && (reset == 2 || reset == 5 || reset == 6))) {
				field.clearSelection();
			}
		}
		while (reader.hasMore()) {
			int b = reader.peekByte(0) & 0xFF;
			if (b == ESC) {
				return;
			}
			reader.readByte();
			switch (b) {
			case 0x01: // Start Of Header: its data is skipped
				for (int n = reader.readByte() & 0xFF; n > 0; n--) {
					reader.readByte();
				}
				break;
			case 0x02: // Repeat to Address, inclusive
				int to = readAddress(reader);
				byte c = reader.readByte();
				while (address <= to) {
					put(c);
				}
				break;
			case 0x11: // Set Buffer Address
				address = readAddress(reader);
				break;
			case 0x13: // Insert Cursor
			case 0x14: // Move Cursor
				insertCursor = readAddress(reader);
				break;
			case 0x1D: // Start of Field
				startField(reader);
				break;
			default:
				put((byte) b);
				break;
			}
		}
	}

	/**
	 * SF: [FFW (2 bytes, 01xxxxxx) [FCW (2 bytes, 10xxxxxx)]...] attribute, length (2 bytes). No FFW
	 * means an output-only field. The attribute takes the current position; the field follows.
	 */
	private void startField(ByteReader reader) throws Exception {
		int b = reader.readByte() & 0xFF;
		int ffw1 = 0;
		int ffw2 = 0;
		int fcw1 = 0;
		int fcw2 = 0;
		if ((b & 0xC0) == 0x40) {
			ffw1 = b;
			ffw2 = reader.readByte() & 0xFF;
			b = reader.readByte() & 0xFF;
			while ((b & 0xC0) == 0x80) {
				fcw1 = b;
				fcw2 = reader.readByte() & 0xFF;
				b = reader.readByte() & 0xFF;
			}
		}
		int length = ((reader.readByte() & 0xFF) << 8) | (reader.readByte() & 0xFF);
		put((byte) b);
		if (ffw1 == 0) {
			return;
		}
		TerminalCell field = new TerminalCell().init(b, address / COLUMNS, address % COLUMNS, length,
				ffw1, ffw2, fcw1, fcw2, COLUMNS);
		int i = 0;
		while (i < fields.size() && ((TerminalCell) fields.elementAt(i)).start < field.start) {
			i++;
		}
		// A field at the same position is replaced.
		if (i < fields.size() && ((TerminalCell) fields.elementAt(i)).start == field.start) {
			fields.removeElementAt(i);
		}
		fields.insertElementAt(field, i);
		for (i = 0; i < fields.size(); i++) {
			field = (TerminalCell) fields.elementAt(i);
			field.previous = i > 0 ? (TerminalCell) fields.elementAt(i - 1) : null;
			field.next = i + 1 < fields.size() ? (TerminalCell) fields.elementAt(i + 1) : null;
		}
		for (int pos = address; pos < address + length && pos < SIZE; pos++) {
			sink.setAttr(pos / COLUMNS, pos % COLUMNS, look);
		}
	}

	private int readAddress(ByteReader reader) throws Exception {
		int row = reader.readByte() & 0xFF;
		int column = reader.readByte() & 0xFF;
		return (row - 1) * COLUMNS + column - 1;
	}

	/**
	 * Writes one data byte at the current address: 0x20-0x3F is a display attribute shown as a
	 * blank, other bytes are EBCDIC characters.
	 */
	private void put(byte b) {
		int c = b & 0xFF;
		if (c >= 0x20 && c <= 0x3F) {
			look = toLook(c);
			c = 0;
		}
		sink.setChar(address / COLUMNS, address % COLUMNS, (byte) EBCDIC[c]);
		sink.setAttr(address / COLUMNS, address % COLUMNS, look);
		address = (address + 1) % SIZE;
	}

	/**
	 * Cell attribute for a 5250 attribute byte: bit 0x01 reverse, 0x04 underscore, 0x07 all
	 * non-display; colours green, white, red, turquoise, yellow, pink, blue.
	 */
	private int toLook(int attribute) {
		if ((attribute & 0x07) == 0x07) {
			return ATTR_HIDDEN | sink.encodeColor(7);
		}
		boolean high = (attribute & 0x02) != 0;
		int color;
		switch (attribute & 0x18) {
		case 0x00:
			color = high ? 0 : 7;
			break;
		case 0x08:
			color = 2;
			break;
		case 0x10:
			color = high ? 4 : 3;
			break;
		default:
			color = high ? 5 : 6;
			break;
		}
		int result = sink.encodeColor(color);
		if ((attribute & 0x01) != 0) {
			result |= ATTR_REVERSE;
		}
		if ((attribute & 0x04) != 0) {
			result |= ATTR_UNDERLINE;
		}
		return result;
	}

	private TerminalCell fieldAt(int pos) {
		for (int i = 0; i < fields.size(); i++) {
			TerminalCell field = (TerminalCell) fields.elementAt(i);
			if (field.contains(pos)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Start of the first input field after pos, wrapping round; 0 when there is none.
	 */
	private int nextField(int pos) {
		int first = -1;
		for (int i = 0; i < fields.size(); i++) {
			TerminalCell field = (TerminalCell) fields.elementAt(i);
			if (field.isBright()) {
				continue;
			}
			if (first < 0) {
				first = field.start;
			}
			if (field.start > pos) {
				return field.start;
			}
		}
		return first < 0 ? 0 : first;
	}

	/**
	 * Keys: {0,3|4|5|6} move the cursor up, down, left, right; {0,0xF1} is Enter; other bytes are
	 * typed into the input field under the cursor (8 backspace, 9 next field).
	 */
	public final void writeData(byte[] data) {
		int pos = sink.getCursorOffset();
		if (data.length == 2 && data[0] == 0) {
			switch (data[1]) {
			case 3:
				pos += SIZE - COLUMNS;
				break;
			case 4:
				pos += COLUMNS;
				break;
			case 5:
				pos += SIZE - 1;
				break;
			case 6:
				pos++;
				break;
			case (byte) 0xF1:
				sendAid(0xF1);
				return;
			}
			sink.setCursorOffset(pos % SIZE);
			sink.scheduleRepaint(TerminalItem.DIRTY_SCROLLED, 0);
			return;
		}
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xFF;
			TerminalCell field = fieldAt(pos);
			if (c == 9) {
				pos = nextField(pos);
			} else if (field == null || field.isBright()) {
				// Protected position: typing is refused.
			} else if (c == 8) {
				if (pos > field.start) {
					pos--;
					sink.setChar(pos / COLUMNS, pos % COLUMNS, (byte) 0);
					field.select();
				}
			} else if (c >= 0x20) {
				if (field.isBold()) {
					c = Character.toUpperCase((char) c);
				}
				sink.setChar(pos / COLUMNS, pos % COLUMNS, (byte) c);
				field.select();
				pos = pos < field.end ? pos + 1 : nextField(pos);
			}
		}
		sink.setCursorOffset(pos);
		sink.scheduleRepaint(TerminalItem.DIRTY_SCROLLED, 0);
	}

	/**
	 * Sends the input record: GDS header (opcode 3), cursor row and column, the AID, then the
	 * fields: for Read MDT each changed input field as SBA row column data, trailing nulls dropped;
	 * for Read Input Fields every input field, whole, once any has changed.
	 */
	private void sendAid(int aid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = {0, 0, 0x12, (byte) 0xA0, 0, 0, 4, 0, 0, 3};
		out.write(header, 0, header.length);
		int pos = sink.getCursorOffset();
		out.write(pos / COLUMNS + 1);
		out.write(pos % COLUMNS + 1);
		out.write(aid);
		boolean all = readCommand == 0x42;
		boolean changed = false;
		for (int i = 0; i < fields.size(); i++) {
			TerminalCell field = (TerminalCell) fields.elementAt(i);
			changed |= !field.isBright() && field.dirty;
		}
		for (int i = 0; i < fields.size(); i++) {
			TerminalCell field = (TerminalCell) fields.elementAt(i);
			if (field.isBright() || !(all ? changed : field.dirty)) {
				continue;
			}
			String text = field.readText(sink);
			int n = text.length();
			if (!all) {
				out.write(0x11);
				out.write(field.getStartRow() + 1);
				out.write(field.getStartColumn() + 1);
				while (n > 0 && text.charAt(n - 1) == 0) {
					n--;
				}
			}
			for (int j = 0; j < n; j++) {
				int c = text.charAt(j) & 0xFF;
				out.write(c == 0 ? 0x40 : LATIN1[c]);
			}
		}
		byte[] record = out.toByteArray();
		record[0] = (byte) (record.length >> 8);
		record[1] = (byte) record.length;
		try {
			sendRecord(session, record);
		} catch (IOException e) {
			Log.logObject("5250: " + e.toString());
		}
	}
}
