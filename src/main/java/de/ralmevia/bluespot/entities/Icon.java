/*
 * Gson-mapped icon: a URL string and its type.
 */
package de.ralmevia.bluespot.entities;

import java.io.Serializable;

public class Icon extends BluespotEntity implements Serializable {

	public String url;

	public String type;

}
