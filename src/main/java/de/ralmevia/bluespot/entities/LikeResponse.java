package de.ralmevia.bluespot.entities;

import java.io.Serializable;

/**
 * Server answer to a like or unlike; status is "ok" on success.
 */
public class LikeResponse extends BluespotEntity implements Serializable {

	public String status;
	/**
	 * Gson leaves liked false when the key is absent.
	 */
	public boolean liked;

	@Override
	public String toString() {
		return "LikeResponse{status='" + status + "', liked=" + liked + "}";
	}
}
