/*
 * Speaks SSH to a server over the session's transport. processData first gathers bytes into lines
 * until one starting with "SSH-" arrives, chooseVersion picks SSH-2 or SSH-1 from that line and
 * sshVersion, and later bytes go to processSsh2 or processSsh1. Each protocol keeps its own buffer
 * of partial packets and a state that advances one server message at a time, from key exchange
 * through login to a terminal. writeData and sendKeepAlive dispatch on the same protocol field, so
 * they do nothing until a version has been chosen. Outgoing packets go through synchronized
 * senders, so sequence numbers and cipher state advance in one order when several threads send.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * SSH connection: reads the server's version line, picks SSH-2 or SSH-1 by sshVersion (0 prefer
 * 2, 1 prefer 1, 2 only 2, 3 only 1) and runs that protocol over the session's socket.
 */
public final class SshConnection extends Session {

	/**
	 * Values above 2 act like 3, because chooseVersion's final else accepts only SSH-1.
	 */
	public int sshVersion;

	/**
	 * Sent as the maximum packet size when the SSH-2 session channel is opened; the SSH-1 path
	 * does not read it.
	 */
	public int maxPacket;

	/**
	 * 0 until the server's version line is read, then 2 or 1
	 */
	public int protocol = 0;

	/**
	 * Bytes of the version line read so far
	 */
	private StringBuffer versionLine = new StringBuffer();

	/**
	 * The String parameter named unused is not stored anywhere.
	 */
	public SshConnection(String host, int port, int rows, int columns, boolean keepAlive, int sshVersion,
			int maxPacket, String termString, String unused, ConnectionListener listener, ConnectionSettings transport) {
		super(host, port, rows, columns, keepAlive, termString, listener, transport);
		this.sshVersion = sshVersion;
		this.maxPacket = maxPacket;
	}

	public void onConnected() {
		// Reset on every new connection, so a reconnect starts by reading a fresh version line
		// instead of feeding bytes to the previous protocol.
		protocol = 0;
		versionLine.setLength(0);
	}

	public void processData(byte[] buffer, int offset, int length) throws IOException {
		if (protocol == 0) {
			int i = offset;
			int end = offset + length;
			// Stops as soon as chooseVersion sets protocol, so bytes after the version line in
			// this same buffer can be passed on as packet data.
			while (protocol == 0 && i < end) {
				int b = buffer[i++] & 255;
				// LF ends a line and CR is dropped, so both "SSH-2.0-x\r\n" and "SSH-2.0-x\n" give
				// the line "SSH-2.0-x".
				if (b != 10) {
					if (b != 13) versionLine.append((char) b);
					continue;
				}
				String line = versionLine.toString();
				versionLine.setLength(0);
				// Lines before the version line are ignored
				if (line.startsWith("SSH-")) chooseVersion(line);
			}
			// Protocol -1 (unsupported) discards everything, and with nothing left after the line
			// there is nothing to hand on.
			if (protocol <= 0 || i >= end) return;
			offset = i;
			length = end - i;
		}

		// Copies only the range after the version line, so the handlers get an array starting at
		// offset 0.
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		if (protocol == 2) {
			processSsh2(data);
		} else if (protocol == 1) {
			processSsh1(data);
		}
	}

	/**
	 * Picks the protocol from the server's version line and starts it
	 */
	private void chooseVersion(String line) throws IOException {
		// The search starts at index 4, past "SSH-", so the version is the text up to the next
		// dash: "SSH-1.99-server" gives "1.99", and a line with no further dash uses the whole
		// rest.
		int dash = line.indexOf('-', 4);
		String version = dash < 0 ? line.substring(4) : line.substring(4, dash);
		// "1.99" sets both flags, "2.0" only has2, and "1.5" only has1.
		boolean has2 = version.equals("2.0") || version.equals("1.99");
		boolean has1 = version.startsWith("1.");

		// For a "1.99" server, settings 0 and 2 choose 2 while 1 and 3 choose 1; for a "1.5"
		// server, setting 2 finds no match and protocol stays 0.
		if (sshVersion == 0) {
			protocol = has2 ? 2 : (has1 ? 1 : 0);
		} else if (sshVersion == 1) {
			protocol = has1 ? 1 : (has2 ? 2 : 0);
		} else if (sshVersion == 2) {
			protocol = has2 ? 2 : 0;
		} else {
			protocol = has1 ? 1 : 0;
		}

		if (protocol == 0) {
			// -1 makes processData drop all later input, and writeData and sendKeepAlive do
			// nothing.
			protocol = -1;
			reportMessage("Server protocol version not supported: " + line);
			return;
		}

		if (protocol == 2) {
			startSsh2(line);
		} else {
			startSsh1(line);
		}
	}

