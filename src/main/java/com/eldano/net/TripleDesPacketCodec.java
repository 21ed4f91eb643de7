/*
 * Encrypts and decrypts packet bodies for the codec it extends, and adds RSA, CRC, random-number
 * and SHA-1 helpers. initCiphers must run first: it builds six cipher objects that all share one
 * key and take their IVs from three 8-byte slices of cipherMask. encryptBlock and decryptBlock
 * then pass each block through three of those objects in a fixed order. Both block methods do
 * nothing unless the inherited encrypted flag is set, and after each packet they copy final blocks
 * into inherited IV fields for the next one.
 */
package com.eldano.net;

import wellenix.math.BigNumber;
import wellenix.math.Crc32;
import wellenix.security.DigestRandom;
import java.io.IOException;

/**
 * An implementation of a {@link SshPacketCodec} that encrypts with three chained block cipher stages.
 */
public final class TripleDesPacketCodec extends SshPacketCodec {
    private org.bouncycastle.crypto.modes.a encryptCipherA = null;
    private org.bouncycastle.crypto.modes.a decryptCipherA = null;
    private org.bouncycastle.crypto.modes.a encryptCipherB = null;
    private org.bouncycastle.crypto.modes.a decryptCipherB = null;
    private org.bouncycastle.crypto.modes.a encryptCipherC = null;
    private org.bouncycastle.crypto.modes.a decryptCipherC = null;

    /**
     * Processes buf.length bytes of src, starting 4 bytes in, one block at a time through three
     * stages into buf. buf.length should be a multiple of blockSize, because every stage handles a
     * whole block at offset i.
     */
    protected final void decryptBlock(final byte[] src, final byte[] buf) throws IOException
    {
        // The encrypted data starts after the 4 length bytes of the raw packet
        final int step = 4;
        byte[] buffer1 = new byte[buf.length];
        byte[] buffer2 = new byte[buf.length];
        if (encrypted) {
            try {
                for(int i = 0; i < buf.length; i+=blockSize)
                {
                    decryptCipherB.a(src, i + step, buffer1, i);
                    encryptCipherC.a(buffer1, i, buffer2, i);
                    decryptCipherC.a(buffer2, i, buf, i);
                }
                // Keeps the last input block and the last middle-stage block for the next packet.
                // Example: with a 16-byte buf and 8-byte blocks, src[12..19] is copied to
                // sessionIvOne.
                System.arraycopy(src, buf.length + step-blockSize, sessionIvOne, 0, blockSize);
                System.arraycopy(buffer2,   buf.length-blockSize, sessionIvTwo, 0, blockSize);
                System.arraycopy(buffer2,   buf.length-blockSize, sessionIvThree, 0, blockSize);
            }
            catch(Exception e)
            {
                System.out.println("processBlock Exception");
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }
    }

    /** {@inheritDoc} */
    protected final void encryptBlock(final byte[] src, final byte[] dest) throws IOException
    {
        byte[] buffer1 = new byte[dest.length];
        byte[] buffer2 = new byte[dest.length];
        if (encrypted) {
            try {
                // Same block walk as decryptBlock, but with no 4-byte offset, so src and dest line
                // up from index 0.
                for(int i = 0; i < dest.length; i+=blockSize)
                {
                    encryptCipherA.a(src, i, buffer1, i);
                    decryptCipherA.a(buffer1, i, buffer2, i);
                    encryptCipherB.a(buffer2, i, dest, i);
                }
                // The first-stage output of the last block goes to two IV fields, and the final
                // output block goes to the third.
                System.arraycopy(buffer1, buffer1.length-blockSize,             this.recvIvOne, 0, blockSize);
                System.arraycopy(buffer1, buffer1.length-blockSize,             this.recvIvTwo, 0, blockSize);
                System.arraycopy(dest,    dest.length-blockSize,   this.recvIvThree, 0, blockSize);
            }
            catch(Exception e)
            {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * cipherMask must hold at least 24 bytes. Bytes 0-7, 8-15 and 16-23 become three IVs, and each
     * IV is given to two of the six objects. An exception is printed and swallowed, so any objects
     * not yet built stay null.
     */
    protected final void initCiphers(final byte[] key, final byte[] cipherMask)
    {
        try {
            byte[] encryptIvA = new byte[8];
            byte[] decryptIvA = new byte[8];
            byte[] encryptIvC = new byte[8];
            System.arraycopy(cipherMask, 0, encryptIvA, 0, 8);
            System.arraycopy(cipherMask, 8, decryptIvA, 0, 8);
            System.arraycopy(cipherMask, 16, encryptIvC, 0, 8);

            encryptCipherA = new org.bouncycastle.crypto.modes.a(new org.bouncycastle.crypto.engines.a());
            encryptCipherA.a(true, key, encryptIvA);
            decryptCipherA = new org.bouncycastle.crypto.modes.a(new org.bouncycastle.crypto.engines.a());
            decryptCipherA.a(false, key, decryptIvA);
            encryptCipherB = new org.bouncycastle.crypto.modes.a(new org.bouncycastle.crypto.engines.a());
            encryptCipherB.a(true, key, encryptIvC);
            decryptCipherB = new org.bouncycastle.crypto.modes.a(new org.bouncycastle.crypto.engines.a());
            decryptCipherB.a(false, key, encryptIvC);
            encryptCipherC = new org.bouncycastle.crypto.modes.a(new org.bouncycastle.crypto.engines.a());
            encryptCipherC.a(true, key, decryptIvA);
            decryptCipherC = new org.bouncycastle.crypto.modes.a(new org.bouncycastle.crypto.engines.a());
            decryptCipherC.a(false, key, encryptIvA);
        }
        catch(Exception e)
        {
            System.out.println("getClientSessionKeyPacket error");
            e.printStackTrace();
        }
    }

    /**
     * Returns sessionKey raised to publicExponent, modulo modulus, computed with modPow.
     */
    protected final byte[] rsaEncrypt(final byte[] sessionKey, final byte[] publicExponent, final byte[] modulus)
    {
        BigNumber n = new BigNumber(1, modulus);
        BigNumber e = new BigNumber(1, publicExponent);
        BigNumber buffer = new BigNumber(1, sessionKey);
        BigNumber result = buffer.modPow(e, n);
        byte[] resultBuffer = result.toByteArray();
        return resultBuffer;
    }

    protected final int checksum(final byte[] data, final int startValue)
    {
        Crc32 crc = new Crc32();
        return crc.checksum(data, startValue);
    }

    /**
     * The mask clears the sign bit, so the remainder lies in 0..max-1. Example: a raw value of -5
     * masks to 2147483643, and 2147483643 % 10 gives 3. A max of 0 throws ArithmeticException.
     */
    protected final int randomBelow(final int max)
    {
        DigestRandom random = new DigestRandom();
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    /**
     * Creates a new generator on each call and fills the whole membuf array with its bytes.
     */
    protected final void fillRandom(final byte[] membuf)
    {
        DigestRandom random = new DigestRandom();
        random.nextBytes(membuf);
    }

    protected final byte[] sha1Digest(final byte[] data)
    {
        org.bouncycastle.crypto.digests.a sha1 = new org.bouncycastle.crypto.digests.a();
        sha1.a(data, 0, data.length);

        byte[] digest = new byte[sha1.a()];
        sha1.b(digest, 0);
        return digest;
    }
}
