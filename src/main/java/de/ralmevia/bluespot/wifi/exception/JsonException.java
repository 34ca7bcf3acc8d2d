package de.ralmevia.bluespot.wifi.exception;

/**
 * Thrown by the backends when a call brought no usable answer.
 */
public class JsonException extends Exception {

    /**
     * ForgotPasswordActivity only logs the message and shows its own generic error.
     */
    public JsonException(String message) {
        super(message);
    }
}
