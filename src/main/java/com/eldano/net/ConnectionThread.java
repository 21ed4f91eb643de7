/*
 * Runs one terminal connection on its own thread and leaves the protocol to subclasses through
 * send, sendKeepAlive, processData and onConnect. start() spawns a thread whose run() connects the
 * transport, lists the instance in the static threads Vector, makes sure the shared keep-alive
 * thread is running, calls onConnect on a fresh start and then feeds each chunk read to
 * processData. Every shutdown, from disconnect, fail, the keep-alive thread or the read loop, goes
 * through closeConnection, which clears active, tells the session once and closes the transport.
 */
package com.eldano.net;

import com.eldano.mobilessh.session.Session;
import java.io.IOException;
import java.util.Vector;

public abstract class ConnectionThread implements Runnable
{
  private static final byte STATE_NEW = 1;
  private static final byte STATE_CLOSING = 3;
  private static final byte STATE_STOPPED = 4;
  private static final byte STATE_SILENT = 5;
  private static final int CLOSE_FLAG_CLIENT = 1;
  /**
   * Milliseconds without received data before a keep-alive is sent, and also the least gap between
   * two keep-alives from one connection.
   */
  private static final long IDLE_KEEP_ALIVE_TIME = 54800L;
  public static String terminalTypeAnsi = "";
  public static String terminalTypeXterm = "";
  public static String terminalTypeDefault = "";
  /**
   * Connections scanned by the shared keep-alive thread; run() adds an instance after connecting
   * and closeConnection removes it when it notifies the session.
   */
  private static Vector threads = new Vector();
  /**
   * One keep-alive thread serves all instances; it ends when threads is empty or a keep-alive
   * fails, and the next connection that finds it null or dead creates a new one.
   */
  private static Thread keepAliveThread;
  public SocketTransport transport;
  protected Session session;
  /**
   * True while a connection attempt is live; closeConnection ignores calls once it is false, so
   * only the first close per attempt acts.
   */
  private boolean active = false;
  private long lastActivity = -1;
  public static boolean shuttingDown = false;
  /**
   * The run loop ends when this is STATE_STOPPED; only STATE_CLOSING, set by fail during shutdown,
   * makes it go round again.
   */
  private byte state = STATE_NEW;
  public long bytesReceived;
  protected int rows = 24;
  protected int columns = 80;
  protected String host = "localhost";
  protected int port = 23;
  protected boolean keepAlive = true;
  protected String terminalType = terminalTypeDefault;
  public Thread thread;
  private boolean notified = false;
  private int retryCount = 0;
  private boolean retryEnabled = true;
  private long lastSent = 0L;

  private void updateBackoff()
  {
    // retryEnabled starts true, so the first tick clears it and zeroes the count; after that each
    // tick, roughly every 400 ms from the keep-alive thread, counts 1 up to 5 and the tick after 5
    // wraps back to 0.
    if(this.retryCount >= 5 || this.retryEnabled)
    {
      this.retryEnabled = false;
      this.retryCount = 0;
      return;
    }
    this.retryCount++;
  }

  public ConnectionThread(String host, int port, int rows, int cols,
                          boolean keepalive, String terminalType,
                          Session session, SocketTransport transport)
  {
    this.session = session;
    this.host = host;
    this.port = port;
    this.rows = rows;
    this.keepAlive = keepalive;
    this.columns = cols;
    this.terminalType = terminalType;
    this.transport = transport;
  }

