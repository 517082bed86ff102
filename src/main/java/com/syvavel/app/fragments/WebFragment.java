/*
 * Hosts the web app in a WebView and bridges it to native code. onViewCreated sets up the WebView,
 * builds the start URL from saved preferences and an optional deep link, loads it, and attaches a
 * ReactNativeHandler. The handler is either a web message listener limited to the start origin or,
 * when that feature is missing, fed from a JavaScript queue polled every 500 ms. The WebViewClient
 * reports load success or failure to an activity-scoped WebviewLoadingViewModel and injects a
 * helper that finds the focused element across iframes. dispatchKeyEvent turns back-key presses
 * into Ctrl+Backspace events inside the page and remaps the gamepad A button on some devices.
 */
package com.syvavel.app.fragments;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.syvavel.app.MainActivity;
import com.syvavel.app.R;
import com.syvavel.app.activities.WebviewLoadingViewModel;
import com.syvavel.app.activities.web.ReactNativeHandler;
import com.syvavel.app.activities.web.handlers.CommandHandler;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFragment extends Fragment {
    public static final String TAG = "WebFragment";
    /**
     * Argument key for a deep link; its scheme prefix is removed and the rest becomes the start
     * URL's path.
     */
    public static final String ARG_DEEPLINK = "DEEPLINK";

    private WebView mWebview;
    /**
     * Set in onViewCreated when web message listeners are unsupported; onPageCommitVisible reads
     * it to decide whether to inject the queue shim.
     */
    private boolean mUseLegacyCommunication = false;
    /**
     * Runs the legacy poller on the UI thread. removeCallbacksAndMessages(null) clears everything
     * posted here, so this handler must carry only the poller.
     */
    Handler mLegacyHandler = new Handler(Looper.getMainLooper());
    private WebviewLoadingViewModel mViewModel;
    /**
     * Counts back-key downs in a row: the first sends repeat:false and later ones repeat:true,
     * until any other event reaches the reset below.
     */
    private int repeatCount = 0;
    /**
     * One matcher is reused through reset(url). matches() needs the whole URL: https, an optional
     * dev- or staging- prefix, net or com, then nothing or a part starting with /, ? or #. An
     * explicit port or http fails.
     */
    Matcher isMainApp = Pattern.compile("https://(dev-|staging-)?app\\.syvavel\\.(net|com)([/?#].*)?").matcher("");

    private ReactNativeHandler mReactNativeHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater
            .inflate(R.layout.frg_web, container, false);
    }

    /**
     * True only when the UI mode manager reports television mode; it needs an attached context.
     */
    private boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the activity, so the activity reads the same loading state that this fragment
        // sets.
        mViewModel = new ViewModelProvider(requireActivity()).get(WebviewLoadingViewModel.class);
        mWebview = view.findViewById(R.id.webview);

        //For android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebview.setDefaultFocusHighlightEnabled(false);
        }

        WebSettings webSettings = mWebview.getSettings();

        // On TV the page is laid out at its viewport width and zoomed out to fit the screen.
        if(isTV()) {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Strip the WebView marker from the user agent
        String ua = webSettings.getUserAgentString();
        // For example "(Linux; Android 10; X Build/Y; wv)" becomes "(Linux; Android 10; X
        // Build/Y)".
        String ua2 = ua.replace("; wv)", ")");
        webSettings.setUserAgentString(ua2);

        // Lets media in the page start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);


        // Set the default URL to the last used URL or the default one
        SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The "_preferences" suffix names the same file as the default shared preferences;
        // START_URL, when saved, replaces the built-in start address.
        Uri.Builder builder = Uri.parse(prefs.getString("START_URL", "https://app.syvavel.com")).buildUpon();


        // Get deep link url
        if (getArguments() != null) {
            String path = getArguments().getString(WebFragment.ARG_DEEPLINK);

            if (path != null) {
                String deeplinkPrefix = getResources().getString(R.string.deeplink) + "://";
                path = path.replace(deeplinkPrefix, "");

                builder.path(path)
                  .build();
            }
        }

        // This URL also sets the origin allowed to post messages and the host that onPageFinished
        // compares against.
        Uri url = builder.build();
        AppLogger.i(TAG, "Using url " + url.toString());

        mWebview.loadUrl(url.toString());

        // The host activity must be a MainActivity, or this cast throws.
        mReactNativeHandler = new ReactNativeHandler((MainActivity) getActivity(), mWebview);


        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The ReactNativeWebView object is injected only into frames whose origin equals the
            // start URL's origin.
            WebViewCompat.addWebMessageListener(mWebview, "ReactNativeWebView", Collections.singleton(originOf(url)), mReactNativeHandler);
        } else {
            mUseLegacyCommunication = true;
        }

        WebChromeClient client = new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {

                // A transparent 1x1 poster hides the default video placeholder image
                final Bitmap defaultVideo = Bitmap.createBitmap(1, 1,
                    Bitmap.Config.ARGB_4444);
                // A zero alpha fill leaves the single pixel fully transparent.
                new Canvas(defaultVideo).drawARGB(0, 0, 0, 0);

                return defaultVideo;
            }
        };

        mWebview.setWebChromeClient(client);
        mWebview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Captured by the client below, whose callbacks have their own url parameters.
        final Uri finalUrl = url;

        mWebview.setWebViewClient(new WebViewClientCompat() {


            // Set when the start URL's own request fails; only the onPageFinished log line reads
            // it.
            boolean loadingError = false;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
            }

            @Override
            public void onPageCommitVisible (WebView view, String url){
                super.onPageCommitVisible(view,url);
                AppLogger.d(TAG, "onPageCommitVisible "+url);

                // Binds the shared matcher to the committed page's URL.
                isMainApp.reset(url);

                // Each new document loses the injected object, so the shim is added again on every
                // commit of a main-app page.
                if (mUseLegacyCommunication && isMainApp.matches()) {
                    // The shim's postMessage only queues strings in messagesIn. The top-level
                    // arrow function takes the global window as this.
                    mWebview.evaluateJavascript("window.ReactNativeWebView = {\n" +
                        "    messagesIn : [],\n" +
                        "    postMessage : (s) => {\n" +
                        "       this.window.ReactNativeWebView.messagesIn.push(s);\n" +
                        "    }\n" +
                        "}\n", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // This callback runs after the shim exists, so polling never starts
                            // before the queue is defined.
                            AppLogger.d(TAG, "onReceiveValueLegacy "+value);

                            // Poll for React Native messages on every 500 ms
                            Runnable runnableCode = new Runnable() {
                                @Override
                                public void run() {
                                        // splice(0) empties the JS queue and returns the removed
                                        // items, which arrive as a JSON array string, e.g.
                                        // ["a","b"]. Each item must be a JSON string for
                                        // getAsString. The runnable reschedules itself every 500
                                        // ms.
                                        // A poll answered after the fragment left its activity is dropped.
                                        mWebview.evaluateJavascript("window.ReactNativeWebView.messagesIn.splice(0);\n", message -> { if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                            // A failed script returns "null", which parses to a
                                            // non-array, so nothing is forwarded.
                                            JsonElement messages = JsonParser.parseString(message);
                                            if (messages.isJsonArray()) {
                                                JsonArray array = messages.getAsJsonArray();
                                                for (JsonElement event : array) {
                                                    // Messages reach the handler in the order the page
                                                    // queued them.
                                                    mReactNativeHandler.onPostMessageLegacy(event.getAsString());
                                                }
                                            }
                                        }); });
                                        mLegacyHandler.postDelayed(this, 500);
                                }
                            };

                            // One poller per view: the one a former commit started is replaced.
                            mLegacyHandler.removeCallbacksAndMessages(null);
                            mLegacyHandler.postDelayed(runnableCode, 500);
                        }
                    });



                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.d(TAG, "onPageFinished "+url+" "+loadingError +" "+ finalUrl + " " + finalUrl.getHost());
                // Adds window.__blk, which the back-key scripts call. When the body or an iframe
                // has focus, it returns the first frame element that is focused and not that
                // frame's body. An exception on any frame, for example a cross-origin one, stops
                // the search and falls back to document.activeElement.
                mWebview.evaluateJavascript("window.__blk = {\n" +
                    "    getActiveElement : () => {\n" +
                    "        // Check if the active element is in the main web or no\n" +
                    "        if( (document.body === document.activeElement ||\n" +
                    "            document.activeElement instanceof HTMLIFrameElement) && window.frames.length>0){\n" +
                    "\n" +
                    "            // Search in iframes\n" +
                    "            try{\n" +
                    "                for(let i = 0 ; i <  window.frames.length; i++){\n" +
                    "                    const iframe = window.frames[i];\n" +
                    "                    const e = iframe.document.activeElement;\n" +
                    "                    if (e !== iframe.document.body){\n" +
                    "                        return e;\n" +
                    "                    }\n" +
                    "\n" +
                    "                }\n" +
                    "             }\n" +
                    "             catch(e){\n" +
                    "                console.error('Caught', e);\n" +
                    "             }\n" +
                    "        }\n" +
                    "         return  document.activeElement;\n" +
                    "    }\n" +
                    "}\n", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });

                // For pages without a host, such as about:blank, getHost is null and the
                // comparison is false.
                Uri actualUrl = Uri.parse(url).buildUpon().build();
                // Hide the progress bar only on the good domain
                if (finalUrl.getHost().equals(actualUrl.getHost())) {
                    // Any later page on the start host also passes this check, so the loaded state
                    // is set again after each such navigation.
                    mViewModel.setLoaded(true,false);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
                super.onReceivedError(view, request, error);
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)) {
                    AppLogger.d(TAG, "onReceivedError "+request.getUrl()+" "+error.getDescription());
                } else {
                    AppLogger.d(TAG, "onReceivedError "+request.getUrl()+" "+error);
                }

                Pattern pattern = Pattern.compile(finalUrl + "/?$");
                Matcher isAppUrl = pattern.matcher(request.getUrl().toString());

                if (isAppUrl.matches()) {
                    mViewModel.setLoaded(true, true);
                    loadingError = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                AppLogger.d(TAG, "shouldOverrideUrlLoading  "+request.getUrl());
                // The default returns false, so the WebView loads every URL itself; this override
                // only logs.
                return super.shouldOverrideUrlLoading(view,request);
            }
        });

        // Gives the WebView focus so key events reach it at once.
        mWebview.requestFocus();
    }

    private static String originOf(Uri uri) {
        String origin = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            origin += ":" + uri.getPort();
        }
        return origin;
    }

    /**
     * Needs onViewCreated to have created the handler.
     */
    public void onPlayResult(CommandHandler.Response response) {
        mReactNativeHandler.onPlayResult(response);
    }

    /**
     * Latch for the A button: a second down with no up between it, such as auto-repeat while held,
     * skips the remap and falls through to return false.
     */
    boolean btnAPressedDown = false;
    boolean btnAPressedUp = false;

    /**
     * Returns true when the event is used. False means the caller handles it, as happens before a
     * page URL exists or off the main app. callback sends the made-up DPAD events, and its result
     * is returned.
     */
    public boolean dispatchKeyEvent(KeyEvent ke, Function<KeyEvent, Boolean> callback) {
        Log.d(TAG, "url "+mWebview.getUrl());
        if (mWebview.getUrl() == null) {
            return false;
        }

        isMainApp.reset(mWebview.getUrl());
        Log.d(TAG, "matches "+isMainApp.matches());

        if (!isMainApp.matches()) {
            return false;
        }


        if (ke.getKeyCode() == KeyEvent.KEYCODE_BACK && ke.getAction() == KeyEvent.ACTION_DOWN) {

            // %s prints the boolean: with repeatCount 0 the script has repeat:false, and with 1 or
            // more it has repeat:true. The event goes to the focused element's document, so
            // listeners inside an iframe receive it.
            String code = String.format(Locale.US, "    (function() {\n" +
                "        const activeElement = window.__blk.getActiveElement();\n" +
                "        const doc = activeElement ? activeElement.ownerDocument : document;\n" +
                "        doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Backspace',keyCode:8,ctrlKey:true,repeat:%s}));\n" +
                "\n" +
                "    })();\n", repeatCount > 0);


            repeatCount ++;
            Log.d(TAG, "Dispatched back to document");

            mWebview.evaluateJavascript(code, null);
            return true;
        }



        // Any event other than a back-key down ends the repeat run, including the back-key up just
        // below.
        repeatCount = 0;
        if (ke.getKeyCode() == KeyEvent.KEYCODE_BACK && ke.getAction() == KeyEvent.ACTION_UP) {

            Log.d(TAG, "Dispatched back to document");
            mWebview.evaluateJavascript("    (function() {\n" +
                "        const activeElement = window.__blk.getActiveElement();\n" +
                "        const doc = activeElement ? activeElement.ownerDocument : document;\n" +
                "        doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true}));\n" +
                "\n" +
                "   })();\n", null);
            return true;
        }



        // Fire TV: map the gamepad A button to DPAD center
        if (ke.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && ke.getAction() == KeyEvent.ACTION_DOWN && getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            if (!btnAPressedDown) {
                btnAPressedDown = true;
                btnAPressedUp = false;
                // The new event carries only action and key code, without the original's time or
                // repeat count.
                return callback.apply(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        }
        if (ke.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && ke.getAction() == KeyEvent.ACTION_UP && getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            if (!btnAPressedUp) {
                btnAPressedUp = true;
                btnAPressedDown = false;
                return callback.apply(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        // The legacy poller must not outlive the view it polls.
        mLegacyHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fragment lifecycle runs onViewCreated before onPause and onResume here, so the handler
        // already exists.
        mReactNativeHandler.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mReactNativeHandler.onResume();
    }

}
