package de.ralmevia.bluespot.wifi.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

    /**
     * @return "de" when the default locale is German, "en" otherwise
     */
    public static String getLanguage() {
        // Only the language is compared, so de-AT and de-CH also give "de".
        return Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage()) ? "de" : "en";
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding after all bytes are in keeps a multi-byte character that straddles two
            // reads intact.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            is.close();
        }
    }

    /**
     * @return the MD5 hash of the UTF-8 bytes of text, as 32 lower-case hex digits
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two digits per byte: 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has MD5 and UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
