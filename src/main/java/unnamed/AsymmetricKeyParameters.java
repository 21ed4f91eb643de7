package unnamed;

/**
 * Parameters carrying one flag, true for a private key.
 */
public class AsymmetricKeyParameters implements CipherParameters {
	public boolean privateKey;

	public AsymmetricKeyParameters(boolean privateKey) {
		this.privateKey = privateKey;
	}
}
