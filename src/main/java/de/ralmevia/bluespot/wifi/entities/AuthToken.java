/*
 * Holds an access token and its expiry; isValid is true only while validUntil lies in the future,
 * and a missing token reads as empty.
 */
package de.ralmevia.bluespot.wifi.entities;

import java.util.Calendar;
import java.util.Date;

public class AuthToken {

    private String accessToken;
    private Date validUntil;

    public AuthToken(){

    }

    public boolean isValid(){
        return validUntil != null && validUntil.after(Calendar.getInstance().getTime());
    }

    public String getAccessToken(){
        return accessToken == null ? "" : accessToken;
    }

}
