package de.ralmevia.bluespot.wifi.backend;

import de.ralmevia.bluespot.wifi.entities.LoginRequest;
import de.ralmevia.bluespot.wifi.entities.LogoutRequest;
import de.ralmevia.bluespot.wifi.entities.RegisterRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordRequest;
import de.ralmevia.bluespot.wifi.entities.ResetPasswordTokenRequest;
import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.entities.SendPasswordResetEmailRequest;
import de.ralmevia.bluespot.wifi.exception.JsonException;

/**
 * This interface provides all rest calls that the provisioning server replies to.
 * <p>
 * For those calls the requests and the responses need to be represented by java model classes with
 * the same layout as the required and returned JSON objects.
 * 
 */
public interface INetworkBackend {

	/**
	 * Resolves the location id of the hotspot to which the phone is connected to.
	 * 
	 * @return location id to which the phone is connected to
	 * @throws JsonException if the call fails
	 */
    public String getLocationId() throws JsonException;

    /**
     * Registers a new user account with provided credentials, retrieves the user's UID in exchange.
     * 
     * @param rRequest, the authentication details
     * @return a RegisterResponse containing the user's details
     * @throws JsonException if the call fails
     */
    public ResponseInterface createUser(RegisterRequest rRequest) throws JsonException;

    /**
     * Logs the user with this uid into the portal. Returns a LoginResponse on success or a
     * FaultResponse otherwise.
     */
    public ResponseInterface login(LoginRequest lRequest, String uid) throws JsonException;

    public ResponseInterface logout(LogoutRequest lRequest, String uid) throws JsonException;

    /**
     * Fetches the stored details of the user. The language selects the response language, and
     * anything but "de" is sent as "en".
     */
    public ResponseInterface getUserDetails(String uId, String lang) throws JsonException;

    public ResponseInterface getResetPasswordToken(ResetPasswordTokenRequest rptRequest, String uId) throws JsonException;

    /**
     * Sets a new password using the token obtained from getResetPasswordToken for the same user.
     */
    public ResponseInterface resetPassword(ResetPasswordRequest rpRequest, String token, String uId) throws JsonException;

    /**
     * Asks the server to mail a reset link. Note that the uid comes first here, unlike in the
     * other methods.
     */
    public ResponseInterface sendPasswordResetEmail(String uId, SendPasswordResetEmailRequest rpeRequest) throws JsonException;
}
