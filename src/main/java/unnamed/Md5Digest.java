/*
 * Computes an MD5 digest on top of BlockDigest, which gathers input bytes into groups of four and
 * hands each group to processWord. processWord packs each group into a little-endian int in words,
 * and transform runs the compression steps as soon as 16 words (one 64-byte block) are collected.
 * BlockDigest.finish pads the input, calls processLength to place the bit count in words 14 and
 * 15, then calls transform for the last block. digestTo runs finish, writes the four state words
 * as 16 bytes and resets, so one instance can digest message after message.
 */
package unnamed;

public final class Md5Digest extends BlockDigest {
	/**
	 * Chaining values carried from block to block; each transform adds its result into them, and
	 * reset restores the fixed starting values.
	 */
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;

	/**
	 * The current block's words; slots at wordCount and above stay zero because transform and
	 * reset clear the whole array, which the padding in processLength relies on.
	 */
	private int[] words = new int[16];
	private int wordCount;

	/**
	 * Field initializers have already created words by the time this runs, so reset can clear it
	 * and set the starting state.
	 */
	public Md5Digest() {
		reset();
	}

	public final int digestSize() {
		return 16;
	}

	/**
	 * Example: bytes 0x01, 0x02, 0x03, 0x04 become 0x04030201. Filling the sixteenth word
	 * transforms at once, so wordCount stays between 0 and 15 between calls.
	 */
	public final void processWord(byte[] in, int inOff) {
		int n = 0;
		n = (in[inOff] & 0xff);
		n |= (in[inOff + 1] & 0xff) << 8;
		n |= (in[inOff + 2] & 0xff) << 16;
		n |= (in[inOff + 3] & 0xff) << 24;
		words[wordCount++] = n;

		if (wordCount == 16) {
			transform();
		}
	}

	/**
	 * If 15 words are already filled there is no room for the two length words, so the block is
	 * processed first and the length lands in a fresh all-zero block. Example "abc": 3 bytes give
	 * 24 bits; finish's 0x80 completes word 0, so wordCount is 1, words[14] becomes 24 and
	 * words[15] becomes 0.
	 */
	public final void processLength(long bitLength) {
		if (wordCount > 14) {
			transform();
		}

		words[14] = (int) (bitLength & 0xffffffff);
		words[15] = (int) (bitLength >>> 32);
	}

	/**
	 * Writes the low byte first, the inverse of the packing in processWord.
	 */
	private static final void writeWordLE(int n, byte[] out, int outOff) {
		out[outOff] = (byte) n;
		out[outOff + 1] = (byte) (n >>> 8);
		out[outOff + 2] = (byte) (n >>> 16);
		out[outOff + 3] = (byte) (n >>> 24);
	}

	/**
	 * out needs 16 bytes from outOffset; for example the starting stateA 0x67452301 would be
	 * written as 01 23 45 67. Because of the reset, a second call with no updates in between
	 * digests empty input.
	 */
	public final int digestTo(byte[] out, int outOffset) {
		finish();

		writeWordLE(stateA, out, outOffset);
		writeWordLE(stateB, out, outOffset + 4);
		writeWordLE(stateC, out, outOffset + 8);
		writeWordLE(stateD, out, outOffset + 12);

		reset();

		return 16;
	}

	/**
	 * super.reset clears the partial byte group and the byte count before this class restores its
	 * own state.
	 */
	public final void reset() {
		super.reset();

		stateA = 0x67452301;
		stateB = 0xefcdab89;
		stateC = 0x98badcfe;
		stateD = 0x10325476;

		wordCount = 0;

		for (int i = 0; i != words.length; i++) {
			words[i] = 0;
		}
	}

	/**
	 * Takes x's bits where z is 1 and y's bits where z is 0; round two uses it, while round one
	 * uses choose and round three uses parity.
	 */
	private static final int chooseBits(int x, int y, int z) {
		return (x & z) | (y & ~z);
	}

	/**
	 * Mixing function used in round four.
	 */
	private static final int invertBits(int x, int y, int z) {
		return y ^ (x | (~z));
	}

