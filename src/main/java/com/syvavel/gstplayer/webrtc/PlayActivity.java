/*
 * Hosts a web play page in a WebView over a GStreamer video surface driven by a WebRTC object, and
 * bridges the two with JSON web messages. Page messages from the allowed origin with type
 * "__native_from_js" are parsed in the listener and dispatched by their "key" to CommandHandler
 * objects, which act on the current WebRTC and answer by message id. Native events such as resize,
 * pause, resume, ready, fullscreen and exit go back as "__native_from_native" messages through the
 * reply proxy the page last used. The WebRTC object is rebuilt in onStart and closed in onStop,
 * and the handler map is refilled on each start so handlers always point at the live instance.
 */
package com.syvavel.gstplayer.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.handlers.AddIceCandidateCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.CommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.CreateOfferCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.GetDeviceInfoCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.GetLaunchStreamOpts;
import com.syvavel.gstplayer.webrtc.handlers.GetStatsCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.GetVideoSizeCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.NativeLogHandler;
import com.syvavel.gstplayer.webrtc.handlers.SetPeerConfigCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.SetPeerIdCommandHandler;
import com.syvavel.gstplayer.webrtc.handlers.SetRemoteDescriptionCommandHandler;
import com.syvavel.player.common.Logger;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements SurfaceHolder.Callback to hand the video surface to WebRTC, and FrameResizeListener
 * to learn the decoded frame size, which it passes to the surface view for layout.
 */
public class PlayActivity extends AppCompatActivity implements SurfaceHolder.Callback, WebRTC.FrameResizeListener {
    private static final String TAG = "PlayActivity";

    /**
     * Only origin whose pages may post to the "android" message listener; it is the same host as
     * the pages loaded in onStart.
     */
    private static final String SDK_ORIGIN = "https://releases.sdkhost.example";

    /**
     * Video view; its holder callbacks feed the surface to webRTC, and onFrameResize writes its
     * media_width and media_height.
     */
    private GStreamerSurfaceView mGSTSurface;

    /**
     * Current WebRTC session; null after onStop or disposeWebRTC until the next onStart builds a
     * new one.
     */
    private WebRTC webRTC;

    /**
     * Maps a command key to its handler; put replaces entries, so each setupCommandHandlers call
     * rebinds every key to handlers built on the current webRTC.
     */
    private final Map<String, CommandHandler> fCommandHandlers = new HashMap<>();

    /**
     * Applied by setFullscreen(true): hides the status and navigation bars in sticky immersive
     * mode while keeping the layout stable.
     */
    private static final int UI_FLAG_IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private WebView mWebiew;

    /**
     * Last state requested through setFullscreen; reported to the page by the "isFullscreen"
     * command.
     */
    private boolean mImmersive = false;

    /**
     * Count of consecutive back-key ACTION_DOWN events; any other event resets it, so a value
     * above zero marks an auto-repeated press.
     */
    private int repeatCount;

    /**
     * Reply channel to the page, replaced by each incoming message; null until the page first
     * speaks and after onStop, onError, onCancel or onDestroy, so every native-to-page post checks
     * it first.
     */
    private JavaScriptReplyProxy mReplyProxy;

    /**
     * Keeps the page from being reloaded when the activity goes through onStop and onStart again.
     */
    private boolean mUrlLoaded = false;

    /**
     * Set on every resume, including the first; the next "close" command clears it and is skipped
     * instead of closing WebRTC.
     */
    private boolean fInResume = false;

    /**
     * Intent extra keys read in onCreate and onStart; token, game id, env, refresh token and theme
     * become query parameters of the page URL.
     */
    public static final String INTENT_ACCESS_TOKEN = "token";

    public static final String INTENT_GAME_ID = "gameId";

    public static final String INTENT_ENV = "env";

    public static final String INTENT_REFRESH_TOKEN = "refreshToken";

    public static final String INTENT_THEME = "theme";

    /**
     * Extra keys for logging, audio pattern, codecs, mute and page version, all read in onStart.
     */
    public static class PrivateAPI {
        public static final String INTENT_LOG_LEVEL = "logLevel";

