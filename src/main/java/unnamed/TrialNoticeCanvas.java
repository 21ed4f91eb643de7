/*
 * Shows a full-screen notice with the app name beside an icon. Unless the "paid" setting is true,
 * a bar at the bottom shows the trial expiry date or "Unregistered". OK, a pointer release, a key
 * press other than the two handled in keyPressed, or a timer five seconds after showing each lead
 * to dismiss. dismiss calls the midlet's checkPasswordThenStart only while visible is true, then
 * clears it. wrapText also serves SplashCanvas.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialNoticeCanvas extends Canvas implements CommandListener {
	private BaseMidlet info;
	private Image background;
	private Image header;
	private Image icon;
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	public boolean visible;

	public TrialNoticeCanvas(BaseMidlet info) {
		this.visible = false;
		this.info = info;

		this.setFullScreenMode(true);
		try {
			this.background = Image.createImage("/img/eldano_bg_nokia.png");
		} catch (IOException ignored) {
		}
		try {
			this.icon = Image.createImage("/img/icon_splash.png");
		} catch (IOException ignored) {
		}
		try {
			this.header = Image.createImage("/img/eldano.png");
		} catch (IOException ignored) {
		}

		this.addCommand(okCommand);
		this.setCommandListener(this);
	}

	/**
	 * Wraps greedily: words are joined with spaces until the joined width reaches maxWidth, then
	 * the line so far is stored and the word starts a new line. With maxWidth 50, words 20 pixels
	 * wide and 5-pixel spaces, "a b" is 45 and fits, but "a b c" is 70, so "a b" is stored and "c"
	 * begins the next line. A word wider than maxWidth still gets a line of its own, unbroken.
	 */
	public static Vector wrapText(int maxWidth, Font font, String text) {
		Vector lines = new Vector();
		Tokenizer tokenizer = new Tokenizer(text, " ", false);
		String last;
		String line = last = tokenizer.nextToken();
		String token;
		while ((token = tokenizer.nextToken()) != null) {
			String candidate = line + " " + token;
			if (font.stringWidth(candidate) >= maxWidth) {
				lines.addElement(line);
				line = token;
			} else {
				line = candidate;
			}
		}
		lines.addElement(line);
		return lines;
	}

	public final void paint(Graphics g) {
		if (this.background != null) {
			g.drawImage(this.background, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
		}
		int headerHeight = 0;
		if (this.header != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.header.getHeight() + 4);
			g.drawImage(this.header, this.getWidth()/2, 2, Graphics.TOP|Graphics.HCENTER);
			headerHeight = this.header.getHeight() + 4;
		}
		// height is the area below the header, used to centre the icon and the text vertically.
		int height = this.getHeight() - headerHeight;
		int iconWidth = 0;
		if (this.icon != null) {
			iconWidth = this.icon.getWidth();
		}
		String appName = this.info.appName;
		g.setColor(0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		Vector lines = wrapText(this.getWidth() - iconWidth - 20, font, appName);
		int lineWidth = 0;
		for (int i = 0; i < lines.size(); i++) {
			lineWidth = Math.max(font.stringWidth((String) lines.elementAt(i)), lineWidth);
		}
		// The width left over after the text, the icon and a 20-pixel gap is halved to centre the
		// group. It is clamped at zero, so a wide name starts at the left edge.
		int totalWidth = Math.max(0, this.getWidth() - lineWidth - iconWidth - 20);
		int x = totalWidth / 2;
		if (this.icon != null) {
			// Anchored VCENTER|LEFT, so the icon is vertically centred in the space below the
			// header.
			g.drawImage(this.icon, x, height / 2 + headerHeight, Graphics.VCENTER|Graphics.LEFT);
			x += iconWidth + 20;
		}
		// x becomes the centre of the text column, matching the HCENTER anchor used for each line.
		x += lineWidth / 2;
		// The text block starts half its height above the middle of the area below the header,
		// with each line taking font height plus 10.
		int y = height / 2 - (font.getHeight() + 10) * lines.size() / 2 + headerHeight;
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP|Graphics.HCENTER);
			y += font.getHeight() + 10;
		}
		if (!SettingsStore.getBoolean("paid", false)) {
			long expiry = SettingsStore.getLong("expiry", -1L);
			String expiryStr;
			String expiryDateStr = null;
			if (expiry <= 0) {
				expiryStr = "Unregistered";
			} else {
				Date date = new Date(expiry);
				expiryDateStr = formatDate(date);
				expiryStr = new StringBuffer("Trial Expires: ").append(expiryDateStr).toString();
			}
			// Font.getFont(0, 0, 0) is the system face, plain style and medium size. When the text
			// is too wide, the size drops to 8, which is SIZE_SMALL.
			font = Font.getFont(0, 0, 0);
			g.setFont(font);
			if (font.stringWidth(expiryStr) > this.getWidth()) {
				font = Font.getFont(0, 0, 8);
				g.setFont(font);
			}
			int h;
			String text;
			int x1;
			int y1;
			// If even the small font cannot fit a dated string, the bar becomes two lines, the
			// label and then the date. An "Unregistered" notice always gets one line.
			if (font.stringWidth(expiryStr) >= this.getWidth() && expiryDateStr != null) {
				h = font.getHeight() * 2 + 3;
				g.setColor(0);
				g.fillRect(0, this.getHeight() - h, this.getWidth(), h);
				g.setColor(16777215);
				g.drawString("Trial Expires:", this.getWidth() / 2, this.getHeight() - h + 1, 17);
				text = expiryDateStr;
				x1 = this.getWidth() / 2;
				y1 = this.getHeight() - h + font.getHeight();
			} else {
				h = font.getHeight() + 2;
				g.setColor(0);
				g.fillRect(0, this.getHeight()-h, this.getWidth(), h);
				g.setColor(16777215);
				text = expiryStr;
				x1 = this.getWidth()/2;
				y1 = this.getHeight()-h;
			}
			// Anchor 17 is TOP|HCENTER, and the extra pixel keeps the text off the bar's top edge.
			g.drawString(text, x1, y1 + 1, 17);
		}
	}

	/**
	 * Formats as year/month/day without zero padding. One is added to Calendar's zero-based month,
	 * so a month value of 2 prints as 3.
	 */
	public static String formatDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.get(Calendar.HOUR);
		c.get(Calendar.MINUTE);
		c.get(Calendar.AM_PM);
		return new StringBuffer(String.valueOf(c.get(Calendar.YEAR))).append("/").
				append(c.get(Calendar.MONTH) + 1).append("/").
				append(c.get(Calendar.DATE)).toString();
	}

	private void dismiss() {
		if (this.visible) {
			this.info.checkPasswordThenStart();
			this.visible = false;
		}
	}

	public final void commandAction(Command command, Displayable display) {
		if (command == okCommand) {
			this.dismiss();
		}
	}

	public final void pointerReleased(int x, int y) {
		this.dismiss();
	}

	public final void keyPressed(int keyCode) {
		// These two key codes reset the settings store and repaint the notice instead of
		// dismissing it.
		if (keyCode == 56 || keyCode == 33) {
			SettingsStore.resetStore();
			this.repaint();
			return;
		}
		this.dismiss();
	}

	/**
	 * Each showing starts a new one-shot timer. If the notice was dismissed or hidden first,
	 * visible is false and the timer's dismiss does nothing.
	 */
	public final void showNotify() {
		this.visible = true;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public final TrialNoticeCanvas owner;

			{
				this.owner = TrialNoticeCanvas.this;
			}

			public final void run() {
				TrialNoticeCanvas.dismissFromTimer(this.owner);
			}
		}, 5000L);
	}

	public final void hideNotify() {
		this.visible = false;
	}

	public static void dismissFromTimer(TrialNoticeCanvas nc) {
		nc.dismiss();
	}
}
