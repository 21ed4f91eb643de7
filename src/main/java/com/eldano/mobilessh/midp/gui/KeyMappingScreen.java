/*
 * Lists a connection's key mappings from a ConnectionStore. Each row reads "key : action". A
 * TerminalKeyMap holds Packets whose count is the key code and whose type is the action. Edit and
 * Unmap recover the key code from the row text. New shows a capture canvas; when a key is released
 * there, handleDisplayable opens a KeyMappingForm. When that form returns through
 * handleDisplayable, its Packet replaces the entry with the same code or is appended, and the map
 * is saved again.
 */
package com.eldano.mobilessh.midp.gui;

import com.eldano.lcdui.DisplayableListener;
import com.eldano.lcdui.KeyMap;
import com.eldano.lcdui.Packet;
import com.eldano.mobilessh.TerminalKeyMap;
import com.eldano.mobilessh.midp.MobileSSHApp;
import com.eldano.util.ConnectionStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * This list is the command listener both for itself and for the capture canvas.
 */
public final class KeyMappingScreen
    extends List
    implements CommandListener, DisplayableListener {
    private KeyMap keyMap;
    
    private static final Command backCommand= new Command("Back",Command.CANCEL,1),
				 unmapCommand = new Command("Unmap",Command.SCREEN,4),
				 editCommand = new Command("Edit",Command.SCREEN,3),
				 newCommand = new Command("New",Command.SCREEN,2),
				 resetCommand = new Command("Reset to Defaults",Command.SCREEN,5);
    
    private DisplayableListener listener;
    private KeyMappingForm editor;
    private ConnectionStore settings;
    private String connectionName;

    public KeyMappingScreen(String connName, 
			    ConnectionStore db,
			    DisplayableListener l) {
	super("Key Mapping", List.IMPLICIT);
        setFitPolicy(Choice.TEXT_WRAP_OFF);
	
	// The map must be loaded before refreshList reads it.
	keyMap = new TerminalKeyMap();
	this.settings = db;
	this.connectionName = connName;
	this.listener = l;
	keyMap.load(connectionName, settings);

	refreshList();
	
	addCommand(editCommand);
	addCommand(backCommand);
	addCommand(resetCommand);
	addCommand(newCommand);
	addCommand(unmapCommand);
        setCommandListener(this);
	// Selecting a row works the same as choosing Edit.
	setSelectCommand(editCommand);
    }
    
    /**
     * Types other than 0 and 2 show their action name. Type 113 with data instead shows the data
     * as text. Type 0 with bytes 27 and 91 gives "Send '27,91'", and type 2 with "ls" gives
     * "'ls'". A single byte 8 or 127 adds (Backspace) or (Delete). Null data gives an empty
     * string.
     */
    private static String describeMapping(Packet data) {
	// type 0 sends raw data, type 2 sends text
	if(data.type != 0 && 
	   data.type != 2) {
	    if(data.type == 113 &&
	       data.data != null) {
		return new String(data.data);
	    } else {
		return actionName(data.type);
	    }
	}
	String result = "";
	if (data.data != null) {
	    if(data.type == 0) {
		result += "Send ";
	    }
	    result += "'";
	    for (int x = 0; x < data.data.length; x++) {
		if(data.type == 0) {
		    result += Integer.toString(data.data[x]);
		    if(x < data.data.length - 1) {
			result += ",";
		    }
		} else {
		    char c = (char) data.data[x];
		    result += c;
		}
	    }
	    
	    if (data.data.length == 1) {
		if(data.data[0] == 8) {
		    result += " (Backspace)";
		} else if (data.data[0] == 127) {
		    result += " (Delete)";
		}
	    }
	    
	    result += "'";
	}
	
	return result;
    }

    /**
     * Codes not listed here return "Other", and code 121 returns an empty string.
     */
    public static String actionName(byte code) {
	switch(code){
	case 1: 
	    return "Enter";
	case 122: 
	    return "Disconnect";
	
	case 20: 
	    return "Scroll Up";
	    
	case 21: 
	    return "Scroll Down";
	    
	case 22: 
	    return "Scroll Left";
	    
	case 23: 
	    return "Scroll Right";
	    
	case 0: 
	    return "Send Data";

	case 2: 
	    return "Send Text";

	case 5: 
	    return "Input";

	case 100: 
	    return "Toggle Scrolling";

	case 101: 
	    return "Enable Scrolling";

	case 102: 
	    return "Disable Scrolling";

	case 120: 
	    return "Close";

	case 121: 
	    return "";

	case 12: 
	    return "Left";

	case 13: 
	    return "Right";
	    
	case 11: 
	    return "Down";
	    
	case 10: 
	    return "Up";
	case 110: 
	    return "Ctrl+";
	case 111: 
	    return "Alt+";
	case 104: 
	    return "Toggle Local Input";
	case 113: 
	    return "Special Key";
	case 105: 
	    return "Enable Local Input";
	case 106: 
	    return "Disable Local Input";
	case 112: 
	    return "Show Special Keys Screen";
	case 24: 
	    return "Cursor Up";
	case 25: 
	    return "Cursor Down";
	case 26: 
	    return "Cursor Left";
	case 27: 
	    return "Cursor Right";
	default: return "Other";
	}
    }
    
    /**
     * Printable ASCII from 33 to 126 is shown as the character itself, and codes -1 to -4 as arrow
     * names. Anything else, such as 32, becomes "<32>".
     */
    private static String keyName(int keyCode) {
	if(keyCode >= 33 && keyCode <= 126) {
	    return "" + ((char)keyCode);
	}
	else if(keyCode == - 1)
	    return "<Up>";
	else if(keyCode == - 2)
	    return "<Down>";
	else if(keyCode == - 3)
	    return "<Left>";
	else if(keyCode == - 4)
	    return "<Right>";
	
	return "<" + keyCode + ">";
    }
    
    /**
     * Reverses keyName. The search for ':' starts at index 1, so for the ':' key the row ": : ..."
     * is cut at index 2 and yields ':' (58). "<Up>" gives -1 and "<32>" gives 32.
     */
    private static int parseKeyCode(String name) {
	if(name.indexOf(":",1) >= 0) {
	    name = name.substring(0,name.indexOf(":",1)).trim();
	}
	
	if(name.startsWith("<") && name.endsWith(">")) {
	    String sub = name.substring(1,name.length() - 1);
	    if(sub.equals("Up"))
		return - 1;
	    if(sub.equals("Down"))
		return - 2;
	    if(sub.equals("Right"))
		return - 4;
	    if(sub.equals("Left"))
		return - 3;
	    return Integer.parseInt(sub);
	} else {
	    return  name.charAt(0);
	}
	
    }
    
    /**
     * Rows follow the order of the key vector. Type-0 entries with no data and type-127 entries
     * get no row.
     */
    private void refreshList() {
	deleteAll();
	for(int index = 0; index<keyMap.getKeys().size(); index++) {
	    Packet p = null;
	    p = (Packet)keyMap.getKeys().elementAt(index);
	    if(p.type == 0 && 
	       p.data == null) {
		continue;
	    }
	    // 127 marks an unmapped key
	    if(p.type == 127) {
		continue;
	    }
	    String kvalue = keyName(p.count);
	    String description = describeMapping(p);
	    
	    append(kvalue + " : " + description, null);
	}
    }
    
    /**
     * The canvas's only command is Cancel, which returns to the list.
     */
    public final void commandAction(Command c, Displayable d) {
	if(d instanceof KeyCaptureCanvas) {
	    // cancel on the key capture canvas returns to the list
	    MobileSSHApp.instance.getDisplay().setCurrent(this);
	    return;
	}
	
	if(c == backCommand) {
	    if(listener != null) {
		listener.handleDisplayable(this);
	    }
	} else if ((c == editCommand || c == unmapCommand) && getSelectedIndex() < 0) {
	    // empty list: nothing to edit or unmap
	} else if (c == editCommand) {
	    String name = getString(getSelectedIndex());
	    // The name is cut here as well as inside parseKeyCode; cutting an already-cut name changes
	    // nothing.
	    if(name.indexOf(":",1) > 0)
		name = name.substring(0,name.indexOf(":",1)).trim();
	    int keyCode = parseKeyCode(name);
	    editor = new KeyMappingForm(name,
					keyMap.findKey(keyCode),
					keyMap, MobileSSHApp.instance.getDisplay(),
					this);
	    MobileSSHApp.instance.getDisplay().setCurrent(editor);
	} else if (c == unmapCommand) {
	    String name = getString(getSelectedIndex());
	    if(name.indexOf(":",1) > 0)
		name = name.substring(0,name.indexOf(":",1)).trim();
	    int keyCode = parseKeyCode(name);
	    // The entry stays in the map marked 127 and is saved that way, so refreshList hides it.
	    keyMap.findKey(keyCode).type = 127;
	    keyMap.saveKeys(connectionName,settings);
	    refreshList();
	} else if(c == resetCommand) {
	    // Deletes the stored mappings, then reloads the map from the store.
	    KeyMap.deleteKeys(connectionName,settings);
	    keyMap.clear();
	    keyMap.load(connectionName,settings);
	    refreshList();
	} else if(c == newCommand) {
	    KeyCaptureCanvas canvas = new KeyCaptureCanvas();
	    MobileSSHApp.instance.getDisplay().setCurrent(canvas);
	}
    }
    
    /**
     * Shows the list first, so a null mapping from the editor just returns to it. Otherwise only
     * the first entry with the same key code is replaced.
     */
    public final void handleDisplayable(Displayable d) {
	MobileSSHApp.instance.getDisplay().setCurrent(this);
	if(editor != null && d == editor) {
	    Packet p = editor.getMapping();
	    if(p == null) {
		return;
	    }
	    boolean found = false;
	    
	    for(int i = 0; 
		i<keyMap.getKeys().size();
		i++) {
		if(((Packet)
		    keyMap.getKeys().elementAt(i)).count == 
		   p.count) {
		    keyMap.getKeys().
			setElementAt(p, i);
		    found = true;
		    break;
		}
	    }

	    if(!found) {
		keyMap.getKeys().addElement(p);
	    }
	    
	    keyMap.saveKeys(connectionName,settings);
	    refreshList();
	} else if(d instanceof KeyCaptureCanvas) {
	    KeyCaptureCanvas canvas = (KeyCaptureCanvas)d;
	    int keyCode = canvas.keyCode;
	    // Starts as type 0 with no data, which refreshList would hide unless the editor fills it
	    // in.
	    Packet p = new Packet((byte)0,
				  null, null);
	    p.count = keyCode;
	    editor = new KeyMappingForm(keyName(keyCode),
					p,
					keyMap,
					MobileSSHApp.instance.getDisplay(),
					this);
	    
	    MobileSSHApp.instance.getDisplay().setCurrent(editor);
	}
    }

    /**
     * Records the code when the key is released and passes itself to handleDisplayable, which
     * opens the editor for that key.
     */
    private final class KeyCaptureCanvas extends Canvas {
	public int keyCode;
	
	public KeyCaptureCanvas() {
	    addCommand(new Command("Cancel", Command.CANCEL, 1));
	    setCommandListener(KeyMappingScreen.this);
	}
	
	protected final void paint(Graphics g) {
	    g.setColor(MobileSSHApp.instance.
		       getDisplay().
		       getColor(Display.COLOR_FOREGROUND));
	    g.drawString("Press key to map/remap",
			      getWidth()/2, 10,
			      Graphics.TOP | Graphics.HCENTER);
	}
	
	protected final void keyReleased(int code) {
	    keyCode = code;
	    handleDisplayable(this);
	}
    }
}
