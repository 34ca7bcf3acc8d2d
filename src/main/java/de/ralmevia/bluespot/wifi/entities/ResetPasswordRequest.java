package de.ralmevia.bluespot.wifi.entities;

/**
 * The new password, sent with a reset token.
 */
public class ResetPasswordRequest {

    private final String password;

    /**
     * Sent as typed. The caller refuses an empty password before building this.
     */
    public ResetPasswordRequest(String password) {
        this.password = password;
    }
}
