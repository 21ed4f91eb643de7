/*
 * Shows the saved connections as an implicit list whose rows are names read from a record store,
 * sorted case-insensitively and tagged with an icon chosen by protocol and terminal type. Every
 * command reaches commandAction, including those on the delete alert, rename form, import choice
 * list and import confirmation form, because each sets this screen as its listener. Importing runs
 * in stages: the choice list opens an ImportForm, the form hands control back through showDisplay,
 * the text is parsed into importedSessions, and after confirmation runImport saves each entry on a
 * background thread. The static currentTerminal allows only one terminal session to be started
 * from here at a time.
 */
package unnamed;

import com.eldano.mobilessh.midp.MobileSSHApp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SessionListScreen extends List implements CommandListener, DisplaySwitcher {
	/**
	 * Every read, save and delete of saved connections goes through this helper; the import thread
	 * reaches it through getSessionStore.
	 */
	private RecordStoreUtil sessionStore = new RecordStoreUtil();
	/**
	 * Priority numbers set the menu order, with lower values placed first; dispatch compares
	 * Command instances by identity, so each confirmation gets its own Yes/No/OK objects.
	 */
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 14);
	private static final Command newCommand = new Command("New", Command.SCREEN, 2);
	private static final Command connectCommand = new Command("Connect", Command.OK, 1);
	private static final Command deleteCommand = new Command("Delete", Command.ITEM, 4);
	private static final Command deleteYesCommand = new Command("Yes", Command.OK, 1);
	private static final Command deleteNoCommand = new Command("No", Command.CANCEL, 2);
	private static final Command editCommand = new Command("Edit", Command.ITEM, 3);
	private static final Command clearKeyCacheCommand = new Command("Clear SSH Key Cache", Command.SCREEN, 6);
	private static final Command importCommand = new Command("Import", Command.SCREEN, 5);
	private static final Command importOkCommand = new Command("OK", Command.OK, 1);
	private static final Command importCancelCommand = new Command("Cancel", Command.CANCEL, 3);
	private static final Command importYesCommand = new Command("Yes", Command.OK, 1);
	private static final Command importNoCommand = new Command("No", Command.CANCEL, 2);
	private static final Command copyCommand = new Command("Copy Session", Command.SCREEN, 7);
	private static final Command renameCommand = new Command("Rename", Command.SCREEN, 8);
	private static final Command renameOkCommand = new Command("OK", Command.OK, 1);
	private static final Command renameCancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private static final Command settingsCommand = new Command("Settings", Command.SCREEN, 9);
	private static final Command aboutCommand = new Command("About", Command.SCREEN, 10);
	private static final Command registerCommand = new Command("Register", Command.SCREEN, 12);
	private static final Command helpCommand = new Command("Help", Command.SCREEN, 11);
	private static Command debugCommand = new Command("Debug", Command.SCREEN, 14);
	
  /**
   * Each icon stays null if its resource fails to load, and a row appended with a null image shows
   * text only.
   */
  private Image iconSsh = null;
  private Image iconTelnet = null;
  private Image icon5250 = null;
  private Image icon3270 = null;
	
	private MobileSSHApp midlet;
	
	private ImportForm importScreen;
	private KeyMappingScreen keyMappingScreen;
	
	private Form renameForm;
	private TextField renameField;
	
	/**
	 * While this is non-null, connectCommand starts no new session.
	 */
	public static MidpSession currentTerminal = null;
	
	public SessionListScreen(MobileSSHApp midlet) 
	{
		// In IMPLICIT mode, picking a row fires the select command, which refreshList sets to
		// connectCommand whenever rows exist.
		super("Mobile SSH", Choice.IMPLICIT);
		
		this.setCommandListener(this);
		
		// Commands that act on a selected row are not added here; refreshList adds them only when
		// at least one connection is listed.
		this.addCommand(SessionListScreen.newCommand);
		this.addCommand(SessionListScreen.exitCommand);
		this.addCommand(SessionListScreen.importCommand);
		this.addCommand(SessionListScreen.settingsCommand);
		this.addCommand(SessionListScreen.aboutCommand);
		this.addCommand(SessionListScreen.clearKeyCacheCommand);
		this.addCommand(SessionListScreen.helpCommand);
		
		this.iconSsh = loadIcon("/img/icon_ssh.png");
    this.iconTelnet = loadIcon("/img/icon_telnet.png");
    
    this.icon5250 = loadIcon("/img/icon_5250.png");
    this.icon3270 = loadIcon("/img/icon_3270.png");
    
    // Resize the icons for a more uniform look
    try {
    	// A temporary row gives getFont(0) an element to query, and it is deleted straight away; a
    	// 16-pixel font height gives 13-pixel icons. If anything throws, the icons not yet scaled
    	// keep their loaded size.
    	this.append("blah", null);
    	int iconSize = this.getFont(0).getHeight() - 3;
    	this.delete(0);
    	
    	this.iconSsh = ImageScaler.scaleToHeight(this.iconSsh, iconSize);
    	this.iconTelnet = ImageScaler.scaleToHeight(this.iconTelnet, iconSize);
    	this.icon5250 = ImageScaler.scaleToHeight(this.icon5250, iconSize);
    	this.icon3270 = ImageScaler.scaleToHeight(this.icon3270, iconSize);
    	
		}catch (Exception ex) {
			
		}
    
		this.midlet = midlet;
	}
	
  /**
   * A missing image resource returns null instead of failing construction.
   */
  private static Image loadIcon(String path){
    try{
      return Image.createImage(path);
    }catch(IOException ioex){
      return null;
    }
  }
  
	/**
	 * Rebuilds every row from the store, remembering the selected index so it can be restored
	 * after the rebuild.
	 */
	public final void refreshList()
	{
		int selectedIndex = this.getSelectedIndex();
		this.deleteAll();
		
		try {
			// This runs on every refresh while the "paid" setting is false; in LCDUI, adding a
			// command that is already present has no effect.
			if (!SettingsStore.getBoolean("paid", false)) {
				this.addCommand(SessionListScreen.registerCommand);
			}
			
			Vector connections = sessionStore.readAllRecords(ConnectionSettings2.storeName);
		
			// When the store is empty, the row commands and the select command are removed so
			// nothing can act on a missing selection.
			if (connections == null || connections.size() == 0) {
				this.removeCommand(SessionListScreen.deleteCommand);
				this.removeCommand(SessionListScreen.connectCommand);
				this.removeCommand(SessionListScreen.copyCommand);
				this.removeCommand(SessionListScreen.editCommand);
				this.removeCommand(SessionListScreen.renameCommand);
				this.setSelectCommand(null);
				return;
			}
			
			SessionListScreen.sortSessions(connections);
			
			for (int i = 0; i < connections.size(); i++) {
				ConnectionSettings2 settings = (ConnectionSettings2)connections.elementAt(i);
				
				// Protocol 1 gets the SSH icon; otherwise termType 0, 2 and 1 pick the telnet,
				// 3270 and 5250 icons. A record matching none of these gets no row. Rows are later
				// looked up by text, not by index.
				if (settings.protocol == 1){
          this.append(settings.name, this.iconSsh);
				}
				else if (settings.termType == 0) {
				  this.append(settings.name, this.iconTelnet);
				}
				else if (settings.termType == 2) {
	        this.append(settings.name, this.icon3270);
        }
				else if (settings.termType == 1) {
          this.append(settings.name, this.icon5250);
        } 
			}
			
			this.addCommand(SessionListScreen.connectCommand);
			this.addCommand(SessionListScreen.copyCommand);
			this.addCommand(SessionListScreen.deleteCommand);
			this.addCommand(SessionListScreen.editCommand);
			this.addCommand(SessionListScreen.renameCommand);
			this.setSelectCommand(SessionListScreen.connectCommand);
			// The old index is clamped to the last row: if row 5 was selected and one record was
			// deleted, leaving 5 rows, row 4 is selected. An old index of -1 makes this call
			// throw, and the catch below absorbs it after the commands are already set.
			this.setSelectedIndex(Math.min(selectedIndex, this.size() - 1), true);
		}
		catch(Exception ex){
		}
		
	}
	
	/**
	 * Sorts the session in the provided Vector
	 * @param connections The sessions to sort
	 */
	private static void sortSessions(Vector connections){
		// Insertion sort on lower-cased names, stable for equal keys: ["b","A","a"] becomes
		// ["A","b","a"] and then ["A","a","b"]. The loop stops at the first neighbour that is not
		// greater, so "a" stays after "A".
		for (int i = 1; i < connections.size(); i++) {
			for (int j = i; j > 0; j--){
				ConnectionSettings2 prevSession = (ConnectionSettings2) connections.elementAt(j - 1);
				ConnectionSettings2 session = (ConnectionSettings2) connections.elementAt(j);
				if (session.name.toLowerCase().compareTo(prevSession.name.toLowerCase()) >= 0)
					break;
				
				connections.setElementAt(prevSession, j);
				connections.setElementAt(session, j - 1);
			}
		}
	}
	
	  
	/**
	 * Returns the row text, or null when nothing is selected; the caller uses this name as the key
	 * for load, removeSettings, copy and rename.
	 */
	private String getSelectedName()
	{
		String str = null;
		
		int index = this.getSelectedIndex();
		if (index >= 0) str = this.getString(index);
		return str;
	}
	
	/**
	 * Filled by showDisplay from parsed import text and read by runImport's thread; the "No"
	 * choice discards it.
	 */
	private Hashtable importedSessions = null;
	
	/**
	 * The displayable d may be this list or any alert, form or list created below, since they all
	 * route their commands here.
	 */
	public final void commandAction(Command c, Displayable d) 
	{
		if (c == SessionListScreen.exitCommand) {
			MobileSSHApp.instance.notifyDestroyed();
		}
		else if (c == SessionListScreen.newCommand) {
			Log.logObject("CMD_NEW selected");
			
			new ConnectionSettings2();
			MobileSSHApp.instance.showConnectionSettings();
		}
		else if (c == SessionListScreen.connectCommand) {
			// A connect request while currentTerminal is set does nothing. The terminal size is
			// seeded from this list's size only if it is not already positive.
			ConnectionSettings2 settings = ConnectionSettings2.load(this.getSelectedName(), sessionStore);
			
			if (SessionListScreen.currentTerminal == null) {
				if (TerminalItem.contentHeight <= 0) TerminalItem.contentHeight = this.getHeight();
				if (TerminalItem.contentWidth <= 0) TerminalItem.contentWidth = this.getWidth();
				
				SessionListScreen.currentTerminal = new MidpSession(settings, this.midlet);
				SessionListScreen.currentTerminal.connect();
			}
			
		}
		else if (c == SessionListScreen.editCommand) {
			String name = getSelectedName();
			ConnectionSettings2 settings = ConnectionSettings2.load(name, sessionStore);
			
			// If no record with the selected name loads, the edit command does nothing.
			if (settings != null) {
				this.midlet.getDisplay().setCurrent(new ConnectionForm(settings, this.midlet));
			}
			
		}
		else if (c == SessionListScreen.deleteCommand) {
			String selectedName = this.getSelectedName();
			// The selection does not change while the alert is up, so deleteYesCommand reads the
			// same name again.
			Alert deleteAlert = new Alert("Confirm Delete", "Are you sure you want to delete " + selectedName + "?", null, AlertType.CONFIRMATION);
			deleteAlert.addCommand(SessionListScreen.deleteYesCommand);
			deleteAlert.addCommand(SessionListScreen.deleteNoCommand);
			deleteAlert.setCommandListener(this);
			
			this.midlet.getDisplay().setCurrent(deleteAlert);
		}
		else if (c == SessionListScreen.deleteYesCommand) {
			String selectedName = this.getSelectedName();
			// The list is rebuilt only when removal reports success; either way the list is shown
			// again.
			if (ConnectionSettings2.removeSettings(selectedName, sessionStore)){
				refreshList();
			}
			
			this.midlet.getDisplay().setCurrent(this);
		}
		else if (c == SessionListScreen.deleteNoCommand) {
			this.midlet.getDisplay().setCurrent(this);
		}
		else if (c == SessionListScreen.registerCommand) {
			RegisterScreen screen = new RegisterScreen(this.midlet);
			this.midlet.getDisplay().setCurrent(screen);
		}
		else if (c == SessionListScreen.aboutCommand) {
			AboutScreen aboutScreen = new AboutScreen(this.midlet, this);
			this.midlet.getDisplay().setCurrent(aboutScreen);
		}
		else if (c == SessionListScreen.clearKeyCacheCommand){
			try {
				// Drops the whole host key store; if deletion fails, no alert is shown.
				RecordStoreUtil.deleteStore("SSHHostKeys");
				MobileSSHApp.instance.getDisplay().setCurrent(new Alert("Cleared SSH key cache", null, null, AlertType.INFO));
				
			}catch (Exception ex) {
			}
		}
		else if (c == SessionListScreen.helpCommand) {
			TextViewer viewer = new TextViewer("Saved Connections Screen", "/res/ConnectionListScreen.txt", this);
			this.midlet.getDisplay().setCurrent(viewer);
		}
		else if (c == SessionListScreen.copyCommand) {
			// Finds the record with exactly the selected name, then tries names case-insensitively
			// until one is unused: "Copy of X", then "Copy (2) of X", "Copy (3) of X" and so on.
			// For example, if "Copy of X" exists, the second pass picks "Copy (2) of X". The
			// record read here is renamed in memory and saved under the new name.
			String selectedName = this.getSelectedName();
			try{
				ConnectionSettings2 sessionToCopy = null;
				
				Vector connections = sessionStore.readAllRecords(ConnectionSettings2.storeName);
				for (int i = 0; i < connections.size(); i++){
					if (((ConnectionSettings2)connections.elementAt(i)).name.equals(selectedName)){
						sessionToCopy = (ConnectionSettings2)connections.elementAt(i);
						break;
					}
				}
										
				String baseName = "Copy of " + selectedName;
				
				String newName = baseName;
				boolean nameFound = false;
									
				for (int i = 1; !nameFound; i++){
					nameFound = true;
					for (int j = 0; j < connections.size(); j++){
						if (((ConnectionSettings2)connections.elementAt(j)).name.toLowerCase().equals(newName.toLowerCase())){
							nameFound = false;
							break;
						}
					}
									
				
					if (!nameFound){								
						newName = "Copy (" + (i + 1) + ") of " + selectedName;
					}
				}
			
				sessionToCopy.name = newName;
				ConnectionSettings2.save(sessionToCopy, true,sessionStore);
				this.refreshList();
				
			}catch (Exception ex) {
			}
		}
		else if (c == SessionListScreen.renameCommand) {
			// Show text item to get the new name
			StringItem prompt = new StringItem(null, "Enter a new name for " + this.getSelectedName());
			
			// The form and field are kept as fields so renameOkCommand can read the entered text
			// later; names are capped at 200 characters.
			this.renameField = new TextField("New name:", "", 200, TextField.ANY);
			
			this.renameForm = new Form("Rename", new Item[] {prompt, this.renameField});
			
			this.renameForm.addCommand(SessionListScreen.renameOkCommand);
			this.renameForm.addCommand(SessionListScreen.renameCancelCommand);
		
			this.renameForm.setCommandListener(this);
			
			MobileSSHApp.instance.getDisplay().setCurrent(this.renameForm);
		}
		else if (c == SessionListScreen.renameOkCommand) {
			// An empty name does nothing and leaves the rename form showing. The new name is saved
			// with the false flag before the old record is removed, so a refused save keeps the
			// original. The warning alert has no next screen, so it returns to the rename form for
			// another try. Both the success path and the exception path end by calling
			// checkLicense on the midlet.
			if (this.renameField.getString().length() > 0) {
				
				// Get the connection to edit
				ConnectionSettings2 settings = ConnectionSettings2.load(this.getSelectedName(), sessionStore);
				
				// Save the current name so we can delete later
				String oldName = settings.name;
				
				// Set the new name
				settings.name = this.renameField.getString();
				
				try {
				// Save it
					boolean saved = ConnectionSettings2.save(settings, false, sessionStore);
				
					// If the connection already exists show error
					if (!saved) {
						MobileSSHApp.instance.getDisplay().setCurrent(new Alert("Connection exists", "A connection named " + this.renameField.getString() + " already exists", null, AlertType.WARNING));
						return;
					}
				
				ConnectionSettings2.removeSettings(oldName, sessionStore);
				
				MobileSSHApp.instance.checkLicense();
				}catch (Exception ex) {
      		MobileSSHApp.instance.checkLicense();
				}
				
        return;
			}
		}
		else if (c == SessionListScreen.renameCancelCommand) {
			MobileSSHApp.instance.getDisplay().setCurrent(this);
		}
		else if (c == SessionListScreen.importCommand) {
			// Show import form
			List choice = new List("Import Connection Info", Choice.IMPLICIT);
			choice.append("Import from File", null);
			choice.append("Import from URL", null);
			
			choice.addCommand(SessionListScreen.importOkCommand);
			choice.setSelectCommand(SessionListScreen.importOkCommand);
			choice.addCommand(SessionListScreen.importCancelCommand);
			choice.setCommandListener(this);
			
			this.midlet.getDisplay().setCurrent(choice);
		}
		else if (c == SessionListScreen.importOkCommand) {
			// importOkCommand is attached only to the choice list above, so d is always that list.
			List choice = (List)d;
			
			if (choice.getSelectedIndex() == 0) {
				// The two forms differ only in title, prompt and the boolean flag. Passing this as
				// the switcher means the form reports back through showDisplay, which reads its
				// data.
				this.importScreen = new ImportForm("Import from file", "Enter the path to the file containing your session information", false, this, MobileSSHApp.instance);
				this.midlet.getDisplay().setCurrent(this.importScreen);
				return;
			}
			else {
				this.importScreen = new ImportForm("Import from URL", "Enter the URL to the file containing your session information", true, this, MobileSSHApp.instance);
				this.midlet.getDisplay().setCurrent(this.importScreen);
				return;
			}
		}
		else if (c == SessionListScreen.importCancelCommand) {
			this.midlet.getDisplay().setCurrent(this);
		}
		else if (c == SessionListScreen.importYesCommand) {
			// Only the confirmation forms built in showDisplay carry this command, so
			// importedSessions holds the parsed entries.
			System.out.println("Import Yes");
			runImport();
		}
		else if (c == SessionListScreen.importNoCommand) {
			System.out.println("Import no");
			this.importedSessions = null;
			this.midlet.getDisplay().setCurrent(this);
		}
		else if (c == Alert.DISMISS_COMMAND) {
			MobileSSHApp.instance.getDisplay().setCurrent(this);
		}
		else if (c == SessionListScreen.settingsCommand) {
			this.midlet.getDisplay().setCurrent(new SettingsForm(this.midlet, this.sessionStore, this));
		}
		else if (c == SessionListScreen.debugCommand) {
			this.midlet.showMenu();
		}
	}
	
	/**
	 * If the user confirms with nothing parsed, the list is shown again. Otherwise an info alert
	 * with a running gauge is shown while a separate thread saves the entries, so the UI thread is
	 * not blocked.
	 */
	private void runImport() {
		if (this.importedSessions == null) {
			MobileSSHApp.instance.getDisplay().setCurrent(this);
			return;
		}
		
		System.out.println("Sessions not null");
		Gauge g = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		System.out.println("Constructing alert");
		Alert a = new Alert("Importing", "Importing sessions", null, AlertType.INFO);
		
		try {
			a.setIndicator(g);
		} catch (IllegalArgumentException ex) {
			// MicroEmulator 2.0.4 refuses every Gauge as an indicator; the alert then has none.
		}
		a.setCommandListener(this);
		
		// The list is made current before the alert, so the confirmation form is no longer the
		// screen behind it.
		this.midlet.getDisplay().setCurrent(this);
		
		System.out.println("Displaying alert");
		this.midlet.getDisplay().setCurrent(a);
		
		System.out.println("Importing");
		
		// Hashtable.elements() yields the stored entry strings; each one is parsed into a fresh
		// settings object and saved with the true flag. An entry that fails to parse is skipped,
		// and a save exception moves on to the next entry. checkLicense runs once after all
		// entries.
		Thread importThread = new Thread(){
			public final void run() {
				Enumeration sessionEnum = SessionListScreen.this.importedSessions.elements();
				
				while (sessionEnum.hasMoreElements()){
					String str = (String)sessionEnum.nextElement();
					
					ConnectionSettings2 settings = new ConnectionSettings2();
					
					if (ConnectionSettings2.parseInto(settings, str)) {
						try {
						ConnectionSettings2.save(settings, true, SessionListScreen.getSessionStore(SessionListScreen.this));
						}catch (Exception ex) {
						}
					}			
				}
				MobileSSHApp.instance.checkLicense();
			}
		};
		importThread.start();
	}
	
	/**
	 * This is the callback for child screens that finish. For the import form, null data goes
	 * straight back to the list; otherwise the text is parsed and the entry count picks a singular
	 * confirmation, a plural one, or an alert that stays up until dismissed when the count is
	 * zero.
	 */
	public final void showDisplay(Displayable d) {
		if (d == this.importScreen) {
			Displayable nextDisplay = this;
			if (this.importScreen.data != null) {
				// The bytes are decoded with the platform's default character encoding.
				this.importedSessions = ConnectionSettings2.parseEntries(new String(this.importScreen.data));
				
				if (this.importedSessions.size() == 1) {
					// Show confirm import prompt
					Form confirm = new Form("Importing");
					StringItem str = new StringItem(null, "1 connection was found, do you want to import it? (This will overwrite any existing connection with the same name)");
					confirm.append(str);
					confirm.addCommand(SessionListScreen.importYesCommand);
					confirm.addCommand(SessionListScreen.importNoCommand);
					confirm.setCommandListener(this);
					nextDisplay = confirm;
				}
				else if (this.importedSessions.size() > 1) {
					// Show confirm import prompt
					Form confirm = new Form("Importing");
					StringItem str = new StringItem(null, this.importedSessions.size() + " connections were found, do you want to import them? (This will overwrite any existing connections with the same name)");
					confirm.append(str);
					confirm.addCommand(SessionListScreen.importYesCommand);
					confirm.addCommand(SessionListScreen.importNoCommand);
					confirm.setCommandListener(this);
					nextDisplay = confirm;
				}
				else {
					Alert notFound = new Alert("Importing", "No sessions were found", null, AlertType.INFO);
					notFound.setTimeout(Alert.FOREVER);
					nextDisplay = notFound;
				}
			}
			MobileSSHApp.instance.getDisplay().setCurrent(nextDisplay);
			
			// Clearing the reference stops a later showDisplay from matching a finished import
			// form.
			this.importScreen = null;
			return;
		}
		else if (d == this.keyMappingScreen) {
			this.keyMappingScreen = null;
		}
		
		this.midlet.getDisplay().setCurrent(this);
	}

		
	/**
	 * Static accessor for the parsed import entries of a given screen.
	 */
	public static Hashtable getImportedSessions(SessionListScreen screen)
	{
	    return screen.importedSessions;
	}

	
	/**
	 * Lets the anonymous import thread reach the store through a static call.
	 */
	public static RecordStoreUtil getSessionStore(SessionListScreen screen)
	{
	    return screen.sessionStore;
	}
	
}
