package unnamed;

/**
 * Parameters carrying one flag, true for a private key.
 */
public class BlankParameters implements CipherParameters {
	public boolean flag;

	public BlankParameters(boolean flag) {
		this.flag = flag;
	}
}
