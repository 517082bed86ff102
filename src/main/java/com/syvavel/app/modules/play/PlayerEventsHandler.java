/*
 * Sends the player's lifecycle events to the backend over Retrofit: stream started, stream
 * stopped, playback metrics and a newly connected gamepad. Each event builds a new API or metrics
 * service from the stored base URLs, the access token and the player's activity, then enqueues one
 * asynchronous request. The outcome is logged through StreamLogger, or through android.util.Log
 * for the gamepad event. The Stream given at construction supplies the protocol for the playing
 * notice and the id for metrics. Other calls use the stream id the caller passes in.
 */
package com.syvavel.app.modules.play;

import android.util.Log;
import android.view.InputDevice;

import com.syvavel.androidsdk.api.SyvavelService;
import com.syvavel.androidsdk.api.SyvavelServiceBuilder;
import com.syvavel.androidsdk.api.MetricsService;
import com.syvavel.androidsdk.api.MetricsServiceBuilder;
import com.syvavel.androidsdk.om.Stream;
import com.syvavel.androidsdk.om.metrics.StreamMetrics;
import com.syvavel.app.datadog.DatadogModule;
import com.syvavel.player.StopReason;
import com.syvavel.player.playerDependencies.PlayerEvents;
import com.syvavel.player.playerDependencies.PlayerInt;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerEventsHandler implements PlayerEvents, Serializable {
    private static final String TAG = "PlayerEventsHandler";
    private final String mApiUrl;
    private final String mMetricsApiUrl;
    private String mAccessToken;
    /**
     * Stream fixed at construction. Its protocol goes into the playing notice and its id keys the
     * metrics post, whatever streamId the other calls receive.
     */
    private Stream mStream;

    PlayerEventsHandler(String apiUrl, String accessToken, Stream stream, String metricsApiUrl) {
        mAccessToken = accessToken;
        mApiUrl = apiUrl;
        mStream = stream;
        mMetricsApiUrl = metricsApiUrl;
    }

    @Override
    public void sendIsPlaying(PlayerInt playerInt, String streamId) {
        // A new service and OkHttp client are built for every event; nothing is reused between
        // calls.
        SyvavelService blService = getSyvavelService(playerInt);
        Call<Void> blRequest = blService.streamPlaying(streamId, new SyvavelService.StreamPlayingRequest(mStream.getProtocol()));
        // enqueue returns at once. A non-2xx reply still arrives in onResponse, while transport
        // errors and exceptions arrive in onFailure.
        blRequest.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    StreamLogger.d(TAG, "sendIsPlaying success");
                } else {
                    StreamLogger.d(TAG, "sendIsPlaying failed" + response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                StreamLogger.e(TAG, "sendIsPlaying failed", t);
            }
        });

    }

    /**
     * Each service is bound to the main API URL and the current token; the player's activity is
     * handed to build.
     */
    private SyvavelService getSyvavelService(PlayerInt playerInt) {
        return new SyvavelServiceBuilder()
                .setBaseURL(mApiUrl)
                .setOKHttpClientBuilder(getOKHTTPClient())
                .setVersion("4.15.6")
                .setAccessToken(mAccessToken)
                .build(playerInt.getActivity());
    }

    /**
     * Same as the API service except for the base URL, so the metrics endpoint shares the token.
     */
    private MetricsService getMetricsService(PlayerInt playerInt) {
        return new MetricsServiceBuilder()
                .setBaseURL(mMetricsApiUrl)
                .setOKHttpClientBuilder(getOKHTTPClient())
                .setVersion("4.15.6")
                .setAccessToken(mAccessToken)
                .build(playerInt.getActivity());
    }

    /**
     * A fresh builder per service means settings made on one client cannot carry over to another.
     */
    private OkHttpClient.Builder getOKHTTPClient() {
        return new OkHttpClient.Builder();
    }

    @Override
    public void sendStopPlaying(PlayerInt playerInt, String streamId, String reason, boolean closeGame) {
        SyvavelService blService = getSyvavelService(playerInt);


        String gameInBg = null;
        // Splits the reason when the game is not closed. With closeGame false and reason "x" (not
        // the inactive code), gameInBg is "x" and reason is null. With closeGame true, or with the
        // USER_INACTIVE code, the reason stays and gameInBg is null. A null reason with closeGame
        // false leaves both null.
        if (!closeGame && !StopReason.USER_INACTIVE.stringCode.equals(reason)) {
            gameInBg = reason;
            reason = null;
        }
        Call<Void> blRequest = blService.stopGame(streamId, new SyvavelService.StopPlayingRequest(closeGame, reason, gameInBg));

        blRequest.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    StreamLogger.d(TAG, "stopGame success");
                } else {
                    StreamLogger.d(TAG, "stopGame failed" + response);
                }
                // The Datadog stream id is cleared on every outcome: success, HTTP error or
                // transport failure.
                DatadogModule.setStreamId(null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                StreamLogger.e(TAG, "stopGame failed", t);
                DatadogModule.setStreamId(null);
            }
        });
    }

    /**
     * Sends neither a reason nor a background value and, unlike the overload above, leaves the
     * Datadog stream id unchanged.
     */
    @Override
    public void sendStopPlaying(PlayerInt playerInt, String streamId, boolean closeGame) {
        SyvavelService blService = getSyvavelService(playerInt);

        Call<Void> blRequest = blService.stopGame(streamId, new SyvavelService.StopPlayingRequest(closeGame, null, null));

        blRequest.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    StreamLogger.d(TAG, "stopGame success");
                } else {
                    StreamLogger.d(TAG, "stopGame failed" + response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                StreamLogger.e(TAG, "stopGame failed", t);
            }
        });
    }

    @Override
    public void sendMetrics(PlayerInt playerInt, String metricsJson) {
        try {
            // Malformed JSON throws JsonSyntaxException, which is caught below, so no request is
            // sent.
            StreamMetrics metrics = new Gson().fromJson(metricsJson, StreamMetrics.class);

            // Metrics are posted under the constructor's stream id, not one supplied per call.
            Call<Void> metricsRequest = getMetricsService(playerInt).postMetrics(mStream.getId(), metrics);
            metricsRequest.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        StreamLogger.d(TAG, "postMetrics success");
                    } else {
                        StreamLogger.d(TAG, "postMetrics failed" + response);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    StreamLogger.e(TAG, "postMetrics failed", t);
                }
            });
        } catch (JsonSyntaxException e) {
            StreamLogger.e(TAG, "Error parsing json", e);
        }
    }

    /**
     * Makes no request and logs nothing; the same holds for sendMixPanel.
     */
    @Override
    public void sendLogzio(PlayerInt playerInt, String log) {

    }

    @Override
    public void sendMixPanel(PlayerInt playerInt, String action) {

    }

    @Override
    public void onNewGamepadConnected(PlayerInt playerInt, String streamId, InputDevice inputDevice) {
        SyvavelService blService = getSyvavelService(playerInt);
        if (blService == null) return;

        // The numeric ids become decimal strings through concatenation; for example, product id
        // 654 is sent as "654".
        Call<Void> blRequest = blService.addGamepad(streamId, new SyvavelService.AddGamepadRequestBuilder()
                .setName(inputDevice.getName())
                .setProductId(inputDevice.getProductId() + "")
                .setVendorId(inputDevice.getVendorId() + "")
                .build());


        blRequest.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // These results go to logcat via android.util.Log rather than through
                    // StreamLogger.
                    Log.d(TAG, "addGamepad success");
                } else {
                    Log.d(TAG, "addGamepad failed" + response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "addGamepad failure", t);
            }
        });
    }
}
