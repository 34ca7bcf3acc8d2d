package de.ralmevia.bluespot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "de.ralmevia.bluespot";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "multicity";
    public final static int VERSION_CODE = 20;
    public final static String VERSION_NAME = "3.0";
    public final static boolean SINGLE_CITY = false;
    public final static String CITY_NAME = "";
    public final static String AUTH_USERNAME = "API_USERNAME_PLACEHOLDER";
    public final static String AUTH_PASSWORD = "API_PASSWORD_PLACEHOLDER";
    public final static String WIFI_NETWORK_BACKEND = "http://localhost/wifi-network";
    public final static String WIFI_CENTER_BACKEND = "http://localhost/wifi-center";
    public final static String WIFI_LOCATION_BACKEND = "http://localhost/wifi-location/authen/?Host=getlocationid";
    public final static String BEACON_BACKEND = "http://localhost/beacon-api";
}
