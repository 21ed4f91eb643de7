/*
 * STAND-IN SSH-1.5 HOST for tests and manual runs. No packaged server speaks SSH protocol 1 any
 * more, so this small host plays one on loopback. It is not a real or secure server.
 *
 *   java stubs/Ssh1Host.java [port=2201] [user=user] [password=password]
 *
 * What it does, as an SSH-1.5 server does: JDK RSA host key (1024 bits) and server key (768 bits),
 * SSH_SMSG_PUBLIC_KEY with an 8-byte cookie, the client's session key decrypted twice (RSA with
 * PKCS#1 type 2 padding, larger key outside), session id = MD5(host n | server n | cookie),
 * 3DES in SSH-1's inner-CBC form (DES-CBC encrypt k1, decrypt k2, encrypt k3, each with its own
 * chaining) with the JDK's DES, CRC-32 on every packet (checked), a password check (3 tries,
 * half a second's delay after a wrong one),
 * pty and shell requests. The shell is /bin/sh -i fed with the session's input through a small
 * line discipline (echo, CR to LF, backspace); its output goes back as SSH_SMSG_STDOUT_DATA
 * (LF as CR LF), and its exit status ends the session.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Ssh1Host implements Runnable {
	static final int MSG_DISCONNECT = 1, SMSG_PUBLIC_KEY = 2, CMSG_SESSION_KEY = 3, CMSG_USER = 4,
			CMSG_AUTH_PASSWORD = 9, CMSG_REQUEST_PTY = 10, CMSG_WINDOW_SIZE = 11, CMSG_EXEC_SHELL = 12,
			SMSG_SUCCESS = 14, SMSG_FAILURE = 15, CMSG_STDIN_DATA = 16, SMSG_STDOUT_DATA = 17,
			CMSG_EOF = 19, SMSG_EXITSTATUS = 20, CMSG_EXIT_CONFIRMATION = 33, MSG_IGNORE = 32, MSG_DEBUG = 36;

	private final ServerSocket server;
	private final String user, password;
	private final KeyPair hostKey, serverKey;
	private final SecureRandom random = new SecureRandom();
	private volatile boolean closed;

	/** Listens on 127.0.0.1:port (0 = any free port); call start() to accept. */
	public Ssh1Host(int port, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		hostKey = gen.generateKeyPair();
		gen.initialize(768);
		serverKey = gen.generateKeyPair();
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public Ssh1Host start() {
		Thread t = new Thread(this, "Ssh1Host-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException {
		closed = true;
		server.close();
	}

	public void run() {
		while (!closed) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> {
					try {
						new Connection(s).serve();
					} catch (Exception e) {
						log("connection ended: " + e);
					} finally {
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				}, "Ssh1Host-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!closed) log("accept: " + e);
			}
		}
	}

	static void log(String s) {
		System.err.println("[Ssh1Host] " + s);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2201;
		String u = args.length > 1 ? args[1] : "user";
		String p = args.length > 2 ? args[2] : "password";
		Ssh1Host h = new Ssh1Host(port, u, p);
		log("SSH-1.5 stand-in on 127.0.0.1:" + h.getPort() + " (user " + u + ")");
		h.run();
	}

	/** OpenSSH's ssh_crc32: CRC-32 table, start 0, no final inversion. */
	static int crc32(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			int c = (crc ^ b[i]) & 0xff;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
			crc = c ^ (crc >>> 8);
		}
		return crc;
	}

	/** Unsigned magnitude bytes, no sign byte. */
	static byte[] magnitude(BigInteger v) {
		byte[] b = v.toByteArray();
		return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** SSH-1.5 inner-CBC triple DES for one direction. */
	static final class TripleDes {
		final Cipher a, b, c;

		TripleDes(byte[] key, boolean encrypt) throws Exception {
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			int e = Cipher.ENCRYPT_MODE, d = Cipher.DECRYPT_MODE;
			a = des(key, encrypt ? 0 : 16, encrypt ? e : d, iv);
			b = des(key, 8, encrypt ? d : e, iv);
			c = des(key, encrypt ? 16 : 0, encrypt ? e : d, iv);
		}

		static Cipher des(byte[] key, int off, int mode, IvParameterSpec iv) throws Exception {
			Cipher x = Cipher.getInstance("DES/CBC/NoPadding");
			x.init(mode, new SecretKeySpec(key, off, 8, "DES"), iv);
			return x;
		}

		byte[] process(byte[] in) {
			return c.update(b.update(a.update(in)));
		}
	}

	final class Connection {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		TripleDes enc, dec;
		Process shell;
		final StringBuilder line = new StringBuilder();
		volatile boolean exitConfirmed;

		Connection(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		}

		void serve() throws Exception {
			out.write("SSH-1.5-Ssh1Host_stub\n".getBytes("ASCII"));
			out.flush();
			String clientVersion = readLine();
			log("client " + clientVersion);
			if (!clientVersion.startsWith("SSH-1.")) {
				disconnect("Protocol major versions differ.");
				return;
			}

			// SSH_SMSG_PUBLIC_KEY
			RSAPublicKey hostPub = (RSAPublicKey) hostKey.getPublic(), srvPub = (RSAPublicKey) serverKey.getPublic();
			byte[] cookie = new byte[8];
			random.nextBytes(cookie);
			Buf pk = new Buf();
			pk.raw(cookie);
			pk.u32(srvPub.getModulus().bitLength()).mpint(srvPub.getPublicExponent()).mpint(srvPub.getModulus());
			pk.u32(hostPub.getModulus().bitLength()).mpint(hostPub.getPublicExponent()).mpint(hostPub.getModulus());
			pk.u32(0).u32(1 << 3).u32(1 << 3); // flags; cipher 3DES; auth password
			send(SMSG_PUBLIC_KEY, pk.bytes());

			Packet p = read();
			if (p.type != CMSG_SESSION_KEY) throw new IOException("expected session key, got " + p.type);
			int cipher = p.u8();
			byte[] echoedCookie = p.raw(8);
			BigInteger encKey = p.mpint();
			p.u32();
			if (cipher != 3 || !Arrays.equals(cookie, echoedCookie)) {
				disconnect("Bad session key packet");
				return;
			}
			// Larger key outside: decrypt with the host key first, then the server key.
			byte[] inner = rsaDecrypt(encKey, (RSAPrivateKey) hostKey.getPrivate());
			byte[] sessionKey = rsaDecrypt(new BigInteger(1, inner), (RSAPrivateKey) serverKey.getPrivate());
			if (sessionKey.length != 32) throw new IOException("session key length " + sessionKey.length);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(magnitude(hostPub.getModulus()));
			md5.update(magnitude(srvPub.getModulus()));
			md5.update(cookie);
			byte[] sessionId = md5.digest();
			for (int i = 0; i < 16; i++) sessionKey[i] ^= sessionId[i];
			enc = new TripleDes(sessionKey, true);
			dec = new TripleDes(sessionKey, false);
			send(SMSG_SUCCESS, new byte[0]);

			// Authentication
			p = read();
			while (p.type == MSG_IGNORE || p.type == MSG_DEBUG) p = read();
			if (p.type != CMSG_USER) throw new IOException("expected user, got " + p.type);
			String name = p.string();
			send(SMSG_FAILURE, new byte[0]); // a password is needed
			int failures = 0;
			while (true) {
				p = read();
				if (p.type == MSG_IGNORE || p.type == MSG_DEBUG) continue;
				if (p.type == CMSG_AUTH_PASSWORD && name.equals(user) && p.string().equals(password)) break;
				if (p.type == CMSG_AUTH_PASSWORD) Thread.sleep(500); // failure delay, as sshd has
				if (p.type == CMSG_AUTH_PASSWORD && ++failures >= 3) {
					disconnect("Too many authentication failures for " + name);
					return;
				}
				send(SMSG_FAILURE, new byte[0]);
			}
			log("user " + name + " logged in");
			send(SMSG_SUCCESS, new byte[0]);

			// Preparatory phase, then the interactive session
			String term = "dumb";
			while (true) {
				p = read();
				if (p.type == CMSG_REQUEST_PTY) {
					term = p.string();
					log("pty " + term + " " + p.u32() + "x" + p.u32());
					send(SMSG_SUCCESS, new byte[0]);
				} else if (p.type == CMSG_EXEC_SHELL) {
					startShell(term);
					break;
				} else if (p.type == MSG_IGNORE || p.type == MSG_DEBUG || p.type == CMSG_WINDOW_SIZE) {
					continue;
				} else if (p.type == MSG_DISCONNECT) {
					return;
				} else {
					send(SMSG_FAILURE, new byte[0]);
				}
			}
			OutputStream stdin = shell.getOutputStream();
			try {
				while (!exitConfirmed) {
					p = read();
					if (p.type == CMSG_STDIN_DATA) {
						typed(p.bytes(), stdin);
					} else if (p.type == CMSG_EOF) {
						stdin.close();
					} else if (p.type == CMSG_EXIT_CONFIRMATION || p.type == MSG_DISCONNECT) {
						break;
					}
				}
			} finally {
				shell.destroy();
			}
		}

		/** Line discipline of a pty in cooked mode: echo, erase, CR as end of line, ^D on an empty line. */
		void typed(byte[] data, OutputStream stdin) throws IOException {
			ByteArrayOutputStream echo = new ByteArrayOutputStream();
			for (byte b : data) {
				int c = b & 0xff;
				if (c == '\r' || c == '\n') {
					echo.write('\r');
					echo.write('\n');
					// As a pty does, the echo goes out before the shell can read the line and answer.
					sendData(echo.toByteArray());
					echo.reset();
					line.append('\n');
					stdin.write(line.toString().getBytes("UTF-8"));
					stdin.flush();
					line.setLength(0);
				} else if (c == 8 || c == 127) {
					if (line.length() > 0) {
						line.setLength(line.length() - 1);
						echo.write(new byte[] {8, ' ', 8});
					}
				} else if (c == 4 && line.length() == 0) {
					stdin.close();
				} else {
					line.append((char) c);
					echo.write(c);
				}
			}
			if (echo.size() > 0) sendData(echo.toByteArray());
		}

		void startShell(String term) throws IOException {
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-i");
			pb.redirectErrorStream(true);
			pb.environment().put("TERM", term);
			pb.environment().put("PS1", "$ ");
			shell = pb.start();
			Thread t = new Thread(() -> {
				try {
					InputStream o = shell.getInputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = o.read(buf)) > 0) {
						ByteArrayOutputStream crlf = new ByteArrayOutputStream();
						for (int i = 0; i < n; i++) {
							if (buf[i] == '\n') crlf.write('\r');
							crlf.write(buf[i]);
						}
						sendData(crlf.toByteArray());
					}
					int status = shell.waitFor();
					send(SMSG_EXITSTATUS, new Buf().u32(status).bytes());
				} catch (Exception e) {
					log("shell output: " + e);
				}
			}, "Ssh1Host-shell");
			t.setDaemon(true);
			t.start();
		}

		void sendData(byte[] data) throws IOException {
			send(SMSG_STDOUT_DATA, new Buf().string(data).bytes());
		}

		void disconnect(String reason) throws IOException {
			send(MSG_DISCONNECT, new Buf().string(reason.getBytes("ASCII")).bytes());
			log("disconnect: " + reason);
		}

		/** RSA decryption with PKCS#1 v1.5 type 2 unpadding (the JDK's). */
		byte[] rsaDecrypt(BigInteger value, RSAPrivateKey key) throws Exception {
			int k = (key.getModulus().bitLength() + 7) / 8;
			byte[] m = magnitude(value);
			byte[] block = new byte[k];
			System.arraycopy(m, 0, block, k - m.length, m.length);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			return rsa.doFinal(block);
		}

		String readLine() throws IOException {
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0) throw new IOException("closed");
				if (c != '\r') sb.append((char) c);
			}
			return sb.toString();
		}

		synchronized void send(int type, byte[] data) throws IOException {
			int len = data.length + 5;
			int pad = 8 - len % 8;
			byte[] body = new byte[pad + len];
			if (enc != null) {
				byte[] rnd = new byte[pad];
				random.nextBytes(rnd);
				System.arraycopy(rnd, 0, body, 0, pad);
			}
			body[pad] = (byte) type;
			System.arraycopy(data, 0, body, pad + 1, data.length);
			int crc = crc32(body, 0, body.length - 4);
			for (int i = 0; i < 4; i++) body[body.length - 1 - i] = (byte) (crc >>> (8 * i));
			if (enc != null) body = enc.process(body);
			byte[] head = new Buf().u32(len).bytes();
			out.write(head);
			out.write(body);
			out.flush();
		}

		Packet read() throws IOException {
			int len = in.readInt();
			if (len < 5 || len > 262144) throw new IOException("bad packet length " + len);
			int pad = 8 - len % 8;
			byte[] body = new byte[pad + len];
			in.readFully(body);
			if (dec != null) body = dec.process(body);
			int crc = 0;
			for (int i = 0; i < 4; i++) crc = (crc << 8) | (body[body.length - 4 + i] & 0xff);
			if (crc != crc32(body, 0, body.length - 4)) {
				disconnect("Corrupted check bytes on input.");
				throw new IOException("CRC mismatch");
			}
			return new Packet(body[pad] & 0xff, Arrays.copyOfRange(body, pad + 1, body.length - 4));
		}
	}

	static final class Packet {
		final int type;
		final byte[] d;
		int pos;

		Packet(int type, byte[] d) {
			this.type = type;
			this.d = d;
		}

		int u8() {
			return d[pos++] & 0xff;
		}

		int u32() {
			int v = 0;
			for (int i = 0; i < 4; i++) v = (v << 8) | u8();
			return v;
		}

		byte[] raw(int n) {
			byte[] b = Arrays.copyOfRange(d, pos, pos + n);
			pos += n;
			return b;
		}

		byte[] bytes() {
			return raw(u32());
		}

		String string() {
			return new String(bytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}

		BigInteger mpint() {
			int bits = (u8() << 8) | u8();
			return new BigInteger(1, raw((bits + 7) / 8));
		}
	}

	static final class Buf {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Buf raw(byte[] x) {
			b.write(x, 0, x.length);
			return this;
		}

		Buf u32(int v) {
			return raw(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
		}

		Buf string(byte[] x) {
			return u32(x.length).raw(x);
		}

		Buf mpint(BigInteger v) {
			int bits = v.bitLength();
			b.write(bits >>> 8);
			b.write(bits);
			return raw(magnitude(v));
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}
}
