/*
 * Carries a MAC address and location id for logout, storing a null location id as "0".
 */
package de.ralmevia.bluespot.wifi.entities;

public class LogoutRequest {

    private final String macAddress;
    private final String locationID;

    public LogoutRequest(String macAddress, String locationID){
        this.macAddress = macAddress;
        this.locationID = (locationID == null) ? "0" : locationID;
    }

}
