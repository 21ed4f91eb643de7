package com.eldano.util;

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
 * Presents a key-value store with nice readili useable data storage using a
 * single record store.
 */
public final class SettingsStore {

	// the only store for this class, and the only instance of the store itself.
	private static RecordStore store;
	
	private static void openStore() {
		if (store == null) {
			try {
				// Open the store, creating it if needed.
				store = RecordStore.openRecordStore("Settings", true);
			} catch (RecordStoreException e) {
				store = null; 
			}
		}
	}

	private static DataInputStream findRecord(String key) {
		
		openStore();
		
		if (store != null) {
			try {
				RecordEnumeration enumeration = store.enumerateRecords(null,
						null, false);
				while (enumeration.hasNextElement()) {
					// See if it's the right record
					int id = enumeration.nextRecordId();
					byte[] bytes = store.getRecord(id);
					try {
						DataInputStream din = new DataInputStream(
								new ByteArrayInputStream(bytes));
						String foundKey = din.readUTF();
						if (foundKey.equals(key)) {
							return din;
						}
					} catch (Exception e) {
						// keep looking in this case, more chance we will
						// find the key
					}
				}
			} catch (RecordStoreException e) {
				// nothing
			}
		}
		return null;
	}

	private static void putRecord(String key, byte[] payload) {

		openStore();
		
		if (store != null) {
			try {
				boolean replaced = false;
				// Now find the old record with he key and replace it.
				RecordEnumeration enumeration = store.enumerateRecords(null,
						null, false);
				
				while (enumeration.hasNextElement()) {
					int id = enumeration.nextRecordId();
					byte[] bytes = store.getRecord(id);
					try {
						DataInputStream din = new DataInputStream(
								new ByteArrayInputStream(bytes));
						String foundKey = din.readUTF();
						if (foundKey.equals(key)) {
							// replace record here!
							store.setRecord(id, payload, 0, payload.length);
							replaced = true;
							break;
						}
					} catch (Exception e) {
						// keep looking in this case 
					}
				}
				
				if (replaced==false) {
					// we should add a new record instead.
					store.addRecord(payload, 0, payload.length);
				}
				
			} catch (RecordStoreException e) {
				// nothing
			}
		}
	}

	public static void reset() {
		// close existing store
		if (store!=null) try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {	}
		
		try {
			// delete all settings from persistent memory as well
			RecordStore.deleteRecordStore("Settings");
			store = RecordStore.openRecordStore("Settings", true);
		} catch (RecordStoreException e) {
			store = null; // in case we fail, we have to start with an empty store again.
		}
	}

	/**
	 * Get the boolean value associated with the given key in the store.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		DataInputStream din = findRecord(key);
		if (din != null) {
			try {
				return din.readBoolean();
			} catch (IOException e) {
				// for good measure...
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static void putBoolean(String key, boolean value) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);

		try {
			dout.writeUTF(key);
			dout.writeBoolean(value);
			dout.close();
			putRecord(key, bout.toByteArray());
		} catch (IOException e) {
			// nothing
		}
	}

	public static long getLong(String key, long defaultValue) {
		DataInputStream din = findRecord(key);
		if (din != null) {
			try {
				return din.readLong();
			} catch (IOException e) {
				// for good measure...
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static void putLong(String key, long value) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);

		try {
			dout.writeUTF(key);
			dout.writeLong(value);
			dout.close();
			putRecord(key, bout.toByteArray());
		} catch (IOException e) {
			// nothing
		}
	}

	public static Date getDate(String key) {
		long longDate = getLong(key, -1L);
		if (longDate > 0L) {
			return new Date(longDate);
		}
		return null;
	}

	public static void putDate(String key, Date date) {
		putLong(key, date.getTime());
	}
}
