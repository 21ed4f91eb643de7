package com.eldano.mobilessh;

import com.eldano.lcdui.Event;
import com.eldano.lcdui.KeyMap;
import com.eldano.mobilessh.midp.gui.session.TerminalItem;
import com.eldano.mobilessh.session.Session;
import com.eldano.util.DebugLog;

/**
 * Dispatches queued key events to a session and its terminal view.
 */
public final class SessionMessageHandler extends KeyMap {

    // Local references to session + canvas so we can fire events on them.
    private Session session;
    private TerminalItem canvas;

    public SessionMessageHandler(Session session, TerminalItem canvas) {
        this.session = session;
        this.canvas = canvas;
    }

    /** Handler without a session; every event is ignored */
    public SessionMessageHandler() {
        this.session = null;
        this.canvas = null;
    }

    // Merges a repeated event into the queued one so it is handled only once
    protected final boolean isSame(Event o1, Event o2) {
        // A new event merges into the queued one of the same type
        if (o1.type == o2.type) {
            switch (o1.type) {
                case 0:

                    // We have to cat these two bytes arrays together
                    byte[] bytes = new byte[o2.data.length + o1.data.length];
                    System.arraycopy(o2.data, 0, bytes, 0, o2.data.length);
                    System.arraycopy(o1.data, 0, bytes, o2.data.length, o1.data.length);
                    o2.data = bytes;
                    return true;

                case 5:
                case 110:
                case 111:
                case 112:
                case 122:
                    // Events without data, the repeat is simply dropped
                    return true;
                case 10:
                case 11:
                case 12:
                case 13:
                    // Arrow events count their repeats in the first byte (no data is one step), in a new
                    // array so that the key's own data stays as it was
                    o2.data = new byte[] { (byte) ((o2.data == null ? 1 : o2.data[0]) + 1) };

                    return true;
            }
        }
        return false;
    }

    /**
     * Runs the session or canvas action for an event
     */
    protected final void handle(Event event) {
        final int action = event.type;
        final byte[] data = event.data;

        // In this instance there's no point processing anything if the session or the TerminalItem are null
        if (session == null || canvas == null) {
            return;
        }

        try {
            switch (action) {
                case 0:
                    session.sendInput(data, false, false);
                    break;
                case 1:
                    session.sendBytes(new byte[0], true);
                    break;
                case 2:
                    session.sendInput(data, false, true);
                    break;
                case 5: // Escape
                    session.sendEscape();
                    break;
                case 10: // Arrow Up
                    // While keep-alive is on, arrow events scroll the view instead of being sent.
                    // The step is data[0], or 1 when data is null.
                    if (session.isKeepAlive()) {
                        int deltaUp = (data == null) ? 1 : (int) data[0];
                        canvas.scrollUpBy(deltaUp);
                        // Refresh the view
                        canvas.scheduleRepaint(0, 0L);
                    } else {
                        session.sendArrowKey('A');
                    }
                    break;
                case 11: // Arrow Down
                    if (session.isKeepAlive()) {
                        int deltaDown = (data == null) ? 1 : (int) data[0];
                        // A repaint is scheduled only when scrollDownBy reports that the view
                        // moved.
                        if (canvas.scrollDownBy(deltaDown)) {
                            canvas.scheduleRepaint(0, 0L);
                        }
                    } else {
                        session.sendArrowKey('B');
                    }
                    break;
                case 12: // Arrow Left
                    if (session.isKeepAlive()) {
                        int deltaLeft = (data == null) ? 1 : (int) data[0];
                        canvas.scrollLeftBy(deltaLeft);
                        // Refresh the view
                        canvas.scheduleRepaint(0, 0L);
                    } else {
                        session.sendArrowKey('D');
                    }
                    break;
                case 13: // Arrow Right
                    if (session.isKeepAlive()) {
                        int deltaRight = (data == null) ? 1 : (int) data[0];
                        canvas.scrollRightBy(deltaRight);
                        // Refresh the view
                        canvas.scheduleRepaint(0, 0L);
                    } else {
                        session.sendArrowKey('C');
                    }
                    break;

                case 20: { // Scroll up (always)
                    int deltaBy = (data == null) ? 1 : (int) data[0];
                    canvas.scrollUpBy(deltaBy);
                    canvas.scheduleRepaint(0, 0L);
                    break;
                }
                case 21: { // Scroll down (always)
                    int deltaBy = (data == null) ? 1 : (int) data[0];
                    if (canvas.scrollDownBy(deltaBy)) {
                        canvas.scheduleRepaint(0, 0L);
                    } else {
                        session.sendEscape();
                    }
                    break;
                }
                case 22: { // Scroll left (always)
                    int deltaBy = (data == null) ? 1 : (int) data[0];
                    canvas.scrollLeftBy(deltaBy);
                    canvas.scheduleRepaint(0, 0L);
                    break;
                }
                case 23: { // Scroll right (always)
                    int deltaBy = (data == null) ? 1 : (int) data[0];
                    canvas.scrollRightBy(deltaBy);
                    canvas.scheduleRepaint(0, 0L);
                    break;
                }

                case 24: // Arrow Up (always)
                    session.sendArrowKey('A');
                    break;
                case 25: // Arrow Down (always)
                    session.sendArrowKey('B');
                    break;
                case 26: // Arrow Left (always)
                    session.sendArrowKey('D');
                    break;
                case 27: // Arrow Right (always)
                    session.sendArrowKey('C');
                    break;

                case 66:
                    session.resetStatusBuffer();
                    break;
                case 67:
                    // clearScreen is called on the class, not on this session.
                    Session.clearScreen();
                    break;
                case 88:
                    session.showMenu();
                    break;

                case 100:
                    session.setKeepAlive(!session.isKeepAlive());
                    break;
                case 101:
                    session.setKeepAlive(true);
                    break;
                case 102:
                    session.setKeepAlive(false);
                    break;

                case 104:
                    session.setPaused(!session.isPaused());
                    break;
                case 105:
                    session.setPaused(true);
                    break;
                case 106:
                    session.setPaused(false);
                    break;

                case 110:
                    session.reconnect();
                    break;
                case 111:
                    session.switchSession();
                    break;
                case 112:
                    session.resume();
                    break;
                case 113:
                    // The bytes are decoded with the platform default charset.
                    dispatchSpecial(new String(data));
                    break;
                case 120:
                    session.suspendOrDisconnect(false);
                    break;
                case 122:
                    session.suspendOrDisconnect(true);
                    break;
            }
        } catch (Exception e) {
            DebugLog.log("Exception dispatching: " + action + " " + e.toString() + " " + e.getMessage());
        } catch (Error f) {
            DebugLog.log("Error dispatching: " + action + " " + f.toString() + " " + f.getMessage());
        }
    }
}
