/*
 * Carries a MAC address, location id and password for login; a null location id is stored as "0",
 * so that field is never null.
 */
package de.ralmevia.bluespot.wifi.entities;

import android.support.annotation.Nullable;

public class LoginRequest {

    private final String macAddress;
    private final String locationID;
    private final String password;

    public LoginRequest(String macAddress, @Nullable  String locationID, String password){
        this.macAddress = macAddress;
        this.locationID = (locationID == null) ? "0" : locationID;
        this.password = password;
    }

}
