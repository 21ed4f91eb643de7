package unnamed;

import java.io.IOException;
import java.math.BigInteger;

public final class CipherSuite extends SshTransport {

  private CbcCipher encryptorA = null;

  private CbcCipher decryptorA = null;

  private CbcCipher encryptorB = null;

  private CbcCipher decryptorB = null;

  private CbcCipher macEncryptor = null;

  private CbcCipher macDecryptor = null;

  public final void decryptBlock(final byte[] in, final byte[] out) throws IOException {
    final byte[] tmp = new byte[out.length];
    final byte[] mac = new byte[out.length];

    if (!this.authenticated) {
      return;
    }
    else {
      try {
        for (int i = 0; i < out.length; i += this.blockSize) {
          decryptorB.process(in, i + 4, tmp, i);
          macEncryptor.process(tmp, i, mac, i);
          macDecryptor.process(mac, i, out, i);
        }

        // the last blocks are saved for the next call
        System.arraycopy(in, out.length + 4 - this.blockSize, this.clientToServerIv, 0,
            this.blockSize);
        System.arraycopy(mac, out.length - this.blockSize, this.serverToClientIv, 0,
            this.blockSize);
        System.arraycopy(mac, out.length - this.blockSize, this.clientToServerKey, 0,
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
          encryptorA.process(in, i, tmp, i);
          decryptorA.process(tmp, i, tmp2, i);
          encryptorB.process(tmp2, i, out, i);
        }

        // the last blocks are saved for the next call
        System.arraycopy(tmp, tmp.length - this.blockSize, this.serverToClientKey, 0,
            this.blockSize);
        System.arraycopy(tmp, tmp.length - this.blockSize, this.clientToServerMacKey, 0,
            this.blockSize);
        System.arraycopy(out, out.length - this.blockSize, this.serverToClientMacKey, 0,
            this.blockSize);
        return;
      }
      catch (final Exception e) {
        throw new IOException(e.getMessage());
      }
    }
  }

  public final void computeMac(final byte[] key, final byte[] ivs) {
    try {
      final byte[] iva = new byte[8];
      final byte[] ivb = new byte[8];
      final byte[] ivc = new byte[8];

      System.arraycopy(ivs, 0, iva, 0, 8);
      System.arraycopy(ivs, 8, ivb, 0, 8);
      System.arraycopy(ivs, 16, ivc, 0, 8);
      encryptorA = new CbcCipher(new CipherEngine());
      encryptorA.init(true, key, iva);
      decryptorA = new CbcCipher(new CipherEngine());
      decryptorA.init(false, key, ivb);
      encryptorB = new CbcCipher(new CipherEngine());
      encryptorB.init(true, key, ivc);
      decryptorB = new CbcCipher(new CipherEngine());
      decryptorB.init(false, key, ivc);
      macEncryptor = new CbcCipher(new CipherEngine());
      macEncryptor.init(true, key, ivb);
      macDecryptor = new CbcCipher(new CipherEngine());
      macDecryptor.init(false, key, iva);
    }
    catch (final Exception e) {
      System.out.println("getClientSessionKeyPacket error");
      e.printStackTrace();
    }
  }

  public final byte[] rsaEncrypt(final byte[] hostKey, final byte[] mpe, final byte[] mpz) {
    final BigInteger pubModulus = new BigInteger(1, mpz);
    final BigInteger pubExponent = new BigInteger(1, mpe);

    final BigInteger intermediate = new BigInteger(1, hostKey);
    final byte[] output;
    return (output = intermediate.modPow(pubExponent, pubModulus).toByteArray());
  }

  public final int computeCrc(final byte[] padding, final int firstPacketStart) {
    final unnamed.Crc32 crc;
    return (crc = new unnamed.Crc32()).checksum(padding, firstPacketStart);
  }

  public final int randomInt(final int i) {
    final unnamed.SecureRandomGenerator rng;
    return ((rng = new unnamed.SecureRandomGenerator()).nextInt() & 0x7FFFFFFF) % i;
  }

  public final void fillRandom(final byte[] b) {
    final unnamed.SecureRandomGenerator rng;
    (rng = new unnamed.SecureRandomGenerator()).fillBytes(b);
    return;
  }

  public final byte[] hashSha1(final byte[] key) {
    final Md5Digest digest;
    (digest = new Md5Digest()).updateRange(key, 0, key.length);
    final byte[] output = new byte[digest.blockSize()];
    digest.digestTo(output, 0);
    return output;
  }
}
