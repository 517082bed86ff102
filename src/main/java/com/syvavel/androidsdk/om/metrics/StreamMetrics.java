/*
 * Pairs the video and audio Metric readings that Gson fills from the "video" and "audio" keys,
 * with value equality over both.
 */
package com.syvavel.androidsdk.om.metrics;

import com.google.gson.annotations.SerializedName;

public class StreamMetrics {

    @SerializedName("video")
    private Metric videoMetrics;

    @SerializedName("audio")
    private Metric audioMetrics;

    public StreamMetrics() {
    }

    public StreamMetrics(Metric videoMetrics, Metric audioMetrics) {
        this.videoMetrics = videoMetrics;
        this.audioMetrics = audioMetrics;
    }

    public Metric getVideoMetrics() {
        return videoMetrics;
    }

    public void setVideoMetrics(Metric videoMetrics) {
        this.videoMetrics = videoMetrics;
    }

    public Metric getAudioMetrics() {
        return audioMetrics;
    }

    public void setAudioMetrics(Metric audioMetrics) {
        this.audioMetrics = audioMetrics;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StreamMetrics that = (StreamMetrics) o;

        // Equality delegates to Metric.equals, and two absent metrics of the same kind count as
        // equal, so half-filled payloads still compare.
        if (videoMetrics != null ? !videoMetrics.equals(that.videoMetrics) : that.videoMetrics != null)
            return false;
        return audioMetrics != null ? audioMetrics.equals(that.audioMetrics) : that.audioMetrics == null;
    }

    @Override
    public int hashCode() {
        // Mirrors equals field for field: a missing metric contributes 0, so an object with
        // neither metric set hashes to exactly 0.
        int result = videoMetrics != null ? videoMetrics.hashCode() : 0;
        result = 31 * result + (audioMetrics != null ? audioMetrics.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StreamMetrics{" +
                "videoMetrics=" + videoMetrics +
                ", audioMetrics=" + audioMetrics +
                '}';
    }
}
