/*
 * Draws a character-cell terminal screen with scrollback as an MIDP CustomItem, using bitmap fonts
 * recoloured per palette entry. Cell bytes and attribute ints live in a ring of bufferRows rows,
 * where firstRow marks screen row 0 and the rows past the screen hold scrollback. The editing
 * methods move the cursor, shift rows by swapping row arrays and OR bits into dirtyFlags.
 * scheduleRepaint then starts a thread that waits out the repaint delay and calls repaint, and
 * paint snapshots the cursor and firstRow, picks the visible window, draws every visible cell into
 * a back buffer and copies it to the screen. Key and traversal events are passed to the handler
 * field, which must be set before input arrives.
 */
package unnamed;

import com.eldano.mobilessh.midp.MobileSSHApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen row k is ring row (firstRow + k) % bufferRows, and the bufferRows - rows ring rows after
 * the screen's last row are scrollback, the oldest at (firstRow + rows) % bufferRows. cursorRow,
 * markRow and lastRow hold ring indexes; the public getters convert them back to screen rows.
 */
public final class TerminalItem extends CustomItem implements Runnable
{
  /**
   * When positive, getPrefContentHeight subtracts this height plus 10 more pixels from the
   * preferred height.
   */
  private int reservedHeight = 0;
  /**
   * True once traverse has taken focus, so later traverse calls become arrow key codes;
   * traverseOut resets it.
   */
  private boolean traversing = false;
  public EventHandler handler;
  /**
   * Eight RGB colours indexed by the colour fields of cell attributes. The constructor overwrites
   * entry 0 with the background and entry 1 with the foreground; being static, those writes apply
   * to every instance, and loadFont bakes the values current at load time into the glyph images.
   */
  private static final int[] palette;

  static
  {
    int[] p = new int[8];
    p[0] = 0xffffff;
    p[1] = 0;
    p[2] = 0xff0000;
    p[3] = 0xffff;
    p[4] = 0xffff00;
    p[5] = 0x8080ff;
    p[6] = 0xff00ff;
    p[7] = 0xff00;
    palette = p;
  }

  private int scrollY = 0;
  private int scrollX = 0;
  public static final boolean colorSupported;
  public static final int colorDepth;

  static
  {
    // Class initialisation reads the display through MobileSSHApp.instance, so that instance must
    // exist before TerminalItem is first used. Without colour, colorDepth is 2 and drawCell folds
    // every cell onto palette entries 0 and 1.
    colorSupported = MobileSSHApp.instance.getDisplay().isColor();
    colorDepth = (colorSupported ? 8 : 2);
  }

  /**
   * Read by the preferred-size methods and used as the back buffer size in the constructor, so
   * both must hold positive values before an item is built; Image.createImage rejects a width or
   * height below 1.
   */
  public static int contentHeight = -1;
  public static int contentWidth = -1;

  static
  {
    // The result is not kept
    try
    {
      // Any exception here is swallowed, so a missing image does not stop class initialisation.
      Image.createImage("img/lock.png");
    } catch(Exception e)
    {
    }
  }

  /**
   * Bit set of pending redraw reasons. paint tests only DIRTY_SCROLLED by value; any other bit
   * just makes the field non-zero, which forces a full redraw instead of a plain back-buffer copy.
   * It starts at 1 so the first paint draws.
   */
  public int dirtyFlags = 1;
  /**
   * Set per ring row by markRowDirty and cleared by drawContents for the rows it draws; paint
   * still redraws every visible row.
   */
  public boolean[] rowDirty;
  private int fallbackColor = 255;
  /**
   * Holds the last full draw; paint copies it unchanged when nothing is dirty.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  private static final int DIRTY_CELLS = 1;
  private static final int DIRTY_SCROLL = 0x20;
  private static final int DIRTY_VIEWPORT = 0x40;
  static final int DIRTY_SCROLLED = 0x80;

  /**
   * One copy of the font strip per palette entry, each recoloured by loadFont; drawCell picks the
   * copy whose colour it wants for the glyph.
   */
  private Image[] glyphImages = new Image[8];

  private int gridPixelWidth = 0;
  private int gridPixelHeight = 0;
  private static final int SCROLLBAR_HEIGHT = 5;
  private static final int SCROLLBAR_BAR_WIDTH = 5;
  private static final int ATTR_UNDERLINE = 2;
  private static final int ATTR_REVERSE = 4;
  private static final int ATTR_ALT_GLYPHS = 8;
  private static final int ATTR_BOLD = 0x20;
  private static final int ATTR_CURSOR = 0x40;
  /**
   * Both are indexed [ring row][column] with bufferRows by columns entries. Attribute bits: 2
   * underline, 4 reverse, 8 alternate glyphs, 0x20 bold, 0x40 cursor (added only while drawing),
   * bits 8–10 drawCell's fgColor minus one, bits 11–13 its bgColor relative to colorShift.
   */
  public byte[][] cellChars;
  public int[][] cellAttrs;
  /**
   * When true, a write to the last column leaves cursorCol at columns and the next putChar wraps;
   * when false the cursor stays on the last column.
   */
  public boolean autoWrap = true;
  private static final int FONT_TINY = 0;
  private static final int FONT_MEDIUM = 1;
  private static final int FONT_LARGE = 2;
  private static final int FONT_HUGE = 3;
  private int cellWidth = 0;
  private int cellHeight = 0;
  /**
   * -1 until a font is loaded, so the first configure call always loads one.
   */
  public int fontIndex = -1;
  /**
   * cursorRow is a ring index; cursorCol may equal columns after a write to the last column with
   * autoWrap on.
   */
  public int cursorCol = 0;
  public int cursorRow = 0;
  /**
   * First column and ring row shown; paint sets them from scrollX, scrollY and pendingTop.
   */
  private int viewLeft = 0;
  private int viewTop = 0;
  public int columns = 0;
  public int bufferRows = 0;
  public int rows = 0;
  private int scrollbackRows = 0;
  public int visibleColumns = 0;
  public int visibleRows = 0;
  /**
   * -1 until resizeBuffer first places the screen at ring row 0.
   */
  private int firstRow = -1;
  /**
   * itemWidth and sizeHeight are the last size given to sizeChanged; itemHeight is the grid height
   * plus the bottom scrollbar.
   */
  private int itemWidth;
  private int itemHeight;
  private int sizeHeight;
  /**
   * Ring rows of the bottom and top of the scrolling region; scrollRows moves lines only within
   * them.
   */
  private int lastRow = 0;
  private int markRow = 0;
  /**
   * Rotation added to the colour in bits 11–13, mod 8; encodeColor and decodeColor apply it in
   * opposite directions.
   */
  public int colorShift = 0;
  private int glyphWidth = 0;
  private int glyphHeight = 0;
  private int foregroundColor = 0;
  private int backgroundColor = 0xffffff;
  /**
   * View top chosen by updateViewport; -1 means none, and paint then applies scrollY instead.
   */
  private int pendingTop = -1;
  private long lastPaintTime = 0;
  /**
   * Snapshot taken at the start of paint so the viewport and cursor drawing of one paint use the
   * same values even if other threads move the cursor meanwhile.
   */
  private int savedFirstRow;
  private int savedCursorCol;
  private int savedCursorRow;
  /**
   * Where the cursor was last drawn, -1 for none; resizeBuffer resets it because the old position
   * may lie outside the new arrays.
   */
  private int lastDrawCol = -1;
  private int lastDrawRow = -1;
  /**
   * Minimum spacing in milliseconds between a paint and a repaint requested through
   * requestRepaint.
   */
  public static long repaintDelay = 555L;
  private boolean repaintPending = false;

  /**
   * When set, the first traverse into this item moves focus straight on to it instead of taking
   * arrow keys.
   */
  public Item nextItem = null;

