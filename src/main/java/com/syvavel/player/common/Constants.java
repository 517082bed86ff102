/*
 * Shared constants: keys for intent extras passed to the player and returned from it, the values
 * accepted for the stats style extra, and the window flags for immersive full screen.
 * INTENT_START_URL and INTENT_BOOTSTRAP hold the same key string, so both name the same extra, and
 * a change to one key string leaves the other unchanged.
 */
package com.syvavel.player.common;

import android.view.View;

public class Constants {
    public static final int INTENT_RESULT_ERROR = 2;

    public static final String INTENT_START_URL = "startUrl";
    public static final String INTENT_FLAVOR = "flavor";
    public static final String INTENT_ACCESS_TOKEN = "token";
    public static final String INTENT_REFRESH_TOKEN = "refreshToken";

    /**
     * Keys for extras that carry error and reason details.
     */
    public static final String INTENT_RESULT_ERROR_CODE = "error_code";
    public static final String INTENT_RESULT_ERROR_MESSAGE = "error_message";
    public static final String INTENT_RESULT_REASON_CODE = "reason_code";
    public static final String INTENT_RESULT_REASON_MESSAGE = "reason_message";

    public static final String INTENT_BOOTSTRAP = "startUrl";
    public static final String INTENT_GAMEPAD_CHECK = "gamepadCheck";
    public static final String INTENT_DEBUG = "debug";
    public static final String INTENT_ENV = "env";
    public static final String INTENT_GEOLOC = "geoloc";
    public static final String INTENT_GAMEPAD_COMPANION = "gamepadCompanion";
    public static final String INTENT_GAMEPAD_COMPANION_BASE_URL = "gamepadCompanionBaseURL";
    public static final String INTENT_GAME_ID = "gameId";
    public static final String INTENT_THEME = "theme";
    /**
     * The "statStyle" extra takes either INTENT_STATS_STYLE_TEXT or INTENT_STATS_STYLE_GRAPH.
     */
    public static final String INTENT_STATS_STYLE = "statStyle";
    public static final String INTENT_STATS_STYLE_TEXT = "text";
    public static final String INTENT_STATS_STYLE_GRAPH = "graph";

    public static final String BASE_URL = "https://releases.streaming.example/";
    /**
     * Hides the status and navigation bars and lays content out behind them with stable insets.
     * Because of IMMERSIVE_STICKY, bars brought back by a swipe show only briefly and hide again.
     */
    public static final int UI_FLAG_IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    static public class PrivateAPI {
        public static final String INTENT_SDK_VERSION = "sdkVersion";
    }
}
