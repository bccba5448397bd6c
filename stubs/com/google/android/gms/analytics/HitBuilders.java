// Stand-in for Google Analytics' HitBuilders, which no registry here serves.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds event hit maps with plain keys; the library uses &ec, &ea, &el and &t=event.
 */
public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
