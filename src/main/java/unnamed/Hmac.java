/*
 * Computes an HMAC over a supplied block digest with 64-byte pads. init primes the digest with the
 * inner pad, update feeds message bytes into that inner hash, and doFinal finishes the inner hash
 * and then hashes the outer pad with the inner result.
 */
package unnamed;

public final class Hmac {

  public int digestLength;

  private BlockDigest digest;

  private byte[] innerPad = new byte[64];

  private byte[] outerPad = new byte[64];

  public Hmac(final BlockDigest digest) {
    this.digest = digest;
    digestLength = digest.digestSize();
  }

  public final void init(final byte[] key) {
    digest.reset();

    // A key longer than 64 bytes is replaced by its digest, and the pad is zero-filled from
    // digestLength to 64.
    if (key.length > 64) {
      digest.updateRange(key, 0, key.length);
      digest.digestTo(innerPad, 0);
      for (int i = this.digestLength; i < innerPad.length; i++) {
        innerPad[i] = 0;
      }
    }
    else {
      System.arraycopy(key, 0, innerPad, 0, key.length);
      for (int i = key.length; i < innerPad.length; i++) {
        innerPad[i] = 0;
      }
    }

    this.outerPad = new byte[this.innerPad.length];
    System.arraycopy(innerPad, 0, this.outerPad, 0, this.innerPad.length);

    // 0x36 and 0x5c are the standard HMAC inner and outer pad bytes; outerPad was copied
    // beforehand so both pads XOR the same padded key.
    for (int i = 0; i < innerPad.length; i++) {
      innerPad[i] ^= (byte) 0x36;
    }
    for (int i = 0; i < outerPad.length; i++) {
      outerPad[i] ^= (byte) 0x5c;
    }

    digest.updateRange(innerPad, 0, innerPad.length);
  }

  public final void update(final byte b) {
    digest.updateByte(b);
  }

  public final void update(final byte[] b, final int off, final int len) {
    digest.updateRange(b, off, len);
  }

  public final int doFinal(final byte[] output, final int offset) {
    final byte[] tmp = new byte[this.digestLength];

    digest.digestTo(tmp, 0);
    digest.updateRange(outerPad, 0, outerPad.length);
    digest.updateRange(tmp, 0, tmp.length);
    final int out = digest.digestTo(output, offset);
    // Resetting re-primes the digest with the inner pad, so the same key serves the next message
    // without another init.
    this.reset();
    return out;
  }

  public final void reset() {
    digest.reset();
    digest.updateRange(innerPad, 0, innerPad.length);
  }
}
