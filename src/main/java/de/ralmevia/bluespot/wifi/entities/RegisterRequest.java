/*
 * Carries a new account's email, username, password, security question number with its answer, and
 * location id as final fields set by the constructor; no getters or other methods read them here.
 */
package de.ralmevia.bluespot.wifi.entities;

public class RegisterRequest {

    private final String email;
    private final String username;
    private final String password;
    private final int question;
    private final String answer;
    private final String locationID;

    /**
     * A null location id is left out of the JSON.
     */
    public RegisterRequest(String email, String username, String password, int question, String answer, String locationID) {
        this.email = email;
        this.username = username;
        this.password = password;
        this.question = question;
        this.answer = answer;
        this.locationID = locationID;
    }

}
