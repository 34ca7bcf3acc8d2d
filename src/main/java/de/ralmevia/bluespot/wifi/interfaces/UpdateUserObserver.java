package de.ralmevia.bluespot.wifi.interfaces;

/**
 * Reports back the result of an updating of user data.
 */
public interface UpdateUserObserver {
    /**
     * Called after the update failed or succeeeded.
     *
     * @param success <code>true</code> if the user was updated successfully,
     *                <code>false</code> otherwise.
     */
    public void onUserUpdated(boolean success);
}
