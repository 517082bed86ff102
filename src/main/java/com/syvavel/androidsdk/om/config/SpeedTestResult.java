/*
 * Records a speed test outcome: a provider string, bandwidth and ICMP latency as ints, an ICMP
 * packet count, and two boolean flags named pingVideo and pingCommands. Gson maps each field to
 * its JSON key. The numbers are primitive ints and the flags primitive booleans, so a key missing
 * from the JSON, or a field the three-argument constructor leaves out, reads as 0 or false rather
 * than null. An absent measurement therefore cannot be told apart from a real zero.
 */
package com.syvavel.androidsdk.om.config;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class SpeedTestResult {

    @SerializedName("provider")
    private String provider;
    @SerializedName("bandwidth")
    private int bandwidth;
    @SerializedName("icmpLatency")
    private int icmpLatency;
    @SerializedName("icmpPackageSent")
    private int icmpPackageSent;
    @SerializedName("pingVideo")
    private boolean pingVideo;
    @SerializedName("pingCommands")
    private boolean pingCommands;

    public SpeedTestResult() {
    }

    /**
     * icmpPackageSent stays 0 and both flags stay false with this constructor, so its results
     * compare unequal to ones built with those values set.
     */
    public SpeedTestResult(String provider, int bandwidth, int icmpLatency) {
        this.provider = provider;
        this.bandwidth = bandwidth;
        this.icmpLatency = icmpLatency;
    }

    public SpeedTestResult(String provider,
                           int bandwidth,
                           int icmpLatency,
                           int icmpPackageSent,
                           boolean pingVideo,
                           boolean pingCommands) {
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

    public void setProvider(final String provider) {
        this.provider = provider;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(final int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getIcmpLatency() {
        return icmpLatency;
    }

    public void setIcmpLatency(final int icmpLatency) {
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
        SpeedTestResult result = (SpeedTestResult) o;
        // Primitives compare with ==, and only provider, the single object field, needs the
        // null-safe Objects.equals; all six fields take part.
        return bandwidth == result.bandwidth &&
                icmpLatency == result.icmpLatency &&
                icmpPackageSent == result.icmpPackageSent &&
                pingVideo == result.pingVideo &&
                pingCommands == result.pingCommands &&
                Objects.equals(provider, result.provider);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each primitive, so each flag contributes Boolean.hashCode (1231 for
        // true, 1237 for false), and a bandwidth of 100 contributes 100.
        return Objects.hash(provider, bandwidth, icmpLatency, icmpPackageSent, pingVideo, pingCommands);
    }

    @Override
    public String toString() {
        return "SpeedTestResult{" +
                "provider='" + provider + '\'' +
                ", bandwidth=" + bandwidth +
                ", icmpLatency=" + icmpLatency +
                ", icmpPackageSent=" + icmpPackageSent +
                ", pingVideo=" + pingVideo +
                ", pingCommands=" + pingCommands +
                '}';
    }
}
