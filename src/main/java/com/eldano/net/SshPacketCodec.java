package com.eldano.net;

import com.eldano.mobilessh.session.Session;
import java.io.IOException;

/**
 * Pack and unpack SSH packets for tranmission across a pipe. Handles the encryption and decryption of the packets,
 * the CRC32 checksum and the session key exchange.
 */
public abstract class SshPacketCodec {
    protected byte[] sessionIvOne = new byte[blockSize];
    protected byte[] sessionIvTwo = new byte[blockSize];
    protected byte[] sessionIvThree = new byte[blockSize];
    protected byte[] recvIvOne = new byte[blockSize];
    protected byte[] recvIvTwo = new byte[blockSize];
    protected byte[] recvIvThree = new byte[blockSize];

    protected byte[] sessionHash = null;
    protected byte[] sessionId = null;

    protected byte[] hostKeyN = null;
    protected byte[] hostKeyE = null;
    protected byte[] clientKeyN = null;
    protected byte[] clientKeyE = null;

    protected int localSerial = 0;
    protected int remoteSerial = 0;

    protected static int blockSize = 8;
    protected byte[] sharedSecret = null;

    public boolean encrypted = false;

    /**
     * Unpack a raw SSH packet into its payload, returning the data that follows it as entropy.
     * @param rawPacket packet with length, padding bytes, user bytes, and entropy.
     * @return object array with 0 - message type as Byte object; 1 - byte array of unpacked data; 2 - possible
     * entropy (empty if no entropy); null if the packet is not complete yet
     * @throws java.io.IOException for invalid packet lengths and decryption errors
     */
    public final Object[] unpack(final byte[] rawPacket) throws IOException
    {
    /* Get the packet length and check for sanity */
        if (rawPacket.length < blockSize) return null;
        // Get the block length
        int packetLen = ByteReader   .bigEndianInt(rawPacket[0], rawPacket[1], rawPacket[2], rawPacket[3]);
        if ((packetLen < 0) || (packetLen > 64000))
            throw new IOException("Invalid packet length: " + packetLen);
    /* Padding up to the next multiple of 8 */
        final byte reduxVal = 8;
        final int padLen = reduxVal - (packetLen % reduxVal);
    /* Make sure we have enough data */
        if (rawPacket.length < packetLen + padLen + 4)
        {
            return null;
        }
    /* Buffer for the data following the length */
        final byte[] buf = new byte[packetLen + padLen];
    // Copy the data to the buffer
        System.arraycopy(rawPacket, 4, buf, 0, buf.length);
        /* Decrypt the block */
        decryptBlock(rawPacket, buf);
    /* Get the packet from the buffer */
        final ByteReader packetReader = new ByteReader(buf, true);
        final byte[] paddingBytes = new byte[padLen];
        packetReader.readInto(paddingBytes);
        final byte packetType = (byte) packetReader.readUnsignedByte();
        final byte[] buffer = new byte[packetLen -5];
        packetReader.readInto(buffer);
        final byte[] cs = new byte[4];
        packetReader.readInto(cs);
        int checksum = checksum(paddingBytes, 0);
        byte[] packetTypeBuffer = new byte[1];
        packetTypeBuffer[0]=packetType;
        checksum = checksum(packetTypeBuffer, checksum);
        checksum = checksum(buffer, checksum);
        if (checksum != ByteReader.bigEndianInt(cs[0], cs[1], cs[2], cs[3]))
            throw new IOException("Corrupted check bytes on input");
    /* Return the entripy */
        final byte[] entropy = new byte[rawPacket.length - 4 - padLen - packetLen];
        System.arraycopy(rawPacket, 4 + padLen + packetLen, entropy, 0, entropy.length);
        final Object[] objects = {new Byte(packetType), buffer, entropy};
        return objects;
    }

    //
    // Abstraction methods, depending on the implementation
    //

    protected abstract void decryptBlock(final byte[] src, final byte[] dest) throws IOException;

