package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Allows the user to enter a serial number to activate the software, or to
 * request a trial serial number.
 */
public final class RegisterScreen extends Form implements CommandListener {

  private BaseMidlet midlet;

  // the item which will allow the user to enter their serial number.
  private TextField serialNumberField;

  // alert shown when requesting a serial number
  private Alert requestingAlert;

  // name of the application being registered.
  private String appName;

  // Command to register the current serial number.
  private Command registerSerialCommand;

  private Alert resultAlert;

  private TrialRegistrationForm registrationForm;

  /**
   * @param midlet -
   *          the MIDlet being registered, providing the application name and Display.
   */
  public RegisterScreen(BaseMidlet midlet) {
    super("Registration");
    this.midlet = midlet;
    this.appName = this.midlet.appName;

    boolean paid = false;
    long expiry = SettingsStore.getLong("expiry", -1L);
    if (expiry < 0) {
      StringItem notes = new StringItem(
          "",
          "Welcome to Examplesoft "
              + this.appName
              + ", please enter a serial number to activate the software.  "
              + "For a free trial click 'Request Trial' from the menu or visit www.examplesoft.example.\n");
      notes.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
      this.append(notes);
    } else {
      paid = true;
      StringItem notes = new StringItem("",
          "Welcome to Examplesoft " + this.appName
              + ", please enter a serial number to activate the software.");
      notes.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
      StringItem notes2 = new StringItem(
          "Trial Expiry:",
          TrialNoticeCanvas.formatDate(SettingsStore.getDate("expiry")));
      notes2.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
      this.append(notes);
      this.append(notes2);
    }

    StringItem pinItem = new StringItem("PIN:", this.getPin());
    this.append(pinItem);
    this.serialNumberField = new TextField("Serial Number: ", "", 12, TextField.NON_PREDICTIVE);
    this.append(this.serialNumberField);
    // give the serial number field the focus.
    this.midlet.getDisplay().setCurrentItem(this.serialNumberField);

    if (!paid) {
      trialCommand = new Command("Request Trial", Command.OK, 1);
      registerSerialCommand = new Command("Register", Command.SCREEN, 1);
      this.addCommand(trialCommand);
      this.addCommand(registerSerialCommand);
    } else {
      registerSerialCommand = new Command("Register", Command.OK, 1);
      this.addCommand(registerSerialCommand);
      cancelRegistrationCommand = new Command("Cancel", Command.CANCEL, 2);
      this.addCommand(cancelRegistrationCommand);
    }

    requestingAlert = new Alert("Requesting Serial Number",
        "A trial serial number is being requested...", null, null);
    requestingAlert.addCommand(new Command("Cancel", Command.CANCEL, 1));
    try {
      requestingAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
    } catch (IllegalArgumentException e) {
      // MicroEmulator 2.0.4 refuses every gauge as an Alert indicator; the alert then has none.
    }
    requestingAlert.setTimeout(Alert.FOREVER);
    requestingAlert.setCommandListener(this);

    registrationForm = new TrialRegistrationForm(this, this.appName);
    registrationForm.setCommandListener(this);

    this.setCommandListener(this);
  }

  private void showAlert(String title, String message, Displayable current) {
    Alert errorAlert = new Alert(title, message, null, null);
    errorAlert.setTimeout(Alert.FOREVER);
    this.midlet.getDisplay().setCurrent(errorAlert, current);
  }

