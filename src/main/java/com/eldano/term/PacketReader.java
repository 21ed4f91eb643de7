/*
 * Reads a byte array as a packet. The constructor takes the total length from bytes 0-1
 * big-endian, the opcode from byte 9, and the data start as 6 plus unsigned byte 6. Reads advance
 * position, checking bounds against the array length, while hasMore checks against totalLength.
 */
package com.eldano.term;

final class PacketReader {

  public int totalLength;
  public int opcode;
  public int dataStart;
  public int position;
  public byte[] data;

  public PacketReader(byte[] data) {
    this.data = data;
    this.totalLength = (data[0] & 0xff) << 8 | (data[1] & 0xff);
    this.opcode = data[9];
    this.dataStart = 6 + (data[6] & 0xff);
    this.position = this.dataStart;
  }

  public final byte readByte() throws Exception {
    if (position >= this.data.length) {
      throw new Exception("Buffer length exceeded: " + position);
    }
    return data[position++];
  }

  public final byte peekByte(int offset) throws Exception {
    if (this.position + offset >= this.data.length) {
      throw new Exception("Buffer length exceeded: " + position);
    }
    return data[this.position + offset];
  }

  public final boolean hasMore() {
    if (this.position < this.totalLength) {
      return true;
    } else {
      return false;
    }
  }
}
