/*
 * Holds one terminal connection's settings and converts them between three forms: a binary record
 * (writeTo and readFrom), a list kept in a ConnectionStore under storeName, and a text block of
 * key=value lines between begin and end markers. The static list helpers load the whole list, find
 * entries by exact, case-sensitive name, and write the whole list back. readFrom accepts records
 * that stop after any of several field groups, so the write and read order must match and new
 * fields belong at the end. parseConnections splits a text into named blocks, and parseSettings
 * fills one object from a block.
 */
package com.eldano.mobilessh;

import com.eldano.util.ConnectionStore;
import com.eldano.util.DelimitedTokenizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ConnectionInfo - store info about single connection
 */
public final class ConnectionInfo {
    /** Name of storage for connections */

    public static String storeName = "ConnectionSettings";
    /** Uniquely identifies this host */
    public String name;
    /** Save the hostname */
    public String hostname;
    /** Save the port */
    public int port;
    /** Save the protocol */
    public int protocol;
    /** Save the font size */
    public int fontSize;
    /** Rows */
    public int rows;
    /** Columns */
    public int columns;
    /** Scrollback */
    public int scrollback;
    /** Line Wrap */
    public boolean lineWrap;
    /** VT100 Cursor */
    public boolean vt100Cursor;
    /** Foreground colors */
    public int foreground;
    /** Background colors */
    public int background;
    /** Use a proxy */
    public boolean useProxy;
    /** Username */
    public String username;
    /** Password */
    public String password;
    /** Use crlf for bare linefeeds */
    public boolean crlf;
    /** Device name */
    public String deviceName;
    /** SSH-Version */
    public int sshVersion;
    /** Enable local input buffer on connect */
    public boolean localInputBuffer;
    /** local echo */
    public int localEcho;
    /** keep alive */
    public boolean keepAlive;
    /** ttype-string */
    public String ttypeString;

    /**
     * Written and read last, after ttypeString; it is not set by parseSettings.
     */
    public String privateKey;
    /** Terminal type */
    public int termType;
    /** Marker where settings begin / end */
    private static String beginMarker = "-----ELDANO MOBILE SSH BEGIN-----";
    /**
     * Both parsers search for these exact strings, and a block runs from the start of the begin
     * marker to the end of the end marker.
     */
    private static String endMarker = "-----ELDANO MOBILE SSH END-----";

    /** Default construted, just defaults the settings */
    public ConnectionInfo() {
        // These values remain whenever readFrom stops early on a new object or parseSettings finds
        // no matching key.
        termType = 0;
        name = "";
        hostname = "";
        port = 23;
        protocol = 0;
        fontSize = 1;
        rows = 25;
        columns = 80;
        scrollback = 40;
        lineWrap = true;
        vt100Cursor = false;
        foreground = 0xFFFFFF;
        background = 0x000000;
        useProxy = false;
        username = "";
        password = "";
        crlf = true;
        deviceName = "";
        sshVersion = 0;
        localInputBuffer = true;
        localEcho = 1;
        keepAlive = true;
        ttypeString = "vt100";
        privateKey = "";
    }