  /**
   * Process user input.
   * 
   * @param command The command that was pressed by the user.
   * @param displayable The UI item the command applies to.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (displayable == this.requestingAlert) {
      // ignore commands apart from cancel
      if (this.midlet.getDisplay().getCurrent() != this.requestingAlert)
        return;

      this.midlet.getDisplay().setCurrent(registrationForm);
    } else if (displayable == registrationForm) {
      if (command == registerCommand) {
        if (registrationForm.firstName.getString().trim().length() == 0) {
          showAlert("First Name Required", "You must enter your first name", registrationForm);
          return;
        }
        if (registrationForm.lastName.getString().trim().length() == 0) {
          showAlert("Last Name Required", "You must enter your last name", registrationForm);
          return;
        }
        if (registrationForm.email.getString().trim().length() == 0) {
          showAlert("Email required", "You must enter your email address", registrationForm);
          return;
        }
        if (!RegisterScreen.isValidEmail(registrationForm.email.getString())) {
          showAlert("Invalid email", registrationForm.email.getString()
              + " is not a valid email address", registrationForm);
          return;
        }

        midlet.getDisplay().setCurrent(requestingAlert);
        // request a trial serial number from the registration server
        this.sendRegistration(registrationForm.email.getString(),
            registrationForm.firstName.getString(), registrationForm.lastName.getString(),
            registrationForm.company.getString());

      } else if (command == cancelCommand) {
        this.midlet.getDisplay().setCurrent(this);
      }

    } else if (displayable == this) {
      // if the user clicked 'Register'
      if (command == registerSerialCommand) {
        // check the serial number field is filled in correctly.
        if (!this.checkSerial(this.serialNumberField.getString(), true))
          return;
      } else if (command == trialCommand) {
        midlet.getDisplay().setCurrent(registrationForm);
      } else if (command == cancelRegistrationCommand) {
        // Back to the list only while the licence is valid; otherwise the register screen stays.
        BaseMidlet.startMainScreen(midlet);
      } else if (command == debugCommand) {
        this.midlet.showMenu();
      }
    } else if (resultAlert != null && displayable == resultAlert) {
      this.midlet.onStart();
      return;
    } else if (displayable instanceof Alert) {
      midlet.getDisplay().setCurrent(this);
    }
  }

  private void sendRegistration(final String emailAddress, final String firstName,
      final String lastName, final String companyName) {
    class TrialRequest implements Runnable {
      public final void run() {
        // The JAD/manifest attribute Registration-URL overrides the built-in address.
        String registerURL = RegisterScreen.this.midlet.getAppProperty("Registration-URL");
        if (registerURL == null)
          registerURL = "http://register.examplesoft.example/wirelesstrial.cs";
        try {
          String coded = "nokey=true&product="
              + RegisterScreen.urlEncode(RegisterScreen.this.appName) + "&pin="
              + RegisterScreen.this.getPin() + "&email="
              + RegisterScreen.urlEncode(emailAddress) + "&first="
              + RegisterScreen.urlEncode(firstName) + "&last="
              + RegisterScreen.urlEncode(lastName) + "&company="
              + RegisterScreen.urlEncode(companyName);

          HttpConnection connection = (HttpConnection) Connector.open(registerURL);
          String platform = System.getProperty("microedition.platform");
          if (platform == null)
            platform = "";
          if (platform.indexOf("Nokia9") >= 0) // on Nokia9 platforms
          // use 'X-User-Agent' instead.
          {
            connection.setRequestProperty("X-User-Agent", RegisterScreen.this.midlet
                .getAppProperty("MIDlet-Name")
                + "/"
                + RegisterScreen.this.midlet.getAppProperty("MIDlet-Version")
                + " MIDP "
                + platform);
          } else {
            connection.setRequestProperty("User-Agent", RegisterScreen.this.midlet
                .getAppProperty("MIDlet-Name")
                + "/"
                + RegisterScreen.this.midlet.getAppProperty("MIDlet-Version")
                + " MIDP "
                + platform);
          }
          connection.setRequestProperty("Content-Length", "" + coded.length());
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          connection.setRequestMethod(HttpConnection.POST);

          OutputStream output = ((OutputConnection) connection).openOutputStream();
          output.write(coded.getBytes());
          output.flush();

          int responseCode = connection.getResponseCode();
          if (responseCode == HttpConnection.HTTP_OK
              || responseCode == 100) {
            try {
              RegisterScreen.this.showRequestSent();
            } catch (Exception e) {
              Log.logObject("Registration Exception: " + e.getMessage() + ":" + e.toString());

            }
          } else {
            RegisterScreen.this.showError("Received invalid server response: "
                + responseCode + " " + connection.getResponseMessage());
          }
          connection.close();
        } catch (Exception e) {
          RegisterScreen.this.showError(e.toString());
        }
      }

    }
    new Thread(new TrialRequest()).start();
  }

  /**
   * URL form encoding.
   * 
   * @param string string to be encoded
   * @return encoded string
   */
  private static String urlEncode(String string) {
    byte[] bytes = null;
    try {
      bytes = string.getBytes("UTF8");
    } catch (Exception e) {
      bytes = string.getBytes();
    }
    StringBuffer stringBuffer = new StringBuffer();

    for (int i = 0; i < bytes.length; ++i) {
      char current = (char) bytes[i];
      if (current == ' ') {
        stringBuffer.append('+');
      } else if ("+;/?:@=&\"'<>#%{}|\\^~[]`".indexOf(current) != -1 || bytes[i] < 32
          || bytes[i] > 126) {
        stringBuffer.append('%');
        String hex = Integer.toHexString(bytes[i]).toUpperCase();
        if (hex.length() == 0) {
          stringBuffer.append("00");
        } else if (hex.length() == 1) {
          stringBuffer.append('0');
          stringBuffer.append(hex);
        } else if (hex.length() == 2) {
          stringBuffer.append(hex);
        } else {
          stringBuffer.append(hex.substring(hex.length() - 2));
        }
      } else {
        stringBuffer.append(current);
      }
    }
    return stringBuffer.toString();
  }

