package de.ralmevia.bluespot.wifi.activities;

import android.os.Bundle;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.BluespotActivity;
import de.ralmevia.bluespot.wifi.fragments.HotspotListFragment;
import de.ralmevia.bluespot.wifi.fragments.HotspotMapFragment;

/**
 * Shows the hotspots on a map above a list of them. Both fragments take the hotspots and the
 * location from the application.
 */
public class HotspotActivity extends BluespotActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_activity_hotspot);

        // After recreation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            // Adding them again would put a second map and list over the restored ones.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.hotspot_map_container, HotspotMapFragment.newInstance())
                    .add(R.id.hotspot_list_container, HotspotListFragment.newInstance())
                    .commit();
        }
    }
}
