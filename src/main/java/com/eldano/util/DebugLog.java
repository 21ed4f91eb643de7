/*
 * Appends timestamped messages to a shared static buffer that callers read directly; null messages
 * are ignored.
 */
package com.eldano.util;

import java.util.Calendar;
import java.util.Date;

public final class DebugLog {
	
    public static StringBuffer log = new StringBuffer();
    public static Calendar calendar = Calendar.getInstance();
    private static boolean enabled = true;
    
    public static void log(int i)
    {
    	log(""+i);
    }
    
    public static void log(Object s) {
            if (enabled==false || s==null) return;
            calendar.setTime(new Date());
            // Time fields are not zero-padded, so 9:05:03.007 gives "9:5:3:7"; once the buffer
            // passes 5000 characters, the oldest text is cut so the last 4000 remain, possibly
            // mid-entry.
            log.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).append(":").append(calendar.get(Calendar.SECOND)).append(":").append(calendar.get(Calendar.MILLISECOND)).append(" - ").append(s).append(" \n");
            // keep the log buffer small
            if (log.length()>5000) log.delete(0, log.length()-4000);
    }
}
