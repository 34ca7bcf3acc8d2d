package de.ralmevia.bluespot.wifi.entities;

/**
 * A security question by its number on the server and its text for display.
 */
public class SecurityQuestion {

    private final int number;
    private final String text;

    public SecurityQuestion(int number, String text) {
        this.number = number;
        this.text = text;
    }

    /**
     * The number the server knows the question by; this, not the list position, is sent.
     */
    public int getNumber() {
        return number;
    }

    /**
     * The text, as the spinner shows it.
     */
    @Override
    public String toString() {
        return text;
    }
}
