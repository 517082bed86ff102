package com.syvavel.player.playerDependencies;

import android.view.InputDevice;

/**
 * What the player reports about its stream (to the API, the metrics server and analytics).
 */
public interface PlayerEvents {
    void sendIsPlaying(PlayerInt playerInt, String streamId);
    void sendStopPlaying(PlayerInt playerInt, String streamId, String reason, boolean closeGame);
    void sendStopPlaying(PlayerInt playerInt, String streamId, boolean closeGame);
    void sendMetrics(PlayerInt playerInt, String metricsJson);
    void sendLogzio(PlayerInt playerInt, String log);
    void sendMixPanel(PlayerInt playerInt, String action);
    void onNewGamepadConnected(PlayerInt playerInt, String streamId, InputDevice inputDevice);
}
