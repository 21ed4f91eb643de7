/*
 * Holds the SSH transport's shared key-exchange and packet logic, with cipher, MAC, hash and
 * host-key work left to subclasses. createKexInit builds the client KEXINIT and negotiate checks
 * the server's, setting cipherType and group14. computeExchangeHash then hashes both KEXINIT
 * payloads with the version strings and key-exchange values, and deriveKey expands the stored
 * exchangeHash into keys. After that, packPacket and unpackPacket frame, pad, encrypt and MAC
 * packets through the abstract methods. kexHash switches between SHA-256 and the subclass hash
 * according to group14.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bouncycastle.crypto.digests.SHA256Digest;

public abstract class SshTransportBase {
  public byte[] rsaModulus = null, rsaExponent = null;

  public byte[] ivClientToServer = null;

  public byte[] ivServerToClient = null;

  public byte[] encKeyClientToServer = null;

  public byte[] encKeyServerToClient = null;

  public byte[] macKeyClientToServer = null;

  public byte[] macKeyServerToClient = null;

  public byte[] dssP = null;

  public byte[] dssQ = null;

  public byte[] dssG = null;

  public byte[] dssY = null;

  public byte[] hostKeyFingerprint = null;

  public String hostKeyAlgorithm = null;

  public byte[] exchangeHash = null;

  public ConnectionListener listener;

  /**
   * 1 selects aes128-cbc and 2 selects 3des-cbc, as set by negotiate; createKexInit lists the
   * selected cipher first.
   */
  public byte cipherType = 1;
  // diffie-hellman-group14-sha256 negotiated, else diffie-hellman-group1-sha1
  public boolean group14 = false;
  /**
   * blockSize sets the padding granularity in packPacket.
   */
  public int blockSize = 8;
  /**
   * macLength is the count of MAC bytes that unpackPacket skips after the decrypted packet.
   */
  public int macLength = 0;

  public String serverVersion;

  public byte[] encryptionKey;

  // server KEXINIT payload, used for the exchange hash
  public byte[] serverKexInit;

  // client KEXINIT payload, used for the exchange hash
  public byte[] kexInit;

  /**
   * Returns null when decryptPacket does. Otherwise it returns the payload plus any bytes left
   * over after this packet and its MAC.
   */
  public final Object[] unpackPacket(final byte[] encrypted, final long sequenceNumber,
      final boolean useAuthentication) throws IOException {
    final byte[] decrypted;

    if ((decrypted = this.decryptPacket(encrypted)) == null) {
      return null;
    }
    else {
      // first int of packet is the length
      final unnamed.SshPacketReader pr;
      final int length = (pr = new unnamed.SshPacketReader(decrypted)).readInt();
      final byte padding;
      // The padding length is read as a signed byte, so values above 127 are rejected as negative.
      // The length must cover the padding-length byte and fit in the decrypted bytes after the
      // 4-byte length field.
      if ((padding = (byte) pr.readByte()) < 0) {
        throw new IOException("Invalid padding length");
      }
      else if (length < padding + 1 || length > decrypted.length - 4) {
        throw new IOException("Invalid packet length");
      }
      else {
        // Payload size is length minus padding minus the padding-length byte. For example, 32
        // decrypted bytes with length 28 and padding 10 give 17 payload bytes.
        final byte[] packetData = new byte[length - padding - 1];
        pr.readInto(packetData);
        final byte[] unusedPadding = new byte[padding];
        pr.readInto(unusedPadding);
        // The MAC is checked over the decrypted bytes only when useAuthentication is set, and the
        // sequence number is passed through.
        if (useAuthentication && !this.verifyMac(decrypted, encrypted, decrypted.length, sequenceNumber)) {
          throw new IOException("Server to client MAC verification failed");
        }
        else {
          final Object[] result;
          (result = new Object[2])[0] = packetData;
          // Bytes after this packet's ciphertext and MAC belong to the next packet and are
          // returned as result[1].
          final byte[] unencryptedData = new byte[encrypted.length - (decrypted.length + macLength)];
          System.arraycopy(encrypted, decrypted.length + macLength, unencryptedData, 0, unencryptedData.length);
          result[1] = unencryptedData;
          return result;
        }
      }
    }
  }

  // key derivation: HASH(K || H || c || exchangeHash), extended with
  // HASH(K || H || output so far) until n bytes are produced
  public final byte[] deriveKey(final char c, int n, final byte[] K, final byte[] H) {
    // An n of zero or less falls back to 20 bytes.
    if (n <= 0) {
      n = 20;
    }
    // room for whole hashes (20 bytes of SHA-1 or 32 of SHA-256) up to n or past it
    final int outputLength = n + 32;
    // The extra 32 bytes leave room for the last whole hash, which can run past n.
    final byte[] digest = new byte[outputLength];
    // exchangeHash must be set before this call.
    final byte[] content = new byte[K.length + H.length + 1 + exchangeHash.length];
    System.arraycopy(K, 0, content, 0, K.length);
    System.arraycopy(H, 0, content, K.length, H.length);
    content[K.length + H.length] = (byte) c;
    System.arraycopy(exchangeHash, 0, content, K.length + H.length + 1, exchangeHash.length);

    byte[] hashed;
    // More hashes are added only while fewer than n bytes are filled. For n = 24 with 20-byte
    // SHA-1 output, one extra hash of K, H and the first 20 bytes fills bytes 20..39, and the
    // first 24 are returned.
    System.arraycopy(hashed = this.kexHash(content), 0, digest, 0, hashed.length);
    int filled;
    for (int k = 0; (filled = k + hashed.length) < n; k = filled) {
      final byte[] next = new byte[K.length + H.length + filled];
      System.arraycopy(K, 0, next, 0, K.length);
      System.arraycopy(H, 0, next, K.length, H.length);
      System.arraycopy(digest, 0, next, K.length + H.length, filled);
      System.arraycopy(hashed = this.kexHash(next), 0, digest, filled, hashed.length);
    }
    final byte[] output;
    System.arraycopy(digest, 0, output = new byte[n], 0, n);
    return output;
  }

  public abstract void fillRandom(final byte[] b);

  public final byte[] packPacket(final byte[] payload, final long sequenceNumber) throws IOException {
    // padding falls in 1..blockSize, and paddingLength adds another block on top. With blockSize 8
    // and a 10-byte payload, 15 % 8 = 7 gives padding 1 and paddingLength 9, which makes a 24-byte
    // packet whose length field is 20.
    final int padding = blockSize - (payload.length + 5) % blockSize;
    final int paddingLength = padding + blockSize;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final DataOutputStream data;
    (data = new DataOutputStream(out)).writeInt(payload.length + 1 + paddingLength);
    data.write((byte) paddingLength);
    data.write(payload);
    final byte[] randomPadding = new byte[paddingLength];
    this.fillRandom(randomPadding);
    data.write(randomPadding);
    data.flush();
    final byte[] packet = out.toByteArray();
    out.reset();
    // The MAC is computed over the unencrypted packet with the sequence number and appended after
    // the ciphertext.
    out.write(this.encryptPacket(packet));
    out.write(this.computeMac(packet, sequenceNumber));
    return out.toByteArray();
  }

  public abstract byte[] getPublicKey();

  public final byte[] computeExchangeHash(final byte[] packet, final byte[] modulus, final byte[] secret) {
    final unnamed.SshPacketWriter pw;
    (pw = new unnamed.SshPacketWriter()).writeString("SSH-2.0-ExampleSSH");
    pw.writeString(serverVersion);
    pw.writeBytes(kexInit);
    pw.writeBytes(serverKexInit);
    pw.writeBytes(packet);
    pw.writeMpint(this.getPublicKey());
    pw.writeMpint(modulus);
    pw.writeMpint(secret);
    // Both KEXINIT payloads are cleared afterwards, so another call needs createKexInit and
    // negotiate to set them again.
    serverKexInit = null;
    kexInit = null;
    return kexHash(pw.toByteArray());
  }

  public abstract byte[] getSharedSecret();

  public final byte[] createKexInit() {
    final unnamed.SshPacketWriter pw;
    (pw = new unnamed.SshPacketWriter()).writeByte((byte) 20);
    final byte[] cookie = new byte[16];
    this.fillRandom(cookie);
    pw.writeRaw(cookie);
    final String kexAlgorithm = "diffie-hellman-group14-sha256,diffie-hellman-group1-sha1";
    final String hostKey = "ssh-rsa,ssh-dss";
    final String aesFirst = "aes128-cbc,3des-cbc";
    final String tripleDesFirst = "3des-cbc,aes128-cbc";
    final String mac = "hmac-sha1";
    final String compression = "none";
    final String languages = "";
    final String encryptionCSAlgorithms;
    final String encryptionSCAlgorithms;

    // cipherType 1 lists aes128-cbc first in both directions; any other value lists 3des-cbc
    // first.
    if (cipherType == 1) {
      encryptionCSAlgorithms = encryptionSCAlgorithms = aesFirst;
    }
    else {
      encryptionCSAlgorithms = encryptionSCAlgorithms = tripleDesFirst;
    }

    pw.writeString(kexAlgorithm);
    pw.writeString(hostKey);
    pw.writeString(encryptionCSAlgorithms);
    pw.writeString(encryptionSCAlgorithms);
    pw.writeString(mac);
    pw.writeString(mac);
    pw.writeString(compression);
    pw.writeString(compression);
    pw.writeString(languages);
    pw.writeString(languages);
    // first_kex_packet_follows is false and the reserved int is 0. The finished payload is kept in
    // kexInit for the exchange hash.
    pw.writeBoolean(false);
    pw.writeInt(0);
    kexInit = pw.toByteArray();

    return kexInit;
  }

  public abstract byte[] computeMac(final byte[] decrypted, final long sequenceNumber);

  private static String algorithmError(final String type, final String availableAlgorithms) {
    return new StringBuffer("Unable to agree on ").append(type).append(" algorithm (available: ").append(
        availableAlgorithms).append(")").toString();
  }

  public abstract String readKexReply(unnamed.SshPacketReader reply);

  public final String negotiate(final unnamed.SshPacketReader kexInitReply, final byte[] payload) {
    // The server payload is kept for computeExchangeHash; the cookie is read only to advance the
    // reader.
    this.serverKexInit = payload;

    final byte[] cookie;
    kexInitReply.readInto(cookie = new byte[16]);

    // list of kex algorithms supported
    final String kex;
    // Each list is checked by substring search. A null return means agreement, and any other
    // return is a message naming the category and the server's list.
    if ((kex = kexInitReply.readString()).indexOf("diffie-hellman-group1-sha1") < 0
        && kex.indexOf("diffie-hellman-group14-sha256") < 0) {
      return algorithmError("key exchange", kex);
    }
    else {
      // the first of ours that the server offers too
      group14 = kex.indexOf("diffie-hellman-group14-sha256") >= 0;
      // host keys preferred
      final String hostKeyPrefs;
      // The host key list is only checked for ssh-dss or ssh-rsa; no choice is stored here.
      if (((hostKeyPrefs = kexInitReply.readString()).indexOf("ssh-dss") < 0)
          && (hostKeyPrefs.indexOf("ssh-rsa") < 0)) {
        return algorithmError("server host key", hostKeyPrefs);
      }
      else {
        final String encryptionChoicesToServerPrefs = kexInitReply.readString();
        final String encryptionChoicesToClientPrefs = kexInitReply.readString();

        // aes128-cbc wins when both directions offer it. Otherwise 3des-cbc must be offered in
        // both directions, or negotiation fails.
        if ((encryptionChoicesToServerPrefs.indexOf("aes128-cbc") >= 0)
            && (encryptionChoicesToClientPrefs
                .indexOf("aes128-cbc") >= 0)) {
          cipherType = 1;
        }
        else
        if ((encryptionChoicesToServerPrefs.indexOf("3des-cbc") < 0)
            || (encryptionChoicesToClientPrefs.indexOf("3des-cbc") < 0)) {
          return algorithmError("encryption", encryptionChoicesToServerPrefs);
        }
        else {
          cipherType = 2;
        }
        final String macChoicesClientPrefs = kexInitReply.readString();
        final String macChoicesServerPrefs = kexInitReply.readString();
        if ((macChoicesClientPrefs.indexOf("hmac-sha1") >= 0)
            && (macChoicesServerPrefs.indexOf("hmac-sha1") >= 0)) {
          // The language lists and the fields after them are left unread.
          final String c2sCompression = kexInitReply.readString();
          final String s2cCompression = kexInitReply.readString();
          return ((c2sCompression.indexOf("none") >= 0) && (s2cCompression
              .indexOf("none") >= 0)) ? null : algorithmError(
                  "compression", c2sCompression);
        }
        else {
          return algorithmError("MAC", macChoicesClientPrefs);
        }
      }
    }
  }

  public abstract byte[] decryptPacket(final byte[] b) throws IOException;

  public abstract byte[] encryptPacket(final byte[] b) throws IOException;

  public abstract byte[] hash(final byte[] b);

  // the hash of the negotiated key exchange, for the exchange hash and the keys; hash() stays
  // SHA-1 for the ssh-rsa and ssh-dss signatures
  public final byte[] kexHash(final byte[] b) {
    // Without group14 the subclass hash is used; with it, a fresh SHA-256 digest gives 32 bytes.
    if (!group14) {
      return hash(b);
    }
    final SHA256Digest sha = new SHA256Digest();
    sha.update(b, 0, b.length);
    final byte[] out = new byte[32];
    sha.doFinal(out, 0);
    return out;
  }

  public abstract void startEncryption();

  public abstract void startDecryption();

  public abstract boolean verifyMac(final byte[] decrypted, final byte[] raw, final int len, final long seqNo);

  public abstract boolean verifyHostKey(final boolean recognised, final String fingerprint,
      final boolean newDialog, final String comment, final String mapString);

  public final byte[] getHostKeyBlob() {
    final unnamed.SshPacketWriter pw;
    (pw = new unnamed.SshPacketWriter()).writeString(hostKeyAlgorithm);
    // hostKeyAlgorithm must be non-null. Any name other than ssh-rsa or ssh-dss yields a blob
    // holding only the name.
    if (hostKeyAlgorithm.equals("ssh-rsa")) {
      pw.writeMpint(rsaExponent);
      pw.writeMpint(rsaModulus);
    }
    else if (hostKeyAlgorithm.equals("ssh-dss")) {
      pw.writeMpint(dssP);
      pw.writeMpint(dssQ);
      pw.writeMpint(dssG);
      pw.writeMpint(dssY);
    }

    return pw.toByteArray();
  }

  public abstract byte[] deriveKeyPair(final String username, final String password) throws IOException;
}
