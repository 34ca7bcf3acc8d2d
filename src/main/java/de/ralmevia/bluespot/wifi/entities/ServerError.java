package de.ralmevia.bluespot.wifi.entities;

public class ServerError{

    /**
     * Capitalised as the key in the server's JSON ({"Error":...}), from which Gson fills it.
     */
    private String Error;

    public ServerError(){

    }

    public String getError() {
        return Error;
    }
}
