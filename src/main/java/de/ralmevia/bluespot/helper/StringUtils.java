package de.ralmevia.bluespot.helper;

import java.util.Collection;
import java.util.Locale;

public class StringUtils {

    /**
     * Joins the strings with the separator between them, e.g. ["a", "b"] and ", " give "a, b".
     */
    public static String join(Collection<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        // An empty collection gives "". The separator goes only between elements.
        for (String s : strings) {
            sb.append(sep).append(s);
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Formats a byte count, e.g. 1536 gives "1.5 KiB" (si false) or "1.5 kB" (si true).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            // Negative counts also end up here, e.g. "-5 B".
            return bytes + " B";
        }
        // exp is the floor of log base unit. For 1536 bytes, log1024 is about 1.06, so exp is 1
        // and the unit is "K". A long never exceeds exp 6 ("E").
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Replaces every non-ASCII character with its numeric HTML entity, e.g. "ü" gives "&#252;", so
     * the text survives WebView.loadData.
     */
    public static String unicodeLettersToHTMLString(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            if (cp > 127) {
                // Works by code point, so a surrogate pair becomes one entity, e.g. U+1F600 gives
                // "&#128512;".
                sb.append("&#").append(cp).append(';');
            } else {
                // The cast is lossless because cp is at most 127.
                sb.append((char) cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
