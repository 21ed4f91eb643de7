package unnamed;

import com.eldano.lcdui.ItemPickerCanvas;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Edits one key's mapping; the listener is called on OK or Cancel and reads the result through
 * binding, which is null after Cancel.
 */
public final class KeyEditor extends Form implements ItemStateListener, CommandListener, DisplaySwitcher
{
  /** Ok command */
  private static Command okCommand = new Command("OK", Command.OK, 1);

  /** Cancel command */
  private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

  /** Choose key command */
  private static Command chooseKeyCommand = new Command("Choose Key", Command.SCREEN, 2);

  /** Display listener */
  private DisplaySwitcher listener;

  /** Binding being mapped; null after Cancel */
  public CodedValue binding;

  /** List of the types of actions */
  private ChoiceItem actionList;

  /** Data to be sent */
  private TextField dataField;

  /** Key being selected */
  private StringItem keyItem;

  /** Display */
  private Display display;

  /** Key selector */
  private ItemPickerCanvas selector;

  /** Key map */
  private EventDispatcher mappingSet;

  /** Action codes: 0 sends bytes, 2 sends text, 113 sends another key */
    private static byte[] actionCodes =
    {
      113, 0, 2, 1, 12, 13, 10, 11, 5, 122, 111, 110, 112, 104, 100
    };

  /**
   * Constructor
   */
  public KeyEditor(String caption, CodedValue packet, EventDispatcher mappingSet, Display display, DisplaySwitcher listener)
  {
    super("Key Mapping:" + caption);

    this.listener = listener;
    // Edits go to a new CodedValue built from the argument, not to the argument itself.
    this.binding = new CodedValue(packet);
    this.display = display;
    this.mappingSet = mappingSet;

    append(new StringItem("Key:", caption));
    append(new StringItem("Key Code:", Integer.toString(packet.index)));
    
    // Build the choice list
    String[] arr = new String[actionCodes.length];
    // Stays at the first entry (code 113) when the packet's type is not in actionCodes.
    int selected = 0;

    for (int i = 0; i < actionCodes.length; i++)
    {
      arr[i] = KeyMappingScreen.typeName(actionCodes[i]);
      if (packet.type == actionCodes[i]) selected = i;
    }

    actionList = new ChoiceItem("Action:", arr, display, this, this);
    actionList.setSelectedIndex(selected);
    append(actionList);

    dataField = new TextField("Data to send:", "", 20, TextField.ANY);
    keyItem = new StringItem("Key:", "");
    updateFields();
    setItemStateListener(this);
    setCommandListener(this);
    addCommand(okCommand);
    addCommand(cancelCommand);
  }

  /**
   * Update the fields based on the action type
   */
  private void updateFields()
  {
    setItemStateListener(null);

    // Remove any dynamic items
    for (int i = 0; i < size(); i++)
    {
      if ((get(i) == dataField) || (get(i) == keyItem))
      {
        delete(i);
        i = 0;
      }
    }

    // Sending bytes or text needs a data field
    if ((actionCodes[actionList.selectedIndex] == 0) ||
      (actionCodes[actionList.selectedIndex] == 2))
    {
      removeCommand(chooseKeyCommand);

      // If we are sending bytes then label for that and insert some data
      if (actionCodes[actionList.selectedIndex] == 0)
      {
        if (binding.data != null)
        {
          String str = "";

          // Bytes are shown as signed decimals joined by commas, e.g. {27, -1} becomes "27,-1",
          // which is the form the OK handler parses back.
          for (int i = 0; i < binding.data.length; i++)
          {
            str += binding.data[i];
            if (i < binding.data.length - 1) str += ",";
          }

          dataField.setString(str);
        }

        dataField.setLabel("Bytes (comma separated):");
      }
      else
      {
        dataField.setLabel("Text:");
        // Text is shown only when the stored mapping was already a text mapping; data from other
        // action types starts empty.
        dataField.setString((binding.data != null) && (binding.type == 2) ? new String(binding.data) : "");
      }

      for (int i = 0; i < size(); i++)
        if (get(i) == dataField) return;

      append(dataField);      
    }
    else if (actionCodes[actionList.selectedIndex] == 113)
    {
      addCommand(chooseKeyCommand);

      if (binding.data != null)
      {
        keyItem.setText(new String(binding.data));
      }

      for (int i = 0; i < size(); i++)
        if (get(i) == keyItem) return;

      // This also runs from the constructor when the packet's type is 113, so the key selector
      // becomes current straight away.
      append(keyItem);

      // Show the key selector
      showSelector(false);
    }
    else
    {
      removeCommand(chooseKeyCommand);
    }

    setItemStateListener(this);
  }

  /**
   * Handle a state change in an item
   */
  public void itemStateChanged(Item item)
  {
    if (item == actionList) updateFields();
  }

  /**
   * Handle commands
   */
  public void commandAction(Command command, Displayable d)
  {
    if (command == cancelCommand)
    {
      binding = null;
      if (listener != null) listener.showDisplay(this);
    }
    else if (command == okCommand)
    {
      int index = actionList.selectedIndex;
      binding.type = actionCodes[index];

      if (binding.type == 2)
      {
        binding.data = dataField.getString().getBytes();
      }
      else if (binding.type == 0)
      {
        String str = dataField.getString();

        // Now extract the bytes
        Tokenizer dt = new Tokenizer(str, ", :", false);
        int count = dt.countTokens();

        // An empty field leaves binding.data as it was.
        if (count > 0)
        {
          byte[] bytes = new byte[count];

          for (int i = 0; i < bytes.length; i++)
          {
            try
            {
              int val = Integer.parseInt(dt.nextToken());
              
              // Checked before the byte cast, which would otherwise wrap 200 to -56.
              if ((val < -128) || (val > 127))
              {
                // The listener is not called, so the form stays open for correction after the
                // alert.
                display.setCurrent(new Alert("Invalid value",
                  "Values must be in the range -128 to 127", null, null), this);

                return;
              }               

              bytes[i] = (byte) val;
            }
            catch (NumberFormatException ex)
            {
              display.setCurrent(new Alert("Invalid Format", "Non-numeric data was entered",
                null, null), this);

              return;
            }
          }

          binding.data = bytes;
        }
      }
      else if (binding.type == 113)
      {
        // Stores the chosen key's name as bytes, not the key's own packet.
        binding.data = keyItem.getText().getBytes();
      }
      else
      {
        binding.data = null;
      }

      if (listener != null) listener.showDisplay(this);
    }
    else if (command == chooseKeyCommand)
    {
      showSelector(true);
    }
  }

  /**
   * Show the key selector
   */
  private void showSelector(boolean onlySpecial)
  {
    // The selector is built once from the key map's specials, so the onlySpecial value of the
    // first call holds for every later call.
    if (selector == null)
    {
      String[] arr = new String[mappingSet.nameBindings.size()];
      Object[] arrObj = new Object[mappingSet.nameBindings.size()];
      int index = 0;

      Enumeration en = mappingSet.nameBindings.elements();
      while (en.hasMoreElements())
      {
        CodedValue p = (CodedValue) en.nextElement();
        arr[index] = p.name;
        arrObj[index++] = p;
      }

      selector = new ItemPickerCanvas(arr, arrObj, display, onlySpecial, this);
    }

    display.setCurrent(selector);
  }

  /** 
   * Handle a displayable
   */
  public void showDisplay(Displayable d)
  {
    // The key label changes only when a special was picked; either way the form becomes current
    // again.
    if (selector.getResult() != null)
    {
      CodedValue p = (CodedValue) selector.getResult();
      keyItem.setText(p.name);
    }

    display.setCurrent(this);
  }

}
