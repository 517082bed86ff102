/*
 * Logs each outcome of creating or applying a session description, successes at info or debug
 * level and failures at error level with the error text. CreateOfferCommandHandler passes it to
 * setLocalDescription, so those results are only logged.
 */
package com.syvavel.gooplayer;

import com.syvavel.player.common.Logger;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class DefaultSDPObserver implements SdpObserver {
    private final static String TAG = "DefaultSDPObserver";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.i(TAG, "onCreateSuccess" + sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        Logger.d(TAG, "onSetSuccess");

    }

    @Override
    public void onCreateFailure(String error) {
        Logger.e(TAG, "onCreateFailure" + error);

    }

    @Override
    public void onSetFailure(String error) {
        Logger.e(TAG, "onSetFailure " + error);

    }
}
