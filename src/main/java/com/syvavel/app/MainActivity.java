/*
 * onCreate sets up logging and two launchers for intent-sender results. It also puts a splash over
 * the web fragment, and removes the splash when the shared view model reports the page loaded. Key
 * events and play results are routed to WebFragment.
 */
package com.syvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.syvavel.app.activities.WebviewLoadingViewModel;
import com.syvavel.app.activities.web.handlers.CommandHandler;
import com.syvavel.app.databinding.ActivityMainBinding;
import com.syvavel.app.fragments.SplashFragment;
import com.syvavel.app.fragments.WebFragment;
import com.syvavel.app.logger.AppLogger;

/**
 * The app's start: the web app in WebFragment, under the splash until the page has loaded.
 */
public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";

    private WebFragment mWebFragment;
    private ActivityResultLauncher<IntentSenderRequest> mActivityResultLauncher;
    private ActivityResultLauncher<IntentSenderRequest> mPlayActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging is set up first, from three string resources, so the logging calls below have a
        // target.
        AppLogger.init(getApplicationContext(), getString(R.string.dd_client_token),
            getString(R.string.quickwit_auth), getString(R.string.quickwit_blk_auth));

        // Launchers must be registered during onCreate, before the activity starts; this one only
        // logs the result code.
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            result -> AppLogger.d(TAG, "Activity result " + result.getResultCode()));
        mPlayActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            this::onPlayResult);

        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebviewLoadingViewModel viewModel = new ViewModelProvider(this).get(WebviewLoadingViewModel.class);
        // The observer also runs after recreation. Once the splash is removed, findFragmentById
        // returns null, so a later true does nothing.
        viewModel.getLoaded().observe(this, loaded -> {
            Fragment splash = getSupportFragmentManager().findFragmentById(R.id.splash);
            if (loaded && splash != null) {
                AppLogger.i(TAG, "Page loaded, error: " + viewModel.isError());
                getSupportFragmentManager().beginTransaction().remove(splash).commit();
            }
        });

        // After recreation the fragment manager restores both fragments itself, so only the
        // existing web fragment is looked up; adding new ones would stack duplicates.
        if (savedInstanceState != null) {
            mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.web);
            return;
        }
        mWebFragment = new WebFragment();
        Bundle args = new Bundle();
        // The launching URI, if there is one, is handed to the web fragment as a deep link string.
        if (getIntent().getData() != null) {
            args.putString(WebFragment.ARG_DEEPLINK, getIntent().getData().toString());
        }
        mWebFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.splash, new SplashFragment())
            .replace(R.id.web, mWebFragment)
            .commit();
    }

    private void onPlayResult(ActivityResult result) {
        CommandHandler.Response response = new CommandHandler.Response();
        // Any result code other than RESULT_OK, a cancel included, is reported as a failure.
        response.status = result.getResultCode() == RESULT_OK ? CommandHandler.RESULT_OK : CommandHandler.RESULT_KO;
        Intent data = result.getData();
        if (data != null) {
            // Extras that are absent leave the error fields null.
            response.errorCode = data.getStringExtra("error_code");
            response.errorMessage = data.getStringExtra("error_message");
        }
        mWebFragment.onPlayResult(response);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // WebFragment gets the event first, with the default dispatch passed in for its own use.
        // Only when it returns false does the activity dispatch normally.
        if (mWebFragment != null && mWebFragment.dispatchKeyEvent(event, super::dispatchKeyEvent)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Exposed so other code can start intent senders through launchers that were registered in
     * onCreate.
     */
    public ActivityResultLauncher<IntentSenderRequest> getActivityResultLauncher() {
        return mActivityResultLauncher;
    }

    public ActivityResultLauncher<IntentSenderRequest> getPlayActivityResultLauncher() {
        return mPlayActivityResultLauncher;
    }
}
