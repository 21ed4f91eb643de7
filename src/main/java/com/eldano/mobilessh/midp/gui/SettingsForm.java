/*
 * Settings screen with one checkbox whose state is written to SettingsStore on every change, plus
 * a Key Mapping command that opens a chooser list and then a KeyMappingScreen for the chosen
 * terminal type. The form listens to commands from itself and from the chooser, and it is the
 * DisplayableListener for the key-mapping screen, so finishing that screen brings this form back.
 * Back hands this form to the listener given to the constructor.
 */
package com.eldano.mobilessh.midp.gui;

import com.eldano.lcdui.DisplayableListener;
import com.eldano.midlet.LicensedMidlet;
import com.eldano.mobilessh.midp.MobileSSHApp;
import com.eldano.util.ConnectionStore;
import com.eldano.util.SettingsStore;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

public final class SettingsForm extends Form implements ItemStateListener, CommandListener, DisplayableListener  {

    /**
     * This is the caller's DisplayableListener, not the midlet passed under the name parent.
     */
    private DisplayableListener parent;
    private LicensedMidlet midlet;
    private ChoiceGroup splashChoice;
    private static final Command cmdBack = new Command("Back", Command.CANCEL, 1);
    private static final Command cmdKeyMapping = new Command("Key Mapping", Command.SCREEN, 2);
    /**
     * OK and Cancel belong to the chooser list, not to this form.
     */
    private static final Command cmdOk = new Command("OK", Command.OK, 1);
    private static final Command cmdCancel = new Command("Cancel", Command.CANCEL, 1);
    private ConnectionStore connections;
    private KeyMappingScreen keyMappingForm;

    public SettingsForm(LicensedMidlet parent, ConnectionStore connections, DisplayableListener listener) {
        super("Settings");
        this.parent = listener;
        midlet = parent;
        this.connections = connections;
        splashChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Show splash screen"}, null);
        // The checkbox starts from the stored value, which defaults to true when nothing has been
        // stored yet.
        splashChoice.setSelectedFlags(new boolean[]{SettingsStore.getBoolean("showsplash", true)});
        this.append(splashChoice);
        this.setItemStateListener(this);
        this.setCommandListener(this);
        this.addCommand(cmdBack);
        this.addCommand(cmdKeyMapping);
    }

    /**
     * The form has only one item, so each change is read straight from splashChoice and saved at
     * once; there is no separate save step.
     */
    public final void itemStateChanged(Item item) {
        boolean[] selectedFlags = new boolean[1];
        splashChoice.getSelectedFlags(selectedFlags);
        SettingsStore.putBoolean("showsplash", selectedFlags[0]);
    }

    public final void commandAction(Command command, Displayable d) {
        if(command == cmdBack) {
            // Without a listener, Back does nothing.
            if(parent != null) {
                parent.handleDisplayable(this);
            }
            return;
        } else if(command == cmdKeyMapping) {
            List l = new List("Edit key mapping for:", Choice.IMPLICIT, new String[]{"Telnet/SSH", "TN5250", "TN3270"}, null);
            l.addCommand(cmdOk);
            l.addCommand(cmdCancel);
            l.setCommandListener(this);
            l.setSelectCommand(cmdOk);
            midlet.getDisplay().setCurrent(l);
            return;
        } else if(command == cmdOk) {
            List l = (List)d;
            String type;
            // Index 0 takes the default branch and selects VT100 mappings; rows 1 and 2 select
            // 5250 and 3270.
            switch(l.getSelectedIndex()) {
                default: // vt100 mappings
                    type = "VT100";
                    break;
                case 1:
                    type = "5250";
                    break;
                case 2:
                    type = "3270";
                    break;
            }
            // Passing this form as listener means KeyMappingScreen returns here through
            // handleDisplayable.
            keyMappingForm = new KeyMappingScreen(type, connections, this);
            MobileSSHApp.instance.getDisplay().setCurrent(keyMappingForm);
            return;
        } else if(command == cmdCancel) {
            midlet.getDisplay().setCurrent(this);
            return;
        } else {
            return;
        }
    }

    /**
     * Whichever screen reports back, this form is shown again.
     */
    public final void handleDisplayable(Displayable d) {
        midlet.getDisplay().setCurrent(this);
    }


    
}
