package de.ralmevia.bluespot.wifi.entities;

/**
 * Account details as the portal returns them.
 */
public class User {

    private String username;
    private String email;

    public User() {

    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
