/*
 * Computes SHA-1 by collecting sixteen big-endian words in a schedule array and compressing them
 * into five chaining values whenever the block fills. The BlockDigest base class feeds processWord
 * and processLength. digestTo calls the base finish, writes the chaining values out and resets, so
 * the object can be reused at once.
 */
package unnamed;

/**
 * SHA-1 over 32-bit big-endian words, taking one word per processWord call.
 */
public final class Sha1Digest extends BlockDigest {
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	private int h4;
	private int[] words;
	private int wordCount;

	public Sha1Digest() {
		this.words = new int[80];
		this.reset();
	}

	public final int digestSize() {
		return 20;
	}

	/**
	 * Reads four bytes at offset as one big-endian word. The sixteenth word triggers transform,
	 * which also sets wordCount back to zero.
	 */
	public final void processWord(byte[] block, int offset) {
		this.words[this.wordCount++] = ((block[offset]&255)<<24)
			|((block[offset+1]&255)<<16)
			|((block[offset+2]&255)<<8)
			|((block[offset+3]&255));
		if (this.wordCount == 16) {
			this.transform();
		}
	}

	private static final void writeInt(int word, byte[] block, int offset) {
		block[offset] = (byte) (word >>> 24);
		block[offset + 1] = (byte) (word >>> 16);
		block[offset + 2] = (byte) (word >>> 8);
		block[offset + 3] = (byte) word;
	}

	/**
	 * The 64-bit bit count needs words 14 and 15, so a block with more than 14 words already
	 * filled is compressed first. The zeros that transform leaves behind make up the rest of the
	 * final block.
	 */
	public final void processLength(long bitLength) {
		if (this.wordCount > 14) {
			this.transform();
		}
		this.words[14] = (int) (bitLength >>> 32);
		this.words[15] = (int) (bitLength & -1);
	}

	public final int digestTo(byte[] output, int offset) {
		this.finish();
		writeInt(this.h0, output, offset);
		writeInt(this.h1, output, offset + 4);
		writeInt(this.h2, output, offset + 8);
		writeInt(this.h3, output, offset + 12);
		writeInt(this.h4, output, offset + 16);
		this.reset();
		return 20;
	}

	/**
	 * Sets the SHA-1 initial chaining values and zeroes the schedule, so no words from an earlier
	 * message reach the next one.
	 */
	public final void reset() {
		super.reset();
		this.h0 = 1732584193;
		this.h1 = -271733879;
		this.h2 = -1732584194;
		this.h3 = 271733878;
		this.h4 = -1009589776;
		this.wordCount = 0;
		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}
	}

	private static final int majority(int f, int j, int k) {
		return (f & j) | (f & k) | (j & k);
	}

	/**
	 * Expands the 16 words to 80, then runs four rounds of 20 steps using choose, parity, majority
	 * and parity with the SHA-1 round constants. The result is added into h0 to h4.
	 */
	public final void transform() {
		for (int i = 16; i <= 79; i++) {
			this.words[i] = rotateLeft(((this.words[i - 3] ^ this.words[i - 8]) ^ this.words[i - 14]) ^ this.words[i - 16], 1);
		}
		int a = this.h0;
		int b = this.h1;
		int c = this.h2;
		int d = this.h3;
		int e = this.h4;
		for (int i = 0; i <= 19; i++) {
			int t = rotateLeft(a, 5) + choose(b, c, d) + e + this.words[i] + 1518500249;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}
		for (int i = 20; i <= 39; i++) {
			int t = rotateLeft(a, 5) + parity(b, c, d) + e + this.words[i] + 1859775393;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}
		for (int i = 40; i <= 59; i++) {
			int t = rotateLeft(a, 5) + majority(b, c, d) + e + this.words[i] - 1894007588;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}
		for (int i = 60; i <= 79; i++) {
			int t = rotateLeft(a, 5) + parity(b, c, d) + e + this.words[i] - 899497514;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = t;
		}
		this.h0 += a;
		this.h1 += b;
		this.h2 += c;
		this.h3 += d;
		this.h4 += e;
		// All 80 slots are zeroed so the next block, including one holding only the length, starts
		// from zero words.
		this.wordCount = 0;
		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}
	}
}
