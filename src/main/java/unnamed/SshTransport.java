package unnamed;

import java.io.IOException;

/**
 * Handles all encryption related information.
 */

public abstract class SshTransport
{
  // last blocks of the three decrypting (in) and encrypting (out) stages after each packet
  public byte [] inChain1 = new byte [blockSize], inChain2 = new byte [blockSize];
  public byte [] inChain3 = new byte [blockSize], outChain1 = new byte [blockSize];
  public byte [] outChain2 = new byte [blockSize], outChain3 = new byte [blockSize];

  public byte [] sessionId = null;
  public byte [] cookie = null;
  public byte [] serverKeyExponent = null, serverKeyModulus = null;
  public byte [] hostKeyExponent = null, hostKeyModulus = null;

  public int serverKeyBits = 0;

  public int hostKeyBits = 0;

  public static int blockSize = 8;
  public byte [] sessionKey = null;
  public boolean authenticated = false;

  /**
   * Decrypt a packet.
   * @param data packet to decrypt
   * @return an array with 3 entries: [0] = packet type, [1] = packet data, [2] = remaining unprocessed data
   */
  public final Object [] decodePacket (final byte [] data) throws IOException
  {
    // Check block length.
    if (data.length < blockSize) return null;

    // Extract packet length.
    final int packetLength = SshPacketReader.bytesToInt (data [0], data [1], data [2], data [3]);

    if (packetLength < 0 || packetLength > 64000)
    {
      throw (new IOException ("Invalid packet length: " + packetLength));
    }

    if (data.length < ((8 - (packetLength % 8)) + packetLength + 4))
    {
      return null;
    }

    // Decrypt remaining packet.
    final byte [] encryptedData = new byte [packetLength + (8 - (packetLength % 8))];
    System.arraycopy (data, 4, encryptedData, 0, encryptedData.length);

    decryptBlock (data, encryptedData);

    final SshPacketReader sshDataIn = new SshPacketReader (encryptedData, true);

    final byte [] paddingBytes = new byte [8 - (packetLength % 8)];
    sshDataIn.readInto (paddingBytes);
    final byte packetType = (byte)(sshDataIn.readByte ());

    final byte [] packetData = new byte [packetLength - 5]; // Decode packet data.
    sshDataIn.readInto (packetData);

    // Read MAC.
    final byte [] mac = new byte [4];
    sshDataIn.readInto (mac);

    // Compute packet CRC.
    int crc = computeCrc (paddingBytes, 0);

    crc = computeCrc (new byte [] {packetType}, crc);
    crc = computeCrc (packetData, crc);

    if (crc != SshPacketReader.bytesToInt (mac [0], mac [1], mac [2], mac [3]))
    {
      throw (new IOException ("Corrupted check bytes on input"));
    }

    // Remaining unprocessed data
    final byte [] remaining = new byte [data.length - 4 - (8 - (packetLength % 8)) - packetLength];
    System.arraycopy (data, 4 + (8 - (packetLength % 8)) + packetLength, remaining, 0, remaining.length);

    final Object [] result = new Object [3];
    result [0] = new Byte (packetType);
    result [1] = packetData;
    result [2] = remaining;

    return result;
  }

  /**
   * Decrypt a block.
   * @param cipherText cipher text
   * @param plainText plain text
   */
  public abstract void decryptBlock (byte [] cipherText, byte [] plainText) throws IOException;

  /**
   * Creates a block of data from a packet's contents.
   * @param payload packet payload
   * @param packetType packet type
   * @return initialized data block for the packet
   */
  public final byte [] encodePacket (final byte [] payload, final byte packetType) throws IOException
  {
    final int packetLength = payload.length + 5;
    final SshPacketWriter dataOut = new SshPacketWriter (true);

    dataOut.writeInt (packetLength);

    // Compute pad length.
    final int blockSize = 8;
    final int padLength = blockSize - (packetLength % blockSize);

    // Create padding.
    final byte padding [] = new byte [padLength];
    fillRandom (padding);

    // Compute MAC.
    int crc = computeCrc (padding, 0);
    crc = computeCrc (new byte [] {packetType}, crc);
    crc = computeCrc (payload, crc);

    // Create block data.
    final byte [] dataArray = new byte [packetLength + padding.length];
    System.arraycopy (padding, 0, dataArray, 0, padding.length);
    dataArray [padding.length] = packetType;
    System.arraycopy (payload, 0, dataArray, padding.length + 1, payload.length);
    dataArray [dataArray.length - 1] = (byte)(crc & 0xFF);
    dataArray [dataArray.length - 2] = (byte)((crc >> 8) & 0xFF);
    dataArray [dataArray.length - 3] = (byte)((crc >> 16) & 0xFF);
    dataArray [dataArray.length - 4] = (byte)((crc >> 24) & 0xFF);

    // Encrypted in place.
    final byte [] cipherText = dataArray;
    encryptBlock (dataArray, cipherText);
    dataOut.writeRaw (cipherText);

    return dataOut.toByteArray ();
  }

  /**
   * Encrypt a block.
   * @param plainText plain text
   * @param cipherText cipher text
   */
  public abstract void encryptBlock (byte [] plainText, byte [] cipherText) throws IOException;

