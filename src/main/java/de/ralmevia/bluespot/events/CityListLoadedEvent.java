/*
 * Carries the loaded city list and info pages together as one event; the constructor stores the
 * given lists as they are, and the getters return those same references.
 */
package de.ralmevia.bluespot.events;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;

import java.util.List;

public class CityListLoadedEvent {
    
    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = CityListLoadedEvent.class.getName();
    
    List<City> cityList;
    List<InfoPage> infoPages;
    
    
    public CityListLoadedEvent(List<City> cityList, List<InfoPage> infoPages) {
        Log.d(TAG, "Application startup: CityListLoadedEvent construct");
        
        this.cityList = cityList;
        this.infoPages = infoPages;
    }
    
    public List<City> getCityList() {
        return cityList;
    }
    
    public List<InfoPage> getInfoPages() {
        return infoPages;
    }
    
}
