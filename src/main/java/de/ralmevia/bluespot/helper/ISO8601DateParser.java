package de.ralmevia.bluespot.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses ISO 8601 date-times such as "2013-05-01T12:00:00Z" or "2013-07-08T08:34:33+02:00". A
 * zone is required.
 */
public class ISO8601DateParser {

    public static Date parse(String input) throws ParseException {
        String s = input.trim();

        // "Z" and "+hh:mm" become the "+hhmm" form SimpleDateFormat's Z reads.
        if (s.endsWith("Z") || s.endsWith("z")) {
            // For example, "2013-05-01T12:00:00Z" becomes "2013-05-01T12:00:00+0000".
            s = s.substring(0, s.length() - 1) + "+0000";
        } else {
            int n = s.length();
            // Drops the colon of a trailing "+hh:mm", e.g. "+02:00" becomes "+0200". Fractional
            // seconds are not accepted.
            if (n > 6 && s.charAt(n - 3) == ':' && (s.charAt(n - 6) == '+' || s.charAt(n - 6) == '-')) {
                s = s.substring(0, n - 3) + s.substring(n - 2);
            }
        }

        // A new instance per call, because SimpleDateFormat is not thread-safe. Non-lenient
        // parsing rejects values such as month 13.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        df.setLenient(false);
        return df.parse(s);
    }
}
