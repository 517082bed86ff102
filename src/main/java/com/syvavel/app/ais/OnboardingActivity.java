package com.syvavel.app.ais;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavel.app.logger.AppLogger;

/**
 * The onboarding screen that AISOnboardingHandler opens: shows the page given in the "URL" extra
 * in a WebView.
 */
public class OnboardingActivity extends AppCompatActivity {
    public static final String TAG = "OnboardingActivity";
    public static final String EXTRA_URL = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The onboarding pages' links stay in this screen.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(EXTRA_URL);
        AppLogger.i(TAG, "Onboarding " + url);
        webView.loadUrl(url);
    }
}
