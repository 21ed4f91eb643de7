package unnamed;

import com.eldano.lcdui.ItemPickerCanvas;
import com.eldano.mobilessh.midp.MobileSSHApp;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Terminal view plus an input field shown on demand; menu commands map to packets from the loaded
 * key mappings, and a background thread watches the input field for Enter.
 */
public final class TerminalForm extends Form implements CommandListener, ItemStateListener, DisplaySwitcher, Runnable
{
    /** Hashtable of command to packet map */
    private Hashtable commandMap = new Hashtable();

    /** Up, down, menu and exit commands */
    private Command upCommand, downCommand, menuCommand, exitCommand;    

    /** Cancel command */
    private final static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    /** Send command */
    private final static Command sendCommand = new Command("Send", Command.SCREEN, 3);

    /** Send with enter command */
    private final static Command sendWithEnterCommand = new Command("Send with Enter", Command.OK, 2);

    /** Has CTRL key been pressed */
    boolean ctrlModifier = false;

    /** Has ALT key been pressed */
    boolean altModifier = false;

    /** Send command */
    private final static Command sendDefaultCommand = new Command("Send", Command.OK, 1);

    private final static Command closeCommand = new Command("Close", Command.CANCEL, 1);

    /** The terminal view */
     public TerminalItem canvas;

    /** The input text field */
    private TextField inputField;

    /** Confirm disconnect */
    private Alert confirmAlert;

    /** Trigger to allow text to be entered */
    private boolean inputShown = false;

    /** Track the keypad state of the terminal                             */
    public boolean lineEditing = false;

    /** Does this device support the enter key */
    private boolean hasEnterKey = false;

    public ImageItem statusImage;

    /** View the key selector */
    private ItemPickerCanvas keyPicker;

    /** Passes key events and bindings to the session */
    private EventHandler handler;

    private MidpSession session;

    private Thread inputThread = null;
    private boolean pendingInput = false;

    /** The font size list */
    private List fontList;

    /**
     * Constructor
     */
    public TerminalForm(MidpSession session)
    {
        super("Mobile SSH");

        this.session = session;

        // Create the terminal view
        canvas = new TerminalItem(session.config.columns, session.config.rows,
          session.config.scrollback, session.config.background,
          session.config.foreground, session.config.lineWrap, session.config.fontSize);

        // Create the event handler
        handler = new EventHandler(session, canvas);

        canvas.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);

        canvas.handler = handler;
        append(canvas);

        // Init the input
        inputField = new TextField(
          null, session.config.host + ":" + session.config.port, 200, TextField.ANY);
        
