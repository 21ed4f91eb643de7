/*
 * Builds key bindings from text lines read from a bundled resource and from stored records,
 * keeping keys by numeric code and commands and specials by name, then turns key presses and named
 * dispatches into events on a queue. A background Worker, started by the constructor, drains that
 * queue into the subclass's handle method until stop is called. New events are inserted at the
 * front and taken from the end, so the oldest is handled first. saveKeys writes the key list back
 * in the same line format that parse reads.
 */
package com.eldano.lcdui;

import com.eldano.util.ConnectionStore;
import com.eldano.util.DebugLog;
import com.eldano.util.DelimitedTokenizer;

import java.util.Enumeration;
import java.util.Vector;

public abstract class KeyMap {
	/**
	 * Entries are unique by code, because putKey replaces any entry with the same count.
	 */
	private Vector	keys		=new Vector();
	/**
	 * specials and commands stay unique by name through putEntry; files only grows, since clear
	 * leaves it untouched.
	 */
	private Vector	specials	=new Vector();
	private Vector	commands	=new Vector();
	private Vector	files		=new Vector();
	/**
	 * Shared with Worker and guarded by its own monitor; index 0 holds the newest event.
	 */
	private Vector	queue		=new Vector();
	private Worker	worker		=null;
	//---------------------------//
	public KeyMap(){
		this.worker =new Worker(this);
		this.worker.start();
	}//end constructor
	public final void stop(){
		// Setting the flag alone would leave the worker waiting up to a second; notifyAll wakes it
		// at once so it sees the flag.
		if(this.worker!=null){
			this.worker.stopped =true;
			synchronized(this.queue){
				this.queue.notifyAll();
			}
		}
	}//end stop
	//---------------------------//
	// PARSING FUNCTIONS
	private static int parseCode(String code){
		// "0x1F" gives 31 and "-5" gives -5; a bad number throws NumberFormatException, which
		// parse catches per line.
		String s =code;
		if(s.startsWith("0x") || s.startsWith("0X")){
			return Integer.parseInt(s.substring(2),16);
		}		
		return Integer.parseInt(s);	
	}
	private void putKey(Packet key){
		// look for key with same code, if found replace
		for(int i=0;i<this.keys.size();i++){
			if(((Packet)this.keys.elementAt(i)).count == key.count){
				this.keys.setElementAt(key,i);
				return;
			}
		}//next
		this.keys.addElement(key);
	}//end putKey
	private static void putEntry(Packet item, Vector vec){
		for(int i=0;i<vec.size();i++){
			Packet p =(Packet)vec.elementAt(i);
			if(p.name.equals(item.name)){
				vec.setElementAt(item,i);
				return;
			}
		}//next
		vec.addElement(item);
	}//end putEntry
	private void putCommand(Packet cmd){
		KeyMap.putEntry(cmd,commands);
	}
	private void putSpecial(Packet spec){
		KeyMap.putEntry(spec,specials);
	}

