/*
 * Abstract entity base whose TAG holds the runtime subclass's full class name, for logging.
 */
package de.ralmevia.bluespot.entities;

public abstract class BluespotEntity {

	protected final String TAG = this.getClass().getName();

}
