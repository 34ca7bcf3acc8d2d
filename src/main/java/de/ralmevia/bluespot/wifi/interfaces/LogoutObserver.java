package de.ralmevia.bluespot.wifi.interfaces;

/**
 * Reports back the result of a logout operation.
 */
public interface LogoutObserver {
    /**
     * Called after the logout was successfully or unsuccessfully.
     *
     * @param success <code>true</code> if the user was logged out successfully,
     *                <code>false</code> otherwise.
     */
    public void onLoggedOut(boolean success);
}
