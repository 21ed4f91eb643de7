// STAND-IN TN5250 HOST (stubs/): a small working replacement for a 5250 host, not the real thing; see below.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN TN5250 HOST for tests and manual runs; it is not an IBM i and knows nothing but the
 * two screens below. No real 5250 host can be had here.
 *
 * Listens on 127.0.0.1 (port from the command line, default 2350): {@code java stubs/Tn5250Host.java 2350}.
 * Per connection: Telnet negotiation (DO TTYPE, SB TTYPE SEND, expects IBM-3179-2; DO NEW-ENVIRON,
 * SB NEW-ENVIRON SEND, reads DEVNAME; BINARY and EOR both ways), then 5250 records ending IAC EOR
 * (IAC doubled): a sign-on screen with labels and three input fields (User, Password non-display,
 * Program), and, for every Enter the client sends (cursor, AID, changed fields), an answer screen
 * computed from the values entered; Enter on the answer screen shows the sign-on screen again.
 */
public final class Tn5250Host implements Runnable {
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
	static final int BINARY = 0, TTYPE = 24, EOR_OPT = 25, NEW_ENVIRON = 39;
	static final Charset EBCDIC = Charset.forName("Cp037");

	private final ServerSocket server;
	/** What the last client told the host, for tests: terminal type, device name, last Enter's fields. */
	public volatile String terminalType;
	public volatile String deviceName;
	public volatile Map<String, String> lastFields;
	public volatile int records;

	public Tn5250Host(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		Tn5250Host host = new Tn5250Host(args.length > 0 ? Integer.parseInt(args[0]) : 2350);
		System.out.println("Stand-in TN5250 host on 127.0.0.1:" + host.getPort());
		host.run();
	}

