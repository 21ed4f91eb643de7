/*
 * Runs the client side of an SSH-2 key exchange and then protects the packets that follow.
 * getPublicKey makes the Diffie-Hellman value e. readKexReply takes the server's KEXDH_REPLY,
 * computes K, verifies the host signature over the exchange hash, consults the listener and
 * derives six keys. startEncryption and startDecryption turn those keys into CBC cipher and HMAC
 * state for each direction, which encryptPacket, computeMac, decryptPacket and verifyMac then use.
 * The IV arrays carry the CBC chain from one packet to the next, so packets must pass through in
 * sequence order.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SSH-2 transport: diffie-hellman-group14-sha256 or diffie-hellman-group1-sha1, ssh-rsa/ssh-dss
 * host keys, aes128-cbc or 3des-cbc, hmac-sha1. decryptPacket() takes the first packet off the
 * incoming bytes and decrypts it, and encryptPacket() encrypts an outgoing packet.
 */
public final class Ssh2Transport extends SshTransportBase {

  /** Oakley group 2 (RFC 2409), the diffie-hellman-group1-sha1 prime */
  public static final BigInteger GROUP1_P = new BigInteger(
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

  public static final BigInteger GROUP1_G = BigInteger.valueOf(2);

  /** The 2048-bit MODP group 14 (RFC 3526) of diffie-hellman-group14-sha256, generator 2 too */
  public static final BigInteger GROUP14_P = new BigInteger(
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
      + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
      + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
      + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

  /** DER DigestInfo prefix of a SHA-1 hash in a PKCS#1 v1.5 signature */
  public static final byte[] SHA1_DIGEST_INFO = {
      0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

  private SecureRandomGenerator random = new ParametersWithRandom().getRandom();

  private BigInteger dhPrivate;
  private BigInteger dhPublic;
  private BigInteger serverPublic;

  private org.bouncycastle.crypto.BlockCipher outCipher;
  private org.bouncycastle.crypto.BlockCipher inCipher;
  private byte[] outIv;
  private byte[] inIv;

  private Hmac outMac;
  private Hmac inMac;

  public Ssh2Transport(ConnectionListener listener) {
    this.listener = listener;
  }

  public final void fillRandom(byte[] b) {
    random.fillBytes(b);
  }

  /**
   * e = g^x mod p, as a canonical two's-complement array
   */
  public final byte[] getPublicKey() {
    if (dhPublic == null) {
      byte[] x = new byte[32];
      fillRandom(x);
      // 32 random bytes with bit 255 set give an exponent x in [2^255, 2^256), always 256 bits
      // long; e is computed once and cached, so later calls return the same value.
      dhPrivate = new BigInteger(1, x).setBit(255);
      dhPublic = GROUP1_G.modPow(dhPrivate, group14 ? GROUP14_P : GROUP1_P);
    }
    return dhPublic.toByteArray();
  }

  /**
   * K = f^x mod p
   */
  public final byte[] getSharedSecret() {
    // Needs serverPublic from readKexReply and dhPrivate from an earlier getPublicKey; if either
    // is null, a NullPointerException is thrown.
    return serverPublic.modPow(dhPrivate, group14 ? GROUP14_P : GROUP1_P).toByteArray();
  }

  public final byte[] computeMac(byte[] packet, long sequenceNumber) {
    // Before startEncryption no MAC is sent, so the MAC is empty.
    if (outMac == null) {
      return new byte[0];
    }
    return mac(outMac, packet, 0, packet.length, sequenceNumber);
  }

  private static byte[] mac(Hmac hmac, byte[] packet, int off, int len, long sequenceNumber) {
    // The sequence number goes first as four big-endian bytes, its low 32 bits only; for example,
    // 258 feeds 00 00 01 02.
    hmac.update((byte) (sequenceNumber >> 24));
    hmac.update((byte) (sequenceNumber >> 16));
    hmac.update((byte) (sequenceNumber >> 8));
    hmac.update((byte) sequenceNumber);
    hmac.update(packet, off, len);
    byte[] out = new byte[20];
    hmac.doFinal(out, 0);
    return out;
  }

  /**
   * Reads K_S, f and the signature of KEXDH_REPLY, asks the listener about the host key, checks
   * the signature over H and sets the exchange hash. Returns an error text or null.
   */
  public final String readKexReply(SshPacketReader reply) {
    byte[] hostKey = reply.readBytes();
    byte[] f = reply.readMpint();
    byte[] signature = reply.readBytes();

    SshPacketReader key = new SshPacketReader(hostKey);
    hostKeyAlgorithm = key.readString();
    int bits;
    // An ssh-rsa blob holds e then n, and an ssh-dss blob holds p, q, g, y; bits is the bit length
    // of n or p and is used only in the fingerprint text.
    if (hostKeyAlgorithm.equals("ssh-rsa")) {
      rsaExponent = key.readMpint();
      rsaModulus = key.readMpint();
      bits = new BigInteger(1, rsaModulus).bitLength();
    } else if (hostKeyAlgorithm.equals("ssh-dss")) {
      dssP = key.readMpint();
      dssQ = key.readMpint();
      dssG = key.readMpint();
      dssY = key.readMpint();
      bits = new BigInteger(1, dssP).bitLength();
    } else {
      return "Unsupported host key type " + hostKeyAlgorithm;
    }

    Md5Digest md5 = new Md5Digest();
    md5.updateAll(hostKey);
    hostKeyFingerprint = new byte[16];
    md5.digestTo(hostKeyFingerprint, 0);
    // The text shown to the listener reads algorithm, bit length and the MD5 of the blob as
    // colon-separated hex; the padding below turns a byte 10 into 0a.
    StringBuffer sb = new StringBuffer(hostKeyAlgorithm).append(' ').append(bits).append(' ');
    for (int i = 0; i < hostKeyFingerprint.length; i++) {
      if (i > 0) sb.append(':');
      String hex = Integer.toString(hostKeyFingerprint[i] & 255, 16);
      if (hex.length() < 2) sb.append('0');
      sb.append(hex);
    }

    serverPublic = new BigInteger(1, f);
    byte[] secret = getSharedSecret();
    byte[] h = computeExchangeHash(hostKey, f, secret);

    // The signature is checked before the listener is asked, so a key that cannot prove possession
    // is never offered for acceptance.
    if (!verifySignature(signature, h)) {
      return "Host key signature verification failed";
    }

    if (!listener.acceptHostKey(sb.toString(), hostKey)) {
      return "Host key not accepted";
    }

    // Only the first exchange's hash is kept as exchangeHash; on a later exchange the new h still
    // derives the keys below.
    if (exchangeHash == null) {
      exchangeHash = h;
    }

    SshPacketWriter k = new SshPacketWriter();
    k.writeMpint(secret);
    byte[] kEncoded = k.toByteArray();
    // cipherType 1 selects AES-128 with a 16-byte IV and key; anything else selects 3DES with an
    // 8-byte IV and a 24-byte key. Letters A to F pick the IV, cipher key and MAC key for each
    // direction, each derived from K as an mpint and from h.
    int ivLength = cipherType == 1 ? 16 : 8;
    int keyLength = cipherType == 1 ? 16 : 24;
    ivClientToServer = deriveKey('A', ivLength, kEncoded, h);
    ivServerToClient = deriveKey('B', ivLength, kEncoded, h);
    encKeyClientToServer = deriveKey('C', keyLength, kEncoded, h);
    encKeyServerToClient = deriveKey('D', keyLength, kEncoded, h);
    macKeyClientToServer = deriveKey('E', 20, kEncoded, h);
    macKeyServerToClient = deriveKey('F', 20, kEncoded, h);
    return null;
  }

  private boolean verifySignature(byte[] signatureBlob, byte[] h) {
    SshPacketReader sig = new SshPacketReader(signatureBlob);
    String type = sig.readString();
    byte[] s = sig.readBytes();
    // A signature whose type differs from the host key's type fails at once.
    if (!type.equals(hostKeyAlgorithm)) {
      return false;
    }
    // Both algorithms verify the SHA-1 of H, not H itself.
    byte[] digest = hash(h);
    if (type.equals("ssh-rsa")) {
      BigInteger n = new BigInteger(1, rsaModulus);
      byte[] expected = pkcs1Block(digest, (n.bitLength() + 7) / 8);
      // s^e mod n is compared as an integer with the expected block, so the block's leading zero
      // byte needs no special handling.
      BigInteger m = new BigInteger(1, s).modPow(new BigInteger(1, rsaExponent), n);
      return m.equals(new BigInteger(1, expected));
    }
    // An ssh-dss signature is r then s, 20 bytes each; any other length fails.
    if (s.length != 40) {
      return false;
    }
    byte[] rb = new byte[20];
    byte[] sb = new byte[20];
    System.arraycopy(s, 0, rb, 0, 20);
    System.arraycopy(s, 20, sb, 0, 20);
    BigInteger r = new BigInteger(1, rb);
    BigInteger ss = new BigInteger(1, sb);
    BigInteger p = new BigInteger(1, dssP);
    BigInteger q = new BigInteger(1, dssQ);
    BigInteger g = new BigInteger(1, dssG);
    BigInteger y = new BigInteger(1, dssY);
    // r and s must lie in 1..q-1; this also keeps modInverse from failing on s = 0.
    if (r.signum() <= 0 || r.compareTo(q) >= 0 || ss.signum() <= 0 || ss.compareTo(q) >= 0) {
      return false;
    }
    BigInteger w = ss.modInverse(q);
    BigInteger u1 = new BigInteger(1, digest).multiply(w).mod(q);
    BigInteger u2 = r.multiply(w).mod(q);
    // With w = s^-1 mod q, v = (g^u1 * y^u2 mod p) mod q must equal r.
    BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
    return v.equals(r);
  }

  /**
   * PKCS#1 v1.5 type 1 block of the given length around a SHA-1 hash
   */
  public static byte[] pkcs1Block(byte[] sha1, int length) {
    byte[] block = new byte[length];
    block[1] = 1;
    // The layout is 00 01 FF..FF 00 DigestInfo hash. For a 2048-bit key, length 256 gives start
    // 221, FF at 2..219 and the zero separator at 220. A length below 35 makes start negative, and
    // arraycopy throws.
    int start = length - SHA1_DIGEST_INFO.length - sha1.length;
    for (int i = 2; i < start - 1; i++) {
      block[i] = (byte) 0xff;
    }
    System.arraycopy(SHA1_DIGEST_INFO, 0, block, start, SHA1_DIGEST_INFO.length);
    System.arraycopy(sha1, 0, block, start + SHA1_DIGEST_INFO.length, sha1.length);
    return block;
  }

  /**
   * Takes the first whole packet (4 + length bytes, then macLength bytes of MAC) off b and
   * returns it decrypted, or null with the cipher state untouched while it is incomplete.
   */
  public final byte[] decryptPacket(byte[] b) throws IOException {
    if (inCipher == null) {
      // Without a cipher the length is read in the clear; the packet is complete once 4 + length +
      // macLength bytes have arrived.
      if (b.length < 4) return null;
      int length = SshPacketReader.bytesToInt(b[0], b[1], b[2], b[3]);
      if (length < 0 || b.length < 4 + length + macLength) return null;
      byte[] plain = new byte[4 + length];
      System.arraycopy(b, 0, plain, 0, plain.length);
      return plain;
    }

    int bs = inCipher.getBlockSize();
    if (b.length < bs) return null;
    byte[] first = new byte[bs];
    // The first block is decrypted into a scratch buffer only to read the length, leaving inIv
    // unchanged, so a null return can be retried later with more bytes.
    inCipher.processBlock(b, 0, first, 0);
    for (int i = 0; i < bs; i++) first[i] ^= inIv[i];
    int length = SshPacketReader.bytesToInt(first[0], first[1], first[2], first[3]);
    // CBC needs whole blocks: with AES, length 28 gives 32 bytes and passes, while length 30
    // throws.
    if (length < 0 || (4 + length) % bs != 0) {
      throw new IOException("Invalid packet length");
    }
    if (b.length < 4 + length + macLength) return null;

    byte[] plain = new byte[4 + length];
    // Decryption restarts at offset 0; each ciphertext block becomes the IV of the next, and inIv
    // ends holding the last one for the following packet.
    for (int off = 0; off < plain.length; off += bs) {
      inCipher.processBlock(b, off, plain, off);
      for (int i = 0; i < bs; i++) plain[off + i] ^= inIv[i];
      System.arraycopy(b, off, inIv, 0, bs);
    }
    return plain;
  }

  /**
   * Encrypts a whole outgoing packet (a multiple of the block size) in CBC mode.
   */
  public final byte[] encryptPacket(byte[] b) throws IOException {
    if (outCipher == null) {
      return b;
    }
    int bs = outCipher.getBlockSize();
    byte[] out = new byte[b.length];
    byte[] block = new byte[bs];
    // Each plaintext block is XORed with the previous ciphertext block before encryption, and that
    // ciphertext then becomes outIv.
    for (int off = 0; off + bs <= b.length; off += bs) {
      for (int i = 0; i < bs; i++) block[i] = (byte) (b[off + i] ^ outIv[i]);
      outCipher.processBlock(block, 0, out, off);
      System.arraycopy(out, off, outIv, 0, bs);
    }
    return out;
  }

  public final byte[] hash(byte[] b) {
    Sha1Digest sha = new Sha1Digest();
    sha.updateAll(b);
    byte[] out = new byte[20];
    sha.digestTo(out, 0);
    return out;
  }

  private org.bouncycastle.crypto.BlockCipher newCipher(boolean forEncryption, byte[] key) {
    org.bouncycastle.crypto.BlockCipher c;
    if (cipherType == 1) {
      c = new AESEngine();
    } else {
      c = new DESedeEngine();
    }
    c.init(forEncryption, new KeyParameter(key));
    return c;
  }

  /**
   * Client to server keys take effect (after our NEWKEYS)
   */
  public final void startEncryption() {
    outCipher = newCipher(true, encKeyClientToServer);
    // outIv shares the ivClientToServer array, which encryptPacket then overwrites with each last
    // ciphertext block.
    outIv = ivClientToServer;
    blockSize = outCipher.getBlockSize();
    outMac = new Hmac(new Sha1Digest());
    outMac.init(macKeyClientToServer);
  }

  /**
   * Server to client keys take effect (after the server's NEWKEYS)
   */
  public final void startDecryption() {
    inCipher = newCipher(false, encKeyServerToClient);
    inIv = ivServerToClient;
    inMac = new Hmac(new Sha1Digest());
    inMac.init(macKeyServerToClient);
    // macLength becomes 20 only once incoming packets carry a MAC; decryptPacket counts it when
    // deciding whether a packet is complete.
    macLength = 20;
  }

  public final boolean verifyMac(byte[] decrypted, byte[] raw, int len, long seqNo) {
    if (inMac == null) {
      return true;
    }
    // The MAC covers the first len decrypted bytes, and the received MAC sits in raw right after
    // them, at raw[len] to raw[len + 19].
    byte[] expected = mac(inMac, decrypted, 0, len, seqNo);
    for (int i = 0; i < expected.length; i++) {
      if (raw[len + i] != expected[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Asks the listener about the current host key (no caller: readKexReply asks itself).
   */
  public final boolean verifyHostKey(boolean recognised, String fingerprint, boolean newDialog, String comment,
      String mapString) {
    // A recognised key is accepted without asking; otherwise the listener decides on the current
    // host key blob.
    return recognised || listener.acceptHostKey(fingerprint, getHostKeyBlob());
  }

  /**
   * Nothing in the program derives a key pair from a login (no caller); SSH-2 logins use the profile's PEM key.
   */
  public final byte[] deriveKeyPair(String username, String password) throws IOException {
    throw new IOException("Key pair derivation is not supported");
  }
}
