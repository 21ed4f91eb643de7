package com.eldano.mobilessh.session;

import com.eldano.mobilessh.ConnectionInfo;
import com.eldano.mobilessh.midp.gui.session.TerminalItem;
import com.eldano.net.ConnectionThread;
import com.eldano.net.SocketTransport;
import com.eldano.net.SshSession;
import com.eldano.net.TelnetThread;
import com.eldano.term.AbstractTerminal;
import com.eldano.term.EscapeParser;
import com.eldano.term.RawTerminal;
import com.eldano.term.VtTerminal;
import com.eldano.util.ConnectionStore;
import com.eldano.util.DebugLog;

import java.io.IOException;
import java.util.Vector;

public abstract class Session {
	private EscapeParser emulator;
	private VtTerminal vt100Terminal;
	private RawTerminal rawTerminal;
	public ConnectionThread connection;
	protected boolean promptPending = true;
	private SocketTransport socketFactory = null;
	private ConnectionStore recordStore;
	
	private boolean keepAlive = true;
	protected boolean paused = false;
	private static Vector pausedSessions;
	
	// Cache of sessions
	public static Vector sessionCache = new Vector();

	// Private host key result
	private int hostKeyResult;
	
	// Full info tuple for the server
	public ConnectionInfo info;

	// Create a session for a connection
	public Session(ConnectionInfo ci, SocketTransport st,
		ConnectionStore rs) {
		
		// Set up our data so it can be given out
		info = ci;
		socketFactory = st;
		recordStore = rs;

		// Build a list of paused sessions
		loadPausedSessions();
	}

    public void connect() {

		// Check connection type
		showStatus("Connecting...");
		if (info.protocol == 0) {

			// Build threads with parameters
			connection = new TelnetThread(info.hostname,
				info.port, info.rows, info.columns, info.keepAlive,
				info.localEcho, info.termType, info.ttypeString,
				info.deviceName, this, socketFactory);
		} else {
			connection = new SshSession(info.hostname,
				info.port, info.rows, info.columns, info.keepAlive,
				info.sshVersion, 4096, info.ttypeString, null, this,
				socketFactory);
		}

		// Start the connection
		connection.start();
	}

	// Show status to the user (or dismiss)
	public void showStatus(String s) {
	}

	// Things to do for this platform when resumed from suspended
	public void onResumed() {
	}

	// Clear the screen
	public void clearScreen() {
	}
	
	// Things to do when suspended
	protected void onSuspend() {
	}
	
	// Show the menu
	public void showMenu() {
	}

	// Reset the characters logged to the debug buffer
	public static void resetStatusBuffer() {
		DebugLog.log = new StringBuffer();
	}
	
	// Suspend or disconnect according to whether this parameter is 
	// true or false
	public final void suspendOrDisconnect(boolean suspend) {
		if (suspend) {
			onSuspend();
		} else {
			disconnect();
		}
	}
    
	// Disconnect the current connection
	public final void disconnect() {
		showStatus("Disconnecting...");
		connection.disconnect("Mobile SSH has disconnected from the " +
			"server");
    }

    private void loadPausedSessions() {
        // Load the paused sessions if there is no session cache
        if (sessionCache == null) {
            int loaded;

            // Try to load all the paused sessions
            try {
                pausedSessions = recordStore.loadConnections(
                    "PausedSessions");
                if (pausedSessions != null) {
                    for (loaded = 0; loaded < pausedSessions.size();
                            loaded++) {
                    }
                }
            } catch (IOException e) {
            }

            // Remove the paused sessions list (we no longer need it)
            pausedSessions = null;
        }
    }
    
	// Send input to the terminal or the connection
	public void sendInput(byte[] bytes, boolean newline, boolean enter) {
        sendBytes(bytes, newline);
	}

