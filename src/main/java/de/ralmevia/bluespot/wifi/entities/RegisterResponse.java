/*
 * Every ResponseInterface method answers null or false here, so callers recognise a registration
 * success by this type. ID has no setter, so it stays null unless it is set by reflection.
 */
package de.ralmevia.bluespot.wifi.entities;

/**
 * Successful registration; carries the new user's id.
 */
public class RegisterResponse implements ResponseInterface {

    private String ID;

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

    public String getID() {
        return ID;
    }
}
