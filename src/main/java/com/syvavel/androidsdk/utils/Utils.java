package com.syvavel.androidsdk.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen-type checks based on the system UI mode and the screen layout size.
 */
public class Utils {

    private final static String TAG = "Utils";
    /**
     * Override for isTVDevice. Null means none is set, so the UI mode is queried.
     */
    private static Boolean fgIsTVRemoteDevice = null;

    public static boolean isTVDevice(Context _Context) {
        // A set override wins over the UI mode. The UI mode answer itself is not cached and is
        // read again on every call.
        if (fgIsTVRemoteDevice != null) {
            return fgIsTVRemoteDevice;
        }
        UiModeManager uiModeManager = (UiModeManager) _Context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }

    /**
     * False forces a non-TV answer even in television mode. The parameter is primitive, so this
     * cannot reset the override to null.
     */
    public static void setRemoteTVDevice(boolean fgIsTVRemoteDevice) {
        Utils.fgIsTVRemoteDevice = fgIsTVRemoteDevice;
    }

    /**
     * Check if application is run on tablet device
     */
    public static boolean isTabletDevice(Context _Context) {
        return checkIsLayout(_Context, Configuration.SCREENLAYOUT_SIZE_LARGE,
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Check the layout size matches one of the expectedSizes
     * @param expectedSizes one of the following: {@link Configuration#SCREENLAYOUT_SIZE_SMALL SCREENLAYOUT_SIZE_SMALL},
     *                      {@link Configuration#SCREENLAYOUT_SIZE_NORMAL SCREENLAYOUT_SIZE_NORMAL},
     *                      {@link Configuration#SCREENLAYOUT_SIZE_LARGE SCREENLAYOUT_SIZE_LARGE},
     *                      {@link Configuration#SCREENLAYOUT_SIZE_XLARGE SCREENLAYOUT_SIZE_XLARGE}
     * @return true when current layout size matches any of sizes above
     */
    public static boolean checkIsLayout(Context _Context, int... expectedSizes) {
        // screenLayout packs several fields; the mask keeps only the size bits.
        int screenSize = _Context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        // With no expected sizes this returns false.
        for (int i = 0; i < expectedSizes.length; i++) {
            if (expectedSizes[i] == screenSize) {
                return true;
            }
        }

        return false;
    }
}
