package com.syvavel.player.playerDependencies.utility;

import android.content.Context;
import android.media.AudioManager;

/**
 * Device helpers of the player.
 */
public class Utility {
    // The feature every Fire TV declares.
    private static final String FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    // Takes the game's sound out of mute.
    public static void unMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
    }

    public static boolean checkIsAmazonFireTv(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_FIRE_TV);
    }
}
