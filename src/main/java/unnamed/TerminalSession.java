/*
 * Connects a network connection to one of three terminal emulators. connect builds a
 * PrinterStreamFilter or an SshConnection from the config and starts it with this object as
 * listener, and setTerminalMode creates the writer for the chosen emulation (0 vt100Writer, 1
 * tn5250Writer, 2 tn3270Writer). receiveData feeds incoming bytes to that writer and drops them
 * while it is missing, while sendInput, sendKey and sendCursorKey turn user input into bytes for
 * the writer or the connection. Host-key checks and username and password prompts persist their
 * results through RecordStoreUtil and ConnectionSettings2, and subclasses supply the UI through
 * the abstract prompt, message and terminal methods.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class TerminalSession implements ConnectionListener {
	/**
	 * Null until connect runs; disconnect and sendInput use it without a null check.
	 */
	public Session connection;
	/**
	 * Cleared after the first password prompt so askPassword can tell a first attempt from a
	 * retry.
	 */
	public boolean firstPasswordPrompt = true;
	
	private ConnectionSettings transport = null;
	
	private RecordStoreUtil persistentStore;
	/**
	 * Last answer from promptHostKey, read only within acceptHostKey.
	 */
	private int hostKeyStatus;

	public boolean scrollMode = true;
	public boolean lineEditing = false;
	
	private static Vector cachedSessions;
	public static Vector pausedSessions = new Vector();
	
	public ConnectionSettings2 config;
	
	private EscapeSequenceProcessor vt100Writer;
	private ChannelWriter tn5250Writer;
	private ChannelStream tn3270Writer;
	
	public TerminalSession(
		ConnectionSettings2 config,
		ConnectionSettings transport,
		RecordStoreUtil recordStore) {
		this.config = config;
		this.transport = transport;
		this.persistentStore = recordStore;
		
		loadPausedSessions();
	}
	
	public void connect() {
		showStatus("Connecting...");
		
		// Protocol 0 selects PrinterStreamFilter, which is given the echo, terminal type and
		// device settings; every other value selects SshConnection, which is given the SSH version
		// instead.
		if (this.config.protocol == 0) {
			this.connection = new PrinterStreamFilter(this.config.host, this.config.port, this.config.rows, this.config.columns,
					this.config.keepAlive, this.config.localEcho, this.config.termType, this.config.termString, this.config.deviceName, this, this.transport);
		} else {
			this.connection = new SshConnection(this.config.host, this.config.port, this.config.rows, this.config.columns,
					this.config.keepAlive, this.config.sshVersion, 4096, this.config.termString, null, this, this.transport);
		}
		
		this.connection.start();
	}
	
	public void showStatus(String status) {
	}
	
	public void showMenu() {
	}
	
	public void confirmDisconnect() {
	}
	
	public void showInputBox() {
	}
	
	public static void resetLog() {
		Log.logBuffer = new StringBuffer();
	}
	
	public final void disconnectOrConfirm(boolean confirm) {
		if (confirm) {
			this.confirmDisconnect();
		} else {
			this.disconnect();
		}
	}
	
	/**
	 * Does not close the connection here; it passes a message to connection.reportMessage.
	 */
	public final void disconnect() {
		this.showStatus("Disconnecting...");
		this.connection.reportMessage("Mobile SSH has disconnected from the server");
	}
	
	private void loadPausedSessions() {
		if (pausedSessions != null) {
			return;
		}
		
		try {
			cachedSessions = this.persistentStore.readAllRecords ("PausedSessions");
			
			if (cachedSessions != null) {
				for (int i = 0; i < cachedSessions.size(); i++) {
				}
			}
		} catch (IOException ioe) {
		}
		
		cachedSessions = null;
		return;
	}
	
	public void sendData(byte[] data, boolean enter, boolean parse) {
		sendInput(data, enter);
	}
	
	/**
	 * termType 1 and 2 go to their channel writers and 0 to the connection. When enter is set, a
	 * trailer follows the data: a two-byte code for types 1 and 2, a line end for type 0.
	 */
	public final void sendInput(byte[] data, boolean enter) {
		// termType chooses the path; a value outside 0 to 2 sends nothing. tn5250Writer and
		// tn3270Writer are not null-checked here as they are in receiveData, so setTerminalMode
		// must have created them.
		if (config.termType == 1) {
			if (data != null && data.length > 0) {
				tn5250Writer.writeData(data);
			}
			
			if (enter) {
				tn5250Writer.writeData(new byte[] {0, (byte) 241});
			}
		} else if (config.termType == 2) {
			if (data != null && data.length > 0) {
				tn3270Writer.writeData(data);
			}
			
			if (enter) {
				tn3270Writer.writeData(new byte[] {0, (byte) 125});
			}
		} else if (config.termType == 0) {
			// Local echo applies only to the non-SSH connection with its echo flag on; data must
			// be non-null here since its length is read, and it is shown before being sent.
			if (connection instanceof PrinterStreamFilter && ((PrinterStreamFilter) connection).echo) {
				// echo the data locally
				vt100Writer.writeWithTimeout(data, 0, data.length, 0);
				
				if (enter) {
					if (config.crlf) {
						vt100Writer.writeWithTimeout(new byte[] {13, 10}, 0, 2, 0);
					} else {
						vt100Writer.writeWithTimeout(new byte[] {10}, 0, 1, 0);
					}
				}
			}
			
			try {
				connection.writeData(data);
				
				if (enter) {
					// Line endings: crlf with protocol 0 sends CR LF, crlf over SSH sends only CR,
					// and without crlf a lone LF is sent. The local echo above uses CR LF for crlf
					// whatever the protocol.
					byte[] bytes;
					if (config.crlf) {
						if (config.protocol != 0) {
							bytes = new byte[1];
							bytes[0] = 13;
						} else {
							bytes = new byte[2];
							bytes[0] = 13;
							bytes[1] = 10;
						}
					} else {
						bytes = new byte[1];
						bytes[0] = 10;
					}
					
					connection.writeData(bytes);
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * The first writer that exists decides, so the state setTerminalMode left determines the path.
	 * The block emulations send a two-byte pair starting with 0, and a letter other than A to D
	 * leaves 'x' in the second byte.
	 */
	public final void sendCursorKey(char c) {
		byte[] arrow;

		if (this.tn5250Writer != null) {
			arrow = new byte[] {0, 'x'};

			switch (c) {
				case 'A':
					arrow[1] = 3;
					break;
				case 'B':
					arrow[1] = 4;
					break;
				case 'C':
					arrow[1] = 6;
					break;
				case 'D':
					arrow[1] = 5;
					break;
			}

			this.tn5250Writer.writeData(arrow);
		} else if (this.tn3270Writer != null) {
			arrow = new byte[] {0, 'x'};

			switch (c) {
				case 'A':
					arrow[1] = 3;
					break;
				case 'B':
					arrow[1] = 4;
					break;
				case 'C':
					arrow[1] = 6;
					break;
				case 'D':
					arrow[1] = 5;
					break;
			}

			this.tn3270Writer.writeData(arrow);
		} else if (this.vt100Writer != null) {
			// Arrow keys become ESC, then 'O' in application cursor mode or '[' otherwise, then
			// the letter; 'A' in normal mode gives ESC [ A.
			arrow = new byte[3];
			arrow[0] = 27;
			arrow[1] = (byte) (this.vt100Writer.applicationCursorKeys ? 'O' : '[');
			arrow[2] = (byte) c;
			this.sendInput(arrow, false);
		}
	}
	
	/**
	 * Stored entries are byte arrays: a two-byte big-endian length, the host:port text, then the
	 * raw key.
	 */
	public final boolean acceptHostKey(String keyType, byte[] hostKey) {
		String hostPortString = config.host + ":" + config.port;
		boolean mismatch = false;

		Vector keys;
		try {
			keys = RecordStoreUtil.readRecords("SSHHostKeys");
		} catch (IOException e) {
			keys = new Vector();
		}

		int keyIndex = -1;
		
		if (keys != null) {
			for (int i = 0; i < keys.size(); i++) {
				byte[] host = (byte[]) keys.elementAt(i);
				int hostLength = (host[0] << 8) + (host[1] & 255);
				
				String storedHostPort = new String(host, 2, hostLength);
				if (hostPortString.equals(storedHostPort)) {
					// Only a stored key of the same length is compared byte by byte; an exact
					// match accepts at once without prompting.
					if ((host.length - 2 - hostLength) == hostKey.length) {
						boolean match = true;
						for (int j = 0; j < hostKey.length; j++) {
							if (hostKey[j] != host[2 + hostLength + j]) {
								match = false;
								mismatch = true;
								break;
							}
						}
						
						if (match) {
							return true;
						}
					}
					
					// Only the first record for this host:port is checked. keyIndex lets a stored
					// key replace it in place. A key of another length has changed as well.
					mismatch = true;
					keyIndex = i;
					break;
				}
			}
		} else {
			keys = new Vector();
		}
		
		// mismatch is true only when a record for this host:port exists and differs, so the prompt
		// can warn of a changed key; an unknown host is prompted with false.
		hostKeyStatus = promptHostKey(keyType, mismatch);
		
		// 0 and 1 accept the key, 1 also stores it
		if (hostKeyStatus != 0
			&& hostKeyStatus != 1) {
			showStatus("Disconnecting...");
			return false;
		}
		
		if (hostKeyStatus == 1) {
			try {
				// Builds the record in the layout read above; for "h:22" that is 2 length bytes, 4
				// text bytes, then the key.
				byte[] key = new byte[2 + hostPortString.length() + hostKey.length];
				key[0] = (byte) (hostPortString.length() >>> 8 & 255);
				key[1] = (byte) (hostPortString.length() >>> 0 & 255);
				System.arraycopy(hostPortString.getBytes(), 0, key, 2, hostPortString.length());
				System.arraycopy(hostKey, 0, key, 2 + hostPortString.length(), hostKey.length);
				
				if (keyIndex == -1) {
					keys.addElement(key);
				} else {
					keys.setElementAt(key, keyIndex);
				}
				
				// The whole vector is rewritten; if storing fails the error is ignored and the key
				// is still accepted for this session.
				RecordStoreUtil.writeRecords("SSHHostKeys", keys);
			} catch (Exception e) {
			}
		}
		
		return true;
	}
	
	/**
	 * Asks the user whether to accept a particular host key and returns the choice.
	 */
	public abstract int promptHostKey(String type, boolean changed);
	
	/**
	 * Bytes for an emulation whose writer does not exist yet are dropped.
	 */
	public final void receiveData(byte[] buf) {
		if (config.termType == 0) {
			if (vt100Writer != null) {
				this.vt100Writer.write(buf, 0, buf.length);
			}
		} else if (config.termType == 1) {
			if (tn5250Writer != null) {
				this.tn5250Writer.write(buf, 0, buf.length);
			}
		} else if (config.termType == 2) {
			if (tn3270Writer != null) {
				this.tn3270Writer.write(buf, 0, buf.length);
			}
		}
	}
	
	/**
	 * Report a failure, either on the terminal or through showMessage.
	 */
	public void onError(String description, Exception e, boolean important) {
		// A description passed in takes precedence over the one built from the exception.
		if (e != null && description == null) {
			description = describeException(e);
		}
		
		// While the session screen is active and important is false, the text goes on the
		// terminal. Otherwise it is shown as a message.
		if (isSessionActive() && important == false) {
			byte[] buf = new StringBuffer ().append ("\n*** Disconnected: ").append (description).toString ().getBytes();
			
			// Without a VT writer, as in the block emulations, the text is not shown.
			if (vt100Writer != null) {
				this.vt100Writer.write(buf, 0, buf.length);
			}
		} else {
			this.showMessage(description);
		}
	}
	
	public abstract String describeException(Exception e);
	
	public abstract boolean isSessionActive();
	
	public abstract void showMessage(String message);
	
	public final String getPrivateKey() {
		return this.config.privateKey;
	}
	
	public final String askPassword(String user) {
		// autoLogin means a login is stored but no password.
		boolean autoLogin = (config.login.length() > 0 &&
			config.password.length() == 0);

		String message;
		// A stored login with a stored password answers the first prompt without asking.
		if (config.login.length() > 0 && firstPasswordPrompt && !autoLogin) {
			firstPasswordPrompt = false;
			return config.password;
		} else {
			// Reaching here on the first prompt with a login stored means autoLogin, the only case
			// without the "Incorrect password. " prefix; a first prompt with no stored login still
			// gets it.
			message = ((firstPasswordPrompt && (autoLogin || config.login.length() > 0)) ?
				"" :
				"Incorrect password. ") + "Please enter password for user " + user;
		}

		// The save option is offered, and pre-selected when both a login and a password are
		// stored.
		String[] response = promptExtended("Examplesoft Mobile SSH",
			message,
			new String[] {"Password: "},
			new boolean[] {false}, true,
			(config.login.length() > 0 && !autoLogin));
		firstPasswordPrompt = false;
		
		if (response != null) 
		{
			// A non-null last entry stores the user and the typed password; otherwise the password
			// is cleared and the login is kept only for autoLogin.
			if (response[response.length - 1] != null)
			{
				config.login = user;
				config.password = response[0];
			} 
			else 
			{
				if (autoLogin) 
				{
					config.login = user;
					config.password = "";
				} 
				else 
				{
					config.login = "";
					config.password = "";
				}
			}
			
			try 
			{
				// Saved even when values were cleared, so clearing also persists; save errors are
				// ignored.
				ConnectionSettings2.save(config, true, persistentStore);
			} 
			catch (Exception e) 
			{
			}
			
			// The typed password is returned for this attempt whether or not it was saved.
			return response[0];
		}
		
		return null;
	}
	
	public final String askUsername() {
		// A stored login skips the prompt entirely.
		if (config.login.length() > 0) {
			return config.login;
		}

		String response[];
		if ((response = prompt("Examplesoft Mobile SSH", null, new String[] {
			"Username: "}, new boolean[] {true})) == null) {
			return null;
		}

		// Assigns and returns in one step, so later askPassword calls see the typed login; it is
		// not saved here.
		return config.login = response[0];
	}
	
	public final void setTerminalMode(int emulation) {
		Log.logObject("kim here");
		
		// The block emulations fix the screen at 80 by 24 with no scrollback, ignoring the config
		// size. An existing writer is reused and the other two are set to null, so sendCursorKey
		// and receiveData follow the new mode.
		if (emulation == 2) {
			configureTerminal(80, 24, 0, emulation);
			
			if (tn3270Writer == null)
				tn3270Writer = new ChannelStream(getTerminalItem(), connection);
			
			this.tn5250Writer = null;
			this.vt100Writer = null;
		} else if (emulation == 1) {
			configureTerminal(80, 24, 0, emulation);
			
			if (this.tn5250Writer == null)
				this.tn5250Writer = 
					new ChannelWriter(getTerminalItem(), connection);
			
			this.tn3270Writer = null;
			this.vt100Writer = null;
		} else if (emulation == 0) {
			configureTerminal(config.columns, config.rows, config.scrollback, emulation);
			this.tn5250Writer = null;
			this.tn3270Writer = null;
			
			// An existing VT writer is kept, so its state survives repeated calls.
			if (this.vt100Writer != null) {
				return;
			}
			
			this.vt100Writer = new EscapeSequenceProcessor (getTerminalItem());
		}
	}
	
	public abstract void configureTerminal(int columns, int rows, int scrollback, int emulation);
	
	public abstract TerminalItem getTerminalItem();
	
	public final String[] prompt(String title, String instructions, String[] labels, boolean[] visibilities) {
		return promptExtended(title, instructions, labels, visibilities, false, false);
	}
	
	public abstract String[] promptExtended(String title, String instructions, String[] labels, boolean[] visibilities, boolean offerSave, boolean saveSelected);
	
	public void setScrollMode(boolean flag) {
		this.scrollMode = flag;
	}
	
	public boolean isLineEditing() {
		return lineEditing;
	}
	
	public void setLineEditing(boolean lineEditing) {
		this.lineEditing = lineEditing;
	}
	
	public void showCtrlPrompt() {
	}
	
	public void showAltPrompt() {
	}
	
	public void showSpecialKeys() {
	}
	
	public void onPause() {
	}
	
	public final void sendKey(byte key, boolean ctrl, boolean alt) {
		byte[] singleKey;
		// A key with no control form makes toControlChar return -1, and the key is then not sent.
		if (ctrl) {
			key = toControlChar(key);
			if (key == -1) return;
		}

		if (alt) {
			//Alt+foo maps to ESC foo
			singleKey = new byte[2];
			singleKey[0] = '\u001b';
			singleKey[1] = key;
		} else {
			singleKey = new byte[1];
			singleKey[0] = key;
		}

		sendInput(singleKey, false);
	}
	
	/**
	 * Example: 'C' (67) and 'c' (99) both give 3, and '@' gives 0. Anything outside both ranges
	 * returns -1, which sendKey treats as no key.
	 */
	private static byte toControlChar(byte key) {
		if (key >= '@' && key <= '_') {
			return (byte) (key - 64);
		}
		
		return (key >= '`' && key <= 127) ? ((byte) (key - 96)) : ((byte) -1);
	}
	
	public abstract void dataStarted();
}
