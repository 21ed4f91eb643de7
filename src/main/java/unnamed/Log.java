package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Logging class facilitates debugging situations where we would otherwise need a console
 */
public final class Log
{
	/**
	 * Buffer to store log messages
	 */
	public static StringBuffer logBuffer = new StringBuffer();
	
	public static Calendar calendar = java.util.Calendar.getInstance();
	
  /**
   * Logs an exception to system out
   * @param ex The exception to log
   */
  public static void logException(Exception ex){
    ex.printStackTrace();
    logObject(ex);
  }
  
	/**
	 * Adds the specified message to the log
	 * @param msg The text to add to the log
	 */
	public static void logObject(Object msg){
		
	  if (Log.enabled){

	    // A null message is dropped entirely, with no timestamp line.
	    if (msg == null) {
	      return;
	    }
	    
	    Log.calendar.setTime(new Date());
	    StringBuffer sb = new StringBuffer();
	    
	    // Fields are not zero-padded: 09:05:03.007 prints as 9:5:3:7.
	    sb.append(Log.calendar.get(java.util.Calendar.HOUR_OF_DAY));
	    sb.append(":");
	    sb.append(Log.calendar.get(java.util.Calendar.MINUTE));
	    sb.append(":");
	    sb.append(Log.calendar.get(java.util.Calendar.SECOND));
	    sb.append(":");
	    sb.append(Log.calendar.get(java.util.Calendar.MILLISECOND));
	    
	    sb.append(" - ");
	    
	    sb.append(msg);
	    
	    sb.append(" \n");
	    
	    System.out.print(sb.toString());
	    
	    Log.logBuffer.append(sb.toString());
	    
	    // Past 5000 chars only the newest 4000 are kept. At 5100 chars the first 1100 are dropped.
	    if (Log.logBuffer.length() > 5000) {
	      Log.logBuffer.delete(0, Log.logBuffer.length() - 4000);
	    }
	  }
	}
	
  public static void logInt(int i){
    logObject(new StringBuffer().append(i).toString());
  }
  
  
  /**
   * Controls whether logging is enabled
   */
  private static boolean enabled = true;
}
