package com.syvavel.player;

/**
 * Transport of the stream's audio (the "GSTREAMER_AUDIO_PROTOCOL" extra).
 */
public enum GStreamerAudioProtocol {
    UDP("udp"),
    TCP("tcp");

    public final String value;

    GStreamerAudioProtocol(String value) {
        this.value = value;
    }

    // Returns null for an unknown value.
    public static GStreamerAudioProtocol audioProtocolForValue(String value) {
        for (GStreamerAudioProtocol protocol : values()) {
            if (protocol.value.equals(value)) {
                return protocol;
            }
        }
        return null;
    }
}
