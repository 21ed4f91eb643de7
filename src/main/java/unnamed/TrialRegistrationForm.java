/*
 * Builds a MIDP form for a trial registration with name, company and email fields and a read-only
 * PIN taken from the given RegisterScreen. The fields are public so a caller can read what was
 * typed, and RegisterScreen's static register and cancel commands are attached.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Trial registration form.
 */
public final class TrialRegistrationForm extends Form {
    public TextField firstName = new TextField("First Name:", "", 200, TextField.INITIAL_CAPS_WORD);
    public TextField lastName = new TextField("Last Name:", "", 200, TextField.INITIAL_CAPS_WORD);
    public TextField company = new TextField("Company:", "", 200, TextField.ANY);
    public TextField email = new TextField("Email:", "", 200, TextField.EMAILADDR);

    public TrialRegistrationForm(final RegisterScreen registerScreen, final String appName) {
      super(appName + " Trial Registration");

      append(this.firstName);
      append(this.lastName);
      this.append(company);
      this.append(email);
      // getPin() is read once here, so a later PIN change does not show on this form.
      this.append(new StringItem("PIN:", registerScreen.getPin()));

      this.addCommand(RegisterScreen.registerCommand);
      this.addCommand(RegisterScreen.cancelCommand);
    }
}
