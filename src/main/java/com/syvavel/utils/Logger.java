package com.syvavel.utils;

/**
 * The native player's logger: player.common.Logger's calls on one INSTANCE. Its callers send the
 * level as 0 = trace ... 4 = error, as player.common.Logger's LOG_LEVEL_* do.
 */
public class Logger extends com.syvavel.player.common.Logger {
    public static final Logger INSTANCE = new Logger();

    public static void setLogLevel(int level) {
        com.syvavel.player.common.Logger.setLogLevel(level);
    }
}