	// Send bytes to the terminal or the connection, with an optional newline
	public final void sendBytes(byte[] bytes, boolean newline) {
		byte[] outBytes;
		
		if (info.termType == 1) {
			if (bytes != null && bytes.length > 0)
				vt100Terminal.send(bytes);
			if (newline)
				vt100Terminal.send(new byte[]{0, (byte) 241});
		} else if (info.termType == 2) {
			if (bytes != null && bytes.length > 0)
				rawTerminal.send(bytes);
			if (newline)
				rawTerminal.send(new byte[]{0, '}'});
		} else if (info.termType == 0) {
			// Optionally echo the key bytes
			if (connection instanceof com.eldano.net.TelnetThread && 
					((com.eldano.net.TelnetThread)connection).echo) {
				emulator.process(bytes, 0, bytes.length, 0);
				if (newline) {
					if (info.crlf) {
						emulator.process(new byte[] {'\r', '\n'}, 0, 2, 0);
					} else {
						emulator.process(new byte[] {'\n'}, 0, 1, 0);
					}
				}
			}

			// Output bytes
			try {
				connection.send(bytes);
				if (newline) {
					if (info.crlf) {
		    		    if (info.protocol == 0) {
		    		    	outBytes = new byte[]{'\r', '\n'};
				        } else {
		    		    	outBytes = new byte[]{'\r'};
				        }
		    	    } else {
		    	    	outBytes = new byte[] {'\n'};
		    	    }
                	connection.send(outBytes);
			    }
			} catch (IOException e) {
			}
		}
	}

	// Handle arrow keys
	public final void sendArrowKey(char key) {
		if (vt100Terminal != null) {

			// Translate to the terminal's key code
			byte[] byteString = new byte[] {0, 'x'};
			switch (key) {
				case 'A':
				    byteString[1] = 3;
				    break;
				case 'B':
				    byteString[1] = 4;
				    break;
				case 'C':
				    byteString[1] = 6;
				    break;
				case 'D':
				    byteString[1] = 5;
				    break;
		    }
		    vt100Terminal.send(byteString);
		} else if (rawTerminal != null) {

			// Translate to the terminal's key code
			byte[] byteString = new byte[] {0, 'x'};
			switch (key) {
				case 'A':
				    byteString[1] = 3;
				    break;
				case 'B':
				    byteString[1] = 4;
				    break;
				case 'C':
				    byteString[1] = 6;
				    break;
				case 'D':
				    byteString[1] = 5;
				    break;
		    }
		    rawTerminal.send(byteString);
		} else if (emulator != null) {

			// Translate to an escape sequence
			byte[] byteString = new byte[3];
			byteString[0] = 27;
			byteString[1] = (emulator.appCursorKeys ? (byte) 'O' :
					(byte) '[');
			byteString[2] = (byte) key;
			sendBytes(byteString, false);
		}
	}

