/*
 * Persists typed settings in the one "Settings" record store, one record per key, each record
 * beginning with the key as a writeUTF string followed by the value in DataOutputStream form.
 * Lookups open the store lazily, scan the records and return a stream positioned just after the
 * matching key, from which getBoolean, getLong or getString read the value. Writes take a fully
 * built record and either replace the first record holding that key or append a new one. Failures
 * to open, read or parse are swallowed, so getters fall back to their defaults and setters do
 * nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Storage of generic application settings in J2ME RecordStores.
 */
public final class SettingsStore {
    /**
     * Handle used by every method; null means not yet opened or failed to open, and openStore
     * retries on the next access.
     */
    private static RecordStore recordStore;
    
    /**
     * Attempt to open the record store.
     */
    private static void openStore() {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("Settings", true);
            } catch (RecordStoreException ex) {
                recordStore = null;
            }
        }
    }
    
    /**
     * Get a record key with a certain name.
     */
    private static DataInputStream findRecord(String key) {
        // A record whose first field cannot be read as UTF is skipped by the inner catch rather
        // than ending the scan. writeRecord replaces a key rather than adding a second copy, so
        // the first match is the record for that key.
        openStore();
        if (recordStore != null) {
            try {
                RecordEnumeration records =
                    recordStore.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    int recordID = records.nextRecordId();
                    byte[] data = recordStore.getRecord(recordID);
                    DataInputStream input;
                    try {
                        input = new DataInputStream(
                            new ByteArrayInputStream(data));
                        if (input.readUTF().equals(key)) {
                            // The stream sits at the value, so the caller must read the type that
                            // was written; reading a long from an 8-byte-short boolean record runs
                            // out of data and the getter returns its default.
                            return input;
                        }
                    } catch (Exception ex) {
                    }
                }
            } catch (RecordStoreException ex) {
            }
        }
        
        return null;
    }
    
    /**
     * rec must already start with the key in writeUTF form, as the put methods build it; the key
     * argument is only used to find the record to replace.
     */
    private static void writeRecord(String key, byte rec[] ) {
        openStore();
        
        if (recordStore != null) {
            try {
                boolean found = false;
                
                RecordEnumeration records =
                    recordStore.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    int recordID = records.nextRecordId();
                    byte[] data = recordStore.getRecord(recordID);
                    DataInputStream in;
                    
                    try {
                        in = new DataInputStream(
                            new ByteArrayInputStream(data));
                        if (in.readUTF().equals(key)) {
                            // Overwrites in place, keeping the record id and one record per key.
                            recordStore.setRecord(recordID, rec, 0, rec.length);
                            found = true;
                            break;
                        }
                    } catch (Exception ex) {
                    }
                }
                
                if (!found) {
                    recordStore.addRecord(rec, 0, rec.length);
                }
            } catch (RecordStoreException ex) {
                return;
            }
        }
    }
    
    /**
     * Resets the record store.
     */
    public static void resetStore() {
        // Closing comes first because deleteRecordStore fails while the MIDlet still has the store
        // open.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        
        try {
            RecordStore.deleteRecordStore("Settings");
            // Reopened empty so later calls have a handle; if this fails the handle is null and
            // openStore tries again on the next access.
            recordStore = RecordStore.openRecordStore("Settings", true);
        } catch (RecordStoreException e) {
            recordStore = null;
        }
    }
    
    /**
     * Get a boolean value with a specified key.
     *
     */
    public static boolean getBoolean(String key, boolean backup) {
        DataInputStream input = findRecord(key);
        if (input != null) {
            try {
                // A missing key or a record too short for a boolean returns backup.
                return input.readBoolean();
            } catch (IOException ex) {
            }
        }
        return backup;
    }
    
    /**
     * Put a boolean value.
     */
    public static void putBoolean(String key, boolean value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeUTF(key);
            output.writeBoolean(value);
            output.close();
            // Example: key "paid" with true gives 2 length bytes, 4 key bytes and 1 value byte, 7
            // bytes in all.
            byte[] rec = bytes.toByteArray();
            writeRecord(key, rec);
        } catch (IOException ex) {
        }
    }
    
    /**
     * Get a long value with a specified key.
     */
    public static long getLong(String key, long backup) {
        DataInputStream input = findRecord(key);
        if (input != null) {
            try {
                return input.readLong();
            } catch (IOException ex) {
            }
        }
        return backup;
    }
    
    /**
     * Put a long value.
     */
    private static void putLong(String key, long value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeUTF(key);
            // A long adds 8 bytes after the key; for "expiry" the record is 2+6+8 = 16 bytes.
            output.writeLong(value);
            output.close();
            byte[] rec = bytes.toByteArray();
            writeRecord(key, rec);
        } catch (IOException ex) {
        }
    }
    
    /**
     * Get a String value with a specified key.
     */
    public static String getString(String key) {
        DataInputStream input = findRecord(key);
        if (input != null) {
            try {
                // Unlike the other getters there is no default: a missing or unreadable key gives
                // null.
                return input.readUTF();
            } catch (IOException ex) {
            }
        }
        return null;
    }
    
    /**
     * Get a Date value with a specified key.
     */
    public static Date getDate(String key) {
        // -1 marks a missing value; any stored time of zero or below also yields null.
        long time = getLong(key, -1);
        
        if (time > 0) {
            return new Date(time);
        }
        
        return null;
    }
    
    /**
     * Put a Date value.
     */
    public static void putDate(String key, Date value) {
        // value must not be null, since getTime is called on it.
        putLong(key, value.getTime());
    }
}
