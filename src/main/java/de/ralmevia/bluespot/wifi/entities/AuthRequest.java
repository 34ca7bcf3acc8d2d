/*
 * Holds the fixed API credentials, an access-type value and this installation's identifier from
 * Installation.id, built once per request from a Context.
 */
package de.ralmevia.bluespot.wifi.entities;

import android.content.Context;

import de.ralmevia.bluespot.data.Installation;

public class AuthRequest {

    private final String username;
    private final String password;
    private final String accessType;
    private final String deviceUUID;

    public AuthRequest(Context context){
        username = "bluespotapi";
        password = "YOUR_API_PASSWORD";
        accessType = "de.ralmevia.bluespot";
        deviceUUID = Installation.id(context);
    }
}
