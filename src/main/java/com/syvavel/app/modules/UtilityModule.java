/*
 * Gathers small services for JavaScript: it persists a theme name in the default shared
 * preferences, reports device traits and shows a custom confirm dialog. showDialog and
 * closeActiveDialog share mActiveDialog, which holds the most recently shown dialog until
 * closeActiveDialog clears it.
 */
package com.syvavel.app.modules;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.syvavel.androidsdk.utils.Utils;
import com.syvavel.app.logger.AppLogger;
import com.syvavel.app.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class UtilityModule extends ReactContextBaseJavaModule {

    private static final String TAG = "UtilityModule";

    private ReactApplicationContext context;

    public UtilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    /**
     * Preference key shared by saveLastUsedTheme and getLastUsedTheme.
     */
    public static final String THEME = "theme";

    private Dialog mActiveDialog;

    @ReactMethod
    public void saveLastUsedTheme(final String theme) {
        AppLogger.d(TAG,"Save last used theme "+theme);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // apply writes to disk asynchronously, but a following getLastUsedTheme already sees the
        // new value in memory.
        prefs.edit().putString(THEME,theme).apply();
    }

    @ReactMethod
    public void getLastUsedTheme(final Callback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String theme = prefs.getString(THEME, null);

        // A stored theme always wins. With none stored, night mode gives dark and otherwise the
        // callback receives null, so a first launch in day mode yields null.
        if (theme == null && (this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
           theme = "dark";
        }

        AppLogger.d(TAG,"Last used theme "+theme);
        callback.invoke(theme);
    }

    @ReactMethod
    public void getLegacyPlayerVersion(Promise promise) {
        promise.resolve("1.0.150");
    }

    @ReactMethod
    public void getHeaderInfos (Promise promise) {
        WritableMap map = Arguments.createMap();
        // isTablet is true for a large or extra-large screen layout; each of the three flags is
        // computed fresh on every call.
        map.putBoolean("isTablet", Utils.checkIsLayout(this.context, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE));
        map.putBoolean("isAmazon", this.context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"));
        map.putBoolean("isTV", Utils.isTVDevice(this.context));
        promise.resolve(map);

    }

    @ReactMethod
    public void showDialog(ReadableMap configMap, final Callback onPositive,final Callback onNegative) {
        AppLogger.d(TAG,"showDialog: ");

        String title = configMap.getString("title");
        String message = configMap.getString("message");
        String positiveBtnText = configMap.getString("positiveBtnText");
        String negativeBtnText = configMap.getString("negativeBtnText");

        // The dialog is bound to the activity that is current at call time. It is not cancelable,
        // so the back key and outside taps do not close it and only a button does.
        Dialog dialog = new Dialog(context.getCurrentActivity(), android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The layout must provide title, desc, btn_positive and btn_negative, which are looked up
        // below.
        dialog.setContentView(com.syvavel.app.R.layout.dialog);

        TextView mTitleTV = dialog.findViewById(R.id.title);
        mTitleTV.setText(title);
        TextView mTextTV = dialog.findViewById(R.id.desc);
        mTextTV.setText(message);
        AppCompatButton positiveBtn = dialog.findViewById(R.id.btn_positive);
        positiveBtn.setText(positiveBtnText);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes before invoking the callback, so JS sees no active dialog when the
                // callback runs.
                // A dialog under a newer one is dismissed itself; the newer one stays.
                if (mActiveDialog == dialog) closeActiveDialog(); else dialog.dismiss();
                onPositive.invoke();
            }
        });

        AppCompatButton negativeBtn = dialog.findViewById(R.id.btn_negative);
        // Without a negative text the button is hidden, so onNegative is never called for this
        // dialog.
        if(negativeBtnText!=null) {
            negativeBtn.setText(negativeBtnText);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActiveDialog == dialog) closeActiveDialog(); else dialog.dismiss();
                    onNegative.invoke();
                }
            });
        } else {
            negativeBtn.setVisibility(View.GONE);
        }

        dialog.show();
        // Set after show, so the newest dialog becomes the one closeActiveDialog targets; an older
        // dialog still open stays up but is no longer tracked here.
        mActiveDialog = dialog;

    }

    @ReactMethod
    public void closeActiveDialog() {
        // Does nothing when no dialog is tracked, so a second call is a no-op.
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
            mActiveDialog = null;
        }
    }

    @ReactMethod
    public void setRemoteTVDevice(Boolean remoteTVDevice) {
        Utils.setRemoteTVDevice(remoteTVDevice);
    }

    @ReactMethod
    public void forceFocusSoftKeyboard() {
        Activity current = getCurrentActivity();
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public String getName() {
        return "UtilityModule";
    }
}