    /** Remove a connection from the store */
    public static boolean removeConnection(String name, ConnectionStore connectionStore) {
        // Returns true both when an entry is removed and when no name matches. It returns false
        // only when an exception is thrown, including the one raised on size() if the store
        // returns null.
        try {
            Vector connections = connectionStore.loadConnections(storeName);

            for (int i = 0; i < connections.size(); ++i) {
                ConnectionInfo ci = (ConnectionInfo) connections.elementAt(i);
                if (ci.name.equals(name)) {
                    connections.removeElementAt(i);

                    // Saves and returns at the first match, so at most one same-name entry is
                    // removed per call.
                    connectionStore.saveConnections(storeName, connections);

                    return true;
                }

            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void writeTo(DataOutput out) throws IOException {
        // An unset name is stored as the hostname, so a record read back has a name whenever it
        // has a hostname.
        out.writeUTF((name == null || name.length() == 0) ? hostname : name);
        out.writeUTF(hostname);
        out.writeInt(port);
        out.writeInt(protocol);
        out.writeInt(fontSize);
        out.writeInt(rows);
        out.writeInt(columns);
        out.writeInt(scrollback);
        out.writeBoolean(lineWrap);
        out.writeBoolean(vt100Cursor);
        out.writeInt(foreground);
        out.writeInt(background);
        out.writeBoolean(crlf);
        out.writeBoolean(useProxy);
        out.writeUTF(username);
        out.writeUTF(password);
        out.writeInt(termType);
        out.writeUTF(deviceName);
        out.writeInt(sshVersion);
        out.writeBoolean(localInputBuffer);
        out.writeInt(localEcho);
        out.writeBoolean(keepAlive);
        out.writeUTF(ttypeString);
        out.writeUTF(privateKey);
    }

    /**
     * Reads fields in writeTo's order. The fields up to background are required, and a short
     * record throws to the caller. After that, each group sits in its own try block, and a failure
     * returns, leaving the remaining fields as they were (the constructor defaults for a new
     * object).
     */
    public final void readFrom(DataInput in) throws IOException {
        name = in.readUTF();
        hostname = in.readUTF();
        port = in.readInt();
        protocol = in.readInt();
        fontSize = in.readInt();
        // Clamps stored values: for example, 0 rows reads as 1 and a scrollback of -5 reads as 0.
        rows = Math.max(1, in.readInt()); // at least one row and column
        columns = Math.max(1, in.readInt());
        scrollback = Math.max(0, in.readInt());
        lineWrap = in.readBoolean();
        vt100Cursor = in.readBoolean();
        foreground = in.readInt();
        background = in.readInt();
        try {
            crlf = in.readBoolean();
        } catch (Exception eof) {
            // Missing from the record, derive it from the protocol
            crlf = (protocol == 0) ? true : false;
        }
        // A failure partway through a group keeps the fields already read. For example, if
        // useProxy is read but username fails, useProxy is updated and username and password are
        // not.
        try {
            useProxy = in.readBoolean();
            username = in.readUTF();
            password = in.readUTF();
        } catch (Exception eof) {
            return;
        }

        try {
            termType = in.readInt();
            deviceName = in.readUTF();
        } catch (Exception eof) {
            return;
        }

        try {
            sshVersion = in.readInt();
            localInputBuffer = in.readBoolean();
        } catch (Exception eof) {
            return;
        }

        try {
            localEcho = in.readInt();
        } catch (Exception eof) {
            return;
        }

        try {
            keepAlive = in.readBoolean();
            ttypeString = in.readUTF();
            privateKey = in.readUTF();

        } catch (Exception eof) {
            return;
        }
    }

    /**
     * Returns the first entry whose name matches exactly, which is the object from the freshly
     * loaded list. It returns null for no match, a null list or any exception.
     */
    public static ConnectionInfo getConnection(String name, ConnectionStore connectionStore) {
        try {
            Vector connections;

            if ((connections = connectionStore.loadConnections(storeName)) != null) {
                for (int i = 0; i < connections.size(); ++i) {
                    ConnectionInfo ci = (ConnectionInfo) connections.elementAt(i);
                    if (ci.name.equals(name)) {
                        return ci;
                    }

                }
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exceptions from loading or saving reach the caller. False means a same-name entry exists and
     * overwriting was not allowed, and in that case nothing is saved.
     */
    public static boolean saveConnection(ConnectionInfo ci, boolean allowOverwrite, ConnectionStore connectionStore) throws Exception {
        // A failed load reaches the caller, so the saved list is not overwritten. A missing store
        // gives null and starts an empty list.
        Vector connections = connectionStore.loadConnections(storeName);

        if (connections == null) {
            connections = new Vector();

        }

        for (int i = 0; i < connections.size(); ++i) {
            ConnectionInfo curInfo = (ConnectionInfo) connections.elementAt(i);

            // does connection by this name already exist?
            if (curInfo.name.equals(ci.name)) {
                // if overwrite allowed, delete it, otherwise return
                if (allowOverwrite) {
                    // The decrement rechecks the element that shifted into slot i. For example,
                    // overwriting "b" in [a, b, b] removes index 1, then rechecks index 1 and
                    // removes the second "b" as well.
                    connections.removeElementAt(i--);
                } else // cant save, already exists, problem storing
                {
                    return false;
                }

            }
        }

        // The entry is appended, so a replaced connection moves to the end of the list.
        connections.addElement(ci);
        connectionStore.saveConnections(storeName, connections);
        return true;
    }

    /**
     * This maps each block's name, or its hostname when it has no name line, to the full block
     * text, including both markers. A later block with the same name replaces the earlier one.
     * Any exception ends parsing and returns the blocks collected so far.
     */
    public static Hashtable parseConnections(String source) {
        Hashtable theList = new Hashtable();

        try // catch potential indexoutofbounds, string not found, etc 
        {
            // Find the various markers
            int start = source.indexOf(beginMarker), end = source.indexOf(endMarker, start);
            // Replacing CR with LF keeps the length, so start and end stay valid. It also lets
            // CR-only and CRLF line endings match the "\n" searches.
            source = source.replace('\r', '\n');

            while (start >= 0 && end >= 0) {
                // Find the block's line starting "name=", or "hostname=" when it has none
                int nameStart = source.indexOf("\nname=", start), nameEnd = nameStart + 6;
                // A name line found past this block's end marker belongs to a later block, so the
                // search falls back to the hostname line. The offsets 6 and 10 are the lengths of
                // "\nname=" and "\nhostname=".
                if (nameStart == -1 || nameStart > end) {
                    nameStart = source.indexOf("\nhostname=", start);
                    nameEnd = nameStart + 10;
                }

                // A block with neither line inside its markers is skipped.
                if (nameStart != -1 && nameStart < end) {
                    // Grab the name
                    String name = source.substring(nameEnd, source.indexOf('\n', nameEnd));

                    // The key is the rest of the line, untrimmed. For example, "name=web" gives
                    // "web" and "name= web" gives " web". A missing newline after it makes
                    // substring throw, which ends parsing.
                    theList.put(name, source.substring(start, end + endMarker.length()));
                }

                // increment
                start = source.indexOf(beginMarker, end);
                end = source.indexOf(endMarker, start);
            }
        } catch (Exception e) {
        }

        return theList;
    }

    /**
     * Uses only the first begin marker and reads lines until one starts with the end marker. It
     * returns false if a marker or the hostname is missing. A number that fails to parse also
     * returns false, but info keeps the fields already assigned.
     */
    public static boolean parseSettings(ConnectionInfo info, String source) {
        String value, line;
        int pos, start, end;

        // Find the various markers
        start = source.indexOf(beginMarker);
        if (start == -1) {
            return false;
        }
        end = source.indexOf(endMarker);
        if (end == -1) {
            return false;
        }

        // Read line at a time, hashing out lines
        source = source.substring(start + beginMarker.length());

        DelimitedTokenizer tokenizer = new DelimitedTokenizer(source, "\r\n", false);
        Hashtable table = new Hashtable();

        while (((line = tokenizer.nextToken()) != null) && !line.startsWith(endMarker)) {
            // Lines without '=' are ignored.
            if ((pos = line.indexOf('=')) == -1) {
                continue;
            }

            // Splits at the first '=', lowercases and trims the key, and trims the value. For
            // example, " Port = 22" stores "port" -> "22". A repeated key keeps its last value.
            table.put(line.substring(0, pos).toLowerCase().trim(), line.substring(pos + 1).trim());
        }

        // Apply the hash table
        try {
            // Must have the hostname
            if ((value = (String) table.get("hostname")) == null) {
                // Returning here leaves info unchanged.
                return false;
            }
            info.hostname = value;

            if ((value = (String) table.get("name")) != null) {
                info.name = value;
            } else {
                info.name = info.hostname;
            }

            if ((value = (String) table.get("port")) != null) {
                info.port = Integer.parseInt(value);
            }
            // The check runs on the resulting value, so an out-of-range value that info already
            // held is corrected too. For example, "port=-1" gives 23.
            if (info.port < 0) {
                info.port = 23;
            }

            if ((value = (String) table.get("protocol")) != null) {
                info.protocol = Integer.parseInt(value);
            }
            // Only protocols 0 and 1 are kept; anything else becomes 0.
            if (info.protocol < 0 || info.protocol > 1) {
                info.protocol = 0;
            }

            if ((value = (String) table.get("fontsize")) != null) {
                info.fontSize = Integer.parseInt(value);
            }
            if (info.fontSize < 0) {
                info.fontSize = 1;
            }

            if ((value = (String) table.get("rows")) != null) {
                info.rows = Integer.parseInt(value);
            }
            if (info.rows < 0) {
                // Negative rows and columns become 0 here, unlike readFrom, which raises them to
                // at least 1.
                info.rows = 0;
            }

            if ((value = (String) table.get("columns")) != null) {
                info.columns = Integer.parseInt(value);
            }
            if (info.columns < 0) {
                info.columns = 0;
            }

            if ((value = (String) table.get("scrollback")) != null) {
                info.scrollback = Integer.parseInt(value);
            }
            if (info.scrollback < 0) {
                info.scrollback = 40;
            }

            if ((value = (String) table.get("linewrap")) != null) {
                // Only "true", in any letter case, gives true; any other text gives false.
                info.lineWrap = (value.toLowerCase().equals("true")) ? true : false;
            }

            if ((value = (String) table.get("vt100cursor")) != null) {
                info.vt100Cursor = (value.toLowerCase().equals("true")) ? true : false;
            }

            if ((value = (String) table.get("foreground")) != null) {
                // Colors are bare hex. "FF8000" gives 0xFF8000, while "0xFF8000" throws on the 'x'
                // and makes the method return false.
                info.foreground = Integer.parseInt(value, 16);
            }
            // Values above 24 bits fall back to white; the background check below falls back to
            // black.
            if (info.foreground < 0 || info.foreground > 0xFFFFFF) {
                info.foreground = 0xFFFFFF;
            }

            if ((value = (String) table.get("background")) != null) {
                info.background = Integer.parseInt(value, 16);
            }
            if (info.background < 0 || info.background > 0xFFFFFF) {
                info.background = 0;
            }

            if ((value = (String) table.get("crlf")) != null) {
                info.crlf = (value.toLowerCase().equals("true")) ? true : false;
            }

            if ((value = (String) table.get("termtype")) != null) {
                info.termType = Integer.parseInt(value);
            }

            if ((value = (String) table.get("devicename")) != null) {
                info.deviceName = value;
            }

            if ((value = (String) table.get("sshversion")) != null) {
                info.sshVersion = Integer.parseInt(value);
            }

            // The "libydefault" key controls localInputBuffer.
            if ((value = (String) table.get("libydefault")) != null) {
                info.localInputBuffer = (value.toLowerCase().equals("true")) ? true : false;
            }

            if ((value = (String) table.get("localecho")) != null) {
                info.localEcho = Integer.parseInt(value);
            }

            if ((value = (String) table.get("keepalive")) != null) {
                info.keepAlive = (value.toLowerCase().equals("true")) ? true : false;
            }

            // The key keeps its hyphen, and keys are matched only in lowercase.
            if ((value = (String) table.get("ttype-string")) != null) {
                info.ttypeString = value;
            }

            return true;
        } catch (Exception e) {
        }

        // Reached only after an exception, typically a NumberFormatException from one of the
        // numeric keys.
        return false;
    }
}
