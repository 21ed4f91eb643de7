/*
 * Shows the shared DebugLog buffer in a text box titled Debug. The Cancel command returns to the
 * screen that was current when the box was opened. Any other command empties both the log and the
 * box.
 */
package com.eldano.lcdui;

import com.eldano.util.DebugLog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Displays debug messages.
 */
public final class DebugScreen extends TextBox implements CommandListener
{
	public DebugScreen(Displayable currentItem, Display display)
	{
		// The maximum size is the log's length when the box is built, but at least 1, because
		// TextBox rejects a zero maximum.
		super("Debug", DebugLog.log.toString(), Math.max(DebugLog.log.length(), 1), 0);
		this.previousDisplayable = currentItem;
		this.display = display;
		this.addCommand(new Command("Cancel", Command.CANCEL, 1));
		this.addCommand(new Command("Clear", Command.SCREEN, 1));
		this.setCommandListener(this);
	}
	
	private Displayable previousDisplayable;
	
	private Display display;
	
	public final void commandAction(Command command, Displayable current)
	{
		if (command.getCommandType() == Command.CANCEL)
		{
			if (previousDisplayable != null && this.display != null)
				display.setCurrent(previousDisplayable);
		}
		else
		{
			// A new empty buffer replaces the static log, so all later logging starts fresh.
			DebugLog.log = new StringBuffer();
			this.setString(DebugLog.log.toString());
		}
	}
}
