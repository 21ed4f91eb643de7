package com.eldano.term;

import com.eldano.mobilessh.midp.gui.session.TerminalItem;

/*    ====== TERMINAL TEXT SEGMENT ======
   Used to storage of cell attributes and segment details
   The TextSegment is a structure that is built mostly of integers
   access is open to the classes that comprise the SSH APIs.
 */
final class TextSegment {

  protected int start = 0;

  protected int end = 0;

  protected boolean dirty = false;

  private boolean blinkEnabled;

  private boolean reverseEnabled;
  protected int mode = 0;

  protected int length = 0;

  protected int flags = 0;

  protected int attrs = 0;

  protected int kind = 0;

  protected int subtype = 0;

  protected int pos = 0;

  protected int markIndex = 0;

  protected int anchor = 0;

  protected TextSegment child = null;

  protected TextSegment parent = null;

  private int width;

  /*
   ====== RESET ======
   Completely reset all attributes, remove and existing children
   and return itself for object pooling.
   ====== RESET ======
   */
  protected final TextSegment reset(int type, int row, int col, int length, int flags, int attrs, int attribute, int attribSubtype, int width) {
    // width must be set before start is derived: width 80, row 2, col 5 gives start 165.
    this.width = width;
    this.start = row * this.width + col;
    this.end = start + this.length - 1;
    this.anchor = 0;
    this.markIndex = 0;
    this.length = length;
    // end is inclusive, so start 165 with length 10 gives end 174.
    this.end = start + this.length - 1;
    this.mode = type;
    this.setAttributes(flags, attrs);
    this.setType(attribute, attribSubtype);
    child = null;
    parent = null;
    return this;
  }

  /*
   ====== COMPUTE MASK =======
   Provide a mask to specify key segment attributes used
   in ordering
   ====== COMPUTE MASK =======
   */
  protected final int computeMask() {
    // Keeps the low four bits of subtype and always sets 0x20: subtype 2 gives 0x22, subtype 0x13
    // gives 0x23.
    return ((subtype & 0xF) | 0x20);
  }

  /*
   ====== SET ATTRIBUTES =======
   ====== SET ATTRIBUTES =======
   */
  protected final boolean setAttributes(int flags, int attrs) {
    this.flags = flags;
    this.attrs = attrs;
    int myMode;
    // getMode reads attrs, so attrs must be assigned above first. Modes 5 and 6 clear blinkEnabled
    // and mode 7 clears reverseEnabled, so isReadable is false for them until enableBlink or
    // enableReverse runs.
    if ((myMode = getMode()) > 0) {
      switch (myMode) {
        case 5:
        case 6:
          blinkEnabled = false;
          break;
        case 7:
          reverseEnabled = false;
          break;
      }
    }
    // dirty follows bit 0x8 of flags exactly, so new attributes can also clear an earlier dirty
    // mark.
    dirty = (flags & 0x8) == 0x8;
    return dirty;
  }

  /*
   ====== SET TYPE ======
   ====== SET TYPE ======
   */
  private void setType(int kindIn, int subtypeIn) {
    kind = kindIn;
    subtype = subtypeIn;
    // Only kind 136 copies subtype into markIndex; otherwise it keeps its prior value, which reset
    // sets to 0.
    if (kind == 136) {
      markIndex = subtypeIn;
    }
  }

  /*    ====== GET ROW ======
   Return current cursor position row value.
   ====== GET ROW ======
   */
  protected final int getRow() {
    // width must be non-zero here and wherever pos or start is split into row and column; zero
    // throws ArithmeticException.
    return pos / width;
  }

  /*
   ====== GET COLUMN ======
   Return current column value of cursor
   ====== GET COLUMN ======
   */
  protected final int getColumn() {
    return pos % width;
  }

  /*
   ========== ADVANCE ===========
   Nudge cursor position to a new pos based on
   the amount-value in parameter
   ========== ADVANCE ===========
   */
  protected final void advance(int amount) {
    pos += amount;
  }

  /*
   ===== READ TEXT =====
   Retrieve text data from current position for length of chars
   ===== READ TEXT =====
   */
  protected final String readText(TerminalItem session) {
    final StringBuffer data = new StringBuffer();
    // Walks backward from end and fills the buffer from its last index, so text comes out in
    // screen order; pos finishes at start - 1.
    pos = end;
    int i = length;
    data.setLength(i);
    while (i-- > 0) {
      int row = (pos / width);
      int col = (pos % width);
      // get the character and move cursor backward
      if (session.getCellChar(row, col) == 1) {
        int w = (session.getCellAttr(row, col) >> 16) & 0xFF;
        data.setCharAt(i, (char) (0xFF00 + w));
      } else {
        data.setCharAt(i, (char) (session.getCellChar(row, col)));
      }
      advance(-1);
     
    }
    // A group start appends its children's text until a middle segment is read; the child chain
    // must reach one, as a null child throws NullPointerException.
    if ((isGroup()) && (isStart())) {

      TextSegment segment = this;
      do {
        segment = segment.child;
        data.append(segment.readText(session));
      } while (!segment.isMiddle());
    }

    return data.toString();
  }

  /**
   * Writes c, truncated to a byte, into length cells from start; pos ends at start + length.
   */
  protected final void fillChar(char c, TerminalItem session) {
    int i = length;
    pos = start;
    while (i-- > 0) {
      session.setCellChar(pos / width, pos % width, (byte) c);
      advance(1);
    }
  }

  protected final void fillFrom(int index, char c, TerminalItem session) {
    // Covers index through end inclusive: index 170 with end 174 writes 5 cells; index past end
    // writes none.
    int i = end - index + 1;
    pos = index;
    while (i-- > 0) {
      session.setCellChar(pos / width, pos % width, (byte) c);
      advance( 1);
    }
  }

