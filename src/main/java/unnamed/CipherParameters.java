package unnamed;

/**
 * Marker for key material and settings passed to a cipher or signer.
 */
public interface CipherParameters {
}
