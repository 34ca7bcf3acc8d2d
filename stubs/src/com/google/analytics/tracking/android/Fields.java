// Stand-in for Google Analytics v3 (not served by any registry here): the hit field names the app uses.
package com.google.analytics.tracking.android;

public final class Fields {

    /**
     * Package-private here; the library's Fields constants are public.
     */
    static final String HIT_TYPE = "&t";
    public static final String SCREEN_NAME = "&cd";
    public static final String SESSION_CONTROL = "&sc";
    static final String EVENT_CATEGORY = "&ec";
    static final String EVENT_ACTION = "&ea";
    static final String EVENT_LABEL = "&el";
    static final String EVENT_VALUE = "&ev";

    private Fields() {
    }
}
