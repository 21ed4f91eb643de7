/*
 * Generates pseudo-random bytes from a SHA-256 digest and serves them through java.util.Random.
 * The digest is seeded with the clock, thread-scheduling jitter, free memory and the instance's
 * identity hash. fillBytes is the only source of output, and nextInt and next both draw from it.
 * Each fillBytes call finalizes the digest, chains further blocks with a counter, and then stirs
 * the last block back in so that the next call gives different bytes.
 */
package unnamed;

import java.util.Random;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.ThreadedSeedGenerator;

public final class SecureRandomGenerator extends Random {

    private long seedCounter = 1;
    private SHA256Digest digest;
    private byte[] digestBuffer;
    private byte[] intBuffer;
    private byte[] longBuffer;

    /** Thread scheduling jitter, gathered once as it takes some milliseconds */
    private static final byte[] threadSeed = new ThreadedSeedGenerator().generateSeed(20, true);
    
    static {
        new SecureRandomGenerator();
    }

    public SecureRandomGenerator() {
        // Random's constructor calls the overridden setSeed while digest is still null; a seed of
        // 0 makes that call do nothing, because setSeed skips zero.
        super(0);
        digest = new SHA256Digest();
        digestBuffer = new byte[digest.getDigestSize()];
        intBuffer = new byte[4];
        longBuffer = new byte[8];
        setSeed(System.currentTimeMillis());
        // The clock alone can be guessed: add the jitter and what differs between instances
        absorb(threadSeed);
        setSeed(Runtime.getRuntime().freeMemory() ^ ((long) System.identityHashCode(this) << 32));
    }

    public static SecureRandomGenerator create() {
        return new SecureRandomGenerator();
    }
    
    private void absorb(byte[] seed){
        digest.update(seed, 0, seed.length);
    }

    public final void fillBytes(byte[] bytes){

        // doFinal also resets the digest, so everything absorbed since the last call feeds this
        // first 32-byte block.
        digest.doFinal(digestBuffer, 0);

        int avail = digestBuffer.length;
        int position = 0;

        for (int i = 0; i != bytes.length; i++){
            // Each further 32 bytes come from hashing the counter and the previous block; a
            // 40-byte request takes 32 bytes, refills once, then takes 8 more.
            if (position == avail){
                byte[] longBuf = longToBytes(seedCounter++);
                digest.update(longBuf, 0, longBuf.length);
                digest.update(digestBuffer, 0, digestBuffer.length);
                digest.doFinal(digestBuffer, 0);
                position = 0;
            }

            bytes[i] = digestBuffer[position++];
        }

        // Stir the seed into the digest
        byte[] longBuf = longToBytes(seedCounter++);
        digest.update(longBuf, 0, longBuf.length);
        digest.update(digestBuffer, 0, digestBuffer.length);
    }


    public final void setSeed(long seed){
        if (seed != 0){
            absorb(longToBytes(seed));
        }
    }


    public final int nextInt(){
        fillBytes(intBuffer);
        int i, rv = 0;

        for (i = 0; i < 4; i++){
            rv = rv << 8;
            rv += (intBuffer[i] & 0xff);
        }

        return rv;
    }
    
    protected final int next(int numBits) {
        int rv = 0;
        int numBytes = (numBits + 7) / 8;
        byte[] data = new byte[numBytes];

        fillBytes(data);

        for (int x = 0; x < numBytes; x++) {
            rv = rv << 8;
            rv += (data[x] & 0xff);
        }

        // For numBits 32 every bit is wanted, and 1 << 32 would wrap to 1 in Java, so 0 is used
        // and the decrement yields -1; for numBits 8 the mask is 255.
        int rightMask = numBits < 32 ? 1 << numBits : 0;
        rightMask--;

        return rv & rightMask;
    }
    
    /**
     * Writes the value little-endian into the shared longBuffer, which the next call overwrites,
     * so callers must use the result at once.
     */
    private byte[] longToBytes(long value){
        for (int i = 0; i != 8; i++){
            longBuffer[i] = (byte)value;
            value >>>= 8;
        }
        return longBuffer;
    }
    
}