	public void writeData(byte[] bytes) throws IOException {
		if (protocol == 2) {
			writeDataSsh2(bytes);
		} else if (protocol == 1) {
			writeDataSsh1(bytes);
		}
	}

	public void sendKeepAlive() throws IOException {
		if (protocol == 2) {
			sendKeepAliveSsh2();
		} else if (protocol == 1) {
			sendKeepAliveSsh1();
		}
	}

	// ===================== SSH-2 =====================

	private Ssh2Transport ssh2;

	/**
	 * Incoming bytes not yet taken as whole packets
	 */
	private byte[] pending2 = new byte[0];

	/**
	 * One sequence number per direction, passed to packPacket and unpackPacket; both restart at 0
	 * in startSsh2.
	 */
	private long sendSequence = 0;
	private long receiveSequence = 0;
	/**
	 * Passed to unpackPacket and set only on the server's NEWKEYS, from which point incoming
	 * packets are read with the new keys.
	 */
	private boolean keysIn = false;

	private String username;

	/**
	 * Last userauth method sent: 1 publickey, 2 password, 3 keyboard-interactive
	 */
	private int authMethod = 0;

	/**
	 * The server's channel number from CHANNEL_OPEN_CONFIRMATION; it stays -1 until then.
	 */
	private int remoteChannel = -1;
	/**
	 * Set on confirmation, raised by WINDOW_ADJUST and lowered by writeDataSsh2.
	 */
	private long remoteWindow = 0;
	/**
	 * Received data bytes not yet given back to the server in a WINDOW_ADJUST.
	 */
	private int localWindowUsed = 0;
	private boolean channelOpen = false;
	/**
	 * Set by the first CHANNEL_SUCCESS, so a later CHANNEL_FAILURE is not reported as the shell
	 * failing to start.
	 */
	private boolean shellStarted = false;

	/**
	 * Initial receive window offered when opening the session channel; channelData returns credit
	 * once half of it is used.
	 */
	private static final int LOCAL_WINDOW = 32768;

	/**
	 * Resets all SSH-2 state, then sends the client version line and KEXINIT as packet 0; the
	 * server's KEXINIT then drives the rest through handlePacket2.
	 */
	private void startSsh2(String serverLine) throws IOException {
		ssh2 = new Ssh2Transport(listener);
		ssh2.serverVersion = serverLine;
		pending2 = new byte[0];
		sendSequence = 0;
		receiveSequence = 0;
		keysIn = false;
		transport.write("SSH-2.0-ExampleSSH\r\n".getBytes());
		sendPacket2(ssh2.createKexInit());
	}

	/**
	 * The sequence number is taken before the increment, so the first packet uses 0;
	 * synchronization keeps number and write order matched.
	 */
	private synchronized void sendPacket2(byte[] payload) throws IOException {
		byte[] packet = ssh2.packPacket(payload, sendSequence++);
		transport.write(packet);
	}

	/**
	 * Appends new bytes to the pending buffer and then takes out whole packets in order;
	 * unpackPacket returns the payload and the leftover bytes, or null while a packet is
	 * incomplete.
	 */
	private void processSsh2(byte[] data) throws IOException {
		byte[] all = new byte[pending2.length + data.length];
		System.arraycopy(pending2, 0, all, 0, pending2.length);
		System.arraycopy(data, 0, all, pending2.length, data.length);
		pending2 = all;

		Object[] result;
		while (ssh2 != null && (result = ssh2.unpackPacket(pending2, receiveSequence, keysIn)) != null) {
			// Incremented before handling, so the default case's UNIMPLEMENTED reply can use
			// receiveSequence - 1 as the number of the packet just read.
			receiveSequence++;
			pending2 = (byte[]) result[1];
			handlePacket2((byte[]) result[0]);
		}
	}

