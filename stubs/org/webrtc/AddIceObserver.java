// Stand-in for org.webrtc.AddIceObserver (the WebRTC library): outcome of PeerConnection.addIceCandidate.
package org.webrtc;

public interface AddIceObserver {
    void onAddSuccess();

    void onAddFailure(String reason);
}
