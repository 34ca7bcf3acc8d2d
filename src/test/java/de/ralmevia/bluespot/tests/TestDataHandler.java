/*
 * Robolectric test that obtains a DataHandler the way an activity would and checks that
 * getCities(false) returns a non-empty list of cities.
 */
package de.ralmevia.bluespot.tests;

import android.app.Activity;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.Configuration;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.City;

import java.util.List;

import junit.framework.TestCase;
import stubs.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestDataHandler extends TestCase {

    /**
     * JUnit applies this public rule around each test method.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    private DataHandler dataHandler;

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Built as the app builds it: from the BluespotContext of an activity, against the stand-in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both setup calls run on the activity before the BluespotContext is created, so their
        // settings apply when the handler is obtained.
        Device.nameNetworks(activity);
        Configuration.setupDefaults(activity);
        dataHandler = new BluespotContext(activity).getDataHandler();
    }

    @Test
    public void testGetCities(){
        List<City> cities = dataHandler.getCities(false);

        assertNotNull("List is not null", cities);
        assertFalse("List is not empty", cities.isEmpty());
    }

}
