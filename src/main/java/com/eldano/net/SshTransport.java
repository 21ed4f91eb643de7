package com.eldano.net;

import com.eldano.mobilessh.session.Session;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds and reads SSH-2 binary packets, negotiates the algorithms and derives the keys of the key exchange.
 */
public abstract class SshTransport {
    protected Session sshSession;

    protected byte[] serverKexInit;
    protected byte[] clientKexInit;

    protected byte[] rsaModulus = null;
    protected byte[] rsaExponent = null;

    protected byte[] hostKeyBlob = null;
    protected byte[] sharedSecretK = null;
    protected byte[] exchangeHash = null;
    protected byte[] kexKeyI = null;
    protected byte[] kexKeyJ = null;
    protected byte[] kexKeyK = null;
    protected byte[] dssP = null;
    protected byte[] dssQ = null;
    protected byte[] dssG = null;
    protected byte[] dssY = null;
    protected byte[] kexKeyP = null;
    public String keyAlgorithm = null;

    protected byte[] sessionId = null;

    public String serverVersion;
    protected int macLength = 0;
    // 1 - aes128-cbc, 2 - 3des-cbc
    protected byte cipherType = 1;
    protected int blockLength = 8;

    protected byte[] workBuffer;


    public final void setSession(final Session session) {
        sshSession = session;
    }

    /**
     * Read a packet from the server.
     *
     * @return 0 - Our payload
     *         1 - entropy
     *         or null if the packet could not be decrypted yet
     * @param rawPacket the received bytes
     * @param seq sequence number of the packet
     * @param cipherEnabled whether the MAC is verified
     */
    public final Object[] readPacket(final byte[] rawPacket, final long seq, final boolean cipherEnabled) throws IOException
    {
        final byte[] buffer;
        if ((buffer = decryptPacket(rawPacket)) == null)
        {
            return null;
        }
        ByteReader packetReader = new ByteReader(buffer);
        int packetLen = packetReader.readInt();
        final byte padLen = (byte) packetReader.readUnsignedByte();
        if (padLen < 0)
        {
            throw new IOException("Invalid padding length");
        }
        final byte[] payLoad= new byte[packetLen - padLen - 1];
        packetReader.readInto(payLoad);
        final byte[] paddingBytes = new byte[padLen];
        packetReader.readInto(paddingBytes);

        if (cipherEnabled && !verifyMac(buffer, rawPacket, buffer.length, seq))
            throw new IOException("Server to client MAC verification failed");
    /* Return the entropy */
        final byte[] entropy = new byte[rawPacket.length - (buffer.length + macLength)];
        System.arraycopy(rawPacket, buffer.length + macLength, entropy, 0,  entropy.length);
        final Object[] objects = {payLoad, entropy};
        return objects;
    }

    protected final byte[] deriveKey(char c, int keySize, byte[] sharedSecretK, byte[] exchangeHash) {

        if (keySize <= 0) {
            keySize = 20;
        }

        final int bufSize = keySize + (20 - keySize % 20);
        final byte[] secretAresult = new byte[bufSize];
        byte[] encryptBuffer = new byte[sharedSecretK.length + exchangeHash.length + 1 + sessionId.length];

        System.arraycopy(sharedSecretK, 0, encryptBuffer, 0,                                      sharedSecretK.length);
        System.arraycopy(exchangeHash, 0,  encryptBuffer, sharedSecretK.length,                   exchangeHash.length);
        encryptBuffer[sharedSecretK.length + exchangeHash.length] = (byte)c;
        // Put the session ID at the end of the buffer
        System.arraycopy(sessionId, 0,     encryptBuffer, sharedSecretK.length + exchangeHash.length + 1, sessionId.length);
        int offset = 0;
        byte[] secretABytes;
        System.arraycopy((secretABytes = sha1(encryptBuffer)), 0, secretAresult, offset, secretABytes.length);
        offset += secretABytes.length;

        while (offset < keySize) {
            byte[] newBuf = new byte[sharedSecretK.length + exchangeHash.length + offset];
            System.arraycopy(sharedSecretK, 0, newBuf, 0,                    sharedSecretK.length);
            System.arraycopy(exchangeHash, 0,  newBuf, sharedSecretK.length,  exchangeHash.length);
            System.arraycopy(secretAresult, 0,        newBuf, sharedSecretK.length+ exchangeHash.length,  offset);
            System.arraycopy((secretABytes = sha1(newBuf)), 0, secretAresult, offset, secretABytes.length);
            offset += secretABytes.length;
        }
        byte[] resultBuf = new byte[keySize];
        System.arraycopy(secretAresult, 0, resultBuf, 0, keySize);
        return resultBuf;
    }
            /* Fill with random bytes */
    protected abstract void fillRandom(final byte[] buf);

