package unnamed;

import java.io.IOException;
import java.util.Vector;

/* *
 * Base class for network terminal sessions
 */
public abstract class Session implements Runnable {

	/* *
	 * Constants representing terminal types
	 */
	public static String termType3179 = "IBM-3179-2";
  public static String termType3279 = "IBM-3279-2-E";
  public static String termTypeVt100 = "vt100";
	
	public abstract void writeData(byte[] bytes) throws IOException;
  public abstract void sendKeepAlive() throws IOException;
	
	public abstract void processData(byte[] buffer, int offset, int length) throws IOException;
  public abstract void onConnected();
	
  /* *
   * Tracks all connected sessions
   */
  private static Vector activeSessions = new Vector();
  private static Thread keepAliveThread;
  
  /* *
   * Transport to use for data transmission
   */
  public ConnectionSettings transport;
  
	private boolean connecting = false;
	private long lastActivity = -1;
	
	public static boolean keepAliveSuspended = false;
	
  /* *
   * Implemented by classes to listen for status and error messages
   */
	public ConnectionListener listener;
	
  /* *
   * Session state
   */
	private byte state = 1;
  
	/* *
	 * Total bytes received on this connection 
	 */
	public long bytesReceived;
	
	
	/* *
	 * Parameterized constructor
	 */
	public Session(String host, int port, int rows, int columns, boolean keepAlive, String terminal, ConnectionListener listener, ConnectionSettings transport){
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.rows = rows; 
		keepAliveEnabled = keepAlive;
		this.columns = columns;
		this.terminalType = terminal;
    this.transport = transport;
	}
	
  /* *
   * The terminal type to use for the connection
   */
  public String terminalType = termTypeVt100;
	
  /* *
   * Number of rows on the terminal
   */
	public int rows = 24;
	
  /* *
   * Number of columns on the terminal
   */
  public int columns = 80;
	
  /* *
   * The host to connect to
   */
	public String host = "localhost";
  
  /* *
   * The port to connect to
   */
	public int port = 23;
  	
	/* *
	 * If false keep-alives won't be used 
	 */
  public boolean keepAliveEnabled = true;

	
  /* *
   * The thread the connection runs on
   */
  public Thread thread;
  
