/*
 * Declares an empty public class with no members.
 */
package de.ralmevia.bluespot.wifi.misc;

public class GetDataWebclient {
}
