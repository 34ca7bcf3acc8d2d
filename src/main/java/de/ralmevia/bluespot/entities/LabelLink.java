package de.ralmevia.bluespot.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * LabelLink class for LabeledEntity subclasses.
 */
public class LabelLink extends BluespotEntity implements Serializable {

	/**
	 * Only this id is read by LabeledEntity; expires is not checked there.
	 */
	public Long id;
	public Date expires;

}