  /*
   ====== ENABLE BLINK ======
   ====== ENABLE BLINK ======
   */
  protected final void enableBlink() {
    blinkEnabled = true;
  }

  /*
   ===== ENABLE REVERSE =====
   ===== ENABLE REVERSE =====
   */
  protected final void enableReverse() {
    reverseEnabled = true;
  }

  /*
   ==== DIRTY FLAG OPERATIONS ====
   Dirty is used to size changes for segments that
   bear a child or are a child
   ==== DIRTY FLAG OPERATIONS ====
   */
  protected final void clearDirty() {
    dirty = false;
  }

  /*
   ===== MARK DIRTY =====
   ===== MARK DIRTY =====
   */
  protected final void markDirty() {
    // A non-start group member hands the mark up the parent chain to the nearest ancestor that is
    // not a non-start member; every such segment needs a non-null parent.
    if (isGroup() && !isStart()) {
      TextSegment segment = this;
      TextSegment checkSegment;
      while (((checkSegment = segment.parent).isGroup()) && !checkSegment.isStart()) {
        segment = checkSegment;
      }
      checkSegment.markDirty();
    } else {
      dirty = true;
    }
  }

  /*
   ===== IS HIGHLIGHTED =====
   ===== IS HIGHLIGHTED =====
   */
  protected final boolean isHighlighted() {
    if ((flags & 0x20) == 0x20) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= GET MODE =======
   ======= GET MODE =======
   */
  protected final int getMode() {
    return (attrs & 0x07);
  }

  /*
   ======= IS WIDE =======
   ======= IS WIDE =======
   */
  protected final boolean isWide() {
    if ((attrs & 0x40) == 0x40) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= IS BLINKING =======
   ======= IS BLINKING =======
   */

  protected final boolean isBlinking() {
    if ((attrs & 0x08) == 0x08) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= IS INVERSE =======
   ======= IS INVERSE =======
   */
  protected final boolean isInverse() {
    if ((attrs & 0x20) == 0x20) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= GET COLOR =======
   ======= GET COLOR =======
   */
  protected final int getColor() {
    return (flags & 0x07);
  }

  /*
   ======= IS END MARKER =======
   ======= IS END MARKER =======
   */
  protected final boolean isEndMarker() {
    if (kind == 137) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= IS PROTECTED =======
   ======= IS PROTECTED =======
   */
  protected final boolean isProtected() {
    if ((attrs & 0x80) == 0x80) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= IS DEFAULT COLOR =======
   ======= IS DEFAULT COLOR =======
   */
  protected final boolean isDefaultColor() {
    if (getColor() == 0x07) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= IS UNDERLINED =======
   ======= IS UNDERLINED =======
   */
  protected final boolean isUnderlined() {
    if ((flags & 0x10) == 0x10) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ======= IS GROUP =======
   ======= IS GROUP =======
   */

  protected final boolean isGroup() {
    // All three bits of 0x86 must be set in kind, and subtype must be 1, 2 or 3, matching isStart,
    // isMiddle and isEnd.
    if ((kind & 0x86) == 0x86) {
      if ((subtype >= 1) && (subtype <= 3)) {
        return true;
      }
    }
    return false;
  }

  /*
   ===== IS START =====
   ===== IS START =====
   */
  protected final boolean isStart() {
    if ((kind & 0x86) == 0x86
            && (subtype == 1)) {
      return true;
    }
    return false;
  }

  /*
   ===== IS END =====
   ===== IS END =====
   */
  protected final boolean isEnd() {
    if ((kind & 0x86) == 0x86
            && (subtype == 3)) {
      return true;
    }
    return false;
  }

  /*
   ===== IS MIDDLE =====
   ===== IS MIDDLE =====
   */
  protected final boolean isMiddle() {
    if ((kind & 0x86) == 0x86
            && (subtype == 2)) {
      return true;
    }
    return false;
  }

  /*
   ===== IS READABLE =====
   ===== IS READABLE =====
   */
  protected final boolean isReadable() {
    int myMode = getMode();
    // The wide check comes first, so a wide segment read past end is readable even in the default
    // color.
    if ((isWide()) && (pos > end)) {
      return true;
    }
    // Default color (7) makes the cells before the last two unreadable.
    if ((isDefaultColor()) && (pos < (end - 1))) {
      return false;
    }
    if (myMode > 0) {
      switch (myMode) {
        case 5:
        case 6:
          return blinkEnabled;
        case 7:
          return reverseEnabled;
        default:
          return true;
      }
    } else {
      return true;
    }
  }

  /*
   ===== MOVE TO =====
   ===== MOVE TO =====
   */
  protected final int moveTo(int row, int col) {
    int newPos = row * width + col;
    // The offset from start is not checked against length and may be negative or past end.
    int lengthDiff = newPos - start;
    pos = newPos;
    return lengthDiff;
  }

  /*
   ===== SEEK TO =====
   ===== SEEK TO =====
   */
  protected final int seekTo(int newPos) {
    int lengthDiff = newPos - start;
    this.pos = newPos;
    return lengthDiff;
  }

  /*
   ===== CONTAINS =====
   ===== CONTAINS =====
   */
  protected final boolean contains(int position) {
    // Both bounds are inclusive.
    if ((position >= start) && (position <= end)) {
      return true;
    } else {
      return false;
    }
  }

  /*
   ===== START ROW =====
   ===== START ROW =====
   */
  protected final int getStartRow() {
    return (start / width);
  }

  /*
   ===== START COLUMN =====
   ===== START COLUMN =====
   */
  protected final int getStartColumn() {
    return (start % width);
  }
}
