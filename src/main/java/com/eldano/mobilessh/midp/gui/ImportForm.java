/*
 * Asks for a URL or file path, reads the whole resource into memory on a background thread, and
 * hands the form back to a DisplaySwitcher. Import builds the connection URL, copies the stream in
 * chunks into a ByteArrayOutputStream, stores the bytes, then calls showDisplay. Cancel calls
 * showDisplay without reading anything. Any failure shows a warning Alert that returns to this
 * form. Callers read getData only after the listener has been notified.
 */
package com.eldano.mobilessh.midp.gui;

import unnamed.DisplaySwitcher;
import com.eldano.mobilessh.midp.MobileSSHApp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ImportForm extends Form implements CommandListener {

    // Private members
    private static final Command importCommand = new Command("Import",
            Command.OK, 2);
    private static final Command cancelCommand = new Command("Cancel",
            Command.CANCEL, 1);
    DisplaySwitcher listener;
    /**
     * Null until the first successful import. Each later success replaces it, and cancel or
     * failure leaves it as it was.
     */
    private byte[] data;
    private MobileSSHApp app;
    /**
     * Fixed at construction. It picks both the field label and whether the input is treated as a
     * web URL or a local file path.
     */
    private boolean urlMode;

    // Subcontrols
    StringItem label;
    TextField input;

    // Constructor, sets up the form
    public ImportForm(String title, String label, boolean urlMode,
            DisplaySwitcher listener, MobileSSHApp midlet) {
        super(title);
        this.label = new StringItem(label, null);
        // Input is capped at 255 characters.
        this.input = new TextField((urlMode ? "URL:" : "File path:"), "", 
                255, TextField.ANY);
        this.listener = listener;
        this.app = midlet;
        this.urlMode = urlMode;
        append(this.label);
        append(this.input);
        addCommand(importCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    // Get file data
    public final byte[] getData() {
        return this.data;
    }

    // Import the data or cancel the view based on which command was clicked
    public final void commandAction(Command c, Displayable d) {
        // The commands are static, so they are compared by identity and shared by every ImportForm
        // instance.
        if (c == importCommand) {
            // The open and read run off the UI event thread, which stays free for the download and
            // for a permission prompt.
            new Thread() {
                public void run() {
                    StreamConnection f = null;
                    DataInputStream in = null;
                    ByteArrayOutputStream out;
                    byte[] buffer;
                    String url;
                    try {
                        // Open a connection to the URL
                        if (urlMode) {
                            // Prepend http:// if needed
                            url = input.getString();
                            if (!url.startsWith("http://") &&
                                    !url.startsWith("https://")) {
                                url = "http://" + url;
                            }
                        } else {
                            url = "file://" + input.getString();
                        }
                        f = (StreamConnection)
                                Connector.open(url, Connector.READ);
                        in = f.openDataInputStream();
                
                        // Make a buffer and start reading to it
                        buffer = new byte[1000];
                        // read returns -1 only at end of stream. For example, a 2500-byte resource
                        // arrives as 1000, 1000 and 500 bytes, and only the filled length of each
                        // chunk is written.
                        int l = in.read(buffer);
                        out = new ByteArrayOutputStream();
                        while (l != -1) {
                            out.write(buffer, 0, l);
                            l = in.read(buffer);
                        }
                        in.close();
                        f.close();
                        out.close();
                        // The field is set before the listener runs, so getData already returns
                        // the new bytes inside showDisplay.
                        data = out.toByteArray();
                        if (listener != null) {
                            listener.showDisplay(ImportForm.this);
                        }
                    } catch (SecurityException e) {
                        // SecurityException must be caught before the general Exception handler to
                        // get its own message. Passing this form as the next displayable brings
                        // the user back to edit the input.
                        app.getDisplay().setCurrent(new Alert(
                                "Insufficient Permissions",
                                "You do not have permission to open " +
                                        input.getString() + " from this application.",
                                null, AlertType.WARNING), ImportForm.this);
                    } catch (Exception e) {
                        if (urlMode) {
                            app.getDisplay().setCurrent(new Alert(
                                    "Error opening URL", "Error opening " +
                                            input.getString(), null,
                                        AlertType.WARNING), ImportForm.this);
                        } else {
                            app.getDisplay().setCurrent(new Alert(
                                    "Error opening file",
                                    "The file " + input.getString() +
                                            " could not be opened",
                                    null, AlertType.WARNING), ImportForm.this);
                        }
                        // The alert is already on screen, so any error while closing is discarded.
                        try {
                            if (in != null) in.close();
                            if (f != null) f.close();
                        } catch (Exception x) {
                        }
                    }
                }
            }.start();
        } else if (c == cancelCommand) {
            // Notify the listener
            if (listener != null) {
                // The same form is passed on cancel as on success, so the listener can only tell
                // them apart by what getData returns.
                listener.showDisplay(this);
            }
        }
    }
}
