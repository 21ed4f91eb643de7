/*
 * Runs the MIDlet start sequence. startApp shows a trial notice canvas when the "showsplash"
 * setting is true, which is its default, and otherwise goes straight to checkPasswordThenStart.
 * That method puts up a password form when "enablepassword" is set, and the form's OK path
 * re-enters the licence check through startMainScreen. The licence check calls the subclass's
 * onStart when "paid" is set or the stored "expiry" time lies in the future, and otherwise shows a
 * registration screen. Each choice reads SettingsStore, so it follows whatever values earlier runs
 * saved.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Abstract MIDlet class that does some licensing stuff.
 *
 */
public abstract  class BaseMidlet extends MIDlet {
    private TrialNoticeCanvas splash;
    public String appName = "";
    
    public BaseMidlet(String appName) {
        this.appName = appName;
    }
    
    /**
     * MIDP also calls startApp when resuming from the paused state, so each call rebuilds the
     * splash or re-runs the checks.
     */
    public void startApp() throws MIDletStateChangeException {
       
    	Log.logObject("Started");
        if (SettingsStore.getBoolean("showsplash", true)) {
            splash = new TrialNoticeCanvas(this);
            getDisplay().setCurrent(splash);
        
        } else {
			checkPasswordThenStart();
        }
        
    }
    
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    public int getFlags() {
        return -1;
    }
    
    public void pauseApp() {
    }
    
    public abstract void onStart();
    
    public void onResume() {
    }
    
    /**
     * With the password feature off (default false) this goes straight to the licence check;
     * otherwise the check waits until PasswordForm accepts a matching password.
     */
    public final void checkPasswordThenStart() {
       
        
        if (SettingsStore.getBoolean("enablepassword", false)) {
            PasswordForm passwordForm = new PasswordForm();
            Display.getDisplay(this).setCurrent(passwordForm);
        } else {
            checkLicense();
        }
    }
    
    /**
     * A missing expiry reads as -1, which is never greater than the current time, so an unset
     * trial counts as expired. Example: an expiry of now+1000 ms starts the app, while an expiry
     * equal to now does not, because the test is strict.
     */
    private void checkLicense() {
    	
        if (SettingsStore.getBoolean("paid", false)) {
            onStart();
            return;
        }
        
       
        long laterTime = SettingsStore.getLong("expiry", -1);
        long now = new Date().getTime();
        
        //check if still valid
        if (laterTime > now) {
            onStart();
            return;
        }
        
        //the trial has expired
        RegisterScreen registerScreen = new RegisterScreen(this);
        Display.getDisplay(this).setCurrent(registerScreen);
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    
    
    public final void showMenu() {
        Display display = getDisplay();
        display.setCurrent(new DebugForm(display.getCurrent(), display));
    }
    
   
    /**
     * Form prompting the user for the application password. If the password
     * is valid, this goes ahead & starts the application proper.
     */
    final class PasswordForm extends Form implements CommandListener {
        private TextField passwordField;
        private Command okCommand;
        private Command cancelCommand;
        public final BaseMidlet midlet;
        
        /**
         * Titled with the outer midlet's appName; as an inner class it reads BaseMidlet.this and
         * keeps it in midlet for use in commandAction.
         */
        public PasswordForm() {
            super(BaseMidlet.this.appName);
            this.midlet = BaseMidlet.this;
            
            passwordField =
                new TextField("Enter password:", "", 256, TextField.PASSWORD);
            append(passwordField);
            
            okCommand = new Command("OK", Command.OK, 1);
            addCommand(okCommand);
            cancelCommand = new Command("Cancel", Command.CANCEL, 2);
            addCommand(cancelCommand);
            setCommandListener(this);
        }
        
        public final void commandAction(Command command, Displayable displayable) {
            if (command == okCommand) {
                // Only the typed text is trimmed, so spaces the user adds at either end are
                // ignored, while the stored password is compared as it is.
                String userEnteredPassword = passwordField.getString().trim();
                String actualPassword = SettingsStore.getString("password");
                
                //compare the entered password to the one in the RecordStore
                if (actualPassword.compareTo(userEnteredPassword) == 0) {
                    // A match continues into the licence check, so a correct password still leads
                    // to the registration screen when the trial has lapsed.
                    startMainScreen(midlet);
                } else {
                    Alert passwordAlert =
                        new Alert(midlet.appName, "Invalid password!", null,
                            AlertType.ERROR);
                    // FOREVER keeps the alert until the user dismisses it; after that, setCurrent
                    // with a lone Alert returns to the screen that was current before it, this
                    // form, so the user can retry.
                    passwordAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(midlet).setCurrent(passwordAlert);
                }
                
            } else if (command == cancelCommand) {
                // notifyDestroyed ends the MIDlet without calling destroyApp.
                midlet.notifyDestroyed();
            }
        }
    }
    
    /**
     * Static entry point into checkLicense for the given midlet.
     */
    public static void startMainScreen(BaseMidlet midlet) {
    	midlet.checkLicense();
	}
}
