/*
 * Persists data in MIDP RMS record stores. The raw helpers read a store's records or replace them
 * all, and readAllRecords and saveObjects layer object serialization on top of them. Each
 * ConnectionSettings2 is stored as its class name written with writeUTF, followed by its own write
 * output. On reading, it is recreated through Class.forName and a no-argument constructor and then
 * filled by read. Both writers delete every existing record before adding, and reads enumerate
 * with no comparator, so RMS gives an undefined record order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil {
   /**
    * Returns null when the store cannot be opened, and otherwise one object per record. A record
    * that fails to deserialize aborts the whole read with IOException.
    */
   public final Vector readAllRecords(String storeName) throws IOException {
      Vector objects = null;
      Vector records = readRecords(storeName);
      if (records != null) {
         objects = new Vector(records.size());

         for(int i = 0; i < records.size(); ++i) {
            objects.addElement(deserializeObject((byte[])records.elementAt(i)));
         }
      }

      return objects;
   }

   /**
    * Returns a zero-length array for an empty store, and null when the store is missing, because
    * opening with false throws.
    */
   public static byte[] readFirstRecord(String storeName) throws IOException {
      byte[] record = null;

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, false);
         RecordEnumeration enumeration;
         if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
            record = enumeration.nextRecord();
         } else {
            record = new byte[0];
         }

         store.closeRecordStore();
         return record;
      } catch (RecordStoreException e) {
         return record;
      }
   }

   /**
    * Returns null if the store cannot be opened. If enumeration fails partway through, the store
    * is closed and the records gathered so far are returned.
    */
   public static Vector readRecords(String storeName) throws IOException {
      Vector records = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         records = new Vector();

         while(enumeration.hasNextElement()) {
            records.addElement(enumeration.nextRecord());
         }

         store.closeRecordStore();
         return records;
      } catch (RecordStoreException e) {
         try {
            if (store != null) store.closeRecordStore();
         } catch (RecordStoreException closeFailed) {
         }
         return records;
      }
   }

   /**
    * Any failure, including a missing store, is ignored.
    */
   public static void deleteStore(String storeName) {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
      }
   }

   /**
    * Writes each element's serialized bytes, leaving the caller's vector as it is. A null vector
    * writes nothing.
    */
   public final void saveObjects(String storeName, Vector objects) throws IOException {
      if (objects != null) {
         Vector records = new Vector(objects.size());
         for(int i = 0; i < objects.size(); ++i) {
            records.addElement(serializeObject((ConnectionSettings2)objects.elementAt(i)));
         }

         writeRecords(storeName, records);
      }

   }

   /**
    * Deletes every existing record and stores record as the only one. Store errors are thrown as
    * IOException.
    */
   public static void writeRecord(String storeName, byte[] record) throws IOException {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         store.addRecord(record, 0, record.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         throw new IOException(e.toString());
      }
   }

   /**
    * Every element must be a non-null byte[]. A null element fails at record.length with a
    * NullPointerException, not an IOException.
    */
   public static void writeRecords(String storeName, Vector records) throws IOException {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         byte[] record;
         // The body fetches element i and increments i, and the update clause then adds it, so
         // records go in vector order.
         for(int i = 0; i < records.size(); store.addRecord(record, 0, record.length)) {
            record = (byte[])records.elementAt(i++);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         throw new IOException(e.toString());
      }
   }

   /**
    * Writing the class name first lets deserializeObject pick the class to instantiate before
    * calling its read.
    */
   private static byte[] serializeObject(ConnectionSettings2 settings) throws IOException {
      if (settings != null) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(settings.getClass().getName());
         settings.write(out);
         out.flush();
         return bytes.toByteArray();
      } else {
         return null;
      }
   }

   /**
    * An IOException from read passes through unchanged. Class lookup, instantiation and cast
    * failures are wrapped in a new IOException carrying the message.
    */
   private static ConnectionSettings2 deserializeObject(byte[] record) throws IOException {
      try {
         if (record != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            String className = in.readUTF();
            ConnectionSettings2 settings = (ConnectionSettings2)Class.forName(className).newInstance();
            settings.read(in);
            return settings;
         } else {
            return null;
         }
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(new StringBuffer("Exception: ").append(e.getMessage()).toString());
      }
   }
}