  public final void showError(String error) {
    Alert alert = new Alert(error, error, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    this.midlet.getDisplay().setCurrent(alert, this);
  }

  public final void showRequestSent() {
    showAlert("Request Sent", "Thank you.  A trial serial number has been e-mailed to "
        + registrationForm.email.getString(), this);
  }

  // command to request a trial serial number.
  public static final Command registerCommand = new Command("Request Trial", Command.OK, 1);

  // command to cancel.
  public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

  // debug option.
  public static final Command debugCommand = new Command("Debug", Command.SCREEN, 5);

  private Command trialCommand;

  private Command cancelRegistrationCommand;

  /**
   * @return the PIN which is derived from the device id.
   */
  public final String getPin() {
    return ConnectionSettings.getDeviceId();
  }

  /**
   * Checks that the serial number entered is correct, if not show an error.
   * 
   * @param serial - the serial number the user entered.
   * @param showErrors - determines if alerts should be shown if the serial out
   * is invalid.
   * @return true if the serial number is correct (the 'paid' flag or the trial
   * expiry in the data store will be set if this happens).
   */
  private boolean checkSerial(Object serial, boolean showErrors) {
    if (serial == null)
      return false;

    String serialChecked = serial.toString().trim().toUpperCase();
    // if the user entered the wrong length serial number
    if (serialChecked.length() != 10 && serialChecked.length() != 12) {
      // tell the user it is an invalid serial number
      if (showErrors)
        showAlert("Invalid Serial Number", "Invalid Serial Number", this);
      return false;
    }
    Date trialExpiryCheck = null;

    boolean startTrial = serialChecked.length() == 12;
    String trialHash = null;

    if (startTrial) {
      String daysHash = serialChecked.substring(0, 3);
      serialChecked = serialChecked.substring(3);
      daysHash = RegisterScreen.replaceChar(daysHash, 'T', '0');
      daysHash = RegisterScreen.replaceChar(daysHash, 'R', '1');
      daysHash = RegisterScreen.replaceChar(daysHash, 'P', '8');
      daysHash = RegisterScreen.replaceChar(daysHash, 'Q', 'B');
      daysHash = RegisterScreen.replaceChar(daysHash, 'N', 'D');
      daysHash = RegisterScreen.replaceChar(daysHash, 'Z', '5');
      trialHash = "" + daysHash.charAt(2) + daysHash.charAt(1) + daysHash.charAt(0);
      int numberOfDays = 0;
      try {
        numberOfDays = (Integer.parseInt(trialHash, 16) + 1);
      } catch (Exception e) {
      }
      Log.logObject("Trial portion: " + trialHash);
      Log.logObject("Trial length: " + numberOfDays);
      long trialExpiryPlusDays = 1136134800778L + ((long) numberOfDays * 24 * 60 * 60 * 1000);
      trialExpiryCheck = new Date(trialExpiryPlusDays);

      Log.logObject("Trial expiry: " + TrialNoticeCanvas.formatDate(trialExpiryCheck));

    }

    // generate a digest of the secret and the pin to compare against
    // the user's serial number.
    org.bouncycastle.crypto.digests.SHA256Digest mdSha256 = new org.bouncycastle.crypto.digests.SHA256Digest();
    byte[] pinBytes = this.getPin().getBytes();
    mdSha256.update(pinBytes, 0, pinBytes.length);
    if (startTrial) {
      mdSha256.update(trialHash.getBytes(), 0, trialHash.length());
    }
    String appSecret = "";
    if (appName == "Mobile Desktop") {
      appSecret = "DESKTOP_SECRET_PLACEHOLDER";
    } else if (appName == "Mobile SSH") {
      appSecret = "SSH_SECRET_PLACEHOLDER";
    } else if (appName == "Mobile FTP") {
      appSecret = "FTP_SECRET_PLACEHOLDER";
    }
    mdSha256.update(appSecret.getBytes(), 0, appSecret.length());
    byte[] result = new byte[mdSha256.getDigestSize()];
    mdSha256.doFinal(result, 0);
    ByteArrayOutputStream byteBase64Out = new ByteArrayOutputStream();
    Base64Codec base64Out = new Base64Codec();
    try {
      base64Out.encode(result, 0, result.length, byteBase64Out);
      byteBase64Out.close();
    } catch (IOException e) {
    }
    // convert the hashed data to a string
    String hashedString = new String(byteBase64Out.toByteArray());
    hashedString = hashedString.toUpperCase();
    hashedString = RegisterScreen.replaceChar(hashedString, 'O', 'A');
    hashedString = RegisterScreen.replaceChar(hashedString, '0', 'B');
    hashedString = RegisterScreen.replaceChar(hashedString, '1', 'C');
    hashedString = RegisterScreen.replaceChar(hashedString, 'L', 'D');
    hashedString = RegisterScreen.replaceChar(hashedString, 'I', 'E');
    hashedString = RegisterScreen.replaceChar(hashedString, '+', 'F');
    hashedString = RegisterScreen.replaceChar(hashedString, '=', 'G');
    hashedString = RegisterScreen.replaceChar(hashedString, '/', 'H');
    hashedString = RegisterScreen.replaceChar(hashedString, 'U', 'J');
    hashedString = RegisterScreen.replaceChar(hashedString, 'V', 'K');

    String hashedSerial = startTrial ? hashedString.substring(0, 9) : hashedString.substring(0, 10);
    // compare to users serial number
    if (hashedSerial.compareTo(serialChecked) == 0) {
      // indicate that the user was registered
      if (startTrial) {
        if (trialExpiryCheck.getTime() < System.currentTimeMillis()) {
          if (showErrors)
            showAlert("Trial Expired", "Sorry the trial serial number for this device expired on "
                + TrialNoticeCanvas.formatDate(trialExpiryCheck) + ", please contact sales@examplesoft.example.",
                this);
          return false;
        }
        if (SettingsStore.getDate("expiry") == null
            || SettingsStore.getDate("expiry").getTime() != trialExpiryCheck
                .getTime()) {
          SettingsStore.putDate("expiry", trialExpiryCheck);
          resultAlert = new Alert("Started Trial", "Thank you, your trial will expire on: "
              + TrialNoticeCanvas.formatDate(trialExpiryCheck), null, null);
          resultAlert.addCommand(new Command("OK", Command.OK, 1));
          resultAlert.setCommandListener(this);
          this.midlet.getDisplay().setCurrent(resultAlert);
          return true;
        } else {
          if (showErrors)
            showAlert("Already Registered", "You have already registered with this trial serial number.",
                this);
          return false;
        }

      } else {

        SettingsStore.putBoolean("paid", true);
        resultAlert = new Alert("Thank You", "Thank you for purchasing " + appName + "!", null,
            null);
        resultAlert.addCommand(new Command("OK", Command.OK, 1));
        resultAlert.setCommandListener(this);
        this.midlet.getDisplay().setCurrent(resultAlert);
        return true;
      }
    } else {
      if (showErrors)
        showAlert("Invalid Serial Number", "Invalid Serial Number!", this);
      return false;
    }
  }

  /**
   * checks if an email address looks right
   * 
   * @param email - the email address to check.
   * @return true, if the email address 'looks' correct otherwise false
   */
  private static boolean isValidEmail(String email) {
    // check the string has a single @, no space after its first character,
    // a '.' at least two characters after the @ and does not end in '.'
    if (email.indexOf('@') >= 0 && email.indexOf(' ') <= 0
        && email.indexOf('@', email.indexOf('@') + 1) <= 0
        && email.indexOf('.', email.indexOf('@')) >= email.indexOf('@') + 2
        && email.charAt(email.length() - 1) != '.') {
      return true;
    }
    return false;
  }

  /**
   * Replaces each occurance of toSearch in original with replacement.
   * 
   * @param original the string to search
   * @param toSearch the character to replace
   * @param replacement the character to replace it with
   * @return the string with every occurance replaced
   */
  private static String replaceChar(String original, char toSearch, char replacement) {

    String result = original;
    // search and replace the character in the string
    while (result.indexOf(toSearch) >= 0) {
      result = result.substring(0, result.indexOf(toSearch)) + replacement
          + result.substring(result.indexOf(toSearch) + 1);
    }
    return result;
  }
}
