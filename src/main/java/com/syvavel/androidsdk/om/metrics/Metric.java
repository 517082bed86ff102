package com.syvavel.androidsdk.om.metrics;

import com.google.gson.annotations.SerializedName;

/**
 * One track's figures in the player's statistics: bitrate in kbps, the frame rate the user sees,
 * and the jitter in RTP clock units (90 per ms for video).
 */
public class Metric {

    @SerializedName("bitrate")
    private int bitrate;

    @SerializedName("feltFps")
    private int feltFps;

    @SerializedName("jitter")
    private float jitter;

    public int getBitrate() {
        return bitrate;
    }

    public int getFeltFps() {
        return feltFps;
    }

    public float getJitter() {
        return jitter;
    }
}
