/*
 * Base activity that holds the shared city list, info page list and online data handler for its
 * subclasses. The handler is created in onCreate from this activity and its context object.
 */
package de.ralmevia.bluespot.activities;

import android.os.Bundle;

import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;

import java.util.List;

/**
 * Abstract activity holding the city list, the info pages and the online data handler.
 */
public abstract class CityListHandlerActivity extends BluespotActivity  {
	private static final String TAG = CityListHandlerActivity.class.getName();

	protected List<City> cityList;
	protected List<InfoPage> infoPageList;
	/**
	 * Null until onCreate runs, so subclass code that uses it must come after super.onCreate.
	 */
	protected DataHandlerOnlineBase dataHandler;

    protected long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialise the OnlineDataHandler
		dataHandler = new DataHandlerOnlineBase(this, getBluespotContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
