/*
 * Fallback response that always reports a fault, while code, body and error all return null.
 */
package de.ralmevia.bluespot.wifi.entities;

public class DefaultResponse implements ResponseInterface {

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
        return true;
    }

    @Override
    public Error getError() {
        return null;
    }
}
