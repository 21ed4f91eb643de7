package com.eldano.mobilessh.midp.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Modal prompt with one text field per prompt. A worker thread shows it and blocks in
 * waitForResults() until OK or Cancel.
 */
public final class CredentialsForm extends Form implements CommandListener {

    private TextField[] inputFields;
    private ChoiceGroup saveCredentialsChoice;
    private String[] results;
    private boolean done;
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    /**
     * plainText must have at least as many entries as fieldPrompts. A false entry masks that field
     * as a password.
     */
    public CredentialsForm(String title, String authMessage, String[] fieldPrompts, boolean[] plainText,
                           boolean showSaveCred, boolean defaultSaveValue) {
        
        super(null);
        // optional title line
        if(title != null && title.length() > 0) {
            this.append(new StringItem(title, null));
        }
        // the title item displays the authentication message from the server
        if(authMessage != null && authMessage.length() > 0) {
            this.append(new StringItem(authMessage, null));
        }
        // we get to create one text field for every remote prompt
        this.inputFields = new TextField[fieldPrompts.length];
        for(int i = 0; i < fieldPrompts.length; i++) {
            this.inputFields[i] = new TextField(fieldPrompts[i], "", 200, plainText[i] ?
                                               TextField.ANY : TextField.ANY | TextField.PASSWORD);
            this.append(this.inputFields[i]);
        }
        if(showSaveCred) {
            saveCredentialsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Save credentials"}, null);
            if(defaultSaveValue) {
                saveCredentialsChoice.setSelectedFlags(new boolean[]{true});
            }
            this.append(saveCredentialsChoice);
        }
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);

        this.setCommandListener(this);
    }

    private synchronized void notifyWaiter() {
        done = true;
        this.notify();
    }

    /**
     * Blocks the caller until a command arrives, or returns at once if one already has. It must
     * not run on the UI event thread, because commandAction, which wakes it, is delivered on that
     * thread. Returns null on Cancel.
     */
    public final synchronized String[] waitForResults() {
        try {
            while(!done) this.wait();
        } catch(InterruptedException e) {
        }
        return results;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if(cmd == okCommand) {
            if(saveCredentialsChoice != null) {
                // length of results array is 1 more (remember to check saveCredentialsChoice state)
                results = new String[this.inputFields.length + 1];
                boolean[] saveCredentials = new boolean[1];
                saveCredentialsChoice.getSelectedFlags(saveCredentials);
                results[this.inputFields.length] = saveCredentials[0] ? "true" : null;
            } else {
                results = new String[this.inputFields.length];
            }
            // copy field responses into the results array.
            for(int i = 0; i < this.inputFields.length; i++) {
                results[i] = this.inputFields[i].getString();
            }
        } else if(cmd == cancelCommand) {
            results = null;
        }
        // either way, notify the displayable blocked and waiting for responses
        notifyWaiter();
    }

}
