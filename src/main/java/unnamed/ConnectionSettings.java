/*
 * Keeps one socket connection and its data streams: open connects and opens both streams, write
 * sends and flushes, read returns what has arrived, and close releases all three. getDeviceId, on
 * its own, returns a stored identifier, or builds one from system properties or random digits and
 * saves it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ConnectionSettings
{
  SocketConnection socket;
  DataInputStream input;
  DataOutputStream output;
  /**
   * Staging buffer reused by read, so one read returns at most 8192 bytes.
   */
  byte[] buffer = new byte[8192];

  /**
   * Each stream and then the socket is closed and nulled; an IOException from one is swallowed so
   * the rest still close.
   */
  public final void close() throws IOException
  {
    try
    {
      if(input != null)
      {
        input.close();
        input = null;
      }
    }
    catch (IOException exc)
    {
    }
    try
    {
      if(output != null)
      {
        output.close();
        output = null;
      }
    }
    catch (IOException exc)
    {
    }
    try
    {
      if(socket != null)
      {
        socket.close();
        socket = null;
      }
    }
    catch (IOException exc)
    {
    }
  }

  public static String getDeviceId()
  {
    String imsi;
    try
    {
      // An id already in the DEVICEID store wins; any failure to open or read it goes to the
      // catch, which builds a new one.
      RecordStore store = RecordStore.openRecordStore("DEVICEID", false);
      RecordEnumeration settingRecords = store.enumerateRecords(null, null, false);
      imsi = new String(settingRecords.nextRecord());
      store.closeRecordStore();
      return imsi;
    }
    catch (Exception exc){
      imsi = System.getProperty("IMSI");
      if(imsi == null)
      {
        imsi = System.getProperty("com.nokia.mid.imei");
      }
      if(imsi == null)
      {
        imsi = System.getProperty("com.nokia.IMEI");
      }
      StringBuffer sb = new StringBuffer();
      if(imsi != null)
      {
        int i = 0;
        // Takes every second character from index 0, then wraps to index 1, until 8 characters;
        // "123456789" gives "13579246".
        while(sb.length() < 8)
        {
          sb.append(imsi.charAt(i));
          i = i + 2;
          if(i > imsi.length() - 1)
          {
            i = 1;
          }
        }
      }
      else
      {
        Random r = new Random();
        for(int sbII = 0; sbII < 7; sbII++)
        {
          sb.append(String.valueOf(Math.abs(r.nextInt() % 10)));
        }
        sb.append("");
      }
      String imsi2 = sb.toString();
      // Saving is best effort: it overwrites the first record or adds one, and on failure the new
      // id is still returned.
      try
      {
        byte[] deviceIdData = imsi2.getBytes();
        RecordStore store = RecordStore.openRecordStore("DEVICEID", true);
        RecordEnumeration settingRecords = store.enumerateRecords(null, null, false);
        if(settingRecords.hasNextElement())
        {
          store.setRecord(settingRecords.nextRecordId(), deviceIdData, 0, deviceIdData.length);
        }
        else
        {
          store.addRecord(deviceIdData, 0, deviceIdData.length);
        }
        store.closeRecordStore();
      }
      catch (Exception storeExc)
      {
      }
      return imsi2;
    }
  }

  public final boolean isOpen()
  {
    return socket != null && output != null && input != null;
  }

  public final boolean open(String host, int port, boolean timeouts) throws IOException
  {
    socket = (SocketConnection)Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, timeouts);
    input = socket.openDataInputStream();
    output = socket.openDataOutputStream();
    return socket != null;
  }

  public final void write(byte[] value) throws IOException
  {
    if(output != null)
    {
      output.write(value);
      output.flush();
    }
  }

  public final byte[] read() throws IOException
  {
    int totalLength = 0;
    // Blocks for the first byte; -1 means the peer closed the connection.
    int first = input.read();
    if(first < 0)
    {
      return null;
    }
    buffer[totalLength++] = (byte) first;
    int read = 0;
    // Then reads only what is already available, capped at the buffer's free space, so a larger
    // burst spreads over later calls.
    while((read = input.available()) > 0 && totalLength < buffer.length)
    {
      int actual = 0;
      read = (read < buffer.length - totalLength) ? read : (buffer.length - totalLength);
      actual = input.read(buffer, totalLength, read);
      if(actual > 0)
      {
        totalLength += actual;
      }
    }
    // Copied out so the result is sized to the data while buffer is reused.
    byte[] b = new byte[totalLength];
    System.arraycopy(buffer, 0, b, 0, b.length);
    return b;
  }
}
