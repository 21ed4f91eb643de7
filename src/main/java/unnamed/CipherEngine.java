/*
 * Wraps the Bouncy Castle DES engine as the program's BlockCipher: init sets the direction and key
 * once, then each processBlock call handles one 8-byte block.
 */
package unnamed;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES on 8-byte blocks, as the program's BlockCipher.
 */
public final class CipherEngine implements BlockCipher
{
  private final DESEngine engine = new DESEngine ();

  public final void init (final boolean encrypt, final byte [] key) throws IllegalArgumentException
  {
    // Only key bytes 0 to 7 are taken, so a longer key is cut.
    engine.init (encrypt, new KeyParameter (key, 0, 8));
  }

  public final int getBlockSize ()
  {
    return 8;
  }

  public final int processBlock (final byte [] in, final int inOff, final byte [] out, final int outOff)
    throws IllegalArgumentException, IllegalStateException
  {
    return engine.processBlock (in, inOff, out, outOff);
  }
}
