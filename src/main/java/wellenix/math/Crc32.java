/*
 * Computes a table-driven CRC-32 with the reflected polynomial 0xEDB88320: the constructor builds
 * the table, and checksum folds a whole array into the caller's starting value without inverting
 * anything.
 */
package wellenix.math;

public final class Crc32 {
    private int crc;
    int[] crcTable;

    public Crc32() {
        buildTable();
    }

    private void buildTable() {
        int c;

        crcTable = new int[256];
        for (int n = 0; n <= 255; n++) {
            c = n;
            for (int k = 8; --k >= 0;) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    public final int checksum(byte[] buf, int c) {
        return update(buf, 0, buf.length, c);
    }

    private int update(byte[] buf, int off, int len, int c) {
        for (int n = 0; n < len; n++) {
            // The input byte XOR the low byte of c selects a table entry, which is combined with c
            // shifted right eight bits.
            c = crcTable[(c ^ buf[off++]) & 0xFF] ^ (c >>> 8);
        }
        crc = c;
        return crc;
    }
}