	/**
	 * Reads the type code, then an optional payload: "{1,0x20}" gives bytes 1 and 32, "[abc]"
	 * gives the string's bytes in the default charset, and anything else leaves data null.
	 */
	private Packet parseEntry(DelimitedTokenizer tok,String name){
		int dataType =KeyMap.parseCode(tok.nextToken());
		byte[] data =null;
		// parse data list
		if(tok.countTokens()>0){
			String params =tok.nextToken();
			if(params.startsWith("{") && params.endsWith("}")){
				// data list
				String dataList =params.substring(1,params.length()-1);
				DelimitedTokenizer data2 =new DelimitedTokenizer(dataList,",",false);
				int sz =data2.countTokens();
				// With no tokens, data stays null and callers fall back to a default payload.
				if(sz>0){
					data =new byte[sz];
					for(int i=0;i<data.length;i++){
						data[i] =(byte)KeyMap.parseCode(data2.nextToken());
					}//next
				}				
			}else if(params.startsWith("[") && params.endsWith("]")){
				// byte blob
				params =params.substring(1,params.length()-1);
				data =params.getBytes();
			}
		}//endif
		// The type is truncated to a byte, so 0x1FF is stored as -1.
		return new Packet((byte)dataType,data,name);
	}//end parseEntry
	/**
	 * Bytes are written as signed decimals, so 0xFF becomes -1, which parseCode reads back to the
	 * same byte; a "[...]" blob is saved as a "{...}" list.
	 */
	private static void writeEntry(Packet entry, StringBuffer buf){
		buf.append(entry.type+":");
		if(entry.data!=null){
			buf.append("{");
			for(int j=0;j<entry.data.length;j++){
				buf.append(entry.data[j]);
				if(j<entry.data.length-1){
					buf.append(',');
				}
			}
			buf.append("}");
		}//endif
		buf.append('\n');		
	}//end writeEntry
	//---------------------------//
	// SAVE KEYS
	public static void deleteKeys(String pfx,ConnectionStore con){
		// Removes only the KEYS_ record, not the CMDS_ or SPEC_ records that load also reads.
		ConnectionStore.deleteStore("KEYS_"+pfx);
	}
	/**
	 * Writes lines such as "K:48:3:{1,2}" and returns false if the store write fails.
	 */
	public final boolean saveKeys(String pfx,ConnectionStore con){
		StringBuffer buf =new StringBuffer();
		for(Enumeration en =this.keys.elements();en.hasMoreElements();){
			Packet pkt =(Packet)en.nextElement();
			buf.append("K:"+pkt.count+":");
			KeyMap.writeEntry(pkt,buf);
		}//next
		byte[] data =buf.toString().getBytes();
		try {
			ConnectionStore.writeRecord("KEYS_"+pfx,data);
		}catch(java.io.IOException e){
			return false;
		}
		return true;
	}//end saveKeys	
	//---------------------------//
	// LOAD KEYS FROM RES
	public final void loadResource(String res, String prefix, String platform){
		java.io.InputStream in =this.getClass().getResourceAsStream(res);
		java.io.ByteArrayOutputStream baos =new java.io.ByteArrayOutputStream();
		byte buf[] =new byte[8*1024];
		try {
			// Reads in 8 KB chunks. A missing resource gives a null stream whose read throws; the
			// catch leaves the buffer empty, so nothing is parsed.
			for (int i; (i=in.read(buf)) >= 0; ) {
				baos.write(buf,0,i);
			}
			in.close();
			in =null;
		} catch (Exception e) {
			if(in!=null){
				try{
					in.close();
				}catch(Exception e2){}
			}
		}
		this.parse(new String(baos.toByteArray()),prefix,platform);
	}//end loadResource
	private static String readValue(DelimitedTokenizer tok){
		String str =tok.nextToken();
		String total =str;
		// A token ending in a single backslash is joined to the next one with the colon restored,
		// so "a\" and "b" give "a:b".
		while(str.endsWith("\\") && !str.endsWith("\\\\")){
			str =tok.nextToken();
			total =total.substring(0,total.length()-1)+":"+str; 
		}
		return total;
	}
	private static boolean matchFilter(String target,String filter, boolean eq){
		// A null target, such as an unknown platform, matches every filter, and "*" always
		// matches.
		if(target==null || filter.equals("*")){
			return true;
		}
		for(DelimitedTokenizer tok =new DelimitedTokenizer(filter,"|",false);;){
			String lk =tok.nextToken();
			// An empty alternative, as in "a||b", ends the scan early.
			if(lk==null || lk.length()==0){
				break;
			}
			// Alternatives are pipe-separated, lowercased substrings. With eq false, any hit
			// returns true; with eq true, the "!" form, any hit returns false.
			if(target.indexOf(lk.toLowerCase())>=0){
				return(eq ? false : true);
			}//endif
		}//next
		return(eq ? true : false);
	}
	public final void clear(){
		this.keys.removeAllElements();
		this.specials.removeAllElements();
		this.commands.removeAllElements();
	}
	public final void load(String prefix,ConnectionStore con){
		// Defaults load first; stored records then override entries with the same code or name.
		this.loadResource("/res/default.keys",prefix,System.getProperty("microedition.platform"));
		String[] recids =new String[]{"KEYS_","CMDS_","SPEC_"};
		for(int i=0;i<recids.length;i++){
			try{
				byte[] data =ConnectionStore.readRecord(recids[i]+prefix);
				if(data!=null){
					this.parse(new String(data),prefix,System.getProperty("microedition.platform"));
				}
			}catch(java.io.IOException e){ }
		}//next
	}//end load
	public final void parse(String input2, String scanner, String platform){
		String input =input2;
		String scannerLower =scanner!=null ? scanner.toLowerCase() : null;
		String platformLower =platform!=null ? platform.toLowerCase() : null;
		DelimitedTokenizer tok =new DelimitedTokenizer(input,"\r\n",false);
		// filter headers switch the following lines on or off until the next header
		boolean active =true;
		// Each header replaces the active state from the previous one; it does not narrow it.
		for(String tk =tok.nextToken();tk!=null;tk =tok.nextToken()){
			try{
				//------------------------//
				// FILTER STATEMENTS
				if(tk.startsWith("[T:")){
					// The substring removes the "[T:" prefix and the closing bracket.
					active =matchFilter(scannerLower,tk.substring(3,tk.length()-1),false);
				}else if(tk.startsWith("[T!:")){
					active =matchFilter(scannerLower,tk.substring(4,tk.length()-1),true);
				}else if(tk.startsWith("[P:")){
					active =matchFilter(platformLower,tk.substring(3,tk.length()-1),false);
				}else if(tk.startsWith("[P!:")){
					active =matchFilter(platformLower,tk.substring(4,tk.length()-1),true);
				}else if(active){
					//------------------------------------//
					// NORMAL SCANNING STATEMENTS
					//------------------------------------//
					DelimitedTokenizer tok2 =new DelimitedTokenizer(tk,":",false);
					tk=tok2.nextToken();
					if(tk.equals("K")){
						String keystr =tok2.nextToken();
						Packet k =this.parseEntry(tok2,null);
						// The search starts at index 1, so a leading minus is not read as a range.
						// "48-57" binds codes 48 to 57, each a separate copy of the parsed entry.
						if(keystr.indexOf('-',1)>0){
							// range of keys
							int startkey =KeyMap.parseCode(keystr.substring(0,keystr.indexOf('-',1)));
							int endkey =KeyMap.parseCode(keystr.substring(keystr.indexOf('-',1)+1));
							for(int i=startkey;i<=endkey;i++){
								Packet k2 =new Packet(k);	// clone the key
								k2.count =i;
								this.putKey(k2);
							}//next
						}else{
							k.count =KeyMap.parseCode(keystr);
							this.putKey(k);
						}
					}else if(tk.equals("C")){	//COMMANDS ONLY
						int keycode =KeyMap.parseCode(tok2.nextToken());
						// Command lines are "C:code:name:type:payload", and the name may hold
						// escaped colons.
						Packet c =this.parseEntry(tok2,readValue(tok2));
						c.count =keycode;
						this.putCommand(c);
					}else if(tk.equals("S")){
						Packet spec =this.parseEntry(tok2,readValue(tok2));
						this.putSpecial(spec);
					}else if(tk.equals("F")){
						this.files.addElement(tok2.nextToken());
					}
				}//endif
				//------------------------------------//
			}catch(Exception e){
				// A malformed line is printed and skipped, and parsing continues with the next
				// line.
				System.out.println(e.toString());
			}
		}//next
	}//end parse
	/**
	 * These getters return the live vectors, so changes made by a caller affect later lookups and
	 * saves.
	 */
	public final Vector getFiles(){
		return this.files;
	}
	public final Vector getKeys(){
		return this.keys;
	}
	public final Vector getSpecials(){
		return this.specials;
	}
	public final Vector getCommands(){
		return this.commands;
	}
	//---------------------------//
	public final void dispatch(Packet data){
		// Uses the name's bytes as the payload when the entry has no data.
		this.enqueue(data.type,data.data!=null ? data.data : data.name.getBytes());
	}
	//---------------------------//
	private static class Worker extends Thread {
		public boolean stopped;
		private final KeyMap owner;
		Worker(KeyMap map){
			this.owner =map;
			this.stopped =false;
		}
		public final void run(){
			while(!this.stopped){
				// The size check is made outside the lock; the pop under the lock takes the last
				// element, which is the oldest event.
				if(KeyMap.getQueue(this.owner).size() > 0){
					KeyMap.Event e =null;
					synchronized(KeyMap.getQueue(this.owner)){
						e =(KeyMap.Event)KeyMap.getQueue(this.owner).elementAt(KeyMap.getQueue(this.owner).size()-1);
						KeyMap.getQueue(this.owner).removeElementAt(KeyMap.getQueue(this.owner).size()-1);
					}
					// handle runs outside the lock, so enqueue is not blocked while an event is
					// being handled.
					this.owner.handle(e);
					e =null;
				}else{
					synchronized(KeyMap.getQueue(this.owner)){
						try{
							// The one-second timeout makes the loop recheck stopped even without a
							// notify.
							KeyMap.getQueue(this.owner).wait(1000);
						}catch(InterruptedException e){ }
					}
				}				
			}//more
		}//end run
	}//end Worker
	public static class Event {
		public int key;
		public byte[] data;
    	Event(byte key, byte[] data){
			// Widening keeps the sign, so type byte 0x80 arrives as key -128.
			this.key =(int)key;
			this.data =data;
		}
	}//end Event
	//---------------------------//
	public final Packet findKey(int count){
		for(int i=0;i<this.keys.size();i++){
			Packet key =(Packet)this.keys.elementAt(i);
			// Returns the first match, which is the only one, since putKey keeps codes unique.
			if(count==key.count){
				return key;
			}
		}//next
		return null;
	}//end findKey
	//---------------------------//
	public final void fireKey(int count){
    	DebugLog.log("Key:"+count+" ");
		Packet key =this.findKey(count);
		if(key!=null){
			// Unbound codes are ignored. Without data the payload is the code's low byte, so 300
			// sends 44.
			this.enqueue(key.type,key.data != null ? key.data : new byte[]{(byte)count});
		}
	}
	//---------------------------//
	public final void pressKey(int key){
		this.fireKey(key);
	}
	//---------------------------//
	private void dispatchByName(String name,Vector vec){
		for(int i=0;i<vec.size();i++){
			Packet pkt =(Packet)vec.elementAt(i);
			if(name.equals(pkt.name)){
				// Every entry with a matching name is enqueued.
				this.enqueue(pkt.type,pkt.data!=null ? pkt.data : name.getBytes());
			}
		}//next
	}
	//---------------------------//
	public final void dispatchSpecial(String name){
		this.dispatchByName(name,this.specials);
	}
	//---------------------------//
	protected boolean isSame(KeyMap.Event ev1, KeyMap.Event ev2){
		// Subclasses may override this to drop an event equal to the newest queued one; the
		// default keeps every event.
		return false;
	}
	//---------------------------//
	protected final void enqueue(byte key, byte[] data){
		synchronized(this.queue){
			KeyMap.Event ke =new KeyMap.Event(key,data);
			if(this.queue.size() > 0){
				// Only the newest queued event is compared. A duplicate is dropped, yet notify
				// still runs.
				if(!this.isSame(ke,(KeyMap.Event)this.queue.firstElement())){
					this.queue.insertElementAt(ke,0);
				}
			}else{
				this.queue.addElement(ke);
			}
			this.queue.notify();
		}
	}//end enqueue
	//---------------------------//
	protected abstract void handle(KeyMap.Event e);
	//---------------------------//
	static Vector getQueue(KeyMap km){
		// Static accessor that gives the nested Worker thread the owner's queue.
		return km.queue;
	}
}//end KeyMap
