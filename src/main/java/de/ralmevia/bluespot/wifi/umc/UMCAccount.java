/*
 * Holds one user's login email, password, names and auto-login flag as public fields, with nothing
 * here checking or saving them.
 */
package de.ralmevia.bluespot.wifi.umc;

public class UMCAccount {

	public boolean autoLogin = false;
	public String email = "";
	public String password = "";
	public String firstName = "";
	public String lastName = "";

	public void setAutoLogin(boolean b) {
		this.autoLogin = b;
	}
	
	public boolean isAutoLoginAccount() {
		return autoLogin;
	}
}
