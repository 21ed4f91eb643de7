/*
 * Edits one connection profile in place and stores it, with Telnet, SSH, TN5250 and TN3270
 * variants of the same form. The constructor copies the profile into items. rebuildItems then
 * shows only the items that apply to the chosen connection type. saveSettings validates the items
 * back into the profile before saving it under its name. commandAction routes the commands of both
 * this form and the private key box, and showDisplay brings an imported key back into that box.
 * Three popup choosers run polling threads that report selection changes to itemStateChanged until
 * finished is set by Cancel, a successful Save or a Connect that starts a session.
 */
package unnamed;

import com.eldano.mobilessh.midp.MobileSSHApp;

import java.util.Enumeration;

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

public final class ConnectionForm extends Form
    implements CommandListener, ItemStateListener, DisplaySwitcher
{

    /**
     * Items are built once in the constructor and re-appended by rebuildItems, so values typed
     * into an item that is currently hidden survive a switch of connection type.
     */
    private TextField nameField;
    private TextField hostField;
    private TextField portField;
    private ChoiceGroup connectionTypeChoice;
    private TextField termTypeField;
    private ChoiceGroup sshVersionChoice;
    private ChoiceGroup fontSizeChoice;
    private TextField usernameField;
    private TextField passwordField;
    private TextField rowsField;
    private TextField columnsField;
    private TextField scrollbackField;
    private ChoiceGroup lineWrapChoice;
    /**
     * Recreated on each rebuild for SSH or Telnet and seeded from profile.crlf, not from the
     * previous choice. For the other types it keeps its last instance, and saveSettings does not
     * read it.
     */
    private ChoiceItem enterSendsChoice;
    private ChoiceGroup vt100CursorChoice;
    private ChoiceGroup localInputChoice;
    private ChoiceGroup localEchoChoice;
    private ChoiceGroup keepAliveChoice;
    private TextField backgroundColorField;
    private TextField foregroundColorField;
    private TextField deviceNameField;
    /**
     * The profile being edited; saveSettings writes into this object, and the private key box
     * writes privateKey into it on OK.
     */
    private ConnectionSettings2 profile;
    private TextBox privateKeyBox;
    /**
     * Created on first use and then reused, so a later import reopens the same dialog object.
     */
    private ImportForm importFileDialog;
    private ImportForm importUrlDialog;
    private MobileSSHApp app;
    /**
     * Set only for a new profile, where its feature lines pick the starting font size.
     */
    private EventHandler bindings;
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 5);
    private static final Command saveCommand = new Command("Save", Command.OK, 2);
    private static final Command connectCommand = new Command("Connect", Command.SCREEN, 1);
    private static final Command privateKeyCommand = new Command("SSH2 Private Key", Command.SCREEN, 3);
    private static final Command helpCommand = new Command("Help", Command.SCREEN, 4);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command importFileCommand = new Command("Import Key from file", Command.SCREEN, 2);
    private static final Command importUrlCommand = new Command("Import Key from URL", Command.SCREEN, 2);
    private static final Command clearKeyCommand = new Command("Clear key", Command.SCREEN, 3);
    /**
     * Name the profile was stored under, compared with the edited name to detect a rename.
     */
    private String originalName;
    /**
     * Volatile because the choosers' polling threads read it; once it is true they leave their
     * loops and end.
     */
    private volatile boolean finished = false;
    /**
     * -1 matches no chooser index, so the first rebuildItems call always builds the item list.
     */
    private int lastConnectionType = -1;
    /**
     * Last font index acted on, so a change reported twice to itemStateChanged is handled once.
     */
    public int fontSizeIndex = -1;

    public ConnectionForm(ConnectionSettings2 profile, MobileSSHApp app)
    {
        // An empty name marks a new profile; it gets a generic title and, below, a font size from
        // the stored bindings.
        super(profile.name.length() == 0 ? "New Connection" : profile.name);
        this.app = app;
        // Any exception while building is only logged, so the caller still gets a form object.
        try
        {
            this.profile = profile;
            // For a new profile, fontSize comes from the bindings' feature (F:) lines. Each one
            // overwrites it, so the last one wins: 2 for "MEDIUMFONT", otherwise 1. With none,
            // fontSize is left as it was.
            if(this.profile.name.length() == 0)
            {
                bindings = new EventHandler();
                bindings.loadStored("*", MobileSSHApp.store);
                String s;
                for(Enumeration e = bindings.features.elements(); e.hasMoreElements(); this.profile.fontSize = s.equals("MEDIUMFONT") ? 2 : 1)
                    s = (String)e.nextElement();

            }
            originalName = profile.name;
            nameField = new TextField("Name:", this.profile.name, 200, TextField.ANY);
            hostField = new TextField("Host/IP:", this.profile.host, 200, TextField.URL);
            portField = new TextField("Port:", Integer.toString(this.profile.port), 5, TextField.NUMERIC);
            String connectionTypeLabels[] = {
                "Telnet", "SSH", "TN5250", "TN3270"
            };
            // POPUP chooser whose instance initializer starts a polling thread; a detected change
            // calls notifyStateChanged, which invokes the form's ItemStateListener, that is
            // itemStateChanged.
            connectionTypeChoice = new ChoiceGroup("Connection Type:", ChoiceGroup.POPUP, connectionTypeLabels, null) {

                private int lastIndex;
                public final ConnectionForm form;

                
                {
                    form = ConnectionForm.this;
                    lastIndex = 0;
                    // Baseline for the poll; a selection set later, such as the profile's value
                    // set just below, is reported as a change if it differs from this.
                    lastIndex = getSelectedIndex();
                    // Polls the selection until the form is finished and reports changes
                    (new Thread(new Runnable() {

                        public final void run()
                        {
                            try
                            {
                                // Any exception, including an interruption of sleep, ends the
                                // thread silently, and nothing restarts it.
                                for(; !ConnectionForm.isFinished(form); Thread.sleep(100L))
                                    if(lastIndex != getSelectedIndex())
                                    {
                                        lastIndex = getSelectedIndex();
                                        notifyStateChanged();
                                    }

                            }
                            catch(Exception exception) { }
                        }

                    })).start();
                }
            };
            // Maps the stored pair to a chooser index, the reverse of saveSettings. Protocol 1 is
            // SSH (1) whatever termType holds. Otherwise termType 2 is TN3270 (3), termType 1 is
            // TN5250 (2) and anything else is Telnet (0). Example: protocol 0 with termType 1
            // gives index 2.
            connectionTypeChoice.setSelectedIndex(this.profile.protocol == 1 ? 1 : this.profile.termType == 2 ? 3 : this.profile.termType != 1 ? 0 : 2, true);
            connectionTypeChoice.setLayout(Item.LAYOUT_TOP);
            connectionTypeChoice.getSelectedIndex();
            termTypeField = new TextField("Send Termtype String:", this.profile.termString, 200, TextField.ANY);
            String sshVersionLabels[] = {
                "2", "1", "2 only", "1 only"
            };
            // Same polling scheme as the connection type chooser; itemStateChanged ignores this
            // item, so its reports have no effect.
            sshVersionChoice = new ChoiceGroup("Preferred SSH Version:", ChoiceGroup.POPUP, sshVersionLabels, null) {

                private int lastIndex;
                public final ConnectionForm form;

                
                {
                    form = ConnectionForm.this;
                    lastIndex = 0;
                    lastIndex = getSelectedIndex();
                    // Polls the selection until the form is finished and reports changes
                    (new Thread(new Runnable() {

                        public final void run()
                        {
                            try
                            {
                                for(; !ConnectionForm.isFinished(form); Thread.sleep(100L))
                                    if(lastIndex != getSelectedIndex())
                                    {
                                        lastIndex = getSelectedIndex();
                                        notifyStateChanged();
                                    }

                            }
                            catch(Exception exception) { }
                        }

                    })).start();
                }
            };
            sshVersionChoice.setLayout(Item.LAYOUT_TOP);
            // sshVersion 0, 1 and 2 select the same index; any other value selects index 3, "1
            // only".
            sshVersionChoice.setSelectedIndex(this.profile.sshVersion == 0 ? 0 : this.profile.sshVersion == 1 ? 1 : this.profile.sshVersion != 2 ? 3 : 2, true);
            String fontSizeLabels[] = {
                "Tiny", "Small", "Medium", "Large"
            };
            // Same polling scheme; itemStateChanged acts on this item's reports only when the
            // index differs from fontSizeIndex.
            fontSizeChoice = new ChoiceGroup("Font size:", ChoiceGroup.POPUP, fontSizeLabels, null) {

                private int lastIndex;
                public final ConnectionForm form;

                
                {
                    form = ConnectionForm.this;
                    lastIndex = 0;
                    lastIndex = getSelectedIndex();
                    // Polls the selection until the form is finished and reports changes
                    (new Thread(new Runnable() {

                        public final void run()
                        {
                            try
                            {
                                for(; !ConnectionForm.isFinished(form); Thread.sleep(100L))
                                    if(lastIndex != getSelectedIndex())
                                    {
                                        lastIndex = getSelectedIndex();
                                        notifyStateChanged();
                                    }

                            }
                            catch(Exception exception) { }
                        }

                    })).start();
                }
            };
            // Font size values 0 to 3 are used directly as chooser indices; any other value leaves
            // the chooser's initial selection.
            if(this.profile.fontSize == 1)
                fontSizeChoice.setSelectedIndex(1, true);
            else
            if(this.profile.fontSize == 0)
                fontSizeChoice.setSelectedIndex(0, true);
            else
            if(this.profile.fontSize == 2)
                fontSizeChoice.setSelectedIndex(2, true);
            else
            if(this.profile.fontSize == 3)
                fontSizeChoice.setSelectedIndex(3, true);
            fontSizeChoice.setLayout(Item.LAYOUT_TOP);
            // Baseline so that itemStateChanged ignores a report of the selection set here.
            fontSizeIndex = fontSizeChoice.getSelectedIndex();
            usernameField = new TextField("Username:", this.profile.login, 100, TextField.EMAILADDR);
            passwordField = new TextField("Password:", this.profile.password, 100, TextField.PASSWORD);
            rowsField = new TextField("Rows:", Integer.toString(this.profile.rows), 4, TextField.NUMERIC);
            columnsField = new TextField("Columns:", Integer.toString(this.profile.columns), 4, TextField.NUMERIC);
            scrollbackField = new TextField("Lines of scrollback:", Integer.toString(this.profile.scrollback), 4, TextField.NUMERIC);
            String lineWrapLabels[] = {
                "Line Wrap"
            };
            lineWrapChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, lineWrapLabels, null);
            lineWrapChoice.setSelectedIndex(0, this.profile.lineWrap);
            String vt100CursorLabels[] = {
                "VT100 Cursor"
            };
            vt100CursorChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, vt100CursorLabels, null);
            vt100CursorChoice.setSelectedIndex(0, this.profile.vt100Cursor);
            String localInputLabels[] = {
                "Enable Local Input Buffer on Connect"
            };
            localInputChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, localInputLabels, null);
            localInputChoice.setSelectedIndex(0, this.profile.localInputBuffer);
            String localEchoLabels[] = {
                "Force Local Echo Off"
            };
            localEchoChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, localEchoLabels, null);
            // localEcho is stored as an int, and only the value 1 checks the box.
            localEchoChoice.setSelectedIndex(0, this.profile.localEcho == 1);
            String keepAliveLabels[] = {
                "Send Keep-Alive"
            };
            keepAliveChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, keepAliveLabels, null);
            keepAliveChoice.setSelectedIndex(0, this.profile.keepAlive);
            deviceNameField = new TextField("Device Name:", this.profile.deviceName, 200, TextField.ANY);
            // Colors are shown as uppercase hex without padding, so 0x00FF00 shows as FF00.
            // saveSettings parses them back in base 16, and the field takes at most six
            // characters.
            backgroundColorField = new TextField("Background color:", Integer.toHexString(this.profile.background).toUpperCase(), 6, TextField.ANY);
            foregroundColorField = new TextField("Foreground color:", Integer.toHexString(this.profile.foreground).toUpperCase(), 6, TextField.ANY);
            // false keeps the stored port; only a user change of connection type resets it.
            rebuildItems(false);
            ensureDefaultSize();
            // The same object receives both the commands and the item changes; privateKeyCommand
            // is added by rebuildItems, and only for SSH.
            setCommandListener(this);
            setItemStateListener(this);
            addCommand(connectCommand);
            addCommand(cancelCommand);
            addCommand(saveCommand);
            addCommand(helpCommand);
        }

        catch(Exception exception)
        {
            // Both the message and toString are logged, since getMessage can be null.
            Log.logObject((new StringBuffer()).append("CSS CTOR Exception:").append(exception.getMessage()).append(" ").append(exception.toString()).toString());
        }
    }

    /**
     * Rebuilds the item list for the selected connection type, and does nothing if the type equals
     * lastConnectionType. With resetPort true the port is reset to 22 for SSH and 23 for every other
     * type.
     */
    private void rebuildItems(boolean resetPort)
    {
        int connectionType = connectionTypeChoice.getSelectedIndex();
        if(connectionType != lastConnectionType)
        {
            Log.logObject("updating fields");
            // The key command exists only while SSH is selected, so the key box cannot be opened
            // for the other types.
            if(connectionType == 1)
                addCommand(privateKeyCommand);
            else
                removeCommand(privateKeyCommand);
            // The list is cleared and re-appended in a fixed order rather than patched, so item
            // positions always follow this sequence.
            deleteAll();
            append(nameField);
            append(connectionTypeChoice);
            append(hostField);
            append(portField);
            if(connectionType == 1)
            {
                append(sshVersionChoice);
                append(usernameField);
                append(passwordField);
            }
            append(fontSizeChoice);
            if(connectionType == 0 || connectionType == 1)
            {
                append(rowsField);
                append(columnsField);
                append(termTypeField);
                append(scrollbackField);
                append(foregroundColorField);
                append(backgroundColorField);
                append(localInputChoice);
            }
            if(connectionType == 1)
            {
                // Any port the user typed is overwritten: Telnet on port 2323 switched to SSH
                // becomes 22.
                if(resetPort)
                    portField.setString("22");
                // Index 0 means crlf true under both label sets; SSH shows that choice as CR and
                // Telnet shows it as CRLF.
                enterSendsChoice = new ChoiceItem("Enter sends:", new String[] {
                    "CR", "LF"
                }, app.getDisplay(), this, this);
                enterSendsChoice.setSelectedIndex(profile.crlf ? 0 : 1);
                append(enterSendsChoice);
            } else
            {
                if(connectionType == 0)
                {
                    enterSendsChoice = new ChoiceItem("Enter sends:", new String[] {
                        "CRLF", "LF"
                    }, app.getDisplay(), this, this);
                    enterSendsChoice.setSelectedIndex(profile.crlf ? 0 : 1);
                    append(enterSendsChoice);
                }
                // TN5250 and TN3270 also fall back to port 23.
                if(resetPort)
                    portField.setString("23");
            }
            if(connectionType == 0)
                append(localEchoChoice);
            if(connectionType == 2)
                append(deviceNameField);
            if(connectionType == 0 || connectionType == 1)
                append(lineWrapChoice);
            append(keepAliveChoice);
            // Recorded last, so a repeat call for the same type returns without touching the
            // items.
            lastConnectionType = connectionType;
        }
    }

    /**
     * Substitutes 25 rows or 80 columns for values of 0 or less, and for an empty or non-numeric
     * field.
     */
    private void ensureDefaultSize()
    {
        if(parseNumber(rowsField) <= 0)
            rowsField.setString("25");
        if(parseNumber(columnsField) <= 0)
            columnsField.setString("80");
    }

    /**
     * Copies the fields into profile, validates them and stores the profile. Returns false after
     * showing one alert for the first bad value. Fields assigned before that point stay changed in
     * memory. An empty or non-numeric number field gets that field's range alert.
     */
    private boolean saveSettings()
    {
        profile.name = nameField.getString();
        profile.host = hostField.getString();
        // The host is stored as typed; the trim is used only for the checks, so " h " passes but
        // keeps its outer spaces.
        if(profile.host.trim().length() == 0)
        {
            showError("You must specify a hostname/IP address");
            return false;
        }
        // After trimming, any inner space is rejected, so "my host" fails.
        if(profile.host.trim().indexOf(" ") >= 0)
        {
            showError("Hostname/IP cannot contain spaces");
            return false;
        }
        profile.port = parseNumber(portField);
        // Example: 70000 fits the five-character field but fails the upper bound.
        if(profile.port < 1 || profile.port > 65535)
        {
            showError("Port must be between 1 and 65535");
            return false;
        }
        // Reverse of the constructor's mapping. TN5250 and TN3270 keep the previous crlf, and only
        // TN5250 copies the device name.
        switch(connectionTypeChoice.getSelectedIndex())
        {
        case 1:
            profile.protocol = 1;
            profile.termType = 0;
            // Reads the ChoiceItem's selectedIndex field directly; index 0 means crlf true.
            profile.crlf = enterSendsChoice.selectedIndex == 0;
            break;

        case 0:
            profile.protocol = 0;
            profile.termType = 0;
            profile.crlf = enterSendsChoice.selectedIndex == 0;
            break;

        case 2:
            profile.protocol = 0;
            profile.termType = 1;
            profile.deviceName = deviceNameField.getString();
            break;

        case 3:
            profile.protocol = 0;
            profile.termType = 2;
            break;

        default:
            break;
        }
        // Chooser indices equal the stored font sizes one for one.
        switch(fontSizeChoice.getSelectedIndex())
        {
        case 0:
            profile.fontSize = 0;
            break;

        case 1:
            profile.fontSize = 1;
            break;

        case 2:
            profile.fontSize = 2;
            break;

        case 3:
            profile.fontSize = 3;
            break;
        }
        // Saved for every connection type, including those that hide the SSH version chooser.
        switch(sshVersionChoice.getSelectedIndex())
        {
        case 0:
            profile.sshVersion = 0;
            break;

        case 1:
            profile.sshVersion = 1;
            break;

        case 2:
            profile.sshVersion = 2;
            break;

        case 3:
            profile.sshVersion = 3;
            break;
        }
        // Scrollback may be 0; the -1 that parseNumber returns for an empty field fails here.
        profile.scrollback = parseNumber(scrollbackField);
        if(profile.scrollback < 0)
        {
            showError("The number of lines of scrollback must be 0 or greater");
            return false;
        }
        profile.rows = parseNumber(rowsField);
        if(profile.rows <= 0)
        {
            showError("The number of rows must be greater than 0");
            return false;
        }
        // Rows and scrollback share a limit of 1023 lines. With 25 rows, up to 998 lines of
        // scrollback are allowed, while 999 gives 1024 and is refused.
        if(profile.scrollback + profile.rows > 1023)
        {
            showError("The number of rows plus the number of lines in the scrollback buffer must be less than 1024");
            return false;
        }
        profile.columns = parseNumber(columnsField);
        if(profile.columns <= 0)
        {
            showError("The number of columns must be greater than 0");
            return false;
        }
        if(profile.columns > 1023)
        {
            showError("The number of columns must be less than 1024");
            return false;
        }
        profile.termString = termTypeField.getString();
        // The user name is trimmed, but the password is kept exactly as typed.
        profile.login = usernameField.getString().trim();
        profile.password = passwordField.getString();
        // Each flag group has a single element, so one slot is enough and the array is reused for
        // all of them.
        boolean flags[] = new boolean[1];
        lineWrapChoice.getSelectedFlags(flags);
        profile.lineWrap = flags[0];
        localInputChoice.getSelectedFlags(flags);
        profile.localInputBuffer = flags[0];
        keepAliveChoice.getSelectedFlags(flags);
        profile.keepAlive = flags[0];
        localEchoChoice.getSelectedFlags(flags);
        if(flags[0])
            profile.localEcho = 1;
        else
            profile.localEcho = 0;
        try
        {
            // Parsed in base 16, so "FF00" gives 65280; an empty field throws and gets the alert.
            profile.background = Integer.parseInt(backgroundColorField.getString(), 16);
        }
        catch(NumberFormatException e)
        {
            showError("Background color must be in hex format");
            return false;
        }
        try
        {
            profile.foreground = Integer.parseInt(foregroundColorField.getString(), 16);
        }
        catch(NumberFormatException e)
        {
            showError("Foreground color must be in hex format");
            return false;
        }
        try
        {
            // The duplicate check runs only on a rename, so saving under the unchanged name is not
            // blocked by the profile's own stored entry.
            if(!profile.name.equals(originalName))
            {
                ConnectionSettings2 existing = ConnectionSettings2.load(profile.name, MobileSSHApp.store);
                if(existing != null)
                {
                    showError((new StringBuffer()).append("A connection named ").append(profile.name).append(" already exists").toString());
                    return false;
                }
            }
            // Saved under the new name before the old entry is removed, so an exception from save
            // leaves the old entry in place.
            ConnectionSettings2.save(profile, true, MobileSSHApp.store);
            if(!profile.name.equals(originalName))
                ConnectionSettings2.removeSettings(originalName, MobileSSHApp.store);
            // A later save from this form, after Connect kept it open, is no rename.
            originalName = profile.name;
        }
        catch(Exception exception)
        {
            showError((new StringBuffer()).append("Unexpected error: ").append(exception.getMessage()).toString());
            return false;
        }
        return true;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Serves two screens, this form and the private key box; the shared cancelCommand object
        // is told apart by displayable.
        if(displayable == this)
        {
            if(command == cancelCommand)
            {
                // Nothing is written to the store; setting finished stops the three polling
                // threads.
                finished = true;
                MobileSSHApp.instance.checkLicense();
                return;
            }
            if(command == saveCommand)
            {
                // A failed save leaves the form open behind its alert, with the polling threads
                // still running.
                if(saveSettings())
                {
                    finished = true;
                    MobileSSHApp.instance.checkLicense();
                }
                return;
            }
            if(command == connectCommand)
            {
                // Connect saves first. If the save fails, the form stays open and unfinished. If a
                // session already exists, the profile is still saved but no session starts.
                if(saveSettings() && SessionListScreen.currentTerminal == null)
                {
                    // The form's own size seeds the terminal content size only where no earlier
                    // value is set.
                    if(TerminalItem.contentHeight <= 0)
                        TerminalItem.contentHeight = getHeight();
                    if(TerminalItem.contentWidth <= 0)
                        TerminalItem.contentWidth = getWidth();
                    // The session is published in SessionListScreen.currentTerminal before
                    // connect, so a later Connect sees it and starts no second one.
                    SessionListScreen.currentTerminal = new MidpSession(profile, app);
                    SessionListScreen.currentTerminal.connect();
                    finished = true;
                }
                // Does nothing when the item list already matches the selected type.
                rebuildItems(false);
                return;
            }
            if(command == privateKeyCommand)
            {
                // The edited key is copied to profile.privateKey only on OK. It reaches the store only
                // through a later Save or Connect.
                privateKeyBox = new TextBox("SSH2 Private Key (Open SSH format)", profile.privateKey, 4000, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
                privateKeyBox.addCommand(okCommand);
                privateKeyBox.addCommand(importFileCommand);
                privateKeyBox.addCommand(importUrlCommand);
                privateKeyBox.addCommand(clearKeyCommand);
                privateKeyBox.addCommand(cancelCommand);
                privateKeyBox.setCommandListener(this);
                MobileSSHApp.instance.getDisplay().setCurrent(privateKeyBox);
            } else
            if(command == helpCommand)
            {
                TextViewer textviewer = new TextViewer("Connection Settings Screen", "/res/ConnectionSettingsScreen.txt", this);
                app.getDisplay().setCurrent(textviewer);
            }
        } else
        if(privateKeyBox != null && displayable == privateKeyBox)
        {
            if(command == okCommand)
            {
                profile.privateKey = privateKeyBox.getString();
                // Dropping the box makes the next key command build a fresh one from
                // profile.privateKey.
                privateKeyBox = null;
                MobileSSHApp.instance.getDisplay().setCurrent(this);
            } else
            if(command == cancelCommand)
            {
                // Cancel discards the box's edits, since profile.privateKey is left untouched.
                privateKeyBox = null;
                MobileSSHApp.instance.getDisplay().setCurrent(this);
            } else
            if(command == clearKeyCommand)
            {
                // Only the box text is cleared; the profile's key changes only on OK.
                privateKeyBox.setString("");
            } else
            if(command == importFileCommand)
            {
                if(importFileDialog == null)
                    importFileDialog = new ImportForm("Import key from file", "Enter the path to your OpenSSH private key file:", false, this, MobileSSHApp.instance);
                MobileSSHApp.instance.getDisplay().setCurrent(importFileDialog);
            } else
            if(command == importUrlCommand)
            {
                if(importUrlDialog == null)
                    importUrlDialog = new ImportForm("Import key from url", "Enter the url to your OpenSSH private key file:", "http://", true, this, MobileSSHApp.instance);
                MobileSSHApp.instance.getDisplay().setCurrent(importUrlDialog);
            }
        }
    }

    /**
     * A number field's value, or -1 when it is empty or not a number, which its range check
     * refuses.
     */
    private static int parseNumber(TextField field)
    {
        try
        {
            return Integer.parseInt(field.getString());
        }
        catch(NumberFormatException e)
        {
            return -1;
        }
    }

    private static void showError(String message)
    {
        // Shown without a next screen, so when the alert ends the display returns to the screen
        // shown before it, normally this form.
        MobileSSHApp.instance.getDisplay().setCurrent(new Alert("Couldn't save connection:", message, null, AlertType.WARNING));
    }

    public final void itemStateChanged(Item item)
    {
        // Both the platform and the choosers' polling threads report changes, so one change may
        // arrive twice. The type guard in rebuildItems and the fontSizeIndex check make the repeat
        // a no-op.
        if(item == connectionTypeChoice)
        {
            // true resets the port to the new type's default.
            rebuildItems(true);
            // Keeps focus on the type chooser after the item list has been rebuilt.
            MobileSSHApp.instance.getDisplay().setCurrentItem(item);
        } else
        if(item == fontSizeChoice && fontSizeChoice.getSelectedIndex() != fontSizeIndex)
        {
            fontSizeIndex = fontSizeChoice.getSelectedIndex();
            // A font change only re-applies the default rows and columns for empty or invalid
            // values.
            ensureDefaultSize();
        }
    }

    /**
     * Chooses the next screen from the one given. An import dialog's bytes replace the key box
     * text, decoded with the platform's default encoding, while a null result leaves the text as
     * it was. Any other screen brings back this form.
     */
    public final void showDisplay(Displayable displayable)
    {
        if(displayable == importFileDialog)
        {
            if(importFileDialog.data != null)
                privateKeyBox.setString(new String(importFileDialog.data));
            MobileSSHApp.instance.getDisplay().setCurrent(privateKeyBox);
        } else
        if(displayable == importUrlDialog)
        {
            if(importUrlDialog.data != null)
                privateKeyBox.setString(new String(importUrlDialog.data));
            MobileSSHApp.instance.getDisplay().setCurrent(privateKeyBox);
        } else
        {
            MobileSSHApp.instance.getDisplay().setCurrent(this);
        }
    }

    /**
     * Static accessor through which the polling threads read the volatile flag.
     */
    public static boolean isFinished(ConnectionForm form)
    {
        return form.finished;
    }


}
