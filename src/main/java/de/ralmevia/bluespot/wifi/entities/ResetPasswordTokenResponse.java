/*
 * Non-fault response carrying a password reset token, which getPasswordResetToken returns as
 * stored, possibly null; code, body and error are all null.
 */
package de.ralmevia.bluespot.wifi.entities;

public class ResetPasswordTokenResponse implements  ResponseInterface {

    private String resetToken;

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public boolean isFault() {
        return false;
    }

    @Override
    public Error getError() {
        return null;
    }

    public String getPasswordResetToken(){
        return resetToken;
    }
}
