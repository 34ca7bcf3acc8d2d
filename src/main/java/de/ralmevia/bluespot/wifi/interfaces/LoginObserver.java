package de.ralmevia.bluespot.wifi.interfaces;

/**
 * Reports back the result of a login operation.
 */
public interface LoginObserver {
    /**
     * Called the login was successfully or unsuccessfully.
     *
     * @param success <code>true</code> if the user was logged in successfully,
     *                <code>false</code> otherwise.
     */
    public void onLoggedIn(boolean success);
}
