package com.eldano.util;

import com.eldano.mobilessh.ConnectionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A class for saving and reading bookmarks using MIDP Record Store
 */
public final class ConnectionStore 
{
	public final Vector loadConnections(String recordStoreName) throws IOException {
		
		Vector bytes = readRecords(recordStoreName);
		Vector connections=null;
		if (bytes != null) {
			
			// deserialize it!
			connections = new Vector(bytes.size());
			
			for (int i=0; i<bytes.size(); i++)
				connections.addElement(deserialize((byte[])bytes.elementAt(i)));
		}
		
		return connections;
	}
	
	/**
	 * Reads the first available record of the given store
	 * @param recordStoreName Name of the record store
	 * @return Byte array of the record
	 */
	public static byte[] readRecord(String recordStoreName) throws IOException {
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] data = null;

		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);
			re = rs.enumerateRecords(null, null, false);

			data = re.hasNextElement() ? re.nextRecord() : new byte[0];

			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		}
		return data;
	}
	
	/**
	 * Reads the all the records in the given store
	 * @param recordStoreName Name of the record store
	 * @return Byte-Array Vector of all records
	 */
	public static Vector readRecords(String recordStoreName) throws IOException {
		RecordStore rs = null;
		RecordEnumeration re = null;
		Vector records = null;
		
		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);
			re = rs.enumerateRecords(null, null, false);

			records = new Vector();
			while (re.hasNextElement())
				records.addElement(re.nextRecord());
			
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException closeFailed) {
			}
		}
		return records;
	}
	
	/**
	 * Tries to delete a record store if it exists.
	 * @param recordStoreName Name of the record store
	 */
	public static void deleteStore(String recordStoreName) {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
		} catch(Exception e) {
		}
	}
	
	public final void saveConnections(String recordStoreName, Vector connections) throws IOException {
		if (connections==null) return;
		
		// serialize it into a new vector, leaving the caller's connections as they are
		Vector records = new Vector(connections.size());
		for (int i=0; i<connections.size(); i++)
			records.addElement(serialize((ConnectionInfo)connections.elementAt(i)));
		
		writeRecords(recordStoreName, records);
	}
	
	/**
	 * Saves data in the first (and only record) of the storage. Deletes all existing records first.
	 * @param recordStoreName Name of the record store.
	 * @param data Byte array of data to be written to the record store.
	 */
	public static void writeRecord(String recordStoreName, byte[] data) throws IOException {
		RecordStore rs = null;
		RecordEnumeration re = null;

		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			re = rs.enumerateRecords(null, null, false);

			while(re.hasNextElement())
				rs.deleteRecord(re.nextRecordId());
			
			rs.addRecord(data, 0, data.length);

			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			throw new IOException(rse.toString());
		}
	}
	
	/**
	 * Saves data to the storage
	 * @param recordStoreName Name of the record store.
	 * @param data Byte array vector of all the data records to write to the record store.
	 */
	public static void writeRecords(String recordStoreName, Vector data) throws IOException {
		RecordStore rs = null;
		RecordEnumeration re = null;
		
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			re = rs.enumerateRecords(null, null, false);
			
			while (re.hasNextElement())
				rs.deleteRecord(re.nextRecordId());
			
			byte[] rec; 
			for (int i=0; i<data.size(); i++) {
				rec = (byte[])data.elementAt(i);
				rs.addRecord(rec, 0, rec.length);
			}
			
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			throw new IOException(rse.toString());
		}
	}

	/**
	 * Serializes a Connection-Info object.
	 */
	private static byte[] serialize(ConnectionInfo co) throws IOException {
		if (co==null) return null;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		
		// write my class name first!!
		dout.writeUTF(co.getClass().getName());
		
		// now write the object 
		co.writeTo(dout);
		
		dout.flush();
		
		return out.toByteArray();
	}
	
	/**
	 * Deserializes a Connection-Info object.
	 */
	private static ConnectionInfo deserialize(byte[] bytes) throws IOException {
		try {
			if (bytes == null) return null;
			
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(
					bytes));
			
			String className = din.readUTF();
			
			ConnectionInfo co = (ConnectionInfo)Class.forName(className).newInstance();
			
			co.readFrom(din);
			
			return co;
			
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("Exception: " + e.getMessage());
		}
	}
	
}
