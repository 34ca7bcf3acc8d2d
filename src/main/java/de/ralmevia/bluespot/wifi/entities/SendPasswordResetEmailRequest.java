/*
 * Carries the language and captive portal values for a password reset email request, set once.
 */
package de.ralmevia.bluespot.wifi.entities;

public class SendPasswordResetEmailRequest {

    private final String language;
    private final String captivePortal;

    public SendPasswordResetEmailRequest(String language, String captivePortal) {
        this.language = language;
        this.captivePortal = captivePortal;
    }
}
