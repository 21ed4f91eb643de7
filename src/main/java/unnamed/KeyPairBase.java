package unnamed;

/**
 * Holds two BigNum values beside the flag passed to BlankParameters.
 */
public class KeyPairBase extends BlankParameters {
  public BigNum primaryKey;
  public BigNum secondaryKey;

  public KeyPairBase(boolean flag, BigNum primaryKey, BigNum secondaryKey) {
    super(flag);
    this.primaryKey = primaryKey;
    this.secondaryKey = secondaryKey;
  }
}
