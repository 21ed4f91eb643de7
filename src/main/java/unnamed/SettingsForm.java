/*
 * Settings screen with one checkbox that writes the "showsplash" setting the moment it changes,
 * plus Back, Key Mapping and Help commands handled in commandAction. Key Mapping shows a list of
 * three emulations; choosing one with OK builds a KeyMappingScreen for "VT100", "5250" or "3270",
 * while Cancel returns here. The form is itself a DisplaySwitcher, so child screens given this
 * form can bring it back through showDisplay, and Back hands control to the parent switcher the
 * same way.
 */
package unnamed;

import com.eldano.mobilessh.midp.MobileSSHApp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Settings form
 *
 */
public final class SettingsForm extends Form implements ItemStateListener, CommandListener, DisplaySwitcher {
	/**
	 * May be null, in which case Back leaves the current screen unchanged.
	 */
	private DisplaySwitcher parent;
	private BaseMidlet midlet;
	private KeyMappingScreen keyMappingScreen;
	private RecordStoreUtil store;
	
	// various commands
	private static final Command helpCommand = new Command("Help", Command.SCREEN, 3);
	private static final Command backCommand = new Command("Back", Command.CANCEL, 4);
	private static final Command keyMappingCommand = new Command("Key Mapping", Command.SCREEN, 2);
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	
	private ChoiceGroup splashChoice;
	
	public SettingsForm (BaseMidlet midlet, RecordStoreUtil store, DisplaySwitcher parent) {
		super("Settings");
		this.parent = parent;
		this.midlet = midlet;
		this.store = store;
		
		// A MULTIPLE group with a single entry works as a checkbox; its first tick mirrors the
		// stored value, defaulting to true as BaseMidlet.startApp does.
		splashChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Show splash screen"}, null);
		splashChoice.setSelectedFlags(new boolean[] {SettingsStore.getBoolean("showsplash", true)});
		append(splashChoice);
		
		setItemStateListener(this);
		setCommandListener(this);
		
		addCommand(backCommand);
		addCommand(keyMappingCommand);
		addCommand(helpCommand);
	}
	
	/**
	 * The item argument is not checked because splashChoice is the only item appended, so every
	 * change comes from the splash box. The value is saved on each toggle, not when the form is
	 * left.
	 */
	public final void itemStateChanged(Item item) {
		boolean[] flags = new boolean[1];
		splashChoice.getSelectedFlags(flags);
		SettingsStore.putBoolean("showsplash", flags[0]);
	}
	
	public final void commandAction(Command command, Displayable d) {
		if (command == backCommand) {
			if (parent != null) {
				parent.showDisplay(this);
			}
			return;
		}
		
		Displayable next = null;
		
		if (command == helpCommand) {
			next = new TextViewer("Settings Screen", "/res/SettingsScreen.txt",
				this);
		} else if (command == keyMappingCommand) {
			List l = new List("Edit key mapping for:", List.IMPLICIT, new String[] {
				"Telnet/SSH", "TN5250", "TN3270"}, null);
			l.addCommand(okCommand);
			l.addCommand(cancelCommand);
			l.setCommandListener(this);
			// Making OK the select command means picking an entry in the IMPLICIT list fires
			// okCommand, which lands in the branch below with d being this list.
			l.setSelectCommand(okCommand);
			next = l;
		} else if (command == okCommand) {
			String option = null;
			// Index 0 (Telnet/SSH) and any other value map to "VT100".
			switch (((List) d).getSelectedIndex()) {
				case 1:
					option = "5250";
					break;
				case 2:
					option = "3270";
					break;
				default:
					option = "VT100";
			}
			
			keyMappingScreen = new KeyMappingScreen(option, store, this);
			MobileSSHApp.instance.getDisplay().setCurrent(keyMappingScreen);
			return;
		} else if (command == cancelCommand) {
			// Cancel on the list shows this form again.
			next = this;
		} else {
			return;
		}
		
		this.midlet.getDisplay().setCurrent(next);
	}
	
	/**
	 * The argument is ignored; any child handing control back just makes this form current.
	 */
	public final void showDisplay(Displayable d) {
		midlet.getDisplay().setCurrent(this);
	}
}
