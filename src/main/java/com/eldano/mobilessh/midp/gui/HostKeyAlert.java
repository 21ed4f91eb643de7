package com.eldano.mobilessh.midp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class is a Displayable that asks the user to accept or reject a host key.
 * It can be displayed and then pause execution waiting for a user response, 
 * via {HostKeyAlert.waitForChoice()} which will return an integer (0 for accept,
 * 1 for accept and cache and 2 for cancel) when the user chooses one 
 * of the available options.
 */
public final class HostKeyAlert extends Alert implements CommandListener {

    private static final Command acceptCommand = new Command("Accept", Command.OK, 1);
    private static final Command acceptAndCacheCommand = new Command("Accept and Cache", Command.SCREEN, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * Starts as 2 (cancel), so any command other than the two accept commands, or an interrupted
     * wait, counts as cancel.
     */
    private int choice = 2;
    private boolean done;
    
    public HostKeyAlert(String hostFingerprint) {
        super(null, hostFingerprint, null, AlertType.CONFIRMATION);
        this.addCommand(acceptCommand);
        this.addCommand(acceptAndCacheCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        choice = (command == acceptCommand ? 0 :
            (command == acceptAndCacheCommand ? 1 : 2));
        notifyWaiter();
    }

    private synchronized void notifyWaiter() {
        done = true;
        this.notify();
    }

    /**
     * Blocks the calling thread until the user picks a command, or returns at once if one was
     * already picked. Call it from a worker thread, not the UI event thread, which must stay free
     * to deliver commandAction.
     */
    public final synchronized int waitForChoice() {
        try {
            while(!done) this.wait();
        } catch(InterruptedException e) {
        }
        return choice;
    }
    
}