    /**
     * Builds a packet with an integer length prefix, pad length, data and random padding, encrypts it and appends
     * the MAC.
     *
     * @param data data payload of the packet
     * @param seq  The sequence number of the packet
     * @throws java.io.IOException in case of encryption errors
     */
    public final byte[] buildPacket(final byte[] data, final long seq) throws IOException
    {
    /* Extra paddings */
        final int paddingLen = blockLength - (data.length + 5) % blockLength;
        final int packetLen = paddingLen + blockLength;
    /* Write packet */
        final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        final DataOutputStream buffer = new DataOutputStream(outBuffer);
        buffer.writeInt(1 + data.length + packetLen);
        buffer.write((byte) packetLen);
        buffer.write(data);
    /* Write padding bytes */
        byte[] paddingBuf = new byte[packetLen];
    /* Fill with random bytes */
        fillRandom(paddingBuf);
        buffer.write(paddingBuf);
        buffer.flush();
        byte[] packetBuffer = outBuffer.toByteArray();
        outBuffer.reset();

        outBuffer.write(encryptPacket(packetBuffer));
        outBuffer.write(computeMac(packetBuffer, seq));
        return outBuffer.toByteArray();
    }

    /**
     * Return the public value for the key exchange
     *
     * @return The public value for key exchange
     */
    protected abstract byte[] getDhPublicValue();

    /**
     * Computes the Exchange Hash.
     *
     * @param hostKeyBlob The Server's host key
     * @param kexKeyI     first value hashed after the public value
     * @param kexKeyJ     second value hashed after the public value
     * @return A byte array of the exchange hash
     */
    protected final byte[] computeExchangeHash(final byte[] hostKeyBlob, final byte[] kexKeyI, final byte[] kexKeyJ)
    {
        final ByteWriter byteWriter = new ByteWriter();
        byteWriter.writeString("SSH-2.0-ExampleSSH");
        byteWriter.writeString(serverVersion);
        byteWriter.writeLengthPrefixed(clientKexInit);
        byteWriter.writeLengthPrefixed(serverKexInit);
        byteWriter.writeLengthPrefixed(hostKeyBlob);
        byteWriter.writeBits(getDhPublicValue());
        byteWriter.writeBits(kexKeyI);
        byteWriter.writeBits(kexKeyJ);
        serverKexInit = null;
        clientKexInit = null;
        return sha1(byteWriter.toByteArray());
    }

    /**
     * Get the kex reply.
     *
     * @return the kex reply
     */
    public abstract byte[] getKexReply();

    /**
     * Builds the client Key Exchange init payload.
     *
     * @return the client's KEX_INIT packet data
     */
    public final byte[] buildKexInit()
    {
        final ByteWriter byteWriter = new ByteWriter();
    /* Write the message type to the packet */
        byteWriter.writeByte((byte) 20);
    /* Generate some random kex bytes */
        byte[] kexCookie = new byte[16];
        fillRandom(kexCookie);
    /* Write them to the packet */
        byteWriter.writeBytes(kexCookie);
    /* Write the key exchange algorithm */
        String keySupportedExchangeAlgorithms = "diffie-hellman-group1-sha1";
        byteWriter.writeString(keySupportedExchangeAlgorithms);
    /* Write the supported server host key algorithms */
        String supportServerKeyAlgorithms = "ssh-rsa,ssh-dss";
        byteWriter.writeString(supportServerKeyAlgorithms);
    /* Write the cipher specifications */
        String supportEncryptionStrings;
        if(cipherType == 1)
        {
            supportEncryptionStrings = "aes128-cbc,3des-cbc";
        }
        else
        {
            supportEncryptionStrings = "3des-cbc,aes128-cbc";
        }
    /* Write ciphers  */
        byteWriter.writeString(supportEncryptionStrings);
        byteWriter.writeString(supportEncryptionStrings);
    /* Write supported MACs */
        String supportedMacs = "hmac-sha1";
        byteWriter.writeString(supportedMacs);
        byteWriter.writeString(supportedMacs);
    /* Write compression (none) */
        String supportedCompressionMethods = "none";
        byteWriter.writeString(supportedCompressionMethods);
        byteWriter.writeString(supportedCompressionMethods);
    /* Write language (empty) */
        String s = "";
        byteWriter.writeString(s);
        byteWriter.writeString(s);
    /* Write first kex packet follows (false) and reserved for future extension */
        byteWriter.writeBoolean(false);
        byteWriter.writeInt(0);
    /* Hold a copy of the data (excluding the length and padding bytes */
        clientKexInit = byteWriter.toByteArray();
        return clientKexInit;
    }

