/*
 * Base MIDlet that, on start, either shows a date-prompt screen or goes straight to a license
 * check, depending on the stored "showsplash" flag. The check calls the overridable onLicensed
 * hook when the "paid" flag is set or the stored "expiry" time is still in the future; otherwise
 * it puts a registration screen on the display. The onLicensed and onReady hooks are empty here,
 * and the app name comes from the constructor.
 */
package com.eldano.midlet;

import com.eldano.lcdui.DateFormatter;
import com.eldano.lcdui.DebugScreen;
import com.eldano.lcdui.RegistrationScreen;
import com.eldano.util.DebugLog;
import com.eldano.util.SettingsStore;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class LicensedMidlet extends MIDlet {

	private DateFormatter datePrompt;
        private String appName = "";

        public LicensedMidlet(String appName){
            super();
            this.appName = appName;
        }

	protected void startApp() throws MIDletStateChangeException {
		// Log an event
		DebugLog.log("Started");

		// Are we showing  a welcome page?
		if(SettingsStore.getBoolean("showsplash", true)) {
			datePrompt = new DateFormatter(this);
			getDisplay().setCurrent(datePrompt);
		} else {
			// Without the splash screen the license check runs at once; with it, this method does
			// not call checkLicense.
			checkLicense();
		}
	}

        public Display getDisplay() {
            return Display.getDisplay(this);
        }

	protected void pauseApp() {
	}

        public void onLicensed() {
        }

        public final String getAppName() {
            return appName;
        }

        public void onReady() {
            
        }

	/**
	 * Final, so a subclass cannot change the decision rules; it can only react in onLicensed. A
	 * paid user never reaches the expiry comparison.
	 */
	public final void checkLicense() {
		// Check if the user is registered
		if(SettingsStore.getBoolean("paid", false)) {
			onLicensed();
			return;
		}

		// Check if still in trial period
		long expiryDate = SettingsStore.getLong("expiry", -1L);
		// -1 is passed as the fallback for "expiry"; that value is never above the current
		// millisecond time, so it leads to the registration screen.
		if(expiryDate > (new java.util.Date()).getTime()) {
			onLicensed();
                        return;
		} else {
			// Expired, go fill in the registration forms
			RegistrationScreen registrationForm = new RegistrationScreen(this);
			Display.getDisplay(this).setCurrent(registrationForm);
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		}

	/** Show the debug screen over the current one */
	public final void showMenu() {
		Display display = getDisplay();
		// The debug screen receives the displayable that was current before it, together with the
		// display.
		display.setCurrent(new DebugScreen(display.getCurrent(), display));
	}
}