	/**
	 * Handles one SSH-2 payload by message type; login runs KEXINIT, KEXDH_REPLY, NEWKEYS,
	 * SERVICE_ACCEPT, userauth replies, USERAUTH_SUCCESS, then the channel confirmation that
	 * requests the pty and shell.
	 */
	private void handlePacket2(byte[] payload) throws IOException {
		SshPacketReader in = new SshPacketReader(payload);
		int type = in.readByte();
		SshPacketWriter out = new SshPacketWriter();
		String error;

		switch (type) {
		case 1: // DISCONNECT
			// Skips the reason code; the description string is reported as the failure.
			in.readInt();
			reportFailure(in.readString(), null, 0);
			break;
		case 2: // IGNORE
		case 3: // UNIMPLEMENTED
		case 4: // DEBUG
			break;
		case 20: // KEXINIT
			// negotiate returns an error message or null; on error the exchange stops here with no
			// reply.
			if ((error = ssh2.negotiate(in, payload)) != null) {
				reportMessage(error);
				break;
			}
			// KEXDH_INIT (30) carries the client's public value as an mpint.
			out.writeByte((byte) 30);
			out.writeMpint(ssh2.getPublicKey());
			sendPacket2(out.toByteArray());
			break;
		case 31: // KEXDH_REPLY
			if ((error = ssh2.readKexReply(in)) != null) {
				reportMessage(error);
				break;
			}
			// NEWKEYS (21) is sent before outgoing encryption starts, so it goes out under the old
			// state and every later packet under the new keys.
			sendPacket2(new byte[] {21});
			ssh2.startEncryption();
			break;
		case 21: // NEWKEYS
			ssh2.startDecryption();
			keysIn = true;
			// SERVICE_REQUEST (5) for ssh-userauth.
			out.writeByte((byte) 5);
			out.writeString("ssh-userauth");
			sendPacket2(out.toByteArray());
			break;
		case 6: // SERVICE_ACCEPT
			// A null username means the user cancelled, and nothing more is sent.
			username = listener.askUsername();
			if (username == null) {
				reportMessage("Login cancelled");
				break;
			}
			// sendPublicKeyAuth returns false when there is no usable key or it was already tried.
			if (!sendPublicKeyAuth()) {
				// "none" fails with the list of methods the server allows
				out.writeByte((byte) 50);
				out.writeString(username);
				out.writeString("ssh-connection");
				out.writeString("none");
				sendPacket2(out.toByteArray());
			}
			break;
		case 51: // USERAUTH_FAILURE
			// Password is chosen over keyboard-interactive when both appear in the list of allowed
			// methods.
			String methods = in.readString();
			if (methods.indexOf("password") >= 0) {
				sendPasswordAuth();
			} else if (methods.indexOf("keyboard-interactive") >= 0) {
				// The two empty strings are the language tag and the submethods.
				authMethod = 3;
				out.writeByte((byte) 50);
				out.writeString(username);
				out.writeString("ssh-connection");
				out.writeString("keyboard-interactive");
				out.writeString("");
				out.writeString("");
				sendPacket2(out.toByteArray());
			} else {
				reportMessage("Authentication failed (server allows: " + methods + ")");
			}
			break;
		case 53: // USERAUTH_BANNER
			break;
		case 60: // USERAUTH_INFO_REQUEST
			// Reads name, instruction, a skipped language tag, then count prompt and echo pairs.
			String name = in.readString();
			String instruction = in.readString();
			in.readString();
			int count = in.readInt();
			String[] prompts = new String[count];
			boolean[] echo = new boolean[count];
			for (int i = 0; i < count; i++) {
				prompts[i] = in.readString();
				echo[i] = in.readBoolean();
			}
			String[] answers = new String[0];
			// With zero prompts the listener is not asked, and an INFO_RESPONSE with count 0 is
			// sent.
			if (count > 0) {
				answers = listener.promptExtended(name, instruction, prompts, echo, false, false);
				if (answers == null) {
					reportMessage("Login cancelled");
					break;
				}
			}
			out.writeByte((byte) 61);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeBytes(utf8(answers[i]));
			}
			sendPacket2(out.toByteArray());
			break;
		case 52: // USERAUTH_SUCCESS
			// CHANNEL_OPEN (90) for a session with local channel 0, LOCAL_WINDOW as the initial
			// window and maxPacket as the maximum packet size.
			out.writeByte((byte) 90);
			out.writeString("session");
			out.writeInt(0);
			out.writeInt(LOCAL_WINDOW);
			out.writeInt(maxPacket);
			sendPacket2(out.toByteArray());
			break;
		case 80: // GLOBAL_REQUEST
			// Skips the request name; if a reply is wanted, REQUEST_FAILURE (82) is returned.
			in.readString();
			if (in.readBoolean()) {
				sendPacket2(new byte[] {82});
			}
			break;
		case 90: // CHANNEL_OPEN from the server
			// Refuses any channel the server opens: OPEN_FAILURE with the server's channel number,
			// reason 1, a description and an empty language tag.
			in.readString();
			out.writeByte((byte) 92);
			out.writeInt(in.readInt());
			out.writeInt(1);
			out.writeString("Refused");
			out.writeString("");
			sendPacket2(out.toByteArray());
			break;
		case 91: // CHANNEL_OPEN_CONFIRMATION
			// Skips the recipient channel, then stores the server's channel and its initial
			// window, read as unsigned 32 bits.
			in.readInt();
			remoteChannel = in.readInt();
			remoteWindow = in.readInt() & 0xffffffffL;
			channelOpen = true;
			out.writeByte((byte) 98);
			out.writeInt(remoteChannel);
			out.writeString("pty-req");
			// pty-req wants no reply; after the terminal type, columns, rows and zero pixel sizes,
			// the modes string holds only the end byte 0.
			out.writeBoolean(false);
			out.writeString(terminalType);
			out.writeInt(columns);
			out.writeInt(rows);
			out.writeInt(0);
			out.writeInt(0);
			out.writeBytes(new byte[] {0});
			sendPacket2(out.toByteArray());
			// The writer is reused for the shell request, which asks for a reply so
			// CHANNEL_SUCCESS or CHANNEL_FAILURE shows whether it started.
			out.reset();
			out.writeByte((byte) 98);
			out.writeInt(remoteChannel);
			out.writeString("shell");
			out.writeBoolean(true);
			sendPacket2(out.toByteArray());
			break;
		case 92: // CHANNEL_OPEN_FAILURE
			in.readInt();
			in.readInt();
			reportMessage("Unable to open session: " + in.readString());
			break;
		case 93: // CHANNEL_WINDOW_ADJUST
			in.readInt();
			// Adds the increment as unsigned: 0xFFFFFFFF, read as the int -1, adds 4294967295.
			remoteWindow += in.readInt() & 0xffffffffL;
			break;
		case 94: // CHANNEL_DATA
			in.readInt();
			channelData(in.readBytes());
			break;
		case 95: // CHANNEL_EXTENDED_DATA
			// Skips the channel number and data type code, so stderr is shown like stdout.
			in.readInt();
			in.readInt();
			channelData(in.readBytes());
			break;
		case 96: // CHANNEL_EOF
			break;
		case 97: // CHANNEL_CLOSE
			// Replies with CLOSE only once, then reports that the session ended.
			if (channelOpen) {
				channelOpen = false;
				out.writeByte((byte) 97);
				out.writeInt(remoteChannel);
				sendPacket2(out.toByteArray());
			}
			reportFailure("Connection closed", null, 0);
			break;
		case 98: // CHANNEL_REQUEST (exit-status, keep-alives)
			in.readInt();
			in.readString();
			// When a reply is wanted, CHANNEL_FAILURE (100) is sent whatever the request was.
			if (in.readBoolean()) {
				out.writeByte((byte) 100);
				out.writeInt(remoteChannel);
				sendPacket2(out.toByteArray());
			}
			break;
		case 99: // CHANNEL_SUCCESS
			shellStarted = true;
			break;
		case 100: // CHANNEL_FAILURE
			if (!shellStarted) {
				reportMessage("Unable to start the shell");
			}
			break;
		default:
			// UNIMPLEMENTED (3) with the sequence number of the packet just received.
			out.writeByte((byte) 3);
			out.writeInt((int) (receiveSequence - 1));
			sendPacket2(out.toByteArray());
		}
	}

	/**
	 * Tells the listener once that data has started, passes the data on, and returns window credit
	 * in batches: with LOCAL_WINDOW 32768, one WINDOW_ADJUST goes out once 16384 or more bytes
	 * have accumulated.
	 */
	private void channelData(byte[] data) throws IOException {
		if (!dataStarted) {
			dataStarted = true;
			listener.setTerminalMode(0);
			listener.dataStarted();
		}
		listener.receiveData(data);

		localWindowUsed += data.length;
		if (localWindowUsed >= LOCAL_WINDOW / 2) {
			SshPacketWriter out = new SshPacketWriter();
			out.writeByte((byte) 93);
			out.writeInt(remoteChannel);
			out.writeInt(localWindowUsed);
			localWindowUsed = 0;
			sendPacket2(out.toByteArray());
		}
	}

	private boolean dataStarted = false;

	/**
	 * Falls back to the platform's default encoding if UTF-8 is not available.
	 */
	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return s.getBytes();
		}
	}

	/**
	 * A null password cancels; the request holds FALSE (no password change) followed by the
	 * password in UTF-8.
	 */
	private void sendPasswordAuth() throws IOException {
		String password = listener.askPassword(username);
		if (password == null) {
			reportMessage("Login cancelled");
			return;
		}
		authMethod = 2;
		SshPacketWriter out = new SshPacketWriter();
		out.writeByte((byte) 50);
		out.writeString(username);
		out.writeString("ssh-connection");
		out.writeString("password");
		out.writeBoolean(false);
		out.writeBytes(utf8(password));
		sendPacket2(out.toByteArray());
	}

	/**
	 * Signs in with the PEM key of getPrivateKey() once. Returns false when there is no key or it was
	 * tried already.
	 */
	private boolean sendPublicKeyAuth() throws IOException {
		String pem = listener.getPrivateKey();
		// authMethod is 0 only before any method is sent, so a key is tried only as the first
		// method.
		if (authMethod != 0 || pem == null || pem.indexOf("-----BEGIN ") < 0) {
			return false;
		}
		authMethod = 1;

		Vector ints = readPemIntegers(pem);
		// A BEGIN RSA header selects the PKCS#1 RSA layout; any other key is read as DSA.
		boolean rsa = pem.indexOf("-----BEGIN RSA") >= 0;
		// Six integers are needed for the DSA layout (version, p, q, g, y, x); RSA reads only
		// indices 1 to 3.
		if (ints == null || ints.size() < 6) {
			return false;
		}
		String algorithm = rsa ? "ssh-rsa" : "ssh-dss";

		SshPacketWriter blob = new SshPacketWriter();
		blob.writeString(algorithm);
		RsaKeyParameters rsaPrivate = null;
		DsaPrivateKeyParameters dsaPrivate = null;
		if (rsa) {
			RsaKeyParameters rsaPublic = new RsaKeyParameters(false, (BigInteger) ints.elementAt(1), (BigInteger) ints.elementAt(2));
			rsaPrivate = new RsaKeyParameters(true, (BigInteger) ints.elementAt(1), (BigInteger) ints.elementAt(3));
			// The ssh-rsa blob holds e before n.
			blob.writeMpint(rsaPublic.exponent.toByteArray());
			blob.writeMpint(rsaPublic.modulus.toByteArray());
		} else {
			DsaParameters params = new DsaParameters((BigInteger) ints.elementAt(1), (BigInteger) ints.elementAt(2), (BigInteger) ints.elementAt(3));
			DsaPublicKeyParameters dsaPublic = new DsaPublicKeyParameters((BigInteger) ints.elementAt(4), params);
			dsaPrivate = new DsaPrivateKeyParameters((BigInteger) ints.elementAt(5), params);
			// The ssh-dss blob holds p, q, g, y in that order.
			blob.writeMpint(params.p.toByteArray());
			blob.writeMpint(params.q.toByteArray());
			blob.writeMpint(params.g.toByteArray());
			blob.writeMpint(dsaPublic.y.toByteArray());
		}
		byte[] publicBlob = blob.toByteArray();

		SshPacketWriter request = new SshPacketWriter();
		request.writeByte((byte) 50);
		request.writeString(username);
		request.writeString("ssh-connection");
		request.writeString("publickey");
		// TRUE marks a request that carries a signature.
		request.writeBoolean(true);
		request.writeString(algorithm);
		request.writeBytes(publicBlob);

		SshPacketWriter signed = new SshPacketWriter();
		// The signed data is the exchange hash as a length-prefixed string, followed by the
		// request's bytes so far.
		signed.writeBytes(ssh2.exchangeHash);
		signed.writeRaw(request.toByteArray());
		byte[] digest = ssh2.hash(signed.toByteArray());

		SshPacketWriter signature = new SshPacketWriter();
		signature.writeString(algorithm);
		if (rsa) {
			// The signature length is the modulus size in bytes: a 1024-bit modulus gives 128, and
			// the result is left-padded to it.
			int length = (rsaPrivate.modulus.bitLength() + 7) / 8;
			BigInteger m = new BigInteger(1, Ssh2Transport.pkcs1Block(digest, length));
			signature.writeBytes(unsigned(m.modPow(rsaPrivate.exponent, rsaPrivate.modulus), length));
		} else {
			DsaParameters params = dsaPrivate.parameters;
			ParametersWithRandom randomSource = new ParametersWithRandom();
			randomSource.parameters = dsaPrivate;
			BigInteger k, r, s;
			do {
				// k comes from 40 random bytes reduced mod q; s is set to 0 when k is 0 so
				// modInverse never sees 0, and the loop retries until r and s are both nonzero.
				byte[] kBytes = new byte[40];
				randomSource.getRandom().fillBytes(kBytes);
				k = new BigInteger(1, kBytes).mod(params.q);
				r = params.g.modPow(k, params.p).mod(params.q);
				s = k.signum() == 0 ? BigInteger.ZERO : k.modInverse(params.q).multiply(
						new BigInteger(1, digest).add(dsaPrivate.x.multiply(r))).mod(params.q);
			} while (r.signum() == 0 || s.signum() == 0);
			// The ssh-dss signature is r and s, 20 bytes each, 40 in all.
			byte[] rs = new byte[40];
			System.arraycopy(unsigned(r, 20), 0, rs, 0, 20);
			System.arraycopy(unsigned(s, 20), 0, rs, 20, 20);
			signature.writeBytes(rs);
		}

		// Appends the signature blob as a string after the public key, which completes the
		// request.
		request.writeBytes(signature.toByteArray());
		sendPacket2(request.toByteArray());
		return true;
	}

	/**
	 * Big-endian magnitude in exactly length bytes
	 */
	private static byte[] unsigned(BigInteger v, int length) {
		// toByteArray may be one byte longer for a sign byte, or shorter: for length 20, a 21-byte
		// value loses its first byte and a 19-byte value gets one leading zero.
		byte[] b = v.toByteArray();
		byte[] out = new byte[length];
		if (b.length > length) {
			System.arraycopy(b, b.length - length, out, 0, length);
		} else {
			System.arraycopy(b, 0, out, length - b.length, b.length);
		}
		return out;
	}

	/**
	 * The INTEGERs of the DER SEQUENCE inside a PEM private key (PKCS#1 RSA: version, n, e, d,
	 * ...; OpenSSL DSA: version, p, q, g, y, x), or null.
	 */
	public static Vector readPemIntegers(String pem) {
		try {
			int start = pem.indexOf("-----BEGIN ");
			// Finds the "-----" that closes the BEGIN marker, then the end of that line, where the
			// body starts.
			start = pem.indexOf('\n', pem.indexOf("-----", start + 11));
			int end = pem.indexOf("-----END ", start);
			String body = pem.substring(start + 1, end);
			// header lines such as Proc-Type hold a ':'
			while (body.indexOf(':') >= 0) {
				// Drops text up to the end of the line holding a ':', repeated until none remains,
				// so every header line goes.
				body = body.substring(body.indexOf('\n', body.indexOf(':')) + 1);
			}
			java.io.ByteArrayOutputStream der = new java.io.ByteArrayOutputStream();
			new Base64Codec().decode(body, der);
			byte[] d = der.toByteArray();

			Vector ints = new Vector();
			int[] pos = {0};
			// The DER must open with a SEQUENCE tag 0x30; its length is skipped, then INTEGER tags
			// 0x02 are collected until another tag or the end.
			if (d[pos[0]++] != 0x30) return null;
			readDerLength(d, pos);
			while (pos[0] < d.length && d[pos[0]] == 0x02) {
				pos[0]++;
				int len = readDerLength(d, pos);
				byte[] v = new byte[len];
				System.arraycopy(d, pos[0], v, 0, len);
				pos[0] += len;
				// BigInteger(byte[]) reads two's complement like DER, so a leading 0x00 keeps a
				// value positive.
				ints.addElement(new BigInteger(v));
			}
			return ints;
		} catch (Exception e) {
			Log.logObject(e);
			return null;
		}
	}

	/**
	 * A first byte below 128 is the length itself; otherwise its low 7 bits count the big-endian
	 * length bytes that follow, e.g. 0x82 0x01 0x0A gives 266.
	 */
	private static int readDerLength(byte[] d, int[] pos) {
		int len = d[pos[0]++] & 255;
		if (len > 127) {
			int n = len & 127;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (d[pos[0]++] & 255);
			}
		}
		return len;
	}

	private void writeDataSsh2(byte[] bytes) throws IOException {
		// Input before the channel is confirmed is dropped.
		if (!channelOpen) {
			return;
		}
		SshPacketWriter out = new SshPacketWriter();
		out.writeByte((byte) 94);
		out.writeInt(remoteChannel);
		out.writeBytes(bytes);
		// Lowered by the bytes sent; WINDOW_ADJUST raises it again.
		remoteWindow -= bytes.length;
		sendPacket2(out.toByteArray());
	}

	private void sendKeepAliveSsh2() throws IOException {
		if (ssh2 != null) {
			// IGNORE (2) with an empty data string, written as a zero length.
			sendPacket2(new byte[] {2, 0, 0, 0, 0});
		}
	}

	// ===================== SSH-1 =====================

	/**
	 * SSH-1.5 packets, session key and triple-DES
	 */
	private CipherSuite ssh1Transport;

	/**
	 * Server bytes not yet read as a whole packet
	 */
	private byte[] ssh1Buffer = new byte[0];

	/**
	 * 0 waits for the server key, 1 session key sent, 2 user sent, 3 password sent, 4 pty
	 * requested, 5 shell running
	 */
	private int ssh1State = 0;

	/**
	 * Set after the session key is accepted and reused for each password prompt.
	 */
	private String ssh1User;

	private boolean ssh1DataStarted = false;

	/**
	 * Called once the server's version line (without CR LF) has chosen SSH-1; sends the client's
	 * SSH-1 version line.
	 */
	private void startSsh1(String serverLine) throws IOException {
		// Resets SSH-1 state; handleSsh1 then waits in state 0 for the server's public key packet.
		ssh1Transport = new CipherSuite();
		ssh1Buffer = new byte[0];
		ssh1State = 0;
		ssh1DataStarted = false;
		transport.write("SSH-1.5-ExampleSSH\n".getBytes());
	}

	/**
	 * Bytes from the server after its version line.
	 */
	private void processSsh1(byte[] data) throws IOException {
		byte[] joined = new byte[ssh1Buffer.length + data.length];
		System.arraycopy(ssh1Buffer, 0, joined, 0, ssh1Buffer.length);
		System.arraycopy(data, 0, joined, ssh1Buffer.length, data.length);
		ssh1Buffer = joined;

		// Stops once the connection is gone, so buffered packets are not handled after a
		// disconnect.
		while (ssh1Buffer.length > 0 && isConnected()) {
			// decodePacket gives type, payload and leftover bytes, or null when no whole packet
			// has arrived yet.
			Object[] packet = ssh1Transport.decodePacket(ssh1Buffer);
			if (packet == null) return;
			ssh1Buffer = (byte[]) packet[2];
			handleSsh1(((Byte) packet[0]).byteValue() & 255, (byte[]) packet[1]);
		}
	}

	private void handleSsh1(int type, byte[] payload) throws IOException {
		SshPacketReader in = new SshPacketReader(payload, true);

		if (type == 1) {
			// SSH_MSG_DISCONNECT
			reportMessage(in.readString());
		} else if (type == 2 && ssh1State == 0) {
			// SSH_SMSG_PUBLIC_KEY: host key check, then the session key; packets after it are
			// encrypted both ways.
			String error = ssh1Transport.verifyHostKey(payload, listener);
			if (error != null) {
				reportMessage(error);
				return;
			}
			synchronized (this) {
				// authenticated is set only after the session key packet is encoded, inside the
				// same lock sendSsh1 uses, so no other packet is encoded between the two.
				transport.write(ssh1Transport.encodePacket(ssh1Transport.buildSessionKeyPacket(), (byte) 3));
				ssh1Transport.authenticated = true;
			}
			ssh1State = 1;
		} else if (type == 14 || type == 15) {
			// SSH_SMSG_SUCCESS, SSH_SMSG_FAILURE
			boolean success = type == 14;
			// State 1 is the reply to the session key.
			if (ssh1State == 1) {
				if (!success) {
					reportMessage("Session key refused");
					return;
				}
				ssh1User = listener.askUsername();
				if (ssh1User == null) {
					reportMessage("Login cancelled");
					return;
				}
				SshPacketWriter out = new SshPacketWriter(true);
				out.writeString(ssh1User);
				// SSH_CMSG_USER (4).
				sendSsh1(4, out.toByteArray());
				ssh1State = 2;
			} else if ((ssh1State == 2 || ssh1State == 3) && !success) {
				// The user needs a password; after a wrong one askPassword says so and asks again.
				String password = listener.askPassword(ssh1User);
				if (password == null) {
					reportMessage("Login cancelled");
					return;
				}
				SshPacketWriter out = new SshPacketWriter(true);
				out.writeString(password);
				// SSH_CMSG_AUTH_PASSWORD (9).
				sendSsh1(9, out.toByteArray());
				ssh1State = 3;
			} else if (ssh1State == 2 || ssh1State == 3) {
				// SSH_CMSG_REQUEST_PTY: terminal type, rows, columns, pixel size, no tty modes
				SshPacketWriter out = new SshPacketWriter(true);
				out.writeString(terminalType);
				out.writeInt(rows);
				out.writeInt(columns);
				out.writeInt(0);
				out.writeInt(0);
				out.writeByte((byte) 0);
				sendSsh1(10, out.toByteArray());
				ssh1State = 4;
			} else if (ssh1State == 4) {
				// SSH_CMSG_EXEC_SHELL, with or without a pty
				sendSsh1(12, new byte[0]);
				ssh1State = 5;
			}
		} else if (type == 17 || type == 18) {
			// SSH_SMSG_STDOUT_DATA, SSH_SMSG_STDERR_DATA
			byte[] text = in.readBytes();
			if (!ssh1DataStarted) {
				ssh1DataStarted = true;
				listener.setTerminalMode(0);
				listener.dataStarted();
			}
			listener.receiveData(text);
		} else if (type == 20) {
			// SSH_SMSG_EXITSTATUS: confirm; the server then closes the connection
			sendSsh1(33, new byte[0]);
		}
		// SSH_MSG_IGNORE, SSH_MSG_DEBUG and anything else are passed over
	}

	/**
	 * Encodes and writes one packet; the cipher state is shared by every thread that sends.
	 */
	private synchronized void sendSsh1(int type, byte[] payload) throws IOException {
		transport.write(ssh1Transport.encodePacket(payload, (byte) type));
	}

	/**
	 * Typed data to the server.
	 */
	private void writeDataSsh1(byte[] bytes) throws IOException {
		// Typed data is dropped until the shell runs in state 5.
		if (ssh1State != 5) return;
		SshPacketWriter out = new SshPacketWriter(true);
		out.writeBytes(bytes);
		// SSH_CMSG_STDIN_DATA
		sendSsh1(16, out.toByteArray());
	}

	private void sendKeepAliveSsh1() throws IOException {
		// Sent only from state 1 on, after the session key.
		if (ssh1State < 1) return;
		SshPacketWriter out = new SshPacketWriter(true);
		out.writeString("");
		// SSH_MSG_IGNORE
		sendSsh1(32, out.toByteArray());
	}

	// ===================== end of SSH-1 section =====================
}
