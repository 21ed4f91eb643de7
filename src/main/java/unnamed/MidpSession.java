/*
 * Connects the inherited TerminalSession to MIDP screens: it owns the terminal form in `session`
 * and the splash canvas in `progress`, and changes the Display's current screen for prompts,
 * status, alerts and errors. The blocking prompts save the current Displayable, show a form, wait
 * for its answer and then restore that screen. connect builds the form only after super.connect
 * succeeds, dataStarted stops the splash and shows the form, and onError tears both down.
 * flushInput, isLineEditing, setLineEditing, the ALT/CTRL prompts, confirmDisconnect and parsed
 * sendData use `session` without a null check, so they require a successful connect first.
 */
package unnamed;

import com.eldano.mobilessh.midp.MobileSSHApp;

import java.io.InterruptedIOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class MidpSession extends TerminalSession  implements DisplaySwitcher{


	public TerminalForm session;
	public SplashCanvas progress;
	private MobileSSHApp app;







	/**
	 * Blocks the calling thread in awaitChoice until the user answers, then restores whatever
	 * screen was current before the prompt; the int choice is returned unchanged.
	 */
	public final int promptHostKey(String fingerprint, boolean changed)
	{
		String message = new StringBuffer().append("Would you like to accept the server key?\nKey fingerprint is: ").append(fingerprint).append(".").toString();
		// When changed is set, the warning line goes ahead of the fingerprint question.
		if(changed)
			message = new StringBuffer().append("WARNING! The server key has changed.\n").append(message).toString();
		HostKeyPrompt prompt = new HostKeyPrompt(message);
		Displayable displayable = MobileSSHApp.instance.getDisplay().getCurrent();
		MobileSSHApp.instance.getDisplay().setCurrent(prompt);
		int i = prompt.awaitChoice();
		MobileSSHApp.instance.getDisplay().setCurrent(displayable);
		return i;
	}

	/**
	 * True only while the terminal form itself is on screen; any prompt, alert or splash in front
	 * of it makes this false.
	 */
	public final boolean isSessionActive()
	{
		if(MobileSSHApp.instance.getDisplay().getCurrent() == session)
			return true;
		else
			return false;
	}

	/**
	 * Type checks come first, so a SecurityException or InterruptedIOException wins over any
	 * message text; the message may be null, which is guarded before the substring tests.
	 */
	public final String describeException(Exception exception)
	{
		String s = exception.getMessage();
		if(exception instanceof SecurityException)
			return "You must allow Mobile SSH to use the network to connect to a server";
		if(exception instanceof InterruptedIOException)
			return "You must select an access point to connect to a server";
		if(s != null && s.indexOf("SymbianOS") >= 0 && s.indexOf("-5105") >= 0)
			return "No route could be established from your phone to the server (Error -5105).  Please check your connection settings and try again.";
		else
			return new StringBuffer().append("Exception occured, ").append(exception.toString()).append(" please contact support@vendor.example").toString();
	}

	/**
	 * The form is disconnected before the alert is shown; with this two-argument setCurrent, the
	 * app's main screen follows once the alert is dismissed. A null message shows "Unknown error".
	 */
	public final void showMessage(String s)
	{
		Alert alert = new Alert("Disconnected", s == null ? "Unknown error" : s, null, AlertType.INFO);
		if(session != null)
			session.disconnect();
		app.getDisplay().setCurrent(alert, MobileSSHApp.instance.mainScreen);
	}

	/**
	 * Does nothing before the form exists. Font size comes from the inherited config; emulation 1
	 * or 2 sets colorShift to 7 and every other value sets it to 0.
	 */
	public final void configureTerminal(int columns, int rows, int scrollback, int emulation)
	{
		if(session == null)
			return;
		session.canvas.configure(config.fontSize, columns, rows, scrollback);
		switch(emulation)
		{
		case 1: 
		case 2: 
			session.canvas.colorShift = 7;
			break;

		default:
			session.canvas.colorShift = 0;
			break;
		}
	}

	public MidpSession(ConnectionSettings2 connectionsettings, MobileSSHApp app)
	{
		super(connectionsettings, new ConnectionSettings(), new RecordStoreUtil());
		this.app = app;
	}

	/**
	 * On failure the exception is logged, a modal alert with no timeout is shown and `session`
	 * stays null, so firstPasswordPrompt is not set.
	 */
	public final void connect()
	{
		try
		{
			super.connect();
			firstPasswordPrompt = true;
			session = new TerminalForm(this);
		}
		catch(Exception exception)
		{
			Log.logException(exception);
			Alert alert;
			if(exception instanceof SecurityException)
				alert = new Alert("Network Access Required", "You must allow Mobile SSH to use the network in order to connect to a server", null, AlertType.WARNING);
			else
				alert = new Alert("Unexpected Exception", new StringBuffer("Unexpected exception: ").append(exception.toString()).toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			app.getDisplay().setCurrent(alert);
			return;
		}
	}

	/**
	 * Null before a successful connect and after onError.
	 */
	public final TerminalItem getTerminalItem()
	{
		if(session != null)
			return session.canvas;
		else
			return null;
	}

	public final String[] promptExtended(String s, String s1, String as[], boolean flag[], boolean flag1, boolean flag2)
	{
		LoginForm loginform = new LoginForm(s, s1, as, flag, flag1, flag2);
		Displayable displayable = MobileSSHApp.instance.getDisplay().getCurrent();
		MobileSSHApp.instance.getDisplay().setCurrent(loginform);
		String answers[] = loginform.awaitResults();
		// Restores the screen captured before the login form, as in promptHostKey.
		MobileSSHApp.instance.getDisplay().setCurrent(displayable);
		return answers;
	}

	public final void dataStarted()
	{
		if(progress != null)
			progress.stop();
		if(session != null)
		{
			MobileSSHApp.instance.getDisplay().setCurrent(session);
			session.canvas.scheduleRepaint(1, 1000L);
		}
	}

	/**
	 * The Displayable argument is ignored; `progress` must already exist, since it is stopped
	 * without a null check.
	 */
	public final void showDisplay(Displayable disp){
		progress.stop();
		disconnect();
	}
	/**
	 * The first call creates, shows and starts the splash; later calls only change its text, until
	 * onError sets it back to null.
	 */
	public final void showStatus(String s)
	{
		if(progress == null)
		{
			progress = new SplashCanvas(this);
			MobileSSHApp.instance.getDisplay().setCurrent(progress);
			progress .start();

		}
		progress.setMessage(s);
	}


	/**
	 * Sends null to the form; showInputBox reaches the form only through this call.
	 */
	public final void flushInput()
	{
		session.sendInput( null);
	}

	/**
	 * Inherited scroll state is updated first, then the form's Back command follows it.
	 */
	public final void setScrollMode(boolean flag)
	{
		super.setScrollMode(flag);
		if(session != null)
			session.setBackCommandVisible(flag);
	}


	public final void showSpecialKeys()
	{
		if(session != null)
			session.showChoiceList();
	}

	public final boolean isLineEditing()
	{

		return session.lineEditing;
	}

	/**
	 * The form is switched before the inherited line-editing state.
	 */
	public final void setLineEditing(boolean flag)
	{
		session.setLineEditing( flag);
		super.setLineEditing(flag);
	}



	public final void showAltPrompt()
	{
		session.showPrompt("ALT+", false, true);
	}

	public final void showCtrlPrompt()
	{
		session.showPrompt("CTRL+",true, false);
	}
	public final void sendData( byte data[], boolean enter, boolean parse)
	{
		// Input goes straight to the form only when parse is set and line editing is on. Otherwise
		// it goes through the inherited two-argument sendInput.
		if(parse && isLineEditing())
			{session.sendInput(data);
			}
		else
         sendInput(data, enter);
	}

	public final void confirmDisconnect()
	{
		session.showDisconnectDialog();
	}

	public final void showMenu()
	{
		app.showMenu();
	}

	public final void showInputBox()
	{
		flushInput();
	}

	/**
	 * Inherited handling runs first; clearing both fields lets a later showStatus build a fresh
	 * splash and makes getTerminalItem return null.
	 */
	public final void onError(String s, Exception exception, boolean flag)
	{
		super.onError(s, exception, flag);
		if(progress != null)
		{
			progress.stop();
			progress = null;
		}
		if(session != null)
		{
			session.disconnect();
			session = null;
		}
		SessionListScreen.currentTerminal = null;
	}

	/**
	 * Despite its name, this opens the form's font size list.
	 */
	public final void redraw()
	{
		if(session != null)
			session.showFontSizeList();
	}


}
