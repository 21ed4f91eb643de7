package com.eldano.mobilessh.midp;

import javax.microedition.lcdui.Display;

import unnamed.BaseMidlet;
import unnamed.ConnectionForm;
import unnamed.ConnectionSettings2;
import unnamed.Log;
import unnamed.RecordStoreUtil;
import unnamed.SessionListScreen;

/**
 * The SSH MIDlet. Shows the session list and the connection settings screen.
 */
public class MobileSSHApp extends BaseMidlet {

    // The store used to store sessions
    public static RecordStoreUtil store = new RecordStoreUtil();

    public SessionListScreen mainScreen;

    // Keep a static instance of the main midlet class
    public static MobileSSHApp instance = null;

    /**
     * Default ctor
     */
    public MobileSSHApp() {
        super("Mobile SSH");

        instance = this;
        mainScreen = new SessionListScreen(this);
    }

    public final void onStart() {
        checkLicense();
    }

    // Flags passed to the base MIDlet
    public final int getFlags() {
        return 95;
    }

    public final void onResume() {
        checkLicense();
    }

    public final void checkLicense() {
   		Display.getDisplay(this).setCurrent(mainScreen);
        mainScreen.refreshList();
    }

    /**
     * Helper method used to show the connection settings screen
     */
    public final void showConnectionSettings() {
        Log.logObject("showConnectionSettingsScreen");

        ConnectionForm connectionDialog = new ConnectionForm(new ConnectionSettings2(), this);
        Display.getDisplay(this).setCurrent(connectionDialog);

        Log.logObject("showConnectionSettingsScreen 2");
    }

    /**
     * @return the record store util for this midlet
     */
    public static RecordStoreUtil getStore() {
        return store;
    }

    /**
     * Helper method to get the device Display object
     */
    public final Display getDisplay() {
        return Display.getDisplay(this);
    }
}
