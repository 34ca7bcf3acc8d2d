package de.ralmevia.bluespot.wifi.entities;

public class ServerError{

    /**
     * Field keeps its capitalised name as it stands; the getter returns it unchanged.
     */
    private String Error;

    public ServerError(){

    }

    public String getError() {
        return Error;
    }
}
