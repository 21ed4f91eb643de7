/*
 * Shows a full-screen splash notice with the midlet's appName wrapped beside optional images. When
 * the "paid" setting is false, it also shows a footer built from the "expiry" setting. Each
 * showing sets notifying in showNotify and starts a 5-second timer. The OK command and that timer
 * both go through dismissNotice to midlet.checkPasswordThenStart, and hideNotify clears the flag
 * so a timer that fires late does nothing. The static helpers wrapText and formatDate are used by
 * paint to lay out the title and footer text.
 */
package com.eldano.lcdui;

import unnamed.BaseMidlet;
import com.eldano.util.DelimitedTokenizer;
import com.eldano.util.SettingsStore;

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

/**
 * LCDUI Canvas that displays application information.
 */
public final class DateFormatter
    extends Canvas implements CommandListener {

	/**
	 * Supplies appName for the title and receives checkPasswordThenStart when the notice is
	 * dismissed.
	 */
	private BaseMidlet midlet;
    private Image backgroundImage;
	private Image headerImage;
    private Image sideIcon;
    private static final Command okCommand = new Command("OK",Command.OK, 1);
    /**
     * True only while the canvas is shown and not yet dismissed. It is shared between the UI
     * thread and the timer thread.
     */
    boolean notifying=false;

    /**
     * Full-screen notice. OK, or a 5-second timer after each showing, hands control back through
     * checkPasswordThenStart.
     */
    public DateFormatter(BaseMidlet midlet) {
    	this.midlet=midlet;
        setFullScreenMode(true);
        
        // A failed image load leaves the field null, and paint skips whatever is missing.
        try {
            backgroundImage = Image.createImage("/img/eldano_bg_nokia.png");
        } catch(IOException ex) {
        }
        try {
            sideIcon = Image.createImage("/img/icon_splash.png");
        } catch(IOException ex) {
        }

        try {
            headerImage = Image.createImage("/img/eldano.png");
        } catch(IOException ex) {
        }
        addCommand(okCommand);
        setCommandListener(this);
    }
    
    /**
     * Greedy word wrap. Each token is appended with a space to the current line, and once the
     * joined width reaches maxW, the current line is stored and the token starts a new one. A
     * single token wider than maxW is still kept whole on its own line.
     */
    public static Vector wrapText(int maxW,Font f,String text) {
    	DelimitedTokenizer tok=new DelimitedTokenizer(text," ",false);
        Vector tmp=new Vector();
        String line=tok.nextToken();
        String token;
        while((token=tok.nextToken())!=null) {
        	String cur=line+" "+token;
        	// The test is >=, so a line exactly maxW wide also breaks.
        	if (f.stringWidth(cur)>=maxW) {
        		tmp.addElement(line);
        		line=token;
        	} else {
        		line=cur;
    		}
        }
        // Stores the last line, which the loop never adds itself.
        tmp.addElement(line);
        return tmp;        
    }

    protected final void paint(Graphics gr) {
        if (backgroundImage != null) {
            gr.drawImage(
                backgroundImage,
                this.getWidth() / 2,
                this.getHeight() / 2,
                Graphics.HCENTER + Graphics.VCENTER);
        }

        // offset is the height of the white header band, so everything below is drawn from there.
        // For example, a 30-pixel header gives a 34-pixel band.
        int offset=0;
        if (headerImage!=null) {
        	gr.setColor(0xffffff);
        	gr.fillRect(0,0,this.getWidth(),headerImage.getHeight()+4);
	        gr.drawImage(
	                headerImage,
	                this.getWidth() / 2,
	                2,
	                Graphics.HCENTER + Graphics.TOP);
	        offset=headerImage.getHeight()+4;
        }
        
        int availableH=this.getHeight()-offset;
        String expirationDate;
        int extraSpace=0;
        if (sideIcon!=null) {
        	extraSpace=sideIcon.getWidth();
        }
        String name=midlet.appName;
        gr.setColor(0);
        Font f=Font.getFont(Font.FACE_PROPORTIONAL,
        		Font.STYLE_BOLD,Font.SIZE_LARGE);
        gr.setFont(f);
        
        // The wrap width leaves room for the side icon and a 20-pixel gap.
        Vector lines=wrapText(this.getWidth()-extraSpace-20,f,name);
        int maxW=0;
        
        for (int i=0;i<lines.size();i++) {
        	String line=(String)lines.elementAt(i);
        	maxW=Math.max(f.stringWidth(line),maxW);
        }
        // Leftover width after the widest line, the icon and the gap. Half of it is used as the
        // left margin, which centres that group horizontally.
        int space=Math.max(0,this.getWidth()-maxW-extraSpace-20);
        
        int x=space/2;
	    if (sideIcon!=null) {
	        gr.drawImage(
	                sideIcon,
	                x,
	                availableH/2+offset,
	                Graphics.VCENTER + Graphics.LEFT);
	        x+=sideIcon.getWidth()+20;
	    }
        // Strings are drawn with HCENTER, so x moves to the middle of the widest line.
        x+=maxW/2;
        // Centres the block of lines vertically, with each line taking its font height plus 10.
        // For example, availableH 200, 2 lines and font height 20 give 100 - 30 = 70, plus offset.
        int startY=availableH/2-lines.size()*(f.getHeight()+10)/2+offset;
        for (int i=0;i<lines.size();i++) {
        	String line=(String)lines.elementAt(i);
            gr.drawString(line, x,startY,
                    Graphics.TOP + Graphics.HCENTER);
            startY+=(f.getHeight()+10);
        }
        
        boolean paid=SettingsStore.getBoolean("paid", false);
        if (!paid) {
	        long expires=SettingsStore.getLong("expiry",-1);
	        String expDate=null;
	        // A missing or non-positive expiry counts as unregistered, and expDate stays null.
	        if (expires<=0) {
	        	expirationDate="Unregistered";
	        } else {
	        	Date d=new Date(expires);
	            expDate=formatDate(d);
	        	expirationDate="Trial Expires: "+expDate;
	        }
	        Font font = Font.getFont(Font.FACE_SYSTEM,
	        		Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	        gr.setFont(font);
	        // Falls back from the medium font to the small font when the text is wider than the
	        // screen.
	        if (font.stringWidth(expirationDate)>getWidth()) {
	            font = Font.getFont(Font.FACE_SYSTEM,
	            		Font.STYLE_PLAIN,Font.SIZE_SMALL);
	            gr.setFont(font);
	        }
	        // Uses one line when the text fits, or when there is no date to split onto a second
	        // line. Otherwise the label and the date take two lines.
	        if (font.stringWidth(expirationDate)<getWidth()||expDate==null) {
	        	int h=font.getHeight()+2;
	            gr.setColor(0);
	            gr.fillRect(0,this.getHeight()-h,
	            		this.getWidth(),h);
	            gr.setColor(0xFFFFFF);
	            gr.drawString(expirationDate,
	                    this.getWidth() / 2,
	                    this.getHeight()-h+1,
	                    Graphics.TOP + Graphics.HCENTER);
	        } else {
	        	// Two font heights plus 3 pixels, so the second line starts one font height below
	        	// the first.
	        	int h=font.getHeight()*2+3;
	            gr.setColor(0);
	            gr.fillRect(0,this.getHeight()-h,
	            		this.getWidth(),h);
	            gr.setColor(0xFFFFFF);
	            gr.drawString("Trial Expires:",
	                    this.getWidth() / 2,
	                    this.getHeight()-h+1,
	                    Graphics.TOP + Graphics.HCENTER);
	            gr.drawString(expDate,
	                    this.getWidth() / 2,
	                    this.getHeight()-h+font.getHeight()+1,
	                    Graphics.TOP + Graphics.HCENTER);
	        }
        }
    }
    
    /**
     * Builds year/month/day with no zero padding. Calendar months start at 0, so 1 is added: index
     * 2 prints as 3.
     */
    public static String formatDate(Date d) {
    	Calendar c=Calendar.getInstance();
    	c.setTime(d);
    	c.get(Calendar.HOUR);
    	c.get(Calendar.MINUTE);
    	c.get(Calendar.AM_PM);
    	StringBuffer buf=new StringBuffer();
    	buf.append(c.get(Calendar.YEAR));
    	buf.append("/");
    	buf.append(c.get(Calendar.MONTH)+1);
    	buf.append("/");
    	buf.append(c.get(Calendar.DATE));
    	return buf.toString();
    }
    
    private void dismissNotice() {
    	// The flag makes the OK command and the timer together call checkPasswordThenStart only once per
    	// showing.
    	if (notifying) {
    		midlet.checkPasswordThenStart();
    		notifying=false;
    	}
    }

    /**
     * Only the OK command is added, so it is the only command handled.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd==okCommand) {
        	dismissNotice();
        } 
    }

	protected final void keyPressed(int key) {
		// Clears the settings store and repaints, so the footer is built again from the reset
		// "paid" and "expiry" values.
		if (key==KEY_NUM8||key==33) {
			SettingsStore.reset();
			repaint();
		}
	}
	
	protected final void showNotify() {
    	notifying=true;
        // A new Timer is created on each showing. Its task runs on the timer thread and relies on
        // dismissNotice's flag check.
        Timer t=new Timer();
        t.schedule(new TimerTask() {
            public final void run() {
        		dismissNotice();
            }
        }, 5000);
	}

	 /**
	  * Clearing the flag here makes a timer that fires after the canvas is hidden do nothing.
	  */
	 protected final void hideNotify() {
         notifying=false;
	 }
	
}
