package com.syvavel.player;

/**
 * Why the player stopped: stringCode goes to the API and the result's error_message, integerCode
 * is the activity's result code (never RESULT_OK, -1, nor 2, which GamePlayModule reports as -1).
 */
public enum StopReason {
    // Also the close code of the native decoder when the server can't be reached.
    NETWORK_ERROR("NETWORK_ERROR", 3),
    UNKNOWN_ERROR("UNKNOWN_ERROR", 4),
    DECODER_ERROR("DECODER_ERROR", 5),
    USER_INACTIVE("USER_INACTIVE", 6);

    public final String stringCode;
    public final int integerCode;

    StopReason(String stringCode, int integerCode) {
        this.stringCode = stringCode;
        this.integerCode = integerCode;
    }
}
