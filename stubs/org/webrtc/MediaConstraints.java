// Stand-in for org.webrtc.MediaConstraints (the WebRTC library): the offer's constraints.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only the mandatory list; the library's class also keeps an optional one.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return Boolean.parseBoolean(pair.value);
            }
        }
        return false;
    }
}
