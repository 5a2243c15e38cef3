// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics, not served by a
// registry): does nothing but let the NFC library's analytics calls run. The built hit only holds
// the values that were set; nothing sends it anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", String.valueOf(value));
            return this;
        }

        /**
         * Keys here are plain names such as "category", not the library's hit-parameter keys.
         */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
