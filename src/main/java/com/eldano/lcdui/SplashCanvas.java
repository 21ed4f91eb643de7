package com.eldano.lcdui;

import java.util.Enumeration;

import unnamed.DisplaySwitcher;

/**
 * Splash screen that cycles four logos under wrapped text. Cancel hands this canvas to the
 * listener.
 */
public final class SplashCanvas extends javax.microedition.lcdui.Canvas implements javax.microedition.lcdui.CommandListener {
    //-----------------------------------------------------------------------//
    /** Canvas height, taken on first paint. */
    public static int screenHeight = -1;
    /**
     * Taken on first paint, like the height. Zero or less means not yet set, and the value is
     * shared by all instances.
     */
    public static int screenWidth = -1;
    //-----------------------------------------------------------------------//
    /** Notified with window events. */
    private DisplaySwitcher listener;
    private String text;
    private javax.microedition.lcdui.Image[] logos;
    private javax.microedition.lcdui.Image buffer;
    private int frame = 0;
    private boolean running = false;
    private Thread animator;
    //---------------------------------------------//
    // REQUIRED DECLARATIONS
    private static final javax.microedition.lcdui.Command cancelCommand = new javax.microedition.lcdui.Command("Cancel", javax.microedition.lcdui.Command.CANCEL, 1);
    //---------------------------------------------//
    /**
     * Construct the SplashCanvas.
     * @param l <code>DisplaySwitcher</code> to notify of windows events.
     */
    public SplashCanvas(DisplaySwitcher l) {
        this.listener = l;
        this.setCommandListener(this);
        this.addCommand(cancelCommand);
        // A failed load leaves that logo and every later one null. Paint skips null frames, so
        // only the text shows for them.
        this.logos = new javax.microedition.lcdui.Image[4];
        try {
            this.logos[0] = javax.microedition.lcdui.Image.createImage("/img/logo1.png");
            this.logos[1] = javax.microedition.lcdui.Image.createImage("/img/logo2.png");
            this.logos[2] = javax.microedition.lcdui.Image.createImage("/img/logo3.png");
            this.logos[3] = javax.microedition.lcdui.Image.createImage("/img/logo4.png");
        } catch (java.io.IOException e) {
            // leave blank the images
        }
    }//end constructor
    //-----------------------------------------------------------------------//
    /**
     * Set the text to be displayed by this class.
     * @param txt Text to display.
     */
    public final void setText(String txt) {
        this.text = txt;
        this.repaint();
    }//end setText
    //-----------------------------------------------------------------------//
    public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
        if (c == cancelCommand) {
            if (this.listener != null) {
                this.listener.showDisplay(this);
            }
        }//endif
    }//end commandAction
    //-----------------------------------------------------------------------//
    /**
     * Start cycling through the logo frames every half second.
     */
    public final synchronized void start() {
        // Together with the method lock, this makes repeated calls start only one animator thread. A
        // start after stop makes a new one; an old one still asleep then ends at its next check.
        if (!this.running) {
            this.running = true;
            Runnable r = new Runnable() {
                private final SplashCanvas owner;

                {
                    owner = SplashCanvas.this;
                }

                public final void run() {
                    while (SplashCanvas.isRunning(owner) && owner.animator == Thread.currentThread()) {
                        int next = SplashCanvas.getFrame(owner) + 1;
                        // Wrapping at 4 before the store keeps frame within the four logos for
                        // paint. At 500 ms per frame a full cycle takes two seconds.
                        if (next >= 4) {
                            next = 0;
                        }
                        SplashCanvas.setFrame(owner, next);
                        owner.repaint();
                        try {
                            // 1000 milliseconds == 1 second
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                }
            };
            this.animator = new Thread(r);
            this.animator.start();
        }//endif
    }//end start
    //-----------------------------------------------------------------------//
    public final void stop() {
        // The animator exits at its next loop check, within about half a second.
        this.running = false;
    }
    //-----------------------------------------------------------------------//
    protected final void paint(javax.microedition.lcdui.Graphics g) {
        if (SplashCanvas.screenHeight <= 0) {
            SplashCanvas.screenHeight = this.getHeight();
        }
        if (SplashCanvas.screenWidth <= 0) {
            SplashCanvas.screenWidth = this.getWidth();
        }
        if (this.buffer == null) {
            // Created once, at the size of the first paint. Drawing off screen and copying in one
            // call keeps a half-drawn frame from showing.
            this.buffer = javax.microedition.lcdui.Image.createImage(this.getWidth(), this.getHeight());
        }
        javax.microedition.lcdui.Graphics g2 = this.buffer.getGraphics();
        g2.setColor(0xffffff);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.logos[this.frame] != null) {
            g2.drawImage(this.logos[this.frame], this.getWidth() / 2, this.getHeight() / 2, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
        }//endif
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        g2.setFont(font);
        g2.setColor(0);
        // Each line adds the font height plus 3: with a 12-pixel font, lines sit at 5, 20 and 35.
        int lineheight = 5;
        for (Enumeration en = DateFormatter.wrapText(this.getWidth() - 8, font, this.text).elements(); en != null && en.hasMoreElements();) {
            g2.drawString((String) en.nextElement(), 10, lineheight, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            lineheight += font.getHeight() + 3;
        }//end for
        g.drawImage(this.buffer, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
    }//end paint

    static boolean isRunning(SplashCanvas g) {
        return g.running;
    }

    static int nextFrame(SplashCanvas g) {
        // Returns the frame from before the increment.
        return g.frame++;
    }

    static int getFrame(SplashCanvas g) {
        return g.frame;
    }

    static int setFrame(SplashCanvas g, int value) {
        return g.frame = value;
    }
}//end SplashCanvas
