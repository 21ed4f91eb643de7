/*
 * A DSA public key: y, with the private flag cleared.
 */
package unnamed;

import java.math.BigInteger;

public final class DsaPublicKeyParameters extends DsaKeyParameters {
	public BigInteger y;

	public DsaPublicKeyParameters(BigInteger y, DsaParameters parameters) {
		super(false, parameters);
		this.y = y;
	}
}
