/*
 * Inherits the fields of User and exposes them as a response that never reports a fault, with
 * code, body and error all null.
 */
package de.ralmevia.bluespot.wifi.entities;

public class UserResponse extends User implements ResponseInterface {

    public UserResponse() {
        super();
    }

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
