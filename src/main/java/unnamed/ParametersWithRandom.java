package unnamed;

/**
 * Key parameters with a random source.
 * The generator is created on the first request and reused after that.
 */
public final class ParametersWithRandom implements CipherParameters {
  private SecureRandomGenerator random;

  public CipherParameters parameters;
  
  public final SecureRandomGenerator getRandom() {
    if (this.random == null) {
      this.random = new SecureRandomGenerator();
    }
    
    return this.random;
  }
}
