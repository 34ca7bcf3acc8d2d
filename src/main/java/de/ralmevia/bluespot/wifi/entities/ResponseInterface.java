/*
 * Common contract for server responses: status code, body, fault flag and error.
 */
package de.ralmevia.bluespot.wifi.entities;

public interface ResponseInterface{


    public String getCode();

    public String getBody();

    public boolean isFault();

    public Error getError();

}
