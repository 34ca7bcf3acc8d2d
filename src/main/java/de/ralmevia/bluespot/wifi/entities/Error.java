package de.ralmevia.bluespot.wifi.entities;

/**
 * Return type of ResponseInterface.getError; every response returns null.
 */
public class Error {
}
