/*
 * Implements the PeerConnection.Observer callbacks by writing one debug log line per event with
 * the TAG and the event's argument, and does nothing else. Because the class is not final, an
 * owner can extend it and override only the events it must act on, keeping logging for the rest.
 */
package com.syvavel.gooplayer;

import com.syvavel.player.common.Logger;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class DefaultPeerConnectionObserver implements PeerConnection.Observer {
    private final static String TAG = "DefaultPeerConnectionObserver";

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logger.d(TAG, "onSignalingChange: " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logger.d(TAG, "onIceConnectionChange: " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Logger.d(TAG, "onIceConnectionReceivingChange: " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Logger.d(TAG, "onIceGatheringChange: " + iceGatheringState);
    }

    /**
     * Gathered local candidates are only logged here and are not sent anywhere, so an owner that
     * must signal them to the remote side has to override this.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Logger.d(TAG, "onIceCandidate" + iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Logger.d(TAG, "onIceCandidatesRemoved" + iceCandidates);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Logger.d(TAG, "onAddStream" + mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Logger.d(TAG, "onRemoveStream" + mediaStream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Logger.d(TAG, "onDataChannel" + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        // No new offer is made here; a renegotiation request is only recorded in the log.
        Logger.d(TAG, "onRenegotiationNeeded");
    }
}
