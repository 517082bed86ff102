/*
 * Records one speed test outcome tagged with a provider string: bandwidth, ICMP latency and ICMP
 * packet count as ints, and two booleans for the video and commands pings. Gson maps each field to
 * the JSON key in its annotation. Unlike the config classes, it does not implement Serializable,
 * so it cannot be embedded in those through Java serialization. equals and hashCode compare all
 * six fields.
 */
package com.syvavel.androidsdk.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * structure to store a speedtest
 */
public class SpeedTestResult {

    @SerializedName("provider")
    private String provider;
    @SerializedName("bandwidth")
    private int bandwidth;
    @SerializedName("icmpLatency")
    private int icmpLatency;
    /**
     * A primitive int, so a missing JSON key reads back as 0 rather than null, and absence cannot
     * be told apart from zero.
     */
    @SerializedName("icmpPackageSent")
    private int icmpPackageSent;
    @SerializedName("pingVideo")
    private boolean pingVideo;
    @SerializedName("pingCommands")
    private boolean pingCommands;

    public SpeedTestResult() {
    }

    /**
     * Leaves icmpPackageSent at 0 and both ping flags false, which are the same values a parsed
     * result gets when those keys are absent.
     */
    public SpeedTestResult(String provider, int bandwidth, int icmpLatency) {
        this.provider = provider;
        this.bandwidth = bandwidth;
        this.icmpLatency = icmpLatency;
    }

    public SpeedTestResult(String provider, int bandwidth, int icmpLatency, int icmpPackageSent, boolean pingVideo, boolean pingCommands) {
        this.provider = provider;
        this.bandwidth = bandwidth;
        this.icmpLatency = icmpLatency;
        this.icmpPackageSent = icmpPackageSent;
        this.pingVideo = pingVideo;
        this.pingCommands = pingCommands;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getIcmpLatency() {
        return icmpLatency;
    }

    public void setIcmpLatency(int icmpLatency) {
        this.icmpLatency = icmpLatency;
    }

    public int getIcmpPackageSent() {
        return icmpPackageSent;
    }

    public void setIcmpPackageSent(int icmpPackageSent) {
        this.icmpPackageSent = icmpPackageSent;
    }

    public boolean isPingVideo() {
        return pingVideo;
    }

    public void setPingVideo(boolean pingVideo) {
        this.pingVideo = pingVideo;
    }

    public boolean isPingCommands() {
        return pingCommands;
    }

    public void setPingCommands(boolean pingCommands) {
        this.pingCommands = pingCommands;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpeedTestResult that = (SpeedTestResult) o;
        // Primitive fields are compared with ==, and only provider, the one reference field, needs
        // a null-safe comparison.
        return bandwidth == that.bandwidth &&
                icmpLatency == that.icmpLatency &&
                icmpPackageSent == that.icmpPackageSent &&
                pingVideo == that.pingVideo &&
                pingCommands == that.pingCommands &&
                Objects.equals(provider, that.provider);
    }

    @Override
    public int hashCode() {
        // Boxes the ints and booleans to hash them together with provider, matching the fields
        // used in equals.
        return Objects.hash(provider, bandwidth, icmpLatency, icmpPackageSent, pingVideo, pingCommands);
    }
}
