/*
 * Splits a millisecond span into whole totals per unit and into remainders per unit, and formats
 * it as a four-digit "HH:MM" or "MM:SS" text.
 */
package de.ralmevia.bluespot.wifi.misc;

public class TimeSpan {
	long minutes, seconds, hours, milliseconds;
	long days = 0;
	
	long totalMilliseconds = 0;
	long totalSeconds = 0;
	long totalHours = 0;
	long totalDays = 0;
	long totalMinutes = 0;
	
	
	/**
	 * Only seconds, minutes and totalHours are set, so totalMinutes stays 0 and toStringFourDigits
	 * uses the minutes-and-seconds form.
	 */
	public TimeSpan(int _totalHours, int _minutes, int _seconds)
	{
		seconds =_seconds;
	    minutes = _minutes;
	    totalHours = _totalHours;
	}

	
	public TimeSpan(long totalSpanMillis)
	{
		long numberOfMSInASecond = 1000;
	    long numberOfMSInAMinute = numberOfMSInASecond * 60;
	    long numberOfMSInAnHour = numberOfMSInAMinute * 60;
	    long numberOfMSInADay = numberOfMSInAnHour * 24;

	    // For 3,725,500 ms the totals are 3725 s, 62 min, 1 h and 0 days, and the remainders below
	    // are 1 h, 2 min, 5 s and 500 ms.
	    totalMilliseconds = totalSpanMillis;
	    totalSeconds = totalMilliseconds / numberOfMSInASecond;
	    totalMinutes = totalMilliseconds / numberOfMSInAMinute;
	    totalHours = totalMilliseconds / numberOfMSInAnHour;
	    totalDays = totalMilliseconds / numberOfMSInADay;
		
	    hours = totalHours - totalDays * 24;
	    minutes = totalMinutes - totalHours * 60;
	    seconds = totalSeconds - totalMinutes * 60;
	    milliseconds = totalMilliseconds - totalSeconds * 1000;
	}
	
	
	public TimeSpan() {
	}


	public int getSeconds() {
		return (int)seconds;
	}

	
	public int getMinutes() {
		return (int)minutes;
	}
	
	
	public int getTotalHours() {
		return (int)totalHours;
	}
	
	public String toStringFourDigits() {
		// 62 total minutes give "01:02", while 125,000 ms gives 2 total minutes and "02:05".
		if (totalMinutes > 59) {
			return toStringTotalHoursColonMinutes();
		}
		else {
			return toStringTotalMinutesColonSeconds();
		}
	}
	
	
	public String toStringTotalHoursColonMinutes() {
	    return (totalHours < 10 ? "0" : "") + String.valueOf(totalHours) + ":" + (minutes < 10 ? "0" : "")  + String.valueOf(minutes);
	}
	
	
	public String toStringTotalMinutesColonSeconds() {
	    return (totalMinutes < 10 ? "0" : "") + String.valueOf(totalMinutes) + ":" + (seconds < 10 ? "0" : "")  + String.valueOf(seconds);
	}


	public int getTotalSeconds() {
		return (int)totalSeconds;
	}
}
