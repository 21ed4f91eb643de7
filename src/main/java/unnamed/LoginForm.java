/*
 * A login form with one text field per label, plus an optional "Save credentials" check box, that
 * hands its answers to a waiting thread. commandAction fills results on OK, or nulls it on Cancel,
 * and then sets done and notifies, which releases awaitResults.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener
{
  private TextField[] fields;
  private ChoiceGroup saveChoice;
  private String[] results;
  private boolean done;

  public final static Command okCommand = new Command("OK", Command.OK, 1);
  public final static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

  public LoginForm(String title, String labelText, String[] labels, boolean[] plain, boolean requestSave, boolean saveSelect)
  {
    super(null);

    if (title != null && title.length() > 0) {
      append(new StringItem(title, null));
    } 

    if (labelText != null && labelText.length() > 0) {
      append(new StringItem(labelText, null));
    } 

    fields = new TextField[labels.length];

    for (int i = 0; i < labels.length; i++) {
      // Each field holds up to 200 characters; plain must have at least as many entries as labels,
      // and a false entry masks that field as a password.
      fields[i] = new TextField(labels[i],
				"", 200, 
				plain[i] ? TextField.ANY : 
				TextField.PASSWORD);
      append(fields[i]);
    }

    if (requestSave) {
      saveChoice = 
	new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Save credentials" }, null);
      if (saveSelect) {
	saveChoice.setSelectedFlags(new boolean[] { true } );
      } 
      append(saveChoice);
    } 

    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  /**
   * done is never cleared, so after the first OK or Cancel every later awaitResults call returns
   * at once.
   */
  private synchronized void notifyWaiter()
  {
    done = true;
    notify();
  }

  /**
   * Blocks until OK or Cancel runs commandAction, or returns at once if one already has. The caller
   * must not be the thread that delivers commands, or the wakeup never comes. Returns null after
   * Cancel.
   */
  public final synchronized String[] awaitResults()
  {
    try {
      while (!done) wait();
    } catch (InterruptedException e) {
    } 

    return results;
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == okCommand) {
      if (saveChoice != null) {
	// With the check box shown, results gets one extra last slot holding "true" when it is ticked
	// and null otherwise.
	results = new String[fields.length + 1];
	boolean[] saveFlag = new boolean[1];
	saveChoice.getSelectedFlags(saveFlag);
	if (saveFlag[0]) {
	  results[fields.length] = "true";
	} else {
	  results[fields.length] = null;
	} 
      } else {
	results = new String[fields.length];
      } 
      for (int i = 0; i < fields.length; i++) {
	results[i] = fields[i].getString();
      } 
    } else if (c == cancelCommand) {
      results = null;
    } 
    notifyWaiter();
  }
}