  /**
   * Reads the PNG font strip for fontType into memory and builds one recoloured copy per palette
   * entry by patching the PLTE chunk and its CRC in place before each Image.createImage call, then
   * sets glyph and cell sizes. A fontType outside 0..3 leaves str null, so the first read throws a
   * NullPointerException that is not caught here; an IOException is swallowed and the bytes read
   * so far are used.
   */
  private void loadFont(int fontType)
  {
    // Load the correct font
    byte[] buff = new byte[1000];
    InputStream str = null;
    if(fontType == FONT_TINY) str = getClass().getResourceAsStream("/img/tinyfont.png");
    else if(fontType == FONT_MEDIUM) str = getClass().getResourceAsStream("/img/mediumfont.png");
    else if(fontType == FONT_LARGE) str = getClass().getResourceAsStream("/img/largefont.png");
    else if(fontType == FONT_HUGE) str = getClass().getResourceAsStream("/img/hugefont.png");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try
    {
      int bytesRead = 0;
      while((bytesRead = str.read(buff)) >= 0)
      {
        output.write(buff, 0, bytesRead);
      }
      str.close();
      output.close();
    } catch (IOException e)
    {
    }
    buff = output.toByteArray();

    int[] offsets = new int[]
    {
      0, 0
    };
    // offsets receives the PLTE type position and the palette entry to recolour; both stay 0 if no
    // PLTE chunk is found.
    findPaletteChunk(buff, offsets);
    // Create a glyph image for each palette colour
    glyphImages = new Image[palette.length];
    // The same byte array is patched on each pass, and each Image.createImage call decodes the
    // bytes as they stand at that moment.
    for(int i = 0; i < glyphImages.length; i++)
    {
      patchPaletteEntry(buff, offsets[0], offsets[1], palette[i]);
      glyphImages[i] = Image.createImage(buff, 0, buff.length);
    }
    // Tiny glyphs are one pixel narrower and shorter than their cells, leaving a gap between
    // characters; the other sizes fill the whole cell.
    if(fontType == FONT_TINY)
    {
      glyphWidth = 3;
      glyphHeight = 5;

      cellWidth = 4;
      cellHeight = 6;
    } else if(fontType == FONT_MEDIUM)
    {
      glyphWidth = 5;
      glyphHeight = 7;

      cellWidth = 5;
      cellHeight = 7;
    } else if(fontType == FONT_LARGE)
    {
      glyphWidth = 8;
      glyphHeight = 10;

      cellWidth = 8;
      cellHeight = 10;
    } else if(fontType == FONT_HUGE)
    {
      glyphWidth = 10;
      glyphHeight = 18;

      cellWidth = 10;
      cellHeight = 18;
    }
  }

  /**
   * Reloads the font and recomputes the visible grid for the last known item size, since
   * visibleRows and visibleColumns depend on cellWidth and cellHeight. The repaint delay of 1000
   * ms is measured from the last paint.
   */
  public final void setFont(int fontType)
  {
    fontIndex = fontType;
    loadFont(fontType);
    sizeChanged(this.itemWidth, this.sizeHeight);
    scheduleRepaint(DIRTY_CELLS, 1000L);
  }

  /**
   * Reloads the font only when fontType differs from the current one, but always rebuilds the
   * buffer, so every call discards the cell contents. It does not recompute visibleRows or
   * visibleColumns.
   */
  public final void configure(int fontType, int colCount, int rowCount,
                              int backlog)
  {
    if(fontType != fontIndex)
    {
      fontIndex = fontType;
      loadFont(fontType);
    }
    scrollbackRows = backlog;
    resizeBuffer(colCount, rowCount);
  }

  /**
   * Allocates fresh arrays of rowCount screen rows plus the stored scrollbackRows, which configure
   * sets first, and resets the scroll region to the whole screen, the cursor to the top-left
   * screen cell and the view to column 0. Example: 80 columns, 24 rows and 100 backlog give
   * bufferRows 124, lastRow 23 and markRow 0 when firstRow is 0.
   */
  public final void resizeBuffer(int colCount, int rowCount)
  {
    columns = colCount;
    rows = rowCount;
    bufferRows = rowCount + scrollbackRows;
    cellChars = new byte[bufferRows][columns];
    cellAttrs = new int[bufferRows][columns];
    rowDirty = new boolean[bufferRows];
    // firstRow keeps its ring position on later resizes and is set to 0 the first time or when it
    // lies past a smaller ring. All cell content is discarded either way.
    if(firstRow < 0 || firstRow >= bufferRows)
    {
      firstRow = 0;
    }
    lastRow = (firstRow + rowCount - 1) % bufferRows;
    markRow = firstRow;
    setCursor(0, firstRow);
    viewTop = 0;
    viewLeft = 0;
    lastDrawCol = -1;
    lastDrawRow = -1;
    // DIRTY_SCROLLED makes the next paint recompute the viewport for the new layout.
    dirtyFlags |= DIRTY_CELLS | DIRTY_SCROLLED;
  }

  public TerminalItem(int colCount, int rowCount, int backlog, int fgColor,
                      int bgColor, boolean wrap, int fontType)
  {
    super(null);
    Log.logInt(getInteractionModes());
    autoWrap = wrap;
    backgroundColor = bgColor;
    foregroundColor = fgColor;
    // Colours go into palette before configure so loadFont bakes them into the glyph images.
    palette[1] = fgColor;
    palette[0] = bgColor;
    fallbackColor = colorSupported ? fallbackColor : bgColor;

    configure(fontType, colCount, rowCount, backlog);
    viewLeft = 0;
    viewTop = firstRow;
    // configure does not set visibleColumns or visibleRows, so both products stay 0 until
    // sizeChanged recomputes them.
    gridPixelWidth = visibleColumns * cellWidth;
    gridPixelHeight = visibleRows * cellHeight;
    backBuffer = Image.createImage(contentWidth, contentHeight);
    backGraphics = backBuffer.getGraphics();
  }

  /**
   * Packs a palette index into bits 11–13, stored relative to colorShift so decodeColor and
   * drawCell add the shift back. Example with colorShift 2: index 1 gives (1 - 2 + 8) % 8 = 7, so
   * 7 * 2048 = 14336, and decodeColor(14336) = (2 + 7) % 8 = 1. This holds for index and
   * colorShift in 0..7.
   */
  public final int encodeColor(int index)
  {
    return ((index - colorShift + 8) % 8) * 2048;
  }

  /**
   * Reads only bits 11–13 and ignores the rest of attr.
   */
  public final int decodeColor(int attr)
  {
    return (colorShift + ((attr >> 11) & 7)) % 8;
  }

  /**
   * Clamps at column 0; there is no wrap to the previous row.
   */
  public final void moveLeft(int colCount)
  {
    setCursor(Math.max(0, cursorCol - colCount), cursorRow);
  }

  /**
   * Clamps at the last column, so a cursorCol of columns left by a write is pulled back to columns
   * - 1.
   */
  public final void moveRight(int colCount)
  {
    setCursor(Math.min(cursorCol + colCount, columns - 1), cursorRow);
  }

  /**
   * Compares the count with the cursor's distance below the screen top, taken mod bufferRows so a
   * screen that wraps past the ring's end still works; larger counts stop at the top screen row,
   * not at markRow. Example: bufferRows 124, firstRow 120, cursorRow 2 give distance 6, so
   * moveUp(10) lands on ring row 120.
   */
  public final void moveUp(int rowCount)
  {
    if(rowCount > (cursorRow - firstRow + bufferRows) % bufferRows)
    {
      setCursor(cursorCol, firstRow);
    } else
    {
      setCursor(cursorCol, (cursorRow - rowCount + bufferRows) % bufferRows);
    }
  }

  /**
   * Clamps the same way against the screen's bottom ring row, (firstRow + rows - 1) % bufferRows,
   * ignoring lastRow.
   */
  public final void moveDown(int rowCount)
  {
    if(rowCount > ((((firstRow - 1 + rows) % bufferRows) - cursorRow + bufferRows) % bufferRows))
    {
      setCursor(cursorCol, (firstRow - 1 + rows) % bufferRows);
    } else
    {
      setCursor(cursorCol, (cursorRow + rowCount) % bufferRows);
    }
  }

  /**
   * Takes screen coordinates: col may run from -columns to columns - 1, with -1 meaning the last
   * column, and row is reduced mod rows before firstRow is added. Example: rows 24, firstRow 10,
   * moveTo(0, 25) lands on ring row 11.
   */
  public final void moveTo(int col, int row)
  {
    setCursor((col + columns) % columns, (firstRow + (row % rows)) % bufferRows);
  }

