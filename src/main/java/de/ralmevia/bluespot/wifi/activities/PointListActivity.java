/*
 * Declares an activity that adds nothing to the support-library FragmentActivity it extends.
 */
package de.ralmevia.bluespot.wifi.activities;

import android.support.v4.app.FragmentActivity;

public class PointListActivity extends FragmentActivity {

}
