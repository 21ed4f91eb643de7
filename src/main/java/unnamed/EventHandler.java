/*
 * Supplies the event handling for the dispatcher: canMerge collapses bursts of typed data,
 * repeated scroll steps and repeated menu or prompt requests into one queued event, and
 * handleEvent runs each event type against the terminal session and view. With both constructed
 * without a session and view, events are still queued and consumed but handleEvent does nothing.
 */
package unnamed;

/**
 * EventHandler coalesces queued events and dispatches them to the session
 * and the terminal view.
 */
public final class EventHandler extends EventDispatcher 
{
  private TerminalSession session;
  private TerminalItem view;

  public EventHandler(TerminalSession session, TerminalItem view) {
    this.session = session;
    this.view = view;
  }

  public EventHandler() {
    session = null;
    view = null;
  }

  public final boolean canMerge(Event eventA, Event eventB) {
    if (eventA.type == eventB.type) {
      
  switch (eventA.type) {
	
	case 0:
	  {
	    // Type 0 data is concatenated with the queued bytes first and the new ones after, so
	    // typing order is kept: queued {a} plus new {b} gives {a, b}.
	    byte[] newData = new byte[eventB.data.length + eventA.data.length];
	    System.arraycopy(eventB.data, 0, newData, 0, eventB.data.length);
	    System.arraycopy(eventA.data, 0, newData, eventB.data.length, eventA.data.length);
	    eventB.data = newData;
	    return true;
	  }
	case 5:
	case 110:
	case 111:
	case 112:
	case 122:
	  // These types have no meaningful data, so a second copy queued behind the first is simply
	  // dropped.
	  return true;
	case 10:
	case 11:
	case 12:
	case 13:
	  // The first data byte counts the repeated scroll steps (no data is one step). A new array
	  // leaves the binding's own data as it was.
	  eventB.data = new byte[] { (byte)((eventB.data == null ? 1 : eventB.data[0]) + 1) };
	  return true;
      }
    } 
    return false;
  }
  
  /**
   * Handle dispatched event.
   */
  public final void handleEvent(Event event) {
    int type = event.type;
    byte[] data = event.data;

    // Events arriving with either field null are discarded silently.
    if (session != null && view != null) {
      try {
	switch (type) {
	  
	  case 0:
	    {
	      session.sendData(data, false, false);
	      break;
	    }
	  case 1:
	    {
	      session.sendInput(new byte[0], true);
	      break;
	    }
	  case 2:
	    {
	      session.sendData(data, false, true);
	      break;
	    }
	  case 5:
	    {
	      session.showMenu();
	      break;
	    }
	  case 10:
	    {
	      // In scroll mode, arrows scroll the view. Otherwise they send cursor-key letters.
	      if (session.scrollMode) {
		// data[0] carries the step count built up by canMerge, so merged presses scroll several
		// rows in one repaint.
		view.scrollViewDown(data == null ? 1 : data[0]);
		view.scheduleRepaint(0, 0L);
	      } else {
		session.sendCursorKey('A');
	      }
	      break;
	    }
	  case 11:
	    {
	      if (session.scrollMode) {
		// scrollViewUp reports whether anything moved, and the view is only repainted when it did.
		if (view.scrollViewUp(data == null ? 1 : data[0])) {
		  view.scheduleRepaint(0, 0L);
		} 
	      } else {
		session.sendCursorKey('B');
	      }
	      break;
	    }
	  case 12:
	    {
	      if (session.scrollMode) {
		view.scrollViewLeft(data == null ? 1 : data[0]);
		view.scheduleRepaint(0, 0L);
	      } else {
		session.sendCursorKey('D');
	      }
	      break;
	    }
	  case 13:
	    {
	      if (session.scrollMode) {
		view.scrollViewRight(data == null ? 1 : data[0]);
		view.scheduleRepaint(0, 0L);
	      } else {
		session.sendCursorKey('C');
	      }
	      break;
	    }
	  case 20:
	    {
	      // Types 20 to 23 scroll the view whatever the scroll mode, unlike 10 to 13.
	      view.scrollViewDown(data == null ? 1 : data[0]);
	      view.scheduleRepaint(0, 0L);
	      break;
	    }
	  case 21:
	    {
	      if (view.scrollViewUp(data == null ? 1 : data[0])) {
		view.scheduleRepaint(0, 0L);
	      } else {
		// When the view cannot scroll up any further, this key opens the menu instead.
		session.showMenu();
	      }
	      break;
	    }
	  case 22:
	    {
	      view.scrollViewLeft(data == null ? 1 : data[0]);
	      view.scheduleRepaint(0, 0L);
	      break;
	    }
	  case 23:
	    {
	      view.scrollViewRight(data == null ? 1 : data[0]);
	      view.scheduleRepaint(0, 0L);
	      break;
	    }
	  case 24:
	    // Types 24 to 27 always send cursor keys, even in scroll mode.
	    session.sendCursorKey('A');
	    break;
	  case 25:
	    session.sendCursorKey('B');
	    break;
	  case 26:
	    session.sendCursorKey('D');
	    break;
	  case 27:
	    session.sendCursorKey('C');
	    break;
	  case 30:
	    session.showInputBox();
	    break;
	  case 66:
	    view.clearScrollback(); 
	    break;
	  case 67:
	    TerminalSession.resetLog();
	    break;
	  case 88:
	    view.clearScrollbackAndScreen();
	    break;
	  case 100:
	    session.setScrollMode(!session.scrollMode);
	    break;
	  case 101:
	    session.setScrollMode(true);
	    break;
	  case 102:
	    session.setScrollMode(false);
	    break;
	  case 104:
	    session.setLineEditing(!session.isLineEditing());
	    break;
	  case 105:
	    session.setLineEditing(true);
	    break;
	  case 106:
	    session.setLineEditing(false);
	    break;
	  case 110:
	    session.showCtrlPrompt();
	    break;
	  case 111:
	    session.showAltPrompt();
	    break;
	  case 112:
	    session.showSpecialKeys();
	    break;
	  case 113:
	    // The data is read as a name and re-dispatched, so it goes back through the queue as new
	    // events rather than being handled here.
	    dispatchName(new String(data));
	    break;
	  case 120:
	    session.disconnectOrConfirm(false);
	    break;
	  case 122:
	    session.disconnectOrConfirm(true);
	    break;
	}
      } catch (Exception ex) {
	Log.logObject("Exception dispatching: "+type+" "+ex.toString()+" "+ex.getMessage());
      } catch (Error er) {
	Log.logObject("Error dispatching: "+type+" "+er.toString()+" "+er.getMessage());
      }
    }
  }
}
