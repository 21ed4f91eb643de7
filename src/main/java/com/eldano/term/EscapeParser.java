/*
 * Turns a stream of terminal output bytes into calls on a TerminalItem session through a small
 * state machine: state 0 handles printable bytes and control characters, ESC enters state 1, ESC [
 * enters state 2 where parameter bytes are buffered until a final command byte arrives, and ESC O
 * enters state 3. The state, the parameter buffer, the attribute bits and the saved cursor are all
 * fields, so a sequence split across two process calls resumes where it stopped. Characters
 * written, lines advanced and regions cleared carry the current attribute bits, and each process
 * call ends by scheduling a cursor repaint.
 */
package com.eldano.term;

import com.eldano.mobilessh.midp.gui.session.TerminalItem;
import java.util.Vector;

public final class EscapeParser extends AbstractTerminal {

  /**
   * Attribute bits passed with each write. SGR 1 sets bit 1, SGR 4 sets 2, SGR 7 sets 4, shift out
   * sets 8 and SGR 5 sets 0x10. Bits 8-10 hold the index derived from fgI and bits 11-13 the one
   * derived from bgI.
   */
  private int attributes = 0;
  /**
   * Captured by ESC 7 and restored by ESC 8; before any ESC 7 all three are zero, so ESC 8 places
   * the cursor at column 0, row 0 and clears the attributes.
   */
  private int savedAttributes = 0;
  private int savedCol;
  private int savedRow;
  // terminal special codes
  private byte[] paramBuffer = new byte[100];
  /**
   * Count of parameter bytes gathered since ESC [. It is a byte, so the collector stops at
   * Byte.MAX_VALUE (127).
   */
  private byte paramLength = 0;
  /**
   * Reused list of parameter strings, refilled by collectParams before each command reads it.
   */
  private Vector params = new Vector(20);
  /**
   * 0 means text, 1 after ESC, 2 inside ESC [, 3 after ESC O.
   */
  private int state = 0;
  /**
   * Set by ESC [ ? 1 h and cleared by ESC [ ? 1 l; the parser itself never reads it.
   */
  public boolean appCursorKeys = false;

  /** Creates a new parser writing to the given session */
  public EscapeParser(TerminalItem session) {
    super(session);
  }

