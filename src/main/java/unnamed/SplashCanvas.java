/*
 * Shows a message above a four-frame logo animation and returns to its parent when Cancel is
 * chosen. start launches a thread that advances frameIndex every 500 ms and repaints. paint draws
 * the current frame and the wrapped message into an off-screen image, then copies it to the
 * screen. The running flag and the animator field are shared between the UI thread and that
 * animation thread, and the static accessors let the runnable read and write them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements CommandListener {
	/**
	 * These are set by the first paint that finds them unset and stay fixed after that. paint
	 * centres text on screenWidth.
	 */
	public static int screenHeight = -1;
	public static int screenWidth = -1;
	private DisplaySwitcher parentListener;
	private String message;
	private Image[] logoImages;
	private Image buffer;
	private int frameIndex;
	private boolean running;
	private Thread animator;
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	public SplashCanvas(DisplaySwitcher parent) {
		this.frameIndex = 0;
		this.running = false;
		this.parentListener = parent;
		this.setCommandListener(this);
		this.addCommand(cancelCommand);

		this.logoImages = new Image[4];
		// An IOException stops loading at the failing image, so that slot and all later ones stay
		// null and paint skips the logo on those frames.
		try {
			this.logoImages[0] = Image.createImage("/img/logo1.png");
			this.logoImages[1] = Image.createImage("/img/logo2.png");
			this.logoImages[2] = Image.createImage("/img/logo3.png");
			this.logoImages[3] = Image.createImage("/img/logo4.png");
		} catch (IOException ioe) {
		}
	}

	public final void setMessage(String message) {
		this.message = message;
		this.repaint();
	}

	public final void commandAction(Command command, Displayable display) {
		if (command == cancelCommand) {
			if (this.parentListener != null) {
				this.parentListener.showDisplay(this);
			}
		}
	}

	/**
	 * The synchronized check-and-set means repeated calls start only one animation thread. stop()
	 * clears the flag, and the thread exits after its current sleep, also when a start during that
	 * sleep has made a new thread.
	 */
	public final synchronized void start() {
		if (!this.running) {
			this.running = true;
		} else {
			return;
		}
		Runnable animate = new Runnable() {
			public final SplashCanvas canvas;

			{
				canvas = SplashCanvas.this;
			}

			public final void run() {
				while (SplashCanvas.isRunning(this.canvas) && this.canvas.animator == Thread.currentThread()) {
					// Wraps the frame index through 0..3 before storing it, so paint sees only the
					// four logo slots.
					int next = SplashCanvas.getFrame(this.canvas) + 1;
					if (next >= 4) {
						next = 0;
					}
					SplashCanvas.setFrame(this.canvas, next);
					this.canvas.repaint();
					try {
						Thread.sleep(500L);
					} catch (Exception ignored) {
					}
				}
			}
		};
		this.animator = new Thread(animate);
		this.animator.start();
	}

	public final void stop() {
		this.running = false;
	}

	public final void paint(Graphics g) {
		if (screenHeight <= 0) {
			screenHeight = this.getHeight();
		}
		if (screenWidth <= 0) {
			screenWidth = this.getWidth();
		}
		// The buffer is created at the size seen on the first paint and reused after that.
		if (this.buffer == null) {
			this.buffer = Image.createImage(this.getWidth(), this.getHeight());
		}
		Graphics offscreen = this.buffer.getGraphics();
		offscreen.setColor(0xFFFFFF);
		offscreen.fillRect(0, 0, this.getWidth(), this.getHeight());
		int y = 5;
		Font font = Font.getDefaultFont();
		offscreen.setFont(font);
		offscreen.setColor(0);
		Vector lines = TrialNoticeCanvas.wrapText(this.getWidth() - 8, font, this.message);
		if (this.logoImages[this.frameIndex] != null) {
			offscreen.drawImage(this.logoImages[this.frameIndex], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
			// With a logo, the text block is centred in the gap above it. For a height of 200, a
			// 100-pixel logo and two 15-pixel lines, y = (200 - 100) / 2 - 30 = 20, halved to 10.
			// Without a logo, text starts at y = 5.
			y = (this.getHeight() - this.logoImages[this.frameIndex].getHeight()) / 2 - lines.size() * font.getHeight();
			y /= 2;
		}
		for (int i = 0; lines != null && i < lines.size(); i++) {
			// Lines are centred on the cached screenWidth and spaced by font height plus 3.
			offscreen.drawString((String) lines.elementAt(i), screenWidth / 2, y, Graphics.TOP|Graphics.HCENTER);
			y += font.getHeight() + 3;
		}
		g.drawImage(this.buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
	}

	public static boolean isRunning(SplashCanvas canvas) {
		return canvas.running;
	}

	public static int getFrame(SplashCanvas canvas) {
		return canvas.frameIndex;
	}

	public static void setFrame(SplashCanvas canvas, int frameIndex) {
		canvas.frameIndex = frameIndex;
	}
}
