/*
 * Exercises the session list and the screens reached from it in the emulator: the connection
 * editor's checks and saving, help texts, copy, rename, delete, clearing the host key cache, key
 * mapping, and importing sessions and keys from a file or a URL. The class boots the emulator once
 * and starts a loopback HTTP server on port 18088. The server answers each path from the shared
 * pages map, with 404 and no body for an unknown path. Tests share the application's record store,
 * so profiles saved by one test remain for the others; the tests name their profiles with an L-
 * prefix. Helpers fill text fields by their Java field name, wait for a new screen of a given
 * type, and open the import dialog through the list's own commands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.mobilessh.midp.MobileSSHApp;
import com.sun.net.httpserver.HttpServer;

/**
 * Session list, connection editor, import, settings and key mapping, driven through the program's
 * own screens in the emulator. A loopback HTTP server on 18088 serves the URL imports.
 */
public class SessionListTest {
	private static final int PORT = 18088;
	private static HttpServer http;
	/**
	 * Maps a request path to the body served. Tests fill it before they trigger the download that
	 * reads it.
	 */
	private static final Map<String, String> pages = new HashMap<String, String>();
	/** Holds back the answer for /three.txt until the test has seen Import return. */
	private static final CountDownLatch held = new CountDownLatch(1);
	private static MobileSSHApp app;