    /**
     * Pack the current data stream into an SSH packet.
     * Packet format:
     * <code>uint32 length
     * byte[] padding bytes (pad to a multiple of 8)
     * byte message type
     * byte[] payload - data according to message type
     * uint32 checksum
     * </code>
     *
     * @param payload the message bytes
     * @param messageType type of the message
     * @return The packed packet ready to be sent accross the wire
     * @throws java.io.IOException in case of errors
     */
    public final byte[] pack(final byte[] payload, final byte messageType) throws IOException
    {
        final int length = payload.length + 5;
        final ByteWriter writer = new ByteWriter(true);
        writer.writeInt(length);
    /* Calculate padding length so that the full packet is a multiple of the block size */
        final int padLen = 8 - length % 8;
    /* Write padding bytes */
        final byte[] padBuf = new byte[padLen];
    /* Fill with random bytes */
        fillRandom(padBuf);
    /* Checksum the padding bytes, the message type and the actual message */
        int checksum = checksum(padBuf, 0);
        byte[] typeBuf = new byte[1];
        typeBuf[0]=messageType;
        checksum = checksum(typeBuf, checksum);
        checksum = checksum(payload, checksum);
    /* Here we assemble the packet (padding + msg type + data + crc) */
        final byte[] packetBuf = new byte[padLen + length];
        System.arraycopy(padBuf, 0, packetBuf, 0, padLen);
        packetBuf[padLen] = messageType;
        System.arraycopy(payload, 0, packetBuf, padLen + 1, payload.length);
    /* Write the checksum to the end of the packet */
        packetBuf[packetBuf.length - 1] = (byte) ((checksum) & 0xFF);
        packetBuf[packetBuf.length - 2] = (byte) ((checksum >> 8) & 0xFF);
        packetBuf[packetBuf.length - 3] = (byte) ((checksum >> 16) & 0xFF);
        packetBuf[packetBuf.length - 4] = (byte) ((checksum >> 24) & 0xFF);

        // Encrypted in place
        byte[] resultBuffer = packetBuf;
        encryptBlock(packetBuf, resultBuffer);
        writer.writeBytes(resultBuffer);
        return writer.toByteArray();
    }

    /**
     * Encrypt method.
     *
     * @param src buffer to encrypt
     * @param buf buffer for the output
     * @throws java.io.IOException for encryption errors
     */
    protected abstract void encryptBlock(final byte[] src, final byte[] buf) throws IOException;


    /**
     * Get the session key packet to send to the server
     *
     * @return byte array containing the session key
     * @throws java.io.IOException for encryption errors
     */
    public final byte[] buildSessionKeyPacket() throws IOException
    {
        final ByteWriter writer = new ByteWriter(true);
        final byte[] sessionBuff = new byte[sharedSecret.length];
    /* XOR the shared secret with the session hash */
        for(int i = 0; i < sessionHash.length; i++)
        {
            sessionBuff[i] = (byte) (sharedSecret[i] ^ sessionHash[i]);
        }
        System.arraycopy(sharedSecret, 16, sessionBuff, 16, 16);
    /* Now encrypt with an RSA encryption */
        byte[] data;
        if(localSerial < remoteSerial)
            data = rsaPadAndEncrypt(rsaPadAndEncrypt(sessionBuff, hostKeyN, hostKeyE),
                    clientKeyN, clientKeyE);
        else
            data = rsaPadAndEncrypt(rsaPadAndEncrypt(sessionBuff, clientKeyN, clientKeyE),
                    hostKeyN, hostKeyE);
    /* Now send the session key to the server */
        writer.writeByte((byte)3);
        writer.writeBytes(sessionId);
        writer.writeBits(data);
        writer.writeInt(0);
        byte[] sessionId = new byte[8];
        for(int i = 0; i < sessionId.length; i++) sessionId[i] = 0;
        initCiphers(sessionId, sharedSecret);
        return writer.toByteArray();
    }
    protected abstract void initCiphers(byte[] sessionId, byte[] sharedSecret);

