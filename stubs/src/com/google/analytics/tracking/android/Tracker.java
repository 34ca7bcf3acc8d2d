// Stand-in for Google Analytics v3 (not served by any registry here): keeps the tracker's fields
// and the hits sent in memory; nothing is recorded while the app is opted out. Safe to use from
// worker threads.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public synchronized void set(String key, String value) {
        mFields.put(key, value);
    }

    /** Records the hit, merged over the tracker's fields, unless the app is opted out. */
    public synchronized void send(Map<String, String> params) {
        if (mAnalytics.isAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        mHits.add(hit);
    }
}
