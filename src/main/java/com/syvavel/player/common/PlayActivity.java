/*
 * Hosts a WebView player page and bridges it to native code. setupWebView turns on JavaScript,
 * adds the __blk__ object that hands launch options to the page, and registers a JSON message
 * listener that accepts only the start page's origin. load() then opens the page once. Page
 * commands go to handleCommand, which subclasses override, and the reply proxy from the latest
 * message is kept in mReplyProxy so lifecycle and fullscreen events can be posted back.
 * dispatchKeyEvent turns remote-control keys into DOM KeyboardEvents, and setupWebView must run
 * before load() or dispatchKeyEvent.
 */
package com.syvavel.player.common;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class PlayActivity extends AppCompatActivity {

    /**
     * Intent extra keys read by load() and JSInterface.getLaunchOpts; the start URL extra also
     * fixes which origin may post commands.
     */
    public static final String INTENT_START_URL = "startUrl";
    public static final String INTENT_ACCESS_TOKEN = "token";
    public static final String INTENT_ENV = "env";
    public static final String INTENT_FLAVOR = "flavor";
    public static final String INTENT_GAME_ID = "gameId";
    public static final String INTENT_RESULT_ERROR_MESSAGE = "error_message";
    public static final String INTENT_RESULT_ERROR_CODE = "error_code";
    public static final String INTENT_REFRESH_TOKEN = "refreshToken";
    /**
     * When this extra is present, a stats block is added to the launch options; TEXT and GRAPH are
     * the two style values named here.
     */
    public static final String INTENT_STATS_STYLE = "statStyle";
    public static final String INTENT_STATS_STYLE_TEXT = "text";
    public static final String INTENT_STATS_STYLE_GRAPH = "graph";
    public static final String INTENT_THEME = "theme";
    public static final int INTENT_RESULT_ERROR = 2;
    private static final String TAG = "PlayActivity";
    public static final String INTENT_GEOLOC = "geoloc";

    public static final String BASE_URL = "https://releases.cloudplayer.example/";

    public static final int UI_FLAG_IMMERSIVE = Constants.UI_FLAG_IMMERSIVE;
    /**
     * Same key string as INTENT_START_URL, so both constants read the one extra.
     */
    public static final String INTENT_BOOTSTRAP = "startUrl";

    private Boolean inputFocusedOnKeyDown;
    /**
     * Set by setFullscreen to the state it last applied.
     */
    protected boolean mImmersive;
    protected WebView mWebiew;
    /**
     * Reply channel of the most recent page message. It is null until the page posts something and
     * again after onDestroy, so lifecycle events are sent only after the page has spoken first.
     */
    protected JavaScriptReplyProxy mReplyProxy;
    protected Handler mMainHandler;
    /**
     * Guards load() so the page is loaded at most once per activity instance.
     */
    protected boolean mUrlLoaded = false;
    /**
     * Count of consecutive BACK key-downs; while it is 0 the next Backspace event carries
     * repeat:false.
     */
    private int repeatCount;

    /**
     * Uses defaultValue only when the extra is absent (null).
     */
    private static String getStringExtra(Intent intent, String key, String defaultValue) {
        String value = intent.getStringExtra(key);
        return value != null ? value : defaultValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logger is set up before the first log call; setEnv then gets the env extra, which may be
        // null.
        Logger.init(this);
        Logger.d(TAG, "On create");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.setEnv(getIntent().getStringExtra(INTENT_ENV));
    }

    protected void setupWebView(WebView webview) {
        mWebiew = webview;
        mWebiew.getSettings().setJavaScriptEnabled(true);
        mWebiew.getSettings().setAllowFileAccess(false);
        // Passing true also drops disk-cached files, so the page and its scripts are fetched
        // again.
        mWebiew.clearCache(true);
        mWebiew.requestFocus();
        // Page scripts reach JSInterface as window.__blk__. It reads the launch intent of this
        // activity.
        mWebiew.addJavascriptInterface(new JSInterface(getIntent()), "__blk__");
        // An alpha of 1 out of 255 makes the background almost fully transparent.
        mWebiew.setBackgroundColor(Color.argb(1, 255, 0, 0));

        mMainHandler = new Handler(Looper.getMainLooper());

        // Runs once per page message. It keeps the reply proxy, parses the data as JSON and
        // forwards commands of the JS-to-native type to handleCommand.
        WebViewCompat.WebMessageListener webMessageListener = (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
            mReplyProxy = replyProxy;
            Logger.i(TAG, "Got message" + message.getData());
            try {
                if (message.getData() != null) {
                    JsonParser parser = new JsonParser();
                    // Data that is not a JSON object makes this cast throw, and the outer catch
                    // only logs it.
                    JsonObject rootObject = (JsonObject) parser.parse(message.getData());
                    // Other message types are ignored without a reply.
                    if (!rootObject.has("type") || !Utils.MESSAGE_TYPE_JS_TO_NATIVE.equals(rootObject.get("type").getAsString())) {
                        return;
                    }
                    // key and id are required. If either is missing, get() returns null and the
                    // call throws into the outer catch, so no reply is sent.
                    final String key = rootObject.get("key").getAsString();
                    final int id = rootObject.get("id").getAsInt();
                    // payload may be absent, and then handleCommand receives null.
                    final JsonObject payload = (JsonObject) rootObject.get("payload");
                    Logger.i(TAG, "Handle command " + key + " id(" + id + ") with payload " + payload);
                    try {
                        handleCommand(replyProxy, key, id, payload);
                    } catch (Exception e) {
                        Logger.e(TAG, "Caught error handling message " + message.getData(), e);
                        // Failures inside handleCommand keep the key and id, so a subclass can
                        // still answer the pending request; the default handler does nothing.
                        handleCommandHandlingError(replyProxy, key, id, payload, e);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Caught error handling message " + message.getData(), e);
            }
        };
        // Only the origin of the page that load() opens may post commands.
        Uri page = Uri.parse(getStringExtra(getIntent(), INTENT_START_URL, BASE_URL));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The page sees the listener as the object "android". On WebViews without this feature
            // no message reaches handleCommand, and mReplyProxy stays null.
            WebViewCompat.addWebMessageListener(mWebiew, "android", Collections.singleton(page.getScheme() + "://" + page.getHost() + (page.getPort() != -1 ? ":" + page.getPort() : "")), webMessageListener);
        }
    }

    /**
     * Needs mWebiew from setupWebView. Without a start URL it builds the native.html address from
     * the flavor and sdkVersion extras.
     */
    public void load() {
        if (!mUrlLoaded) {
            Intent intent = getIntent();
            String sdkVersion = intent.getStringExtra(PrivateAPI.INTENT_SDK_VERSION);
            String flavor = getStringExtra(intent, INTENT_FLAVOR, "websdk");
            // Set before loading, so repeated calls do nothing even if loadUrl fails.
            mUrlLoaded = true;
            String startUrl = getStringExtra(intent, INTENT_START_URL, null);
            if (startUrl == null) {
                // Example: with no flavor extra and sdkVersion "dev", this loads BASE_URL +
                // "websdk/dev/v2/native.html"; any other sdkVersion drops the "/dev" part.
                mWebiew.loadUrl("dev".equals(sdkVersion) ? BASE_URL + flavor + "/dev/v2/native.html" : BASE_URL + flavor + "/v2/native.html");
            } else {
                mWebiew.loadUrl(startUrl);
            }
        }
    }

    public static class PrivateAPI {
        public static final String INTENT_SDK_VERSION = "sdkVersion";
    }

    /**
     * Default ignores every command. Subclasses override it and usually answer through
     * Utils.sendResult with the same id.
     */
    protected void handleCommand(JavaScriptReplyProxy replyProxy, String key, int id, JsonObject payload) throws Exception {
        Logger.w(TAG, "Unhandled command " + key);
    }

    /**
     * Default is a no-op, so errors go unanswered unless a subclass replies.
     */
    protected void handleCommandHandlingError(JavaScriptReplyProxy replyProxy, String key, int id, JsonObject payload, Exception e) {
    }

    /**
     * Runs the script in the page and returns true at once, so the key counts as handled. Any
     * native re-dispatch happens later in the callback.
     */
    private boolean dispatchEvent(String eventName, KeyEvent keyEvent) {
        mWebiew.evaluateJavascript(eventName, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Logger.d(TAG, "onReceiveValue: " + value);
                // The script returns false when a text input has focus: the key goes to it natively.
                if ("false".equals(value)) {
                    // Only the literal result "false" triggers this. Scripts that end without a
                    // return value report "null", and the key stays consumed.
                    PlayActivity.super.dispatchKeyEvent(keyEvent);
                }
            }
        });
        return true;
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause ");
        super.onPause();
        // Tells the page it is paused, after the activity itself has paused.
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", Utils.MESSAGE_TYPE_NATIVE_TO_JS);
            jsonObject.addProperty("key", "onPause");
            mReplyProxy.postMessage(jsonObject.toString());
        }
    }

    @Override
    protected void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy ");
        super.onDestroy();
        Logger.d(TAG, "Activity destroyed " + mReplyProxy);
        // Called on the UI thread here, so the runnable runs at once and the fullscreenChange
        // message is posted before the proxy is cleared.
        setFullscreen(false, mReplyProxy);
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", Utils.MESSAGE_TYPE_NATIVE_TO_JS);
            jsonObject.addProperty("key", "exit");
            mReplyProxy.postMessage(jsonObject.toString());
        }
        // Cleared last, so no later event is posted to the destroyed page.
        mReplyProxy = null;
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        // Unlike onPause, the page is told before super.onResume runs.
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", Utils.MESSAGE_TYPE_NATIVE_TO_JS);
            jsonObject.addProperty("key", "onResume");
            mReplyProxy.postMessage(jsonObject.toString());
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Logger.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Returns false unless the event matches both keyCode and eventAction, which lets
     * dispatchKeyEvent try each pair in turn. Example: DPAD_UP down becomes a keydown event with
     * key "ArrowUp" and keyCode 38.
     */
    private boolean dispatchArrowEvent(KeyEvent keyEvent, int keyCode, int eventAction) {
        if (keyEvent.getKeyCode() != keyCode || keyEvent.getAction() != eventAction) {
            return false;
        }
        String key, eventName;
        int keyCodeNum;

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            eventName = "keydown";
        } else {
            eventName = "keyup";
        }

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                key = "ArrowUp";
                keyCodeNum = 38;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = "ArrowDown";
                keyCodeNum = 40;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = "ArrowLeft";
                keyCodeNum = 37;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = "ArrowRight";
                keyCodeNum = 39;
                break;
            default:
                key = "";
                keyCodeNum = -1;
        }
        // The script targets the first frame's document when the page has frames. If a text input
        // has focus, Up or Down (38 or 40) blurs it first, and every arrow then returns false so
        // the key is also handled natively.
        return dispatchEvent(String.format(Locale.US, """
            (function() {
                const doc = window.frames.length > 0 ? window.frames[0].document : document;
                if (doc.activeElement.nodeName?.toLowerCase() === 'input'){
                    if (%d == 38 || %d == 40){
                        doc.activeElement.blur();
                    }
                    return false;
                    }else{
                        const e = new KeyboardEvent('%s',{key:'%s',keyCode:%d});
                        doc.dispatchEvent(e);
                        return true;
                }
            })();
        """, keyCodeNum, keyCodeNum, eventName, key, keyCodeNum), keyEvent);
    }

    /**
     * Switches between immersive fullscreen and normal system UI on the UI thread. If a reply
     * proxy is given, the page then gets a fullscreenChange message whose payload is the new
     * boolean.
     */
    public void setFullscreen(boolean on, JavaScriptReplyProxy replyProxy) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                View decorView = window.getDecorView();

                if (on) {
                    decorView.setSystemUiVisibility(UI_FLAG_IMMERSIVE);
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                mImmersive = on;
                if (replyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type", Utils.MESSAGE_TYPE_NATIVE_TO_JS);
                    jsonObject.addProperty("key", "fullscreenChange");
                    jsonObject.addProperty("payload", on);
                    replyProxy.postMessage(jsonObject.toString());
                }
            }
        });
    }

    /**
     * Read-only source of launch options for the page, built from either an Intent or a Bundle;
     * each constructor leaves the other source null.
     */
    public static class JSInterface {

        private final Intent intent;
        private final Bundle bundle;

        public JSInterface(Intent intent) {
            this.intent = intent;
            this.bundle = null;
        }

        public JSInterface(Bundle bundle) {
            this.intent = null;
            this.bundle = bundle;
        }

        private void setPlayerUrl(JsonObject jsonObject, String sdkVersion, String flavor) {
            // Example: sdkVersion null and flavor "websdk" give BASE_URL + "websdk/v2/index.js".
            String playerUrl = "dev".equals(sdkVersion) ? BASE_URL + flavor + "/dev/v2/index.js" : BASE_URL + flavor + "/v2/index.js";
            jsonObject.addProperty("playerUrl", playerUrl);
        }

        private void setGameId(JsonObject jsonObject, String gameId) {
            jsonObject.addProperty("gameId", gameId);
        }

        private void setGamepadCheck(JsonObject jsonObject, Boolean gamepadCheck) {
            jsonObject.addProperty("gamepadCheck", gamepadCheck);
        }

        private void setGamepadCompanion(JsonObject jsonObject, Boolean gamepadCompanion) {
            jsonObject.addProperty("gamepadCompanion", gamepadCompanion);
        }

        private void setGamepadCompanionBaseURL(JsonObject jsonObject, String url) {
            jsonObject.addProperty("gamepadCompanionBaseURL", url);
        }

        private void setAccessToken(JsonObject jsonObject, String token) {
            jsonObject.addProperty("accessToken", token);
        }

        private void setRefreshToken(JsonObject jsonObject, String token) {
            jsonObject.addProperty("refreshToken", token);
        }

        private void setEnv(JsonObject jsonObject, String env) {
            jsonObject.addProperty("env", env);
        }

        @JavascriptInterface
        public String getLaunchOpts() {
            JsonObject result = new JsonObject();
            setPlayerUrl(result, intent != null ? intent.getStringExtra(PrivateAPI.INTENT_SDK_VERSION) : bundle.getString(PrivateAPI.INTENT_SDK_VERSION), intent != null ? getStringExtra(intent, INTENT_FLAVOR, "websdk") : bundle.getString(INTENT_FLAVOR, "websdk"));

            JsonObject streamOpts = new JsonObject();
            result.add("streamOpts", streamOpts);
            setGameId(streamOpts, intent != null ? getStringExtra(intent, INTENT_GAME_ID, null) : bundle.getString(INTENT_GAME_ID));
            setAccessToken(streamOpts, intent != null ? getStringExtra(intent, INTENT_ACCESS_TOKEN, null) : bundle.getString(INTENT_ACCESS_TOKEN));
            setRefreshToken(streamOpts, intent != null ? getStringExtra(intent, INTENT_REFRESH_TOKEN, null) : bundle.getString(INTENT_REFRESH_TOKEN));
            // contentNodeId is always "root"; env defaults to "prod" and the boolean options
            // default to false.
            streamOpts.addProperty("contentNodeId", "root");
            setEnv(streamOpts, intent != null ? getStringExtra(intent, INTENT_ENV, "prod") : bundle.getString(INTENT_ENV, "prod"));
            setGamepadCheck(streamOpts, intent != null ? intent.getBooleanExtra("gamepadCheck", false) : bundle.getBoolean("gamepadCheck"));
            setGamepadCompanion(streamOpts, intent != null ? intent.getBooleanExtra("gamepadCompanion", false) : bundle.getBoolean("gamepadCompanion"));
            setGamepadCompanionBaseURL(streamOpts, intent != null ? getStringExtra(intent, "gamepadCompanionBaseURL", null) : bundle.getString("gamepadCompanionBaseURL"));
            streamOpts.addProperty("debug", intent != null ? intent.getBooleanExtra("debug", false) : bundle.getBoolean("debug", false));
            String statStyle = intent != null ? getStringExtra(intent, INTENT_STATS_STYLE, null) : bundle.getString(INTENT_STATS_STYLE);
            // Any non-null style string enables stats, e.g. "graph" gives
            // {"enabled":true,"style":"graph"}.
            if (statStyle != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("enabled", true);
                jsonObject.addProperty("style", statStyle);
                streamOpts.add("stats", jsonObject);
            }
            try {
                // A string theme is passed as is. Otherwise a serialized HashMap extra is turned
                // into a nested JSON object through Gson.
                String theme = intent != null ? intent.getStringExtra(INTENT_THEME) : bundle.getString(INTENT_THEME);
                if (theme != null) {
                    streamOpts.addProperty("theme", theme);
                } else {
                    HashMap<String, Object> themeData = ((HashMap<String, Object>) (intent != null ? intent.getSerializableExtra(INTENT_THEME) : bundle.getSerializable(INTENT_THEME)));
                    if (themeData != null) {
                        String themeJson = new Gson().toJson(themeData);
                        JsonParser parser = new JsonParser();
                        streamOpts.add("theme", parser.parse(themeJson));
                    }
                }
            } catch (ClassCastException e) {
                Logger.e(TAG, "Error getting theme", e);
                streamOpts.addProperty("theme", "syvavel");
            }
            return result.toString();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Logger.d(TAG, "dispatchKeyEvent " + keyEvent);
        // Each call below matches one key and action pair; a matching call returns true.
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(keyEvent, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP)) {
            return true;
        }

        //enter
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Centre key-down becomes an Enter keydown unless a text input has focus, in which
            // case the key goes back to native dispatch.
            return dispatchEvent(String.format(Locale.US, """
                        (function() {
                            // Check for iframes
                            const doc = window.frames.length > 0 ? window.frames[0].document : document;
                            if (doc.activeElement.nodeName?.toLowerCase() === 'input'){
                                return false;
                            }else{
                                doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13}));
                            }
                        })();
                    """), keyEvent);
        }
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // The Enter keyup is sent without the input check, so a focused input still receives
            // it in the page.
            return dispatchEvent("""
                        // Check for iframes
                        (function() {
                            const doc = window.frames.length > 0 ? window.frames[0].document : document;
                            doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',keyCode:13}));
                        })();
                    """, keyEvent);
        }

        //back (with repeat); repeat is tracked here using repeatCount
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: holding BACK gives repeat:false on the first key-down and repeat:true on
            // later ones, since the count is read before it is increased.
            String script = String.format(Locale.US, """
                        (function() {
                            // Check for iframes
                            const doc = window.frames.length > 0 ? window.frames[0].document : document;
                            if (doc.activeElement.nodeName?.toLowerCase() === 'input'){
                                return false;
                            }else{
                                doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Backspace',keyCode:8,ctrlKey:true,repeat:%s}));
                            }
                        })();
                    """, repeatCount > 0);
            repeatCount++;
            return dispatchEvent(script, keyEvent);
        } else {
            // Any other event that gets this far, BACK key-up included, resets the count, so the
            // next BACK press starts fresh.
            repeatCount = 0;
        }
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return dispatchEvent("""
                        // Check for iframes
                        (function() {
                            const doc = window.frames.length > 0 ? window.frames[0].document : document;
                            doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true}));
                        })();
                    """, keyEvent);
        }

        // Keys not handled above follow the normal activity dispatch.
        return super.dispatchKeyEvent(keyEvent);
    }
}
