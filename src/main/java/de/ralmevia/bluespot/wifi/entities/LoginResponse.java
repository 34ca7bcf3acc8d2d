/*
 * Successful login result: isFault is always false, and code, body and error are all null.
 */
package de.ralmevia.bluespot.wifi.entities;

public class LoginResponse implements ResponseInterface {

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
}