        // MicroEmulator refuses SHRINK with EXPAND (and VSHRINK with VEXPAND): full width, least height.
        inputField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
          | Item.LAYOUT_VSHRINK);

        // Terminal type 1 is 5250, 2 is 3270, anything else VT100
        if (session.config.termType == 1)
        {
           handler.loadStored("5250",MobileSSHApp.getStore());
            // The command fields are still null here, so this only sets the mode and input field;
            // addSessionCommands adds the menu or exit command later.
            setLineEditing(false);
        }
        else if (session.config.termType == 2)
        {
            handler.loadStored("3270",MobileSSHApp.getStore());
            setLineEditing(false);
        }
        else
        {
            handler.loadStored("VT100",MobileSSHApp.getStore());

            // Only VT100 can start in keypad mode, where the input field stays visible.
            if (session.config.localInputBuffer)
            {
                setLineEditing(true);
            }
            else
            {
                setLineEditing(false);
            }
        }

        // Now build the command list
        Enumeration en = handler.commandBindings.elements();
        while (en.hasMoreElements())
        {
            CodedValue packet = (CodedValue) en.nextElement();
            
            Command c;
            
            // An index of -2 or -1 marks the cancel or OK command, otherwise it is the priority
            if (packet.index == -2)
            {
                c = new Command(packet.name, Command.CANCEL, 1);
          
            }
            else if (packet.index == -1)
            {
                c = new Command(packet.name, Command.OK, 1);
          
            }
            else
            {
                // Any other index is the priority, e.g. index 3 gives a SCREEN command of priority
                // 3.
                c = new Command(packet.name, Command.SCREEN, packet.index);
           
            }

            // Keys are the Command objects created here; commandAction looks packets up by the
            // command it receives.
            commandMap.put(c, packet);
        }

        // The picker is built once, from the special keys loaded above.
        makePickerList();

        addSessionCommands();

        // See what features are supported by the terminal
        for (en = handler.features.elements(); en.hasMoreElements();)
        {
            String s = (String) en.nextElement();
            // Only an "ENTER" feature lets startInput run the polling thread.
            if (s.equals("ENTER")) hasEnterKey = true;
        }
        setCommandListener(this);
        setItemStateListener(this);
        
        getHeight();
    }
    
    private void makePickerList()
    {
        // Build the key selector
        String[] arr = new String[handler.nameBindings.size()];
        Object[] arrObj = new Object[handler.nameBindings.size()];
        int index = 0;
        
        Enumeration en = handler.nameBindings.elements();
       
        while (en.hasMoreElements())
        {
            CodedValue p = (CodedValue) en.nextElement();
            arr[index] = p.name;
            arrObj[index++] = p;
        }
        
        keyPicker = new ItemPickerCanvas(arr, arrObj,
                MobileSSHApp.instance.getDisplay(), this);
    }

    /**
     * Remove all the key commands
     */
    private void removeKeyCommands()
    {
        // This also removes the up, down, menu and exit commands, since they are all commandMap
        // keys; closeCommand is not touched.
        for (Enumeration e = commandMap.keys(); e.hasMoreElements();)
            removeCommand((Command) e.nextElement());

        removeCommand(sendCommand);
        removeCommand(cancelCommand);
        removeCommand(sendWithEnterCommand);
        removeCommand(sendDefaultCommand);
    }

    /**
     * Is the terminal in keypad mode
     */
    public boolean isKeypadMode()
    {
        return lineEditing;
    }

    /**
     * Populate the command set
     */
    private void addSessionCommands()
    {
        for (Enumeration e = commandMap.keys(); e.hasMoreElements();)
        {
            Command c = (Command) e.nextElement();
            CodedValue packet = (CodedValue) commandMap.get(c);

            // Action types 101, 102, 105 and 106 are kept back for up, down, menu and exit
            if (packet.type == 101)
            {
                upCommand = c;
            }
            else if (packet.type == 102)
            {
                downCommand = c;
            }
            else if (packet.type == 105)
            {
                menuCommand = c;
            }
            else if (packet.type == 106)
            {
                exitCommand = c;
            }
            else
            {
                addCommand(c);
            }
        }

        // Depending on scroll mode either show up or down keyboard commands
        if (session.scrollMode)
        {
            if (downCommand != null) addCommand(downCommand);
        }
        else if (upCommand != null)
        {
            addCommand(upCommand);
        }

        // Keypad mode shows the exit command, otherwise the menu command; both returns are the
        // last step.
        if (lineEditing)
        {
            if (exitCommand == null) return;
            addCommand(exitCommand);
        }
        else
        {
            if (menuCommand == null) return;
            addCommand(menuCommand);
        }
    }

    /**
     * Handle a displayable screen
     */
    public void showDisplay(Displayable d)
    {
        // Send the picked key
        if (keyPicker != null)
        {
            // Only the picker's result is sent; a null selection still returns to this screen.
            if (d == keyPicker)
            {
                CodedValue p = (CodedValue) keyPicker.getResult();
                if (p != null) handler.sendBinding(p);
                MobileSSHApp.instance.getDisplay().setCurrent(this);
            }
        }
    }

    /**
     * Handle commands
     */
    public void commandAction(Command c, Displayable d)
    {
        if (d == confirmAlert)
        {
            // The alert's Yes is the OK-type command; anything else returns here. Clearing
            // pendingInput ends the polling thread's loop.
            if (c.getCommandType() == Command.OK)
            {
                session.disconnect();
                pendingInput = false;                
            }
            else
            {
                MobileSSHApp.instance.getDisplay().setCurrent(this);
            }
        }
        else if (d == fontList)
        {
            // Selecting an entry sets that font size, 0 to 3; Cancel keeps the font.
            if (c == List.SELECT_COMMAND) canvas.setFont(fontList.getSelectedIndex());
            MobileSSHApp.instance.getDisplay().setCurrent(this);
        }
        else if (d == this)
        {
            if (c == sendDefaultCommand)
            {
                String txt = inputField.getString();
                // Only the first character is sent, cast to byte, so characters above 0xFF lose
                // their high bits.
                if (txt.length() > 0) session.sendKey((byte) txt.charAt(0), ctrlModifier, altModifier);
                resetInput();
            }
            else if (c == sendCommand)
            {
                // Send the text
                String txt = inputField.getString();
                if (txt.length() > 0) session.sendInput(txt.getBytes(), false);
                resetInput();
            }
            else if (c == sendWithEnterCommand)
            {
                // Unlike Send, this sends even an empty field; the true flag is what sets it apart
                // from Send.
                session.sendInput(inputField.getString().getBytes(), true);
                resetInput();
            }
            else if (c == cancelCommand)
            {
                resetInput();
            }
            else if (c == closeCommand)
            {       
                MobileSSHApp.instance.checkLicense();
            }
            else
            {
                // Assume it is in the command map
                handler.sendBinding((CodedValue) commandMap.get(c));
            }
        }
    }

    /**
     * Reset the text input field and remove input
     * commands
     */
    private void resetInput()
    {
        // Puts the field back into its idle state: no label, 200 characters, host text.
        canvas.nextItem = null;
        inputField.setLabel(null);
        inputField.setMaxSize(200);
        inputField.setString(session.config.host + ":" + session.config.port);       
        MobileSSHApp.instance.getDisplay().setCurrentItem(canvas);
        // Removing and re-adding swaps the input commands (Send, Cancel) back to the key commands.
        removeKeyCommands();
        addSessionCommands();

        // In keypad mode the field stays on screen.
        if (!lineEditing)
        {
            hideInput();
        }       
                
        // Clearing this lets the polling thread leave its loop.
        if (pendingInput)
        {
            pendingInput = false;            
        }
    }

    /**
     * Switch between the two command sets
     *
     * @param   toLow       True if this is to the lower set
     */
    public void setBackCommandVisible(boolean toLow)
    {
        if (toLow)
        {
            if (upCommand != null) removeCommand(upCommand);
            if (downCommand == null) return;
            addCommand(downCommand);
        }
        else
        {
            if (downCommand != null) removeCommand(downCommand);
            if (upCommand == null) return;
            addCommand(upCommand);
        }
    }

    /**
     * Handle state change on the input text box
     */
    public void itemStateChanged(Item item)
    {
        System.out.print(item.getLabel());
    }

    /**
     * Show the key picker
     */
    public void showChoiceList()
    {
        MobileSSHApp.instance.getDisplay().setCurrent(keyPicker);
    }

    /** 
     * Set the modifiers   
     */
    public void showPrompt(String txt, boolean ctrlModifier, boolean altModifier)
    {
        this.ctrlModifier = ctrlModifier;
        this.altModifier = altModifier;
        inputField.setLabel(txt);
        // A limit of one character is set, and sendDefaultCommand sends that character with the
        // stored modifiers.
        startInput(null, 1, txt, true);
    }

    /**
     * Show the input prompt
     */
    public void showInputField()
    {
        if (!inputShown)
        {
            if (statusImage != null) append(statusImage);
            append(inputField);
            inputShown = true;
            // Reserves the field's height so the terminal is drawn above it.
            canvas.setReservedHeight(inputField.getMinimumHeight());

            if (MobileSSHApp.instance.getDisplay().getCurrent() == this)
                MobileSSHApp.instance.getDisplay().setCurrentItem(canvas);
        }
    }

    /** 
     * Hide the input prompt
     */
    private void hideInput()
    {
        if (inputShown)
        {
            // Assumes the terminal view is item 0, followed by the status image if present and
            // then the input field, so deleting index 1 twice removes both.
            if (statusImage != null) delete(1);
            delete(1);
            inputShown = false;
            canvas.setReservedHeight(0);
        }
    }

    /** 
     * Tell the terminal that it is in keypad mode
     *
     * @param   keypadMode  True if switched to keypad mode
     */
    public void setLineEditing(boolean keypadMode)
    {
        if (!keypadMode)
        {
            this.lineEditing = false;
            hideInput();
            if (exitCommand != null) removeCommand(exitCommand);
            if (menuCommand == null) return;
            addCommand(menuCommand);
        }
        else
        {
            if (!keypadMode) return;
            this.lineEditing = true;
            showInputField();
            if (menuCommand != null) removeCommand(menuCommand);
            if (exitCommand == null) return;
            addCommand(exitCommand);
        }
    }

    /**
     * Request to receive input from the user
     *
     * @param   msg     The message to show the prompt in
     */
    public void sendInput(byte[] msg)
    {
        // General prompts allow up to 500 characters.
        startInput(msg, 500, null, false);
    }

    /** 
     * Private method to start a request for input
     */
    private void startInput(byte[] msg, int maxSize, String label, boolean specialText)
    {
        inputField.setString("");
        inputField.setLabel(label);
        inputField.setMaxSize(maxSize);

        canvas.nextItem = inputField;

        if (!lineEditing) showInputField();

        MobileSSHApp.instance.getDisplay().setCurrentItem(inputField);

        removeKeyCommands();
        addCommand(cancelCommand);

        if (specialText)
        {
            addCommand(sendDefaultCommand);
        }
        else
        {
            addCommand(sendWithEnterCommand);
            addCommand(sendCommand);
        }

        // While pendingInput is set a thread is already polling; the synchronized check keeps a
        // second thread from starting before the first clears inputThread.
        if (!pendingInput)
        {
            if (hasEnterKey == true)
            {            
                pendingInput = true;
                
                synchronized(this)
                {
                    if (inputThread == null)
                    {                    
                        // Start the input thread
                        inputThread = new Thread(this);
                        inputThread.start();
                    }
                }
            }
        }
    }

    /**
     * Show the disconnected state
     */
    public void disconnect()
    {
        // Stops the polling thread; after this Close is added, and it returns to the main menu.
        pendingInput = false;
        removeKeyCommands();
        handler.stop();        
        addCommand(closeCommand);
    }

    /**
     * Show the font size list
     */
    public void showFontSizeList()
    {
        fontList = new List("Font Size", List.IMPLICIT,
            new String[] {"Tiny", "Small", "Medium", "Large"}, null);
        fontList.setSelectedIndex(canvas.fontIndex, true);
        fontList.addCommand(cancelCommand);
        fontList.setCommandListener(this);
        MobileSSHApp.instance.getDisplay().setCurrent(fontList);
    }

    public void showDisconnectDialog()
    {
        confirmAlert = new Alert("Disconnect", "Disconnect from this server?",
            null, AlertType.CONFIRMATION);

        confirmAlert.addCommand(new Command("Yes", Command.OK, 1));
        confirmAlert.addCommand(new Command("No", Command.CANCEL, 2));
        confirmAlert.setCommandListener(this);
        MobileSSHApp.instance.getDisplay().setCurrent(confirmAlert);
    }

    /**
     * Thread run to capture RETURN key when editing
     */
    public void run()
    {
        try
        {
            // Polls every 200 ms while input is pending, but reads the field only in keypad mode.
            while(pendingInput == true)
            {
                if (inputField != null && lineEditing == true)
                {
                    String str = inputField.getString();
                    char[] arr = str.toCharArray();
                    for(int scan=0; scan < arr.length; scan++)
                    {
                        // 0x2029 is the Unicode paragraph separator. Text before the first break
                        // is sent, e.g. "ls\n" sends "ls" with the Enter flag.
                        if ((arr[scan] == '\r') ||
                            (arr[scan] == '\n') ||
                            (arr[scan] == 0x2029))
                        {
                            String strSend = str.substring(0, scan);
                            // Sanity check. Only process, if we are still accepting
                            // input.
                            if (pendingInput == true)
                            {
                                session.sendInput(strSend.getBytes(), true);
                                resetInput();
                                // resetInput has cleared pendingInput, so after this break the
                                // while loop ends.
                                break;
                            }
                            else
                            {
                                return;
                            }
                        }
                    }
                }
                try
                {
                    Thread.sleep(200);
                }
                catch(InterruptedException e)
                {
                    // Woken up early, check again
                }
            }
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            // Cleared on every exit so the next startInput can start a new thread.
            inputThread = null;
        }
        // A request that came after the loop ended found this thread still set, so poll for it.
        synchronized(this)
        {
            if (pendingInput && inputThread == null)
            {
                inputThread = new Thread(this);
                inputThread.start();
            }
        }
        return;
    }
}
