package unnamed;

/**
 * Computes a CRC-32 checksum.
 */

final public class Crc32
{
  /** CRC Table */
  public int [] crcTable;

  /** Current CRC value */
  private int crc;

  /**
   * Constructs a Crc32.
   */
  public Crc32 ()
  {
    // Construct CRC table.
    buildCrcTable ();
  }

  /**
   * Build 32-bit CRC table
   *
   **/
  private void buildCrcTable ()
  {
  	crcTable = new int [256];

    for (int i = 0; i <= 255; i++)
    {
      int v = i;

      for (int j = 8; j > 0; j--)
      {
      	v = ((v & 1) == 1) ? ((v >>> 1) ^ 0xEDB88320) : (v >>> 1);
      }

      crcTable [i] = v;
    }
  }

  /**
   * Computes the check sum.
   * @param bytes buffer
   * @param crc previous crc
   * @return new crc
   */
  final public int checksum (byte [] bytes, int crc)
  {
    return updateCrc (bytes, 0, bytes.length, crc);
  }

  /**
   * Computes and updates the CRC values.
   */
  private int updateCrc (byte [] buf, int off, int len, int crc)
  {
    while (len-- != 0)
    {
      this.crc = crc;
      int c = buf [off++] & 0xff;

      crc = (this.crc >>> 8) ^ crcTable [(this.crc ^ c) & 0xFF];
    }

    this.crc = crc;
    return crc;
  }
}