    /**
     * Verify the servers host key
     *
     * @param hostKeyData holds the servers host key data
     * @param sshSession to ask the user to verify the fingerprint
     * @return an error message, null if ok
     */
    public final String verifyServerHostKey(final byte[] hostKeyData, final Session sshSession)
    {
        final ByteReader packetReader = new ByteReader(hostKeyData, true);
        sessionId = new byte[8];
        packetReader.readInto(sessionId);
        localSerial = packetReader.readInt();
        hostKeyN = packetReader.readLengthPrefixed();
        hostKeyE = packetReader.readLengthPrefixed();
        remoteSerial = packetReader.readInt();
        clientKeyN = packetReader.readLengthPrefixed();
        clientKeyE = packetReader.readLengthPrefixed();
        packetReader.readInt();
        packetReader.readInt();
        packetReader.readInt();
        final byte[] buf = new byte[clientKeyE.length + hostKeyE.length + sessionId.length];
        System.arraycopy(clientKeyE, 0, buf, 0,                                       clientKeyE.length);
        System.arraycopy(hostKeyE, 0,   buf, clientKeyE.length,                       hostKeyE.length);
        System.arraycopy(sessionId, 0,  buf, clientKeyE.length + hostKeyE.length,     sessionId.length);
        sessionHash = sha1Digest(buf);

        byte[] shortEmailHash = new byte[clientKeyE.length + clientKeyN.length];
        System.arraycopy(clientKeyE, 0, shortEmailHash, 0,                                       clientKeyE.length);
        System.arraycopy(clientKeyN, 0,   shortEmailHash, clientKeyE.length,                       clientKeyN.length);
        byte[] clientKeyFull = sha1Digest(shortEmailHash);
        StringBuffer sb = new StringBuffer();
        sb.append(remoteSerial).append(" ");
        for(int i = 0; i < clientKeyFull.length; i++)
        {
            final int chunk = clientKeyFull[i] & 255;
            String hex = Integer.toString(chunk, 16);
            if(i>0)  sb.append(":");
            if(hex.length() <= 1) sb.append("0");
            sb.append(hex);
        }
        // Each key comes as exponent, then modulus: clientKeyE holds the host key's modulus
        if (!sshSession.verifyHostKey(sb.toString(), clientKeyE)) {
            return "Unknown host key";
        }
        // Create a random shared secret
        sharedSecret = new byte[32];
        fillRandom(sharedSecret);
        return null;
    }

    /**
     * RSA encrypt the buffer.
     *
     * @param data data bytes to encrypt
     * @return the encrypted data buffer
     */
    protected final byte[] rsaPadAndEncrypt(final byte[] data, final byte[] e, final byte[] n)
    {
        final byte[] buf = new byte[n.length];
        buf[0] = 0;
        buf[1] = 2;
        byte[] zeroBuf = new byte[n.length - data.length - 3];
        fillRandom(zeroBuf);
        for (int i = 0; i < zeroBuf.length; i++)
        {
            if(zeroBuf[i]==0)
            {
                zeroBuf[i] = (byte)(randomBelow(255)+1);
            }
        }
        System.arraycopy(zeroBuf, 0, buf, 2,                 zeroBuf.length);
        buf[zeroBuf.length + 2] = 0;
        System.arraycopy(data, 0,     buf, zeroBuf.length + 3, data.length);
        byte[] resultBuffer = null;
        resultBuffer = rsaEncrypt(buf, e, n);
        return resultBuffer;
    }

    protected abstract byte[] rsaEncrypt(final byte[] sessionKey, final byte[] publicExponent, final byte[] modulus);
    protected abstract int checksum(final byte[] sessionKey, final int startValue);
    protected abstract int randomBelow(final int max);
    protected abstract void fillRandom(final byte[] membuf);
    protected abstract byte[] sha1Digest(final byte[] data);


}