    /**
     * Compute a MAC digest.
     *
     * @param sourceBuf data to digest
     * @param seq       sequence number of the packet
     * @return the MAC
     */
    protected abstract byte[] computeMac(final byte[] sourceBuf, final long seq);

    /**
     * Create an error string for algorithm failures
     *
     * @param type       algorithm type
     * @param algorithms algorithm string
     * @return error message
     */
    private static String algorithmError(final String type, final String algorithms)
    {
        return "Unable to agree on " + type + " algorithm (available: " + algorithms + ")";
    }

    /**
     * Process the key exchange reply.
     *
     * @return An error message, or null if Aok
     */
    public abstract String processKexReply(ByteReader packetReader);

    /**
     * Negotiate algorithms
     *
     * @return An error message, or null if Ok
     */
    public final String negotiateAlgorithms(final ByteReader reader, final byte[] kexInit)
    {
        serverKexInit = kexInit;
        byte[] cookieBuff = new byte[16];
        reader.readInto(cookieBuff);
        String serverCipherLine;
        if ((serverCipherLine = reader.readString()).indexOf("diffie-hellman-group1-sha1") < 0)
            return algorithmError("key exchange", serverCipherLine);
        if (((serverCipherLine = reader.readString()).indexOf("ssh-dss") < 0) && (serverCipherLine.indexOf("ssh-rsa") < 0))
            return algorithmError("server host key", serverCipherLine);
        String clientCipherLine;
        String serverEncryptionLine;
        clientCipherLine = reader.readString();
        serverEncryptionLine = reader.readString();
        if ((clientCipherLine.indexOf("aes128-cbc") >= 0) && (serverEncryptionLine.indexOf("aes128-cbc") >= 0))
            cipherType = 1;
        else if ((clientCipherLine.indexOf("3des-cbc") >= 0) && (serverEncryptionLine.indexOf("3des-cbc") >= 0))
            cipherType = 2;
        else
            return algorithmError("encryption", clientCipherLine);
        String clientMacLine;
        String serverMacLine;
        clientMacLine = reader.readString();
        serverMacLine = reader.readString();
        if ((clientMacLine.indexOf("hmac-sha1") < 0) || (serverMacLine.indexOf("hmac-sha1") < 0))
            return algorithmError("MAC", clientMacLine);
        String clientCompLine;
        String serverCompLine;
        clientCompLine = reader.readString();
        serverCompLine = reader.readString();
        if ((clientCompLine.indexOf("none") < 0) || (serverCompLine.indexOf("none") < 0))
            return algorithmError("compression", clientCompLine);
        return null;
    }



    protected abstract byte[] decryptPacket(final byte[] bytes) throws IOException;

    protected abstract byte[] encryptPacket(final byte[] packetBuffer) throws IOException;

    public abstract byte[] sha1(final byte[] data);

    public abstract void initOutgoingCipher();

    public abstract void initIncomingCipher();

    /**
     * Verify the MAC of a received packet.
     *
     * @param macBuf decrypted packet
     * @param buffer received data
     * @return true if match ok, false otherwise
     */
    protected abstract boolean verifyMac(byte[] macBuf, byte[] buffer, int len, long seq);


    /**
     * Verify Server Host Key.
     *
     * @return true if accepted
     */
    public abstract boolean verifyHostKey(boolean first, String expectedHost, boolean compression, String alg, String host);

    /**
     * Build the host key blob.
     *
     * @return the host key blob
     */
    public final byte[] buildHostKeyBlob()
    {
        final ByteWriter writer = new ByteWriter();
        writer.writeString(keyAlgorithm);
        if (keyAlgorithm.equals("ssh-rsa")) {
            writer.writeBits(rsaExponent);
            writer.writeBits(rsaModulus);
        }
        else if (keyAlgorithm.equals("ssh-dss")) {
            writer.writeBits(dssP);
            writer.writeBits(dssQ);
            writer.writeBits(dssG);
            writer.writeBits(dssY);
        }
        return writer.toByteArray();
    }

    /**
     * Compute a signature.
     *
     * @param keyAlg     host key algorithm
     * @param randomHash random hash
     * @return the computed signature
     * @throws java.io.IOException for signature errors
     */
    public abstract byte[] computeSignature(String keyAlg, String randomHash) throws IOException;
}
