/*
 * Shows a profile's key bindings as a list of "key : action" rows and lets the user edit, add,
 * unmap or reset them. The constructor loads the bindings named by the label from the profile into
 * an EventHandler, and refreshList rebuilds the rows from its keyBindings vector after each
 * change. Other screens hand control back through showDisplay: a KeyEditor returns a binding to be
 * merged and saved, and a KeyCaptureCanvas returns a pressed key code that opens a new KeyEditor.
 * Because some bindings get no row, a row is traced back to its binding by parsing the key out of
 * the row text, not by position.
 */
package unnamed;

import com.eldano.mobilessh.midp.MobileSSHApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class KeyMappingScreen extends List implements CommandListener, DisplaySwitcher {
	private EventDispatcher keyMap;
	private static final Command helpCommand = new Command("Help", Command.SCREEN, 6);
	private static final Command backCommand = new Command("Back", Command.CANCEL, 10);
	private static final Command unmapCommand = new Command("Unmap", Command.SCREEN, 4);
	private static final Command editCommand = new Command("Edit", Command.SCREEN, 3);
	private static final Command newCommand = new Command("New", Command.SCREEN, 2);
	private static final Command resetCommand = new Command("Reset to Defaults", Command.SCREEN, 5);
	private DisplaySwitcher parentListener;
	private KeyEditor keyEditor;
	private RecordStoreUtil profile;
	private String keyMapName;

	/**
	 * Bindings are loaded before refreshList, so the first rows shown match the stored map. The
	 * select command is edit, so choosing a row opens its editor.
	 */
	public KeyMappingScreen(String label, RecordStoreUtil profile, DisplaySwitcher parent) {
		super("Key Mapping", List.IMPLICIT);
		this.setFitPolicy(List.TEXT_WRAP_OFF);

		this.keyMap = new EventHandler();

		this.profile = profile;
		this.keyMapName = label;
		this.parentListener = parent;

		this.keyMap.loadStored(this.keyMapName, this.profile);
		this.refreshList();

		this.addCommand(editCommand);
		this.addCommand(backCommand);
		this.addCommand(resetCommand);
		this.addCommand(newCommand);
		this.addCommand(unmapCommand);
		this.addCommand(helpCommand);

		this.setCommandListener(this);
		this.setSelectCommand(editCommand);
	}

	/**
	 * Types 0 and 2 show their data, type 113 shows its data as text or falls back to its type
	 * name, and any other type shows only typeName. For example, type 0 with data {27, 91} gives
	 * "Send '27,91'", type 2 with the bytes of "ab" gives "'ab'", and type 0 with the single byte
	 * 8 gives "Send '8 (Backspace)'".
	 */
	private static String describeAction(CodedValue cv) {
		if (!(cv.type == 0 || cv.type == 2)) {
			if (cv.type == 113) {
				if (cv.data != null) {
					return new String(cv.data);
				}
				return typeName((byte) 113);
			}
			return typeName(cv.type);
		} else if (cv.data == null) {
			return "";
		} else {
			String s = "";
			if (cv.type == 0) {
				s += "Send ";
			}
			s += "'";

			int i = 0;
			while (i < cv.data.length) {
				if (cv.type == 0) {
					s += Integer.toString(cv.data[i]);
					if (i < cv.data.length - 1) {
						s += ",";
					}
				} else {
					s += (char) cv.data[i];
				}
				i++;
			}
			if (cv.data.length == 1) {
				if (cv.data[0] == 8) {
					s += " (Backspace)";
				} else if (cv.data[0] == 127) {
					s += " (Delete)";
				}
			}
			return s + "'";
		}
	}

	public static String typeName(byte type) {
		switch (type) {
			case 0:
				return "Send Data";
			case 1:
				return "Enter";
			case 2:
				return "Send Text";
			case 100:
				return "Toggle Scrolling";
			case 101:
				return "Enable Scrolling";
			case 102:
				return "Disable Scrolling";
			case 104:
				return "Toggle Local Input";
			case 105:
				return "Enable Local Input";
			case 106:
				return "Disable Local Input";
			case 5:
				return "Input";
			case 110:
				return "Ctrl+";
			case 111:
				return "Alt+";
			case 112:
				return "Show Special Keys Screen";
			case 113:
				return "Special Key";
			case 10:
				return "Up";
			case 11:
				return "Down";
			case 12:
				return "Left";
			case 13:
				return "Right";
			case 20:
				return "Scroll Up";
			case 21:
				return "Scroll Down";
			case 22:
				return "Scroll Left";
			case 23:
				return "Scroll Right";
			case 24:
				return "Cursor Up";
			case 25:
				return "Cursor Down";
			case 26:
				return "Cursor Left";
			case 27:
				return "Cursor Right";
			case 120:
				return "Close";
			case 121:
				return "";
			case 122:
				return "Disconnect";
			default:
				return "Other";
		}
	}

	/**
	 * Printable ASCII codes 33 to 126 show as the character itself, and codes -1 to -4 get arrow
	 * names. Any other code, space included, shows as its number in angle brackets, which parseKey
	 * turns back into the same code.
	 */
	private static String keyName(int code) {
		if (code >= 33 && code <= 126) {
			return String.valueOf((char) code);
		} else if (code == -1) {
			return "<Up>";
		} else if (code == -2) {
			return "<Down>";
		} else if (code == -3) {
			return "<Left>";
		} else if (code == -4) {
			return "<Right>";
		} else {
			return "<" + code + ">";
		}
	}

	/**
	 * Reverses keyName on a row label. The search for ':' starts at index 1 so that the key ':'
	 * survives: for ": : Up" the cut falls at index 2, giving ":" and code 58. "<Down>" yields -2
	 * and "<-7>" yields -7 through parseInt; anything else yields its first character.
	 */
	private static int parseKey(String s) {
		if (s.indexOf(":", 1) >= 0) {
			s = s.substring(0, s.indexOf(":", 1)).trim();
		}
		if (s.startsWith("<") && s.endsWith(">")) {
			s = s.substring(1, s.length() - 1);
			if (s.equals("Up")) {
				return -1;
			}
			if (s.equals("Down")) {
				return -2;
			}
			if (s.equals("Right")) {
				return -4;
			}
			if (s.equals("Left")) {
				return -3;
			}
			return Integer.parseInt(s);
		}
		return s.charAt(0);
	}

	/**
	 * Rows skip type 0 bindings with no data and bindings marked 127 by unmap, so row positions
	 * need not match keyBindings indices.
	 */
	private void refreshList() {
		this.deleteAll();
		int i = 0;
		while (i < this.keyMap.keyBindings.size()) {
			CodedValue cv = (CodedValue) this.keyMap.keyBindings.elementAt(i);
			if (!((cv.type == 0 && cv.data == null) || cv.type == 127)) {
				append(keyName(cv.index) + " : " + describeAction(cv), null);
			}
			i++;
		}
	}

	/**
	 * Any command from a KeyCaptureCanvas, which has only Cancel, returns to this list. Edit and
	 * unmap do nothing when no row is selected. Branches that stay on this screen return early,
	 * and the rest fall through to one setCurrent call.
	 */
	public final void commandAction(Command command, Displayable display) {
		Display target;
		Displayable next;
		if (display instanceof KeyCaptureCanvas) {
			target = MobileSSHApp.instance.getDisplay();
			next = this;
		} else if (command == backCommand) {
			if (this.parentListener != null) {
				this.parentListener.showDisplay(this);
				return;
			}
			return;
		} else if ((command == editCommand || command == unmapCommand) && this.getSelectedIndex() < 0) {
			return;
		} else if (command == editCommand) {
			// The key is recovered from the row text because row i need not be binding i.
			String key = this.getString(this.getSelectedIndex());
			if (key.indexOf(":", 1) > 0) {
				key = key.substring(0, key.indexOf(":", 1)).trim();
			}
			int keyCode = parseKey(key);
			this.keyEditor = new KeyEditor(key, this.keyMap.findBinding(keyCode), this.keyMap, MobileSSHApp.instance.getDisplay(), this);
			target = MobileSSHApp.instance.getDisplay();
			next = this.keyEditor;
		} else if (command == unmapCommand) {
			String key = this.getString(this.getSelectedIndex());
			if (key.indexOf(":", 1) > 0) {
				key = key.substring(0, key.indexOf(":", 1)).trim();
			}
			int keyCode = parseKey(key);
			// Unmapping marks the binding with type 127 instead of removing it, so it is saved as
			// unmapped and refreshList hides it.
			this.keyMap.findBinding(keyCode).type = (byte) 127;
			this.keyMap.saveStored(this.keyMapName, this.profile);
			this.refreshList();
			return;
		} else if (command == resetCommand) {
			// The stored map is deleted and the in-memory bindings are emptied before reloading,
			// so the reload does not see the edited copy.
			EventDispatcher.deleteStored(this.keyMapName, this.profile);
			this.keyMap.clearBindings();
			this.keyMap.loadStored(this.keyMapName, this.profile);
			this.refreshList();
			return;
		} else if (command == newCommand) {
			target = MobileSSHApp.instance.getDisplay();
			next = new KeyCaptureCanvas();
		} else if (command != helpCommand) {
			return;
		} else {
			// The help viewer gets this screen as its return target.
			TextViewer screen = new TextViewer("Key Mapping", "/res/KeyMapScreen.txt", this);
			target = MobileSSHApp.instance.getDisplay();
			next = screen;
		}
		target.setCurrent(next);
	}

	/**
	 * Screens returning here call this. The list is made current first, so when a KeyEditor
	 * returns a null binding, nothing more happens and the list stays shown.
	 */
	public final void showDisplay(Displayable displayable) {
		MobileSSHApp.instance.getDisplay().setCurrent(this);
		Displayable next;
		boolean found;
		int i;
		CodedValue cv;
		// An edited binding replaces the one with the same key index, or is appended when the key
		// is new. The whole map is then saved and the rows are rebuilt.
		if (this.keyEditor != null && displayable == this.keyEditor) {
			CodedValue newBinding = this.keyEditor.binding;
			found = false;
			if (newBinding != null) {
				i = 0;
				while (i < this.keyMap.keyBindings.size()) {
					cv = (CodedValue) this.keyMap.keyBindings.elementAt(i);
					if (cv.index == newBinding.index) {
						this.keyMap.keyBindings.setElementAt(newBinding, i);
						found = true;
						break;
					}
					i++;
				}
				if (!found) {
					this.keyMap.keyBindings.addElement(newBinding);
				}
				this.keyMap.saveStored(this.keyMapName, this.profile);
				this.refreshList();
				return;
			}
		} else {
			Display display;
			if (displayable instanceof KeyCaptureCanvas) {
				// A captured key starts a fresh type 0 binding with no data. refreshList hides it
				// until the editor returns it with an action.
				i = ((KeyCaptureCanvas) displayable).keyCode;
				cv = new CodedValue((byte) 0, null, null);
				cv.index = i;
				this.keyEditor = new KeyEditor(keyName(i), cv, this.keyMap, MobileSSHApp.instance.getDisplay(), this);
				display = MobileSSHApp.instance.getDisplay();
				next = this.keyEditor;
			} else {
				display = MobileSSHApp.instance.getDisplay();
				next = this;
			}
			display.setCurrent(next);
		}
	}

	// Waits for a key release and hands the pressed key code back to the screen for mapping.
	private final class KeyCaptureCanvas extends Canvas {
		private KeyMappingScreen screen;
		public int keyCode;

		{
			screen = KeyMappingScreen.this;
			// The outer screen is the listener, and it treats any
			// command from this canvas as a return to the list.
			this.addCommand(new Command("Cancel", Command.CANCEL, 1));
			this.setCommandListener(KeyMappingScreen.this);
		}

		public final void paint(Graphics g) {
			g.setColor(MobileSSHApp.instance.getDisplay().getColor(Display.COLOR_FOREGROUND));
			g.drawString("Press key to map/remap", this.getWidth() / 2, 10, Graphics.TOP|Graphics.HCENTER);
		}

		/**
		 * The key pressed on the canvas becomes the captured code; it is handed on when that key
		 * is released, so the release of the key that chose New is not taken.
		 */
		public final void keyPressed(int keyCode) {
			this.keyCode = keyCode;
		}

		/**
		 * Only the release of the last pressed key returns it.
		 */
		public final void keyReleased(int keyCode) {
			if (keyCode == this.keyCode) {
				screen.showDisplay(this);
			}
		}
	}
}