	/** Starts serving on a daemon thread (in-process use by tests). */
	public Tn5250Host start() {
		Thread t = new Thread(this, "Tn5250Host");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> {
					try {
						serve(s);
					} catch (Exception e) {
						System.out.println("Tn5250Host: " + e);
					} finally {
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				}, "Tn5250Host-client");
				t.setDaemon(true);
				t.start();
			} catch (SocketException e) {
				return;
			} catch (IOException e) {
				System.out.println("Tn5250Host: " + e);
			}
		}
	}

	/** One Telnet event from the client: a command (WILL/WONT/DO/DONT option), a subnegotiation or a record. */
	static final class Event {
		final int command, option;
		final byte[] data;

		Event(int command, int option, byte[] data) {
			this.command = command;
			this.option = option;
			this.data = data;
		}
	}

	/** Splits the client's bytes into events; IAC IAC is one 0xFF; IAC EOR ends a record. */
	static void readEvents(InputStream in, BlockingQueue<Event> events) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) >= 0) {
				if (b != IAC) {
					record.write(b);
					continue;
				}
				int c = in.read();
				if (c == IAC) {
					record.write(IAC);
				} else if (c == EOR) {
					events.put(new Event(EOR, 0, record.toByteArray()));
					record.reset();
				} else if (c >= WILL && c <= DONT) {
					events.put(new Event(c, in.read(), null));
				} else if (c == SB) {
					int option = in.read();
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					while ((b = in.read()) >= 0) {
						if (b == IAC) {
							b = in.read();
							if (b != IAC) {
								break;
							}
						}
						sb.write(b);
					}
					events.put(new Event(SB, option, sb.toByteArray()));
				} else if (c < 0) {
					break;
				}
			}
		} catch (Exception e) {
		}
		events.offer(new Event(-1, 0, null));
	}

	/** The next record, or the client's answer (yes or no) to an option command; stash keeps events not yet asked for. */
	private static Event next(BlockingQueue<Event> events, List<Event> stash, int command, int option) throws Exception {
		int negative = command == WILL ? WONT : command == DO ? DONT : -2;
		for (int i = 0; ; i++) {
			Event e;
			if (i < stash.size()) {
				e = stash.get(i);
			} else {
				e = command == EOR ? events.take() : events.poll(10, TimeUnit.SECONDS); // a person types without a time limit
				if (e == null) {
					throw new IOException("timed out waiting for " + command + "/" + option);
				}
				if (e.command == -1) {
					throw new EOFException("client closed the connection");
				}
				stash.add(e);
			}
			if (e.command == EOR && e.data.length > 9 && e.data[9] == 0) {
				stash.remove(i--); // no-op record (the client's keep-alive)
			} else if ((e.command == command || e.command == negative) && (command == EOR || e.option == option)) {
				stash.remove(i);
				return e;
			}
		}
	}

	private void serve(Socket s) throws Exception {
		final InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		List<Event> stash = new ArrayList<Event>();
		Thread reader = new Thread(() -> readEvents(in, events), "Tn5250Host-reader");
		reader.setDaemon(true);
		reader.start();

		out.write(new byte[] {(byte) IAC, (byte) DO, TTYPE});
		out.flush();
		if (next(events, stash, WILL, TTYPE).command != WILL) {
			throw new IOException("client will not send its terminal type");
		}
		out.write(new byte[] {(byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC, (byte) SE});
		out.flush();
		Event type = next(events, stash, SB, TTYPE);
		terminalType = new String(type.data, 1, type.data.length - 1, "ISO-8859-1");
		if (!terminalType.startsWith("IBM-3179-2")) {
			out.write(("This stand-in host needs terminal type IBM-3179-2, not " + terminalType + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			return;
		}
		out.write(new byte[] {(byte) IAC, (byte) DO, NEW_ENVIRON});
		out.flush();
		if (next(events, stash, WILL, NEW_ENVIRON).command == WILL) {
			out.write(new byte[] {(byte) IAC, (byte) SB, NEW_ENVIRON, 1, (byte) IAC, (byte) SE});
			out.flush();
			deviceName = parseDeviceName(next(events, stash, SB, NEW_ENVIRON).data);
			System.out.println("Tn5250Host: device name " + deviceName);
		}
		out.write(new byte[] {(byte) IAC, (byte) DO, EOR_OPT, (byte) IAC, (byte) WILL, EOR_OPT,
				(byte) IAC, (byte) DO, BINARY, (byte) IAC, (byte) WILL, BINARY});
		out.flush();
		next(events, stash, WILL, EOR_OPT);
		next(events, stash, DO, EOR_OPT);
		next(events, stash, WILL, BINARY);
		next(events, stash, DO, BINARY);

		boolean signOn = true;
		send(out, signOnScreen());
		while (true) {
			byte[] input = next(events, stash, EOR, 0).data;
			records++;
			Map<String, String> fields = parseInput(input);
			lastFields = fields;
			if (signOn) {
				send(out, answerScreen(fields));
			} else {
				send(out, signOnScreen());
			}
			signOn = !signOn;
		}
	}

	/** NEW-ENVIRON IS: VAR (0) or USERVAR (3), "DEVNAME", VALUE (1), name (RFC 1572). */
	static String parseDeviceName(byte[] data) throws IOException {
		String text = new String(data, 1, data.length - 1, "ISO-8859-1");
		int i = Math.max(text.indexOf("\0DEVNAME\1"), text.indexOf("\3DEVNAME\1"));
		if (i < 0) {
			return null;
		}
		StringBuilder name = new StringBuilder();
		for (char c : text.substring(i + 9).toCharArray()) {
			if (c > 3) {
				name.append(c);
			}
		}
		return name.toString();
	}

	/**
	 * The client's input record: GDS header, cursor row, column, AID, then SBA row column data per
	 * changed field. Keys: "cursor", "aid" (hex), and "row,column" of each field.
	 */
	static Map<String, String> parseInput(byte[] r) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		int start = 6 + r[6];
		m.put("cursor", r[start] + "," + r[start + 1]);
		m.put("aid", Integer.toHexString(r[start + 2] & 0xFF));
		int i = start + 3;
		while (i + 2 < r.length && r[i] == 0x11) {
			int row = r[i + 1], col = r[i + 2];
			int j = i + 3;
			while (j < r.length && r[j] != 0x11) {
				j++;
			}
			m.put(row + "," + col, new String(r, i + 3, j - i - 3, EBCDIC));
			i = j;
		}
		return m;
	}

	/** Builds 5250 records: GDS header, commands and orders, EBCDIC text. */
	static final class Screen {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Screen() {
			bytes(0, 0, 0x12, 0xA0, 0, 0, 4, 0, 0, 3); // GDS header, opcode 3 Put/Get
			bytes(0x04, 0x40); // Clear Unit
			bytes(0x04, 0x11, 0x00, 0x18); // Write To Display, CC1 CC2
		}

		Screen bytes(int... v) {
			for (int x : v) {
				b.write(x);
			}
			return this;
		}

		Screen text(int row, int col, int attr, String s) {
			bytes(0x11, row, col, attr);
			b.write(s.getBytes(EBCDIC), 0, s.getBytes(EBCDIC).length);
			return bytes(0x20);
		}

		/** Input field: SF FFW(0x40,0x00) attribute length, then the ending attribute. */
		Screen field(int row, int col, int attr, int length) {
			bytes(0x11, row, col - 1, 0x1D, 0x40, 0x00, attr, length >> 8, length & 0xFF);
			return bytes(0x11, row, col + length, 0x20);
		}

		byte[] record(int cursorRow, int cursorCol) {
			bytes(0x13, cursorRow, cursorCol); // Insert Cursor
			bytes(0x04, 0x52, 0x00, 0x00); // Read MDT Fields
			byte[] r = b.toByteArray();
			r[0] = (byte) (r.length >> 8);
			r[1] = (byte) r.length;
			return r;
		}
	}

	static byte[] signOnScreen() {
		return new Screen()
				.text(1, 30, 0x22, "Sign On")
				.text(2, 20, 0x20, "Stand-in TN5250 host")
				.text(5, 10, 0x20, "User . . . . . . .")
				.field(5, 31, 0x24, 10)
				.text(6, 10, 0x20, "Password . . . . .")
				.field(6, 31, 0x27, 10)
				.text(7, 10, 0x20, "Program  . . . . .")
				.field(7, 31, 0x24, 20)
				.text(24, 2, 0x20, "Enter=Sign on")
				.record(5, 31);
	}

	static byte[] answerScreen(Map<String, String> f) {
		String user = f.getOrDefault("5,31", "").trim();
		String password = f.getOrDefault("6,31", "");
		String program = f.getOrDefault("7,31", "").trim();
		return new Screen()
				.text(1, 30, 0x22, "Answer")
				.text(3, 2, 0x20, "Hello " + user + ", you typed " + program + " (length " + program.length() + ")")
				.text(4, 2, 0x20, "Password of " + password.length() + " characters, cursor " + f.get("cursor") + ", AID " + f.get("aid"))
				.text(6, 2, 0x20, "Command ===>")
				.field(6, 16, 0x24, 30)
				.text(24, 2, 0x20, "Enter=Sign on screen")
				.record(6, 16);
	}

	/** Sends one record: IAC doubled, IAC EOR at the end. */
	static void send(OutputStream out, byte[] record) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte x : record) {
			b.write(x);
			if (x == (byte) IAC) {
				b.write(IAC);
			}
		}
		b.write(IAC);
		b.write(EOR);
		out.write(b.toByteArray());
		out.flush();
	}
}
