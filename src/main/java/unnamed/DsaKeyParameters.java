package unnamed;

/**
 * A DSA key: the private flag, passed to AsymmetricKeyParameters, with its DsaParameters.
 */
public class DsaKeyParameters extends AsymmetricKeyParameters {
	public DsaParameters parameters;

	public DsaKeyParameters(boolean privateKey, DsaParameters parameters) {
		super(privateKey);
		this.parameters = parameters;
	}
}
