package de.ralmevia.bluespot.wifi.entities;

/**
 * Status code and status message of a failed call.
 */
public class Error {

    private final String code;
    private final String message;

    public Error(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
