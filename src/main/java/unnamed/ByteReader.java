package unnamed;

/**
 * Reads bytes from a packet.
 */
public final class ByteReader {
    public byte[] data;
    public int dataStart;
    public int totalLength;
    public int position;
    public int opcode;

    /**
     * Construct a new packet with the given data
     */
    public ByteReader(byte[] d) {
	data = d;
        // Big-endian length from the first two bytes. For example, 0x01,0x2C gives 300.
        totalLength = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        opcode = data[9];
        // Reading starts at offset 6 plus the byte stored there. For example, data[6]=4 starts at
        // 10.
        dataStart = 6 + (data[6] & 0xFF);
	position = dataStart;
    }

    /**
     * Read a byte
     */
    public final byte readByte() throws Exception {
	if (position >= data.length) {
	    throw new Exception("Buffer length exceeded: " + position);
	} else {
	    return data[position++];
	}
    }

    /**
     * Peek at a byte
     */
    public final byte peekByte(int offset) throws Exception {
	if (position + offset >= data.length) {
	    throw new Exception("Buffer length exceeded: " + position);
	} else {
	    return data[position + offset];
	}	
    }

    /**
     * Test if there are more bytes to be retreived
     */
    public final boolean hasMore() {
	// Compares against the header length, not data.length.
	if (position < totalLength) {
	    return true;
	} else {
	    return false;
	}
    }
}