  /* *
   * Starts a connection
   */
	public final void start(){
		// Resetting to 1 makes run() call onConnected after the first successful open. Any other
		// starting state skips that call.
		this.state = 1;
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	/* *
	 * Reports an important message and closes the connection
	 */
	public final void reportMessage(String msg){
		reportFailure(msg, null, 1);
	}
	
  /* *
   * Set once the failure has been reported to the listener
   */
	private boolean closing = false;
	
  /**
   * Called when there is an error, closes the connection
   * @param msg The error message
   * @param ex The exception that occured - May be null
   * @param flags Bit 1 set if the msg should be shown as an important message
   */
	public void reportFailure(final String msg, final Exception ex, int flags) {
		boolean importantMessage = (flags & 1) != 0;
		
		// State 4 ends the run loop and 3 makes it open again. 3 is chosen only for an important
		// message while keep-alives are suspended.
		byte newState = 4;
		if (importantMessage && Session.keepAliveSuspended) {
			newState = 3;
		}
		
		closeWith(msg, ex, flags, newState);
		
	}
	
	private void closeWith(String msg, Exception ex, int flags, byte newState){
		// Only the first close of an attempt counts. A second call does nothing, such as the
		// "Connection Failed" check after a caught exception.
		if (!connecting) return;
		
		this.state = newState;
		
		connecting = false;
		
		// closing is never reset, so the listener hears at most one onError and the session leaves
		// activeSessions once. Later closes still change state and close the transport.
		if (!closing && this.state != 5){
			closing = true;
			Session.activeSessions.removeElement(this);
			
			boolean importantMessage = (flags & 1) != 0;
			
			if (importantMessage) listener.onError(msg, ex, true);
			else listener.onError(msg, ex, false);
		}
		
		try {
			// Runs on every counted close, reported or not. Close errors are ignored.
			this.transport.close();
		} catch (Exception e) {}
	}
	
	/* *
	 * The number of times the connection call has failed
	 */
	private int failCount = 0;
	
	/**
	 * Increases failCount, starting again from zero after the limit
	 *
	 */
	private void updateFailCount(){
		// After the first call resets it, the count cycles 0,1,2,3,4,5,0 and so on, advancing once
		// per keep-alive poll.
		if ((failCount < 5) && (! firstRun))
			failCount++;
		else {
			failCount = 0;
			firstRun = false;
		}
	}
	
	public final void sendBytes(byte[] data) {
		
		try {
			// Write errors are dropped here. A broken link shows up through the read loop in
			// run().
			transport.write(data);
		} catch (IOException ex) {
			
		}
	}
	
	public final boolean isConnected() {
		return transport.isOpen();
	}
	
	/* *
	 * Whether or not this is the first run
	 */
	private boolean firstRun = true;

  /* *
   * <b>Never</b> call directly, called internally from the thread 
   */
	public void run() {
		byte[] data;
		byte oldState;
		boolean isReconnect;
		
		bytesReceived = 0;
		// Stops after this attempt unless a failure sets the state to 3
		while (this.state != 4) {
			connecting = true;
			
			oldState = this.state;
			// oldState is taken before state is forced to 4. 3 marks a reconnect and 1 marks the
			// first connect, which fires onConnected.
			isReconnect = oldState == 3;
			
			this.state = 4;
			
						
			try{
        // Open connection
				transport.open(host, port, false);
			}catch (SecurityException se) {
			  closeWith(null, se, 0, (byte) 4);
			} catch (Exception ex) {
        closeWith(null, ex, 0, (byte) 4);
      }
		
			// Covers both an open that failed without throwing and a close already done by the
			// catches above. In the latter case closeWith ignores this call.
			if (!this.transport.isOpen() || !connecting) {
				closeWith("Connection Failed", null, 0, (byte) 4);
				continue;
			}
		
			//*** Connected Successfully
			
			
			if (isReconnect) {
				// Flags 3 counts as important, but the close that set state 3 also set closing, so
				// no message is sent. State 4 ends the loop.
				closeWith(null, null, 3, (byte) 4);
				continue;	
			}

			data = null;
			// Starts the idle clock at connect time, so the first keep-alive comes no sooner than
			// 54.8 s later.
			lastActivity = System.currentTimeMillis();
			
			if (!Session.activeSessions.contains(this)) Session.activeSessions.addElement(this);
			
			// One keep-alive thread serves all sessions. It exits once activeSessions is empty, so
			// the next connection starts a fresh one.
			if (Session.keepAliveThread == null || !Session.keepAliveThread.isAlive()) {
				Session.keepAliveThread = new Thread(new Runnable(){
					public final void run(){
						Vector activeSessions;
						
						while((activeSessions = Session.activeSessions).size() > 0) {
							// The size is read once per pass. If a session is removed meanwhile,
							// elementAt throws for the missing indexes and the empty catch skips
							// them.
							int numSessions = activeSessions.size();
							
							for (int i = 0; i < numSessions; i++){
								try {
									Session s = (Session) activeSessions.elementAt(i);
									
									if (s.keepAliveEnabled && !Session.keepAliveSuspended) {
										long idleTime = System.currentTimeMillis() - s.lastActivity;
										
										// Both the idle time and the time since the last
										// keep-alive must reach 54800 ms. An idle session thus
										// gets at most one keep-alive per 54.8 s, checked every
										// 400 ms.
										if (idleTime >= 54800){
											if ((System.currentTimeMillis() - s.lastKeepAlive) >= 54800) {
												try {
													s.sendKeepAlive();
													s.lastKeepAlive = System.currentTimeMillis();
												} catch (IOException iex) {
													closeSession(s, "Sending keep-alive failed", iex, 0, (byte) 4);
													// Returning stops the shared thread for every
													// session. It restarts only when some session
													// connects again.
													return;
												}
											}
										}
									}
									s.updateFailCount();
								} catch (Exception ex) {
								}
							}
							
							try {
								Thread.sleep(400);
							} catch (InterruptedException iex) {
							}
						}
					}
				});
			
				Session.keepAliveThread.start();
			}
			
			// onConnected runs only for a connect begun by start() (state 1), not after a
			// reconnect.
			if (oldState == 1) onConnected();
			while(connecting && this.transport.isOpen()) {
				try{
					data = this.transport.read();
					lastActivity = System.currentTimeMillis();
					// A null read means the peer closed. continue re-tests the loop condition,
					// which closeWith has made false.
					if (data == null) {
						closeWith("Socket closed", null, 0, (byte) 4);
						continue;
					}
					else bytesReceived += data.length;
				} catch (Exception ex) {                                      
					closeWith(null, ex, 0, (byte) 4);
					continue;
				}       

				if (data == null || data.length <= 0) continue;
				
				try{
				  processData(data, 0, data.length);
        }catch (IOException iex){
        	// An IOException after the session was already closed is not reported again.
        	if (!connecting) continue;
        	closeWith(null, iex, 0, (byte) 4);
        	continue;
        }catch (Exception ex) {
          closeWith("Unexpected exception", ex, 0, (byte) 4);
          continue;
        }
			}
		}
	}
	
	/**
	 * Time the last keep-alive was sent
	 */
	private long lastKeepAlive = 0;

	/* *
	 * Static access to session state
	 */
	public static Vector getActiveSessions() {
		return activeSessions;
	}
	
	public static long getLastActivity(Session session) {
		return session.lastActivity;
	}
	
	public static long getLastKeepAlive(Session session) {
		return session.lastKeepAlive;
	}
	
	public static void setLastKeepAlive(Session session, long time) {
		session.lastKeepAlive = time;
	}
	
	public static void closeSession(Session session, String msg, Exception ex, int flags, byte newState) {
		session.closeWith(msg, ex, flags, newState);
	}
	
	public static void advanceFailCount(Session session) {
		session.updateFailCount();
	}

}