	// Host key verification
	public final boolean verifyHostKey(String fingerPrint, byte[] pkblob) {
		// Make the connection string
		String userHost = (info.hostname + ":" + info.port);

		// Attempt to read the database of known hosts
		Vector hostKeys;
		boolean keyMismatch = false;
		int hostIdx = -1;
		try {
			hostKeys = ConnectionStore.readRecords("SSHHostKeys");
		} catch (IOException e) {
			hostKeys = new Vector();
		}
		if (hostKeys != null) {
			boolean ok;
			int l, length;
			String storedKey;
			for (int i = 0; i < hostKeys.size(); i++) {
				byte[] record = (byte[])hostKeys.elementAt(i);
				length = (record[0] << 8) + (record[1] & 0xFF);
				storedKey = new String(record, 2, length);
				if (userHost.equals(storedKey)) {
					if (record.length - 2 - length == pkblob.length) {
						ok = true;
						for (int j = 0; j < pkblob.length; j++) {
							if (pkblob[j] != record[2 + length + j]) {
								ok = false;
								keyMismatch = true;
								break;
							}
						}
						if (ok) {
							return true;
						}
						hostIdx = i;
						break;
					}
					keyMismatch = true;
					hostIdx = i;
					break;
				}
			}
		} else {
			hostKeys = new Vector();
		}

		// Ask the user if they want to accept the key
		this.hostKeyResult = askHostKey(fingerPrint, keyMismatch);

		// Give up unless the key was accepted
		if (hostKeyResult != 0 &&
		    	hostKeyResult != 1) {
		    showStatus("Disconnecting...");
			return false;
		}

        // Store the key record when the answer was 1
        if (hostKeyResult == 1) {
		    try {
		        byte[] hostKeyRecord =
		    	    new byte[2 + userHost.length() + pkblob.length];
		        hostKeyRecord[0] = (byte) (userHost.length() >>> 8 & 0xff);
		        hostKeyRecord[1] = (byte) (userHost.length() >>> 0 & 0xff);
		        System.arraycopy(userHost.getBytes(), 0, hostKeyRecord, 2,
		    	    userHost.length());
		        System.arraycopy(pkblob, 0, hostKeyRecord,
		    	    2 + userHost.length(), pkblob.length);
		        if (hostIdx == -1) {
		    	    hostKeys.addElement(hostKeyRecord);
		        } else {
		    	    hostKeys.setElementAt(hostKeyRecord, hostIdx);
		        }
		        ConnectionStore.writeRecords("SSHHostKeys", hostKeys);
		    } catch (Exception e) {
		    }
		}
		return true;
	}

	// Show a Host Key dialog to accept or reject a key
	protected abstract int askHostKey(String fingerPrint, boolean keyMismatch);
	
	// Handle data from the connection
	public final void write(byte[] b) {
		AbstractTerminal terminal = null;
		if (info.termType == 0) {
			if (emulator == null) 
				return;
			terminal = emulator;
		} else if (info.termType == 1) {
			if (vt100Terminal == null)
				return;
			terminal = vt100Terminal;
		} else if (info.termType == 2) {
			if (rawTerminal == null)
				return;
			terminal = rawTerminal;
		} else {
			return;
		}
		terminal.write(b, 0, b.length);
	}

	// Things to do on disconnection for this platform
	public void onDisconnect(String message, Exception ex, boolean expected) {
		if (ex != null && message == null) {
			message = describeError(ex);
		}
		String title = message;
		if (isScreenActive() && !expected) {
			
			// Just print to the terminal
			byte[] disconnectBytes = ("\n*** Disconnected: " +
					message).getBytes();
			if (emulator != null) {
				emulator.write(disconnectBytes, 0, disconnectBytes.length);
			}
		} else {
			showDisconnected(title);
		}
	}

	// Convert an exception to a description
	protected abstract String describeError(Exception e);
	
	// Check if our terminal screen is visible
	protected abstract boolean isScreenActive();
	
	// Show a disconnection message
	protected abstract void showDisconnected(String title);
	
	// Get the name of this server connection
	public final String getServerName() {
		return info.privateKey;
	}

	// Reconnect to server
	public void reconnect() {
	}

	// Send newline
	public void sendNewline() {
	}

	// Send escape
	public void sendEscape() {
	}
	
