package unnamed;

/**
 * The generator is created on the first request and reused after that.
 */
public final class LazyBufferHolder implements CipherParameters {
  private SecureRandomGenerator cachedBuffer;

  public CipherParameters target;
  
  public final SecureRandomGenerator getBuffer() {
    if (this.cachedBuffer == null) {
      this.cachedBuffer = new SecureRandomGenerator();
    }
    
    return this.cachedBuffer;
  }
}
