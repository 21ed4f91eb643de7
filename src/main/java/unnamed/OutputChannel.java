package unnamed;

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
    
    public abstract void writeWithTimeout(byte[] buf, int off, int len, long count);
}