	/**
	 * Works on copies a to d. Each step adds a mixing function, one message word and a constant,
	 * rotates left by the round's current shift, then adds the neighbouring variable. The shifts
	 * cycle s11 to s14 over each group of four steps.
	 */
	public final void transform() {
		int a = stateA;
		int b = stateB;
		int c = stateC;
		int d = stateD;

		int s11 = 7;
		int s12 = 12;
		int s13 = 17;
		int s14 = 22;

		a = rotateLeft(a + choose(b, c, d) + words[0] + 0xd76aa478, s11) + b;
		d = rotateLeft(d + choose(a, b, c) + words[1] + 0xe8c7b756, s12) + a;
		c = rotateLeft(c + choose(d, a, b) + words[2] + 0x242070db, s13) + d;
		b = rotateLeft(b + choose(c, d, a) + words[3] + 0xc1bdceee, s14) + c;
		a = rotateLeft(a + choose(b, c, d) + words[4] + 0xf57c0faf, s11) + b;
		d = rotateLeft(d + choose(a, b, c) + words[5] + 0x4787c62a, s12) + a;
		c = rotateLeft(c + choose(d, a, b) + words[6] + 0xa8304613, s13) + d;
		b = rotateLeft(b + choose(c, d, a) + words[7] + 0xfd469501, s14) + c;
		a = rotateLeft(a + choose(b, c, d) + words[8] + 0x698098d8, s11) + b;
		d = rotateLeft(d + choose(a, b, c) + words[9] + 0x8b44f7af, s12) + a;
		c = rotateLeft(c + choose(d, a, b) + words[10] + 0xffff5bb1, s13) + d;
		b = rotateLeft(b + choose(c, d, a) + words[11] + 0x895cd7be, s14) + c;
		a = rotateLeft(a + choose(b, c, d) + words[12] + 0x6b901122, s11) + b;
		d = rotateLeft(d + choose(a, b, c) + words[13] + 0xfd987193, s12) + a;
		c = rotateLeft(c + choose(d, a, b) + words[14] + 0xa679438e, s13) + d;
		b = rotateLeft(b + choose(c, d, a) + words[15] + 0x49b40821, s14) + c;

		s11 = 5;
		s12 = 9;
		s13 = 14;
		s14 = 20;

		// Round two reads the words starting at 1 and stepping by 5 modulo 16: 1, 6, 11, 0 and so
		// on.
		a = rotateLeft(a + chooseBits(b, c, d) + words[1] + 0xf61e2562, s11) + b;
		d = rotateLeft(d + chooseBits(a, b, c) + words[6] + 0xc040b340, s12) + a;
		c = rotateLeft(c + chooseBits(d, a, b) + words[11] + 0x265e5a51, s13) + d;
		b = rotateLeft(b + chooseBits(c, d, a) + words[0] + 0xe9b6c7aa, s14) + c;
		a = rotateLeft(a + chooseBits(b, c, d) + words[5] + 0xd62f105d, s11) + b;
		d = rotateLeft(d + chooseBits(a, b, c) + words[10] + 0x02441453, s12) + a;
		c = rotateLeft(c + chooseBits(d, a, b) + words[15] + 0xd8a1e681, s13) + d;
		b = rotateLeft(b + chooseBits(c, d, a) + words[4] + 0xe7d3fbc8, s14) + c;
		a = rotateLeft(a + chooseBits(b, c, d) + words[9] + 0x21e1cde6, s11) + b;
		d = rotateLeft(d + chooseBits(a, b, c) + words[14] + 0xc33707d6, s12) + a;
		c = rotateLeft(c + chooseBits(d, a, b) + words[3] + 0xf4d50d87, s13) + d;
		b = rotateLeft(b + chooseBits(c, d, a) + words[8] + 0x455a14ed, s14) + c;
		a = rotateLeft(a + chooseBits(b, c, d) + words[13] + 0xa9e3e905, s11) + b;
		d = rotateLeft(d + chooseBits(a, b, c) + words[2] + 0xfcefa3f8, s12) + a;
		c = rotateLeft(c + chooseBits(d, a, b) + words[7] + 0x676f02d9, s13) + d;
		b = rotateLeft(b + chooseBits(c, d, a) + words[12] + 0x8d2a4c8a, s14) + c;

		s11 = 4;
		s12 = 11;
		s13 = 16;
		s14 = 23;

		// Round three starts at word 5 and steps by 3 modulo 16: 5, 8, 11, 14, 1.
		a = rotateLeft(a + parity(b, c, d) + words[5] + 0xfffa3942, s11) + b;
		d = rotateLeft(d + parity(a, b, c) + words[8] + 0x8771f681, s12) + a;
		c = rotateLeft(c + parity(d, a, b) + words[11] + 0x6d9d6122, s13) + d;
		b = rotateLeft(b + parity(c, d, a) + words[14] + 0xfde5380c, s14) + c;
		a = rotateLeft(a + parity(b, c, d) + words[1] + 0xa4beea44, s11) + b;
		d = rotateLeft(d + parity(a, b, c) + words[4] + 0x4bdecfa9, s12) + a;
		c = rotateLeft(c + parity(d, a, b) + words[7] + 0xf6bb4b60, s13) + d;
		b = rotateLeft(b + parity(c, d, a) + words[10] + 0xbebfbc70, s14) + c;
		a = rotateLeft(a + parity(b, c, d) + words[13] + 0x289b7ec6, s11) + b;
		d = rotateLeft(d + parity(a, b, c) + words[0] + 0xeaa127fa, s12) + a;
		c = rotateLeft(c + parity(d, a, b) + words[3] + 0xd4ef3085, s13) + d;
		b = rotateLeft(b + parity(c, d, a) + words[6] + 0x04881d05, s14) + c;
		a = rotateLeft(a + parity(b, c, d) + words[9] + 0xd9d4d039, s11) + b;
		d = rotateLeft(d + parity(a, b, c) + words[12] + 0xe6db99e5, s12) + a;
		c = rotateLeft(c + parity(d, a, b) + words[15] + 0x1fa27cf8, s13) + d;
		b = rotateLeft(b + parity(c, d, a) + words[2] + 0xc4ac5665, s14) + c;

		s11 = 6;
		s12 = 10;
		s13 = 15;
		s14 = 21;

		// Round four starts at word 0 and steps by 7 modulo 16: 0, 7, 14, 5.
		a = rotateLeft(a + invertBits(b, c, d) + words[0] + 0xf4292244, s11) + b;
		d = rotateLeft(d + invertBits(a, b, c) + words[7] + 0x432aff97, s12) + a;
		c = rotateLeft(c + invertBits(d, a, b) + words[14] + 0xab9423a7, s13) + d;
		b = rotateLeft(b + invertBits(c, d, a) + words[5] + 0xfc93a039, s14) + c;
		a = rotateLeft(a + invertBits(b, c, d) + words[12] + 0x655b59c3, s11) + b;
		d = rotateLeft(d + invertBits(a, b, c) + words[3] + 0x8f0ccc92, s12) + a;
		c = rotateLeft(c + invertBits(d, a, b) + words[10] + 0xffeff47d, s13) + d;
		b = rotateLeft(b + invertBits(c, d, a) + words[1] + 0x85845dd1, s14) + c;
		a = rotateLeft(a + invertBits(b, c, d) + words[8] + 0x6fa87e4f, s11) + b;
		d = rotateLeft(d + invertBits(a, b, c) + words[15] + 0xfe2ce6e0, s12) + a;
		c = rotateLeft(c + invertBits(d, a, b) + words[6] + 0xa3014314, s13) + d;
		b = rotateLeft(b + invertBits(c, d, a) + words[13] + 0x4e0811a1, s14) + c;
		a = rotateLeft(a + invertBits(b, c, d) + words[4] + 0xf7537e82, s11) + b;
		d = rotateLeft(d + invertBits(a, b, c) + words[11] + 0xbd3af235, s12) + a;
		c = rotateLeft(c + invertBits(d, a, b) + words[2] + 0x2ad7d2bb, s13) + d;
		b = rotateLeft(b + invertBits(c, d, a) + words[9] + 0xeb86d391, s14) + c;

		// Adding rather than replacing carries the earlier blocks into this one's result.
		stateA += a;
		stateB += b;
		stateC += c;
		stateD += d;

		// Clearing lets the next block, or the length-only block built in processLength, start
		// from zero words.
		wordCount = 0;
		for (int i = 0; i != words.length; i++) {
			words[i] = 0;
		}
	}
}
