// Stand-in for the analytics service's HitBuilders: an event hit is a map of its category and action.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static final String CATEGORY = "category";
    static final String ACTION = "action";

    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mParams.put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put(ACTION, action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
