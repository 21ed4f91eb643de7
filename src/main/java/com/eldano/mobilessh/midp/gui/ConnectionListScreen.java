/*
 * Shows the stored connections as an implicit list, sorted case-insensitively by name and marked
 * with an icon for each protocol or terminal type, and sends every command from itself and from
 * the dialogs it builds through one commandAction. The delete alert, rename form, import chooser
 * and import confirmation form all register this screen as their listener. The shared Command
 * objects therefore tell which dialog fired, while the list's current selection still names the
 * connection being acted on. refreshList rebuilds the rows and switches between the command sets
 * for an empty and a non-empty store. Importing happens in two stages: handleDisplayable parses
 * data from the import form into pendingSessions, and the Yes command saves them on a background
 * thread.
 */
package com.eldano.mobilessh.midp.gui;

import com.eldano.lcdui.AboutForm;
import com.eldano.lcdui.DisplayableListener;
import com.eldano.lcdui.RegistrationScreen;
import com.eldano.midlet.LicensedMidlet;
import com.eldano.mobilessh.ConnectionInfo;
import com.eldano.mobilessh.midp.MobileSSHApp;
import com.eldano.mobilessh.midp.gui.session.TerminalItem;
import com.eldano.mobilessh.midp.session.MidpSession;
import com.eldano.util.ConnectionStore;
import com.eldano.util.DebugLog;
import com.eldano.util.SettingsStore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * List of connections with options to create, edit, connect and delete.
 * This is the app's main screen.
 */
public final class ConnectionListScreen extends List implements CommandListener, DisplayableListener  {

    /**
     * Passed to every ConnectionInfo lookup, save and removal in this class and handed on to
     * SettingsForm, so they all go through this one store instance.
     */
    private ConnectionStore connectionStore = new ConnectionStore();

