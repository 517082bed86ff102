package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A started game's stream: its id, the RTSP address of the video, the transport protocol ("tcp"
 * or "udp") and the port of the input channel. Serializable, because the player's events handler
 * that holds it travels in the activity's Bundle.
 */
public class Stream implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("rtsp")
    private String rtsp;

    @SerializedName("protocol")
    private String protocol;

    @SerializedName("inputPort")
    private int inputPort;

    public String getId() {
        return id;
    }

    public String getRtsp() {
        return rtsp;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getInputPort() {
        return inputPort;
    }
}
