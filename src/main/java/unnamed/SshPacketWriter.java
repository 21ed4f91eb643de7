/*
 * Builds SSH message payloads in a growing byte buffer: ints as four big-endian bytes, strings and
 * byte arrays with a four-byte length prefix, and mpints in the SSH-2 form or, when bitMode is
 * true, the SSH-1 form with a two-byte bit count. toByteArray returns what has been written so
 * far, and reset empties the buffer for reuse.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SshPacketWriter
{
  ByteArrayOutputStream buffer;
  /**
   * True selects the SSH-1 mpint encoding.
   */
  boolean bitMode = false;

  public SshPacketWriter(boolean bitMode)
  {
    this.bitMode = bitMode;
    this.buffer = new ByteArrayOutputStream();
  }

  public SshPacketWriter()
  {
    this.buffer = new ByteArrayOutputStream();
  }

  public final void reset()
  {
    this.buffer.reset();
  }

  public final void writeInt(int value)
  {
    // For example, 266 is written as 00 00 01 0A.
    this.buffer.write(value >> 24 & 255);
    this.buffer.write(value >> 16 & 255);
    this.buffer.write(value >> 8 & 255);
    this.buffer.write(value & 255);
  }

  public final void writeByte(byte value)
  {
    this.buffer.write(value);
  }

  public final void writeRaw(byte[] value)
  {
    this.buffer.write(value, 0, value.length);
  }

  public final byte[] toByteArray()
  {
    return this.buffer.toByteArray();
  }

  public final void writeString(String value)
  {
    try
    {
      byte[] bytes = value.getBytes("ASCII");
      writeBytes(bytes);
    }
    catch (UnsupportedEncodingException exc)
    {
      byte[] bytes = value.getBytes();
      writeBytes(bytes);
    }
  }

  public final void writeMpint(byte[] value)
  {
    try
    {
      if(this.bitMode)
      {
        // The SSH-1 bit count comes from the array size: 128 bytes give 1017.
        int bitLength = value.length * 8 - 7;
        buffer.write((byte)((bitLength >> 8) & 255));
        buffer.write((byte)(bitLength & 255));
        buffer.write(value);
      }
      else
      {
        // SSH-2 mpints are signed, so a value with its top bit set gets a leading 0 byte and a
        // length one larger.
        if((value[0] & 128) == 128)
        {
          writeInt(value.length + 1);
          buffer.write(0);
          buffer.write(value, 0, value.length);
        }
        else
        {
          writeBytes(value);
        }
      }
    }
    catch (IOException exc)
    {
    }
  }

  public final void writeBoolean(boolean value)
  {
    buffer.write(value ? 1 : 0);
  }

  public final void writeBytes(byte[] value)
  {
    writeInt(value.length);
    buffer.write(value, 0, value.length);
  }
}
