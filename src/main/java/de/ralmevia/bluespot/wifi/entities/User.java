package de.ralmevia.bluespot.wifi.entities;

/**
 * Account details as the portal returns them.
 */
public class User {
}
