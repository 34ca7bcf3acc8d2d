/*
 * Holds a beacon's metadata as a read-only tree: BeaconMetadataPojo wraps a Premieren, whose
 * nearby list holds PremierePojo entries with identifier, notification text and URL, and only
 * deserialization sets the values.
 */
package de.ralmevia.bluespot.beacon.pojo;

import java.util.List;

/**
 * Metadata of a beacon as sent by the backend:
 * {"premieren":{"nearby":[{"identifier":..,"notification":..,"url":..}]}}
 */
public class BeaconMetadataPojo {

    /**
     * Stays null when the JSON has no "premieren" key, since nothing else sets it.
     */
    private Premieren premieren;

    public Premieren getPremieren() {
        return premieren;
    }

    public static class Premieren {

        private List<PremierePojo> nearby;

        public List<PremierePojo> getNearby() {
            return nearby;
        }
    }

    public static class PremierePojo {

        private String identifier;
        private String notification;
        private String url;

        public String getIdentifier() {
            return identifier;
        }

        public String getNotification() {
            return notification;
        }

        public String getUrl() {
            return url;
        }
    }
}
