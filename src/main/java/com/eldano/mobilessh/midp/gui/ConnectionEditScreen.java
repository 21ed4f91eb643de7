/*
 * Edits one connection record in a single form. The constructor fills the controls from the given
 * ConnectionInfo. layoutItems decides which controls appear for the chosen connection type.
 * saveConnection validates the controls, copies them back into that same ConnectionInfo object and
 * writes it to MobileSSHApp.recordStore. commandAction handles Save, Cancel and Connect from the
 * form, and OK, Import, Clear and Cancel from a separate private-key TextBox. An ImportForm
 * returns to this screen through handleDisplayable, which puts the imported text into that
 * TextBox.
 */
package com.eldano.mobilessh.midp.gui;

import com.eldano.lcdui.ChoiceItem;
import com.eldano.lcdui.DisplayableListener;
import com.eldano.mobilessh.ConnectionInfo;
import com.eldano.mobilessh.midp.MobileSSHApp;
import com.eldano.mobilessh.midp.gui.session.TerminalItem;
import com.eldano.mobilessh.midp.session.MidpSession;
import com.eldano.util.DebugLog;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The form is its own command and item-state listener. It also receives ImportForm's return
 * through DisplayableListener.
 */
public final class ConnectionEditScreen 
    extends Form 
    implements CommandListener, ItemStateListener, DisplayableListener {
    // the form controls
    private TextField nameField,
		      hostField,
		      portField;
    /**
     * Index 0 is Telnet, 1 SSH, 2 TN5250 and 3 TN3270. The constructor and saveConnection
     * translate these indices to and from protocol and termType.
     */
    private ChoiceItem connectionTypeGroup;
    private TextField termTypeField;
    /**
     * The selected index is stored as sshVersion unchanged (0 to 3), and read back the same way.
     */
    private ChoiceItem sshVersionGroup;
    private ChoiceItem fontSizeGroup;
    private TextField usernameField,
		      passwordField,
		      rowsField,
		      columnsField,
		      scrollbackField;
    private ChoiceGroup lineWrapGroup;
    /**
     * Rebuilt on every layoutItems call, so its selection comes from connectionInfo.crlf, not from
     * what was on screen before. Index 0 means crlf is true.
     */
    private ChoiceItem enterSendsGroup;
    private ChoiceGroup vt100Group;
    private ChoiceGroup localInputGroup;
    private ChoiceGroup localEchoGroup;
    private ChoiceGroup keepAliveGroup;
    private TextField backgroundField, foregroundField;
    private TextField deviceNameField;
    
    /**
     * This is the caller's object, not a copy, so every change saveConnection makes is visible to
     * whoever holds it.
     */
    private ConnectionInfo connectionInfo;
    
    /**
     * Set only while the key editor is open. OK and Cancel set it to null, so later events from an
     * old box no longer match the d == keyTextBox test.
     */
    private TextBox keyTextBox;
    
    /**
     * Created on the first Import and reused after that.
     */
    private ImportForm keyImportScreen;
    private MobileSSHApp app;
    
    // the commands this form will use
    private static final Command cancelCommand = new Command("Cancel", 
            Command.CANCEL, 1),
            saveCommand  = new Command("Save", Command.OK, 1),
            connectCommand = new Command("Connect", Command.SCREEN, 1),
            sshKeyCommand = new Command("SSH2 Private Key", Command.SCREEN, 3),
            
            okCommand = new Command("OK", Command.OK, 1),
            importCommand = new Command("Import from file", 
            Command.SCREEN, 2),
            clearKeyCommand = new Command("Clear key", 
            Command.SCREEN, 3);
    
    /**
     * Name the record had when the form opened or was last saved under; saving under another name
     * checks for a clash and then removes the record under this one.
     */
    private String originalName;
    
    /**
     * The font-size index last acted on. itemStateChanged compares against it so that
     * checkDimensions runs only when the choice really changes.
     */
    int fontSizeIndex = -1;
    
    /**
     * If the name is empty, the title is "New Connection".
     */
    public ConnectionEditScreen(ConnectionInfo connection, MobileSSHApp app) {
        // create the form, passing in the connection name as the form title
        // create the text fields, filling in any data from the passed in 
        // connection
        super(connection.name.length() == 0 ? "New Connection" : connection.name);
        this.app = app;
        // Any exception during setup is only logged. The form may then be left with some controls
        // missing.
        try {
            this.connectionInfo = connection;
            originalName = connection.name;
            nameField =
                    new TextField("Name:", this.connectionInfo.name, 200, 0);
            
            hostField =
                    new TextField("Host/IP:", this.connectionInfo.hostname,
                    200, TextField.URL );
            
            portField =
                    new TextField("Port:",
                    Integer.toString(this.connectionInfo.port), 5,
                    TextField.NUMERIC);
            
            connectionTypeGroup =
                    new ChoiceItem("Connection Type:", 
                        new String[] {"Telnet",  "SSH", "TN5250", "TN3270"}, 
                        app.getDisplay(), this, this);
            
            
            // protocol 1 selects SSH whatever termType holds. Otherwise termType 2 selects TN3270,
            // termType 1 selects TN5250, and any other value selects Telnet.
            if (this.connectionInfo.protocol == 1) {
                connectionTypeGroup.setSelected(1);
            } else {
                if (this.connectionInfo.termType == 2) {
                    connectionTypeGroup.setSelected(3);
                }
                else if (this.connectionInfo.termType == 1) {
                    connectionTypeGroup.setSelected(2);
                }
                else {
                    connectionTypeGroup.setSelected(0);
                }
            }
            
            connectionTypeGroup.setLayout(Item.LAYOUT_TOP);
            termTypeField =
                    new TextField("Send Termtype String:", 
                    this.connectionInfo.ttypeString, 
                    200, 0);
            sshVersionGroup =
                    new ChoiceItem("Preferred SSH Version:", 
                        new String[] {"2", "1", "2 only", "1 only"}, 
                        app.getDisplay(), this, this);
            sshVersionGroup.setLayout(Item.LAYOUT_TOP);
            
            // Values 0, 1 and 2 select the matching index. Any other value, for example 7, selects
            // index 3 ("1 only").
            if (this.connectionInfo.sshVersion == 0) {
                sshVersionGroup.setSelected(0);
            }
            else if (this.connectionInfo.sshVersion == 1) {
                sshVersionGroup.setSelected(1);
            }
            else if (this.connectionInfo.sshVersion == 2) {
                sshVersionGroup.setSelected(2);
            }
            else {
                sshVersionGroup.setSelected(3);
            }
            
            fontSizeGroup =
                    new ChoiceItem("Font size:", 
                        new String[] {"Small", "Normal"}, 
                        app.getDisplay(), this, this);
            
            // A fontSize of 1 selects Normal. Any other value selects Small.
            if (this.connectionInfo.fontSize == 1) {
                fontSizeGroup.setSelected(1);
            }
            else {
                fontSizeGroup.setSelected(0);
            }
            
            fontSizeGroup.setLayout(Item.LAYOUT_TOP);
            // Record the starting choice so that only a later change triggers checkDimensions.
            fontSizeIndex = fontSizeGroup.getSelected();
            
            // saveConnection writes the username and password back to the same fields.
            usernameField =
                    new TextField("Username:", this.connectionInfo.username,
                    100, TextField.EMAILADDR );
            passwordField =
                    new TextField("Password:", this.connectionInfo.password,
                    100, TextField.PASSWORD );
            rowsField =
                    new TextField("Rows:",
                    Integer.toString(this.connectionInfo.rows), 4,
                    TextField.NUMERIC);
            columnsField =
                    new TextField("Columns:",
                    Integer.toString(this.connectionInfo.columns), 4,
                    TextField.NUMERIC);
            scrollbackField =
                    new TextField("Lines of scrollback:",
                    Integer.toString(this.connectionInfo.scrollback), 4,
                    TextField.NUMERIC);
            
            lineWrapGroup =
                    new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] { "Line Wrap" }, null);
            // The Line Wrap box starts ticked every time the form opens. No connectionInfo value
            // is read for it.
            lineWrapGroup.setSelectedIndex(0, true);
            
            vt100Group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] { "VT100 Cursor" }, null);
            vt100Group.setSelectedIndex(0, this.connectionInfo.vt100Cursor);
            
            localInputGroup =
                    new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] { "Enable Local Input Buffer on Connect" },
                    null);
            localInputGroup.setSelectedIndex(0, this.connectionInfo.localInputBuffer);
            
            localEchoGroup =
                    new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] { "Force Local Echo Off" }, null);
            // A localEcho of 1 ticks "Force Local Echo Off"; any other value leaves it clear.
            localEchoGroup.setSelectedIndex(0, 
                    this.connectionInfo.localEcho == 1);
            
            keepAliveGroup =
                    new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] { "Send Keep-Alive" }, null);
            keepAliveGroup.setSelectedIndex(0, this.connectionInfo.keepAlive);
            
            deviceNameField =
                    new TextField("Device Name:",
                    this.connectionInfo.deviceName, 200, 0);
            
            // Colours are shown as uppercase hex without leading zeros, so 0x00FF00 appears as
            // "FF00". saveConnection parses them back in base 16.
            backgroundField =
                    new TextField("Background color:",
                    Integer.toHexString(this.connectionInfo.background).
                    toUpperCase(), 6, 0);
            
            foregroundField =
                    new TextField("Foreground color:", 
                    Integer.toHexString(this.connectionInfo.foreground).
                    toUpperCase(), 6, 0);
            
            // Passing false keeps the stored port instead of replacing it with the protocol
            // default.
            layoutItems(false);
            
            // Runs after the fields exist, so a stored row or column count of 0 or less is shown
            // as 25 rows or 80 columns.
            checkDimensions();
            setCommandListener(this);
            setItemStateListener(this);
            
            addCommand(connectCommand);
            addCommand(cancelCommand);
            addCommand(saveCommand);
        }
        catch (Exception e)
        {
            DebugLog.log("CSS CTOR Exception:" + e.getMessage() + " " + 
                    e.toString());
        }
    }
    
    /**
     * Rebuilds the whole item list for the selected type. With updatePort true, the port is reset
     * to 22 for SSH and to 23 for every other type. For example, switching to TN3270 leaves only
     * name, type, host, port, font size and keep-alive, with port 23.
     */
    private void layoutItems(boolean updatePort) {
        int connectionType = this.connectionTypeGroup.getSelected();
        // Only SSH offers the private-key command.
        if (connectionType == 1) {
            this.addCommand(sshKeyCommand);
        } else {
            this.removeCommand(sshKeyCommand);
        }
        
        // populate the form with the appropriate items, depending on
        // the terminal type selected
        deleteAll();
        append(nameField);
        append(connectionTypeGroup);
        append(hostField);
        append(portField);
        if (connectionType == 1)
        {
            append(sshVersionGroup);
            append(usernameField);
            append(passwordField);
        }
        
        append(fontSizeGroup);
        
        if (connectionType == 0 || connectionType == 1) {
            append(rowsField);
            append(columnsField);
            append(termTypeField);
            append(scrollbackField);
            append(foregroundField);
            append(backgroundField);
            append(localInputGroup);
        }
        
        if (connectionType == 1) {
            if (updatePort) {
                portField.setString("22");
            }
            // SSH labels the choices CR and LF, while Telnet labels them CRLF and LF. In both,
            // index 0 is saved as crlf true.
            enterSendsGroup =
                    new ChoiceItem("Enter sends:",
                    new String[] { "CR", "LF" }, app.getDisplay(), this, this);
            
            
            if (connectionInfo.crlf) {
                enterSendsGroup.setSelected(0);
            }
            else {
                enterSendsGroup.setSelected(1);
            }
            
            append(enterSendsGroup);
        } else {
            if (connectionType == 0) {
                enterSendsGroup =
                        new ChoiceItem("Enter sends:",
                        new String[] { "CRLF", "LF" }, 
                        app.getDisplay(), this, this);
                
                if (connectionInfo.crlf) {
                    enterSendsGroup.setSelected(0);
                }
                else {
                    enterSendsGroup.setSelected(1);
                }
                
                append(enterSendsGroup);
            }
            // Telnet, TN5250 and TN3270 all default to port 23.
            if (updatePort) {
                portField.setString("23");
            }
        }
        
        if (connectionType == 0) {
            append(localEchoGroup);
        }
        
        if (connectionType == 2) {
            append(deviceNameField);
        }
        
        if (connectionType == 0 || connectionType == 1) {
            append(lineWrapGroup);
        }
        
        // Keep-alive is shown for every connection type.
        append(keepAliveGroup);
    }
    
    /**
     * Replaces a row count of 0 or less, empty or not a number with 25 and such a column count
     * with 80; other values are left alone.
     */
    private void checkDimensions()
    {
        int rows = parseNumber(rowsField);
        if (rows <= 0) {
            rowsField.setString("25");
        }
        
        int columns = parseNumber(columnsField);
        if (columns <= 0) {
            columnsField.setString("80");
        }
    }
    
    /**
     * Copies the fields into connectionInfo and stores it. On the first invalid value it shows an
     * alert and returns false, but fields copied before that point stay changed in connectionInfo.
     * An empty or non-numeric number field gets that field's range alert.
     */
    private boolean saveConnection() {
        // validate and save the data, signalling an error to the user
        // if something is wrong.
        connectionInfo.name = nameField.getString();
        connectionInfo.hostname = hostField.getString();
        
        // A hostname of only spaces is refused. Spaces are checked on the trimmed text, but the
        // untrimmed text is what gets stored.
        if( connectionInfo.hostname.trim().length() == 0 ) {
            showError("You must specify a hostname/IP address");
            return false;
        } else if( connectionInfo.hostname.trim().indexOf(" ") >= 0 ) {
            showError("Hostname/IP cannot contain spaces");
            return false;
        }
        
        // An empty or non-numeric port comes back as -1 and fails the range check, as does a value
        // such as 70000.
        connectionInfo.port = parseNumber(portField);
        
        if( connectionInfo.port < 1 || connectionInfo.port > 65535 ) {
            showError("Port must be between 1 and 65535");
            return false;
        }
        
        // TN5250 and TN3270 leave crlf untouched. For those types enterSendsGroup was not shown.
        switch (connectionTypeGroup.getSelected()) {
            case 0:
                connectionInfo.protocol = 0;
                connectionInfo.termType = 0;
                connectionInfo.crlf = enterSendsGroup.getSelected() == 0;
                break;
                
            case 1:
                connectionInfo.protocol = 1;
                connectionInfo.termType = 0;
                connectionInfo.crlf = enterSendsGroup.getSelected() == 0;
                break;
                
            case 2:
                connectionInfo.protocol = 0;
                connectionInfo.termType = 1;
                break;
                
            case 3:
                connectionInfo.protocol = 0;
                connectionInfo.termType = 2;
                break;
        }
        
        switch (fontSizeGroup.getSelected()) {
            case 0:
                connectionInfo.fontSize = 0;
                break;
                
            case 1:
                connectionInfo.fontSize = 1;
                break;
        }
        
        // The SSH version is saved for every type, because the hidden group still holds its
        // selection.
        switch (sshVersionGroup.getSelected()) {
            case 0:
                connectionInfo.sshVersion = 0;
                break;
                
            case 1:
                connectionInfo.sshVersion = 1;
                break;
                
            case 2:
                connectionInfo.sshVersion = 2;
                break;
                
            case 3:
                connectionInfo.sshVersion = 3;
                break;
        }
        
        // An empty field gives -1 here, so it fails this check.
        connectionInfo.scrollback = parseNumber(scrollbackField);
        
        if (connectionInfo.scrollback < 0) {
            showError("The number of lines of scrollback must be 0 or greater");
            return false;
        }
        
        connectionInfo.rows = parseNumber(rowsField);
        
        if (connectionInfo.rows <= 0) {
            showError("The number of rows must be greater than 0");
            return false;
        }
        
        // For example, 25 rows with 998 lines of scrollback is 1023 and passes, but 999 lines
        // makes 1024 and is refused.
        if( connectionInfo.scrollback + connectionInfo.rows > 1023 ) {
            showError("The number of rows plus the number of lines in the scrollback buffer must be less than 1024");
            return false;
        }
        
        connectionInfo.columns = parseNumber(columnsField);
        
        if (connectionInfo.columns <= 0) {
            showError("The number of columns must be greater than 0");
            return false;
        }
        
        if( connectionInfo.columns > 1023 ) {
            showError("The number of columns must be less than 1024");
            return false;
        }
        
        connectionInfo.ttypeString = termTypeField.getString();
        // The username is trimmed; the password is kept exactly as typed.
        connectionInfo.username = usernameField.getString().trim();
        connectionInfo.password = passwordField.getString();
        
        
        // Each of these groups has one element, so one single-slot array is reused. Each
        // getSelectedFlags call overwrites flags[0] before it is read.
        boolean[] flags = new boolean[1];
        localInputGroup.getSelectedFlags(flags);
        connectionInfo.localInputBuffer = flags[0];
        
        keepAliveGroup.getSelectedFlags(flags);
        connectionInfo.keepAlive = flags[0];
        
        localEchoGroup.getSelectedFlags(flags);
        if (flags[0])
        {
            connectionInfo.localEcho = 1;
        }
        else
        {
            connectionInfo.localEcho = 0;
        }
        
        // Accepts hex digits in either case, such as "ff8800". An empty field throws and is
        // reported as a format error.
        try {
            connectionInfo.background = 
                    Integer.parseInt(backgroundField.getString(), 16);
        } catch (NumberFormatException nfe) {
            showError("Background color must be in hex format");
            return false;
        }
                
        try {
            connectionInfo.foreground = 
                    Integer.parseInt(foregroundField.getString(), 16);
        } catch (NumberFormatException nfe) {
            showError("Foreground color must be in hex format");
            return false;
        }

        // The duplicate check runs only when the name was changed. Keeping the old name simply
        // overwrites the same record.
        try {
            if( !connectionInfo.name.equals(originalName) ) {
                // check for duplicate connection name
                ConnectionInfo dup = 
                        ConnectionInfo.getConnection(connectionInfo.name,
                        MobileSSHApp.recordStore);
                
                if( dup != null ) {
                    showError("A connection named " + connectionInfo.name +
                            " already exists");
                    return false;
                }
            }
            
            // The new record is written before the old name is removed. If the write throws, the
            // old record is still there.
            ConnectionInfo.saveConnection(connectionInfo,true,
                    MobileSSHApp.recordStore);
            if( !connectionInfo.name.equals(originalName) ) {
                ConnectionInfo.removeConnection(originalName, 
                        MobileSSHApp.recordStore);
            }
            // A later save from this form, after Connect kept it open, is no rename.
            originalName = connectionInfo.name;
            return true;
        }
        catch (Exception ioe) {
            showError("Unexpected error: " + ioe.getMessage());
            return false;
        }
    }
    
    // command handler
    public final void commandAction(Command command, Displayable d) {
        if (d == this )
        {
            if (command == cancelCommand) {
                MobileSSHApp.instance.showMainMenu();
            } else
                if (command == saveCommand) {
                // validate, then either go back to the previous screen or
                // display
                // appropriate message the user
                if (saveConnection()) {
                    MobileSSHApp.instance.showMainMenu();
                }
            }
            else if (command == connectCommand) {
                // Saves first. A new session starts only when none is active. The terminal buffer
                // size is taken from this form only if it has not been set yet.
                if (saveConnection()) {
                    if (ConnectionListScreen.activeSession == null) {
                        if( TerminalItem.bufferHeight <= 0 ) {
                            TerminalItem.bufferHeight = this.getHeight();
                        }
                        
                        if( TerminalItem.bufferWidth <= 0 ) {
                            TerminalItem.bufferWidth = this.getWidth();
                        }
                        
                        ConnectionListScreen.activeSession = 
                                new MidpSession(connectionInfo,
                                MobileSSHApp.instance);
                        
                        ConnectionListScreen.activeSession.connect();
                    }
                }
                // Rebuilds the items whether or not the save succeeded. The port is kept, and
                // Enter sends is taken again from connectionInfo.crlf.
                layoutItems(false);
            } else if (command == sshKeyCommand) {
                // The private key text lives in connectionInfo.privateKey, up to 4000 characters,
                // and reaches the store only when the connection is saved.
                keyTextBox =
                        new TextBox("SSH2 Private Key (Open SSH format)",
                        connectionInfo.privateKey, 4000, 
                        TextField.SENSITIVE | TextField.NON_PREDICTIVE);
                keyTextBox.addCommand(okCommand);
                keyTextBox.addCommand(importCommand);
                keyTextBox.addCommand(clearKeyCommand);
                keyTextBox.addCommand(cancelCommand);
                keyTextBox.setCommandListener(this);
                MobileSSHApp.instance.getDisplay().setCurrent(keyTextBox);
            }
        } else if (keyTextBox != null && d == keyTextBox) {
            if (command == okCommand) {
                // save private key
                connectionInfo.privateKey = keyTextBox.getString();
                keyTextBox = null;
                MobileSSHApp.instance.getDisplay().setCurrent(this);
            } else if (command == cancelCommand) {
                keyTextBox = null;
                MobileSSHApp.instance.getDisplay().setCurrent(this);
            } else if (command == clearKeyCommand) {
                // Only empties the box. connectionInfo.privateKey changes only when OK is pressed.
                keyTextBox.setString("");
            } else if (command == importCommand) {
                // This form is passed as the listener, so the ImportForm comes back through
                // handleDisplayable.
                if (keyImportScreen == null) {
                    keyImportScreen =
                            new ImportForm("Import key from file",
                            "Enter the path to your OpenSSH private key file:",
							false,
							this,
							MobileSSHApp.instance);
                }
                
                MobileSSHApp.instance.getDisplay().setCurrent(keyImportScreen);
            }
        }
    }
    
    /**
     * A number field's value, or -1 when it is empty or not a number, which its range check
     * refuses.
     */
    private static int parseNumber(TextField field) {
        try {
            return Integer.parseInt(field.getString());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }
    
    /**
     * Showing an Alert with setCurrent(Alert) returns, when the alert is dismissed, to whatever
     * was current before, which is usually this form.
     */
    private static void showError(String message) {
        Alert alert = new Alert("Couldn't save connection:", message, null,
                AlertType.WARNING);
        MobileSSHApp.instance.getDisplay().setCurrent(alert);
    }
    
    /**
     * Changing the connection type rebuilds the items with default ports and puts focus back on
     * the type choice. Changing the font size only re-checks rows and columns.
     */
    public final void itemStateChanged(Item item) {
        if (item == connectionTypeGroup) {
                layoutItems(true);
                MobileSSHApp.instance.
					getDisplay().setCurrentItem(item);
        } else if (item == fontSizeGroup) {
			if (fontSizeGroup.getSelected() != 
				fontSizeIndex) {
                fontSizeIndex = fontSizeGroup.getSelected();
                checkDimensions();
            }
        }
    }
    
    /**
     * Reached only from the import form, which is opened from the key box, so keyTextBox is set at
     * this point. Null data leaves the box text unchanged, and either way the key box is shown
     * again.
     */
    public final void handleDisplayable(Displayable d) {
        if (d == keyImportScreen) {
            if (keyImportScreen.getData() != null) {
                keyTextBox.setString(new String(keyImportScreen.getData()));
            }
            
            MobileSSHApp.instance.getDisplay().setCurrent(keyTextBox);
        }
    }
}