	// Prompt for a password
	public final String askPassword(String username) {
		
		// Check if a username is stored without a password
		boolean emptyUsername = (info.username.length() > 0 &&
				info.password.length() == 0);

		// On the first attempt, return the stored password if there
		// is one
		if (info.username.length() > 0 && promptPending &&
				!emptyUsername) {
			promptPending = false;
			return info.password;
		}
		
		// Decide what specific prompt to use
		String criteria = (promptPending && (emptyUsername || 
				info.username.length() > 0) ? 
				"" : "Incorrect password. ");
		
		// Ask for a password
		String[] results = promptInputDetailed("Examplesoft Mobile SSH",
				criteria + "Please enter " + 	
				"password for user " + username, 
				new String[] {
					"Password: "
				}, new boolean[] {
					false
				}, true, info.username.length() > 0 && !emptyUsername);
		
		// No longer prompt from now on, and bail if we hit cancel
		promptPending = false;
		if (results == null) 
			return null;
		
		// Remember the credentials according to the answers
		if (results[results.length-1] != null) {
			info.username = username;
			info.password = results[0];
		} else if (emptyUsername) {
			info.username = username;
			info.password = "";
		} else {
			info.username = "";
			info.password = "";
		}

        // Save the connection record
        try 
        {
            ConnectionInfo.saveConnection(info, true, recordStore);
        } catch (Exception e) 
        {
        }
		
		// Return the entered password
		return results[0];		
	}
	
	// Prompt for a username if none is stored
	public final String askUsername() {

		// If we already have a username, return that
		if (info.username.length() > 0) {
			return info.username;
		}
		
		// Otherwise, ask for a username
		String[] results = promptInput("Examplesoft Mobile SSH",
				null, new String[] {"Username: "},
				new boolean[] {true});
		if (results == null) 
			return null;
			
		// Store the username in the connection info for future reference
		info.username = results[0];
		return info.username;
	}
	
	// Show a session if we're asking for input on another thread
	public abstract void showSession();
	
	// Create a new emulator or terminal if one wasn't
	// made before.
	public final void openTerminal(int termType) {
		if (termType == 2) {

			// Size the screen for this terminal type
			updateDisplay(80, 24, 0, termType);
			if (rawTerminal == null) {
				rawTerminal = new RawTerminal(getScreen(),
						connection);
			}
			vt100Terminal = null;
			emulator = null;
		} else if (termType == 1) {

			// Size the screen for this terminal type
			updateDisplay(80, 24, 0, termType);
			if (vt100Terminal == null) {
				vt100Terminal = new VtTerminal(getScreen(),
					connection);
			}
			rawTerminal = null;
			emulator = null;
		} else if (termType == 0) {

			// Update terminal height
			updateDisplay(info.columns, info.rows, info.scrollback,
					termType);
			vt100Terminal = null;
			rawTerminal = null;

			// Make an emulator, if we haven't already got one
			if (emulator != null) {
				return;
			}
			emulator = new EscapeParser(getScreen());			
		}
	}

	// Update the display settings for the terminal screen
	protected abstract void updateDisplay(int rows, int columns,
			int scrollback, int termType);
	
	// Return the screen to display
	protected abstract TerminalItem getScreen();
	
	// Prompt for input with no further information
	public final String[] promptInput(String title, String info, 
	        String[] fields, boolean[] passwordFields) {
		return promptInputDetailed(title, info, fields, passwordFields,
			false, false);
	}
	
	// Prompt for input with additional information
	protected abstract String[] promptInputDetailed(String title, String info,
	        String[] fields, boolean[] passwordFields, boolean addPrompt,
	        boolean defaultNo);

	public final boolean isKeepAlive() {
		return keepAlive;
	}
	
	public void setKeepAlive(boolean k) {
		keepAlive = k;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void setPaused(boolean p) {
		paused = p;
	}

	public final void sendKeyCode(byte cc, boolean ctrl, boolean meta) {
		// Map to a control code when ctrl is held, and skip keys
		// that have none
		if (ctrl) {
			cc = controlCode(cc);
			if (cc == (byte) 0xFF)
				return;
		}

		// Prefix an escape for meta
		byte[] buf = (meta) ? new byte[]{27, cc} : new byte[]{cc};
		this.sendBytes(buf, false);
	}

	private static byte controlCode(byte c) {
		if (c >= 0x40 && c <= 0x5f) {
			return (byte) (c - 0x40);
		} else if (c >= 0x60 && c <= 0x7f) {
			return (byte) (c - 0x60);
		} else {
			return (byte) 0xff;
		}
	}
}
