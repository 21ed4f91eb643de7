/*
 * Base for terminals that feed bytes into a TerminalItem session; write passes them to the
 * subclass's process using the shared static defaultDelay as the repaint delay.
 */
package com.eldano.term;

import com.eldano.mobilessh.midp.gui.session.TerminalItem;

abstract public class AbstractTerminal {

  public static long defaultDelay = 1000;
  protected TerminalItem session;

  /** Creates a new instance of AbstractTerminal */
  public AbstractTerminal(TerminalItem session) {
    this.session = session;
  }


  public abstract void process(byte[] buffer, int start, int length, long repaintDelay);

  public final void write(byte[] buffer, int start, int length) {
    process(buffer, start, length, defaultDelay);
  }


}
