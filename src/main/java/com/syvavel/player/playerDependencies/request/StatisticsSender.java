package com.syvavel.player.playerDependencies.request;

import com.syvavel.gameplayer.GameStreamDecoder;
import com.syvavel.player.playerDependencies.PlayerInt;

/**
 * Hands the decoder's statistics, the stream's metrics as JSON ({"video":{"bitrate":kbps,
 * "feltFps":fps,"jitter":rtp units}}), to the player, which posts and shows them.
 */
public class StatisticsSender implements GameStreamDecoder.StatisticsListener {
    private final PlayerInt mPlayerInt;

    public StatisticsSender(PlayerInt playerInt) {
        mPlayerInt = playerInt;
    }

    @Override
    public void onStatisticsUpdated(long timestamp, String jsonStats) {
        mPlayerInt.sendMetrics(jsonStats);
    }
}