  /*    ====== PROCESS ======
   Process the stream of packet data coming in.  Extract information for
   controls and set cell data.
   ====== PROCESS ======
   */
  public final void process(byte[] buffer, int start, int length, long repaintDelay) {
    byte value;
    int index = start;
    // max is exclusive, so bytes start to start+length-1 are consumed; a length of 0 skips the
    // loop but still schedules a repaint.
    int max = start + length;
    while (index < max) {
      value = buffer[index];

      // the low control chars	 
      if ((value == 0x18) || (value == 0x1A)) {
        // CAN or SUB
        state = 0;
        // CAN or SUB aborts any sequence in progress and is itself dropped. The next byte is then
        // handled in state 0 in this same pass, so a second CAN right after it is not taken as a
        // cancel; being below 0x20, it is ignored. A CAN at the end of the buffer ends the loop.
        index++;
        if (index >= max) {
          break;
        }
        value = buffer[index];

      }

      switch (state) {
        case 0: // plain text
          if (value == '\033') // escape
          {
            state = 1;
          } else {
            switch (value) {
              case 0x09:
                // move forward to next tab stop
                int r = session.getCursorCol();
                // Tab stops fall every 8 columns: at column 13, 13 % 8 = 5, so the cursor moves 3
                // to column 16; at column 16 it moves a full 8.
                int tabOffset = r % 8;
                session.moveCursorRight(8 - tabOffset);
                break;

              case 0x08:
                // move back one column
                session.moveCursorLeft(1);
                break;

              case 0x0A: // line feed
              case 0x0B:
              case 0x0C:
                {
                  // LF, VT and FF all advance a line with the current attributes.
                  session.advanceLine(attributes);
                }
                break;

              case 0x0D: // carriage return
                // Goes to column 0 and keeps the row in view.
                session.placeCursor(0, session.getCursorRowInView());
                break;
              
              case 0x0E: // shift out
                // SGR 0 masks attributes with 8, so this bit survives it.
                attributes |= 8;
                break;

              case 0x0F: // shift in
                attributes &= ~8;
                break;

              default:
                // extract character to screen
                if (((int) value & 0xff) >= 0x20) {
                  // The unsigned test lets bytes 0x80-0xFF through as characters, while other
                  // control bytes below 0x20 are dropped.
                  session.putChar(value, attributes);
                }
                break;
            } // switch value

          }
          break;

        case 1: // we are in state E
          switch (value) {
                       
            case '[':
              // Clears parameters left over from an earlier sequence.
              paramLength = 0;
              state = 2;
              break;
            
            case 'O':
              state = 3;
              break;

            case 'E':
              session.lineFeed(true, attributes);
              state = 0;
              break;

            case 'D':
              session.lineFeed(false, attributes);
              state = 0;
              break;

            case 'M':
              session.scrollScreen(true, attributes);
              state = 0;
              break;

            case '8':
              // restore cursor and attributes
              session.placeCursor(savedCol, savedRow);
              attributes = savedAttributes;
              state = 0;
              break;

            case '7':
              // save cursor and attributes
              savedCol = session.getCursorCol();
              savedRow = session.getCursorRowInView();
              savedAttributes = attributes;
              state = 0;
              break;

            default:
              // Any other byte after ESC is dropped and the parser returns to text.
              state = 0;
              break;
          }
          break;

        case 3: // we are in state EO
          switch (value) {
            case 'A': // up arrow
              session.moveCursorUp(1);
              state = 0;
              break;

            case 'B': // down arrow
              session.moveCursorDown(1);
              state = 0;
              break;

            case 'C': // cursor forward
              session.moveCursorRight(1);
              state = 0;
              break;

            case 'D': // left arrow
              session.moveCursorLeft(1);
              state = 0;
              break;
            // After ESC O, any other byte is printed unless it is a control byte, and text mode
            // resumes.
            default:
              // unexpected
              if (((int) value & 0xff) >= 0x20) {
                session.putChar(value, attributes);
              }
              state = 0;
              break;
          }
          break;

        case 2: // we are in state E[
          // collect parameter bytes until the final command byte
          switch (value) {
            case 'P':
              // The delete count is the first parameter, 1 by default and 1 if it fails to parse
              // (as a '?'-prefixed one does), capped at the column count. A 0 deletes nothing, and
              // ESC [ 3 P deletes three characters at the cursor.
              collectParams();
              int i = 1;
              if (params.size() > 0) {
                try {
                  i = Integer.parseInt(params.firstElement().toString());
                } catch (Exception ex) {
                }
              }
              if (i > session.getColumns()) {
                i = session.getColumns();
              }
              for (int nIndex = 0; nIndex < i; nIndex++) {
                session.deleteChar(session.getCursorColumn(), session.getCursorRow());
              }
              state = 0;

              break;
            case 'M':
              // Counts like P but is capped at the row count; removes that many rows at the cursor
              // row.
              collectParams();
              i = 1;
              if (params.size() > 0) {
                try {
                  i = Integer.parseInt(params.firstElement().toString());
                } catch (Exception ex) {
                }
              }
              if (i > session.getRows()) {
                i = session.getRows();
              }
              for (int nIndex = 0; nIndex < i; nIndex++) {
                session.removeRow(session.getCursorRow(), attributes);
              }

              state = 0;
              break;

            case 'L':
              // Repeats the same scroll as ESC M once per counted row, capped at the row count.
              collectParams();
              i = 1;
              if (params.size() > 0) {
                try {
                  i = Integer.parseInt(params.firstElement().toString());
                } catch (Exception ex) {
                }
              }
              if (i > session.getRows()) {
                i = session.getRows();
              }
              for (int nIndex = 0; nIndex < i; nIndex++) {
                session.scrollScreen(true, attributes);
              }
              state = 0;
              break;

            case '@':
              // Inserts the counted number of spaces at the cursor, capped at the column count.
              collectParams();
              i = 1;
              if (params.size() > 0) {
                try {
                  i = Integer.parseInt(params.firstElement().toString());
                } catch (Exception ex) {
                }
              }
              if (i > session.getColumns()) {
                i = session.getColumns();
              }
              for (int nIndex = 0; nIndex < i; nIndex++) {
                session.insertChar(session.getCursorColumn(), session.getCursorRow(), (byte) 0x20, attributes);
              }

              state = 0;
              break;

            case 'l': // turn off mode
              // Only a lone parameter is acted on, so ESC [ ? 3 ; 7 l changes nothing. The '?' is
              // part of the string because the collector keeps it.
              collectParams();
              if (params.size() == 1) {
                if (params.elementAt(0).equals("?3")) {
                  session.resize(80, session.getRowCount());
                } else if (params.elementAt(0).equals("?7")) {
                  session.setAutoWrap(false);
                } else if (params.elementAt(0).equals("?1")) {
                  appCursorKeys = false;

                }

              }

              state = 0;
              break;

            case 'h': // turn on mode
              collectParams();
              if (params.size() == 1) {
                if (params.elementAt(0).equals("?3")) {
                  // Switches to 132 columns and keeps the row count; the 'l' form returns to 80.
                  session.resize(132, session.getRowCount());
                } else if (params.elementAt(0).equals("?7")) {
                  session.setAutoWrap(true);
                } else if (params.elementAt(0).equals("?1")) {
                  appCursorKeys = true;

                }

              }

              state = 0;
              break;

            case 'r': // set scroll range
              collectParams();
              // The defaults cover the whole screen. Parameters are 1-based: ESC [ 5 ; 20 r gives
              // topRow 4 and bottomRow 19, while a single parameter moves only the top.
              int topRow = 0;
              int bottomRow = session.getRows() - 1;

              if (params.size() == 2) {
                try {
                  // If the second value fails to parse, topRow keeps the value already parsed.
                  topRow = Integer.parseInt((String) params.elementAt(0)) - 1;
                  bottomRow = Integer.parseInt((String) params.elementAt(1)) - 1;
                } catch (Exception ex) {
                }
              } else if (params.size() == 1) {
                try {
                  topRow = Integer.parseInt(params.elementAt(0).toString()) - 1;
                } catch (Exception ex) {
                }
              }
              if (topRow < 0) {
                topRow = 0;
              }
              if (bottomRow >= session.getRows()) {
                bottomRow = session.getRows() - 1;
              }
              // The top row goes to setMarkRow and the bottom row to setLastRow.
              session.setMarkRow(topRow);
              session.setLastRow(bottomRow);
              state = 0;
              break;

          case 'A': // up arrow
           // Moving up from at or below markRow stops at markRow; from above it, only row 0
           // limits. With cursor row 10, markRow 5 and ESC [ 8 A, nr is 2 and becomes 5.
           collectParams();
           i = 1;
           if (params.size() == 1) {
             try {
              i = Integer.parseInt((String) params.elementAt(0));
             } catch (Exception ex) {
             }
           }
           int cr = session.getCursorRowInView();
           int nr = cr - i;
           int markRow = session.getMarkRow();
           if ((cr >= markRow) && (nr < markRow)) {
             nr = markRow;
           }
           if (nr < 0) {
             nr = 0;
           }
           session.moveToRow(nr);
           state = 0;
           break;

          case 'B': // down arrow
           collectParams();
           i = 1;
           if (params.size() == 1) {
             try {
               i = Integer.parseInt((String) params.elementAt(0));
             } catch (Exception ex) {
             }
           }
           // With cursor row 10, lastRow 19 and ESC [ 15 B, nr is 25 and becomes 19.
           cr = session.getCursorRowInView();          
           nr = cr + i;
           int lastRow = session.getLastRow();
           // Moving down from at or above lastRow, the region's bottom, stops at it, and never
           // passes the screen's last row.
           if ((cr <= lastRow) && (nr > lastRow)) {
             nr = lastRow;
           }
           if (nr >= session.getRows()) {
             nr = session.getRows() - 1;
           }
           session.moveToRow(nr);
           state = 0;
           break;
            
            case 'C': // cursor forward
              // Only a lone parameter sets the count, which goes to the session with no limit
              // here; ESC [ 0 C moves by 0.
              collectParams();
              i = 1;
              if (params.size() == 1) {
                try {
                  i = Integer.parseInt((String) params.elementAt(0));
                } catch (Exception ex) {
                }
              }
              session.moveCursorRight(i);
              state = 0;
              break;

            case 'D': // left arrow
              collectParams();
              i = 1;
              if (params.size() == 1) {
                try {
                  i = Integer.parseInt((String) params.elementAt(0));
                } catch (Exception ex) {
                }
              }
              session.moveCursorLeft(i);
              state = 0;
              break;

            case 'H':
            case 'f': // position cursor
              // Parameters are row then column, both 1-based, defaulting to 1 and clamped to the
              // screen. ESC [ 5 ; 10 H places column 9, row 4. Because collectParams drops empty
              // fields, ESC [ ; 10 H yields one parameter and moves to row 10, column 1.
              collectParams();

              int x = 1;
              int y = 1;
              if (params.size() == 2) {
                try {
                  y = Integer.parseInt((String) params.elementAt(0));
                  x = Integer.parseInt((String) params.elementAt(1));
                } catch (Exception ex) {
                }
              } else if (params.size() == 1) {
                try {
                  y = Integer.parseInt(params.elementAt(0).toString());
                } catch (Exception ex) {
                }
              }
              if (y < 1) {
                y = 1;
              }
              if (y > session.getRows()) {
                y = session.getRows();
              }
              if (x < 1) {
                x = 1;
              }
              if (x > session.getColumns()) {
                x = session.getColumns();
              }

              // normalize
              session.placeCursor(x - 1, y - 1);
              state = 0;
              break;

            case 'J': // Erase display:
              // The exact strings 0, 1 or 2 select the region. No parameter, or two or more,
              // clears from the cursor to the end; any other single value does nothing.
              collectParams();
              if (params.size() == 1) {
                if (params.elementAt(0).equals("0")) {
                  //cursor to screen end
                  session.clearToScreenEnd(attributes);
                } else if (params.elementAt(0).equals("1")) {
                  //screen start to cursor
                  session.clearToCursor(attributes);
                } else if (params.elementAt(0).equals("2")) {
                  // entire screen
                  session.clearScreen(attributes);
                }

              } else {
                // from cursor on....
                session.clearToScreenEnd(attributes);

              }

              state = 0;
              break;

            case 'K': // Erase line
              collectParams();
              // With several parameters only the first is checked; with none the line is cleared
              // to its end.
              if (params.size() > 0) {
                if (params.elementAt(0).equals("0")) {
                  session.clearToLineEnd(attributes);
                } else if (params.elementAt(0).equals("1")) {
                  session.clearLineToCursor(attributes);
                } else if (params.elementAt(0).equals("2")) {
                  session.clearLine(attributes);
                }

              } else {
                session.clearToLineEnd(attributes);
              }
              state = 0;
              break;

            case 'm':
              int fgI = -1;
              int bgI = -1;
              // fgI and bgI stay -1 unless a parameter sets a colour, and only then are the colour
              // bits rewritten below.
              collectParams();
              // sets the colors value
              if (params.size() > 0) {
                i = 0;
                for (int l = 0; l < params.size(); l++) {
                  String param = (String) params.elementAt(l);
                  i = 0;
                  try {
                    // Parameters that are not numbers, such as ?5, are skipped.
                    i = Integer.parseInt(param);
                  } catch (Exception ex) {
                    continue;
                  }
                  if (i == 0) {
                    // Keeps only the shift-out bit and sets the colour pair fgI 1, bgI 0.
                    attributes &= 8;
                    fgI = 1;
                    bgI = 0;
                  } else if (i == 7) {
                    attributes |= 4;
                  } else if (i == 4) // underline
                  {
                    attributes |= 2;
                  } else if (i == 1) // bold
                  {
                    attributes |= 1;
                  } else if (i == 5) {
                    attributes |= 0x10;
                  } else if ((i >= 30) && (i <= 47) && (session.getColorDepth() > 2)) {
                    int b = i % 10;
                    int colorIndex = 0;
                    if (b == 0) {
                      colorIndex = 1;
                    } else if (b == 1) {
                      colorIndex = 2;
                    } else if (b == 2) {
                      colorIndex = 7;
                    } else if (b == 3) {
                      colorIndex = 4;
                    } else if (b == 4) {
                      colorIndex = 5;
                    } else if (b == 5) {
                      colorIndex = 6;
                    } else if (b == 6) {
                      colorIndex = 3;
                    } else if (b == 7) {
                      colorIndex = 0;
                    }
                    b = i / 10;
                    if (b == 3) {
                      bgI = colorIndex;
                      continue;
                    } else // b == 4 
                    {
                      fgI = colorIndex;
                    }
                  }
                }

              } else {
                // ESC [ m with no parameters acts like SGR 0.
                attributes &= 8;
                bgI = 0;
                fgI = 1;
              }
              if (fgI != -1) {
                // The index wraps modulo the colour depth: with depth 8, fgI 1 gives 0 and fgI 0
                // gives 7. It goes into bits 8-10 after the old bits are cleared.
                int colorIndex = (fgI - 1 + session.getColorDepth()) % session.getColorDepth();
                attributes &= 0xFFFFF8FF;
                attributes |= (colorIndex << 8);
              }
              if (bgI != -1) {
                // With depth 8, bgI 0 to 7 maps to itself and goes into bits 11-13 after they are
                // cleared.
                int colorIndex = (bgI - 0 + session.getColorDepth()) % session.getColorDepth();
                attributes &= 0xFFFFC7FF;
                attributes |= (colorIndex << 11);
              }
              state = 0;
              break;

            default:
              // Digits, ';' and '?' extend the parameter. Any other byte ends the sequence
              // silently, including 0x80-0xFF, which is negative as a Java byte.
              if (((value >= 0x30) && (value <= 0x39)) || (value == 0x3B) || (value == 0x3F)) {
                // '0' to '9', ';' or '?'
                if (paramLength < Byte.MAX_VALUE) {
                  paramBuffer[paramLength++] = value;
                  if (paramLength == paramBuffer.length) {
                    // copy into a larger buffer
                    byte[] b = new byte[paramLength * 2];
                    System.arraycopy(paramBuffer, 0, b, 0, paramBuffer.length);
                    paramBuffer = b;
                  }
                }
                break;
              }
              // unexpected
              state = 0;
              break;

          }
          break;
      }
      index++;
    }
    // One repaint per call, delayed by repaintDelay.
    session.scheduleRepaint(TerminalItem.DIRTY_CURSOR, repaintDelay);

  }

  /**
   * Splits the buffered bytes on ';' and skips empty fields: 12;;3 gives [12, 3], and a lone ';'
   * gives an empty list, so commands fall back to their defaults.
   */
  private void collectParams() {
    StringBuffer s = new StringBuffer();
    params.setSize(0);
    for (int i = 0; i < paramLength; i++) {
      if (paramBuffer[i] == ';') {
        if (s.length() > 0) {
          params.addElement(s.toString());
          s.setLength(0);
        }
      } else {
        s.append((char) paramBuffer[i]);
      }

    }
    if (s.length() > 0) {
      params.addElement(s.toString());
    }
  }
}