  public final void start()
  {
    this.state = STATE_NEW;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void disconnect(String reason)
  {
    fail(reason, null, CLOSE_FLAG_CLIENT);
  }

  protected void fail(String reason, Exception e, int closeFlags)
  {
    // A client disconnect during shutdown yields STATE_CLOSING, which lets run() make one more
    // pass; every other case yields STATE_STOPPED and ends the loop.
    closeConnection(reason, e, closeFlags,
                    ((closeFlags & CLOSE_FLAG_CLIENT) != 0 && shuttingDown)?
                    STATE_CLOSING : STATE_STOPPED);
  }

  private void closeConnection(String reason, Exception e, int closeFlags, byte state)
  {
    if(!active)
    {
      return;
    }
    this.state = state;
    active = false;
    // notified is never cleared, so the session hears at most one onDisconnect per instance even
    // across passes of run(); a STATE_SILENT close skips the event but still closes the transport.
    if(!notified)
    {
      //No duplicate disconnect events!
      if(this.state != STATE_SILENT)
      {
        notified = true;
        threads.removeElement(this);
        // The CLIENT bit tells the session whether the close was asked for locally (true) or came
        // from the connection side (false).
        if((closeFlags & CLOSE_FLAG_CLIENT) == CLOSE_FLAG_CLIENT)
        {
          session.onDisconnect(reason, e, true);
        }
        else
        {
          session.onDisconnect(reason, e, false);
        }
      }
    }
    try
    {
      transport.close2();
    }
    catch (Exception exc)
    {
    }
  }

  public abstract void send(byte[] data) throws IOException;

  protected abstract void sendKeepAlive() throws IOException;

  protected abstract void processData(byte[] data, int offset, int length) throws IOException;

  protected abstract void onConnect();

  /**
   * Write errors are dropped here, so subclass code replying through this method never sees a
   * failed write.
   */
  protected final void sendData(byte[] data)
  {
    try
    {
      this.transport.write(data);
    }
    catch (IOException ex)
    {
    }
  }

  public final boolean isConnected()
  {
    return this.transport.isOpen();
  }

  public void run()
  {
    bytesReceived = 0;
    while(this.state != STATE_STOPPED)
    {
      active = true;
      byte oldstate = this.state;
      String ip = host;
      int port = this.port;
      // Preset to STOPPED so the loop ends after this pass unless a close during the pass stores
      // another state.
      this.state = STATE_STOPPED;
      try
      {
        this.transport.connect(ip, port);
      }
      catch (Exception exc)
      {
        // A failed connect clears active and notifies the session with the exception; the check
        // below then takes its failure branch, whose closeConnection is a no-op because active is
        // already false.
        closeConnection(null, exc, 0, STATE_STOPPED);
      }
      if(!this.transport.isOpen() || !active)
      {
        closeConnection("Connection Failed", null, 0, STATE_STOPPED);
        continue;
      }
      // On the extra pass after a shutdown-time disconnect, the freshly opened transport is closed
      // at once with flags 3, which include the CLIENT bit.
      if(oldstate == STATE_CLOSING)
      {
        closeConnection(null, null, 3, STATE_STOPPED);
        continue;
      }
      lastActivity = System.currentTimeMillis();
      // Keeps the instance listed only once across passes of the loop.
      if(!threads.contains(this))
      {
        threads.addElement(this);
      }
      //Check if we need a thread to send keep-alives
      if(keepAliveThread == null || !keepAliveThread.isAlive())
      {
        //Create a thread to send keep alives and update retry counters
        keepAliveThread = new Thread(new Runnable()
        {
          public final void run()
          {
            int threadCount;
            while((threadCount = getThreads().size()) > 0)
            {
              for(int i = 0; i < threadCount; i++)
              {
                try
                {
                  ConnectionThread thread = (ConnectionThread)getThreads().elementAt(i);
                  if(thread.keepAlive && !shuttingDown)
                  {
                    // Idle time counts from the last read in run(), so a connection that keeps
                    // receiving data never gets keep-alives.
                    long deltaT = System.currentTimeMillis() - getLastActivity(thread);
                    if(deltaT >= IDLE_KEEP_ALIVE_TIME)
                    {
                      // lastSent is tracked apart from lastActivity, so while the link stays quiet
                      // keep-alives go out at most once per IDLE_KEEP_ALIVE_TIME.
                      if(System.currentTimeMillis() - getLastSent(thread) >= IDLE_KEEP_ALIVE_TIME)
                      {
                        try
                        {
                          thread.sendKeepAlive();
                          setLastSent(thread, System.currentTimeMillis());
                        }
                        catch (IOException ioe)
                        {
                          //close connection
                          failConnection(thread, "Sending keep-alive failed", ioe, 0, STATE_STOPPED);
                          // Returning ends the shared thread for every connection, not only the
                          // failed one; a later pass of run() in any instance starts a new one.
                          return;
                        }
                      }
                    }
                  }
                  tickBackoff(thread);
                }
                catch (Exception ex)
                {
                }
              }
              try
              {
                // Sweeps the list about every 400 ms.
                Thread.sleep(400L);
              }
              catch (InterruptedException exc)
              {
              }
            }
          }
        });
        keepAliveThread.start();
      }
      byte[] data = null;
      // Only the first pass after start() sees STATE_NEW; a later pass starts from STATE_CLOSING
      // and has already continued above.
      if(oldstate == STATE_NEW)
      {
        onConnect();
      }
      while(active && this.transport.isOpen())
      {
        try
        {
          data = this.transport.read();
          // Stamped on every read, including the null end-of-stream result, and read by the
          // keep-alive thread.
          lastActivity = System.currentTimeMillis();
          if(data == null)
          {
            closeConnection("Socket closed", null, 0, STATE_STOPPED);
          }
          else
          {
            bytesReceived += data.length;
          }
        }
        catch (Exception exc)
        {
          // continue re-checks the loop condition, which now fails because closeConnection cleared
          // active.
          closeConnection(null, exc, 0, STATE_STOPPED);
          continue;
        }
        if(data != null && data.length > 0)
        {
          try
          {
            processData(data, 0, data.length);
          }
          catch (IOException ioe)
          {
            // The keep-alive thread may already have closed the connection, in which case active
            // is false and nothing more is done.
            if(active)
            {
              //close connection and failed
              closeConnection(null, ioe, 0, STATE_STOPPED);
            }
          }
          catch (Exception ex)
          {
            closeConnection("Unexpected exception", ex, 0, STATE_STOPPED);
          }
        }
      }
    }
  }

  /**
   * These static helpers give the anonymous keep-alive runnable access to the shared list and to
   * each instance's private timing and backoff state.
   */
  static Vector getThreads()
  {
    return threads;
  }

  static long getLastActivity(ConnectionThread t)
  {
    return t.lastActivity;
  }

  static long getLastSent(ConnectionThread t)
  {
    return t.lastSent;
  }

  static long setLastSent(ConnectionThread t, long v)
  {
    t.lastSent = v;
    return v;
  }

  static void failConnection(ConnectionThread t, String reason, Exception e, int flags, byte state)
  {
    t.closeConnection(reason, e, flags, state);
  }

  static void tickBackoff(ConnectionThread t)
  {
    t.updateBackoff();
  }
}
