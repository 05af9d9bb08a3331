/*
 * Stand-in for Google Analytics' hit builders (see GoogleAnalytics): an event is a plain map of
 * its fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mFields = new LinkedHashMap<>();

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }

        /**
         * Keys are plain field names; the real builder uses Measurement Protocol parameters.
         */
        public Map<String, String> build() {
            return new LinkedHashMap<>(mFields);
        }
    }
}
