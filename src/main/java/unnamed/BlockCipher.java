package unnamed;

/**
 * Set up by init before processBlock is called. getBlockSize gives the unit that processBlock
 * works on.
 */
public interface BlockCipher
{

    void init(boolean flag, byte[] secret) throws IllegalArgumentException;

    int getBlockSize();

    int processBlock(byte abyte0[], int i, byte abyte1[], int j)
        throws IllegalArgumentException, IllegalStateException;
}
