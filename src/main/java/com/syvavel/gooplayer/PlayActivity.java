/*
 * Hosts a PlayFragment: on first creation it copies the launching intent's extras into the
 * fragment's arguments and puts it in the container, and on recreation it looks up the restored
 * one. It listens for the fragment's result under the key "PlayFragment", turns it into this
 * activity's result code and error extras, then finishes. Key events go to the fragment first and
 * fall back to normal dispatch when it does not consume them.
 */
package com.syvavel.gooplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavel.player.common.Logger;

import java.util.HashMap;

public class PlayActivity extends AppCompatActivity {
    private static final String TAG = "PlayActivity";
    /**
     * Kept so dispatchKeyEvent can forward keys; it stays null if no PlayFragment is found in the
     * container after recreation.
     */
    private PlayFragment myFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "On create");
        setContentView(R.layout.activity_play_google);


        Intent intent = getIntent();

        // Runs only on first creation. On a recreated activity myFragment is the restored fragment.
        if (savedInstanceState == null) {
            myFragment = new PlayFragment();
            Bundle bundle = new Bundle();
            // Missing string extras are stored as null, and the three boolean extras default to
            // false.
            bundle.putString("sdkVersion", intent.getStringExtra("sdkVersion"));
            bundle.putString("flavor", intent.getStringExtra("flavor"));
            bundle.putString("gameId", intent.getStringExtra("gameId"));
            bundle.putString("token", intent.getStringExtra("token"));
            bundle.putString("refreshToken", intent.getStringExtra("refreshToken"));
            bundle.putString("env", intent.getStringExtra("env"));
            bundle.putString("statStyle", intent.getStringExtra("statStyle"));
            bundle.putBoolean("gamepadCheck", intent.getBooleanExtra("gamepadCheck", false));
            bundle.putBoolean("gamepadCompanion", intent.getBooleanExtra("gamepadCompanion", false));
            bundle.putString("gamepadCompanionBaseURL", intent.getStringExtra("gamepadCompanionBaseURL"));
            bundle.putString("startUrl", intent.getStringExtra("startUrl"));
            bundle.putBoolean("debug", intent.getBooleanExtra("debug", false));

            // The theme extra may be a String or a HashMap of strings, and a String wins. If it is
            // absent, a null map is stored. If it is another type, the cast fails and "syvavel"
            // is used.
            try {
                String theme = intent.getStringExtra("theme");
                if (theme != null) {
                    bundle.putString("theme", theme);
                } else {
                    HashMap<String, String> themeMap = (HashMap<String, String>) intent.getSerializableExtra("theme");
                    bundle.putSerializable("theme", themeMap);
                }
            } catch (ClassCastException e) {
                Logger.e(TAG, "Error getting theme", e);
                bundle.putString("theme", "syvavel");
            }

            myFragment.setArguments(bundle);
            // replace removes any fragment already in the container; commit is asynchronous, so
            // the fragment is attached after onCreate returns.
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.fragment_container_view, myFragment, null).commit();
        } else {
            myFragment = (PlayFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        }

        // Registered on every creation, including recreation, with this activity as lifecycle
        // owner, so results arrive only while it is at least started and the listener is dropped
        // when it is destroyed.
        getSupportFragmentManager().setFragmentResultListener("PlayFragment", this, (requestKey, result) -> {
            if ("PlayFragment".equals(requestKey)) {
                // A bundle without CODE yields 0, which equals RESULT_CANCELED, so it is treated
                // as a cancel.
                int code = result.getInt("CODE");

                Log.d(TAG, "Fragment finished: " + code + " " + result.getString("error_message"));
                // OK and cancel keep their code; reason extras are attached only when both reason
                // strings exist, e.g. a cancel with only reason_code gives
                // setResult(RESULT_CANCELED) with no intent.
                if (code == RESULT_OK || code == RESULT_CANCELED) {
                    if (result.getString("reason_code") != null && result.getString("reason_message") != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("error_code", result.getString("reason_code"));
                        resultIntent.putExtra("error_message", result.getString("reason_message"));
                        setResult(code, resultIntent);
                    } else {
                        setResult(code);
                    }
                } else {
                    // Any other code is forwarded unchanged with error_code and error_message
                    // extras, either of which may be null.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("error_code", result.getString("error_code"));
                    resultIntent.putExtra("error_message", result.getString("error_message"));
                    setResult(code, resultIntent);
                }
                finish();
            }
        });

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true return from the fragment stops the event here; otherwise the activity's normal
        // key handling runs.
        if (myFragment != null && myFragment.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
