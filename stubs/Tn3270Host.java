/*
 * Stand-in TN3270 host (no real 3270 host can be had here): a small Telnet server on 127.0.0.1.
 * It negotiates TERMINAL-TYPE (expects IBM-3279-2-E), BINARY and END-OF-RECORD both ways, sends
 * an Erase/Write screen with protected labels and two unprotected input fields (Name, and a
 * non-display Password), reads the client's Read Modified answer (AID, cursor address, SBA and
 * field data) and answers with a screen computed from the values entered:
 * "Hello <name>, your password has <n> chars". PF3 ends the session.
 *
 * Start:  java stubs/Tn3270Host.java 2370
 * Point a TN3270 profile at it: host 127.0.0.1, port 2370.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Accepts Telnet clients on loopback, each on its own daemon thread, and runs one TN3270 dialogue
 * per client. The client must first agree to TERMINAL-TYPE and report a type starting with
 * IBM-3279-2-E; any other type gets a plain-text refusal and the connection ends. EOR and BINARY
 * must then be agreed in both directions before any record is sent. Each 3270 data stream travels
 * as a record that ends in IAC EOR, with IAC bytes doubled. screen builds the Erase/Write log-on
 * stream. serve splits each Read Modified answer at SBA orders and matches the decoded addresses
 * against NAME_FIELD and PASSWORD_FIELD. It stores the result in lastAnswer and then sends a new
 * screen. PF3 (AID F3) gets a Goodbye record, after which the connection closes.
 */
public final class Tn3270Host implements Runnable {
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25;
    static final Charset EBCDIC = Charset.forName("Cp037");
    static final int NAME_FIELD = 3 * 80 + 20;
    static final int PASSWORD_FIELD = 4 * 80 + 20;

    private final ServerSocket server;
    /** The last answer decoded, e.g. "AID 7D cursor 405 name=ALICE password=6 chars", for tests. */
    public volatile String lastAnswer;

    public Tn3270Host(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Tn3270Host start() {
        Thread t = new Thread(this, "Tn3270Host");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            new Connection(s).serve();
                        } catch (IOException e) {
                            System.out.println("Tn3270Host: " + e);
                        } finally {
                            try {
                                s.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- 3270 layer

    static final byte[] CODES = new byte[64];

    static {
        String hex = "40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F"
                + "6061E2E3E4E5E6E7E8E96A6B6C6D6E6FF0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F";
        for (int i = 0; i < 64; i++) {
            CODES[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /** Set Buffer Address, 12-bit coded. */
    static void sba(ByteArrayOutputStream o, int row, int col) {
        int a = row * 80 + col;
        o.write(0x11);
        o.write(CODES[(a >> 6) & 0x3F]);
        o.write(CODES[a & 0x3F]);
    }

    /** Set Buffer Address, 14-bit binary. */
    static void sba14(ByteArrayOutputStream o, int row, int col) {
        int a = row * 80 + col;
        o.write(0x11);
        o.write((a >> 8) & 0x3F);
        o.write(a & 0xFF);
    }

    static void sf(ByteArrayOutputStream o, int attr) {
        o.write(0x1D);
        o.write(attr);
    }

    static void text(ByteArrayOutputStream o, String s) {
        byte[] b = s.getBytes(EBCDIC);
        o.write(b, 0, b.length);
    }

    static int decodeAddress(int b1, int b2) {
        if ((b1 & 0xC0) == 0) {
            return ((b1 & 0x3F) << 8) | b2;
        }
        return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    /** The log-on screen (RA draws the rule under the title); a message goes on row 8 by a 14-bit SBA. */
    static byte[] screen(String message) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xF5);                 // Erase/Write
        o.write(0xC3);                 // WCC: reset, restore keyboard, reset MDT
        sba(o, 0, 0);
        sf(o, 0xE8);                   // protected, intensified
        text(o, "TN3270 TEST HOST");
        sba(o, 1, 0);
        sf(o, 0x60);
        o.write(0x3C);                 // RA '=' up to row 1 col 40
        int stop = 1 * 80 + 40;
        o.write(CODES[(stop >> 6) & 0x3F]);
        o.write(CODES[stop & 0x3F]);
        o.write(0x7E);                 // '=' in EBCDIC
        sba(o, 3, 2);
        sf(o, 0x60);                   // protected label
        text(o, "Name . . . :");
        sba(o, 3, 19);
        sf(o, 0x40);                   // unprotected
        o.write(0x13);                 // IC: cursor into the name field
        sba(o, 3, 40);
        sf(o, 0xF0);                   // autoskip
        sba(o, 4, 2);
        sf(o, 0x60);
        text(o, "Password . :");
        sba(o, 4, 19);
        sf(o, 0x4C);                   // unprotected, non-display
        sba(o, 4, 30);
        sf(o, 0xF0);
        sba(o, 6, 2);
        sf(o, 0x60);
        text(o, "Type your name and password, then press Enter. PF3 ends.");
        if (message != null) {
            sba14(o, 8, 2);
            sf(o, 0xE8);
            text(o, message);
        }
        return o.toByteArray();
    }

    // ---- Telnet layer

    private final class Connection {
        private final InputStream in;
        private final OutputStream out;

        Connection(Socket s) throws IOException {
            in = s.getInputStream();
            out = s.getOutputStream();
        }

        private void send(int... bytes) throws IOException {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) bytes[i];
            }
            out.write(b);
            out.flush();
        }

        /** Reads until the client has answered option opt with verb (e.g. WILL TTYPE); false on a refusal. */
        private boolean expect(int verb, int opt) throws IOException {
            while (true) {
                int b = read();
                if (b != IAC) {
                    continue;
                }
                int cmd = read();
                if (cmd == SB) {
                    skipSubnegotiation();
                    continue;
                }
                if (cmd >= WILL && cmd <= DONT) {
                    int o = read();
                    if (o == opt) {
                        if (cmd == verb) {
                            return true;
                        }
                        if (cmd == verb + 1) {
                            return false;   // WONT for WILL, DONT for DO
                        }
                    }
                }
            }
        }

        private void skipSubnegotiation() throws IOException {
            readSubnegotiation();
        }

        private byte[] readSubnegotiation() throws IOException {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            while (true) {
                int b = read();
                if (b == IAC) {
                    int c = read();
                    if (c == SE) {
                        return sb.toByteArray();
                    }
                    sb.write(c);
                } else {
                    sb.write(b);
                }
            }
        }

        private int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new IOException("client closed");
            }
            return b;
        }

        /** One record up to IAC EOR, IAC IAC collapsed, option commands skipped. */
        private byte[] readRecord() throws IOException {
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            while (true) {
                int b = read();
                if (b != IAC) {
                    rec.write(b);
                    continue;
                }
                int c = read();
                if (c == EOR) {
                    return rec.toByteArray();
                } else if (c == IAC) {
                    rec.write(IAC);
                } else if (c == SB) {
                    skipSubnegotiation();
                } else if (c >= WILL && c <= DONT) {
                    read();
                }
            }
        }

        private void sendRecord(byte[] rec) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte b : rec) {
                o.write(b);
                if (b == (byte) IAC) {
                    o.write(IAC);
                }
            }
            o.write(IAC);
            o.write(EOR);
            out.write(o.toByteArray());
            out.flush();
        }

