/*
 * Turns key presses, named actions and configuration text into (type, data) events and runs them
 * one at a time on its own worker thread. Bindings come from a bundled resource and per-profile
 * stored records, parsed line by line with section headers that enable or disable the following
 * lines by terminal type or platform. enqueue puts each new event at the front of a shared Vector
 * and the worker takes from the back, so events are handled oldest first; a subclass can fold a
 * new event into the newest queued one through canMerge. The worker is started by the constructor
 * and runs until stop is called.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Queues events from key, command and name bindings and hands them to a
 * worker thread.
 */
public abstract class EventDispatcher 
{
  public Vector keyBindings = new Vector();
  public Vector nameBindings = new Vector();
  public Vector commandBindings = new Vector();
  public Vector features = new Vector();
  /**
   * Newest events sit at index 0, oldest at the end; every access to it is synchronized on the
   * Vector itself, which is also the worker's wait/notify monitor.
   */
  private Vector queue = new Vector();
  private Worker worker = null;

  /**
   * Events  
   */
  public final static class Event
  {
    public int type;
    public byte[] data;

    Event(byte type, byte[] data) 
    {
      this.type = type;
      this.data = data;
    }
  }

  /**
   * Event dispatch helper thread.
   */
  private static final class Worker extends Thread 
  {
    public boolean stopped;
    public final EventDispatcher owner;

    Worker(EventDispatcher owner)
    {
      this.owner = owner;
      stopped = false;
    }

    public final void run()
    {
      // stopped is rechecked after each event or after a wait of at most one second, so stop takes
      // effect within about a second even without a notify.
      while (!stopped) {
	if (owner.queue.size() > 0) {
	  Event event = null;
	  synchronized (owner.queue) {
	    event = (Event)owner.queue.elementAt(owner.queue.size() - 1);
	    owner.queue.removeElementAt(owner.queue.size() - 1);
	  }
	  // The event is handled outside the lock, so enqueue can keep adding events while a slow
	  // handler runs.
	  owner.handleEvent(event);
	} else {
	  synchronized (owner.queue) {
	    try {
	      owner.queue.wait(1000);
	    } catch (InterruptedException e) {}
	  }
	}
      }
    }
  }

  /**
   * Create an EventDispatcher.
   */
  public EventDispatcher() {
    worker = new Worker(this);
    worker.start();
  }

  public final void stop() {
    if (worker != null) {
      worker.stopped = true;
      synchronized (queue) {
	queue.notifyAll();
      }
    }
  }

  private static int parseNumber(String s) {
    // Accepts decimal or a 0x/0X hexadecimal prefix: "0x10" gives 16, "16" gives 16; anything else
    // makes Integer.parseInt throw.
    if (s.startsWith("0x") || s.startsWith("0X")) {
      return Integer.parseInt(s.substring(2), 16);
    } else {
      return Integer.parseInt(s);
    }
  }

  private void addKeyBinding(CodedValue c)
  {
    // Key bindings are unique by key code: a later definition for the same code replaces the
    // earlier one in place.
    for (int i = 0; i < keyBindings.size(); i++) {
      if (((CodedValue)keyBindings.elementAt(i)).index == c.index) {
	keyBindings.setElementAt(c, i);
	return;
      }  
    }
    keyBindings.addElement(c);
  }

  private static void putBinding(CodedValue c, Vector v) {
    for (int i = 0; i < v.size(); i++) {
      // Command and name bindings are unique by name instead, so redefining a name overrides it.
      if (((CodedValue)v.elementAt(i)).name.equals(c.name)) {
	v.setElementAt(c, i);
	return;
      }  
    }
    v.addElement(c);
  }  

  private void addCommandBinding(CodedValue c) {
    putBinding(c, commandBindings);
  }

  private void addNameBinding(CodedValue c)
  {
    putBinding(c, nameBindings);
  }

  private CodedValue readBinding(Tokenizer tokens, String name) {
    // Reads the type number, then optional data in one of two forms: "{0x10,5}" becomes the bytes
    // {16, 5}, and "[text]" becomes the bytes of text. With no data token, or an empty brace list,
    // data stays null.
    int type = parseNumber(tokens.nextToken());
    byte[] data = null;
    if (tokens.countTokens() > 0) {
      String s = tokens.nextToken();
      if (s.startsWith("{") && s.endsWith("}")) {
	s = s.substring(1, s.length() - 1);
	Tokenizer st = new Tokenizer(s, ",", false);
	int c = st.countTokens();
	if (c > 0) {
	  data = new byte[c];
	  for (int j = 0; j < data.length; j++) {
	    data[j] = (byte)parseNumber(st.nextToken());
	  }
	}
      } else if (s.startsWith("[") && s.endsWith("]")) {
	s = s.substring(1, s.length() - 1);
	data = s.getBytes();
      }
    }
    return new CodedValue((byte)type, data, name);
  }