  /**
   * Builds the reply carrying the RSA-encrypted key material.
   */
  public final byte [] buildSessionKeyPacket () throws IOException
  {
    final SshPacketWriter dataOut = new SshPacketWriter (true);

    // XOR the key material with the key mask.
    final byte [] maskedKey = new byte [sessionKey.length];
    for (int index = 0; index < sessionId.length; index++)
    {
      maskedKey [index] = (byte)(sessionKey [index] ^ sessionId [index]);
    }
    System.arraycopy (sessionKey, 16, maskedKey, 16, 16);

    // Compute signature.
    byte [] key1 = null, key2 = null, secondExponent = null, secondModulus = null;

    if (serverKeyBits < hostKeyBits)
    {
      key1 = buildRsaBlock (maskedKey, serverKeyExponent, serverKeyModulus);

      secondModulus = hostKeyModulus;
      secondExponent = hostKeyExponent;
    }
    else
    {
      key1 = buildRsaBlock (maskedKey, hostKeyExponent, hostKeyModulus);

      secondModulus = serverKeyModulus;
      secondExponent = serverKeyExponent;
    }

    key2 = buildRsaBlock (key1, secondExponent, secondModulus);

    // Build reply.
    dataOut.writeByte ((byte)3);
    dataOut.writeRaw (cookie);
    dataOut.writeMpint (key2);
    dataOut.writeInt (0);

    final byte [] iv = new byte [8];

    for (int index = 0; index < iv.length; index++) iv [index] = 0;

    // Set up the ciphers.
    initCiphers (iv, sessionKey);

    return dataOut.toByteArray ();
  }

  /**
   * Sets up the triple-DES ciphers.
   * @param iv initial chaining block
   * @param key session key
   */
  public abstract void initCiphers (byte [] iv, byte [] key);

  /**
   * Verifies a host key.
   * @param key key to verify
   * @return null if host key is verified otherwise reason for failure
   */
  public final String verifyHostKey (final byte [] key, final ConnectionListener connectionListener)
  {
    final SshPacketReader dataIn = new SshPacketReader (key, true);
    cookie = new byte [8];
    dataIn.readInto (cookie);

    serverKeyBits = dataIn.readInt ();
    serverKeyExponent = dataIn.readMpint ();
    serverKeyModulus = dataIn.readMpint ();

    hostKeyBits = dataIn.readInt ();
    hostKeyExponent = dataIn.readMpint ();
    hostKeyModulus = dataIn.readMpint ();

    dataIn.readInt ();
    dataIn.readInt ();
    dataIn.readInt ();

    // Generate key mask by hashing the key parts and the session ID.
    byte [] temp = new byte [hostKeyModulus.length + serverKeyModulus.length + cookie.length];
    System.arraycopy (hostKeyModulus, 0, temp, 0, hostKeyModulus.length);
    System.arraycopy (serverKeyModulus, 0, temp, hostKeyModulus.length, serverKeyModulus.length);
    System.arraycopy (cookie, 0, temp, hostKeyModulus.length + serverKeyModulus.length, cookie.length);
    sessionId = hashMd5 (temp);

    temp = new byte [hostKeyModulus.length + hostKeyExponent.length];
    System.arraycopy (hostKeyModulus, 0, temp, 0, hostKeyModulus.length);
    System.arraycopy (hostKeyExponent, 0, temp, hostKeyModulus.length, hostKeyExponent.length);
    temp = hashMd5 (temp);

    final StringBuffer sb = new StringBuffer ();
    sb.append (hostKeyBits);
    sb.append (" ");

    for (int index = 0; index < temp.length; index++)
    {
      String str = Integer.toString (temp [index] & 0xFF, 16);
      if (index > 0) sb.append (":");
      if (str.length () <= 1) sb.append ("0");
      sb.append (str);
    }

    if (!connectionListener.acceptHostKey (sb.toString (), hostKeyModulus))
    {
      return "Unknown host key";
    }

    sessionKey = new byte [32];
    fillRandom (sessionKey);

    return null;
  }

  /**
   * Buld an RSA block.
   * @param data data to store in block
   * @param exponent RSA exponent
   * @param modulus RSA modulus
   */
  public final byte [] buildRsaBlock (final byte [] data, final byte [] exponent, final byte [] modulus)
  {
    byte [] result = new byte [modulus.length];
    result [0] = 0;
    result [1] = 2;

    final byte [] temp = new byte [modulus.length - data.length - 3];
    fillRandom (temp);

    for (int index = 0; index < temp.length; index++)
    {
      if (temp [index] == 0)
      {
        temp [index] = (byte)(randomInt (255) + 1);
      }
    }

    System.arraycopy (temp, 0, result, 2, temp.length);
    result [temp.length + 2] = 0;

    System.arraycopy (data, 0, result, temp.length + 3, data.length);
    result = rsaEncrypt (result, exponent, modulus);

    return result;
  }

  /**
   * Encrypts data using RSA.
   * @param data data to encrypt
   * @param exponent RSA exponent
   * @param modulus RSA modulus
   */
  public abstract byte [] rsaEncrypt (byte [] data, byte [] exponent, byte [] modulus);

  /**
   * Computes a CRC value.
   * @param bytes bytes to CRC
   * @param crc previous value
   */
  public abstract int computeCrc (byte [] bytes, int crc);

  public abstract void fillRandom (byte [] bytes);

  public abstract int randomInt (int maxValue);

  public abstract byte [] hashMd5 (byte [] data);
}
