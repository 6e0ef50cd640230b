// Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android.MapBuilder):
// builds the hit parameter map (the v3 "&t", "&ec"... keys) that EasyTracker.send takes.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    /** An event hit: category and action required, label and value optional (null). */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : Long.toString(value));
    }

    /** Sets a parameter; a null value leaves it out. */
    public MapBuilder set(String key, String value) {
        if (value != null) {
            mMap.put(key, value);
        } else {
            mMap.remove(key);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
