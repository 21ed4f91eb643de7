package unnamed;

import java.math.BigInteger;

/**
 * Holds two BigInteger values beside the flag passed to BlankParameters.
 */
public class KeyPairBase extends BlankParameters {
  public BigInteger primaryKey;
  public BigInteger secondaryKey;

  public KeyPairBase(boolean flag, BigInteger primaryKey, BigInteger secondaryKey) {
    super(flag);
    this.primaryKey = primaryKey;
    this.secondaryKey = secondaryKey;
  }
}
