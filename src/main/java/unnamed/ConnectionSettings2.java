package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Supports the modification of connection settings in a record store.
 * Encapsulates a connection setting and supports as needed the
 * loading and saving of values.
 */
public final class ConnectionSettings2 {

	/**
	 * Settings record store name.
	 */
	public static String storeName="ConnectionSettings";

	//record store attributes
	public int termType = 0;
	public String name = "";
	public String host = "";
	public int port = 23;
	public int protocol = 0;
	public int fontSize=1;
	public int rows = 25;
	public int columns = 80;
	public int scrollback = 40;
	public boolean lineWrap = true;
	public boolean vt100Cursor = false;
	public int foreground =16777215;
	public int background = 0;
	public boolean extended = false;
	public String login = "";
	public String password = "";
	public boolean crlf = true;
	public String deviceName = "";
	public int sshVersion = 0;
	public boolean localInputBuffer = true;
	public int localEcho = 1;
	public boolean keepAlive = true;
	public String termString = "vt100";
	public String privateKey = "";

	/**
	 * Markers delimiting a textual settings block.
	 */
	private static String beginMarker = "-----EXAMPLE MOBILE SSH BEGIN-----";
	private static String endMarker ="-----EXAMPLE MOBILE SSH END-----";

	//--------------
	// IO-related
	//--------------