  public final void moveToRow(int row)
  {
    moveTo(cursorCol, row);
  }

  /**
   * Chooses the view's top ring row so the snapshot cursor stays visible and stores it in
   * pendingTop for paint. buffered counts screen rows from the top down to the cursor inclusive.
   * If that fits, the view starts at the screen top or, when the view is taller than the screen,
   * shows scrollback rows above it; otherwise the cursor lands on the last visible row.
   * sizeChanged also calls this, using the snapshot the last paint left.
   */
  private void updateViewport()
  {
    int buffered = (cursorRow - savedFirstRow + bufferRows) % bufferRows + 1;
    if(buffered <= visibleRows)
    {
      if(rows >= visibleRows)
      {
        pendingTop = firstRow;
      } else
      {
        // Example: rows 24, visibleRows 30, scrollbackRows 100 give spare 6, so the top is
        // savedFirstRow - 6 and six scrollback lines show above the screen. With scrollbackRows 4
        // the spare exceeds it and the top is the oldest ring row.
        int spare = visibleRows - rows;
        if(spare > scrollbackRows)
        {
          pendingTop = (savedFirstRow + rows) % bufferRows;
        } else
        {
          pendingTop = (savedFirstRow - spare + bufferRows) % bufferRows;
        }
      }
    } else
    {
      // Example: visibleRows 10 and savedCursorRow 25 give top 16, showing ring rows 16..25 with
      // the cursor on the last.
      pendingTop = (savedCursorRow - visibleRows + 1 + bufferRows)
              % bufferRows;
    }
    dirtyFlags |= DIRTY_SCROLL | DIRTY_VIEWPORT;
  }

  /**
   * Synchronized on the item. With nothing dirty it only copies the back buffer; otherwise it
   * takes the snapshot, resolves the view position and redraws every visible cell. Exceptions are
   * logged, not thrown, and the finally block wakes one thread waiting on this item's monitor, if
   * any, and stamps lastPaintTime for scheduleRepaint.
   */
  public synchronized final void paint(Graphics g, int w, int h)
  {
    System.out.println("Paint");
    try
    {
      // MicroEmulator 2.0.4 never calls sizeChanged on a CustomItem; it paints at the preferred size.
      if(w != itemWidth || h != sizeHeight)
      {
        sizeChanged(w, h);
      }
      // The snapshot must come before updateViewport, which reads the saved values.
      savedFirstRow = firstRow;
      savedCursorCol = cursorCol;
      savedCursorRow = cursorRow;
      // The whole area is blacked out even when the back buffer is only copied.
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      if(dirtyFlags == 0)
      {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        return;
      }
      if((dirtyFlags & DIRTY_SCROLLED) == DIRTY_SCROLLED)
      {
        updateViewport();
      }
      // A top from updateViewport replaces any manual scrolling collected in scrollY, so new
      // output snaps the view back to the cursor.
      if(pendingTop != -1)
      {
        viewTop = pendingTop;
      } else
      {
        viewTop = viewTop + scrollY;
      }
      // Wraps viewTop into 0..bufferRows - 1, since scrollY may be negative.
      viewTop = (viewTop + bufferRows) % bufferRows;
      pendingTop = -1;
      scrollY = 0;
      viewLeft = (viewLeft + scrollX + columns) % columns;
      scrollX = 0;
      // Cleared before drawing, so a write landing during the draw leaves the item dirty.
      dirtyFlags = 0;
      drawContents(backGraphics, w, h);
      g.drawImage(backBuffer, 0, 0, 0);
    } catch(Exception e)
    {
      Log.logObject("Paint Exception:" + e.toString());
      System.out.println("Exception:" + e.toString());
    } finally
    {
      this.notify();
      lastPaintTime = System.currentTimeMillis();
    }
  }

  /**
   * Redraws the cell where the cursor was last drawn without the cursor bit, then draws the saved
   * cursor cell with ATTR_CURSOR added. Nothing is drawn while the saved column is out of range,
   * which includes the value columns left after a write to the last column. The pixel position is
   * the saved cursor's distance below viewTop and right of viewLeft.
   */
  private void drawCursor(Graphics g)
  {
    if(!((savedCursorCol < 0) || (savedCursorCol >= columns)
            || (savedCursorRow < 0) || (savedCursorRow >= bufferRows)))
    {
      if((lastDrawCol >= 0) && (lastDrawRow >= 0))
      {
        int oldRenderRow = (lastDrawRow - viewTop + bufferRows) % bufferRows;
        int oldRenderCol = lastDrawCol - viewLeft;
        drawCell(g, cellChars[lastDrawRow][lastDrawCol], oldRenderCol
                * cellWidth, oldRenderRow * cellHeight,
                cellAttrs[lastDrawRow][lastDrawCol]);
      }
      int renderRow = (savedCursorRow - viewTop + bufferRows) % bufferRows;
      int renderCol = savedCursorCol - viewLeft;
      drawCell(
              g,
              cellChars[savedCursorRow][savedCursorCol],
              renderCol * cellWidth,
              renderRow * cellHeight,
              (cellAttrs[savedCursorRow][savedCursorCol] | TerminalItem.ATTR_CURSOR));
      lastDrawCol = savedCursorCol;
      lastDrawRow = savedCursorRow;
    }
  }

  /**
   * Draws visibleRows by visibleColumns cells, each capped by the buffer size, from viewTop and
   * viewLeft, then the cursor and both scrollbars on top. Rows wrap around the ring but columns do
   * not: dataCol is viewLeft + col, so viewLeft must leave room for maxColumns cells, which the
   * limits in scrollViewLeft and scrollViewRight keep.
   */
  private void drawContents(Graphics g, int w, int h)
  {
    g.setColor(0);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    int maxRows = Math.min(visibleRows, bufferRows);
    int maxColumns = Math.min(visibleColumns, columns);
    int drawY = 0;
    for(int row = 0; row < maxRows; row++)
    {
      int dataRow = (viewTop + row) % bufferRows;
      rowDirty[dataRow] = false;
      int drawX = 0;
      for(int col = 0; col < maxColumns; col++)
      {
        int dataCol = viewLeft + col;
        drawCell(g, cellChars[dataRow][dataCol], drawX, drawY,
                cellAttrs[dataRow][dataCol]);
        drawX = drawX + cellWidth;
      }
      drawY = drawY + cellHeight;
    }
    drawCursor(g);
    drawVerticalScrollbar(g, w);
    drawHorizontalScrollbar(g, h);
  }

