package de.ralmevia.bluespot.tests;

import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.data.DataHandlerOnlineFull;
import de.ralmevia.bluespot.entities.City;

import java.util.List;

import junit.framework.TestCase;

public class TestDataHandler extends TestCase {

    private DataHandler dataHandler;

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Both constructor arguments are null, so getCities must work without them here.
        dataHandler = new DataHandlerOnlineFull(null, null);
    }

    public void testGetCities(){
        // Asserts that a non-empty list comes back, so the test depends on what
        // DataHandlerOnlineFull can reach at run time.
        List<City> cities = dataHandler.getCities(false);

        assertNotNull("List is not null", cities);
        assertFalse("List is not empty", cities.isEmpty());
    }

}
