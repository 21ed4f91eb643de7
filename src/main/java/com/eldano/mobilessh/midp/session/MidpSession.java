package com.eldano.mobilessh.midp.session;

import com.eldano.lcdui.DisplayableListener;
import com.eldano.lcdui.SplashCanvas;
import com.eldano.mobilessh.ConnectionInfo;
import com.eldano.mobilessh.midp.MobileSSHApp;
import com.eldano.mobilessh.midp.gui.ConnectionListScreen;
import com.eldano.mobilessh.midp.gui.CredentialsForm;
import com.eldano.mobilessh.midp.gui.HostKeyAlert;
import com.eldano.mobilessh.midp.gui.TerminalScreen;
import com.eldano.mobilessh.midp.gui.session.TerminalItem;
import com.eldano.mobilessh.session.Session;
import com.eldano.midlet.LicensedMidlet;
import com.eldano.net.SocketTransport;
import com.eldano.util.ConnectionStore;

import java.io.InterruptedIOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class MidpSession extends Session
	implements DisplayableListener {

    // Private members
    private MobileSSHApp app;
    
    // UI components
    TerminalScreen screen;
    SplashCanvas progressForm;

    // Constructor
    public MidpSession(ConnectionInfo info, MobileSSHApp midlet) {
    	super(info, new SocketTransport(), new ConnectionStore());
    	this.app = midlet;
    }

    // Show a Host Key dialog to accept or reject a key
    protected final int askHostKey(String fingerprint, boolean changed) {
        // Set up the string to display
        String display = "Would you like to accept the server key?" +
                "\nKey fingerprint is: " + fingerprint + ".";
        if (changed) {
            display = "WARNING! The server key has changed.\n" + display;
        }
        
        // Show the alert, and block on it (it will return a value)
        HostKeyAlert alert = new HostKeyAlert(display);
        Displayable last = MobileSSHApp.instance.getDisplay().getCurrent();
        MobileSSHApp.instance.getDisplay().setCurrent(alert);
        int result = alert.waitForChoice();
        
        // Put our last screen up again and return
        MobileSSHApp.instance.getDisplay().setCurrent(last);
        return result;
    }
    
    // Check if our terminal screen is visible
    protected final boolean isScreenActive() {
        return (MobileSSHApp.instance.getDisplay().getCurrent() == screen);
    }
    
    // Convert an exception to a description
    protected final String describeError(Exception e) {
        // Put up special messages for specific exceptions
        if (e instanceof SecurityException) {
	    	return "You must allow Mobile SSH to use the network to connect to a server";
        }
        if (e instanceof InterruptedIOException) {
        	return "You must select an access point to connect to a server";
        }
	
        // Otherwise, output the exception's string code
        return "Exception occured, " + e.toString() + "";
    }
    
    // Do onDisconnection actions for this platform
    protected final void showDisconnected(String error) {
        // Show a disconnection message if we can
        Alert alert = new Alert("Disconnected", 
    		(error == null ? "Unknown error" : error),
    		null, AlertType.INFO);
        if (this.screen != null) {
            this.screen.disconnect();
        }
        app.getDisplay().setCurrent(alert, MobileSSHApp.instance.mainMenu);
    }
    
    
    // Update the display settings for the terminal screen
    protected final void updateDisplay(int rows, int columns,
        int scrollback, int termType) {
        if (screen != null) {
            screen.terminalView.resizeWithScrollback(rows, columns,
                    scrollback);
            int colorOffset = 0;
            switch (termType) {
            case 1:
	    	    case 2:
	    	        colorOffset = 7;
            }
            screen.terminalView.setColorOffset(colorOffset);
        }
    }
    
    // Connect, and show an alert if that fails
    public final void connect() {
        try {
		    super.connect();
		    this.promptPending = true;

		    // Make the terminal screen
		    this.screen = new TerminalScreen(this);
        } catch (Exception e) {
            Alert alert;
            // Special message for security exception
            if (e instanceof SecurityException) {
                alert = new Alert("Network Access Required",
                        "You must allow Mobile SSH to use the " +
       	    	        "network in order to connect to a server",
                        null, AlertType.WARNING);
            } else {
                alert = new Alert("Unexpected Exception",
                        "Unexpected exception: " + e.toString(), null,
                        AlertType.ERROR);
            }

            // Present the alert about the exception
            alert.setTimeout(Alert.FOREVER);
            app.getDisplay().setCurrent(alert);
        }
    }

    // Return the screen to display
    protected final TerminalItem getScreen() {
        if (screen != null) {
            return screen.terminalView;
        }
        return null;
    }
    
    // Ask an input with a detailed prompt
    protected final String[] promptInputDetailed(String title, String info,
        String[] fields, boolean[] passwordFields, boolean showMatchPrompt,
        boolean defaultNo ) {
        // Create the form, and show it, and block on it
        CredentialsForm form = new CredentialsForm(title, info, fields, 
                passwordFields, showMatchPrompt, defaultNo);
        Displayable last = MobileSSHApp.instance.getDisplay().getCurrent();
        MobileSSHApp.instance.getDisplay().setCurrent(form);
        String[] result = form.waitForResults();
        
        // Restore the last form we had, and return
        MobileSSHApp.instance.getDisplay().setCurrent(last);
        return result;
    }

    public final void showSession() {
    	// Stop progress form animation
    	if (progressForm != null) {
    		progressForm.stop();
    	}

        // Show our terminal
    	if (this.screen != null) {
            MobileSSHApp.instance.getDisplay().setCurrent(this.screen);
            this.screen.terminalView.scheduleRepaint(1, 1000);
        }
    }
    
    // Handle a progress form cancellation
    public final void handleDisplayable(Displayable d) {
		progressForm.stop();
    	disconnect();
    }
    
    // Report status to the user
    public final void showStatus(String status) {

    	// Build a progress form if needed
    	if (progressForm == null) {
    		progressForm = new SplashCanvas(this);
        	MobileSSHApp.instance.getDisplay().setCurrent(progressForm);
        	progressForm.start();	        	
        }

    	// Show the status to the user in the progress form
    	progressForm.setText(status);
    }
    
    // Do actions for this platform when resumed from suspended
    public final void onResumed() {
        this.screen.requestInput(null);
    }
    
    // Toggle the keep-alive parameter
    public final void setKeepAlive(boolean k) {
        super.setKeepAlive(k);
        if (screen != null) {
            screen.showCommandSet(k);
        }
    }
    
    // Reconnect to the server via a key picker
    public final void reconnect() {
        if (screen != null) {
            screen.showKeyPicker();
        }
    }

    // Report if the session is paused
    public final boolean isPaused() {
        return screen.isKeypadMode();
    }

    // Toggle pause on or off
    public final void setPaused(boolean p) {
        screen.setKeypadMode(p);
        super.setPaused(p);
    }

    // Turn the escape key input on
    public final void sendEscape() {
        screen.setModifiers("", false, true);
    }
    
    // Turn the enter key input on
    public final void sendNewline() {
        screen.setModifiers("", true, false);
    }
    
    // Function to send input to the terminal, or queue it
    public final void sendInput(byte[] bytes, boolean raw, boolean enter) {
        if (enter && this.isPaused()) {
            screen.requestInput(bytes);
        } else {
            sendBytes(bytes, raw);
        }
    }
    
    // Disconnect the session
    protected final void onSuspend() {
        screen.confirmDisconnect();
    }

    // Show the menu
    public final void showMenu() {
        ((LicensedMidlet)app).showMenu();
    }

    // Clear the screen
    public final void clearScreen() {
        screen.showInput();
    }

    // Handle a disconnection by the connection thread
    public final void onDisconnect(String error, Exception ex,
    		boolean clean) {

    	// Use the superclass
    	super.onDisconnect(error, ex, clean);

    	// Destroy the progress form and session screen
    	if (progressForm != null) {
    		progressForm.stop();
    		progressForm = null;
    	}
    	if (screen != null) {
	    	screen.disconnect();
	    	screen = null;
    	}

    	// Clear the active server screen
    	ConnectionListScreen.activeSession = null;
    	return;
    }
}