  /**
   * Paints a white track at the right edge and, when the ring holds more rows than the view, a
   * thumb in the display's highlight colour. Its height is the view's share of the ring and its
   * top is viewTop's distance from the oldest row, both scaled to gridPixelHeight. Example:
   * bufferRows 124, visibleRows 29, gridPixelHeight 203 give height 29 * 203 / 124 + 1 = 48; with
   * the view's bottom on the screen bottom the distance is 95, so the top is 95 * 203 / 124 = 155.
   */
  private void drawVerticalScrollbar(Graphics g, int w)
  {
    g.setColor(0xffffff);
    g.fillRect(w - SCROLLBAR_BAR_WIDTH, 0, w, gridPixelHeight);
    g.setColor(0);
    if(bufferRows > visibleRows)
    {
      g.setColor(MobileSSHApp.instance.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));

      int oldestRow = (savedFirstRow + rows) % bufferRows;
      int viewHeight = (visibleRows * gridPixelHeight / bufferRows) + 1;
      int viewY = ((viewTop - oldestRow + bufferRows) % bufferRows)
              * gridPixelHeight / bufferRows;

      g.fillRect(w - SCROLLBAR_BAR_WIDTH, viewY, w, viewHeight);
      g.setColor(0);

      g.drawRect(w - SCROLLBAR_BAR_WIDTH, viewY, w - 1, viewHeight);
    }
  }

  /**
   * Paints a white strip along the bottom. If every column fits it only draws a line at itemHeight
   * - 1; otherwise the thumb's x is viewLeft scaled by gridPixelWidth / columns and its width is
   * the visible share. Example: columns 80, visibleColumns 34, gridPixelWidth 170, viewLeft 46
   * give x 97 and width 34 * 170 / 80 + 1 = 73.
   */
  private void drawHorizontalScrollbar(Graphics g, int h)
  {
    g.setColor(0xffffff);
    g.fillRect(0, h - SCROLLBAR_BAR_WIDTH, itemWidth, h);
    g.setColor(0);

    if(columns <= visibleColumns)
    {
      g.drawLine(0, itemHeight - 1, itemWidth, itemHeight - 1);
    } else
    {
      g.setColor(MobileSSHApp.instance.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));

      g.fillRect(viewLeft * gridPixelWidth / columns, h - SCROLLBAR_BAR_WIDTH,
              (visibleColumns * gridPixelWidth / columns) + 1, h - 1);
      g.setColor(0);
      g.drawRect(viewLeft * gridPixelWidth / columns, h - SCROLLBAR_BAR_WIDTH,
              (visibleColumns * gridPixelWidth / columns) + 1, h - 1);
    }

  }

  /**
   * Renders one cell at pixel (xPos, yPos): fills the cell rectangle, draws the glyph from the
   * strip of the chosen palette colour, then an optional underline. Character 1 is a solid block:
   * it forces bold, ignores reverse, underline and alternate glyphs, and gets only the fill.
   */
  private void drawCell(Graphics g, byte b, int xPos, int yPos, int attr)
  {
    int ch = (0xff & b);

    // Extract attributes
    boolean cursor = (attr & ATTR_CURSOR) == ATTR_CURSOR;
    int pushedUpBlock = (ch == 1) ? 1 : 0;

    boolean inverted = false;
    boolean bold = (ch == 1);
    boolean underlined = false;
    boolean alternateGlyphs = false;

    inverted = ((attr & ATTR_REVERSE) == ATTR_REVERSE)
            && (pushedUpBlock == 0);
    if(pushedUpBlock == 0)
    {
      underlined = (attr & ATTR_UNDERLINE) == ATTR_UNDERLINE;
    }

    if(pushedUpBlock == 0)
    {
      bold = bold
              || ((attr & ATTR_BOLD) == ATTR_BOLD);

      alternateGlyphs = (attr & ATTR_ALT_GLYPHS) == ATTR_ALT_GLYPHS;
    }
    // Bits 8–10 hold fgColor minus one, so a zero attribute gives fgColor 1 and, with colorShift
    // 0, bgColor 0.
    int fgColor = 1 + (((attr >> 8) & 7));
    fgColor = fgColor % 8;

    int bgColor = colorShift + (((attr >> 11) & 7));
    bgColor = bgColor % 8;

    // In monochrome both indexes fold onto entries 0 and 1: fgColor 1 keeps the pair (1, 0), and
    // any other fgColor becomes fill index 0 with glyph index 1.
    if(!colorSupported)
    {
      if(fgColor == 1)
      {
        bgColor = 0;
      } else
      {
        fgColor = 0;
        bgColor = 1;
      }
    } else if(cursor)
    {
      fgColor = 1;
      bgColor = colorShift;
    }

    if(ch == 1)
    {
      bold = true;
    }

    int textColor = 0;
    int fillColor = 0;
    if((cursor))
    {
      inverted = !inverted;
    }
    // Reverse swaps which index fills the cell and which colours the glyph; a reversed bold cell
    // keeps the normal order unless it is the cursor. Example: attr 0, colorShift 0 fills with
    // palette[1] and draws the glyph in palette[0]; as the cursor it is inverted, filling with
    // palette[0] and drawing in palette[1].
    if(((inverted && !bold)) || ((inverted && bold && cursor)))
    {
      fillColor = palette[bgColor];
      textColor = palette[fgColor];

    } else
    {
      fillColor = palette[fgColor];
      textColor = palette[bgColor];
    }

    g.setColor(fillColor);
    g.fillRect(xPos, yPos, cellWidth, cellHeight);
    // The block character ends here with only its fill; below, cells with character 0 or the bold
    // flag also skip the glyph and get at most the underline.
    if(ch == 1)
    {
      return;
    }
    // Only printable Latin-1 characters have a glyph
    if(!((ch == 0) || (bold))
            && (((ch >= 32) && (ch <= 126)) || ((ch >= 160) && (ch <= 255))))
    {
      // glyphIndex is the glyph's slot in a horizontal strip, at x offset glyphIndex * glyphWidth.
      // Example, medium font: 'A' (65) gives slot 33 at x = 165. Latin-1 160 maps to slot 95.
      // Alternate glyphs for 95..126 start at slot 191.
      int glyphIndex = 0;
      // The tiny strip has no Latin-1 section: 160..191 all use slot 16, and most accented letters
      // use the slot of their base ASCII letter, such as 193 giving 33, the slot of 'A', and 233
      // giving 69, the slot of 'e'. Slots 96 and 97 hold extra glyphs for 215 and 247, and
      // alternate glyphs for 95..126 start at slot 98.
      if(fontIndex == FONT_TINY)
      {
        if(alternateGlyphs && (ch >= 95) && (ch <= 126))
        {
          glyphIndex = ch - 95 + 98;
        } else if(ch <= 126)
        {
          glyphIndex = ch - 32;
        } else if(ch <= 191)
        {
          glyphIndex = 16;
        } else if(ch <= 196)
        {
          glyphIndex = 33;
        } else if(ch <= 199)
        {
          glyphIndex = 35;
        } else if(ch <= 203)
        {
          glyphIndex = 37;
        } else if(ch <= 207)
        {
          glyphIndex = 41;
        } else if(ch <= 208)
        {
          glyphIndex = 36;
        } else if(ch <= 209)
        {
          glyphIndex = 46;
        } else if(ch <= 214)
        {
          glyphIndex = 47;
        } else if(ch <= 215)
        {
          // Multiplication sign
          glyphIndex = 96;
        } else if(ch <= 216)
        {
          glyphIndex = 47;
        } else if(ch <= 220)
        {
          glyphIndex = 53;
        } else if(ch <= 221)
        {
          glyphIndex = 57;
        } else if(ch <= 222)
        {
          glyphIndex = 95;
        } else if(ch <= 223)
        {
          glyphIndex = 34;
        } else if(ch <= 230)
        {
          glyphIndex = 65;
        } else if(ch <= 231)
        {
          glyphIndex = 67;
        } else if(ch <= 235)
        {
          glyphIndex = 69;
        } else if(ch <= 239)
        {
          glyphIndex = 73;
        } else if(ch <= 240)
        {
          glyphIndex = 68;
        } else if(ch <= 241)
        {
          glyphIndex = 78;
        } else if(ch <= 246)
        {
          glyphIndex = 79;
        } else if(ch <= 247)
        {
          // Division sign
          glyphIndex = 97;
        } else if(ch <= 248)
        {
          glyphIndex = 79;
        } else if(ch <= 252)
        {
          glyphIndex = 85;
        } else if(ch <= 253)
        {
          glyphIndex = 89;
        } else if(ch <= 254)
        {
          glyphIndex = 95;
        } else
        {
          glyphIndex = 89;
        }
      } else
      {
        if(alternateGlyphs && (ch >= 95) && (ch <= 126))
        {
          glyphIndex = ch - 95 + 191;
        } else if(ch <= 126)
        {
          glyphIndex = ch - 32;
        } else
        {
          glyphIndex = ch - 160 + 95;
        }
      }
      if(colorSupported)
      {
        g.drawRegion(inverted ? glyphImages[fgColor] : glyphImages[bgColor],
                glyphIndex * glyphWidth, 0, glyphWidth, glyphHeight,
                Sprite.TRANS_NONE, xPos, yPos, Graphics.TOP | Graphics.LEFT);
      } else
      {
        g.drawRegion(inverted ? glyphImages[fgColor] : glyphImages[bgColor],
                glyphIndex * glyphWidth, 0, glyphWidth, glyphHeight,
                Sprite.TRANS_NONE, xPos, yPos, Graphics.TOP | Graphics.LEFT);
      }
    }

    // The underline uses textColor on the cell's bottom pixel row and is left off the cursor cell.
    if((underlined) && (!cursor))
    {
      g.setColor(textColor);
      g.drawLine(xPos, yPos + cellHeight - 1, xPos + cellWidth - 1, yPos
              + cellHeight - 1);
    }

  }

  /**
   * Uses the shared repaintDelay, so a burst of output is repainted about once per delay.
   */
  public final void requestRepaint(int flags)
  {
    scheduleRepaint(flags, repaintDelay);
  }

  /**
   * These two helpers let the repaint thread's body reach the item through owner.
   */
  private static void setRepaintPending(TerminalItem item, boolean pending)
  {
    item.repaintPending = pending;
  }

  private static void repaintItem(TerminalItem item)
  {
    item.repaint();
  }

  /**
   * Merges flags into dirtyFlags and, unless a repaint is already queued, starts a thread that
   * sleeps the rest of delay since the last paint and then calls repaint. Requests made while one
   * is queued only add flags, which the queued paint sees. repaintPending is cleared before
   * repaint is called, so a later request queues another. Example: delay 555 and a paint 200 ms
   * ago give a 355 ms sleep; a paint 700 ms ago gives a negative wait and no sleep; before the
   * first paint or with delay 0 the wait is 0.
   */
  public final void scheduleRepaint(int flags, final long delay)
  {
    System.out.println("FireRepaintSerially");
    dirtyFlags |= flags;
    if(repaintPending)
    {
      return;
    }
    repaintPending = true;
    final long msSinceLastPaint;
    msSinceLastPaint = System.currentTimeMillis() - lastPaintTime;
    System.out.println("Queueing repaint");
    final TerminalItem owner = this;
    final long waitMillis = ((lastPaintTime > 0) && (delay > 0) ? delay
            - msSinceLastPaint : 0);
    final Runnable threadbody = new Runnable()
    {
      public void run()
      {
        if(waitMillis > 0)
        {
          try
          {
            Thread.sleep(waitMillis);
          } catch(InterruptedException e)
          {
          }
        }
        setRepaintPending(owner, false);
        repaintItem(owner);
      }
    };
    final Thread thread = new Thread(threadbody);
    thread.start();
  }

  /**
   * Repaints once after a one-second pause; an interrupt only cuts the pause short.
   */
  public final void run()
  {
    try
    {
      Thread.sleep(1000);
    } catch(InterruptedException e)
    {
    }
    repaint();
  }

  private void markRowDirty(int rowIndex)
  {
    rowDirty[rowIndex] = true;
    dirtyFlags |= DIRTY_CELLS;
  }

  /**
   * Acts as a line feed: on lastRow the region scrolls and the cursor stays on the region's bottom
   * screen row; on the screen's bottom row outside the region it stays put; elsewhere it moves
   * down one ring row. With newline it also returns to column 0.
   */
  public final void advanceLine(boolean newline, int attr)
  {
    if(cursorRow == lastRow)
    {
      scrollRows(false, attr);
    } else if(cursorRow != (firstRow + rows - 1) % bufferRows)
    {
      setCursor(cursorCol, (cursorRow + 1) % bufferRows);
    }
    if(newline)
    {
      setCursor(0, cursorRow);
    }
  }

  /**
   * Moves row arrays by reference, so each shift costs one assignment per row, and the array that
   * falls off one end is reused at the other. With up, a blank line is inserted at the cursor:
   * rows from the cursor to lastRow - 1 move down one and lastRow's array comes back blank at the
   * cursor. Otherwise the region scrolls up one line, in one of two ways chosen by whether it
   * starts at the screen top.
   */
  public final void scrollRows(boolean up, int attr)
  {
    if(up)
    {
      int stopRow = cursorRow;
      byte[] savedCharRow = cellChars[lastRow];
      int[] tempAttrRow = cellAttrs[lastRow];
      int moveRow = lastRow;
      while(true)
      {
        if(moveRow == stopRow)
        {
          break;
        }
        cellChars[moveRow] = cellChars[(moveRow - 1
                + bufferRows)
                % bufferRows];
        cellAttrs[moveRow] = cellAttrs[(moveRow - 1
                + bufferRows)
                % bufferRows];
        markRowDirty(moveRow);
        moveRow = ((moveRow - 1) + bufferRows) % bufferRows;
      }
      cellChars[stopRow] = savedCharRow;
      cellAttrs[stopRow] = tempAttrRow;
      for(int col = 0; col < columns; col++)
      {
        cellChars[stopRow][col] = 0;
        cellAttrs[stopRow][col] = attr;
      }
      markRowDirty(stopRow);
    } else if(markRow == firstRow)
    {
      // When the region starts at the screen top the whole ring rotates: firstRow, markRow,
      // lastRow and the cursor all advance one, so the old top line becomes the newest scrollback
      // line and the oldest scrollback row becomes the new screen bottom.
      firstRow = (firstRow + 1) % bufferRows;
      markRow = (markRow + 1) % bufferRows;
      lastRow = ((lastRow + 1)) % bufferRows;
      cursorRow = (cursorRow + 1) % bufferRows;
      setCursor(cursorCol, cursorRow);
      // If the region ends above the screen bottom, the lines below it moved up a row with the
      // rotation; shifting bottomRow down to lastRow + 1 down by one puts them back and brings the
      // recycled row to lastRow.
      int bottomRow = (firstRow + rows - 1) % bufferRows;
      if(lastRow != bottomRow)
      {
        byte[] savedCharRow = cellChars[bottomRow];
        int[] tempattrRow = cellAttrs[bottomRow];
        int moveRow = bottomRow;
        while(true)
        {
          if(moveRow == lastRow)
          {
            break;
          }
          cellChars[moveRow] = cellChars[(moveRow
                  - 1 + bufferRows)
                  % bufferRows];
          cellAttrs[moveRow] = cellAttrs[(moveRow
                  - 1 + bufferRows)
                  % bufferRows];
          markRowDirty(moveRow);
          moveRow = ((moveRow - 1) + bufferRows) % bufferRows;
        }
        cellChars[lastRow] = savedCharRow;
        cellAttrs[lastRow] = tempattrRow;
        markRowDirty(lastRow);
      }
      // advanceLine and nextRow call this only with the cursor on lastRow, and the cursor advanced
      // with it, so this up-scroll has stopRow equal to lastRow and just blanks the region's new
      // bottom line with attr.
      scrollRows(true, attr);
    } else
    {
      // With the region starting below the screen top, scrollback is left alone: rows markRow up
      // to the cursor each take the row after them and markRow's array returns blank at the
      // cursor, dropping the line at markRow.
      int stopRow = cursorRow;
      byte[] savedCharRow = cellChars[markRow];
      int[] tempattrRow = cellAttrs[markRow];
      int moveRow = markRow;
      while(true)
      {
        if(moveRow == stopRow)
        {
          break;
        }
        cellChars[moveRow] = cellChars[(moveRow + 1) % bufferRows];
        cellAttrs[moveRow] = cellAttrs[(moveRow + 1) % bufferRows];
        markRowDirty(moveRow);
        moveRow = (moveRow + 1) % bufferRows;
      }
      cellChars[stopRow] = savedCharRow;
      cellAttrs[stopRow] = tempattrRow;
      for(int col = 0; col < columns; col++)
      {
        cellChars[stopRow][col] = 0;
        cellAttrs[stopRow][col] = attr;
      }
      markRowDirty(stopRow);
    }
    // Every scroll asks the next paint to recompute the viewport.
    dirtyFlags |= DIRTY_SCROLLED;
  }

  /**
   * Works like advanceLine without newline, but compares screen-relative distances of the cursor
   * and lastRow rather than ring indexes.
   */
  public final void nextRow(int attr)
  {
    if((((cursorRow - firstRow) + bufferRows) % bufferRows) == (((lastRow - firstRow) + bufferRows) % bufferRows))
    {
      scrollRows(false, attr);
    } else if(cursorRow != (firstRow + rows - 1) % bufferRows)
    {
      setCursor(cursorCol, (cursorRow + 1) % bufferRows);
    }
  }

  /**
   * Writes one byte at the cursor and advances. A cursorCol of columns or more, left by an earlier
   * write with autoWrap on, is first wrapped by moving to the next line, scrolling if needed.
   * Example: columns 80, cursor at 79: the write leaves cursorCol 80, and the next putChar calls
   * nextRow and writes at column 0. With autoWrap off the cursor is pulled back to 79 and the next
   * byte overwrites that cell.
   */
  public final void putChar(byte b, int attr)
  {
    dirtyFlags |= DIRTY_SCROLLED;
    while(cursorCol >= columns)
    {
      nextRow(attr);
      cursorCol -= columns;
    }
    cellChars[cursorRow][cursorCol] = b;
    cellAttrs[cursorRow][cursorCol] = attr;
    markRowDirty(cursorRow);
    setCursor(cursorCol + 1, cursorRow);
    if(!((autoWrap) || (cursorCol < columns)))
    {
      setCursor(columns - 1, cursorRow);
    }
  }

  /**
   * Clears from the cursor to the end of its line, then each later row down to the screen bottom;
   * the loop stops when the next row would be (firstRow + rows) % bufferRows, the first row past
   * the screen, so a cursor on the bottom row clears only its own line's tail.
   */
  public final void clearBelow(int attr)
  {
    clearToLineEnd(attr);
    int below;
    for(int row = cursorRow; (below = (row + 1) % bufferRows) != (firstRow + rows) % bufferRows; row = below)
    {
      for(int col = 0; col < columns; col++)
      {
        cellChars[below][col] = 0;
        cellAttrs[below][col] = attr;
      }
      markRowDirty(below);
    }
  }

  /**
   * Clears cursorCol through the last column; a cursorCol of columns clears nothing but still
   * marks the row.
   */
  public final void clearToLineEnd(int attr)
  {
    int col = cursorCol;
    while(true)
    {
      if(col >= columns)
      {
        break;
      }
      cellChars[cursorRow][col] = 0;
      cellAttrs[cursorRow][col] = attr;
      col = col + 1;
    }
    markRowDirty(cursorRow);
  }

  /**
   * Clears every screen row, ignoring the scroll region, and leaves the cursor where it is.
   */
  public final void clearVisible(int attr)
  {
    for(int row = 0; row < rows; row++)
    {
      int globalrow = (firstRow + row) % bufferRows;
      for(int col = 0; col < columns; col++)
      {
        cellChars[globalrow][col] = 0;
        cellAttrs[globalrow][col] = attr;
      }
      markRowDirty(globalrow);
    }
  }

  /**
   * Clears from the screen's first cell through the cursor cell, row by row from firstRow: the
   * inner break stops after the cursor cell and the return ends the walk on the cursor row. If
   * cursorCol is columns, the whole cursor row is cleared.
   */
  public final void clearFromTop(int attr)
  {
    int r = firstRow;
    while(true)
    {
      for(int col = 0; col < columns; col++)
      {
        cellChars[r][col] = 0;
        cellAttrs[r][col] = attr;
        if(r == cursorRow && col == cursorCol)
        {
          break;
        }
      }
      markRowDirty(r);
      if(r == cursorRow)
      {
        return;
      }
      r = (r + 1) % bufferRows;
    }
  }

  /**
   * Clears column 0 through the cursor column inclusive.
   */
  public final void clearLineStart(int attr)
  {
    int col = 0;
    while(true)
    {
      // Includes the cursor column, which is columns after a write to the last column.
      if(col > cursorCol || col >= columns)
      {
        break;
      }
      cellChars[cursorRow][col] = 0;
      cellAttrs[cursorRow][col] = attr;
      col = col + 1;
    }

    markRowDirty(cursorRow);
  }

  /**
   * Clears the cursor's whole row without moving the cursor.
   */
  public final void clearLine(int attr)
  {
    int col = 0;
    while(true)
    {
      if(col >= columns)
      {
        break;
      }
      cellChars[cursorRow][col] = 0;
      cellAttrs[cursorRow][col] = attr;
      col = col + 1;
    }

    markRowDirty(cursorRow);
  }

  /**
   * Inserts ch at (col, row), where row is a ring index, shifting the rest of the row right by one
   * and losing the last column's cell. col must be below columns, or arraycopy gets a negative
   * length and throws.
   */
  public final void insertChar(int col, int row, byte ch, int attr)
  {
    System.arraycopy(cellChars[row], col, cellChars[row], col + 1, columns
            - col - 1);
    System.arraycopy(cellAttrs[row], col, cellAttrs[row], col + 1, columns
            - col - 1);
    cellChars[row][col] = ch;
    cellAttrs[row][col] = attr;
    markRowDirty(row);
    dirtyFlags |= DIRTY_SCROLLED;
  }

  /**
   * Removes the cell at col and shifts the rest left; the freed last cell gets character 0 and
   * attribute 0, not a caller's attribute.
   */
  public final void deleteChar(int col, int row)
  {
    if(col < columns - 1)
    {
      System.arraycopy(cellChars[row], col + 1, cellChars[row], col, columns
              - col - 1);
      System.arraycopy(cellAttrs[row], col + 1, cellAttrs[row], col, columns
              - col - 1);
    }
    cellChars[row][columns - 1] = 0;
    cellAttrs[row][columns - 1] = 0;
    markRowDirty(row);

  }

  /**
   * Deletes the line at ring row start: following rows each move up one, and start's array returns
   * blank with attr at the first stop row met, which is lastRow, the screen's bottom row or the
   * row just before markRow. Example: firstRow 0, rows 24, markRow 0, lastRow 23, start 5: rows
   * 6..23 move up to 5..22 and row 23 becomes blank.
   */
  public final void clearRow(int start, int attr)
  {
    byte[] savedCharRow = cellChars[start];
    int[] tempattrRow = cellAttrs[start];
    int row = start;
    while(true)
    {
      if((row == (((markRow) + (bufferRows - 1)) % bufferRows)) || row == (lastRow)
              || row == (((firstRow + rows - 1)) % bufferRows))
      {
        break;
      }
      cellChars[row] = cellChars[(row + 1) % bufferRows];
      cellAttrs[row] = cellAttrs[(row + 1) % bufferRows];
      markRowDirty(row);
      row = (row + 1) % bufferRows;
    }

    cellChars[row] = savedCharRow;
    cellAttrs[row] = tempattrRow;
    for(int col = 0; col < columns; col++)
    {
      cellChars[row][col] = 0;
      cellAttrs[row][col] = attr;
    }
    markRowDirty(row);
  }

  /**
   * Blanks the scrollback, the ring rows outside firstRow..firstRow+rows-1, and puts the view back
   * on the screen.
   */
  public final void clearScrollback()
  {
    for(int row = rows; row < bufferRows; row++)
    {
      // Offsets rows..bufferRows - 1 from firstRow are exactly the scrollback rows; their
      // attributes are reset to 0, not to a caller's value.
      int r = (firstRow + row) % bufferRows;
      for(int col = 0; col < columns; col++)
      {
        cellChars[r][col] = 0;
        cellAttrs[r][col] = 0;
      }
      markRowDirty(r);
    }
    scrollY = 0;
    // With delay 0 the repaint thread skips its sleep, and DIRTY_SCROLLED has that paint recompute
    // the view top.
    scheduleRepaint(DIRTY_SCROLLED, 0L);
  }

  /**
   * Clears the screen, homes the cursor, then clears the scrollback, whose queued repaint covers
   * both.
   */
  public final void clearScrollbackAndScreen()
  {
    clearVisible(0);
    moveTo(0, 0);
    clearScrollback();
  }

  public final int getCursorCol()
  {
    return cursorCol;
  }

  /**
   * Screen-relative row from the ring distance below firstRow; getRawCursorRow returns the ring
   * index itself.
   */
  public final int getCursorRow()
  {
    return (((cursorRow - firstRow) + bufferRows) % bufferRows);
  }

  /**
   * Takes a screen row; unlike setLastRow it is not clamped.
   */
  public final void setMarkRow(int row)
  {
    markRow = ((firstRow + row) % bufferRows);
  }

  public final int getMarkRow()
  {
    return (((markRow - firstRow) + bufferRows) % bufferRows);
  }

  /**
   * Clamps rows at or past the screen height to the bottom row. Example: rows 24, setLastRow(30)
   * stores ring row firstRow + 23.
   */
  public final void setLastRow(int row)
  {
    int clamped = ((row) >= (rows)) ? (rows - 1) : (row);
    lastRow = ((firstRow + clamped)) % bufferRows;
  }

  public final int getLastRow()
  {
    return ((lastRow - firstRow + bufferRows) % bufferRows);
  }

  public final int getRows()
  {
    return rows;
  }

  /**
   * Moves the view toward older lines by up to scrollRows, stopping when its top reaches the
   * oldest ring row, (firstRow + rows) % bufferRows. The change collects in scrollY and applies at
   * the next paint unless a viewport recompute takes priority there. Returns false when the ring
   * fits the view or no room is left.
   */
  public final boolean scrollViewDown(int scrollRows)
  {
    if(bufferRows <= visibleRows)
    {
      return false;
    }
    int bottomRow = (firstRow + rows) % bufferRows;

    int scrollOffset = viewTop + scrollY;
    if(scrollRows > (((scrollOffset - bottomRow) + bufferRows) % bufferRows))
    {
      scrollRows = (((scrollOffset - bottomRow) + bufferRows) % bufferRows);

    }
    if(scrollRows <= 0)
    {
      return false;
    }
    scrollY -= scrollRows;
    dirtyFlags |= DIRTY_SCROLL;
    return true;
  }

  /**
   * Moves the view toward newer lines until its top is firstRow + rows - visibleRows, where the
   * view's bottom row is the screen's bottom row. Example: rows 24, visibleRows 10, firstRow 50
   * give a limit of ring row 64, showing rows 64..73.
   */
  public final boolean scrollViewUp(int scrollRows)
  {
    if(bufferRows <= visibleRows)
    {
      return false;
    }
    int topRow = (firstRow - visibleRows + rows + bufferRows) % bufferRows;

    int scrollOffset = viewTop + scrollY;
    if(scrollRows > (((topRow - scrollOffset) + bufferRows) % bufferRows))
    {
      scrollRows = (((topRow - scrollOffset) + bufferRows) % bufferRows);

    }
    if(scrollRows <= 0)
    {
      return false;
    }
    scrollY += scrollRows;
    dirtyFlags |= DIRTY_SCROLL;
    return true;
  }

  /**
   * Caps the count so viewLeft + scrollX stays at 0 or more; returns false when every column fits
   * or the view is already at column 0.
   */
  public final boolean scrollViewLeft(int scrollCols)
  {
    if(visibleColumns >= columns)
    {
      return false;
    }
    if(scrollCols > viewLeft + scrollX)
    {
      scrollCols = viewLeft + scrollX;
    }
    if(scrollCols <= 0)
    {
      return false;
    }
    scrollX -= scrollCols;
    dirtyFlags |= DIRTY_SCROLL;
    return true;
  }

  /**
   * Caps the count so viewLeft + scrollX stays at most columns - visibleColumns, keeping the last
   * view column on the buffer's last. Example: columns 80 and visibleColumns 34 let the view start
   * at column 46 at most.
   */
  public final boolean scrollViewRight(int scrollCols)
  {
    if(visibleColumns >= columns)
    {
      return false;
    }

    if(scrollCols > columns - visibleColumns
            - (viewLeft + scrollX))
    {
      scrollCols = columns - visibleColumns - (viewLeft + scrollX);
    }
    if(scrollCols <= 0)
    {
      return false;
    }
    scrollX += scrollCols;
    dirtyFlags |= DIRTY_SCROLL;
    return true;
  }

  /**
   * Moves the cursor offset cells in reading order, carrying whole rows into the row index and
   * wrapping that index around bufferRows. Example: columns 80, cursor at column 78 of ring row 5,
   * offset 5: cursorCol 83 becomes column 3 of row 6.
   */
  public final void shiftCursor(int offset)
  {
    cursorCol = cursorCol + offset;
    while(cursorCol >= columns)
    {
      setCursor(cursorCol - columns, (cursorRow + 1));
    }
    while(cursorCol < 0)
    {
      setCursor(cursorCol + columns, (cursorRow - 1));
    }
    while(cursorRow < 0)
    {
      setCursor(cursorCol, cursorRow + bufferRows);
    }
    while(cursorRow >= bufferRows)
    {
      setCursor(cursorCol, cursorRow - bufferRows);
    }
  }

  /**
   * Linear position from the ring row, not the screen row; setCursorOffset reverses it. Example:
   * columns 80, ring row 3, column 5 give 245, and 245 gives back column 5 of row 3.
   */
  public final int getCursorOffset()
  {
    return (cursorRow * columns + cursorCol);
  }

  public final void setCursorOffset(int offset)
  {
    setCursor(offset % columns, offset / columns);
  }

  public final int getRowCount()
  {
    return rows;
  }

  public final int getColumns()
  {
    return columns;
  }

  public final int getBufferRows()
  {
    return bufferRows;
  }

  public final int getCursorColumn()
  {
    return cursorCol;
  }

  public final int getRawCursorRow()
  {
    return cursorRow;
  }

  public final void setAutoWrap(boolean wrap)
  {
    autoWrap = wrap;
  }

  /**
   * Stores a column and ring row as given, with no range checks, and flags the cells dirty.
   */
  public final void setCursor(int col, int row)
  {
    this.cursorCol = col;
    this.cursorRow = row;
    dirtyFlags |= DIRTY_CELLS;
  }

  /**
   * These accessors index by ring row and column directly; of them only addAttr queues a repaint.
   */
  public final int getAttr(int row, int col)
  {
    return cellAttrs[row][col];
  }

  public final byte getChar(int row, int col)
  {
    return cellChars[row][col];
  }

  public final void setAttr(int row, int col, int attr)
  {
    cellAttrs[row][col] = attr;
  }

  public final void setChar(int row, int col, byte value)
  {
    cellChars[row][col] = value;
  }

  /**
   * Replaces the arrays with empty ones of newRows ring rows by newCols columns; unlike
   * resizeBuffer, it leaves rows, firstRow, lastRow, markRow and the cursor at their old values.
   */
  public final void resize(int newRows, int newCols)
  {
    bufferRows = newRows;
    columns = newCols;
    cellChars = new byte[bufferRows][columns];
    cellAttrs = new int[bufferRows][columns];
    rowDirty = new boolean[bufferRows];
    requestRepaint(dirtyFlags);
  }

  public final void setRowDirty(int row, boolean state)
  {
    rowDirty[row] = state;
  }

  public final void addFlags(int flags)
  {
    dirtyFlags |= flags;
  }

  /**
   * ORs bits such as ATTR_UNDERLINE into one cell's attribute and queues a repaint with the
   * current flags.
   */
  public final void addAttr(int row, int col, int attr)
  {
    cellAttrs[row][col] = cellAttrs[row][col] | attr;
    requestRepaint(dirtyFlags);
  }

  public final byte getCharAtCursor()
  {
    return cellChars[cursorRow][cursorCol];
  }

  public final int getColorDepth()
  {
    return colorDepth;
  }

  public final int getMinContentHeight()
  {
    return 100;
  }

  public final int getMinContentWidth()
  {
    return 100;
  }

  /**
   * Example: contentHeight 208 and reservedHeight 40 give max(158, 100) = 158; with no reserve it
   * is 208.
   */
  public final int getPrefContentHeight(int width)
  {
    if(reservedHeight > 0)
    {
      return Math.max(contentHeight - reservedHeight - 10, 100);
    }
    return Math.max(contentHeight, 100);
  }

  public final int getPrefContentWidth(int height)
  {
    return Math.max(contentWidth, 100);
  }

  /**
   * On the first call after entering, focus either moves on to nextItem or stays here and later
   * calls are turned into arrow key codes for handler. It returns true in every case.
   */
  public final boolean traverse(int direction, int viewportWidth,
                                int viewportHeight, int[] visRect_inout)
  {
    if(!traversing)
    {
      if(nextItem != null)
      {
        MobileSSHApp.instance.getDisplay().setCurrentItem(nextItem);
        return true;
      }
      traversing = true;
      return true;
    }
    // Pass the direction on as the matching arrow key code
    if(direction == Canvas.UP)
    {
      handler.keyPressed(-1);
    } else if(direction == Canvas.DOWN)
    {
      handler.keyPressed(-2);
    } else if(direction == Canvas.LEFT)
    {
      handler.keyPressed(-3);
    } else if(direction == Canvas.RIGHT)
    {
      handler.keyPressed(-4);
    }
    return true;
  }

  public final void traverseOut()
  {
    traversing = false;
  }

  /**
   * Forwards every code except -1..-4, the codes traverse sends for directions, so those reach
   * handler only through traverse; keyRepeated filters the same way.
   */
  public final void keyPressed(int keyCode)
  {
    if((keyCode > -1) || (keyCode < -4))
    {
      handler.keyPressed(keyCode);
    }
  }

  public final void keyReleased(int keyCode)
  {
  }

  public final void keyRepeated(int keyCode)
  {
    if((keyCode > -1) || (keyCode < -4))
    {
      handler.keyRepeated(keyCode);
    }

  }

  /**
   * invalidate makes the form ask for the preferred size again, which now subtracts the new
   * reserve.
   */
  public final void setReservedHeight(int height)
  {
    if(reservedHeight != height)
    {
      reservedHeight = height;
      dirtyFlags |= DIRTY_CELLS;
      invalidate();
    }

  }

  /**
   * Eight shift-and-xor steps of the reflected CRC-32 with polynomial 0xedb88320, the checksum PNG
   * stores per chunk; >>> keeps the shifts unsigned.
   */
  private static int crcStep(int crc)
  {
    for(int i = 0; i < 8; i++)
    {
      if((crc & 1) != 0)
        crc = 0xedb88320 ^ (crc >>> 1);
      else
        crc = (crc >>> 1);
    }
    return crc;
  }

  /**
   * Feeds len values one byte at a time; masking with 255 keeps only the low byte, so
   * sign-extended byte values from the caller give the same result.
   */
  private static int crcUpdate(int crc, int[] in, int len)
  {
    for(int n = 0; n < len; n++)
    {
      crc = crcStep((crc ^ in[n]) & 255) ^ (crc >>> 8);
    }
    return crc;
  }

  private static int crc32(int[] in, int len)
  {
    return ~(crcUpdate(0xffffffff, in, len));
  }

  /**
   * Finds the first 'PLTE' chunk type, stores its position in locations[0] and the palette entry
   * to recolour in locations[1]: the first entry at n + 4 when that entry is 0,0,0, otherwise the
   * second at n + 7. Returns false and leaves locations untouched when no chunk is found.
   */
  private static boolean findPaletteChunk(byte[] data, int[] locations)
  {
    for(int n = 0; n < data.length; n++)
    {
      if(data[n] == 'P')
      {
        if(data[n + 1] == 'L' && data[n + 2] == 'T' && data[n + 3] == 'E')
        {
          if(data[n + 4] == 0 && data[n + 5] == 0 && data[n + 6] == 0)
          {
            locations[0] = n;
            locations[1] = n + 4;
          }
          else
          {
            locations[0] = n;
            locations[1] = n + 7;
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Writes rgb as three bytes at the entry, then recomputes the CRC over the chunk type and six
   * data bytes and stores it big-endian right after them, which fits a PLTE chunk of exactly two
   * entries. A decoder that checks chunk CRCs would reject the data without this step.
   */
  private static void patchPaletteEntry(byte[] data, int locationOfPlte,
                                        int locationOfPaletteEntry, int rgb)
  {
    data[locationOfPaletteEntry] = (byte) ((rgb >> 16) & 0xFF);
    data[locationOfPaletteEntry + 1] = (byte) ((rgb >> 8) & 0xFF);
    data[locationOfPaletteEntry + 2] = (byte) (rgb & 0xFF);
    int crc = crc32(new int[]
    {
      'P', 'L', 'T', 'E', data[locationOfPlte + 4],
      data[locationOfPlte + 5], data[locationOfPlte + 6],
      data[locationOfPlte + 7], data[locationOfPlte + 8],
      data[locationOfPlte + 9]
    }, 10);
    data[locationOfPlte + 10] = (byte) ((crc >> 24) & 0xFF);
    data[locationOfPlte + 11] = (byte) ((crc >> 16) & 0xFF);
    data[locationOfPlte + 12] = (byte) ((crc >> 8) & 0xFF);
    data[locationOfPlte + 13] = (byte) ((crc >> 0) & 0xFF);
  }

  static
  {
    // Built but not stored anywhere
    byte[][] ddata;
    ddata = new byte[19][];
    ddata[0] = new byte[]
            {
                    0, 50, 50, 50, 50, 50, 50, 0
            };
    ddata[1] = new byte[]
            {
                    0, 50, 50, 50, 50, 50, 50, 100
            };
    ddata[2] = new byte[]
            {
                    50, 100, 50, 50, 50, 50, 100, 50
            };
    ddata[3] = new byte[]
            {
                    50, 0, 50, 50, 50, 50, 100, 50
            };
    ddata[4] = new byte[]
            {
                    0, 50, 100, 50, 50, 0, 50, 100
            };
    ddata[5] = new byte[]
            {
                    0, 0, 100, 0
            };
    ddata[6] = new byte[]
            {
                    0, 30, 100, 30
            };
    ddata[7] = new byte[]
            {
                    0, 50, 100, 50
            };
    ddata[8] = new byte[]
            {
                    0, 70, 100, 70
            };
    ddata[9] = new byte[]
            {
                    0, 100, 100, 100
            };
    ddata[10] = new byte[]
            {
                    50, 0, 50, 100, 50, 50, 100, 50
            };
    ddata[11] = new byte[]
            {
                    50, 0, 50, 100, 0, 50, 50, 50
            };
    ddata[12] = new byte[]
            {
                    0, 50, 100, 50, 50, 0, 50, 50
            };
    ddata[13] = new byte[]
            {
                    0, 50, 100, 50, 50, 50, 50, 100
            };
    ddata[14] = new byte[]
            {
                    50, 0, 50, 100
            };
    ddata[15] = new byte[]
            {
                    18, 30, 80, 0, 18, 30, 80, 60, 18, 80, 80, 80
            };
    ddata[16] = new byte[]
            {
                    80, 30, 18, 0, 80, 30, 18, 60, 80, 80, 18, 80
            };
    ddata[17] = new byte[]
            {
                    20, 30, 80, 30, 40, 30, 40, 80, 70, 30, 70, 80
            };
    ddata[18] = new byte[]
            {
                    15, 30, 85, 30, 15, 60, 85, 60, 30, 100, 70, 0
            };
  }

  /**
   * Recomputes the visible grid: rows from the height minus the bottom scrollbar, columns from the
   * width minus the side scrollbar when the ring holds more rows than fit. Example with 5x7 medium
   * cells, a 176x208 item and bufferRows 124: visibleRows 203 / 7 = 29, visibleColumns (176 - 5) /
   * 5 = 34, grid 170x203 pixels. cellHeight and cellWidth must already be set by a loaded font,
   * and updateViewport then places the view for the new height.
   */
  public final void sizeChanged(int w, int h)
  {
    super.sizeChanged(w, h);
    this.visibleRows = (h - SCROLLBAR_HEIGHT) / cellHeight;
    this.visibleColumns = (w - ((visibleRows >= bufferRows) ? 0
            : SCROLLBAR_BAR_WIDTH))
            / cellWidth;
    this.gridPixelHeight = this.visibleRows * cellHeight;
    this.gridPixelWidth = this.visibleColumns * cellWidth;
    this.itemWidth = w;
    this.sizeHeight = h;
    this.itemHeight = this.gridPixelHeight + SCROLLBAR_HEIGHT;
    updateViewport();
  }
}
