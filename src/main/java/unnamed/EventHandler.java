package unnamed;

/**
 * EventHandler coalesces queued events and dispatches them to the session
 * and the terminal view.
 */
public final class EventHandler extends EventDispatcher 
{
  private TerminalSession game;
  private TerminalItem board;

  public EventHandler(TerminalSession g, TerminalItem b) {
    game = g;
    board = b;
  }

  /**
   * With no session or view, handleEvent ignores every event.
   */
  public EventHandler() {
    game = null;
    board = null;
  }

  public final boolean canMerge(Event eventA, Event eventB) {
    if (eventA.type == eventB.type) {
      
  switch (eventA.type) {
	
	case 0:
	  {
	    // Appends the new bytes after the queued ones. For example, {1,2} then {3} gives {1,2,3}.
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
	  // These open screens, so a repeat is dropped.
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
    byte[] dent = event.data;

    if (game != null && board != null) {
      try {
	switch (type) {
	  
	  case 0:
	    {
	      game.sendData(dent, false, false);
	      break;
	    }
	  case 1:
	    {
	      game.sendInput(new byte[0], true);
	      break;
	    }
	  case 2:
	    {
	      game.sendData(dent, false, true);
	      break;
	    }
	  case 5:
	    {
	      game.showMenu();
	      break;
	    }
	  case 10:
	    {
	      // With local echo, arrows scroll the view. Otherwise they send cursor-key letters.
	      if (game.localEchoEnabled) {
		// Without data, one step is used. Otherwise the first byte sets the step count.
		board.scrollViewDown(dent == null ? 1 : (int)dent[0]);
		board.scheduleRepaint(0, 0L);
	      } else {
		game.sendCursorKey('A');
	      }
	      break;
	    }
	  case 11:
	    {
	      if (game.localEchoEnabled) {
		if (board.scrollViewUp(dent == null ? 1 : (int)dent[0])) {
		  board.scheduleRepaint(0, 0L);
		} 
	      } else {
		game.sendCursorKey('B');
	      }
	      break;
	    }
	  case 12:
	    {
	      if (game.localEchoEnabled) {
		board.scrollViewLeft(dent == null ? 1 : (int)dent[0]);
		board.scheduleRepaint(0, 0L);
	      } else {
		game.sendCursorKey('D');
	      }
	      break;
	    }
	  case 13:
	    {
	      if (game.localEchoEnabled) {
		board.scrollViewRight(dent == null ? 1 : (int)dent[0]);
		board.scheduleRepaint(0, 0L);
	      } else {
		game.sendCursorKey('C');
	      }
	      break;
	    }
	  case 20:
	    {
	      board.scrollViewDown(dent == null ? 1 : (int)dent[0]);
	      board.scheduleRepaint(0, 0L);
	      break;
	    }
	  case 21:
	    {
	      // scrollViewUp returning false opens the menu instead.
	      if (board.scrollViewUp(dent == null ? 1 : (int)dent[0])) {
		board.scheduleRepaint(0, 0L);
	      } else {
		game.showMenu();
	      }
	      break;
	    }
	  case 22:
	    {
	      board.scrollViewLeft(dent == null ? 1 : (int)dent[0]);
	      board.scheduleRepaint(0, 0L);
	      break;
	    }
	  case 23:
	    {
	      board.scrollViewRight(dent == null ? 1 : (int)dent[0]);
	      board.scheduleRepaint(0, 0L);
	      break;
	    }
	  case 24:
	    game.sendCursorKey('A');
	    break;
	  case 25:
	    game.sendCursorKey('B');
	    break;
	  case 26:
	    game.sendCursorKey('D');
	    break;
	  case 27:
	    game.sendCursorKey('C');
	    break;
	  case 30:
	    game.showInputBox();
	    break;
	  case 66:
	    board.clearScrollback(); 
	    break;
	  case 67:
	    TerminalSession.resetLog();
	    break;
	  case 88:
	    board.clearScrollbackAndScreen();
	    break;
	  case 100:
	    game.setLocalEchoEnabled(!game.localEchoEnabled);
	    break;
	  case 101:
	    game.setLocalEchoEnabled(true);
	    break;
	  case 102:
	    game.setLocalEchoEnabled(false);
	    break;
	  case 104:
	    game.setFullScreen(!game.isFullScreen());
	    break;
	  case 105:
	    game.setFullScreen(true);
	    break;
	  case 106:
	    game.setFullScreen(false);
	    break;
	  case 110:
	    game.showSettings();
	    break;
	  case 111:
	    game.showBindings();
	    break;
	  case 112:
	    game.showLog();
	    break;
	  case 113:
	    // The payload is a binding name, dispatched again through nameBindings from the worker
	    // thread.
	    dispatchName(new String(dent));
	    break;
	  case 120:
	    game.disconnectOrReturn(false);
	    break;
	  case 122:
	    game.disconnectOrReturn(true);
	    break;
	}
      } catch (Exception ex) {
	// Exceptions and errors are logged so that one bad event does not end the worker loop.
	Log.logObject("Exception dispatching: "+type+" "+ex.toString()+" "+ex.getMessage());
      } catch (Error er) {
	Log.logObject("Error dispatching: "+type+" "+er.toString()+" "+er.getMessage());
      }
    }
  }
}
