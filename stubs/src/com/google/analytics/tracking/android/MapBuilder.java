// Stand-in for Google Analytics v3 (not served by any registry here): builds a hit as a map of
// field names to values.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set(Fields.HIT_TYPE, "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set(Fields.HIT_TYPE, "event")
                .set(Fields.EVENT_CATEGORY, category)
                .set(Fields.EVENT_ACTION, action)
                .set(Fields.EVENT_LABEL, label)
                .set(Fields.EVENT_VALUE, value == null ? null : value.toString());
    }

    public MapBuilder set(String key, String value) {
        if (value != null) {
            mMap.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