	/**
	 * Removes connection attributes from the record store.
	 *
	 * @param name name of the connection attributes
	 * @return true if deleted
	 */
	public static boolean removeSettings(String name,RecordStoreUtil recordStore) {
		try {
			Vector v = recordStore.readAllRecords(storeName);
			for (int i = 0; i < v.size(); i++) {
				ConnectionSettings2 cs = (ConnectionSettings2) v.elementAt(i);
				// Removes only the first entry with that name and rewrites the store. Returns true
				// even when no name matched.
				if (cs.name.equals(name)) {
					v.removeElementAt(i);
					recordStore.saveObjects(storeName, v);
					break;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes connection attributes to byte stream so that data can be
	 * persisted later.
	 *
	 * @param dos data output stream
	 * @throws java.io.IOException if an exception occurs
	 */
	public final void write(DataOutput dos) throws IOException {
		// A null or empty name is stored as the host, so such an entry is later found under its
		// host.
		dos.writeUTF(
				(name == null || name.length() == 0) ? host
						: name);
		dos.writeUTF(host);
		dos.writeInt(port);
		dos.writeInt(protocol);
		dos.writeInt(fontSize);
		dos.writeInt(rows);
		dos.writeInt(columns);
		dos.writeInt(scrollback);
		dos.writeBoolean(lineWrap);
		dos.writeBoolean(vt100Cursor);
		dos.writeInt(foreground);
		dos.writeInt(background);
		dos.writeBoolean(crlf);
		dos.writeBoolean(extended);
		dos.writeUTF(login);
		dos.writeUTF(password);
		dos.writeInt(termType);
		dos.writeUTF(deviceName);
		dos.writeInt(sshVersion);
		dos.writeBoolean(localInputBuffer);
		dos.writeInt(localEcho);
		dos.writeBoolean(keepAlive);
		dos.writeUTF(termString);
		dos.writeUTF(privateKey);
	}

	/**
	 * Reads connection attributes from byte stream
	 *
	 * @param dis data input stream
	 * @throws java.io.IOException if an exception occurs
	 */
	public final void read(DataInput dis) throws IOException {
		// Fields must be read in exactly the order write emits them. New fields can only be
		// appended at the end of both methods.
		name = dis.readUTF();
		host = dis.readUTF();
		port = dis.readInt();
		protocol = dis.readInt();
		fontSize = dis.readInt();
		// Rows and columns are floored at 1 and scrollback at 0, but only on read. parseInto still
		// allows rows and columns of 0.
		rows = Math.max(1, dis.readInt());
		columns = Math.max(1, dis.readInt());
		scrollback = Math.max(0, dis.readInt());
		lineWrap = dis.readBoolean();
		vt100Cursor = dis.readBoolean();
		foreground = dis.readInt();
		background = dis.readInt();
		try {
			// In a record too short to hold this flag, crlf defaults to true only when protocol is
			// 0.
			crlf = dis.readBoolean();
		} catch (Exception e) {
			crlf = (protocol == 0);
		}
		// Each nested group is read only if the previous one succeeded. The first failing read
		// leaves that field and all later ones at their current values, while fields already read
		// in the same group stay assigned.
		try {
            extended = dis.readBoolean();
            login = dis.readUTF();
            password = dis.readUTF();

            try {
                termType = dis.readInt();
                deviceName = dis.readUTF();
                try {
                    sshVersion = dis.readInt();
                    localInputBuffer = dis.readBoolean();
                    try {
                    	localEcho = dis.readInt();
                        try {
                            keepAlive = dis.readBoolean();
                            termString = dis.readUTF();
                            privateKey = dis.readUTF();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
	}

	/**
	 * Loads a connection settings by human-friendly name. Not guaranteed to
	 * succeed. If fail, return null.
	 *
	 * @param name connection name
	 * @return connection suitable for reading from
	 */
	public static ConnectionSettings2 load(String name,RecordStoreUtil recordStore) {
		try {
			Vector v;
			// A null list, no match or any exception all give null.
			if ((v = recordStore.readAllRecords(storeName)) != null) {
				for (int i = 0; i < v.size(); i++) {
					ConnectionSettings2 cs = (ConnectionSettings2) v
							.elementAt(i);
					if (cs.name.equals(name)) {
						return cs;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Saves a connection settings to a record store.
	 *
	 * @param cs connection settings to save
	 * @return true if save succeeded
	 * @throws Exception if an exception occurs
	 */
	public static boolean save(ConnectionSettings2 cs,
			boolean allowReplace,RecordStoreUtil recordStore) throws Exception {
		// A failed load reaches the caller, so the saved list is not overwritten. A missing store
		// gives null and starts an empty list.
		Vector v = recordStore.readAllRecords(storeName);
		if (v == null) {
			v = new Vector();
		}
		for (int i = 0; i < v.size(); i++) {
			ConnectionSettings2 other = (ConnectionSettings2) v
					.elementAt(i);
			if (other.name.equals(cs.name)) {
				// Without allowReplace, the first name clash returns false and nothing is written.
				// With it, every old entry is removed and the new one appended at the end.
				if (!allowReplace) {
					return false;
				} else {
					v.removeElementAt(i--);
				}
			}
		}
		v.addElement(cs);
		recordStore.saveObjects(storeName, v);
		return true;
	}

	/**
	 * Parses a string to produce a hash table of strings.
	 *
	 * @param text input string
	 * @return hash table of strings
	 */
	public static Hashtable parseEntries(final String text) {
		Hashtable ht = new Hashtable();
		try {
			int from = text.indexOf(beginMarker);
			int to = text.indexOf(endMarker, from);
			// Replacing '\r' with '\n' keeps the length, so offsets found in text stay valid in s.
			String s = text.replace('\r', '\n');
			while (from >= 0 && to >= 0) {
				// The key runs from after the block's line starting "name=", or "hostname=" when it
				// has none, to the end of that line. The value is the whole block, both markers
				// included. Any exception stops parsing and keeps the entries found so far.
				int index = s.indexOf("\nname=", from);
				int start = index + 6;
				if (index == -1 || index > to) {
					index = s.indexOf("\nhostname=", from);
					start = index + 10;
				}
				if (index != -1 && index < to) {
					String key = s.substring(start,
							s.indexOf('\n', start));
					ht.put(key, s.substring(from, to
							+ endMarker.length()));
				}
				from = s.indexOf(beginMarker, to);
				to = s.indexOf(endMarker, from);
			}
		} catch (Exception e) {
		}
		return ht;
	}

	/**
	 * Parses a string to produce individual attributes.
	 *
	 * @param cs connection attribute to populate
	 * @param text string representation of connection settings
	 * @return true if attributes were parsed
	 */
	public static boolean parseInto(ConnectionSettings2 cs,final String text) {
		int from = text.indexOf(beginMarker);
		if (from == -1) {
			return false;
		}
		int to = text.indexOf(endMarker);
		if (to == -1) {
			return false;
		}
		// Lines are parsed from just after the begin marker until one starting with the end
		// marker. Keys are lowercased and trimmed, values trimmed, and a repeated key keeps its
		// last value.
		String s = text.substring(from + (beginMarker.length()));
		Tokenizer st = new Tokenizer(s, "\r\n", false);
		Hashtable entries = new Hashtable();
		String line = st.nextToken();
		while (line != null) {
			if (line.startsWith(endMarker)) {
				break;
			}
			int index = line.indexOf('=');
			if (index != -1) {
				String attribute = line.substring(0, index).toLowerCase();
				String value = line.substring(index + 1);
				entries.put(attribute.trim(), value.trim());
			}
			line = st.nextToken();
		}
		try {
			String update = (String) entries.get("hostname");
			// hostname is required. Without it the method returns false before cs is touched.
			if (update == null) {
				return  false;
			}
			cs.host = update;
			if ((update = (String) entries.get("name")) != null) {
				cs.name = update;
			} else {
				cs.name = cs.host;
			}
			// An absent key keeps the current value of cs. Values out of range are reset, for
			// example a negative port becomes 23 and a protocol outside 0..1 becomes 0.
			if ((update = (String) entries.get("port")) != null) {
				cs.port = Integer.parseInt(update);
			}
			if (cs.port < 0) {
				cs.port = 23;
			}
			if ((update = (String) entries.get("protocol")) != null) {
				cs.protocol = Integer.parseInt(update);
			}
			if (cs.protocol < 0 || cs.protocol > 1) {
				cs.protocol =  0;
			}
			if ((update = (String) entries.get("fontsize")) != null) {
				cs.fontSize = Integer.parseInt(update);
			}
			if (cs.fontSize < 0) {
				cs.fontSize = 1;
			}
			if ((update = (String) entries.get("rows")) != null) {
				cs.rows = Integer.parseInt(update);
			}
			if (cs.rows < 0) {
				cs.rows = 0;
			}
			if ((update = (String) entries.get("columns")) != null) {
				cs.columns = Integer.parseInt(update);
			}
			if (cs.columns < 0) {
				cs.columns = 0;
			}
			if ((update = (String) entries.get("scrollback")) != null) {
				cs.scrollback = Integer.parseInt(update);
			}
			if (cs.scrollback < 0) {
				cs.scrollback = 40;
			}
			if ((update = (String) entries.get("linewrap")) != null) {
				cs.lineWrap = update.toLowerCase().equals("true");
			}
			if ((update = (String) entries.get("vt100cursor")) != null) {
				cs.vt100Cursor = update.toLowerCase().equals("true");
			}
			if ((update = (String) entries.get("foreground")) != null) {
				// Colours are parsed as hex, for example "FFFFFF" gives 16777215. Values outside
				// 0..16777215 are reset.
				cs.foreground = Integer.parseInt(update, 16);
			}
			if (cs.foreground < 0 || cs.foreground > 16777215) {
				cs.foreground = 16777215;
			}
			if ((update = (String) entries.get("background")) != null) {
				cs.background = Integer.parseInt(update, 16);
			}
			if (cs.background < 0 || cs.background > 16777215) {
				cs.background = 0;
			}
			if ((update = (String) entries.get("crlf")) != null) {
				cs.crlf = update.toLowerCase().equals("true");
			}

			if ((update = (String) entries.get("termtype")) != null) {
				cs.termType = Integer.parseInt(update);
			}
			if ((update = (String) entries.get("devicename")) != null) {
				cs.deviceName = update;
			}
			if ((update = (String) entries.get("sshversion")) != null) {
				cs.sshVersion = Integer.parseInt(update);
			}
			if ((update = (String) entries.get("libydefault")) != null) {
				cs.localInputBuffer = update.toLowerCase().equals("true");
			}
			if ((update = (String) entries.get("localecho")) != null) {
				cs.localEcho = Integer.parseInt(update);
			}
			if ((update = (String) entries.get("keepalive")) != null) {
				cs.keepAlive = update.toLowerCase().equals("true");
			}
			if ((update = (String) entries.get("ttype-string")) != null) {
				cs.termString = update;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
