/*
 * A read-only screen that shows the shared log buffer, the runtime's total memory and the platform
 * property, with Cancel returning to the screen it was opened from and Clear emptying the log.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugForm extends Form implements CommandListener
{
  private Displayable previous;
  private Display display;

  public DebugForm(Displayable p, Display d)
  {
    super("Debug");
    append(Log.logBuffer.toString() +
	   "\nTotal Memory: " + 
	   Runtime.getRuntime().
	   totalMemory() + 
	   "\nDevice: " + 
	   System.getProperty("microedition.platform"));

    previous = p;
    display = d;
    addCommand(new Command("Cancel", Command.CANCEL, 1));
    addCommand(new Command("Clear", Command.SCREEN, 1));
    setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c.getCommandType() == Command.CANCEL) {
      // Cancel only navigates back when both the previous screen and the display were given;
      // otherwise it does nothing.
      if (previous != null && 
	  display != null) {
	display.setCurrent(previous);
      } 
    } else {
      // Any command other than Cancel clears the shared log for the whole program, not just this
      // view, and the form is rebuilt from the now-empty buffer.
      Log.logBuffer = new StringBuffer();
      deleteAll();
      append(Log.logBuffer.toString());
    } 
  }
}
