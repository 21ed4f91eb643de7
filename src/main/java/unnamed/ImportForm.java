package unnamed;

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

/**
 * This class implements a form for importing data
 * from a file or a URL.
 */
public final class ImportForm extends Form implements CommandListener {

  /**
   * The "Import" command
   */
  private final static Command importCommand = new Command("Import",
      Command.OK, 2);

  /**
   * The "Cancel" command
   */
  private final static Command cancelCommand = new Command("Cancel",
      Command.CANCEL, 1);

  /**
   * The text field where the path or URL
   * from which to import the data
   * is entered
   */
  public TextField pathField;

  /**
   * The label shown above the path field
   */
  public StringItem label;

  /**
   * The callback that is handed this form
   * when the import finishes or is cancelled.
   */
  public DisplaySwitcher callback;

  /**
   * The byte array to
   * contain the imported data
   */
  public byte[] data;

  /**
   * The MobileSSHApp class for this
   * Mobile Ssh application
   */
  private MobileSSHApp app;

  /**
   * Whether to import from a URL or file
   */
  private boolean isUrl;

  /**
   * The form with an empty initial path.
   *
   * @param title The title of the form.
   * @param label the label for the import item.
   * @param isUrl <code>true</code> if importing a URL, otherwise importing a file.
   * @param callback The callback to invoke when the user chooses to return to the previous
   *                 form.
   */
  public ImportForm(final String title, final String label, final boolean isUrl,
      final DisplaySwitcher callback, final MobileSSHApp app) {
    this(title, label, "", isUrl, callback, app);
  }

  /**
   * The form is completely specified.
   *
   * @param title The title of the form.
   * @param label the label for the import item.
   * @param isUrl <code>true</code> if importing a URL, otherwise importing a file.
   * @param path the initial path
   * @param callback The callback to invoke when the user chooses to return to the previous
   *                 form.
   */
  public ImportForm(final String title, final String label, final String path, final boolean isUrl,
      final DisplaySwitcher callback, final MobileSSHApp app) {
    super(title);
    this.label = new StringItem(label, null);
    this.pathField = isUrl ? new TextField("URL:", path, 255, TextField.URL)
        : new TextField("File path:", path, 255, TextField.ANY);
    this.callback = callback;
    this.app = app;
    this.isUrl = isUrl;

    this.append(this.label);
    this.append(this.pathField);
    this.addCommand(importCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);
  }

  /**
   * Handles the commands of this Form.  The "Import" command
   * starts a thread that reads the whole file or URL into the
   * <code>data</code> field and then hands this form to the callback;
   * on failure an alert is shown.  The "Cancel" command clears <code>data</code> and hands
   * this form to the callback without reading anything.
   *
   * @param c The Command user has chosen.
   * @param d The Displayable associated with the Command.
   */
  public final void commandAction(final Command c, final Displayable d) {
    if (c == importCommand) {
      // The open and read run off the UI event thread, which stays free for the download and
      // for a permission prompt.
      new Thread() {
        public void run() {
          StreamConnection connection = null;
          DataInputStream in = null;
          try {
            final String absoluteURL = isUrl ? pathField.getString().startsWith("http://")
                || pathField.getString().startsWith("https://") ? pathField.getString() : new StringBuffer(
                "http://").append(pathField.getString()).toString()
                : new StringBuffer("file://").append(pathField.getString()).toString();

            connection = (StreamConnection) Connector.open(absoluteURL, Connector.READ);
            in = connection.openDataInputStream();
            final byte[] readBytes = new byte[1000];
            int length = in.read(readBytes);
            final ByteArrayOutputStream bothReadBytes = new ByteArrayOutputStream();
            while (length != -1) {
              bothReadBytes.write(readBytes, 0, length);
              length = in.read(readBytes);
            }

            in.close();
            connection.close();
            bothReadBytes.close();
            data = bothReadBytes.toByteArray();
            if (callback != null) {
              callback.showDisplay(ImportForm.this);
            }

          }
          catch (final SecurityException e) {
            app.getDisplay().setCurrent(
                new Alert("Insufficient Permissions", "You do not have permission to open "
                    + pathField.getString() + " from this application.", null,
                    AlertType.WARNING), ImportForm.this);
          }
          catch (final Exception e) {
            if (isUrl) {
              app.getDisplay().setCurrent(
                  new Alert("Error opening URL", "Error opening " + pathField.getString(), null,
                      AlertType.WARNING), ImportForm.this);
            }
            else {
              app.getDisplay().setCurrent(
                  new Alert("Error opening file", "The file " + pathField.getString()
                      + " could not be opened", null, AlertType.WARNING), ImportForm.this);
            }
            try {
              if (in != null) in.close();
              if (connection != null) connection.close();
            }
            catch (final Exception x) {
            }
          }
        }
      }.start();
    }
    else
      if (c == cancelCommand) {
        // Nothing was imported, so a reused form hands back no data from an earlier import.
        data = null;
        if (this.callback != null) {
          this.callback.showDisplay(this);
        }
      }
  }
}
