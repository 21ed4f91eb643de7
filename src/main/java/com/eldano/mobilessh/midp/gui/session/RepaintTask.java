/*
 * Waits out the given delay on its own thread when it is positive, then clears the owner's
 * queued-repaint flag before asking it to repaint, so later requests can queue a new task.
 */
package com.eldano.mobilessh.midp.gui.session;

final class RepaintTask
    implements Runnable {

  private long delayMillis;
  private final TerminalItem owner;

  public RepaintTask(TerminalItem owner, int flags, long delayMillis,
                     TerminalItem item) {
    this.owner = owner;
    this.delayMillis = delayMillis;
  }

  public final void run() {
    if (delayMillis > 0) {
      try {
        Thread.sleep(delayMillis);
      }
      catch (InterruptedException ex) {
      }
    }
    owner.setRepaintQueued(false);
    owner.forceRepaint();
  }
}
