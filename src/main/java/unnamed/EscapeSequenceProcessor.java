/*
 * Interprets a byte stream of control codes and escape sequences, turning them into cursor,
 * output, clearing, scrolling and mode calls on the sink inherited from OutputChannel. The
 * parser's position, held in state, paramBuffer and paramLength, survives between writeWithTimeout
 * calls, so a sequence split across two writes resumes where it stopped. attributes carries the
 * current rendering flags and color bits, and it is passed with every character and clearing call.
 * ESC 7 copies the cursor and attributes into the saved fields, and ESC 8 puts them back.
 * applicationCursorKeys is a public flag set and cleared by mode sequences for other code to read.
 */
package unnamed;

import java.util.Vector;

public final class EscapeSequenceProcessor extends OutputChannel {
   /**
    * Bit layout: 1, 2, 4 and 16 are set by rendition codes 1, 4, 7 and 5, and bit 8 is toggled by
    * shift-out and shift-in and survives a rendition reset. Bits 8 to 10 hold the background color
    * and bits 11 to 13 the foreground.
    */
   private int attributes;
   private int savedAttributes;
   private int savedColumn;
   private int savedRow;
   /**
    * Raw parameter bytes of the current sequence. It starts at 100 bytes and doubles whenever it
    * fills.
    */
   private byte[] paramBuffer;
   private int paramLength;
   /**
    * Reused result of parseParams: one string per ';'-separated field of the current sequence.
    */
   private Vector params;
   private int state;
   public boolean applicationCursorKeys;

   public EscapeSequenceProcessor(TerminalItem terminal) {
      super(terminal);
      this.attributes = 0;
      this.savedAttributes = 0;
      this.paramBuffer = new byte[100];
      this.paramLength = 0;
      this.params = new Vector(20);
      this.state = 0;
      this.applicationCursorKeys = false;
   }