        public static final String INTENT_AUDIO_PATTERN = "audioPattern";

        public static final String INTENT_AUDIO_CODEC = "audioCodec";

        public static final String INTENT_MUTE = "mute";

        public static final String INTENT_SDK_VERSION = "sdkVersion";

        public static final String INTENT_VIDEO_CODEC = "videoCodec";
    }


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "On create");
        super.onCreate(savedInstanceState);

        Logger.init(this, 0);

        // Keeps the display awake for the whole playback session.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_play_gst);


        // The env extra goes to both loggers here and later into the page URL query.
        String env = getIntent().getStringExtra(INTENT_ENV);

        Logger.setEnv(env);

        NativeLogHandler.setEnv(env);

        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mWebiew = findViewById(R.id.webview);
        mWebiew.getSettings().setJavaScriptEnabled(true);
        // Passing true also drops disk-cached files, so each launch fetches the page and its
        // resources again.
        mWebiew.clearCache(true);
        mWebiew.requestFocus();
        // Alpha 1 out of 255 leaves the WebView background almost fully transparent.
        mWebiew.setBackgroundColor(Color.argb(1, 255, 255, 255));
        // Initialize GStreamer and finish with an error result if it fails
        try {
            // On failure the result is -2 with an "error_message" extra; finish() only schedules
            // the close, so the rest of onCreate still runs.
            WebRTC.init(this);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.putExtra("error_message", "Unable to load GStreamer");
            this.setResult(-2, intent);
            mReplyProxy = null;
            finish();
        }

        mGSTSurface = findViewById(R.id.surface_video);
        Logger.d(TAG, " create surface" + mGSTSurface);
        mGSTSurface.getHolder().addCallback(this);

        // Converts the surface's pixel bounds to density-independent units and posts them as
        // "onResize"; for example a 1080 px wide view at density 2.75 gives floor(392.7) = 392.
        mGSTSurface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

            float density = getResources().getDisplayMetrics().density;

            int w = (int) Math.floor((right - left) / density);
            int h = (int) Math.floor((bottom - top) / density);
            Logger.i(TAG, "Size has changed " + w + "*" + h);

            // The size is still logged, but nothing is posted before the page has sent a first
            // message.
            if (this.mReplyProxy == null) return;

            JsonObject message = new JsonObject();
            message.addProperty("type", "__native_from_native");
            message.addProperty("key", "onResize");

            JsonObject payload = new JsonObject();
            payload.addProperty("width", w);
            payload.addProperty("height", h);
            // "x" and "left" carry the same value, as do "y" and "top".
            payload.addProperty("x", (int)Math.floor(left / density));
            payload.addProperty("left", (int)Math.floor(left / density));
            payload.addProperty("y", (int)Math.floor(top / density));
            payload.addProperty("top", (int)Math.floor(top / density));
            message.add("payload", payload);

            this.mReplyProxy.postMessage(message.toString());
        });


        // Every message overwrites mReplyProxy, so later native events go to whichever frame spoke
        // last; only objects with type "__native_from_js" are dispatched, others are ignored.
        WebViewCompat.WebMessageListener listener = (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
            this.mReplyProxy = replyProxy;

            Logger.i(TAG, "got message" + message.getData());

            try {

                // A message without string data is dropped without reply.
                if (message.getData() == null) return;

                JsonElement tree = new JsonParser().parse(message.getData());

                // Valid JSON that is not an object makes this cast throw, which the catch below
                // logs.
                JsonObject object = (JsonObject) tree;

                if (object.has("type") && "__native_from_js".equals(object.get("type").getAsString())) {

                    handleCommand(replyProxy, object);
                }
            } catch (Exception e) {
                // Any parse or handler failure is only logged, so the page receives no result for
                // that message id.
                Logger.e(TAG, "Caught error handling message "+ message.getData(), e);
            }
        };

        // Without WEB_MESSAGE_LISTENER support no listener is installed, mReplyProxy stays null
        // and no commands ever arrive.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(mWebiew, "android", Collections.singleton(SDK_ORIGIN), listener);
        }
    }

    /**
     * Posts to the UI thread so command handlers and lifecycle code can call it from any thread;
     * it changes window flags, then tells the page the new state.
     */
    public void setFullscreen(boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Window window = getWindow();

                View decorView = window.getDecorView();

                if (on) {
                    // Combines the immersive system-UI flags with FLAG_FULLSCREEN; the off branch
                    // clears both.
                    decorView.setSystemUiVisibility(UI_FLAG_IMMERSIVE);

                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // Updated before the proxy check so "isFullscreen" reports the real window state
                // even when no page is connected.
                mImmersive = on;

                if (mReplyProxy == null) return;

                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {

                    JsonObject payload = new JsonObject();
                    payload.addProperty("type", "__native_from_native");
                    payload.addProperty("key", "fullscreenChange");
                    // The payload is the new boolean state, not an object.
                    payload.addProperty("payload", on);

                    mReplyProxy.postMessage(payload.toString());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Tells the page about the pause before the framework pause runs.
        if (mReplyProxy != null  && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {

            JsonObject message = new JsonObject();
            message.addProperty("type", "__native_from_native");
            message.addProperty("key", "onPause");

            mReplyProxy.postMessage(message.toString());
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // WebRTC is closed on every stop and recreated in onStart.
        if (this.webRTC != null) {
            // Releases the native session while the activity is hidden.
            this.webRTC.close();
            this.webRTC = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        fInResume = true;
        // Same event pattern as onPause, sent only once a page reply channel exists.
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject message = new JsonObject();
            message.addProperty("type", "__native_from_native");
            message.addProperty("key", "onResume");

            mReplyProxy.postMessage(message.toString());
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        // Builds a fresh WebRTC, configures audio and codecs from the device and the intent,
        // rebuilds the command handlers and loads the page the first time.
        super.onStart();

        // A fresh WebRTC is built on every start because onStop closes and drops the previous
        // one.
        webRTC = new WebRTC();

        PackageManager pm = getPackageManager();

        // The low-latency feature flag and the output sample rate and buffer size are read from
        // the system and forwarded to webRTC.
        boolean audioLowLatency = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        Logger.i(TAG, "FEATURE_AUDIO_LOW_LATENCY: " + audioLowLatency);

        Logger.i(TAG, "sampleRate: " + sampleRate);

        Logger.i(TAG, "framesPerBuffer: " + framesPerBuffer);

        // getProperty can return null or a non-number; Integer.parseInt then throws
        // NumberFormatException, which is logged and leaves the WebRTC setting untouched.
        try {
            webRTC.setFramesPerBuffer(Integer.parseInt(framesPerBuffer));
        } catch (NumberFormatException e) {
            Logger.e(TAG, "Caught error parsing frames per buffer: " + framesPerBuffer, e);
        }

        try {
            webRTC.setSampleRate(Integer.parseInt(sampleRate));
        } catch (NumberFormatException e) {
            Logger.e(TAG, "Caught error parsing sample rate: " + sampleRate, e);
        }

        webRTC.setAudioLowLatency(audioLowLatency);

        // Must follow the new WebRTC() so the handlers capture the new instance rather than the
        // closed one.
        setupCommandHandlers();

        // The created NativeLogHandler is not kept in a field.
        new NativeLogHandler(this.webRTC);

        Intent intent = getIntent();

        String audioCodec = intent.getStringExtra(PrivateAPI.INTENT_AUDIO_CODEC);

        String videoCodec = intent.getStringExtra(PrivateAPI.INTENT_VIDEO_CODEC);

        webRTC.setMediaCodecs(audioCodec, videoCodec);

        String logLevel = intent.getStringExtra(PrivateAPI.INTENT_LOG_LEVEL);

        webRTC.setLogLevel(logLevel);

        boolean mute = intent.getBooleanExtra(PrivateAPI.INTENT_MUTE, false);

        // The mute extra defaults to false, so audio stays on unless the caller asks otherwise.
        webRTC.disableAudio(mute);

        String audioPattern = intent.getStringExtra(PrivateAPI.INTENT_AUDIO_PATTERN);

        // A null, empty or whitespace-only pattern is ignored.
        if (audioPattern != null && !audioPattern.trim().isEmpty()) {
            webRTC.useAudioPattern(audioPattern);
        }

        // When WebRTC asks for a surface, it gets the current one from mGSTSurface's holder;
        // surfaceCreated also passes a surface when the holder creates one.
        webRTC.setCreateSurfaceListener(new WebRTC.CreateSurfaceListener() {
            @Override
            public void createSurface() {
                Logger.d(TAG, " create surface");
                Logger.d(TAG, "####>>>>> setSurface "+mGSTSurface.getHolder().getSurface());
                webRTC.setSurface(mGSTSurface.getHolder().getSurface());
            }
        });

        // Runs only on the first start of this activity instance.
        if (!this.mUrlLoaded) {

            String env = intent.getStringExtra(INTENT_ENV);

            String sdkVersion = intent.getStringExtra(PrivateAPI.INTENT_SDK_VERSION);

            // Only the exact value "dev" picks the dev page path; any other value, including null,
            // picks the release path, with the same query parameters URI-encoded.
            if ("dev".equals(sdkVersion)) {

                mWebiew.loadUrl("https://releases.sdkhost.example/websdk/dev/v1/play.html" +
                        "?game_id=" + Uri.encode(intent.getStringExtra(INTENT_GAME_ID)) +
                        "&access_token=" + Uri.encode(intent.getStringExtra(INTENT_ACCESS_TOKEN)) +
                        "&env="+Uri.encode(env) +
                        "&embedded=1" +
                        "&refreshToken="+Uri.encode(intent.getStringExtra(INTENT_REFRESH_TOKEN)) +
                        "&theme=" + Uri.encode(intent.getStringExtra(INTENT_THEME)));

            } else {

                mWebiew.loadUrl("https://releases.sdkhost.example/websdk/v1/play.html" +
                        "?game_id=" + Uri.encode(intent.getStringExtra(INTENT_GAME_ID)) +
                        "&access_token=" + Uri.encode(intent.getStringExtra(INTENT_ACCESS_TOKEN)) +
                        "&env="+Uri.encode(env) +
                        "&embedded=1" +
                        "&refreshToken="+Uri.encode(intent.getStringExtra(INTENT_REFRESH_TOKEN)) +
                        "&theme=" + Uri.encode(intent.getStringExtra(INTENT_THEME)));
            }


            this.mUrlLoaded = true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // A back-key press runs a script in the page, or its first frame if any, that sends a
        // ctrl+Backspace keydown unless an input element has focus; returning true consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Both %s slots get the same value: the first press sees repeatCount 0 and sends
            // "false"; a held key's later downs see 1, 2 and so on and send "true".
            String scriptSource = String.format(Locale.US,
                    "    (function() {\n" +
                    "        // Check for iframes\n" +
                    "        const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                    "        if (doc.activeElement.nodeName?.toLowerCase() === 'input'){\n" +
                    "            return false;\n" +
                    "        }else{\n" +
                    "        console.log('XXXX', %s);\n" +
                    "            doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Backspace',keyCode:8,ctrlKey:true,repeat:%s}));\n" +
                    "        }\n" +
                    "        })();\n", Boolean.toString(repeatCount > 0), Boolean.toString(repeatCount > 0 ? true : false));

            repeatCount++;

            mWebiew.evaluateJavascript(scriptSource, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.i(TAG, "onReceiveValue" );
                }
            });

            return true;
        } else {
            // Any non-back-down event ends the repeat run; a back release sends the matching keyup
            // and is also consumed.
            repeatCount = 0;
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                String scriptSource = "// Check for iframes\n" +
                        "(function() {\n" +
                        "    const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                        "    doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true}));\n" +
                        "})();\n";

                mWebiew.evaluateJavascript(scriptSource, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
                return true;
            }
            // Every key other than back goes to the normal dispatch.
            return super.dispatchKeyEvent(event);
        }
    }


    private void setupCommandHandlers() {
        // Acknowledges only; it touches nothing else.
        this.fCommandHandlers.put("init", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {
                Utils.sendResult(replyProxy, id, CommandHandler.RESULT_OK, null, null);
            }
        });

        this.fCommandHandlers.put("setPeerId", new SetPeerIdCommandHandler(this.webRTC));

        this.fCommandHandlers.put("setPeerConfig", new SetPeerConfigCommandHandler(this.webRTC));

        this.fCommandHandlers.put("createOffer", new CreateOfferCommandHandler(this.webRTC));

        this.fCommandHandlers.put("addIceCandidate", new AddIceCandidateCommandHandler(this.webRTC));


        this.fCommandHandlers.put("setRemoteDescription", new SetRemoteDescriptionCommandHandler(this.webRTC));

        // Reports the surface's current size and position in density-independent units, computed
        // the same way as the layout listener.
        this.fCommandHandlers.put("getBounds", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {

                int w = surface.getWidth();

                int h = surface.getHeight();

                Logger.i(TAG, "Size has changed "+w + "*"+h);

                // Checks the field, not the replyProxy argument, so no reply is sent while the
                // field is null.
                if (mReplyProxy == null) return;

                float density = getResources().getDisplayMetrics().density;

                JsonObject json = new JsonObject();
                json.addProperty("width", (int)Math.floor(w / density));
                json.addProperty("height", (int)Math.floor(h / density));
                json.addProperty("x", (int)Math.floor(surface.getLeft() / density));
                json.addProperty("left", (int)Math.floor(surface.getLeft() / density));
                json.addProperty("y", (int)Math.floor(surface.getTop() / density));
                json.addProperty("top", (int)Math.floor(surface.getTop() / density));

                Utils.sendResult(replyProxy, id, CommandHandler.RESULT_OK, null, json.toString());
            }
        });

        this.fCommandHandlers.put("getVideoSize", new GetVideoSizeCommandHandler(this.webRTC));

        this.fCommandHandlers.put("getStats", new GetStatsCommandHandler(this.webRTC));

        this.fCommandHandlers.put("isFullscreen", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {
                // The result is the string "true" or "false".
                Utils.sendResult(replyProxy, id, CommandHandler.RESULT_OK, null, Boolean.toString(mImmersive));
            }
        });

        this.fCommandHandlers.put("exitFullscreen", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {
                setFullscreen(false);
                Utils.sendResult(replyProxy, id, CommandHandler.RESULT_OK, null, null);
            }
        });

        // Closes WebRTC and finishes without a reply and without setting a result code.
        this.fCommandHandlers.put("onStop", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {

                disposeWebRTC();

                mReplyProxy = null;

                PlayActivity.this.finish();
            }
        });

        this.fCommandHandlers.put("getDeviceInfo", new GetDeviceInfoCommandHandler(this, this.webRTC));

        // The first "close" after a resume is swallowed without a reply; otherwise WebRTC is
        // closed and acknowledged, and commands stay without a session until the next onStart.
        this.fCommandHandlers.put("close", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {

                if (fInResume) {

                    fInResume = false;

                } else {

                    disposeWebRTC();

                    Utils.sendResult(replyProxy, id, CommandHandler.RESULT_OK, null, null);
                }
            }
        });

        // This command finishes with the error result code

        this.fCommandHandlers.put("onError", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {

                // RESULT_FIRST_USER keeps page errors apart from onCancel's RESULT_CANCELED and
                // the -2 used when GStreamer fails to load.
                disposeWebRTC();

                Logger.e(TAG, "Caught error on js part" + data.toString());

                setResult(Activity.RESULT_FIRST_USER);

                mReplyProxy = null;

                PlayActivity.this.finish();
            }
        });

        this.fCommandHandlers.put("onCancel", new CommandHandler(this.webRTC) {
            @Override
            public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject data) throws Exception {

                // Mirrors onError but ends with RESULT_CANCELED and logs nothing.
                disposeWebRTC();

                setResult(Activity.RESULT_CANCELED);

                mReplyProxy = null;

                PlayActivity.this.finish();
            }
        });

        this.fCommandHandlers.put("getLaunchStreamOpts", new GetLaunchStreamOpts(this, this.webRTC));
    }


    /**
     * Expects "key" as a string, "id" as an int and "payload" as an object; a missing key or id
     * throws, which the listener logs.
     */
    private void handleCommand(JavaScriptReplyProxy replyProxy, JsonObject message) throws Exception {

        String key = message.get("key").getAsString();

        int id = message.get("id").getAsInt();

        // A missing payload gives null, but an explicit JSON null yields JsonNull and the cast
        // throws.
        JsonObject payload = (JsonObject) message.get("payload");

        CommandHandler handler = this.fCommandHandlers.get(key);

        // Unknown keys are answered with RESULT_KO and an error text instead of being dropped.
        if (handler == null) {
            Log.e(TAG, "Unknown command " + key);
            Utils.sendResult(replyProxy, id, CommandHandler.RESULT_KO, "Unknown command "+key, null);
            return;
        }

        // Before each ICE candidate, the handler gets this activity as resize listener and a ready
        // callback that moves onReady to the UI thread, whatever thread calls it.
        if (handler instanceof AddIceCandidateCommandHandler) {

            AddIceCandidateCommandHandler handler1 = (AddIceCandidateCommandHandler) handler;

            handler1.setResizeListener(this);

            handler1.setOnReadyListener(new Runnable() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onReady();
                        }
                    });


                }
            });
        }

        // Every handler receives the same video view and the caller's reply proxy and id.
        handler.handle(mGSTSurface, replyProxy, id, payload);
    }

    /**
     * Null-checks, so calling it twice or after onStop does nothing the second time.
     */
    private void disposeWebRTC() {
        if (this.webRTC != null) {
            this.webRTC.close();
            this.webRTC = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Activity destroyed " + this.mReplyProxy);
        // Tells the page the player is exiting before the channel is dropped.
        if (this.mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "__native_from_native");
            payload.addProperty("key", "exit");

            mReplyProxy.postMessage(payload.toString());
        }

        // Cleared before setFullscreen(false) so leaving fullscreen does not also post a
        // "fullscreenChange" message.
        this.mReplyProxy = null;
        this.setFullscreen(false);

        this.disposeWebRTC();

        super.onDestroy();
    }

    /**
     * Shows the video surface when the session is ready; fullscreen starts only when a page is
     * connected and web messages are supported.
     */
    public void onReady() {
        mGSTSurface.setVisibility(View.VISIBLE);

        Logger.d(TAG, "onReady");

        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {

            JsonObject payload = new JsonObject();
            payload.addProperty("type", "__native_from_native");
            payload.addProperty("key", "onReady");

            mReplyProxy.postMessage(payload.toString());

            this.setFullscreen(true);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {

        Logger.d(TAG, "Surface created");

        // Each newly created surface goes straight to webRTC.
        webRTC.setSurface(holder.getSurface());
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes are only logged; the page learns of layout changes through the layout
        // listener.
        Logger.i(TAG, "Surface changed  " + width + "*" + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i(TAG, "surfaceDestroyed");
    }

    /**
     * Called with the decoded frame size; the values are stored on the view on the UI thread, then
     * a new layout pass is requested so the view can size itself to them.
     */
    public void onFrameResize(int w, int h) {

        Log.i(TAG, "Frame resized : " + w + "*" + h);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mGSTSurface.media_width = w;

                mGSTSurface.media_height = h;

                mGSTSurface.requestLayout();

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new layout pass after rotation or other configuration changes sends fresh bounds
        // through the layout listener.
        mGSTSurface.requestLayout();
    }

    /**
     * Left empty so the framework back action never closes the activity; back keys are already
     * consumed in dispatchKeyEvent.
     */
    @Override
    public void onBackPressed() {
    }
}
