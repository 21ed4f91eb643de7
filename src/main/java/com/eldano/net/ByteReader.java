/*
 * Reads fields in order from a byte array through one ByteArrayInputStream cursor: big-endian
 * 32-bit ints, byte arrays prefixed by such an int, ASCII strings built on those arrays, single
 * bytes and booleans. Every method advances the same cursor, so fields must be read in the order
 * they were written, and the lengthInBits flag changes only readLengthPrefixed.
 */
package com.eldano.net;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public final class ByteReader
{
  ByteArrayInputStream stream;
  boolean lengthInBits = false;

  /**
   * Each byte is masked to 0..255 first so a negative byte does not sign-extend over the higher
   * bits; bytes 0x01, 0x80, 0x00, 0xFF give 0x018000FF.
   */
  public static int bigEndianInt(byte b1, byte b2, byte b3, byte b4)
  {
    int v1 = b1 & 255;
    int v2 = b2 & 255;
    int v3 = b3 & 255;
    int v4 = b4 & 255;
    return (v1 << 24) |
           (v2 << 16) |
           (v3 << 8) |
           v4;
  }

  public ByteReader(byte[] bytes)
  {
    stream = new ByteArrayInputStream(bytes);
  }

  public ByteReader(byte[] bytes, boolean lengthInBits)
  {
    stream = new ByteArrayInputStream(bytes);
    this.lengthInBits = lengthInBits;
  }

  public String readString()
  {
    byte[] b = readBytes();
    try
    {
      return new String(b, "ASCII");
    }
    catch (UnsupportedEncodingException exc)
    {
      return new String(b);
    }
  }

  public byte[] readBytes()
  {
    int toRead = readInt();
    byte[] data = new byte[toRead];
    stream.read(data, 0, toRead);
    return data;
  }

  public byte[] readLengthPrefixed()
  {
    if(lengthInBits)
    {
      //two-byte bit length
      int b0 = 0;
      int b1 = 0;
      // The bit length is only two bytes, so the top two bytes passed to bigEndianInt are zero and
      // the value stays within 0..65535.
      int b2 = stream.read();
      int b3 = stream.read();
      int bitLength = bigEndianInt((byte)b0, (byte)b1, (byte)b2, (byte)b3);
      // Rounds a bit count up to whole bytes: 9 bits gives (9 + 7) / 8 = 2 bytes, and 16 bits also
      // gives 2.
      int byteLen = (bitLength + 7) / 8;
      byte[] val = new byte[byteLen];
      stream.read(val, 0, byteLen);
      return val;
    }
    else
    {
      return readBytes();
    }
  }

  public int readInt()
  {
    int b0 = stream.read();
    int b1 = stream.read();
    int b2 = stream.read();
    int b3 = stream.read();
    return bigEndianInt((byte)b0, (byte)b1, (byte)b2, (byte)b3);
  }

  public int readUnsignedByte()
  {
    return stream.read();
  }

  public int readInto(byte[] data)
  {
    return stream.read(data, 0, data.length);
  }

  public boolean readBoolean()
  {
    int b = stream.read();
    return b != 0;
  }
}