    // commands
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 6);
    /**
     * Two separate New commands exist so refreshList can swap them: this SCREEN-type one is shown
     * beside the item commands, and the OK-type cmdNewEmpty is shown only when no connections are
     * stored.
     */
    private static final Command cmdNew = new Command("New", Command.SCREEN, 2);
    private static final Command cmdNewEmpty = new Command("New", Command.OK, 2);
    /**
     * Also installed as the list's select command by refreshList, so pressing select on a row
     * connects to it.
     */
    private static final Command cmdConnect = new Command("Connect", Command.OK, 1);
    private static final Command cmdDelete = new Command("Delete", Command.ITEM, 4);
    /**
     * Yes and No on the delete confirmation alert; the row to delete is read from the list
     * selection again when Yes arrives.
     */
    private static final Command cmdConfirmDelete = new Command("Yes", Command.OK, 1);
    private static final Command cmdCancelDelete = new Command("No", Command.CANCEL, 2);
    private static final Command cmdEdit = new Command("Edit", Command.ITEM, 3);
    private static final Command cmdClearKeys = new Command("Clear SSH Key Cache", Command.SCREEN, 6);
    private static final Command cmdImport = new Command("Import", Command.SCREEN, 5);
    /**
     * OK and Cancel on the import-source chooser list; OK is also that list's select command.
     */
    private static final Command cmdOk = new Command("OK", Command.OK, 1);
    private static final Command cmdCancel = new Command("Cancel", Command.CANCEL, 3);
    /**
     * Yes and No on the import confirmation form built in handleDisplayable.
     */
    private static final Command cmdYesImport = new Command("Yes", Command.OK, 1);
    private static final Command cmdNoImport = new Command("No", Command.CANCEL, 2);
    private static final Command cmdCopySession = new Command("Copy Session", Command.SCREEN, 7);
    private static final Command cmdRename = new Command("Rename", Command.SCREEN, 8);
    /**
     * OK and Cancel on the rename form.
     */
    private static final Command cmdRenameOk = new Command("OK", Command.OK, 1);
    private static final Command cmdRenameCancel = new Command("Cancel", Command.CANCEL, 1);
    private static final Command cmdSettings = new Command("Settings", Command.SCREEN, 9);
    private static final Command cmdAbout = new Command("About", Command.SCREEN, 10);
    private static final Command cmdReg = new Command("Register", Command.SCREEN, 11);
    private static Command cmdDebug = new Command("Debug", Command.SCREEN, 14);
    // app icons
    private Image sshIcon = null;
    private Image telnetIcon = null;
    private Image icon5250 = null;
    private Image icon3270 = null;
    
    private MobileSSHApp app;
    private ImportForm importDialog;
    private KeyMappingScreen keyMappingForm;
    private Form renameForm;
    private TextField nameField;
    /**
     * Holds the session opened by Connect; while it is non-null, Connect opens no further session.
     */
    public static MidpSession activeSession = null;
    /**
     * Connection strings parsed from imported data, held between the import confirmation form and
     * the user's Yes or No; No sets this back to null.
     */
    private Hashtable pendingSessions = null;

    public ConnectionListScreen(MobileSSHApp midlet) {
        super("Mobile SSH", Choice.IMPLICIT);
        this.setCommandListener(this);

        // want to exit from here!
        this.addCommand(exitCommand);
        this.addCommand(cmdImport);
        this.addCommand(cmdSettings);
        this.addCommand(cmdAbout);
        this.addCommand(cmdClearKeys);

        // Icons are loaded once here and reused on every refreshList.
        this.sshIcon = loadImage("/img/icon_ssh.png");
        this.telnetIcon = loadImage("/img/icon_telnet.png");
        this.icon5250 = loadImage("/img/icon_5250.png");
        this.icon3270 = loadImage("/img/icon_3270.png");
        app = midlet;
    }

    /**
     * Turns an IOException from a missing or unreadable resource into null, so one bad icon does
     * not stop the screen from being built.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Rebuilds all rows from the store and then tries to restore the previous selection, clamped
     * to the new size; for example, if row 4 of five was selected and one entry was deleted,
     * min(4, 3) = 3 is selected. An exception ends the rebuild with whatever rows were already
     * appended.
     */
    public final void refreshList() {
        int lastSelected = this.getSelectedIndex();
        this.deleteAll();
        try {
            // The Register command is added while the stored "paid" flag is false; it is not
            // removed here.
            if(!SettingsStore.getBoolean("paid", false)) {
                this.addCommand(cmdReg);
            }
            Vector connectionList = connectionStore.loadConnections(ConnectionInfo.storeName);
            // A missing or empty store leaves no rows, so the item commands are removed and only
            // the OK-type New remains to create the first entry.
            if(connectionList == null || connectionList.size() == 0) {
                this.removeCommand(cmdNew);
                this.removeCommand(cmdDelete);
                this.removeCommand(cmdConnect);
                this.removeCommand(cmdCopySession);
                this.removeCommand(cmdEdit);
                this.removeCommand(cmdRename);
                this.addCommand(cmdNewEmpty);
                this.setSelectCommand(null);
                return;
            }
            // Sorted before appending, so the row order matches alphabetical name order.
            sortByName(connectionList);
            int items = connectionList.size();
            for (int i = 0; i < items; i++) {
                ConnectionInfo ci = (ConnectionInfo)connectionList.elementAt(i);
                // protocol 1 is SSH, otherwise the terminal type picks the icon
                if(ci.protocol == 1) {
                    this.append(ci.name, sshIcon);
                } else {
                    // Non-SSH entries get the telnet, 3270 or 5250 icon for termType 0, 2 or 1; a
                    // termType with any other value adds no row.
                    if(ci.termType == 0) {
                        this.append(ci.name, telnetIcon);
                    } else if(ci.termType == 2) {
                        this.append(ci.name, icon3270);
                    } else if(ci.termType == 1) {
                        this.append(ci.name, icon5250);
                    }
                }
            }
            // addCommand has no effect on a command the screen already has, so repeated refreshes
            // do not duplicate entries in the menu.
            this.removeCommand(cmdNewEmpty);
            this.addCommand(cmdConnect);
            this.addCommand(cmdNew);
            this.addCommand(cmdCopySession);
            this.addCommand(cmdDelete);
            this.addCommand(cmdEdit);
            this.addCommand(cmdRename);
            this.setSelectCommand(cmdConnect);
            this.setSelectedIndex(Math.min(lastSelected, this.size() - 1), true);    
        } catch(Exception e) {
            return;
        }
    }

    /**
     * Sorts the vector in place with an insertion sort on lower-cased names. Each element moves
     * left only while strictly smaller than its neighbour, so names that differ only in case keep
     * their stored order. Example: ["b", "A", "c"]: at i=1 "a" < "b" swaps to ["A", "b", "c"]; at
     * i=2 "c" is not less than "b", so the inner loop breaks.
     */
    private static void sortByName(Vector connections) {
        for (int i = 1; i < connections.size(); i++) {
            int j = i;
            while (j > 0) {
                ConnectionInfo ci1 = (ConnectionInfo)connections.elementAt(j - 1);
                ConnectionInfo ci2 = (ConnectionInfo)connections.elementAt(j);
                if(ci2.name.toLowerCase().compareTo(ci1.name.toLowerCase()) < 0) {
                    connections.setElementAt(ci1, j);
                    connections.setElementAt(ci2, j - 1);
                } else {
                    break;
                }
                j--;
            }
        }
    }

    /**
     * The displayed row text is the connection name, and it serves as the key for every store
     * lookup; returns null when nothing is selected.
     */
    private String selectedName() {
        int index = this.getSelectedIndex();
        if(index >= 0) {
            return this.getString(index);
        }
        return null;
    }

    /**
     * Commands are matched by object identity, so each shared static Command identifies both the
     * action and the dialog it came from.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command == exitCommand) {
            // notifyDestroyed ends the MIDlet without calling destroyApp.
            MobileSSHApp.instance.notifyDestroyed();
            return;
        }
        if ((command == cmdNew) || (command == cmdNewEmpty)) {
            DebugLog.log("CMD_NEW selected");
            
            new ConnectionInfo();
            MobileSSHApp.instance.showConnectionSettings();
            return;
        }
        if(command == cmdConnect) {          
            // Looks up the connection by the name of the selected row.
            ConnectionInfo con = ConnectionInfo.getConnection(selectedName(), connectionStore);
            if(activeSession == null) {
                // make sure the terminal buffer size is set, falling back to the screen size
                if (TerminalItem.bufferHeight <= 0) {
                    TerminalItem.bufferHeight = this.getHeight();
                }
                if (TerminalItem.bufferWidth <= 0) {
                    TerminalItem.bufferWidth = this.getWidth();
                }
                // The session receives the app so it can manage its own screens; activeSession now
                // blocks further Connect presses from opening another.
                activeSession = new MidpSession(con, app);
                activeSession.connect();
            }
            return;
        } else if(command == cmdEdit) {
            String name = selectedName();
            ConnectionInfo ci = ConnectionInfo.getConnection(name, connectionStore);
            if(ci != null) {
                app.getDisplay().setCurrent(new ConnectionEditScreen(ci, app));
            }
            return;
        } else if(command == cmdDelete) {
            String name = selectedName();
            // The alert's commands come back to this listener, and the list selection does not
            // change while the alert is shown, so Yes deletes the same row that was named here.
            Alert a = new Alert("Confirm Delete", "Are you sure you want to delete " + name +
                    "?", null, AlertType.CONFIRMATION);
            a.addCommand(cmdConfirmDelete);
            a.addCommand(cmdCancelDelete);
            a.setCommandListener(this);
            app.getDisplay().setCurrent(a);
            return;

        } else if(command == cmdConfirmDelete) {
            String name = selectedName();
            // The list is rebuilt only if the removal succeeded; the display returns to the list
            // either way.
            if(ConnectionInfo.removeConnection(name, connectionStore)) {
                refreshList();
            }
            app.getDisplay().setCurrent(this);
            return;
        } else if(command == cmdCancelDelete) {
            app.getDisplay().setCurrent(this);
            return;
        } else if(command == cmdReg) {
            RegistrationScreen r = new RegistrationScreen(app);
            app.getDisplay().setCurrent(r);
            return;
        } else if(command == cmdAbout) {
            AboutForm s = new AboutForm(app, this);
            app.getDisplay().setCurrent(s);
            return;
        } else if(command == cmdClearKeys) {
            try {
                // Deletes the whole SSHHostKeys record store, so every cached host key is
                // forgotten; any failure is ignored and no alert appears.
                ConnectionStore.deleteStore("SSHHostKeys");
                Alert ack = new Alert("Cleared SSH key cache", null, null, AlertType.INFO);
                // With no next displayable given, the alert returns to the screen that was current
                // when it was shown.
                MobileSSHApp.instance.getDisplay().setCurrent(ack);
            } catch(Exception e) {
            }
            return;
        } else if(command == cmdCopySession) {
            String name = selectedName();
            try {
                ConnectionInfo conInf = null;
                // Reloads the stored list so that both the source entry and the name check use
                // current data.
                Vector connectionList = connectionStore.loadConnections(ConnectionInfo.storeName);
                for(int i = 0; i < connectionList.size(); i++) {
                    if(((ConnectionInfo)connectionList.elementAt(i)).name.equals(name)) {
                        conInf = (ConnectionInfo)connectionList.elementAt(i);
                        break;
                    }
                }
                // Finds a name unused in any letter case: if "Copy of web" exists, it tries "Copy
                // (2) of web", then "Copy (3) of web", and so on until no stored name matches.
                String copyName = "Copy of " + name;
                boolean unique = false;
                int duplicates = 1;
                while(!unique) {
                    unique = true;
                    for(int i = 0; i < connectionList.size(); i++) {
                        if(((ConnectionInfo)connectionList.elementAt(i)).name.toLowerCase().equals(copyName.toLowerCase())) {
                            unique = false;
                            break;
                        }
                    }
                    if(!unique) {
                        duplicates++;
                        copyName = "Copy (" + duplicates + ") of " + name;
                    }
                }
                // The loaded instance is given the new name before it is saved.
                conInf.name = copyName;
                ConnectionInfo.saveConnection(conInf, true, connectionStore);
                refreshList();
            } catch(Exception e) {
                return;
            }
            return;
        } else if(command == cmdRename) {
            // A new form and text field are built each time, and nameField is kept so cmdRenameOk
            // can read what was typed.
            StringItem message = new StringItem(null, "Enter a new name for " + selectedName());
            this.nameField = new TextField("New name:", "", 200, TextField.ANY);
            renameForm = new Form("Rename", new Item[]{message, nameField});
            renameForm.addCommand(cmdRenameOk);
            renameForm.addCommand(cmdRenameCancel);
            renameForm.setCommandListener(this);
            MobileSSHApp.instance.getDisplay().setCurrent(renameForm);
            return;
        } else if(command == cmdRenameOk) {
            // With an empty name nothing happens and the rename form stays on screen.
            if(nameField.getString().length() > 0) {
                ConnectionInfo ci = ConnectionInfo.getConnection(selectedName(), connectionStore);
                String oldName = ci.name;
                ci.name = nameField.getString();
                try {
                    // The entry is saved under the new name first, and the old name is removed
                    // only after that save returns true, so a rejected name never loses the
                    // original. A false result is reported as an existing name, and the warning
                    // alert then returns to the rename form.
                    if(ConnectionInfo.saveConnection(ci, false, connectionStore)) {
                        ConnectionInfo.removeConnection(oldName, connectionStore);
                        MobileSSHApp.instance.showMainMenu();
                    } else {
                        Alert a = new Alert("Connection exists", "A connection named " + nameField.getString() + " already exists", null, AlertType.WARNING);
                        MobileSSHApp.instance.getDisplay().setCurrent(a);
                    }
                } catch (Exception e) {
                    MobileSSHApp.instance.showMainMenu();
                }
                
                return;
            }
        } else if(command == cmdRenameCancel) {
            MobileSSHApp.instance.getDisplay().setCurrent(this);
            return;
        } else if(command == cmdDebug) {
            ((LicensedMidlet)app).showMenu();
            return;
        } else if(command == cmdImport) {
            // The source chooser uses cmdOk as its select command, so picking a row acts like
            // pressing OK.
            List l = new List("Import Connection Info", Choice.IMPLICIT);
            l.append("Import from File", null);
            l.append("Import from URL", null);
            l.addCommand(cmdOk);
            l.setSelectCommand(cmdOk);
            l.addCommand(cmdCancel);
            l.setCommandListener(this);
            app.getDisplay().setCurrent(l);
            return;
        } else if(command == cmdOk) {
            // cmdOk is added only to the chooser list in this class, so the displayable here is
            // always that list.
            List l = (List)displayable;
            if(l.getSelectedIndex() == 0) {
                // Row 0 opens the file import form; any other row opens the URL form, selected by
                // the boolean argument.
                importDialog = new ImportForm("Import from file", "Enter the path to the file containing your session information", false, this, MobileSSHApp.instance);
            } else {
                importDialog = new ImportForm("Import from URL", "Enter the URL to the file containing your session information", true, this, MobileSSHApp.instance);
            }
            app.getDisplay().setCurrent(importDialog);
            return;
        } else if(command == cmdCancel) {
            app.getDisplay().setCurrent(this);
            return;
        } else if(command == cmdYesImport) {
            System.out.println("Import Yes");
            importSessions();
            return;
        } else if(command == cmdNoImport) {
            System.out.println("Import no");
            pendingSessions = null;
            app.getDisplay().setCurrent(this);
            return;
        } else if(command == Alert.DISMISS_COMMAND) {
            MobileSSHApp.instance.getDisplay().setCurrent(this);
            return;
        } else if(command == cmdSettings) {
            app.getDisplay().setCurrent(new SettingsForm(app, connectionStore, this));
            return;
        }
    }

    /**
     * Saves the strings held in pendingSessions; with nothing pending it just returns to the list.
     */
    private void importSessions() {
        if(pendingSessions == null) {
            MobileSSHApp.instance.getDisplay().setCurrent(this);
            return;
        }
        System.out.println("Sessions not null");
        Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        System.out.println("Constructing alert");
        Alert progress = new Alert("Importing", "Importing sessions", null, AlertType.INFO);
        progress.setIndicator(gauge);
        progress.setCommandListener(this);
        // The list is made current before the alert so that, once dismissed, the alert returns to
        // the list instead of to the import form.
        app.getDisplay().setCurrent(this);
        System.out.println("Displaying alert");
        app.getDisplay().setCurrent(progress);
        
        System.out.println("Importing");
        // Parsing and saving run on a separate thread so the event thread stays free to draw the
        // progress alert.
        Thread importThread = new Thread() {
            public final void run() {
                Enumeration e = pendingSessions.elements();
                while(e.hasMoreElements()) {
                    String connString = (String)e.nextElement();
                    ConnectionInfo ci = new ConnectionInfo();
                    // Strings that fail to parse are skipped, and a failed save is ignored, so the
                    // remaining entries are still imported.
                    if(ConnectionInfo.parseSettings(ci, connString)) {
                        try {
                            ConnectionInfo.saveConnection(ci, true, connectionStore);
                        } catch (Exception ex) {
                        }
                    }
                }
                MobileSSHApp.instance.showMainMenu();
            }
        };
        importThread.start();
    }

    /**
     * Called by child screens when they finish. The import form's data decides which follow-up
     * screen is shown; other callers, including the key-mapping screen, lead back to this list.
     */
    public final void handleDisplayable(Displayable d) {
        if(d == importDialog) {
            Displayable importResult;
            Display disp;
            // Null data means the import produced nothing, and the list is shown again.
            if(importDialog.getData() != null) {
                String connString = new String(importDialog.getData());
                pendingSessions = ConnectionInfo.parseConnections(connString);
                // One found entry gets a singular prompt, more than one a counted prompt, and zero
                // an alert that stays until dismissed.
                if(pendingSessions.size() ==1) {
                    Form form = new Form("Importing");
                    importResult = form;
                    form.append(new StringItem(null, "1 connection was found, do you want to import it? (This will overwrite any existing connection with the same name)"));
                    form.addCommand(cmdYesImport);
                    form.addCommand(cmdNoImport);
                    form.setCommandListener(this);
                    disp = app.getDisplay();
                } else if(pendingSessions.size() > 1) {
                    Form form = new Form("Importing");
                    importResult = form;
                    form.append(new StringItem(null, pendingSessions.size() + " connections were found, do you want to import them? (This will overwrite any existing connections with the same name)"));
                    form.addCommand(cmdYesImport);
                    form.addCommand(cmdNoImport);
                    form.setCommandListener(this);
                    disp = MobileSSHApp.instance.getDisplay();
                } else {
                    Alert noSessions = new Alert("Importing", "No sessions were found", null, AlertType.INFO);
                    importResult = noSessions;
                    noSessions.setTimeout(Alert.FOREVER);
                    disp = MobileSSHApp.instance.getDisplay();
                }
            } else {
                importResult = this;
                disp = MobileSSHApp.instance.getDisplay();
            }
            disp.setCurrent(importResult);
            // Cleared so that a later call with the same form no longer matches this branch.
            importDialog = null;
            return;
        } else if(d == keyMappingForm) {
            keyMappingForm = null;
            
        }
        app.getDisplay().setCurrent(this);
    }
    
}
