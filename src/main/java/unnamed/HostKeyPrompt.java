/*
 * Asks the user to confirm a host key and hands the answer to a thread blocked in awaitChoice: 0
 * means accept, 1 means accept and cache, and 2 means cancel.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class HostKeyPrompt extends Alert
    implements CommandListener
{

    private static final Command acceptCommand = new Command("Accept", Command.OK, 1);
    private static final Command acceptAndCacheCommand = new Command("Accept and Cache", Command.SCREEN, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * Starts at 2, so an interrupted wait with no press returns cancel.
     */
    private int choice;
    /**
     * Never reset, so every later awaitChoice call returns the first answer at once.
     */
    private boolean done;


    public HostKeyPrompt(String s)
    {
        super(null, s, null, AlertType.CONFIRMATION);
        choice = 2;
        addCommand(acceptCommand);
        addCommand(acceptAndCacheCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Any command other than the two accept commands counts as cancel.
        choice = (command == acceptCommand) ? 0 : (command == acceptAndCacheCommand) ? 1 : 2;
        notifyChoice();
    }

    private synchronized void notifyChoice()
    {
        done = true;
        notify();
    }

    /**
     * A press before wait starts is remembered, so the caller returns its choice at once.
     */
    public final synchronized int awaitChoice()
    {
        try
        {
            while(!done) wait();
        }
        catch(InterruptedException interruptedexception) { }
        return choice;
    }

}
