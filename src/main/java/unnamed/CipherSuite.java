/*
 * Implements the 3DES side of the transport. initCiphers splits a 24-byte key into three 8-byte
 * CBC ciphers for each direction. encryptBlock and decryptBlock chain those ciphers over whole
 * blocks and copy trailing blocks into inherited chain fields. Both block methods return without
 * doing anything until the inherited authenticated flag is set, and they need initCiphers to have
 * run first. The remaining methods are small RSA, CRC, random and MD5 helpers.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;

public final class CipherSuite extends SshTransport {

  /**
   * Six ciphers, one encrypting and one decrypting for each 8-byte key part, all created by
   * initCiphers.
   */
  private CbcCipher encryptKey1 = null;

  private CbcCipher decryptKey2 = null;

  private CbcCipher encryptKey3 = null;

  private CbcCipher decryptKey3 = null;

  private CbcCipher encryptKey2 = null;

  private CbcCipher decryptKey1 = null;

  public final void decryptBlock(final byte[] in, final byte[] out) throws IOException {
    final byte[] tmp = new byte[out.length];
    final byte[] middle = new byte[out.length];

    if (!this.authenticated) {
      return;
    }
    else {
      try {
        for (int i = 0; i < out.length; i += this.blockSize) {
          // Input is read from four bytes past each block offset, while output starts at the
          // offset itself. Decryption runs the encryption steps in reverse: decrypt with key3,
          // encrypt with key2, then decrypt with key1.
          decryptKey3.process(in, i + 4, tmp, i);
          encryptKey2.process(tmp, i, middle, i);
          decryptKey1.process(middle, i, out, i);
        }

        // the last blocks are saved for the next call
        System.arraycopy(in, out.length + 4 - this.blockSize, this.inChain1, 0,
            this.blockSize);
        System.arraycopy(middle, out.length - this.blockSize, this.inChain2, 0,
            this.blockSize);
        System.arraycopy(middle, out.length - this.blockSize, this.inChain3, 0,
            this.blockSize);
        return;
      }
      catch (final Exception e) {
        System.out.println("processBlock Exception");
        e.printStackTrace();
        throw new IOException(e.getMessage());
      }
    }
  }

  public final void encryptBlock(final byte[] in, final byte[] out) throws IOException {
    final byte[] tmp = new byte[out.length];
    final byte[] tmp2 = new byte[out.length];

    if (!this.authenticated) {
      return;
    }
    else {
      try {
        for (int i = 0; i < out.length; i += this.blockSize) {
          // Each block is encrypted with key1, decrypted with key2, then encrypted with key3. With
          // a 16-byte out and blockSize 8, the loop runs for i = 0 and i = 8.
          encryptKey1.process(in, i, tmp, i);
          decryptKey2.process(tmp, i, tmp2, i);
          encryptKey3.process(tmp2, i, out, i);
        }

        // the last blocks are saved for the next call
        System.arraycopy(tmp, tmp.length - this.blockSize, this.outChain1, 0,
            this.blockSize);
        System.arraycopy(tmp, tmp.length - this.blockSize, this.outChain2, 0,
            this.blockSize);
        System.arraycopy(out, out.length - this.blockSize, this.outChain3, 0,
            this.blockSize);
        return;
      }
      catch (final Exception e) {
        throw new IOException(e.getMessage());
      }
    }
  }

  public final void initCiphers(final byte[] iv, final byte[] key) {
    try {
      final byte[] key1 = new byte[8];
      final byte[] key2 = new byte[8];
      final byte[] key3 = new byte[8];

      // key must hold at least 24 bytes. A shorter key makes one of these copies throw before any
      // cipher is created, and the catch only logs it, so the earlier ciphers stay in place.
      System.arraycopy(key, 0, key1, 0, 8);
      System.arraycopy(key, 8, key2, 0, 8);
      System.arraycopy(key, 16, key3, 0, 8);
      encryptKey1 = new CbcCipher(new CipherEngine());
      encryptKey1.init(true, iv, key1);
      decryptKey2 = new CbcCipher(new CipherEngine());
      decryptKey2.init(false, iv, key2);
      encryptKey3 = new CbcCipher(new CipherEngine());
      encryptKey3.init(true, iv, key3);
      decryptKey3 = new CbcCipher(new CipherEngine());
      decryptKey3.init(false, iv, key3);
      encryptKey2 = new CbcCipher(new CipherEngine());
      encryptKey2.init(true, iv, key2);
      decryptKey1 = new CbcCipher(new CipherEngine());
      decryptKey1.init(false, iv, key1);
    }
    catch (final Exception e) {
      System.out.println("getClientSessionKeyPacket error");
      e.printStackTrace();
    }
  }

  public final byte[] rsaEncrypt(final byte[] data, final byte[] exponent, final byte[] modulus) {
    final BigInteger pubModulus = new BigInteger(1, modulus);
    final BigInteger pubExponent = new BigInteger(1, exponent);

    final BigInteger intermediate = new BigInteger(1, data);
    // toByteArray gives the minimal two's-complement form, so the result can carry a leading zero
    // byte or be shorter than the modulus.
    return intermediate.modPow(pubExponent, pubModulus).toByteArray();
  }

  public final int computeCrc(final byte[] bytes, final int crc) {
    return new Crc32().checksum(bytes, crc);
  }

  public final int randomInt(final int maxValue) {
    // Clearing the sign bit keeps the remainder in 0..maxValue-1. For example, a nextInt of -5
    // becomes 2147483643, and modulo 10 gives 3. A maxValue of 0 throws ArithmeticException.
    return (new SecureRandomGenerator().nextInt() & 0x7FFFFFFF) % maxValue;
  }

  public final void fillRandom(final byte[] bytes) {
    new SecureRandomGenerator().fillBytes(bytes);
  }

  public final byte[] hashMd5(final byte[] data) {
    final Md5Digest digest = new Md5Digest();
    digest.updateRange(data, 0, data.length);
    final byte[] output = new byte[digest.digestSize()];
    digest.digestTo(output, 0);
    return output;
  }
}