        void serve() throws IOException {
            send(IAC, DO, TTYPE);
            if (!expect(WILL, TTYPE)) {
                throw new IOException("client refused TERMINAL-TYPE");
            }
            send(IAC, SB, TTYPE, 1, IAC, SE);
            String type;
            while (true) {
                int b = read();
                if (b == IAC && read() == SB) {
                    byte[] sb = readSubnegotiation();
                    if (sb.length > 1 && sb[0] == TTYPE && sb[1] == 0) {
                        type = new String(sb, 2, sb.length - 2, "US-ASCII");
                        break;
                    }
                }
            }
            System.out.println("Tn3270Host: terminal type " + type);
            if (!type.startsWith("IBM-3279-2-E")) {
                out.write(("This host needs IBM-3279-2-E, not " + type + "\r\n").getBytes("US-ASCII"));
                out.flush();
                return;
            }
            send(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
            if (!expect(WILL, OPT_EOR) || !expect(DO, OPT_EOR) || !expect(WILL, BINARY) || !expect(DO, BINARY)) {
                throw new IOException("client refused BINARY or EOR");
            }
            sendRecord(screen(null));
            while (true) {
                byte[] rec = readRecord();
                if (rec.length == 0) {
                    continue;
                }
                int aid = rec[0] & 0xFF;
                int cursor = rec.length >= 3 ? decodeAddress(rec[1] & 0xFF, rec[2] & 0xFF) : -1;
                String name = "";
                String password = "";
                int i = 3;
                while (i < rec.length) {
                    if (rec[i] == 0x11 && i + 2 < rec.length) {
                        int addr = decodeAddress(rec[i + 1] & 0xFF, rec[i + 2] & 0xFF);
                        int j = i + 3;
                        while (j < rec.length && rec[j] != 0x11) {
                            j++;
                        }
                        String value = new String(rec, i + 3, j - i - 3, EBCDIC).trim();
                        if (addr == NAME_FIELD) {
                            name = value;
                        } else if (addr == PASSWORD_FIELD) {
                            password = value;
                        }
                        i = j;
                    } else {
                        i++;
                    }
                }
                lastAnswer = "AID " + Integer.toHexString(aid).toUpperCase() + " cursor " + cursor
                        + " name=" + name + " password=" + password.length() + " chars";
                System.out.println("Tn3270Host: " + lastAnswer);
                if (aid == 0xF3) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.write(0xF5);
                    o.write(0xC3);
                    sba(o, 0, 0);
                    text(o, "Goodbye.");
                    sendRecord(o.toByteArray());
                    return;
                }
                String message = name.length() == 0 ? "Please type a name."
                        : "Hello " + name + ", your password has " + password.length() + " chars";
                sendRecord(screen(message));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2370;
        Tn3270Host host = new Tn3270Host(port);
        System.out.println("Tn3270Host listening on 127.0.0.1:" + host.getPort());
        host.run();
    }
}
