package unnamed;

import java.math.BigInteger;

/**
 * A DSA private key: x, with the private flag set and the given DsaParameters.
 */
public final class DsaPrivateKeyParameters extends DsaKeyParameters
{

    public BigInteger x;

    public DsaPrivateKeyParameters(BigInteger x, DsaParameters parameters)
    {
        super(true, parameters);
        this.x = x;
    }
}
