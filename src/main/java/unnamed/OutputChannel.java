package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class for writers that send bytes to a terminal item.
 */
public abstract class OutputChannel {
    public TerminalItem sink;
    
    /**
     * Shared by all channels. write() passes it as the last argument of writeWithTimeout.
     */
    public static long defaultTimeout = 1000;
    
    public OutputChannel(TerminalItem sink) {
        this.sink = sink;
    }
    
    public final void write(byte[] buf, int off, int len) {
        writeWithTimeout(buf, off, len, defaultTimeout);
    }
    
    public abstract void writeWithTimeout(byte[] buf, int off, int len, long timeout);

    /**
     * Sends one 5250 or 3270 record. The session writes bytes as they are: IAC is doubled here and
     * IAC EOR ends the record.
     */
    protected static void sendRecord(Session session, byte[] record) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < record.length; i++) {
            out.write(record[i]);
            if (record[i] == (byte) 0xFF) {
                out.write(0xFF);
            }
        }
        out.write(0xFF);
        out.write(0xEF);
        session.writeData(out.toByteArray());
    }
}
