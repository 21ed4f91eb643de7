/*
 * Reads SSH wire-format fields from a byte array in order: big-endian 32-bit integers,
 * length-prefixed byte strings and text, single bytes, booleans and multiple-precision integers.
 * Every read consumes from the one shared ByteArrayInputStream, so calls must follow the packet's
 * field order. lengthInBits switches readMpint between a 16-bit bit-count prefix and the usual
 * 32-bit byte-count string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public final class SshPacketReader {
	public ByteArrayInputStream input;
	public boolean lengthInBits = false;

	public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Masking each byte with 255 stops sign extension; bytes 00 00 01 00 give 256.
		return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
	}

	public SshPacketReader(byte[] bytes) {
		input = new ByteArrayInputStream(bytes);
	}

	public SshPacketReader(byte[] bytes, boolean lengthInBits) {
		input = new ByteArrayInputStream(bytes);
		this.lengthInBits = lengthInBits;
	}

	public final String readString() {
		byte[] bytes = readBytes();
		String result;
		try {
			result = new String(bytes, "ASCII");
		} catch (UnsupportedEncodingException e) {
			result = new String(bytes);
		}

		return result;
	}

	public final byte[] readBytes() {
		long length = this.readInt();
		// Rejects negative lengths and any length beyond the bytes left, before allocating.
		if (length < 0 || length > this.input.available()) {
			throw new IllegalArgumentException("Invalid string length: " + length);
		}
		byte[] bytes = new byte[(int) length];
		this.input.read(bytes, 0, (int) length);
		return bytes;
	}

	public final byte[] readMpint() {
		int len;
		byte[] bytes;
		if (this.lengthInBits) {
			int bits = bytesToInt((byte) 0, (byte) 0, (byte) this.input.read(), (byte) this.input.read());

			// Rounds bits up to whole bytes: 9 bits gives (9+7)/8 = 2 bytes.
			len = (bits + 7) / 8;
			bytes = new byte[len];
			this.input.read(bytes, 0, len);
		} else {
			bytes = this.readBytes();
		}

		return bytes;
	}

	public final int readInt() {
		return bytesToInt((byte) this.input.read(), (byte) this.input.read(), (byte) this.input.read(), (byte) this.input.read());
	}

	public final int readByte() {
		return this.input.read();
	}

	public final int readInto(byte[] bytes) {
		return this.input.read(bytes, 0, bytes.length);
	}

	public final boolean readBoolean() {
		return this.input.read() != 0;
	}
}