	@BeforeClass
	public static void boot() throws Exception {
		app = Emulator.start();
		http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", ex -> {
			try {
				// Only /three.txt waits on the latch, for up to five seconds. Other paths wait
				// zero seconds, which returns at once. Once the test counts the latch down, later
				// /three.txt requests pass without waiting.
				held.await(ex.getRequestURI().getPath().equals("/three.txt") ? 5 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			String body = pages.get(ex.getRequestURI().getPath());
			byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
			// An empty or missing body is sent with length -1, which HttpServer takes as no
			// response body. A missing page also gets status 404.
			ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		http.start();
	}

	@AfterClass
	public static void down() {
		http.stop(0);
	}

	/**
	 * Sets the text of a TextField found by its Java field name through Emulator.field.
	 */
	static void text(Object o, String field, String value) throws Exception {
		((TextField) Emulator.field(o, field)).setString(value);
	}

	/** Waits for a screen of the given class other than the one named. */
	static Displayable waitOther(Class<?> type, Displayable not) throws InterruptedException {
		// Polls every 20 ms for up to five seconds. Passing the screen seen last lets a caller
		// wait for the next alert even while an earlier alert of the same class is still current.
		// The assertion fails if neither condition is met in time.
		long end = System.currentTimeMillis() + 5000;
		Displayable d = Emulator.display().getCurrent();
		while ((!type.isInstance(d) || d == not) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			d = Emulator.display().getCurrent();
		}
		assertTrue("showing " + d, type.isInstance(d) && d != not);
		return d;
	}

	/**
	 * Builds an editor on fresh settings and shows it with only name and host filled in, so each
	 * check below changes one field of an otherwise valid form.
	 */
	static ConnectionForm newForm(String name, String host) throws Exception {
		// As MobileSSHApp.showConnectionSettings does, keeping the instance.
		ConnectionForm f = new ConnectionForm(new ConnectionSettings2(), app);
		Emulator.display().setCurrent(f);
		text(f, "nameField", name);
		text(f, "hostField", host);
		return f;
	}

	/**
	 * Selects the first entry whose text matches exactly, and fails the test when there is none.
	 */
	static void select(List l, String name) {
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(name)) {
				l.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(name + " not in list");
	}

	/**
	 * Writes a minimal profile straight to the store without the editor, so that a later save
	 * under the same name meets the duplicate-name check.
	 */
	static void saveProfile(String name) throws Exception {
		ConnectionSettings2 old = new ConnectionSettings2();
		old.name = name;
		old.host = "127.0.0.1";
		ConnectionSettings2.save(old, true, MobileSSHApp.store);
	}

	static String[] names(List l) {
		String[] s = new String[l.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = l.getString(i);
		}
		return s;
	}

	@Test(timeout = 60000)
	public void editorShowsOneAlertPerBadValueAndSaves() throws Exception {
		saveProfile("L-taken");
		// Each case puts one bad value into a fresh, otherwise valid form, saves, and expects
		// exactly that alert text; the form is then cancelled. A scrollback of 1000 fails the
		// limit of 1024 on rows plus scrollback lines, and L-taken clashes with the profile saved
		// at the start of the test.
		String[][] cases = {
			{"hostField", "", "You must specify a hostname/IP address"},
			{"hostField", "a b", "Hostname/IP cannot contain spaces"},
			{"portField", "70000", "Port must be between 1 and 65535"},
			{"portField", "", "Port must be between 1 and 65535"},
			{"rowsField", "0", "The number of rows must be greater than 0"},
			{"scrollbackField", "1000", "The number of rows plus the number of lines in the scrollback buffer must be less than 1024"},
			{"columnsField", "1024", "The number of columns must be less than 1024"},
			{"backgroundColorField", "XYZ", "Background color must be in hex format"},
			{"nameField", "L-taken", "A connection named L-taken already exists"},
		};
		// Holds the previous alert, so waitOther finds the new alert and not the one left on
		// screen by the last case.
		Displayable last = null;
		for (String[] c : cases) {
			ConnectionForm f = newForm("L-good", "127.0.0.1");
			text(f, c[0], c[1]);
			Emulator.fire(f, Emulator.command(ConnectionForm.class, "saveCommand"));
			last = waitOther(javax.microedition.lcdui.Alert.class, last);
			assertEquals(c[2], ((javax.microedition.lcdui.Alert) last).getString());
			Emulator.fire(f, Emulator.command(ConnectionForm.class, "cancelCommand"));
		}
		// Telnet with "Enter sends: LF" keeps crlf false; Line Wrap unchecked is saved and shown so.
		ConnectionForm t = newForm("L-telnet", "127.0.0.1");
		((ChoiceItem) Emulator.field(t, "enterSendsChoice")).setSelectedIndex(1);
		((ChoiceGroup) Emulator.field(t, "lineWrapChoice")).setSelectedIndex(0, false);
		// load reads the profile straight after the save command, without waiting for any screen.
		// A new editor built on the reloaded settings must show Line Wrap unchecked.
		Emulator.fire(t, Emulator.command(ConnectionForm.class, "saveCommand"));
		ConnectionSettings2 telnet = ConnectionSettings2.load("L-telnet", MobileSSHApp.store);
		assertEquals(false, telnet.crlf);
		assertEquals(false, telnet.lineWrap);
		assertEquals(false, ((ChoiceGroup) Emulator.field(new ConnectionForm(telnet, app), "lineWrapChoice")).isSelected(0));
		// A font change with the rows field cleared puts the default rows back.
		ChoiceGroup font = (ChoiceGroup) Emulator.field(t, "fontSizeChoice");
		text(t, "rowsField", "");
		// Switching to the other font index is enough to count as a change. itemStateChanged is
		// called by hand because MIDP does not notify the listener of changes the application
		// makes itself.
		font.setSelectedIndex(font.getSelectedIndex() == 0 ? 1 : 0, true);
		t.itemStateChanged(font);
		assertEquals("25", ((TextField) Emulator.field(t, "rowsField")).getString());
		// A good profile, TN5250 with a device name: saved, listed, device name kept.
		ConnectionForm f = newForm("L-5250", "127.0.0.1");
		ChoiceGroup type = (ChoiceGroup) Emulator.field(f, "connectionTypeChoice");
		// Index 2 of the connection type choice is stored as termType 1, as the assertions below
		// show. itemStateChanged lets the form react to the new type before the device name is
		// filled in.
		type.setSelectedIndex(2, true);
		f.itemStateChanged(type);
		text(f, "deviceNameField", "QPADEV0042");
		Emulator.fire(f, Emulator.command(ConnectionForm.class, "saveCommand"));
		SessionListScreen list = (SessionListScreen) Emulator.waitFor(SessionListScreen.class, 5000);
		ConnectionSettings2 saved = ConnectionSettings2.load("L-5250", MobileSSHApp.store);
		assertEquals(1, saved.termType);
		assertEquals("QPADEV0042", saved.deviceName);
		// select fails if L-5250 is missing, so this also proves the profile is listed. Each
		// neighbouring pair must then be in case-insensitive order.
		select(list, "L-5250");
		String[] n = names(list);
		for (int i = 1; i < n.length; i++) {
			assertTrue(n[i - 1] + " before " + n[i], n[i - 1].compareToIgnoreCase(n[i]) <= 0);
		}
	}

	/** Help opens each screen's text and Close returns to that screen. */
	@Test(timeout = 60000)
	public void helpTextsLoad() throws Exception {
		// Each screen's help command must open a TextViewer whose text starts with '!', and Close
		// must return to that exact instance. v carries the previous viewer, so a new one is
		// awaited each time.
		SessionListScreen list = app.mainScreen;
		SettingsForm settings = new SettingsForm(app, MobileSSHApp.store, list);
		KeyMappingScreen keys = new KeyMappingScreen("3270", MobileSSHApp.store, settings);
		ConnectionForm form = new ConnectionForm(new ConnectionSettings2(), app);
		Object[][] screens = {{list, SessionListScreen.class}, {settings, SettingsForm.class},
			{keys, KeyMappingScreen.class}, {form, ConnectionForm.class}};
		TextViewer v = null;
		for (Object[] sc : screens) {
			Displayable screen = (Displayable) sc[0];
			Emulator.display().setCurrent(screen);
			Emulator.fire(screen, Emulator.command((Class<?>) sc[1], "helpCommand"));
			v = (TextViewer) waitOther(TextViewer.class, v);
			assertTrue(((String) Emulator.field(v, "m_text")).startsWith("!"));
			Emulator.fire(v, Emulator.command(TextViewer.class, "closeCommand"));
			assertTrue(Emulator.waitFor((Class<?>) sc[1], 5000) == screen);
		}
		// The editor from the last row is cancelled so that it is not left on screen.
		Emulator.fire(form, Emulator.command(ConnectionForm.class, "cancelCommand"));
		// A plain line wrapped so that a piece starts with '!' still paints.
		v = new TextViewer(null, "/res/KeyMapScreen.txt", null);
		// m_text is set by reflection to 60 'w' characters followed by " !tail". The test passes
		// if paint returns without throwing.
		java.lang.reflect.Field text = TextViewer.class.getDeclaredField("m_text");
		text.setAccessible(true);
		text.set(v, new String(new char[60]).replace('\0', 'w') + " !tail");
		v.paint(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
	}

	@Test(timeout = 60000)
	public void copyRenameDeleteAndClearKeyCache() throws Exception {
		ConnectionSettings2 cs = new ConnectionSettings2();
		cs.name = "L-copy";
		cs.host = "127.0.0.1";
		ConnectionSettings2.save(cs, true, MobileSSHApp.store);
		SessionListScreen list = app.mainScreen;
		list.refreshList();
		// Copying the same profile twice gives Copy of L-copy and then Copy (2) of L-copy. The
		// selection is set again before each copy.
		Command copy = Emulator.command(SessionListScreen.class, "copyCommand");
		select(list, "L-copy");
		Emulator.fire(list, copy);
		select(list, "L-copy");
		Emulator.fire(list, copy);
		assertNotNull(ConnectionSettings2.load("Copy of L-copy", MobileSSHApp.store));
		assertNotNull(ConnectionSettings2.load("Copy (2) of L-copy", MobileSSHApp.store));

		// Rename onto an existing name is refused; a free name moves the profile.
		select(list, "Copy (2) of L-copy");
		// Rename shows a form. Its text field and the form itself are read from the list's fields,
		// and OK is delivered straight to the list's commandAction with the form as source.
		Emulator.fire(list, Emulator.command(SessionListScreen.class, "renameCommand"));
		waitOther(Form.class, null);
		((TextField) Emulator.field(list, "renameField")).setString("L-copy");
		list.commandAction(Emulator.command(SessionListScreen.class, "renameOkCommand"), (Displayable) Emulator.field(list, "renameForm"));
		// The clash alert is kept, so the delete confirmation below is awaited as a different
		// alert.
		Displayable clash = waitOther(javax.microedition.lcdui.Alert.class, null);
		assertEquals("A connection named L-copy already exists", ((javax.microedition.lcdui.Alert) clash).getString());
		((TextField) Emulator.field(list, "renameField")).setString("L-renamed");
		list.commandAction(Emulator.command(SessionListScreen.class, "renameOkCommand"), (Displayable) Emulator.field(list, "renameForm"));
		assertNotNull(ConnectionSettings2.load("L-renamed", MobileSSHApp.store));
		assertNull(ConnectionSettings2.load("Copy (2) of L-copy", MobileSSHApp.store));

		select(list, "L-renamed");
		Emulator.fire(list, Emulator.command(SessionListScreen.class, "deleteCommand"));
		javax.microedition.lcdui.Alert confirm = (javax.microedition.lcdui.Alert) waitOther(javax.microedition.lcdui.Alert.class, clash);
		assertEquals("Are you sure you want to delete L-renamed?", confirm.getString());
		// Yes is delivered to the list with the confirmation alert as source, as the alert itself
		// would deliver it. The profile is gone from the store right after.
		list.commandAction(Emulator.command(SessionListScreen.class, "deleteYesCommand"), confirm);
		assertNull(ConnectionSettings2.load("L-renamed", MobileSSHApp.store));

		// One byte is written to the host key store so there is something to clear. After the
		// command, the alert title confirms it and the store reads back null.
		RecordStoreUtil.writeRecord("SSHHostKeys", new byte[] {1});
		Emulator.fire(list, Emulator.command(SessionListScreen.class, "clearKeyCacheCommand"));
		assertEquals("Cleared SSH key cache", ((javax.microedition.lcdui.Alert) waitOther(javax.microedition.lcdui.Alert.class, confirm)).getTitle());
		assertNull(RecordStoreUtil.readFirstRecord("SSHHostKeys"));
	}

	/** Unmapping every row leaves an empty list, on which Edit and Unmap do nothing. */
	@Test(timeout = 60000)
	public void editAndUnmapOnAnEmptyKeyList() throws Exception {
		// Unmap is pressed on the first row until the list is empty. Edit and Unmap on the empty
		// list must then do nothing, and Reset to Defaults fills the list again. A null parent
		// screen is enough here.
		KeyMappingScreen keys = new KeyMappingScreen("5250", MobileSSHApp.store, null);
		Command unmap = Emulator.command(KeyMappingScreen.class, "unmapCommand");
		while (keys.size() > 0) {
			keys.setSelectedIndex(0, true);
			Emulator.fire(keys, unmap);
		}
		Emulator.fire(keys, Emulator.command(KeyMappingScreen.class, "editCommand"));
		Emulator.fire(keys, unmap);
		Emulator.fire(keys, Emulator.command(KeyMappingScreen.class, "resetCommand"));
		assertTrue(keys.size() > 0);
	}

	/** A key range may start at a negative code (the game keys); an empty text has no tokens. */
	@Test
	public void negativeKeyRangeAndEmptyTokens() {
		// The dispatcher is stopped before use. The range -4 to -2 covers the three codes -4, -3
		// and -2, hence three bindings. An empty string with a comma separator gives no token at
		// all.
		EventDispatcher d = new EventHandler();
		d.stop();
		d.parseConfig("K:-4--2:0:{1}", "vt100", null);
		assertEquals(3, d.keyBindings.size());
		assertNull(new Tokenizer("", ",", true).nextToken());
	}

	/** An unreadable record makes loading the list fail: a save then leaves the store as it was. */
	@Test(timeout = 60000)
	public void failedLoadKeepsSavedProfiles() throws Exception {
		saveProfile("L-kept");
		// Loading the profile list fails on this record. The editor's save must then leave the
		// record count unchanged. The bad record is deleted afterwards so that later tests can
		// load the list.
		RecordStore rs = RecordStore.openRecordStore(ConnectionSettings2.storeName, false);
		int bad = rs.addRecord(new byte[] {0, 1, 'x'}, 0, 3); // names a class that is not there
		int n = rs.getNumRecords();
		ConnectionForm f = newForm("L-lost", "127.0.0.1");
		Emulator.fire(f, Emulator.command(ConnectionForm.class, "saveCommand"));
		rs = RecordStore.openRecordStore(ConnectionSettings2.storeName, false);
		assertEquals(n, rs.getNumRecords());
		rs.deleteRecord(bad);
		rs.closeRecordStore();
		Emulator.fire(f, Emulator.command(ConnectionForm.class, "cancelCommand"));
	}

	/**
	 * Builds one session block in the import format: hostname, name, port and protocol lines with
	 * CRLF endings between the begin and end markers.
	 */
	static String block(String name, String host, int port) {
		return "-----EXAMPLE MOBILE SSH BEGIN-----\r\nhostname=" + host + "\r\nname=" + name + "\r\nport=" + port
			+ "\r\nprotocol=1\r\n-----EXAMPLE MOBILE SSH END-----\r\n";
	}

	/**
	 * Opens the import source list from the session list and picks the source by index; index 0
	 * reads a file and index 1 a URL, as the test below uses them. OK is delivered to the list
	 * with the choice as source.
	 */
	static ImportForm openImport(SessionListScreen list, int source) throws Exception {
		Emulator.fire(list, Emulator.command(SessionListScreen.class, "importCommand"));
		List choice = (List) waitOther(List.class, list);
		choice.setSelectedIndex(source, true);
		list.commandAction(Emulator.command(SessionListScreen.class, "importOkCommand"), choice);
		return (ImportForm) Emulator.waitFor(ImportForm.class, 5000);
	}

	@Test(timeout = 60000)
	public void importFromFileAndUrl() throws Exception {
		SessionListScreen list = app.mainScreen;
		// A file holding no session. MicroEmulator's JSR-75 maps file:///c/x to
		// ~/.microemulator/filesystem/c/x, so the path entered is /c/<name>.
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		root.mkdirs();
		File none = new File(root, "lists-none.txt");
		none.deleteOnExit();
		// A file with no session block gives the "No sessions were found" alert. The alert is
		// dismissed through the list's own handler.
		Files.write(none.toPath(), "nothing here\n".getBytes());
		ImportForm form = openImport(list, 0);
		form.pathField.setString("/c/lists-none.txt");
		Emulator.fire(form, Emulator.command(ImportForm.class, "importCommand"));
		assertEquals("No sessions were found", Emulator.alertText(5000));
		list.commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, list);

		// Two sessions to one host with a nameless one between, from a URL: three entries, all
		// saved, the nameless one under its host name.
		pages.put("/three.txt", "header\n" + block("L-imp-a", "127.0.0.1", 2222)
			+ block("L-imp-a", "L-imp-host", 2201).replace("\r\nname=L-imp-a", "") + block("L-imp-b", "127.0.0.1", 2323));
		// The middle block is the second block with its name line cut out, so it carries only a
		// host name. The URL is entered without a scheme.
		form = openImport(list, 1);
		form.pathField.setString("127.0.0.1:" + PORT + "/three.txt");
		// The download runs off the event thread: Import returns while the server holds the answer.
		long t = System.currentTimeMillis();
		Emulator.fire(form, Emulator.command(ImportForm.class, "importCommand"));
		// Returning in under two seconds shows the command did not wait for the held answer.
		// Counting the latch down then lets the server reply.
		assertTrue(System.currentTimeMillis() - t < 2000);
		held.countDown();
		Form confirm = (Form) waitOther(Form.class, form);
		// The confirmation form's first item must report three connections. Yes is sent to the
		// list, and the store is polled for up to ten seconds until the last block's profile
		// appears.
		assertTrue(((StringItem) confirm.get(0)).getText().startsWith("3 connections were found"));
		list.commandAction(Emulator.command(SessionListScreen.class, "importYesCommand"), confirm);
		long end = System.currentTimeMillis() + 10000;
		while (ConnectionSettings2.load("L-imp-b", MobileSSHApp.store) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Each port matches its block, and 2201 proves the nameless block was saved under its host
		// name.
		assertEquals(2222, ConnectionSettings2.load("L-imp-a", MobileSSHApp.store).port);
		assertEquals(2323, ConnectionSettings2.load("L-imp-b", MobileSSHApp.store).port);
		assertEquals(2201, ConnectionSettings2.load("L-imp-host", MobileSSHApp.store).port);
		// Let the "Importing" alert time out before other tests drive the screens.
		Thread.sleep(Math.max(0, new javax.microedition.lcdui.Alert("x").getDefaultTimeout()) + 300);
	}

	@Test(timeout = 60000)
	public void keyImportCancelKeepsClearedKey() throws Exception {
		pages.put("/key.pem", "KEY-ONE");
		ConnectionForm f = newForm("L-key", "127.0.0.1");
		ChoiceGroup type = (ChoiceGroup) Emulator.field(f, "connectionTypeChoice");
		// Type index 1 sets the port field to 22, which is checked before the key is touched.
		type.setSelectedIndex(1, true);
		f.itemStateChanged(type);
		assertEquals("22", ((TextField) Emulator.field(f, "portField")).getString());
		Emulator.fire(f, Emulator.command(ConnectionForm.class, "privateKeyCommand"));
		TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
		// Import from URL is delivered with the key box as source. After the download the box
		// comes back holding the fetched text, KEY-ONE, unchanged.
		f.commandAction(Emulator.command(ConnectionForm.class, "importUrlCommand"), box);
		ImportForm dialog = (ImportForm) Emulator.waitFor(ImportForm.class, 5000);
		dialog.pathField.setString("http://127.0.0.1:" + PORT + "/key.pem");
		Emulator.fire(dialog, Emulator.command(ImportForm.class, "importCommand"));
		Emulator.waitFor(TextBox.class, 5000);
		assertEquals("KEY-ONE", box.getString());
		// The key is cleared, then a second import dialog is cancelled. The box must then show an
		// empty text, not the key fetched earlier.
		f.commandAction(Emulator.command(ConnectionForm.class, "clearKeyCommand"), box);
		f.commandAction(Emulator.command(ConnectionForm.class, "importUrlCommand"), box);
		Emulator.waitFor(ImportForm.class, 5000);
		Emulator.fire(dialog, Emulator.command(ImportForm.class, "cancelCommand"));
		Emulator.waitFor(TextBox.class, 5000);
		assertEquals("", box.getString());
		// Both the key box and the editor are cancelled, so neither is left on screen.
		f.commandAction(Emulator.command(ConnectionForm.class, "cancelCommand"), box);
		Emulator.fire(f, Emulator.command(ConnectionForm.class, "cancelCommand"));
	}

	@Test(timeout = 60000)
	public void splashToggleAndKeyRemapStoredAndUsed() throws Exception {
		SessionListScreen list = app.mainScreen;
		Emulator.fire(list, Emulator.command(SessionListScreen.class, "settingsCommand"));
		SettingsForm settings = (SettingsForm) Emulator.waitFor(SettingsForm.class, 5000);
		ChoiceGroup splash = (ChoiceGroup) Emulator.field(settings, "splashChoice");
		// Unchecking the splash choice and notifying the form stores showsplash as false at once.
		// It is then checked again so that the stored value returns to true.
		splash.setSelectedIndex(0, false);
		settings.itemStateChanged(splash);
		assertEquals(false, SettingsStore.getBoolean("showsplash", true));
		splash.setSelectedIndex(0, true);
		settings.itemStateChanged(splash);

		// Key Mapping shows a list of terminal types. Index 0 with OK opens the key screen for the
		// map stored in the record KEYS_VT100.
		Emulator.fire(settings, Emulator.command(SettingsForm.class, "keyMappingCommand"));
		List types = (List) Emulator.waitFor(List.class, 5000);
		types.setSelectedIndex(0, true);
		settings.commandAction(Emulator.command(SettingsForm.class, "okCommand"), types);
		KeyMappingScreen keys = (KeyMappingScreen) Emulator.waitFor(KeyMappingScreen.class, 5000);
		Emulator.fire(keys, Emulator.command(KeyMappingScreen.class, "newCommand"));
		javax.microedition.lcdui.Canvas capture = (javax.microedition.lcdui.Canvas) Emulator.waitFor(javax.microedition.lcdui.Canvas.class, 5000);
		// The capture canvas's key handlers are reached by reflection on its own class. After 300
		// ms it must still be current.
		java.lang.reflect.Method released = capture.getClass().getMethod("keyReleased", int.class);
		released.invoke(capture, -6); // the soft key that chose New is let go: nothing captured
		Thread.sleep(300);
		assertTrue(Emulator.display().getCurrent() == capture);
		// A press and release of 35 complete the capture, which opens the key editor.
		capture.getClass().getMethod("keyPressed", int.class).invoke(capture, 35); // '#'
		released.invoke(capture, 35);
		KeyEditor editor = (KeyEditor) Emulator.waitFor(KeyEditor.class, 5000);
		ChoiceItem action = (ChoiceItem) Emulator.field(editor, "actionList");
		action.setSelectedIndex(2); // Send Text
		editor.itemStateChanged(action);
		text(editor, "dataField", "ls -l");
		Emulator.fire(editor, Emulator.command(KeyEditor.class, "okCommand"));
		Emulator.waitFor(KeyMappingScreen.class, 5000);
		// The list row reads "# : 'ls -l'", and the stored record holds the binding K:35:2 with
		// the text in braces.
		assertTrue(java.util.Arrays.asList(names(keys)).contains("# : 'ls -l'"));
		assertTrue(new String(RecordStoreUtil.readFirstRecord("KEYS_VT100")).contains("K:35:2:{108,115,32,45,108}"));

		// A new dispatcher, as the terminal builds one, reads the stored binding and sends it.
		final Vector<EventDispatcher.Event> got = new Vector<EventDispatcher.Event>();
		// handleEvent is overridden to collect events. The list is polled for up to five seconds
		// for the first event, and the dispatcher is stopped before the checks.
		EventDispatcher d = new EventDispatcher() {
			public void handleEvent(Event e) {
				got.addElement(e);
			}
		};
		d.loadStored("VT100", MobileSSHApp.store);
		d.keyPressed(35);
		long end = System.currentTimeMillis() + 5000;
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		d.stop();
		// The event's type 2 matches the action stored with the binding, and its data is the text.
		assertEquals(2, got.get(0).type);
		assertEquals("ls -l", new String(got.get(0).data));

		// Unmap hides the row and stores type 127; Reset to Defaults drops the stored map.
		select(keys, "# : 'ls -l'");
		Emulator.fire(keys, Emulator.command(KeyMappingScreen.class, "unmapCommand"));
		assertTrue(new String(RecordStoreUtil.readFirstRecord("KEYS_VT100")).contains("K:35:127:"));
		// Reset removes the record entirely, so reading it gives null. Back returns to the
		// settings form.
		Emulator.fire(keys, Emulator.command(KeyMappingScreen.class, "resetCommand"));
		assertNull(RecordStoreUtil.readFirstRecord("KEYS_VT100"));
		Emulator.fire(keys, Emulator.command(KeyMappingScreen.class, "backCommand"));
		Emulator.waitFor(SettingsForm.class, 5000);
	}
}