   /**
    * Runs length bytes from offset through the state machine. State 0 is plain text, 1 follows
    * escape, 2 collects parameters until a final byte, 3 follows the byte that selects
    * single-step moves, and 4 drops a character-set designator. One repaint is scheduled after
    * the whole range, not one per byte.
    */
   public final void writeWithTimeout(byte[] data, int offset, int length, long timeout) {
      for(int pos = offset; pos < offset + length; ++pos) {
         byte ch;
         // After an abort, the following byte is handled in this same iteration in state 0. If the
         // range ends first, the loop stops.
         if ((ch = data[pos]) == 24 || ch == 26) {
            // CAN / SUB abort the sequence in progress
            this.state = 0;
            ++pos;
            if (pos >= offset + length) {
               break;
            }

            ch = data[pos];
         }

         switch(this.state) {
         case 0:
            switch(ch) {
            case 8:
               this.sink.moveLeft(1);
               break;
            case 9:
               // Moves to the next multiple of 8. Column 5 moves right 3 to reach 8, and column 8
               // moves a full 8 to reach 16.
               int tabOffset = this.sink.getCursorCol() % 8;
               this.sink.moveRight(8 - tabOffset);
               break;
            case 10:
            case 11:
            case 12:
               // Line feed, vertical tab and form feed all take the same row advance and pass the
               // current attributes.
               this.sink.nextRow(this.attributes);
               break;
            case 13:
               this.sink.moveTo(0, this.sink.getCursorRow());
               break;
            case 14:
               this.attributes |= 8;
               break;
            case 15:
               // -9 is the complement of 8, so only the shift bit is cleared.
               this.attributes &= -9;
               break;
            case 27:
               this.state = 1;
               break;
            default:
               // Masking with 255 makes bytes 128 to 255 count as printable, so only controls
               // below 32 are dropped.
               if ((255 & ch) >= 32) {
                  this.sink.putChar(ch, this.attributes);
               }
            }
            continue;
         case 1:
            switch(ch) {
            case 55:
               // ESC 7: save cursor and attributes
               this.savedColumn = this.sink.getCursorCol();
               this.savedRow = this.sink.getCursorRow();
               this.savedAttributes = this.attributes;
               this.state = 0;
               continue;
            case 56:
               // ESC 8: restore cursor and attributes
               this.sink.moveTo(this.savedColumn, this.savedRow);
               this.attributes = this.savedAttributes;
               this.state = 0;
               continue;
            case 68:
               this.sink.advanceLine(false, this.attributes);
               this.state = 0;
               continue;
            case 69:
               this.sink.advanceLine(true, this.attributes);
               this.state = 0;
               continue;
            case 77:
               this.sink.scrollRows(true, this.attributes);
               this.state = 0;
               continue;
            // Byte 79 selects state 3, which handles exactly one following byte.
            case 79:
               this.state = 3;
               continue;
            case 91:
               // paramLength is reset so that parameters from an earlier sequence cannot leak into
               // this one.
               this.paramLength = 0;
               this.state = 2;
               continue;
            case 40:
            case 41:
               // ESC ( and ESC ) designate a character set; the designator byte is dropped.
               this.state = 4;
               continue;
            // Any other byte after escape is discarded and plain text resumes.
            default:
               this.state = 0;
               continue;
            }
         case 2:
            int count;
            switch(ch) {
            // Inserts count blanks at the cursor. count is the first parameter, defaults to 1 and
            // is capped at the column count. A parameter that does not parse leaves 1, and a value
            // of 0 or less inserts nothing.
            case 64:
               this.parseParams();
               count = 1;
               if (this.params.size() > 0) {
                  try {
                     count = Integer.parseInt(this.params.firstElement().toString());
                  } catch (Exception e) {
                  }
               }

               if (count > this.sink.getColumns()) {
                  count = this.sink.getColumns();
               }

               for(int i = 0; i < count; ++i) {
                  this.sink.insertChar(this.sink.getCursorColumn(), this.sink.getRawCursorRow(), (byte)32, this.attributes);
               }

               this.state = 0;
               break;
            // Moves up count rows, reading a parameter only when there is exactly one. From at or
            // below the mark row the move stops at the mark row: at row 10 with mark 5, a count of
            // 8 gives 2, which becomes 5. From above the mark, row 3 with a count of 8 gives -5,
            // which is clamped to 0.
            case 65:
               this.parseParams();
               count = 1;
               if (this.params.size() == 1) {
                  try {
                     count = Integer.parseInt((String)this.params.elementAt(0));
                  } catch (Exception e) {
                  }
               }

               int currentRow = this.sink.getCursorRow();
               int targetRow = currentRow - count;
               int markRow = this.sink.getMarkRow();
               if (currentRow >= markRow && targetRow < markRow) {
                  targetRow = markRow;
               }

               if (targetRow < 0) {
                  targetRow = 0;
               }

               this.sink.moveToRow(targetRow);
               this.state = 0;
               break;
            // Mirrors the upward move using the last row as the stop. At row 20 with last row 22,
            // a count of 5 gives 25, which becomes 22. The result is then kept below
            // getRowCount().
            case 66:
               this.parseParams();
               count = 1;
               if (this.params.size() == 1) {
                  try {
                     count = Integer.parseInt((String)this.params.elementAt(0));
                  } catch (Exception e) {
                  }
               }

               currentRow = this.sink.getCursorRow();
               targetRow = currentRow + count;
               int lastRow = this.sink.getLastRow();
               if (currentRow <= lastRow && targetRow > lastRow) {
                  targetRow = lastRow;
               }

               if (targetRow >= this.sink.getRowCount()) {
                  targetRow = this.sink.getRowCount() - 1;
               }

               this.sink.moveToRow(targetRow);
               this.state = 0;
               break;
            // Horizontal moves take one parameter, defaulting to 1 and capped at the column count.
            case 67:
               this.parseParams();
               count = 1;
               if (this.params.size() == 1) {
                  try {
                     count = Integer.parseInt((String)this.params.elementAt(0));
                  } catch (Exception e) {
                  }
               }

               if (count > this.sink.getColumns()) {
                  count = this.sink.getColumns();
               }

               this.sink.moveRight(count);
               this.state = 0;
               break;
            case 68:
               this.parseParams();
               count = 1;
               if (this.params.size() == 1) {
                  try {
                     count = Integer.parseInt((String)this.params.elementAt(0));
                  } catch (Exception e) {
                  }
               }

               if (count > this.sink.getColumns()) {
                  count = this.sink.getColumns();
               }

               this.sink.moveLeft(count);
               this.state = 0;
               break;
            // Parameters are a 1-based row and column, each defaulting to 1, and a single
            // parameter sets only the row. "5;10" becomes moveTo(9, 4). If the row parses but the
            // column does not, the row keeps its value and the column stays 1.
            case 72:
            case 102:
               this.parseParams();
               int row = 1;
               int column = 1;
               if (this.params.size() == 2) {
                  try {
                     row = Integer.parseInt((String)this.params.elementAt(0));
                     column = Integer.parseInt((String)this.params.elementAt(1));
                  } catch (Exception e) {
                  }
               } else if (this.params.size() == 1) {
                  try {
                     row = Integer.parseInt(this.params.elementAt(0).toString());
                  } catch (Exception e) {
                  }
               }

               // Clamping to 1..rows and 1..columns comes before the conversion to 0-based
               // coordinates.
               if (row < 1) {
                  row = 1;
               }

               if (row > this.sink.getRowCount()) {
                  row = this.sink.getRowCount();
               }

               if (column < 1) {
                  column = 1;
               }

               if (column > this.sink.getColumns()) {
                  column = this.sink.getColumns();
               }

               this.sink.moveTo(column - 1, row - 1);
               this.state = 0;
               break;
            case 74:
               this.parseParams();
               // No parameter, "0" or more than one parameter clears below; "1" clears from the
               // top and "2" clears the visible area. Any other single value does nothing.
               if (this.params.size() == 1 && !this.params.elementAt(0).equals("0")) {
                  if (this.params.elementAt(0).equals("1")) {
                     this.sink.clearFromTop(this.attributes);
                  } else if (this.params.elementAt(0).equals("2")) {
                     this.sink.clearVisible(this.attributes);
                  }
               } else {
                  this.sink.clearBelow(this.attributes);
               }

               this.state = 0;
               break;
            case 75:
               this.parseParams();
               // Unlike the screen clear above, this branch examines only the first parameter,
               // however many there are.
               if (this.params.size() > 0 && !this.params.elementAt(0).equals("0")) {
                  if (this.params.elementAt(0).equals("1")) {
                     this.sink.clearLineStart(this.attributes);
                  } else if (this.params.elementAt(0).equals("2")) {
                     this.sink.clearLine(this.attributes);
                  }
               } else {
                  this.sink.clearToLineEnd(this.attributes);
               }

               this.state = 0;
               break;
            // Calls scrollRows count times, with count defaulting to 1 and capped at the row
            // count.
            case 76:
               this.parseParams();
               count = 1;
               if (this.params.size() > 0) {
                  try {
                     count = Integer.parseInt(this.params.firstElement().toString());
                  } catch (Exception e) {
                  }
               }

               if (count > this.sink.getRowCount()) {
                  count = this.sink.getRowCount();
               }

               for(int i = 0; i < count; ++i) {
                  this.sink.scrollRows(true, this.attributes);
               }

               this.state = 0;
               break;
            // Calls clearRow on the cursor's raw row count times, with count capped at the row
            // count.
            case 77:
               this.parseParams();
               count = 1;
               if (this.params.size() > 0) {
                  try {
                     count = Integer.parseInt(this.params.firstElement().toString());
                  } catch (Exception e) {
                  }
               }

               if (count > this.sink.getRowCount()) {
                  count = this.sink.getRowCount();
               }

               for(int i = 0; i < count; ++i) {
                  this.sink.clearRow(this.sink.getRawCursorRow(), this.attributes);
               }

               this.state = 0;
               break;
            // Deletes count characters at the cursor, with count capped at the column count.
            case 80:
               this.parseParams();
               count = 1;
               if (this.params.size() > 0) {
                  try {
                     count = Integer.parseInt(this.params.firstElement().toString());
                  } catch (Exception e) {
                  }
               }

               if (count > this.sink.getColumns()) {
                  count = this.sink.getColumns();
               }

               for(int i = 0; i < count; ++i) {
                  this.sink.deleteChar(this.sink.getCursorColumn(), this.sink.getRawCursorRow());
               }

               this.state = 0;
               break;
            // Only a single parameter is recognized, and the '?' stays part of the string because
            // it was collected as a parameter byte. "?3" resizes to 132 columns and "?7" turns
            // auto-wrap on. "?1" sets applicationCursorKeys, and the matching 108 branch reverses
            // each of these.
            case 104:
               this.parseParams();
               if (this.params.size() == 1) {
                  if (this.params.elementAt(0).equals("?3")) {
                     this.sink.resizeBuffer(132, this.sink.getRows());
                  } else if (this.params.elementAt(0).equals("?7")) {
                     this.sink.setAutoWrap(true);
                  } else if (this.params.elementAt(0).equals("?1")) {
                     this.applicationCursorKeys = true;
                  }
               }

               this.state = 0;
               break;
            case 108:
               this.parseParams();
               if (this.params.size() == 1) {
                  if (this.params.elementAt(0).equals("?3")) {
                     this.sink.resizeBuffer(80, this.sink.getRows());
                  } else if (this.params.elementAt(0).equals("?7")) {
                     this.sink.setAutoWrap(false);
                  } else if (this.params.elementAt(0).equals("?1")) {
                     this.applicationCursorKeys = false;
                  }
               }

               this.state = 0;
               break;
            case 109:
               // Applies each parameter in order, so later codes override earlier ones, and
               // parameters that are not numbers are skipped. Code 0, or no parameters at all,
               // keeps only the shift bit and requests background 1 and foreground 0.
               this.parseParams();
               int background = -1;
               int foreground = -1;
               if (this.params.size() > 0) {
                  for(int i = 0; i < this.params.size(); ++i) {
                     String param = (String)this.params.elementAt(i);
                     int code = 0;

                     try {
                        code = Integer.parseInt(param);
                     } catch (Exception e) {
                        continue;
                     }

                     if (code == 0) {
                        background = 1;
                        foreground = 0;
                        this.attributes &= 8;
                     } else if (code == 7) {
                        this.attributes |= 4;
                     } else if (code == 4) {
                        this.attributes |= 2;
                     } else if (code == 1) {
                        this.attributes |= 1;
                     } else if (code == 5) {
                        this.attributes |= 16;
                     } else if (code >= 30 && code <= 47 && this.sink.getColorDepth() > 2) {
                        // map the ANSI color number to the terminal's palette index
                        int color;
                        switch(code % 10) {
                        case 0:
                           color = 1;
                           break;
                        case 1:
                           color = 2;
                           break;
                        case 2:
                           color = 7;
                           break;
                        case 3:
                           color = 4;
                           break;
                        case 4:
                           color = 5;
                           break;
                        case 5:
                           color = 6;
                           break;
                        case 6:
                           color = 3;
                           break;
                        case 7:
                           color = 0;
                           break;
                        default:
                           color = 0;
                        }

                        if (code / 10 == 3) {
                           foreground = color;
                        } else {
                           background = color;
                        }
                     }
                  }
               } else {
                  this.attributes &= 8;
                  background = 1;
                  foreground = 0;
               }

               // The background is stored as (background - 1 + depth) % depth in bits 8 to 10, and
               // -1793 clears those bits first. With a depth of 8, background 1 stores 0 and
               // background 0 stores 7.
               if (background != -1) {
                  this.attributes &= -1793;
                  this.attributes |= (background - 1 + this.sink.getColorDepth()) % this.sink.getColorDepth() << 8;
               }

               // The foreground is stored as foreground % depth in bits 11 to 13 after -14337
               // clears them, so foreground 4 with a depth of 8 stores 4.
               if (foreground != -1) {
                  this.attributes &= -14337;
                  this.attributes |= (foreground - 0 + this.sink.getColorDepth()) % this.sink.getColorDepth() << 11;
               }

               this.state = 0;
               break;
            // Two 1-based parameters give the top and bottom rows, and a single one sets only the
            // top. Both become 0-based, are clamped to the screen, and are stored as the mark and
            // last rows that the up and down moves use as stops.
            case 114:
               this.parseParams();
               int topRow = 0;
               int bottomRow = this.sink.getRowCount() - 1;
               if (this.params.size() == 2) {
                  try {
                     topRow = Integer.parseInt((String)this.params.elementAt(0)) - 1;
                     bottomRow = Integer.parseInt((String)this.params.elementAt(1)) - 1;
                  } catch (Exception e) {
                  }
               } else if (this.params.size() == 1) {
                  try {
                     topRow = Integer.parseInt(this.params.elementAt(0).toString()) - 1;
                  } catch (Exception e) {
                  }
               }

               if (topRow < 0) {
                  topRow = 0;
               }

               if (bottomRow >= this.sink.getRowCount()) {
                  bottomRow = this.sink.getRowCount() - 1;
               }

               this.sink.setMarkRow(topRow);
               this.sink.setLastRow(bottomRow);
               this.state = 0;
               break;
            default:
               // Bytes are signed, so values from 128 up are negative and also end the sequence
               // here. A final byte that matches no case is dropped without effect.
               if ((ch < 48 || ch > 57) && ch != 59 && ch != 63) {
                  this.state = 0;
               } else {
                  // collect parameter characters (digits, ';' and '?')
                  this.paramBuffer[this.paramLength++] = ch;
                  // Growing as soon as the buffer fills keeps paramLength below its length before
                  // the next store. 100 becomes 200, then 400.
                  if (this.paramLength == this.paramBuffer.length) {
                     byte[] grown = new byte[2 * this.paramLength];
                     System.arraycopy(this.paramBuffer, 0, grown, 0, this.paramBuffer.length);
                     this.paramBuffer = grown;
                  }
               }
            }
            continue;
         // Bytes 65 to 68 move the cursor one step. Any other printable byte is written as text,
         // and every path returns to state 0.
         case 3:
            switch(ch) {
            case 65:
               this.sink.moveUp(1);
               this.state = 0;
               continue;
            case 66:
               this.sink.moveDown(1);
               this.state = 0;
               continue;
            case 67:
               this.sink.moveRight(1);
               this.state = 0;
               continue;
            case 68:
               this.sink.moveLeft(1);
               this.state = 0;
               continue;
            default:
               if ((255 & ch) >= 32) {
                  this.sink.putChar(ch, this.attributes);
               }

               this.state = 0;
               continue;
            }
         // Swallows exactly one byte, the character-set designator.
         case 4:
            this.state = 0;
            continue;
         default:
            break;
         }
      }

      // The repaint is scheduled even when length is 0 or a sequence is still incomplete.
      this.sink.scheduleRepaint(TerminalItem.DIRTY_SCROLLED, timeout);
   }

   /**
    * Splits paramBuffer[0, paramLength) on ';'. Empty fields are dropped, so "5;;7" gives two
    * parameters and ";5" gives one, which the cursor position case then reads as a row.
    */
   private void parseParams() {
      StringBuffer buffer = new StringBuffer();
      // Clearing first keeps each final byte from seeing the previous sequence's parameters.
      this.params.setSize(0);

      for(int i = 0; i < this.paramLength; ++i) {
         if (this.paramBuffer[i] == 59) {
            if (buffer.length() > 0) {
               this.params.addElement(buffer.toString());
               buffer.setLength(0);
            }
         } else {
            buffer.append((char)this.paramBuffer[i]);
         }
      }

      if (buffer.length() > 0) {
         this.params.addElement(buffer.toString());
      }
   }
}
