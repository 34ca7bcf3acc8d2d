package de.ralmevia.bluespot.wifi.backend;

import de.ralmevia.bluespot.wifi.entities.ResponseInterface;
import de.ralmevia.bluespot.wifi.exception.JsonException;

/**
 * This interface provides all rest calls that the provisioning server replies to.
 * <p>
 * For those calls the requests and the responses need to be represented by java model classes with
 * the same layout as the required and returned JSON objects.
 * 
 */
public interface ICenterBackend {

    /**
     * Returns the privacy policy of the hotspot provider.
     * 
     * @return the privacy policy
     * @throws JsonException if no data were returned.
     */
    public ResponseInterface getPrivacyPolicy() throws JsonException;

    /**
     * Returns the terms and conditions of the hotspot provider for this location.
     * 
     * @param locationId
     * @param language
     * @return the terms and conditions
     * @throws JsonException if no data were returned.
     */
    public ResponseInterface getTerms(String locationId, String language) throws JsonException;

    /**
     * This service provides a complete list of all hotspot locations incl. accurate geo-coordinates and further basic parameters. It
     * can further be used to create a full copy of the hotspot database on a smartphone.
     * 
     * @return a list of all hotspots
     * @throws JsonException if no data were returned.
     */
    public ResponseInterface getHotspotDatabase() throws JsonException;
}
