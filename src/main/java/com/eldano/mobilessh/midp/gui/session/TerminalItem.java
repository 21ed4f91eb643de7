/*
 * Renders a text terminal as an MIDP form item, keeping character and attribute grids as a ring of
 * physical rows: ringStart marks the top screen row, and the rows past the screen bottom hold
 * scrollback. Emulator calls such as putChar, lineFeed and the clear and scroll methods edit the
 * grids, move the cursor and OR bits into dirtyFlags. scheduleRepaint merges those changes into
 * one delayed RepaintTask thread. paint then snapshots the cursor, applies pending view scrolls,
 * redraws the visible window into a back buffer and copies it to the screen. Glyphs come from PNG
 * font strips whose palette is rewritten per color before decoding, and arrow traversal and key
 * events go to the KeyMap host.
 */
package com.eldano.mobilessh.midp.gui.session;

import com.eldano.lcdui.KeyMap;
import com.eldano.mobilessh.midp.MobileSSHApp;
import com.eldano.util.DebugLog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class TerminalItem extends CustomItem implements Runnable{

  /**
   * Receives key events from traverse, keyPressed and keyRepeated; it must be set before the item
   * gets key input, since those calls dereference it.
   */
  public KeyMap host;
  private int reservedHeight = 0;
  private boolean traverseActive = false;
  /**
   * Static and shared by every instance: the constructor writes the chosen background into entry 1
   * and the foreground into entry 0, and drawCell and loadGlyphs both index this table.
   */
  private static final int[] palette =
      {0xFFFFFF, 0x000000, 0xFF0000, 0x00FFFF, 0xFFFF00, 0x8080FF,
      0xFF00FF, 0x00FF00};
  /**
   * View row and column scroll requested since the last paint; the scroll*By methods accumulate
   * into these and paint applies and resets them.
   */
  private int pendingRowScroll = 0;
  private int pendingColScroll = 0;
  /**
   * Read once at class load from the app's Display, so MobileSSHApp.instance must exist before
   * this class is first used.
   */
  public static final boolean colorDevice = MobileSSHApp.instance.
      getDisplay().isColor();
  /**
   * Matches the number of glyph strips loadGlyphs builds: eight, one per palette entry, on color
   * devices and two otherwise.
   */
  public static final int colorDepth = colorDevice
      ? 8
      : 2;

  /**
   * Back buffer size in pixels, used by the constructor and the preferred-size methods; both start
   * at -1 and must hold positive values before an item is constructed, as Image.createImage
   * rejects non-positive sizes.
   */
  public static int bufferHeight = -1;
  public static int bufferWidth = -1;

  /**
   * Starts at DIRTY_VIEWPORT so the first paint draws the grid rather than copying an empty
   * buffer.
   */
  public int dirtyFlags = 1;
  /**
   * One flag per physical row, set by markRowDirty and cleared by drawScreen for each row it
   * draws.
   */
  public boolean[] rowDirty;

  private int fallbackColor = 255;
  /**
   * Off-screen image that drawScreen renders into; paint copies it to the real Graphics even when
   * nothing is dirty.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Font strips indexed by palette entry, each holding every glyph side by side in one ink color;
   * loadGlyphs replaces the array.
   */
  private Image[] glyphImages = new Image[8];
  private int viewPixelWidth = 0;
  private int viewPixelHeight = 0;

  /**
   * Indexed by physical ring row, then column; scrolling swaps whole row arrays by reference, so a
   * row array can move to another index.
   */
  public byte[][] cells;
  /**
   * Per-cell attribute word: ATTR_* bits in the low byte, one color index in bits 8-10 and
   * another, relative to colorOffset, in bits 11-13.
   */
  public int[][] cellAttrs;
  public boolean autoWrap = true;
  private int cellWidth = 0;
  private int cellHeight = 0;
  /**
   * 0 picks the narrow 3x5 font in 4x6 cells and 1 the wide 5x7 font in 5x7 cells; loadGlyphs sets
   * no metrics for other values.
   */
  private int fontSet = 1;
  /**
   * Cursor as a column and a physical ring row, not a screen row; with autoWrap on, cursorCol can
   * equal columns after the last cell of a line is written.
   */
  public int cursorCol = 0;
  public int cursorRow = 0;
  /**
   * Top-left cell of the visible window, as a physical ring row and a column offset; paint updates
   * both from the pending values.
   */
  private int viewCol = 0;
  private int viewRow = 0;
  public int columns = 0;
  /**
   * rowCount screen rows plus scrollbackRows history rows, the length of the ring.
   */
  public int totalRows = 0;
  public int rowCount = 0;
  private int scrollbackRows = 0;
  /**
   * Whole cells that fit in the item, computed by sizeChanged; they can be fewer or more than the
   * terminal size.
   */
  public int visibleCols = 0;
  public int visibleRows = 0;
  /**
   * Physical row shown at the top of the screen; it starts at -1 so the first resize resets it to
   * 0.
   */
  private int ringStart = -1;
  private int pixelWidth;
  private int pixelBottom;
  /**
   * Physical bottom row of the scroll region; scrollScreen(false) runs when the cursor reaches it.
   */
  private int lastRowIndex = 0;
  /**
   * Physical top row of the scroll region; when it equals ringStart, scrolling pushes the top line
   * into scrollback.
   */
  private int markRow = 0;
  private int glyphWidth = 0;
  private int glyphHeight = 0;
  private int colorOffset = 0;
  /**
   * View top computed by updateScrollTarget for the next paint, or -1 when paint should apply
   * pendingRowScroll instead.
   */
  private int pendingRow = -1;
  /**
   * Time of the last finished paint, used by scheduleRepaint to shorten its wait; it stays 0 until
   * the first paint.
   */
  private long lastPaintTime = 0;
  /**
   * Copies of ringStart and the cursor taken at the start of each paint, so the view target,
   * cursor and scrollbar all work from one position.
   */
  private int snapshotRingStart;
  private int snapshotCol;
  private int snapshotRow;
  /**
   * Cell where drawCursor last drew the cursor, -1 until then; resize resets both.
   */
  private int lastCol = -1;
  private int lastRow = -1;
  /**
   * Minimum spacing in milliseconds that requestRepaint aims for between paints.
   */
  public static long repaintDelay = 555;
  /**
   * True from scheduling a RepaintTask until that task runs, so further requests only add flags.
   */
  private boolean repaintQueued = false;
  /**
   * When set, traversal into this item moves focus to nextItem instead of activating arrow
   * handling.
   */
  public Item nextItem = null;

  static {
    try {
      Image.createImage("img/lock.png");
    } catch (Exception ex) {
    }

    byte[][] glyphCoords =
    { {0, 50, 50, 50, 50, 50, 50, 0},
                                {0, 50, 50, 50,
                                50, 50, 50, 100},
                                {50, 100, 50, 50,
                                50, 50, 100, 50},
                                {50, 0, 50, 50, 50,
                                50, 100, 50},
                                {0, 50, 100, 50,
                                50, 0, 50, 100},
                                {0, 0, 100, 0}, {0, 30, 100, 30},
                                {0, 50, 100, 50}, {0, 70, 100, 70},
                                {0, 100, 100, 100},
                                {50, 0, 50, 100,
                                50, 50, 100, 50},
                                {50, 0, 50, 100, 0, 50, 50, 50},
                                {0, 50, 100, 50, 50, 0, 50, 50},
                                {0, 50, 100, 50,
                                50, 50, 50, 100}, {50, 0, 50, 100},
                                {18, 30, 80, 0, 18, 30, 80, 60, 18, 80, 80, 80},
                                {80, 30, 18, 0, 80, 30, 18, 60, 80, 80, 18, 80},
                                {20, 30, 80, 30, 40, 30, 40, 80, 70, 30, 70, 80},
                                {15, 30, 85, 30, 15, 60, 85, 60, 30, 100, 70, 0}};

  }

  static byte[] wideFontPng = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 4, 91, 0, 0, 0, 7, 1, 3, 0,
      0, 0, -19, 109, -48, -44, 0, 0, 0, 6, 80, 76, 84, 69, 0, 0, 0, -1, -1, -1, -91, -39, -97, -35, 0, 0, 0,
      2, 116, 82, 78, 83, -1, 0, -27, -73, 48, 74, 0, 0, 3, 52, 73, 68, 65, 84, 120, -100, 125, -109, 65, 104,
      19, 89, 24, -57, 115, 16, -68, 84, -49, -59, 45, 122, -106, -43, 67, 15, 42, -84, -114, 17, -44, 122,
      16, 81, -10, -96, -53, -124, 106, -80, -53, 10, -114, 38, 74, 76, 7, -103, -90, -17, 34, 84, -80, -74,
      11, -62, -30, 33, -75, -32, -94, -48, -42, 81, 68, -102, 16, -122, -23, -96, -111, -28, 32, 77, -76, 46,
      -119, -90, -103, 55, 1, -79, 3, 29, -101, 71, 44, -55, -77, -103, -52, -5, -10, 77, 122, -48, -109, 31,
      -68, -9, 125, -68, -57, -52, -9, 123, -33, -1, -5, 2, -52, 81, 11, 10, 118, 12, 96, 19, -74, -112, -65,
      -98, 4, 54, -78, 94, -56, -9, -25, -6, 35, -19, 114, -26, 125, 95, -2, -2, 124, 33, -10, -17, 1, 27, 25,
      22, 99, 104, -76, -75, 1, -36, 60, 127, -45, 9, 96, 74, -93, -63, -37, 0, -71, -125, 85, 123, 30, 0, 51,
      106, -56, 95, -30, -125, -81, -28, 47, 82, 34, -9, 92, -91, -65, 61, 107, 44, -16, -1, 42, -11, -90, 7,
      110, 29, 18, -60, 81, 93, 29, 33, 67, -10, -90, 97, 25, 1, 40, 64, -127, 112, -17, 17, 100, 69, -63,
      -82, 5, -40, 106, -49, -116, 102, -56, 11, -32, -3, 89, -7, -120, 61, 73, -50, -28, -9, -90, 42, 37, 76,
      34, -19, -12, -33, -117, 82, 40, -111, -102, 85, 21, -91, 101, 84, 79, -36, -1, -36, -40, -59, -52, 91,
      -79, 62, 41, -55, -49, -114, 38, 90, -48, -71, 92, -87, 55, 111, 56, 48, -41, -100, 84, -30, 89, -104,
      58, -21, 90, -82, -27, -76, 23, 53, 11, 52, 104, -99, 39, 77, -10, -60, 92, -47, -79, 110, 74, 98, 86,
      48, 37, -83, -108, 62, 79, -59, 114, 3, 59, 33, 108, 84, -7, -13, 53, 31, 38, -36, -123, -63, -83, -19,
      -53, 28, 6, 66, -1, -128, 113, -92, 103, -52, 61, 75, -25, 95, 43, 73, 68, 97, -7, -8, 64, 43, -73, 123,
      123, 91, -98, 57, -11, -53, 9, 61, 53, -117, 105, -94, 105, -71, -95, -31, -1, -42, 34, 45, 97, 70,
      -107, 46, 9, -87, 89, 83, 78, 52, 47, 84, -120, 80, 71, -65, -105, 122, -17, -71, -40, -2, 58, -121,
      -16, 42, -99, 86, 48, -24, -113, 26, -29, 67, 64, 46, 2, 4, -117, -105, 1, -24, -128, -1, -10, 89, -65,
      -104, -32, -16, -59, -10, -16, -83, 8, 119, -122, 122, -13, -31, 113, -103, 87, 102, -85, 15, 99, -70,
      103, 78, -121, 3, -64, -74, -83, 77, 27, -78, 14, 116, 127, -3, 109, 83, -117, -48, 76, -2, -32, 49,
      -79, -124, -41, 34, -107, 116, -26, -82, 114, -50, 76, -57, -97, -110, 81, 10, 28, 102, -111, -61, -24,
      28, 38, -54, -49, 112, 61, -79, 110, 84, 86, 62, 48, 99, -97, 100, -35, -127, -114, 66, -33, 80, -85,
      -76, 84, -114, -85, -14, -32, -35, -76, 78, 52, 50, 124, 101, -27, 99, -22, -79, 36, 86, 42, -103, 66,
      44, -7, 112, -93, 16, -45, -56, -51, -99, 84, 39, -85, -86, 36, -106, -116, 45, 115, 98, -39, 85, 7, 14,
      -123, 119, 125, 11, 118, 122, 2, -104, 14, 90, -31, 0, 99, 11, 75, -56, -112, 12, -120, 78, 100, -123,
      -126, 50, 5, -93, 35, -96, -116, -11, -25, 26, -111, -107, 119, -103, -9, 35, -53, 66, 49, 62, -4, 9,
      -55, -75, -114, 47, 83, -92, 101, -50, -68, -24, -117, 30, -50, -57, -97, 102, 19, 20, -86, 81, -127, 4,
      -49, 1, -36, -125, 73, -101, 58, -76, -125, -110, -113, 27, -29, -46, -114, -121, -79, -92, -83, -111,
      -21, -65, -118, -91, 116, 67, 18, -51, -36, 60, -49, -2, 108, -97, 42, 105, 36, 126, 85, 18, -53, 127,
      -87, -46, 96, 17, -7, -107, 113, -57, -111, 14, 8, 94, 122, -60, -75, -94, 103, 66, -75, 0, -64, -58,
      28, 24, 8, 126, 48, 119, -14, 123, -68, 121, -63, -75, -37, 108, 92, -33, 35, -44, 13, 57, 12, 91, -6,
      64, -116, 107, -64, 27, -60, -105, -64, 5, -24, -27, -119, -121, -2, 0, -39, -81, 12, 58, 25, -38, 95,
      4, 14, -125, -29, 28, 38, -5, -94, 11, -24, -61, 52, 10, -79, 41, 11, -15, -98, -127, 26, 31, 3, -98,
      -127, 109, 35, 110, 117, -56, 29, -13, 97, 60, 27, 48, -4, -36, -126, 118, -41, -83, 3, -7, 14, -93, -5,
      -79, 87, 71, -100, 60, -33, -123, -31, -96, -104, 34, 112, -38, -116, -9, 12, -25, -69, 98, -13, -47,
      75, -38, -62, 4, 87, 40, 9, 55, 125, -103, 80, -124, 118, 63, 115, 31, 116, -89, 9, 54, 97, -64, -81,
      12, -113, 107, -1, 3, -112, -29, -39, 46, 81, -14, 102, 119, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
      -126};

  static byte[] narrowFontPng = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 1, -122, 0, 0, 0, 5, 1, 3,
      0, 0, 0, 123, 29, -39, 100, 0, 0, 0, 6, 80, 76, 84, 69, 0, 0, 0, -1, -1, -1, -91, -39, -97, -35, 0, 0,
      0, 2, 116, 82, 78, 83, -1, 0, -27, -73, 48, 74, 0, 0, 1, 5, 73, 68, 65, 84, 120, -100, 1, -6, 0, 5, -1,
      0, -11, 40, -19, -51, 127, -1, 20, 4, 0, 3, -3, -40, -96, -126, 4, 66, 38, -112, 20, 0, -110, 72, 14,
      47, 125, -3, -25, 119, 59, -1, -1, -5, -1, -1, -54, 99, -9, -12, 0, 22, -125, 127, -76, 127, -3, -73,
      -36, -2, -100, 0, -11, 3, -107, -74, -33, -2, 87, 100, -34, 74, -38, 46, 73, 52, -37, 87, 38, 2, 73, 58,
      -110, 75, 55, -105, -95, -52, 28, 127, -70, 13, 1, 64, -110, 72, 91, 73, 95, -38, -110, 72, 43, 127,
      -73, -113, -3, -73, -37, 120, 124, 0, -9, -87, 111, -76, 14, 61, 84, 64, 6, 3, -9, -11, 0, -76, 72, 23,
      22, -126, 8, -118, -112, -74, -69, -65, -16, -72, 10, 55, 42, 18, 72, -102, -110, -93, 63, -70, -93,
      -124, -110, 86, -86, 76, -125, -15, -4, 32, 87, -123, 52, 0, -1, -126, -41, -74, -37, -21, 85, -19,
      -106, 90, -38, 47, 105, 52, -38, 85, 38, -126, 113, 106, -112, 85, -67, -65, -23, 52, -36, 85, 26, -110,
      49, -22, -112, 90, -37, 121, 95, -38, -110, 92, 43, -19, -9, -2, 61, -66, -37, 80, -68, 0, -9, -85, -89,
      -51, 119, -17, 20, 12, 6, 3, -67, -35, -120, -126, 24, 66, -96, -112, 121, 10, 42, 84, 14, 56, -32, 65,
      24, 86, -86, -107, 121, -100, 42, 64, 74, 123, -9, -12, 0, 31, -125, -19, -9, -1, -59, -66, -48, 19, 28,
      -52, -105, 123, -2, -101, -36, -100, 32, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};


  public TerminalItem(int cols, int rows, int scrollback, int background,
               int foreground, boolean autoWrap, int fontSet) {
    super(null);
    DebugLog.log(this.getInteractionModes());
    this.autoWrap = autoWrap;
    this.fontSet = fontSet;
    // Writes into the shared static palette, so every existing item draws with these colors from
    // now on.
    palette[1] = background;
    palette[0] = foreground;
    this.fallbackColor = colorDevice ? fallbackColor : foreground;
    // Glyphs load first because they set cellWidth and cellHeight, which the view pixel sizes
    // below depend on.
    this.loadGlyphs(foreground, background);
    // ringStart is still -1 here, so resize resets it to 0 and the view starts at the top screen
    // row.
    this.resizeWithScrollback(cols, rows, scrollback);
    this.viewCol = 0;
    this.viewRow = this.ringStart;
    this.viewPixelWidth = this.visibleCols * this.cellWidth;
    this.viewPixelHeight = this.visibleRows * this.cellHeight;
    // Sized from the static buffer fields, not from the terminal size; paint and drawScreen draw
    // into it through backGraphics.
    this.backBuffer = Image.createImage(bufferWidth, bufferHeight);
    this.backGraphics = this.backBuffer.getGraphics();
  }

  private void loadGlyphs(int fg, int bg) {
    // Color devices get one strip per palette entry, each patched with that entry as its first
    // palette color, so drawCell picks an ink color by indexing glyphImages with a palette index.
    if (colorDevice) {
      byte[] data = null;
      if (this.fontSet == 0) {
        data = narrowFontPng;
      }
      else if (this.fontSet == 1) {
        data = wideFontPng;
      }
      if (this.fontSet == 0 || this.fontSet == 1) {
        this.glyphImages = new Image[palette.length];
        for (int idx = 0; idx < this.glyphImages.length; idx++) {
          // patchPalette edits the shared byte array in place, so each createImage must run right
          // after its own patch to decode the intended color.
          patchPalette(data, palette[idx], 6697780);
          this.glyphImages[idx] = Image.createImage(data, 0, data.length);
        }
      }
    }
    else {
      // Mono devices get two strips: index 0 inked with the foreground and index 1 with the
      // background, matching the only two indexes drawCell uses on such devices.
      this.glyphImages = new Image[2];
      if (this.fontSet == 0) {
        patchPalette(narrowFontPng, fg, 6697780);
        this.glyphImages[0] = Image.createImage(narrowFontPng, 0,
                                                narrowFontPng.length);
        patchPalette(narrowFontPng, bg, 6697780);
        this.glyphImages[1] = Image.createImage(narrowFontPng, 0,
                                                narrowFontPng.length);
      }
      else if (this.fontSet == 1) {
        patchPalette(wideFontPng, fg, 6697780);
        this.glyphImages[0] = Image.createImage(wideFontPng, 0,
                                                wideFontPng.length);
        patchPalette(wideFontPng, bg, 6697780);
        this.glyphImages[1] = Image.createImage(wideFontPng, 0,
                                                wideFontPng.length);
      }
    }
    // Narrow glyphs leave one pixel of spacing at the right and bottom of each cell; wide glyphs
    // fill their cell.
    if (this.fontSet == 0) {
      this.glyphWidth = 3;
      this.glyphHeight = 5;
      this.cellWidth = 4;
      this.cellHeight = 6;
    }
    else if (this.fontSet == 1) {
      this.glyphWidth = 5;
      this.glyphHeight = 7;
      this.cellWidth = 5;
      this.cellHeight = 7;
    }
  }

  public void resizeWithScrollback(int cols, int rows, int scrollback) {
    this.scrollbackRows = scrollback;
    this.resize(cols, rows);
  }

  public void resize(int columns, int rowCount) {
    this.columns = columns;
    this.rowCount = rowCount;
    this.totalRows = this.rowCount + this.scrollbackRows;
    // Fresh arrays discard all previous text and attributes.
    this.cells = new byte[this.totalRows][this.columns];
    this.cellAttrs = new int[this.totalRows][this.columns];
    this.rowDirty = new boolean[this.totalRows];
    // Keeps a valid ringStart across resizes and turns the initial -1 into 0.
    if (this.ringStart < 0 || this.ringStart >= this.totalRows) {
      this.ringStart = 0;
    }
    // Resets the scroll region to the full screen, with its bottom on the last screen row and its
    // top at ringStart; for example, ringStart 0 and rowCount 24 give lastRowIndex 23.
    this.lastRowIndex = (this.ringStart + this.rowCount - 1) % this.totalRows;
    this.markRow = this.ringStart;
    this.setCursor(0, this.ringStart);
    this.viewRow = 0;
    this.viewCol = 0;
    this.lastCol = -1;
    this.lastRow = -1;
    this.dirtyFlags = this.dirtyFlags | TerminalItem.DIRTY_VIEWPORT | TerminalItem.DIRTY_CURSOR;
  }

  public int packColor(int colorValue) {
    // Stores a color relative to colorOffset: with colorOffset 1, color 0 becomes (0-1+8)%8 = 7,
    // stored as 7<<11, and unpackColor gives back (1+7)%8 = 0. It is valid for colorValue from
    // colorOffset-8 upward.
    int result = (colorValue - this.colorOffset + 8) % 8;
    return result << 11;
  }

  public int unpackColor(int encoded) {
    // Only bits 11-13 are read, so the other bits in the attribute word do not affect the result.
    int idx = encoded >> 11 & 7;
    int result = (this.colorOffset + idx) % 8;
    return result;
  }

  /**
   * Changing the offset shifts the decoded color of every cell already stored, since drawCell adds
   * it when reading bits 11-13.
   */
  public void setColorOffset(int value) {
    this.colorOffset = value;
  }

  public void moveCursorLeft(int dx) {
    this.setCursor(Math.max(0, this.cursorCol - dx), this.cursorRow);
  }

  public void moveCursorRight(int dx) {
    this.setCursor(Math.min(this.cursorCol + dx, this.columns - 1),
                   this.cursorRow);
  }

  public void moveCursorUp(int dy) {
    // Compares dy with the ring distance from the cursor up to the top screen row; for example,
    // totalRows 5, ringStart 4 and cursorRow 1 give (1-4+5)%5 = 2, so dy 3 stops at row 4.
    if (dy > (this.cursorRow - this.ringStart + this.totalRows) %
        this.totalRows) {
      this.setCursor(this.cursorCol, this.ringStart);
    }
    else {
      this.setCursor(this.cursorCol,
                     (this.cursorRow - dy + this.totalRows) % this.totalRows);
    }
  }

  public void moveCursorDown(int dy) {
    // Compares dy with the ring distance down to the bottom screen row at
    // (ringStart+rowCount-1)%totalRows; a larger dy stops there instead of moving into scrollback
    // rows.
    if (dy > ( (this.ringStart - 1 + this.rowCount) % this.totalRows -
              this.cursorRow + this.totalRows) % this.totalRows) {
      this.setCursor(this.cursorCol,
                     (this.ringStart - 1 + this.rowCount) % this.totalRows);
    }
    else {
      this.setCursor(this.cursorCol,
                     (this.cursorRow + dy) % this.totalRows);
    }
  }

  public void placeCursor(int col, int row) {
    // Takes screen coordinates: the column wraps for values down to -columns, and the row wraps by
    // rowCount before it is mapped into the ring. For example, rowCount 24, ringStart 10 and row
    // 25 give physical row 11.
    this.setCursor( (col + this.columns) % this.columns,
                   (this.ringStart + row % this.rowCount) % this.totalRows);
  }

  public void moveToRow(int row) {
    this.placeCursor(this.cursorCol, row);
  }

  private void updateScrollTarget() {
    // Counts the screen rows needed to show the cursor from the top screen row, so a cursor on the
    // top row gives 1.
    int targetRows = (this.cursorRow - this.snapshotRingStart + this.totalRows) %
        this.totalRows + 1;
    // If the cursor fits, the view is pinned so the screen sits at the bottom of the window. With
    // 27 visible rows and 24 screen rows, the view starts 3 rows up in scrollback when that much
    // history exists.
    if (targetRows <= this.visibleRows) {
      if (this.rowCount < this.visibleRows) {
        int newlineCount = this.visibleRows - this.rowCount;
        if (newlineCount <= this.scrollbackRows) {
          this.pendingRow = (this.snapshotRingStart - newlineCount +
                             this.totalRows) % this.totalRows;
        }
        else {
          // (snapshotRingStart+rowCount) is the row just after the screen bottom, which is the
          // oldest scrollback row; the view starts there when scrollback is too short.
          this.pendingRow = (this.snapshotRingStart + this.rowCount) %
              this.totalRows;
        }
      }
      else {
        this.pendingRow = this.ringStart;
      }
    }
    else {
      // When the cursor is below the window, the view scrolls so the cursor row becomes the last
      // visible row; for example, visibleRows 20 and snapshotRow 30 without wrap give view top 11.
      this.pendingRow = (this.snapshotRow - this.visibleRows + 1 +
                         this.totalRows) % this.totalRows;
    }
    this.dirtyFlags |= 0x40 | TerminalItem.DIRTY_SCROLLBAR;
  }

  protected synchronized void paint(Graphics graphics, int width, int height) {
    System.out.println("Paint");
    try {
      // Snapshots are taken first so updateScrollTarget, drawCursor and the scrollbar share one
      // position even if the fields change during the draw.
      this.snapshotRingStart = this.ringStart;
      this.snapshotCol = this.cursorCol;
      this.snapshotRow = this.cursorRow;
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      // When nothing changed, only the previous back buffer is shown.
      if (this.dirtyFlags == TerminalItem.DIRTY_CLEAN) {
        graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        return;
      }
      // A cursor or text change retargets the view so the cursor stays visible; the target then
      // overrides any pending manual scroll.
      if ( (this.dirtyFlags & TerminalItem.DIRTY_CURSOR) ==
          TerminalItem.DIRTY_CURSOR) {
        this.updateScrollTarget();
      }
      // A pending target wins over accumulated scroll, and +totalRows keeps the modulo
      // non-negative after an upward scroll; for example, viewRow 2, pendingRowScroll -5 and
      // totalRows 100 give 97.
      this.viewRow = ( (this.pendingRow != -1 ? this.pendingRow :
                        this.viewRow + this.pendingRowScroll) +
                      this.totalRows) % this.totalRows;
      this.pendingRow = -1;
      this.pendingRowScroll = 0;
      this.viewCol = (this.viewCol + this.pendingColScroll + this.columns) %
          this.columns;
      this.pendingColScroll = 0;
      // Cleared before drawing, so a write that lands during the draw leaves the item dirty for
      // the next paint.
      this.dirtyFlags = TerminalItem.DIRTY_CLEAN;
      this.drawScreen(this.backGraphics, width, height);
      graphics.drawImage(this.backBuffer, 0, 0, 0);
    }
    catch (Exception ex) {
      DebugLog.log("Paint Exception:" + ex.toString());
      System.out.println("Exception:" + ex.toString());
    }
    finally {
      // notify wakes one thread waiting on this item's monitor. It runs even when painting failed,
      // and lastPaintTime feeds the delay in scheduleRepaint.
      this.notify();
      this.lastPaintTime = System.currentTimeMillis();
    }
  }

  private void drawCursor(Graphics graphics) {
    // Skips drawing when the snapshot cursor lies outside the grid, for example when cursorCol
    // equals columns after a character filled the last column.
    if (this.snapshotCol < 0 || this.snapshotCol >= this.columns ||
        this.snapshotRow < 0 || this.snapshotRow >= this.totalRows) {
      return;
    }
    // Redraws the previously cursored cell from the grids with its plain attributes, removing its
    // cursor look.
    if (this.lastCol >= 0 && this.lastRow >= 0) {
      // Pixel y is the ring distance from viewRow times cellHeight; for example, viewRow 98, row 1
      // and totalRows 100 give 3 rows down, which is 21 px with 7-pixel cells.
      int curY = (this.lastRow - this.viewRow + this.totalRows) %
          this.totalRows * this.cellHeight;
      int curX = (this.lastCol - this.viewCol) * this.cellWidth;
      this.drawCell(graphics, this.cells[this.lastRow][this.lastCol],
                    curX, curY, this.cellAttrs[this.lastRow][this.lastCol]);
    }
    int cursorY = (this.snapshotRow - this.viewRow + this.totalRows) %
        this.totalRows * this.cellHeight;
    int cursorX = (this.snapshotCol - this.viewCol) * this.cellWidth;
    // ATTR_CURSOR makes drawCell swap the cell's colors and leave off its underline.
    this.drawCell(graphics, this.cells[this.snapshotRow][this.snapshotCol],
                  cursorX, cursorY,
                  this.cellAttrs[this.snapshotRow][this.snapshotCol] |
                  TerminalItem.ATTR_CURSOR);
    this.lastCol = this.snapshotCol;
    this.lastRow = this.snapshotRow;
  }

  private void drawScreen(Graphics graphics, int width, int height) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, graphics.getClipWidth(),
                      graphics.getClipHeight());
    // Clamped so a window larger than the ring or the line width does not index past the grids.
    int visibleRows = Math.min(this.visibleRows, this.totalRows);
    int visibleCols = Math.min(this.visibleCols, this.columns);
    int curY = 0;
    for (int visibleRow = 0; visibleRow < visibleRows; visibleRow++) {
      // Walks the ring from viewRow, so a view that crosses the end of the array continues at row
      // 0.
      int row = (this.viewRow + visibleRow) % this.totalRows;
      this.rowDirty[row] = false;
      int curX = 0;
      for (int col = 0; col < visibleCols; col++) {
        // Reads columns viewCol through viewCol+visibleCols-1, which stays in range while
        // scrollRightBy keeps viewCol at most columns-visibleCols.
        int totalCol = this.viewCol + col;
        this.drawCell(graphics, this.cells[row][totalCol], curX, curY,
                      this.cellAttrs[row][totalCol]);
        curX += this.cellWidth;
      }
      curY += this.cellHeight;
    }
    // The cursor and scrollbars are drawn last so they overwrite the cells beneath them.
    this.drawCursor(graphics);
    this.drawVScrollbar(graphics, width);
    this.drawHScrollbar(graphics, height);
  }

  private void drawVScrollbar(Graphics graphics, int pixelWidth) {
    graphics.setColor(0xffffff);
    graphics.fillRect(pixelWidth - TerminalItem.SCROLLBAR_WIDTH, 0, pixelWidth,
                      this.viewPixelHeight);
    graphics.setColor(0);
    // A thumb is drawn only when the ring has more rows than the window. Its top is viewRow's
    // distance from the oldest ring row scaled to the track; for example, totalRows 100,
    // visibleRows 20, viewPixelHeight 140 and distance 50 give y 70 and height 29.
    if (this.totalRows > this.visibleRows) {
      graphics.setColor(MobileSSHApp.instance.getDisplay().getColor(
          Display.COLOR_HIGHLIGHTED_BACKGROUND));
      graphics.fillRect(pixelWidth -
                        TerminalItem.SCROLLBAR_WIDTH,
                        ( (this.viewRow -
                        (this.snapshotRingStart + this.rowCount) % this.totalRows +
                        this.totalRows) % this.totalRows) *
                        this.viewPixelHeight / this.totalRows,
                        pixelWidth,
                        (this.visibleRows * this.viewPixelHeight /
                         this.totalRows) + 1);
      graphics.setColor(0);
      graphics.drawRect(pixelWidth -
                        TerminalItem.SCROLLBAR_WIDTH,
                        ( (this.viewRow -
                        (this.snapshotRingStart + this.rowCount) % this.totalRows +
                        this.totalRows) % this.totalRows) *
                        this.viewPixelHeight / this.totalRows,
                        pixelWidth - 1,
                        (this.visibleRows * this.viewPixelHeight /
                         this.totalRows) + 1);
    }
  }

  private void drawHScrollbar(Graphics graphics, int pixelBottom) {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, pixelBottom - TerminalItem.SCROLLBAR_WIDTH,
                      this.pixelWidth, pixelBottom);
    graphics.setColor(0);
    // Thumb position and width scale the view to the track; for example, columns 80, visibleCols
    // 40, viewPixelWidth 200 and viewCol 40 give x 100 and width 101.
    if (this.columns > this.visibleCols) {
      graphics.setColor(MobileSSHApp.instance.getDisplay().getColor(
          Display.COLOR_HIGHLIGHTED_BACKGROUND));
      graphics.fillRect(this.viewCol * this.viewPixelWidth / this.columns,
                        pixelBottom - TerminalItem.SCROLLBAR_WIDTH,
                        this.visibleCols * this.viewPixelWidth / this.columns +
                        1,
                        pixelBottom - 1);
      graphics.setColor(0);
      graphics.drawRect(this.viewCol * this.viewPixelWidth / this.columns,
                        pixelBottom - TerminalItem.SCROLLBAR_WIDTH,
                        this.visibleCols * this.viewPixelWidth / this.columns +
                        1,
                        pixelBottom - 1);
    }
    else {
      // When no horizontal scroll is possible, a single line marks the bottom edge, drawn at the
      // pixelBottom field set in sizeChanged rather than at the parameter.
      graphics.drawLine(0, this.pixelBottom - 1, this.pixelWidth,
                        this.pixelBottom - 1);
    }
  }

  private void drawCell(Graphics graphics, byte ch, int pixelX,
                        int pixelY, int attrs) {
    // Converts the signed byte to an unsigned code 0-255.
    int c = ch & 0xff;
    int glyph;
    Image img;
    boolean isCursor = (attrs & TerminalItem.ATTR_CURSOR) ==
        TerminalItem.ATTR_CURSOR;
    // Code 1 is drawn as a solid block: it counts as hidden, ATTR_INVERT does not apply to it, and
    // the method returns right after the fill.
    boolean symbol = c == 1;
    boolean reverse = !symbol &&
        (attrs & TerminalItem.ATTR_INVERT) == TerminalItem.ATTR_INVERT;
    boolean underline = (attrs & TerminalItem.ATTR_UNDERLINE) ==
        TerminalItem.ATTR_UNDERLINE;
    boolean alternate = (attrs & TerminalItem.ATTR_ALT_CHARSET) ==
        TerminalItem.ATTR_ALT_CHARSET;
    boolean hide = (attrs & TerminalItem.ATTR_HIDDEN) ==
        TerminalItem.ATTR_HIDDEN;
    // Despite the names, palette[fgColorIndex] fills the cell and palette[bgColorIndex] inks the
    // glyph and underline unless the pair is swapped below. With bits 8-10 at 0 the fill index is
    // 1, which the constructor set to the background.
    int fgColorIndex = (1 + (attrs >> 8 & 7)) % 8;
    int bgColorIndex = (this.colorOffset + (attrs >> 11 & 7)) % 8;
    // Mono devices know two colors: the default fill index 1 draws foreground ink on the
    // background, and any other fill index is shown inverted, with fill 0 and ink 1.
    if (!colorDevice) {
      if (fgColorIndex == 1) {
        bgColorIndex = 0;
      }
      else {
        fgColorIndex = 0;
        bgColorIndex = 1;
      }
    }
    else if (isCursor) {
      // On color devices the cursor ignores the cell colors and uses fill 1 with ink colorOffset,
      // and the reverse toggle below swaps them. With colorOffset 0 the cursor is a
      // foreground-filled block with background-colored ink.
      fgColorIndex = 1;
      bgColorIndex = this.colorOffset;
    }
    if (c == 1) {
      hide = true;
    }
    if (isCursor) {
      reverse = !reverse;
    }
    int fgColor;
    int bgColor;
    // Hidden reversed cells keep their normal colors unless the cursor is on them.
    if ( (reverse && !hide) || (reverse && hide && isCursor)) {
      fgColor = TerminalItem.palette[bgColorIndex];
      bgColor = TerminalItem.palette[fgColorIndex];
    }
    else {
      fgColor = TerminalItem.palette[fgColorIndex];
      bgColor = TerminalItem.palette[bgColorIndex];
    }
    graphics.setColor(fgColor);
    graphics.fillRect(pixelX, pixelY, this.cellWidth, this.cellHeight);
    if (symbol) {
      return;
    }
    // Only printable ASCII 32-126 and codes 160-255 draw a glyph; codes 0, 2-31 and 127-159 leave
    // just the filled cell.
    if (c != 0 && !hide && ( (c >= 32 && c <= 126) || (c >= 160 && c <= 255))) {
      if (this.fontSet == 0) {
        // In the narrow strip, ASCII maps to c-32 and the alternate set for 95-126 maps to glyphs
        // 98-129. Codes 160-255 fold onto ASCII glyph positions; for example, 233 falls in 232-235
        // and reuses glyph 69, the glyph ASCII 101 uses.
        if (alternate && c >= 95 && c <= 126) {
          glyph = 98 + c - 95;
        }
        else if (c > 31 && c <= 126) {
          glyph = c - 32;
        }
        else if (c <= 159 || c > 255) {
          glyph = 0;
        }
        else if (c <= 191) {
          glyph = 16;
        }
        else if (c <= 196) {
          glyph = 33;
        }
        else if (c <= 199) {
          glyph = 35;
        }
        else if (c <= 203) {
          glyph = 37;
        }
        else if (c <= 207) {
          glyph = 41;
        }
        else if (c <= 208) {
          glyph = 36;
        }
        else if (c <= 209) {
          glyph = 46;
        }
        else if (c <= 214) {
          glyph = 47;
        }
        else if (c <= 215) {
          glyph = 96;
        }
        else if (c <= 216) {
          glyph = 47;
        }
        else if (c <= 220) {
          glyph = 53;
        }
        else if (c <= 221) {
          glyph = 57;
        }
        else if (c <= 222) {
          glyph = 95;
        }
        else if (c <= 223) {
          glyph = 34;
        }
        else if (c <= 230) {
          glyph = 65;
        }
        else if (c <= 231) {
          glyph = 67;
        }
        else if (c <= 235) {
          glyph = 69;
        }
        else if (c <= 239) {
          glyph = 73;
        }
        else if (c <= 240) {
          glyph = 68;
        }
        else if (c <= 241) {
          glyph = 78;
        }
        else if (c <= 246) {
          glyph = 79;
        }
        else if (c <= 247) {
          glyph = 97;
        }
        else if (c <= 248) {
          glyph = 79;
        }
        else if (c <= 252) {
          glyph = 85;
        }
        else if (c <= 253) {
          glyph = 89;
        }
        else if (c <= 254) {
          glyph = 95;
        }
        else {
          glyph = 89;
        }
      }
      else {
        // The wide strip holds ASCII at 0-94, codes 160-255 at 95-190 and the alternate set at
        // 191-222; for example, 200 maps to 95+40 = 135.
        if (alternate && c >= 95 && c <= 126) {
          glyph = 191 + c - 95;
        }
        else if (c <= 126) {
          glyph = c - 32;
        }
        else {
          glyph = 95 + c - 160;
        }
      }
      // Selects the strip whose palette color is the ink: bgColorIndex normally and fgColorIndex
      // when reversed, matching the swapped fill above.
      if (colorDevice) {
        img = this.glyphImages[reverse
            ? fgColorIndex
            : bgColorIndex];
      }
      else {
        img = this.glyphImages[reverse
            ? fgColorIndex
            : bgColorIndex];
      }
      // Copies one glyph-sized region from the strip at x = glyph*glyphWidth; for example, wide
      // glyph 33 starts at x 165.
      graphics.drawRegion(img, glyph * this.glyphWidth, 0, this.glyphWidth,
                          this.glyphHeight, 0, pixelX, pixelY,
                          Graphics.TOP | Graphics.LEFT);
    }
    // The underline sits on the last pixel row of the cell in the ink color and is left off the
    // cursor cell.
    if (underline && !isCursor) {
      graphics.setColor(bgColor);
      graphics.drawLine(pixelX,
                        pixelY + this.cellHeight - 1, pixelX + this.cellWidth -
                        1, pixelY + this.cellHeight - 1);
    }
  }

  public void requestRepaint(int flags) {
    scheduleRepaint(flags, TerminalItem.repaintDelay);
  }

  public void scheduleRepaint(int flags, long repaintDelay) {
    System.out.println("FireRepaintSerially");
    // Flags merge even when a task is already queued, so that task's paint still sees them.
    this.dirtyFlags |= flags;
    if (!this.repaintQueued) {
      this.repaintQueued = true;
      long now = System.currentTimeMillis();
      long timeSinceLastPaint = now - this.lastPaintTime;
      System.out.println("Queueing repaint");
      // Waits only the rest of repaintDelay since the last paint: a 555 ms delay with the last
      // paint 200 ms ago gives 355 ms. An older paint gives a negative value, which RepaintTask
      // treats as no wait, and before the first paint there is no wait.
      RepaintTask rt = new RepaintTask(this, flags,
                                       this.lastPaintTime > 0 && repaintDelay > 0 ?
                                       repaintDelay - timeSinceLastPaint : 0,
                                       this);
      Thread t = new Thread(rt);
      t.start();
    }
  }

  /**
   * Waits one second on the calling thread and then asks the platform to repaint; it does not
   * touch repaintQueued.
   */
  public void run() {
    try {
      Thread.sleep(1000);
    }
    catch (InterruptedException ex) {

    }

    this.repaint();
  }

  /**
   * RepaintTask clears this before it calls repaint, so requests made after that point start a new
   * task.
   */
  void setRepaintQueued(boolean repaintQueued) {
    this.repaintQueued = repaintQueued;
  }

  void forceRepaint() {
    this.repaint();
  }

  /**
   * Every grid change goes through here so that paint redraws instead of copying the old buffer.
   */
  private void markRowDirty(int row) {
    this.rowDirty[row] = true;
    this.dirtyFlags |= TerminalItem.DIRTY_VIEWPORT;
  }

  public void lineFeed(boolean cr, int attr) {
    // At the scroll region bottom the region scrolls instead of the cursor moving, and on the last
    // screen row outside a region the cursor stays put.
    if (this.cursorRow == this.lastRowIndex) {
      this.scrollScreen(false, attr);
    }
    else if (this.cursorRow != (this.ringStart + this.rowCount - 1) % this.totalRows) {
      this.setCursor(this.cursorCol, (this.cursorRow + 1) % this.totalRows);
    }
    // With cr the cursor also returns to column 0, after any scroll, so the new line starts at its
    // left edge.
    if (cr) {
      this.setCursor(0, this.cursorRow);
    }
  }

  public void scrollScreen(boolean down, int attr) {
    // When down is true, rows from the cursor through the region bottom shift one row down, and
    // the bottom row's array is reused as a blank row at the cursor, filled with attr.
    if (down) {
      int stopRow = this.cursorRow;
      byte[] row = this.cells[this.lastRowIndex];
      int[] rowAttr = this.cellAttrs[this.lastRowIndex];
      for (int idx = this.lastRowIndex; idx != stopRow;
           idx = (idx - 1 + this.totalRows) % this.totalRows) {
        this.cells[idx] = this.cells[ (idx - 1 + this.totalRows) % this.totalRows];
        this.cellAttrs[idx] =
            this.cellAttrs[ (idx - 1 + this.totalRows) % this.totalRows];
        this.markRowDirty(idx);
      }
      this.cells[stopRow] = row;
      this.cellAttrs[stopRow] = rowAttr;
      for (int col = 0; col < this.columns; col++) {
        this.cells[stopRow][col] = 0;
        this.cellAttrs[stopRow][col] = attr;
      }
      this.markRowDirty(stopRow);
    }
    else if (this.markRow == this.ringStart) {
      // When the region starts at the screen top, the ring advances so the old top row becomes
      // scrollback. For example, with totalRows 5, rowCount 3, ringStart 0, region 0-2 and cursor
      // 2, the result is ringStart 1, region 1-3 and cursor 3, with the oldest scrollback row 3
      // reused.
      this.ringStart = (this.ringStart + 1) % this.totalRows;
      this.markRow = (this.markRow + 1) % this.totalRows;
      this.lastRowIndex = (this.lastRowIndex + 1) % this.totalRows;
      // Moves with the ring so the cursor stays on the same screen row.
      this.cursorRow = (this.cursorRow + 1) % this.totalRows;
      this.setCursor(this.cursorCol, this.cursorRow);
      int bottomRow = (this.ringStart + this.rowCount - 1) % this.totalRows;
      // Fix ringbuffer index by swapping rows
      if (this.lastRowIndex != bottomRow) {
        // When the region ends above the screen bottom, the rows below it shift down one so they
        // keep their screen position, and the recycled row lands at the new region bottom; for
        // example, with rowCount 3, region 0-1 becomes 1-2 and the row at 2 moves to 3.
        byte[] row = this.cells[bottomRow];
        int[] rowAttr = this.cellAttrs[bottomRow];
        for (int idx = bottomRow; idx != this.lastRowIndex;
             idx = (idx - 1 + this.totalRows) % this.totalRows) {
          this.cells[idx] =
              this.cells[ (idx - 1 + this.totalRows) % this.totalRows];
          this.cellAttrs[idx] =
              this.cellAttrs[ (idx - 1 + this.totalRows) % this.totalRows];
          this.markRowDirty(idx);
        }
        this.cells[this.lastRowIndex] = row;
        this.cellAttrs[this.lastRowIndex] = rowAttr;
        this.markRowDirty(this.lastRowIndex);
      }
      // In the lineFeed and advanceLine paths the cursor now sits on the region bottom, so this
      // insert only blanks the recycled row with attr.
      this.scrollScreen(true, attr);
    }
    else {
      // When the region starts below the screen top, rows from markRow to the cursor shift up one.
      // The region's top row is dropped and its array is reused as a blank row at the cursor,
      // while the ring and scrollback stay unchanged.
      int stopRow = this.cursorRow;
      byte[] row = this.cells[this.markRow];
      int[] rowAttr = this.cellAttrs[this.markRow];
      for (int idx = this.markRow; idx != stopRow;
           idx = (idx + 1) % this.totalRows) {
        this.cells[idx] = this.cells[ (idx + 1) % this.totalRows];
        this.cellAttrs[idx] = this.cellAttrs[ (idx + 1) % this.totalRows];
        this.markRowDirty(idx);
      }
      this.cells[stopRow] = row;
      this.cellAttrs[stopRow] = rowAttr;
      for (int col = 0; col < this.columns; col++) {
        this.cells[stopRow][col] = 0;
        this.cellAttrs[stopRow][col] = attr;
      }
      this.markRowDirty(stopRow);
    }
    // Flagged so the next paint retargets the view on the cursor.
    this.dirtyFlags |= TerminalItem.DIRTY_CURSOR;
  }

  /**
   * Compares offsets from ringStart: a cursor on the region bottom scrolls, one below it moves down
   * until the screen bottom.
   */
  public void advanceLine(int attr) {
    // Unlike lineFeed, this never returns to column 0; putChar calls it to wrap a full line.
    if ( (this.cursorRow - this.ringStart + this.totalRows) % this.totalRows ==
        (this.lastRowIndex - this.ringStart + this.totalRows) % this.totalRows) {
      this.scrollScreen(false, attr);
    }
    else if (this.cursorRow != (this.ringStart + this.rowCount - 1) % this.totalRows) {
      this.setCursor(this.cursorCol, (this.cursorRow + 1) % this.totalRows);
    }
  }

  public void putChar(byte ch, int attr) {
    this.dirtyFlags |= TerminalItem.DIRTY_CURSOR;
    // Wrapping is deferred: a cursor left at column columns after the last cell moves to the next
    // line only when another character arrives. For example, with 80 columns, cursorCol 80 becomes
    // column 0 on the next row.
    while (this.cursorCol >= this.columns) {
      this.advanceLine(attr);
      this.cursorCol -= this.columns;
    }
    this.cells[this.cursorRow][this.cursorCol] = ch;
    this.cellAttrs[this.cursorRow][this.cursorCol] = attr;
    this.markRowDirty(this.cursorRow);
    this.setCursor(this.cursorCol + 1, this.cursorRow);
    // Without autoWrap the cursor stays on the last column, so further characters overwrite that
    // cell.
    if (!this.autoWrap && this.cursorCol >= this.columns) {
      this.setCursor(this.columns - 1, this.cursorRow);
    }
  }

  public void clearToScreenEnd(int attr) {
    this.clearToLineEnd(attr);
    // Clears each row after the cursor row and stops before the row just past the screen bottom;
    // with the cursor on the bottom row the loop body never runs.
    for (int row = this.cursorRow;
         (row + 1) % this.totalRows != (this.ringStart + this.rowCount) %
         this.totalRows; ) {
      row = (row + 1) % this.totalRows;
      for (int col = 0; col < this.columns; col++) {
        this.cells[row][col] = 0;
        this.cellAttrs[row][col] = attr;
      }
      this.markRowDirty(row);
    }
  }

  public void clearToLineEnd(int attr) {
    for (int col = this.cursorCol; col < this.columns; col++) {
      this.cells[this.cursorRow][col] = 0;
      this.cellAttrs[this.cursorRow][col] = attr;
    }
    this.markRowDirty(this.cursorRow);
  }

  public void clearScreen(int attr) {
    // Only the rowCount screen rows are cleared; scrollback is kept.
    for (int visibleRow = 0; visibleRow < this.rowCount; visibleRow++) {
      int row = (this.ringStart + visibleRow) % this.totalRows;
      for (int col = 0; col < this.columns; col++) {
        this.cells[row][col] = 0;
        this.cellAttrs[row][col] = attr;
      }
      this.markRowDirty(row);
    }
  }

  public void clearToCursor(int attr) {
    // Clears from the top screen row through the cursor cell inclusive; the inner break stops at
    // the cursor column only on the cursor row.
    for (int row = this.ringStart; ; ) {
      for (int col = 0; col < this.columns; col++) {
        this.cells[row][col] = 0;
        this.cellAttrs[row][col] = attr;
        if (col == this.cursorCol && row == this.cursorRow) {
          break;
        }
      }
      this.markRowDirty(row);
      if (row == this.cursorRow) {
        break;
      }
      row = (row + 1) % this.totalRows;
    }
  }

  public void clearLineToCursor(int attr) {
    // Includes the cursor column, and the columns bound covers a cursor parked at column columns
    // after a full line.
    for (int col = 0; col <= this.cursorCol && col < this.columns; col++) {
      this.cells[this.cursorRow][col] = 0;
      this.cellAttrs[this.cursorRow][col] = attr;
    }
    this.markRowDirty(this.cursorRow);
  }

  public void clearLine(int attr) {
    for (int col = 0; col < this.columns; col++) {
      this.cells[this.cursorRow][col] = 0;
      this.cellAttrs[this.cursorRow][col] = attr;
    }
    this.markRowDirty(this.cursorRow);
  }

  /**
   * Shifts the rest of the row right one cell and drops the last cell. col must be below columns,
   * and at col columns-1 only that cell is replaced.
   */
  public void insertChar(int col, int row, byte ch, int attr) {
    System.arraycopy(this.cells[row], col, this.cells[row], col + 1,
                     this.columns - col - 1);
    System.arraycopy(this.cellAttrs[row], col, this.cellAttrs[row], col + 1,
                     this.columns - col - 1);
    this.cells[row][col] = ch;
    this.cellAttrs[row][col] = attr;
    this.markRowDirty(row);
    this.dirtyFlags |= TerminalItem.DIRTY_CURSOR;
  }

  public void deleteChar(int col, int row) {
    // At the last column nothing shifts, and only the final cell is blanked.
    if (col < this.columns - 1) {
      System.arraycopy(this.cells[row], col + 1, this.cells[row], col,
                       this.columns - col - 1);
      System.arraycopy(this.cellAttrs[row], col + 1, this.cellAttrs[row], col,
                       this.columns - col - 1);
    }
    // The freed last cell gets attribute 0, not the current attributes.
    this.cells[row][this.columns - 1] = 0;
    this.cellAttrs[row][this.columns - 1] = 0;
    this.markRowDirty(row);
  }

  public void removeRow(int row, int attr) {
    byte[] rowCopy = this.cells[row];
    int[] rowColorCopy = this.cellAttrs[row];
    // Shifts rows up from the given row until it reaches the row above markRow, the region bottom
    // or the screen bottom, whichever comes first, and the removed row's array becomes the blank
    // row at that stop. For example, with region 2-10 and row 5, rows 6-10 move to 5-9 and row 10
    // is blanked.
    for (; row != (this.markRow - 1 + this.totalRows) % this.totalRows &&
         row != this.lastRowIndex &&
         row != (this.ringStart + this.rowCount - 1) % this.totalRows;
         ) {
      this.cells[row] = this.cells[(row + 1) % this.totalRows];
      this.cellAttrs[row] = this.cellAttrs[(row + 1) % this.totalRows];
      this.markRowDirty(row);
      row = (row + 1) % this.totalRows;
    }
    this.cells[row] = rowCopy;
    this.cellAttrs[row] = rowColorCopy;
    for (int col = 0; col < this.columns; col++) {
      this.cells[row][col] = 0;
      this.cellAttrs[row][col] = attr;
    }
    this.markRowDirty(row);
  }

  public int getCursorCol() {
    return this.cursorCol;
  }

  /**
   * Returns the ring distance from the top screen row; for example, totalRows 100, ringStart 98
   * and cursorRow 3 give 5.
   */
  public int getCursorRowInView() {
    return (this.cursorRow - this.ringStart + this.totalRows) % this.totalRows;
  }

  /**
   * Takes a screen row and stores it as a physical row; getMarkRow converts it back, so
   * setMarkRow(2) then getMarkRow() returns 2 while ringStart is unchanged.
   */
  public void setMarkRow(int row) {
    this.markRow = (this.ringStart + row) % this.totalRows;
  }

  public int getMarkRow() {
    return (this.markRow - this.ringStart + this.totalRows) % this.totalRows;
  }

  /**
   * Values past the screen are clamped to the last screen row; for example, row 30 with rowCount
   * 24 becomes 23.
   */
  public void setLastRow(int row) {
    if (row >= this.rowCount) {
      row = this.rowCount - 1;
    }
    this.lastRowIndex = (this.ringStart + row) % this.totalRows;
  }

  public int getLastRow() {
    return (this.lastRowIndex - this.ringStart + this.totalRows) %
        this.totalRows;
  }

  public int getRowCount() {
    return this.rowCount;
  }

  public boolean scrollUpBy(int delta) {
    // Scrolling is off when the whole ring fits in the window.
    if (this.totalRows <= this.visibleRows) {
      return false;
    }
    // The row after the screen bottom is the oldest scrollback row, which is the highest row the
    // view may start at.
    int minStart = (this.ringStart + this.rowCount) % this.totalRows;
    // Clamps to the ring distance from the view top, pending scroll included, back to that row;
    // for example, totalRows 124, minStart 24 and a view at 4 allow at most 104.
    if (delta > (this.viewRow + this.pendingRowScroll - minStart +
                 this.totalRows) % this.totalRows) {
      delta = (this.viewRow + this.pendingRowScroll - minStart +
               this.totalRows) % this.totalRows;
    }
    if (delta <= 0) {
      return false;
    }
    // Only recorded here: paint applies it, and a cursor change before then replaces it with a
    // retarget.
    this.pendingRowScroll -= delta;
    this.dirtyFlags |= TerminalItem.DIRTY_SCROLLBAR;
    return true;
  }

  public boolean scrollDownBy(int delta) {
    if (this.totalRows <= this.visibleRows) {
      return false;
    }
    // Lowest view top, at which the screen bottom is the last visible row; for example, ringStart
    // 0, rowCount 24 and visibleRows 20 give 4.
    int maxStart = (this.ringStart - this.visibleRows +
                    this.rowCount + this.totalRows) % this.totalRows;
    if (delta > (maxStart - (this.viewRow + this.pendingRowScroll) +
                 this.totalRows) % this.totalRows) {
      delta = (maxStart - (this.viewRow + this.pendingRowScroll) +
               this.totalRows) % this.totalRows;
    }
    if (delta <= 0) {
      return false;
    }
    this.pendingRowScroll += delta;
    this.dirtyFlags |= TerminalItem.DIRTY_SCROLLBAR;
    return true;
  }

  public boolean scrollLeftBy(int delta) {
    if (this.visibleCols >= this.columns) {
      return false;
    }
    // Stops at column 0.
    if (delta > this.viewCol + this.pendingColScroll) {
      delta = this.viewCol + this.pendingColScroll;
    }
    if (delta <= 0) {
      return false;
    }
    this.pendingColScroll -= delta;
    this.dirtyFlags |= TerminalItem.DIRTY_SCROLLBAR;
    return true;
  }

  public boolean scrollRightBy(int delta) {
    if (this.visibleCols >= this.columns) {
      return false;
    }
    // Stops when the window's right edge reaches the last column, which is a view start of
    // columns-visibleCols.
    if (delta > (this.columns - this.visibleCols) -
        (this.viewCol + this.pendingColScroll)) {
      delta = (this.columns - this.visibleCols) -
          (this.viewCol + this.pendingColScroll);
    }
    if (delta <= 0) {
      return false;
    }
    this.pendingColScroll += delta;
    this.dirtyFlags |= TerminalItem.DIRTY_SCROLLBAR;
    return true;
  }

  /**
   * Runs one byte through the standard reflected CRC-32 polynomial 0xEDB88320 used by PNG, bit by
   * bit instead of through a lookup table.
   */
  private static int crcByte(int in_crc) {
    int crc = in_crc;
    for (int i = 0; i < 8; i++) {
      if ( (crc & 1) != 0) {
        crc = 0xedb88320 ^ (crc >>> 1);
      }
      else {
        crc = crc >>> 1;
      }
    }
    return crc;
  }

  private static int crcUpdate(int in_crc, int[] buf, int len) {
    int crc = in_crc;
    for (int i = 0; i < len; i++) {
      // Masking with 0xff makes sign-extended negative bytes from the PNG array count as their
      // unsigned values.
      crc = crcByte( (crc ^ buf[i]) & 0xff) ^ (crc >>> 8);
    }
    return crc;
  }

  private static int crc32(int[] buf, int len) {
    // Inverts the register before and after, as CRC-32 requires; an empty buffer therefore gives
    // 0.
    return 0xffffffff ^ crcUpdate( 0xffffffff, buf, len);
  }

  // Rewrites the two PLTE palette entries of the PNG and recomputes the chunk CRC.
  private static void patchPalette(byte[] png, int firstRgb,
                                   int secondRgb) {
    // Offsets 41-46 hold the two RGB entries and 47-50 the chunk CRC, so both font arrays must
    // keep their palette chunk at this fixed place with exactly two entries.
    png[41] = (byte) ( (firstRgb >> 16) & 0xff);
    png[42] = (byte) ( (firstRgb >> 8) & 0xff);
    png[43] = (byte) (firstRgb & 0xff);
    png[44] = (byte) ( (secondRgb >> 16) & 0xff);
    png[45] = (byte) ( (secondRgb >> 8) & 0xff);
    png[46] = (byte) (secondRgb & 0xff);
    int[] byteArray = new int[10];
    // The checksum covers the four chunk type bytes followed by the six color bytes, as PNG
    // defines it.
    byteArray[0] = 80;
    byteArray[1] = 76;
    byteArray[2] = 84;
    byteArray[3] = 69;
    byteArray[4] = png[41];
    byteArray[5] = png[42];
    byteArray[6] = png[43];
    byteArray[7] = png[44];
    byteArray[8] = png[45];
    byteArray[9] = png[46];
    int crc = crc32(byteArray, 10);
    // Stored big-endian, as PNG stores chunk CRCs.
    png[47] = (byte) ( (crc >> 24) & 0xff);
    png[48] = (byte) ( (crc >> 16) & 0xff);
    png[49] = (byte) ( (crc >> 8) & 0xff);
    png[50] = (byte) (crc & 0xff);
  }

  protected void sizeChanged(int pixelWidth, int
                             pixelBottom) {
    super.sizeChanged(pixelWidth, pixelBottom);
    // Reserves the horizontal scrollbar height and then fits whole cells; for example, height 200
    // with 7-pixel cells gives (200-5)/7 = 27 rows.
    this.visibleRows = (pixelBottom - TerminalItem.SCROLLBAR_WIDTH) / this.
        cellHeight;
    // The vertical scrollbar's width is subtracted only when the ring has more rows than fit; for
    // example, width 176 with 5-pixel cells and a scrollbar gives 34 columns.
    this.visibleCols =
        (pixelWidth - (this.visibleRows >= this.totalRows ? 0 : TerminalItem.SCROLLBAR_WIDTH))
        / this.cellWidth;
    this.viewPixelHeight = this.visibleRows * this.cellHeight;
    this.viewPixelWidth = this.visibleCols * this.cellWidth;
    this.pixelWidth = pixelWidth;
    // pixelBottom is the bottom edge of the scrollbar, which sits above the item's bottom when the
    // height is not a whole number of rows, e.g. 194 for height 200.
    this.pixelBottom = this.viewPixelHeight + TerminalItem.SCROLLBAR_WIDTH;
    // Retargets the view for the new window size using the snapshot from the last paint.
    this.updateScrollTarget();
  }

  public void shiftCursorCol(int delta) {
    // Moves across physical rows, not screen rows: overflow carries into the next or previous ring
    // row, then the row wraps into 0..totalRows-1. For example, with 80 columns, column 78 and
    // delta 5 give column 3 one row down.
    this.cursorCol += delta;
    while (this.cursorCol >= this.columns) {
      this.setCursor(this.cursorCol - this.columns, this.cursorRow + 1);
    }
    while (this.cursorCol < 0) {
      this.setCursor(this.cursorCol + this.columns, this.cursorRow - 1);
    }
    while (this.cursorRow < 0) {
      this.setCursor(this.cursorCol, this.cursorRow + this.totalRows);
    }
    while (this.cursorRow >= this.totalRows) {
      this.setCursor(this.cursorCol, this.cursorRow - this.totalRows);
    }
  }

  public int getCursorOffset() {
    // Returns a linear offset over physical rows that setCursorOffset inverts; for example, with
    // 80 columns, row 2 and column 5 give 165.
    return this.cursorRow * this.columns + this.cursorCol;
  }

  public void setCursorOffset(int off) {
    this.setCursor(off % this.columns, off / this.columns);
  }

  public int getRows() {
    return this.rowCount;
  }

  public int getColumns() {
    return this.columns;
  }

  public int getTotalRows() {
    return this.totalRows;
  }

  public int getCursorColumn() {
    return this.cursorCol;
  }

  public int getCursorRow() {
    return this.cursorRow;
  }

  public void setAutoWrap(boolean autoWrap) {
    this.autoWrap = autoWrap;
  }

  /**
   * paint retargets the view only when DIRTY_CURSOR is set, and callers such as putChar add that
   * bit themselves.
   */
  public void setCursor(int col, int row) {
    this.cursorCol = col;
    this.cursorRow = row;
    this.dirtyFlags |= TerminalItem.DIRTY_VIEWPORT;
  }

  /**
   * Row arguments of these accessors are physical ring rows, as in cursorRow, not screen rows.
   */
  public int getCellAttr(int row, int col) {
    return this.cellAttrs[row][col];
  }

  public byte getCellChar(int row, int col) {
    return this.cells[row][col];
  }

  public void setCellAttr(int row, int col, int attr) {
    this.cellAttrs[row][col] = attr;
  }

  public void setCellChar(int row, int col, byte ch) {
    this.cells[row][col] = ch;
  }

  /**
   * Replaces the grids with empty ones of the given size and sets totalRows, leaving rowCount,
   * ringStart and the cursor as they were, then queues a repaint with the current flags.
   */
  public void setSize(int rows, int cols) {
    this.totalRows = rows;
    this.columns = cols;
    this.cells = new byte[rows][cols];
    this.cellAttrs = new int[rows][cols];
    this.rowDirty = new boolean[rows];
    this.requestRepaint(this.dirtyFlags);
  }

  public void setRowDirty(int row, boolean dirty) {
    this.rowDirty[row] = dirty;
  }

  public void addDirtyFlags(int flags) {
    this.dirtyFlags |= flags;
  }

  /**
   * ORs bits such as ATTR_INVERT into one cell and queues a repaint with the flags already set.
   */
  public void addCellAttr(int row, int col, int attr) {
    this.cellAttrs[row][col] |= attr;
    this.requestRepaint(this.dirtyFlags);
  }

  /**
   * Dirty bits are ORed into dirtyFlags: paint tests only for DIRTY_CLEAN and DIRTY_CURSOR, and
   * any nonzero value causes a full redraw.
   */
  public static final int DIRTY_CLEAN = 0;
  public static final int DIRTY_VIEWPORT = 1;
  public static final int DIRTY_SCROLLBAR = 1 << 5;
  public static final int DIRTY_CURSOR = 1 << 7;
  public static final int SCROLLBAR_WIDTH = 5;
  /**
   * Attribute bits stay in the low byte, clear of the color indexes in bits 8-13, and ATTR_CURSOR
   * is added only while drawing.
   */
  public static final int ATTR_UNDERLINE = 1 << 1;
  public static final int ATTR_INVERT = 1 << 2;
  public static final int ATTR_ALT_CHARSET = 1 << 3;
  public static final int ATTR_HIDDEN = 1 << 5;
  public static final int ATTR_CURSOR = 1 << 6;

  /**
   * Needs cursorCol below columns; after putChar fills the last column with autoWrap on, cursorCol
   * equals columns.
   */
  public byte getCurrentChar() {
    return this.cells[this.cursorRow][this.cursorCol];
  }

  public int getColorDepth() {
    return colorDepth;
  }

  protected int getMinContentHeight() {
    return 100;
  }

  protected int getMinContentWidth() {
    return 100;
  }

  /**
   * Leaves room for reservedHeight plus 10 pixels but never goes under 100; for example,
   * bufferHeight 300 with 100 reserved gives 190.
   */
  protected int getPrefContentHeight(int width) {
    if (this.reservedHeight > 0) {
      return Math.max(bufferHeight - this.reservedHeight - 10, 100);
    }
    else {
      return Math.max(bufferHeight, 100);
    }
  }

  protected int getPrefContentWidth(int width) {
    return Math.max(bufferWidth, 100);
  }

  protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
                             int[] visRect) {
    // On the first traversal into the item, focus moves to nextItem when it is set; otherwise the
    // item becomes active and keeps focus, and later traversals act as arrow keys.
    if (!traverseActive){
      if (this.nextItem != null){
        MobileSSHApp.instance.getDisplay().setCurrentItem(this.nextItem);
        return true;
      }
      traverseActive = true;
      return true;
    }
    // Arrow directions go to the host as key codes -1 to -4, and returning true keeps focus inside
    // the item.
    if (dir == Canvas.UP) {
      host.fireKey( -1);
      return true;
    }
    else if (dir == Canvas.DOWN) {
      host.fireKey( -2);
      return true;
    }
    else if (dir == Canvas.LEFT) {
      host.fireKey( -3);
      return true;
    }
    else if (dir == Canvas.RIGHT) {
      host.fireKey( -4);
      return true;
    }
    return true;
  }

  protected void traverseOut() {
    // Leaving the item resets it, so the next entry again goes through the first-traversal branch.
    traverseActive = false;
  }

  protected void keyPressed(int keyCode) {
    // Codes -1 to -4, the values traverse sends for arrows, are not passed on from here.
    if (keyCode > -1 || keyCode < -4) {
      host.fireKey(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
  }

  protected void keyRepeated(int keyCode) {
    // Repeats go to pressKey rather than fireKey, with the same -1 to -4 filter.
    if (keyCode > -1 || keyCode < -4) {
      host.pressKey(keyCode);
    }
  }
  public void setReservedHeight(int reservedHeight){
    // Only a real change invalidates the layout, which makes the form query getPrefContentHeight
    // again.
    if (this.reservedHeight != reservedHeight){
      this.reservedHeight = reservedHeight;
      this.dirtyFlags |= TerminalItem.DIRTY_VIEWPORT;
      this.invalidate();
    }
  }
}
