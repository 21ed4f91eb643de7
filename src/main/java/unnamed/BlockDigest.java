package unnamed;

public abstract class BlockDigest {
	private byte[] buffer = new byte[4];
	private int bufferPos = 0;
	private long byteCount;

	/**
     * Update with a single byte.
     *
     * @param b
     *                the byte to update the block digest with.
     */
	public final void updateByte(byte b) {
		buffer[bufferPos++] = b;
		if (bufferPos == buffer.length) {
			processWord(buffer, 0);
			bufferPos = 0;
		}
		byteCount += 1;
	}

	/**
     * Update with a range of bytes.
     *
     * @param input
     *                an array of bytes.
     * @param inOffset
     *                the index in the input buffer where the range starts.
     * @param length
     *                the length of the range in the input buffer.
     */
	public final void updateRange(byte[] input, int inOffset, int length) {
		while (bufferPos != 0 && length > 0) {
			updateByte(input[inOffset]);
			inOffset++;
			length--;
		}
		while (length > buffer.length) {
			processWord(input, inOffset);
			inOffset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}
		while (length > 0) {
			updateByte(input[inOffset]);
			inOffset++;
			length--;
		}
	}

	/**
     * Update with a byte array.
     *
     * @param input
     *                an array of bytes.
     */
	public final void updateAll(byte[] input) {
		updateRange(input, 0, input.length);
	}

	// Pads the input, appends the bit length and runs the last transform.
	public final void finish() {
		long bitLength = byteCount << 3;

		updateByte((byte) 128);
		while (bufferPos != 0) {
			updateByte((byte) 0);
		}
		processLength(bitLength);
		transform();
	}

	public abstract void processWord(byte[] buffer, int offset);

	public abstract void processLength(long bitLength);

	public abstract void transform();

	public abstract int digestSize();

	public abstract int digestTo(byte[] out, int outOffset);

	public void reset() {
		byteCount = 0;
		bufferPos = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}

	public static final int rotateLeft(int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}

	public static final int choose(int x, int y, int z) {
		return (x & y) | ((~x) & z);
	}

	public static final int parity(int x, int y, int z) {
		return (x ^ y ^ z);
	}

}
