package unnamed;

/**
 * Cipher block chaining over a BlockCipher. The chaining block is kept from one call to the next,
 * so a stream of packets is one CBC stream.
 */
public final class CbcCipher
{
  private final BlockCipher cipher;
  private final int blockSize;
  private byte [] chain;
  private byte [] work;
  private boolean encrypting;

  public CbcCipher (final BlockCipher cipher)
  {
    this.cipher = cipher;
    this.blockSize = cipher.getBlockSize ();
    this.chain = new byte [blockSize];
    this.work = new byte [blockSize];
  }

  /**
   * @param encrypt true to encrypt, false to decrypt
   * @param iv initial chaining block
   * @param key cipher key
   */
  public final void init (final boolean encrypt, final byte [] iv, final byte [] key)
  {
    this.encrypting = encrypt;
    cipher.init (encrypt, key);
    System.arraycopy (iv, 0, chain, 0, blockSize);
  }

  public final int getBlockSize ()
  {
    return blockSize;
  }

  /**
   * Processes one block; in and out may be the same array.
   */
  public final int process (final byte [] in, final int inOff, final byte [] out, final int outOff)
  {
    if (encrypting)
    {
      for (int index = 0; index < blockSize; index++)
      {
        work [index] = (byte)(in [inOff + index] ^ chain [index]);
      }
      cipher.processBlock (work, 0, out, outOff);
      System.arraycopy (out, outOff, chain, 0, blockSize);
    }
    else
    {
      System.arraycopy (in, inOff, work, 0, blockSize);
      cipher.processBlock (work, 0, out, outOff);
      for (int index = 0; index < blockSize; index++)
      {
        out [outOff + index] = (byte)(out [outOff + index] ^ chain [index]);
      }
      final byte [] swap = chain;
      chain = work;
      work = swap;
    }
    return blockSize;
  }
}
