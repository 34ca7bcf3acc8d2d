/*
 * IOException that reports the same fixed no-connection message however it was constructed.
 */
package de.ralmevia.bluespot.data;

import java.io.IOException;

public class NoConnectionException extends IOException {

    @Override
    public String getMessage() {
        return "No internet connection available";
    }

}
