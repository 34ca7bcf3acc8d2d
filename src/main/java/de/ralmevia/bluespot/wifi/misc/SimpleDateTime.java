/*
 * Measures how much time has passed since a stored reference date and shifts dates by minutes,
 * seconds or milliseconds. getDurationSince returns the gap to now as a TimeSpan. SubstractSeconds
 * moves the reference date earlier, so later durations grow by that many seconds.
 */
package de.ralmevia.bluespot.wifi.misc;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SimpleDateTime {
	Date referenceDate;
	Calendar calendar = Calendar.getInstance();
	
	
	public SimpleDateTime(Date _referenceDate) {
		referenceDate = _referenceDate;
	}
	
	
	public TimeSpan getDurationSince() {
		// Calculate the required timespan
		GregorianCalendar calRef = new GregorianCalendar();
		calRef.setTime(referenceDate);
		GregorianCalendar calNow = new GregorianCalendar(); //get current date time with Calendar()
		
		long tRef = calRef.getTime().getTime();
		long tNow = calNow.getTime().getTime();
		
		// This is negative when the reference date lies in the future.
		long totalSpanMillis = tNow - tRef;
		
		return new TimeSpan(totalSpanMillis);
	}
	
	
    public static Date AddMinutes(Date date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add carries overflow into larger fields, so 90 minutes added to 10:00 gives
        // 11:30, and a negative offset moves backwards.
        cal.add(Calendar.MINUTE, offset);
        return cal.getTime();
    }
    
    
    public static Date AddMilliseconds(Date date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MILLISECOND, offset);
        return cal.getTime();
    }
    
    
    public static Date AddSeconds(Date date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, offset);
        return cal.getTime();
    }
    
    
    public void SubstractSeconds(int secondsActivationDuration) {
    	// Subtracting 60 seconds makes the next getDurationSince result 60 seconds longer.
    	referenceDate = AddSeconds(referenceDate, (secondsActivationDuration * (-1)));
    }
	
}
