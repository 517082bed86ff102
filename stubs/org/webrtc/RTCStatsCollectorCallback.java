// Stand-in for org.webrtc.RTCStatsCollectorCallback (the WebRTC library): receives PeerConnection.getStats's report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
