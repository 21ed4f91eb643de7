/*
 * Contract for a block cipher: key setup for one direction, block size and a one-block transform.
 */
package unnamed;

public interface BlockCipher
{

    void init(boolean encrypt, byte[] key) throws IllegalArgumentException;

    int getBlockSize();

    int processBlock(byte in[], int inOff, byte out[], int outOff)
        throws IllegalArgumentException, IllegalStateException;
}
