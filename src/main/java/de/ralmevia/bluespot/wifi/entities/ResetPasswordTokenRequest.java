package de.ralmevia.bluespot.wifi.entities;

/**
 * Asks for a password reset token with the answer to the user's security question.
 */
public class ResetPasswordTokenRequest {

    private final int question;
    private final String answer;

    /**
     * question is SecurityQuestion's number, not the spinner position.
     */
    public ResetPasswordTokenRequest(int question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
