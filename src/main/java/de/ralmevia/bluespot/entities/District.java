/*
 * Serializable district with a name and a boxed id that stays null when unset.
 */
package de.ralmevia.bluespot.entities;

import java.io.Serializable;

public class District extends BluespotEntity implements Serializable {

	public Long id;
	public String name;

	@Override
	public String toString() {
		return "District{id=" + id + ", name='" + name + "'}";
	}
}
