package unnamed;

import java.math.BigInteger;

/**
 * An RSA key: modulus and exponent, public or private by the flag passed to AsymmetricKeyParameters.
 */
public class RsaKeyParameters extends AsymmetricKeyParameters {
  public BigInteger modulus;
  public BigInteger exponent;

  public RsaKeyParameters(boolean privateKey, BigInteger modulus, BigInteger exponent) {
    super(privateKey);
    this.modulus = modulus;
    this.exponent = exponent;
  }
}
