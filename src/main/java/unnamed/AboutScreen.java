package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * LCDUI Canvas displaying application information, such as version and copyright info.
 */
public final class AboutScreen extends Canvas
    implements CommandListener {

    private static final Command closeCommand = new Command("Close", Command.CANCEL, 1);
    private DisplaySwitcher listener;
    private BaseMidlet midlet;
    private Image iconImage;
    private Image backgroundImage;

    public AboutScreen(BaseMidlet midlet,DisplaySwitcher listener) {
    	this.midlet = midlet;
        this.listener=listener;
        // A failed load leaves the image null, and paint falls back to a plain white screen.
        try {
            backgroundImage = Image.createImage("/img/eldano_bg_nokia.png");
        } catch (Exception ex1) {
        }
        try {
            iconImage = Image.createImage("/img/icon_splash.png");
        } catch (Exception ex1) {
        }

        addCommand(closeCommand);
        setCommandListener(this);
    }

    /**
     * Close is the only command added, so any command leaves the screen.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (listener!=null) listener.showDisplay(this);
    }

    protected final void keyPressed(int key) {
    	if (key == KEY_NUM8) {
    		midlet.showMenu();
    	} else {
    		if (listener!=null) listener.showDisplay(this);
    	}
    }
    
    protected final void paint(Graphics gr) {

        int x = 5;
        int y = 3;

        // The background is drawn only when both images loaded. The text area to the right of the
        // icon column is then painted white and set off by a black line. For example, a 40-pixel
        // icon puts that edge at x = 50.
        if (backgroundImage != null && iconImage != null) {
            gr.drawImage(
                backgroundImage,
                getWidth() / 2,
                getHeight() / 2,
                Graphics.HCENTER + Graphics.VCENTER);
            gr.setColor(0xFFFFFF);

            x = 5 + iconImage.getWidth();
            x += 5;
            gr.fillRect(x, 0, getWidth() - x, getHeight());
            gr.setColor(0x000000);

            gr.drawLine(x, 0, x, getHeight());
        } else {
            gr.setColor(0xFFFFFF);
            gr.fillRect(0, 0, getWidth(), getHeight());
        }

        // Resets x so the icon is drawn at the left margin.
        x = 5;
        if (iconImage != null) {
            gr.drawImage(
                iconImage,
                x,
                10,
                Graphics.LEFT + Graphics.TOP);
            x += 5;
            x += iconImage.getWidth();
        }

        String line;
        gr.setColor(0x000000);
        // Text starts 4 pixels right of the icon column, and maxW leaves a 5-pixel right margin.
        // For example, with a width of 176 and a 40-pixel icon, x is 54 and maxW is 117.
        x += 4;
        int maxW = getWidth() - x - 5;
        Font font = Font.getDefaultFont();
        StringBuffer ver = new StringBuffer();
        ver.append(midlet.appName);
        ver.append(" ");
        ver.append(midlet.getAppProperty("MIDlet-Version"));
        Vector lines = TrialNoticeCanvas.wrapText(maxW,font,ver.toString());
        Enumeration en = lines.elements();
        while (en.hasMoreElements()) {
            line = (String) en.nextElement();
            gr.drawString(line, x, y, Graphics.LEFT + Graphics.TOP);
            y += 3 + font.getHeight();
        }

        y += 5;
        
        lines = TrialNoticeCanvas.wrapText(maxW,font,"Copyright 2006 Acme Widgets Ltd.");
        en = lines.elements();
        while (en.hasMoreElements()) {
            line = (String) en.nextElement();
            gr.drawString(line, x, y, Graphics.LEFT + Graphics.TOP);
            y += 3 + font.getHeight();
        }
    }
}
