/*
 * Loads a text resource, wraps it to the screen width and draws it on a Canvas with a scroll bar.
 * The wrapped lines are built once, on the first paint, and cached in m_lines. A stored line that
 * starts with '!' has a bold prefix running to the next '!', which paint draws in the bold font
 * before the rest of the line in the plain font. The up and down game keys move m_scrollOffset by
 * half a page and repaint, and Close hands this screen to the DisplaySwitcher.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Allows text to be viewed on a screen.
 * Lines starting with '!' have a bold prefix that ends at the next '!'.
 */

public final class TextViewer extends Canvas implements CommandListener
{
  private final static Command closeCommand = new Command ("Close", Command.CANCEL, 1);

  private String m_text;
  private Vector m_lines = new Vector ();
  private int m_scrollOffset = 0;
  private int m_pageSize = 0;

  private DisplaySwitcher m_displaySwitcher;

  private Font normalFont, boldFont;

  public TextViewer (final String title, final String path, final DisplaySwitcher displaySwitcher)
  {
    if (title != null) setTitle (title);

    m_displaySwitcher = displaySwitcher;
    InputStream resource = this.getClass ().getResourceAsStream (path);

    try
    {
      // The buffer is sized from available() and filled by a single read; if an IOException
      // occurs, m_text stays null and paint draws no text lines.
      byte bytes [] = new byte [resource.available ()];
      resource.read (bytes);
      m_text = new String (bytes);
    }
    catch (IOException ex)
    {
    }
    finally
    {
      try { resource.close (); } catch (IOException ex) { }
    }

    normalFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    boldFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    addCommand (closeCommand);
    setCommandListener (this);
  }

  public final void paint (final Graphics graphics)
  {
    // Page size is worked out once, on the first paint, from the plain font height plus the
    // 2-pixel gap the draw loop adds; for example, a height of 320 with a 16-pixel font gives 320
    // / 18 = 17 lines.
    if (m_pageSize == 0) m_pageSize = getHeight () / (normalFont.getHeight () + 2);

    graphics.setColor (0xFFFFFF);
    graphics.fillRect (0, 0, getWidth (), getHeight ());
    graphics.setColor (0x000000);
    graphics.setFont (normalFont);

    // Wrapping runs only while the cache is empty, so later paints reuse the lines built here.
    if (m_lines.size () == 0 && m_text != null)
    {
    	Tokenizer lineTokenizer = new Tokenizer (m_text, "\r\n", false);
      String line = lineTokenizer.nextToken ();

      while (line != null)
      {
        boolean bold = line.startsWith ("!");
        Vector wrappedLines = TrialNoticeCanvas.wrapText (getWidth () - 10, bold ? boldFont : normalFont, line);

        for (final Enumeration wrapped = wrappedLines.elements (); wrapped.hasMoreElements ();)
        {
          String wrappedLine = (String)wrapped.nextElement ();

          if (wrappedLine != null)
          {
            // Each wrapped piece of a bold source line gets a leading '!'. A piece with no closing
            // '!' also gets one appended so that it is drawn wholly bold. The first piece holding
            // the closing '!' turns bold off for the pieces after it. So every stored line that
            // starts with '!' also has a closing '!'.
            if (bold)
            {
              if (!wrappedLine.startsWith ("!")) wrappedLine = "!" + wrappedLine;
              if (wrappedLine.indexOf ('!', 1) >= 0) bold = false;
              else wrappedLine = wrappedLine + "!";
            }
            // A plain piece that starts with '!' gets an empty bold prefix, so it is drawn as it is.
            else if (wrappedLine.startsWith ("!")) wrappedLine = "!!" + wrappedLine;

            m_lines.addElement (wrappedLine);
          }
        }

        line = lineTokenizer.nextToken ();
        // A blank entry separates consecutive source lines, but none follows the last one.
        if (line != null) m_lines.addElement ("");
      }
    }

    int y = 0;

    for (int index = m_scrollOffset; index < m_lines.size (); index++)
    {
      int x = 1;
      String line = (String)m_lines.elementAt (index);
      boolean bold = false;

      if (line.startsWith ("!"))
      {
        int endIndex;
        endIndex = line.indexOf ('!', 1);

        if (endIndex < 0) endIndex = line.length ();

        graphics.setFont (boldFont);
        String part = line.substring (1, endIndex);
        graphics.drawString (line.substring (1, endIndex), x, y, Graphics.TOP | Graphics.LEFT);
        line = line.substring (endIndex + 1);
        x += boldFont.stringWidth (part);
        graphics.setFont (normalFont);
        bold = true;
      }

      graphics.drawString (line, x, y, Graphics.TOP | Graphics.LEFT);
      // A line with a bold prefix advances by the bold font height, and any other line by the
      // plain height; both add 2 pixels.
      y += (bold ? boldFont : normalFont).getHeight () + 2;

      // Drawing stops once a line starts below the bottom of the canvas.
      if (y > getHeight ()) break;
    }

    if (m_pageSize < m_lines.size ())
    {
      final int width = 10;
      final int height = getHeight () - width;
      int scrollBarHeight, scrollBarStart;

      // When there are more hidden lines than track pixels, each pixel stands for step lines.
      // Otherwise each hidden line moves the thumb by step pixels. For example, at height 320 with
      // 100 lines and a page of 17, 83 lines are hidden; step is 310 / 83 = 3, so the thumb starts
      // at 3 × offset and is 320 − 249 = 71 pixels tall.
      if (m_lines.size () - m_pageSize > height)
      {
        final int step = MathUtils.ceilDiv (m_lines.size () - m_pageSize, height);

        scrollBarStart = (m_scrollOffset == 0 ? 0 : (m_scrollOffset / step));
        scrollBarHeight = getHeight () - ((m_lines.size () - m_pageSize) / step);
      }
      else
      {
        final int step = height / (m_lines.size () - m_pageSize);

        scrollBarStart = step * m_scrollOffset;
        scrollBarHeight = getHeight () - (step * (m_lines.size () - m_pageSize));
      }

      graphics.drawLine (getWidth () - (width / 2), 0, getWidth () - (width / 2), getHeight ());
      graphics.fillRect (getWidth () - (width / 2) + 1, scrollBarStart, width / 2 - 1, scrollBarHeight);
    }
  }

  public final void keyPressed (final int keyCode)
  {
    int newOffset = 0;

    switch (getGameAction (keyCode))
    {
      case DOWN:
      {
        // Scrolls by half a page, clamped so the offset never passes the last full page and never
        // goes below zero.
        newOffset = Math.max (0, Math.min (m_lines.size () - m_pageSize, m_scrollOffset + m_pageSize / 2));
        break;
      }

      case UP:
      {
        newOffset = Math.max (0, m_scrollOffset - m_pageSize / 2);
        break;
      }

      default:
      {
        return;
      }
    }

    if (newOffset != m_scrollOffset)
    {
      m_scrollOffset = newOffset;
      repaint ();
    }
  }

  public final void keyRepeated (final int keyCode)
  {
    // Holding a key repeats the half-page scroll.
    keyPressed (keyCode);
  }

  public final void commandAction (final Command command, final Displayable display)
  {
    if (command == closeCommand)
    {
      if (m_displaySwitcher != null) m_displaySwitcher.showDisplay (this);
    }
  }
}