  private static void writeBinding(CodedValue binding, StringBuffer buf) {
    // Produces "type:{b1,b2}" plus a newline, or "type:" plus a newline when data is null; bytes
    // are written as signed decimals, which parseNumber reads back. The name is not written.
    buf.append(binding.type + ":");
    if (binding.data != null) {
      buf.append("{");
      for (int j = 0; j < binding.data.length; j++) {
	buf.append(binding.data[j]);
	if (j < binding.data.length - 1) {
	  buf.append(',');
	} 
      }
      buf.append("}");
    } 
    buf.append('\n');
  }

  public static void deleteStored(String profileName, RecordStoreUtil store) {
    RecordStoreUtil.deleteStore("KEYS_" + profileName);
  }

  /**
   * Store key bindings. Return TRUE if the bindings have been saved.
   */
  public final boolean saveStored(String profileName, RecordStoreUtil store) 
  {
    StringBuffer buf = new StringBuffer();
    Enumeration e = keyBindings.elements();
    while (e.hasMoreElements()) {
      CodedValue c = (CodedValue) e.nextElement();
      // Each line has the form "K:index:type:{...}", which parseConfig reads back as a key
      // binding. Only key bindings are written.
      buf.append("K:"+c.index+":");
      writeBinding(c, buf);
    } 
    try {
      RecordStoreUtil.writeRecord("KEYS_"+profileName, buf.toString().getBytes());
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Load binding definitions from a resource.
   */
  public final void loadResource(String path, String termType, String platformType) 
  {
    InputStream stream = getClass().getResourceAsStream(path);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int c;
    try {
      while ((c = stream.read(buf)) >= 0) {
	out.write(buf, 0, c);
      } 
      stream.close();
      stream = null;
    } catch (Exception e) {
      if (stream != null) {
	try {
	  stream.close();
	} catch (Exception ex) {}
      } 
    }
    // If reading fails, whatever bytes were read before the failure are still parsed.
    parseConfig(new String(out.toByteArray()), termType, platformType);
  }

  private static String readLine(Tokenizer st)
  {
    String tok = st.nextToken();
    String t = tok;
    // A token ending in a single backslash had an escaped colon after it, so the next token is
    // rejoined with ":": the tokens "a\" and "b" become "a:b". A token ending in two backslashes
    // stops the joining.
    while (tok.endsWith("\\") && !tok.endsWith("\\\\")) {
      tok = st.nextToken();
      t = t.substring(0, t.length() - 1) + ":" + tok;
    } 
    return t;
  }

  private static boolean matchesFilter(String name, String tok, boolean negate) {
    // A null name or "*" matches everything. Otherwise tok holds alternatives separated by "|",
    // each lowercased and searched for as a substring of name: name "vt100" with "xterm|vt"
    // matches. With negate, a match returns false and no match returns true.
    if (name == null || 
	tok.equals("*")) {
      return true;
    } 
    Tokenizer tk = new Tokenizer(tok, "|", false);
    String t;
    while ((t = tk.nextToken()) != null && 
	    t.length() > 0) {
      if (name.indexOf(t.toLowerCase()) >= 0) {
	if (negate) {
	  return false;	  
	} else {
	  return true;
	} 
      } 
    } 
    return negate;
  }

  /**
   * Clear all bindings.
   */
  public final void clearBindings()
  {
    keyBindings.removeAllElements();
    nameBindings.removeAllElements();
    commandBindings.removeAllElements();
  }

  /**
   * Load user's stored bindings settings.
   */
  public final void loadStored(String profileName, RecordStoreUtil store)
  {
    // Defaults are loaded first, then any records stored under each of the three prefixes for the
    // profile, so stored lines replace default bindings with the same key code or name. Missing or
    // unreadable records are skipped.
    loadResource("/res/default.keys", profileName, 
		      System.getProperty("microedition.platform"));

    String[] prefixes = { "KEYS_", "CMDS_", "SPEC_" };

    for (int i = 0; i < prefixes.length; i++) {
      try { 
	byte[] data;
	if ((data = RecordStoreUtil.readFirstRecord(prefixes[i] + profileName)) 
	    != null) {
	  parseConfig(new String(data), profileName, 
		      System.getProperty("microedition.platform"));
	}
      } catch (IOException e) {}
    } 
  }

  /**
   * Parse a config file.
   */
  public final void parseConfig(String in, String termType, String platformType) {
    String typeLower = (termType != null ? 
			termType.toLowerCase() : null);
    String platformLower = (platformType != null ? 
			    platformType.toLowerCase() : null);
    
    Tokenizer tok = new Tokenizer(in, "\r\n", false);
    String t = tok.nextToken();
    boolean enabled = true;
    while (t != null) {
      try {
	// A header line sets enabled for all following lines until the next header. substring drops
	// the "[T:" style prefix and the final bracket, so "[P!:nokia]" tests the filter "nokia"
	// negated.
	if (t.startsWith("[T:")) {
	  enabled = matchesFilter(typeLower, t.substring(3, t.length()-1), false);
	} else if (t.startsWith("[T!:")) {
	  enabled = matchesFilter(typeLower, t.substring(4, t.length()-1), true);
	} else if (t.startsWith("[P:")) {
	  enabled = matchesFilter(platformLower, t.substring(3, t.length()-1), false);
	} else if (t.startsWith("[P!:")) {
	  enabled = matchesFilter(platformLower, t.substring(4, t.length()-1), true);
	} else if (enabled) {
	  Tokenizer bind = new Tokenizer(t, ":", false);
	  String cmd = bind.nextToken();
	  if (cmd.equals("K")) {
	    String keys = bind.nextToken();
	    CodedValue c = readBinding(bind, null);
	    // Searching from index 1 lets a single negative key code such as "-5" parse as one key,
	    // while "48-57" binds each of 48 through 57 to its own copy of the binding.
	    if (keys.indexOf('-', 1) > 0) {
	      int range1 = parseNumber(keys.substring(0, keys.indexOf('-', 1)));
	      int range2 = parseNumber(keys.substring(keys.indexOf('-', 1)+1));
	      for (int k = range1; k <= range2; k++) {
		CodedValue d = new CodedValue(c);
		d.index = k;
		addKeyBinding(d);
	      }
	    } else {
	      c.index = parseNumber(keys);
	      addKeyBinding(c);
	    } 	  
	  } else if (cmd.equals("C")) {
	    int index = parseNumber(bind.nextToken());
	    // For C and S lines the name comes before the type, so readLine consumes it first; an
	    // escaped colon can appear in the name.
	    CodedValue c = readBinding(bind, readLine(bind));
	    c.index = index;
	    addCommandBinding(c);
	  } else if (cmd.equals("S")) {
	    CodedValue c = readBinding(bind, readLine(bind));
	    addNameBinding(c);
	  } else if (cmd.equals("F")) {
	    // Features are appended, never replaced, so repeated F lines add duplicates.
	    features.addElement(bind.nextToken());
	  } 
	}
      } catch (Exception e) {
	System.out.println(e.toString());
      }
      t = tok.nextToken();
    }
  }

  public final void sendBinding(CodedValue binding) 
  {
    // Without data the binding's own name bytes become the event data.
    enqueue(binding.type, (binding.data == null ? 
			   binding.name.getBytes() : 
			   binding.data)); 
  }

  /**
   * Find key code.
   */
  public final CodedValue findBinding(int code) {
    for (int i = 0; i < keyBindings.size(); i++) {
      CodedValue c = (CodedValue) keyBindings.elementAt(i);
      if (code == c.index) {
	return c;
      }  
    }
    return null;
  }

  /**
   * Dispatch key.
   */
  public final void keyPressed(int code) {
    Log.logObject("Key:"+code+" ");
    CodedValue c = findBinding(code);
    if (c != null) {
      // A key binding without data sends the key code itself as a single byte.
      enqueue(c.type, (c.data == null ? 
		       new byte[] { (byte)code } : 
		       c.data)); 
    }
  }

  /**
   * Handle key.
   */
  public final void keyRepeated(int code) {
    keyPressed(code);
  }
  
  /**
   * Helper for dispatching a name.
   */
  private void dispatchByName(String name, Vector v) {
    // There is no break, so every binding with this name is enqueued, in list order.
    for (int i = 0; i < v.size(); i++) {
      CodedValue c = (CodedValue) v.elementAt(i);
      if (name.equals(c.name)) {
	enqueue(c.type, (c.data == null ? 
			 name.getBytes() : 
			 c.data)); 
      }  
    }
  }

  /**
   * Dispatch a named binding. 
   */
  public final void dispatchName(String name) {
    dispatchByName(name, nameBindings);
  }
  
  /**
   * Override in subclass, if you want coalescing.
   */
  public boolean canMerge(Event eventA, Event eventB)
  {
    return false;
  }

  /**
   * Enqueue an event.
   */
  public final void enqueue(byte type, byte[] data) {
    synchronized (queue) {
      Event event = new Event(type, data);
      if (queue.size() > 0) {
	// The new event is compared with the newest queued event. When canMerge returns true it has
	// already folded the new event into that queued one, so the new event is dropped.
	if (!canMerge(event, (Event)queue.firstElement())) {
	  queue.insertElementAt(event, 0);
	}
      } else {
	queue.addElement(event);
      } 
      // Wakes the worker if it is waiting on the queue.
      queue.notify();
    }
  }

  /**
   * Handle a dispatched event. 
   */
  public abstract void handleEvent(Event event);
}
