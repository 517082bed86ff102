/*
 * Hosts a web page that drives a WebRTC video stream through a JSON message bridge, and renders
 * the received video on a native surface over that page. Messages from the page arrive through a
 * web message listener limited to the start URL's origin. "__native_from_js" messages are routed
 * by key to a table of command handlers; "__native_from_js_ext" messages either settle a pending
 * native-to-page request held in the shared PlayerViewModel or are passed to a WebViewObserver
 * whose answer is posted back. The "createOffer" handler builds a fresh PeerConnection, hands it
 * to every handler and prepares the renderer, while dispose tears both down on pause, close,
 * cancel and stop. Lifecycle changes and the first rendered frame are reported to the page, and
 * D-pad and back keys are replayed into it as synthetic keyboard events.
 */
package com.syvavel.gooplayer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.syvavel.gooplayer.handlers.AddIceCandidateCommandHandler;
import com.syvavel.gooplayer.handlers.CommandHandler;
import com.syvavel.gooplayer.handlers.CreateOfferCommandHandler;
import com.syvavel.gooplayer.handlers.GetDeviceInfoCommandHandler;
import com.syvavel.gooplayer.handlers.GetLaunchStreamOpts;
import com.syvavel.gooplayer.handlers.GetStatsCommandHandler;
import com.syvavel.gooplayer.handlers.IsValidGamepadCommandHandler;
import com.syvavel.gooplayer.handlers.SetRemoteDescriptionCommandHandler;
import com.syvavel.player.common.Constants;
import com.syvavel.player.common.NotificationManager;
import com.syvavel.player.common.Utils;
import com.datadog.android.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public class PlayFragment extends Fragment {

    /**
     * Key of the int in the result bundle; the value is Activity.RESULT_OK,
     * Activity.RESULT_CANCELED or Constants.INTENT_RESULT_ERROR depending on which path ended the
     * session.
     */
    public static final String RESULT_CODE = "CODE";
    /**
     * Key passed to setFragmentResult in deleteFragment, so the parent fragment manager's listener
     * for this key receives the result bundle.
     */
    public static final String REQUEST_KEY = "PlayFragment";
    private static final String TAG = "PlayFragment";
    /**
     * Set in setupWebView and used by load to open the start page and by dispatchEvent to run
     * key-event scripts.
     */
    private WebView mWebiew;

    // Peer connection
    private PeerConnection peerConnection;
    private SurfaceViewRenderer mSurface;
    /**
     * Reply channel of the most recent message from the page; it is replaced on every incoming
     * message, stays null until the page sends its first one, and is cleared in onDestroy.
     */
    private JavaScriptReplyProxy mReplyProxy;
    // flag to know if surface is inited
    private boolean mSurfaceInited;
    /**
     * Makes load open the start page only once per fragment instance; it is set before loadUrl is
     * called.
     */
    private boolean mUrlLoaded;
    private PlayerViewModel mPlayerViewModel;

    /**
     * Default video size reported by getVideoSize until the renderer's onFrameResolutionChanged
     * callback overwrites both fields.
     */
    private int mVideoWidth = 1280;
    private int mVideoHeight = 720;

    /**
     * One GL context shared by the decoder factory and by every mSurface.init call, so decoded
     * frames and the renderer use the same context.
     */
    private EglBase mEglBase;
    /**
     * Command table keyed by the "key" field of "__native_from_js" messages; it is filled in
     * onViewCreated before load opens the page, and a second put with the same key replaces the
     * earlier handler.
     */
    private final Map<String, CommandHandler> mCommandHandlers = new HashMap<>();
    // Will be set by js side.
    private int mPeerId = 0;
    /**
     * Default ICE list with a single STUN server; setPeerConfig replaces it wholesale and it is
     * read only when createOffer builds a connection, so a new list takes effect on the next
     * offer.
     */
    private List<PeerConnection.IceServer> mIceServers = Collections.singletonList(PeerConnection.IceServer
            .builder("stun:stun.l.google.com:19302")
            .createIceServer());
    /**
     * Receives the WebRTC library's own log lines, tagged with the "type", "env" and, once known,
     * "stream" attributes.
     */
    private Logger mNativeLogger;
    /**
     * Makes deleteFragment one-shot, so only the first of onStop, onCancel, onError or the
     * missing-arguments path in load publishes a result.
     */
    private boolean mFragmentRemoved = false;
    /**
     * Created in setupWebView, which runs before any handler is registered; used to move WebRTC
     * callbacks, async replies and window changes onto the main thread.
     */
    private  Handler mMainHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        com.syvavel.player.common.Logger.init(getContext());
        return inflater.inflate(R.layout.play_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel is scoped to the activity, so its message stream and pending-request map
        // are shared with other components of the same activity.
        mPlayerViewModel = new ViewModelProvider(requireActivity()).get(PlayerViewModel.class);
        // Bound to the view's lifecycle. mWebViewObserver stays null until the ViewModel
        // delivers a value, and the "init" and "_ext" paths check for that.
        mPlayerViewModel.getWebViewObserver().observe(getViewLifecycleOwner(), webViewObserver -> {
            mWebViewObserver = webViewObserver;
        });

        // setupWebView has to run first: it creates mMainHandler, which the handlers registered
        // below and load rely on, and registers the message listener.
        setupWebView(view.findViewById(R.id.webview));
        mSurface = view.findViewById(R.id.surface_video);
        // SCALE_ASPECT_FIT for both matching and mismatching orientation letterboxes the video
        // instead of cropping it.
        mSurface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "Surface created");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.d(TAG, "Surface surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d(TAG, "Surface surfaceDestroyed");
            }
        });

        // Created once per view; every re-initialisation of mSurface after a createOffer reuses
        // this context.
        mEglBase = EglBase.create();

        mNativeLogger = com.syvavel.player.common.Logger.newLoggerBuilder(true).setName("gooplayer").build();
        mNativeLogger.addAttribute("type", "gooplayer");
        Bundle args = getArguments();
        // Falls back to "prod" both when there are no arguments and when the "env" key is absent;
        // the value is tagged on the native logger and on the shared logger.
        String env = "prod";
        if (args != null) {
            env = args.getString("env", "prod");
        }
        mNativeLogger.addAttribute("env", env);
        com.syvavel.player.common.Logger.setEnv(env);

        // The injectable logger is registered with LS_WARNING as its minimum severity, and each
        // WebRTC log line it receives is re-logged on mNativeLogger.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getContext().getApplicationContext())
                .setInjectableLogger(new Loggable() {
                    @Override
                    public void onLogMessage(String message, Logging.Severity severity, String tag) {
                        // Each severity is mapped to a "level" attribute alongside the source tag;
                        // a severity outside the four cases, such as LS_NONE, hits the default
                        // branch and is dropped.
                        Map<String, String> attributes = new HashMap<String, String>(2);
                        attributes.put("tag", tag);
                        switch (severity) {
                            case LS_VERBOSE:
                                attributes.put("level", "debug");
                                mNativeLogger.d(message, null, attributes);
                                break;
                            case LS_INFO:
                                attributes.put("level", "info");
                                mNativeLogger.i(message, null, attributes);
                                break;
                            case LS_WARNING:
                                attributes.put("level", "warning");
                                mNativeLogger.w(message, null, attributes);
                                break;
                            case LS_ERROR:
                                attributes.put("level", "error");
                                mNativeLogger.e(message, null, attributes);
                                break;
                            default:
                                break;
                        }
                    }
                }, Logging.Severity.LS_WARNING).createInitializationOptions());

        // Built with a decoder factory bound to mEglBase's context, the same context mSurface is
        // initialised with in createOffer.
        final PeerConnectionFactory peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(mEglBase.getEglBaseContext()))
                .createPeerConnectionFactory();


        // Replies OK before doing anything else, then applies an optional "logLevel" and tells the
        // observer the page has loaded; a null payload or a missing "logLevel" only skips the
        // level change.
        mCommandHandlers.put("init", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
                Utils.sendResult(mReplyProxy, id, RESULT_OK, null, null);
                if (payload != null && payload.has("logLevel")) {
                    com.syvavel.player.common.Logger.setLogLevel(payload.get("logLevel").getAsInt());
                }
                if (mWebViewObserver != null) {
                    mWebViewObserver.onPageLoaded();
                } else {
                    Log.d(TAG, "No WebView Observer");
                }
            }
        });
        // Both "peerId" and "streamId" are required: if either is missing, get returns null and
        // the chained call throws, which the listener turns into a KO reply carrying the exception
        // message.
        mCommandHandlers.put("setPeerId", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
                mPeerId = payload.get("peerId").getAsInt();
                String streamId = payload.get("streamId").getAsString();
                com.syvavel.player.common.Logger.setStreamId(streamId);
                mNativeLogger.addAttribute("stream", streamId);
                Utils.sendResult(mReplyProxy, id, RESULT_OK, null, null);
            }
        });
        mCommandHandlers.put("getStats", new GetStatsCommandHandler());
        // Tolerates a null payload or a missing "logLevel" and replies OK in every case.
        mCommandHandlers.put("setLogLevel", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
                if (payload != null && payload.has("logLevel")) {
                    com.syvavel.player.common.Logger.setLogLevel(payload.get("logLevel").getAsInt());
                }
                Utils.sendResult(mReplyProxy, id, RESULT_OK, null, null);
            }
        });
        // Receives the fragment's arguments bundle, which may be null.
        mCommandHandlers.put("getLaunchStreamOpts", new GetLaunchStreamOpts(getContext(), args));

        // "id" is required and tags the native logger and the stream notification; the optional
        // "_id" sets the shared logger's stream id instead.
        mCommandHandlers.put("onStream", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
                String streamId = payload.getAsJsonPrimitive("id").getAsString();
                if (payload.has("_id")) {
                    com.syvavel.player.common.Logger.setStreamId(payload.get("_id").getAsString());
                }
                mNativeLogger.addAttribute("stream", streamId);
                NotificationManager.streamStarted(streamId);
                Utils.sendResult(proxy, id, RESULT_OK, null, null);
            }
        });

        // Answers "true" or "false" as a string, reflecting the last setFullscreen block that has
        // actually run on the main thread.
        mCommandHandlers.put("isFullscreen", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy reply, int id, JsonObject payload)
                    throws Exception {
                Utils.sendResult(reply, id, RESULT_OK, null, Boolean.toString(mImmersive));
            }
        });

        mCommandHandlers.put("exitFullscreen", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy reply, int id, JsonObject payload)
                    throws Exception {
                // setFullscreen also posts a fullscreenChange message on this reply channel; both
                // blocks go onto the same main-thread queue, so the page receives that event
                // before the OK reply. If the activity is null nothing is posted by setFullscreen
                // and the reply reports the unchanged state.
                setFullscreen(false, reply);
                // Answered once setFullscreen's posted block has changed the state.
                mMainHandler.post(() -> Utils.sendResult(reply, id, RESULT_OK, null, Boolean.toString(mImmersive)));
            }
        });

        // Only the "urls" array of each server entry is read, and each URL becomes its own
        // IceServer: [{urls:["stun:a","turn:b"]},{urls:["stun:c"]}] yields three entries. A
        // missing "iceServers" or a non-array value throws and produces a KO reply, and because
        // mIceServers is assigned only after the loop, a failure leaves the previous list in
        // place.
        mCommandHandlers.put("setPeerConfig", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
                List<PeerConnection.IceServer> ices = new ArrayList<>();
                JsonArray iceServers = (JsonArray) payload.get("iceServers");
                for (int i = 0; i < iceServers.size(); i++) {
                    JsonObject iceServer = (JsonObject) iceServers.get(i);
                    JsonArray urls = iceServer.getAsJsonArray("urls");
                    for (int j = 0; j < urls.size(); j++) {
                        String url = urls.get(j).getAsString();
                        ices.add(PeerConnection.IceServer.builder(url).createIceServer());
                    }
                }
                mIceServers = ices;
                Utils.sendResult(mReplyProxy, id, RESULT_OK, null, null);

            }
        });

        // Overrides two hooks of CreateOfferCommandHandler: one that builds the connection and one
        // that delivers the created offer back to the page.
        mCommandHandlers.put("createOffer", new CreateOfferCommandHandler() {
            @Override
            public PeerConnection createPeerConnection() {
                // A new connection is created on every createOffer; the previous one and the
                // renderer are released first.
                PlayFragment.this.dispose();
                // The connection uses whatever ICE list is current at this moment, and its
                // observer reports ICE state, local candidates and incoming streams back to the
                // page and the renderer.
                PlayFragment.this.peerConnection = peerConnectionFactory.createPeerConnection(mIceServers, new DefaultPeerConnectionObserver() {

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        super.onIceConnectionChange(iceConnectionState);
                        // On a DISCONNECTED ICE state the page is sent the same "onResume"
                        // notification used in onResume, provided a reply channel exists.
                        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                            com.syvavel.player.common.Logger.w(TAG, "Ice connection disconnected");
                            if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                                JsonObject msg = new JsonObject();
                                msg.addProperty("type", "__native_from_native");
                                msg.addProperty("key", "onResume");
                                mReplyProxy.postMessage(msg.toString());
                            }
                        }
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);

                        JsonObject msg = new JsonObject();
                        msg.addProperty("type", "__native_from_native");
                        msg.addProperty("key", "onIceCandidate");
                        JsonObject o = new JsonObject();
                        JsonObject payload = new JsonObject();
                        payload.addProperty("candidate", iceCandidate.sdp);
                        payload.addProperty("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                        payload.addProperty("sdpMid", iceCandidate.sdpMid);
                        o.addProperty("peerid", mPeerId);
                        o.add("body", payload);
                        msg.add("payload", payload);

                        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                            mReplyProxy.postMessage(msg.toString());
                        }
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        super.onAddStream(mediaStream);
                        if (!mediaStream.videoTracks.isEmpty()) {
                            com.syvavel.player.common.Logger.d(TAG, "Add video track " + mediaStream.videoTracks.get(0));
                            mediaStream.videoTracks.get(0).addSink(mSurface);
                        }
                    }
                });
                com.syvavel.player.common.Logger.d(TAG, "Created peer conx " + PlayFragment.this.peerConnection);
                // Every registered handler is given the new connection, so handlers that act on
                // the peer see this one rather than a disposed predecessor.
                for (CommandHandler commandHandler : mCommandHandlers.values()) {
                    commandHandler.setPeerConnection(PlayFragment.this.peerConnection);
                }

                // mSurfaceInited becomes true only when this posted block runs, and dispose
                // releases the surface only while the flag is true.
                mMainHandler.post(() -> {
                    mSurface.init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                        @Override
                        public void onFirstFrameRendered() {
                            com.syvavel.player.common.Logger.d(TAG, "First frame rendered");
                            mMainHandler.post(() -> {
                                setFullscreen(true, mReplyProxy);
                                onReady();
                            });
                        }

                        @Override
                        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                            com.syvavel.player.common.Logger.d(TAG, "Frame resolution changed" + videoWidth + "*" + videoHeight);
                            mVideoWidth = videoWidth;
                            mVideoHeight = videoHeight;
                        }
                    });
                    mSurfaceInited = true;
                });
                return PlayFragment.this.peerConnection;
            }

            @Override
            public void onSdpCreated(JavaScriptReplyProxy replyProxy, int id, SessionDescription sessionDescription) {
                JsonObject msg = new JsonObject();

                JsonObject o = new JsonObject();
                o.addProperty("sdp", sessionDescription.description);
                o.addProperty("type", "offer");

                msg.addProperty("peerid", mPeerId);
                msg.add("body", o);
                Utils.sendResult(replyProxy, id, RESULT_OK, null, o.toString());
            }
        });
        mCommandHandlers.put("isValidGamepad", new IsValidGamepadCommandHandler());
        mCommandHandlers.put("addIceCandidate", new AddIceCandidateCommandHandler());
        mCommandHandlers.put("setRemoteDescription", new SetRemoteDescriptionCommandHandler());
        mCommandHandlers.put("getDeviceInfo", new GetDeviceInfoCommandHandler(getContext()));

        // stream handlers
        mCommandHandlers.put("getBounds", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload)
                    throws Exception {
                JsonObject o = new JsonObject();
                o.addProperty("x", mSurface.getLeft());
                o.addProperty("y", mSurface.getTop());
                o.addProperty("width", mSurface.getWidth());
                o.addProperty("height", mSurface.getHeight());
                Utils.sendResult(replyProxy, id, RESULT_OK, null, o.toString());
            }
        });
        // Answers the last resolution reported by the renderer, or 1280x720 if no frame size has
        // been reported yet.
        mCommandHandlers.put("getVideoSize", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload)
                    throws Exception {
                JsonObject o = new JsonObject();
                o.addProperty("width", mVideoWidth);
                o.addProperty("height", mVideoHeight);
                Utils.sendResult(replyProxy, id, RESULT_OK, null, o.toString());
            }
        });
        // Releases the connection and renderer, replies OK, then publishes RESULT_CANCELED; the
        // reply is sent immediately while the removal is delayed by deleteFragment.
        mCommandHandlers.put("onCancel", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload)
                    throws Exception {
                Log.d(TAG, "Finish Him (canceled)");
                PlayFragment.this.dispose();
                Utils.sendResult(replyProxy, id, RESULT_OK, null, null);
                Bundle result = new Bundle();
                result.putInt(RESULT_CODE, Activity.RESULT_CANCELED);
                deleteFragment(result);
            }
        });
        // The reason fields are added only when the payload has both "message" and "code"; a
        // payload with just "message" yields a plain RESULT_OK bundle.
        mCommandHandlers.put("onStop", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload)
                    throws Exception {
                Log.d(TAG, "Finish Him");
                PlayFragment.this.dispose();
                Utils.sendResult(replyProxy, id, RESULT_OK, null, null);
                Bundle result = new Bundle();
                result.putInt(RESULT_CODE, Activity.RESULT_OK);
                if (payload != null && payload.has("message") && payload.has("code")) {
                    result.putString("reason_message", payload.get("message").getAsString());
                    result.putString("reason_code", payload.get("code").getAsString());
                }
                deleteFragment(result);
            }
        });
        // Tears down the connection and renderer but keeps the fragment and page alive, so a later
        // createOffer can start a new session.
        mCommandHandlers.put("close", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
                com.syvavel.player.common.Logger.d(TAG, "Received close peer=" + PlayFragment.this.peerConnection);
                PlayFragment.this.dispose();
                Utils.sendResult(replyProxy, id, RESULT_OK, null, null);
            }
        });
        // Sends no reply and does not dispose here; "message" and "code" are both required, and if
        // either is missing the throw becomes a KO reply and the fragment is not removed.
        mCommandHandlers.put("onError", new CommandHandler() {
            @Override
            public void handle(JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
                com.syvavel.player.common.Logger.e(TAG, "Caught error on js part" + payload.toString());
                Bundle result = new Bundle();
                result.putInt(PlayFragment.RESULT_CODE, Constants.INTENT_RESULT_ERROR);
                result.putString("error_message", payload.get("message").getAsString());
                result.putString("error_code", payload.get("code").getAsString());
                deleteFragment(result);

            }
        });

        // Opens the page only after every command handler is registered, so the page's first
        // messages find their handlers.
        load();
    }

    /**
     * One-shot: the first call wins and later calls return at once. The result and the removal are
     * posted 1000 ms later, and an IllegalStateException from that block, for example when the
     * fragment is no longer attached to a manager or its state has already been saved, is
     * swallowed so nothing is delivered.
     */
    private void deleteFragment(Bundle result) {
        if (mFragmentRemoved) {
            return;
        }
        mFragmentRemoved = true;

        Log.d(TAG, "deleteFragment");
        mMainHandler.postDelayed(() -> {
            try {
                FragmentManager fm = getParentFragmentManager();
                fm.setFragmentResult(REQUEST_KEY, result);
                fm.beginTransaction().remove(PlayFragment.this).commit();
            } catch (IllegalStateException e) {
            }
        }, 1000);
    }

    /**
     * Without arguments, an error result is published and no page is opened; the message observer
     * below is still registered on every call.
     */
    private void load() {
        if (!mUrlLoaded) {
            Bundle args = getArguments();
            if (args == null) {
                Bundle result = new Bundle();
                result.putInt(RESULT_CODE, Constants.INTENT_RESULT_ERROR);
                result.putString("error_message", "Invalid input: no arguments");
                result.putString("error_code", "argument_error_bundle");
                deleteFragment(result);
                return;
            }
            mUrlLoaded = true;
            args.getString("token");

            mWebiew.loadUrl(startUrl(args));
        }
        // Forwards each message from the ViewModel to the page as "__native_from_native_ext";
        // until the page has sent a first message there is no reply channel, and the message is
        // only logged.
        mPlayerViewModel.getMessages().observe(getViewLifecycleOwner(), new Observer<PlayerViewModel.JavaMessage>() {
            @Override
            public void onChanged(PlayerViewModel.JavaMessage message) {
                if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    JsonObject msg = new JsonObject();
                    msg.addProperty("type", "__native_from_native_ext");
                    msg.addProperty("id", message.id);
                    msg.addProperty("key", message.key);
                    msg.add("payload", message.payload);
                    mReplyProxy.postMessage(msg.toString());
                } else {
                    Log.w(TAG, "Replay proxy is null");
                }
            }
        });
    }

    /**
     * Set by the ViewModel observation in onViewCreated; used for the page-loaded event in "init"
     * and for "__native_from_js_ext" messages.
     */
    private WebViewObserver mWebViewObserver;
    /**
     * Written only inside setFullscreen's posted block and read by isFullscreen and
     * exitFullscreen.
     */
    private boolean mImmersive;

    /**
     * A "startUrl" argument wins; otherwise the URL is built from "flavor" (default "websdk") and
     * "sdkVersion", where only "dev" adds a "/dev/" segment, giving
     * ".../websdk/dev/v2/native.html" instead of ".../websdk/v2/native.html". setupWebView derives
     * the listener origin from the same method, so page URL and allowed origin stay in step.
     */
    private String startUrl(Bundle args) {
        String startUrl = args.getString("startUrl", null);
        if (startUrl == null) {
            String sdkVersion = args.getString("sdkVersion");
            String flavor = args.getString("flavor", "websdk");
            return "https://releases.gameplayer.example/" + flavor + (("dev".equals(sdkVersion)) ? "/dev/" : "/") + "v2/native.html";
        }
        return startUrl;
    }

    private static String originRule(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }

    private void setupWebView(WebView webView) {
        // Remote debugging of the page is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mWebiew = webView;

        webView.getSettings().setJavaScriptEnabled(true);
        // Disable file access.
        webView.getSettings().setAllowFileAccess(false);
        webView.clearCache(true);
        webView.requestFocus();

        // Exposes a JS interface named "__blk__" built from the fragment's arguments, alongside
        // the "android" message listener registered at the end of this method.
        webView.addJavascriptInterface(new com.syvavel.player.common.PlayActivity.JSInterface(getArguments()), "__blk__");
        // An alpha of 1 out of 255 makes the page background almost fully transparent.
        webView.setBackgroundColor(Color.argb(1, 255, 0, 0));
        mMainHandler = new Handler(Looper.getMainLooper());

        // Every message overwrites mReplyProxy, so native-initiated messages always go to the most
        // recent sender.
        WebViewCompat.WebMessageListener listener = (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
            mReplyProxy = replyProxy;
            com.syvavel.player.common.Logger.d(TAG, "Got message" + message.getData());

            boolean processed = false;
            try {
                // Only strings starting with "{" are parsed; anything else leaves processed false
                // and is also ignored by the ext path below.
                if (message.getData() != null && message.getData().startsWith("{")) {
                    // Invalid JSON, a non-object value, or a message missing "key" or "id" throws
                    // into the outer catch: it is logged and the page gets no reply.
                    JsonObject msg = (JsonObject) JsonParser.parseString(message.getData());
                    if (msg.has("type") && "__native_from_js".equals(msg.get("type").getAsString())) {
                        String key = msg.get("key").getAsString();
                        int id = msg.get("id").getAsInt();
                        // An absent "payload" yields null, which handlers that read it must check;
                        // a non-object payload fails the cast and, like the cases above, gets no
                        // reply.
                        JsonObject payload = (JsonObject) msg.get("payload");
                        com.syvavel.player.common.Logger.d(TAG, "Handle command " + key + " id(" + id + ") with payload " + payload);
                        try {
                            // Only exceptions thrown by the handler itself reach the inner catch
                            // and produce a KO reply carrying the exception message.
                            processed = handleCommand(replyProxy, key, id, payload);
                        } catch (Exception e) {
                            com.syvavel.player.common.Logger.e(TAG, "Caught error handling message " + message.getData(), e);
                            handleCommandHandlingError(replyProxy, key, id, payload, e);
                        }
                    }
                }
            } catch (Exception e) {
                com.syvavel.player.common.Logger.e(TAG, "Caught error handling message " + message.getData(), e);
            }

            // Reached for non-JSON data, for other message types, for unknown keys and also when a
            // handler threw, since processed was never assigned; those messages are parsed again
            // below and act only if their type is "__native_from_js_ext".
            if (!processed) {
                if (mWebViewObserver == null) {
                    com.syvavel.player.common.Logger.i(TAG, "No webView observer");
                } else {
                    try {
                        if (message.getData() != null && message.getData().startsWith("{")) {
                            JsonObject msg = (JsonObject) JsonParser.parseString(message.getData());
                            if (msg.has("type") && "__native_from_js_ext"
                                    .equals(msg.get("type").getAsString())) {
                                String key = msg.get("key").getAsString();
                                int id = msg.get("id").getAsInt();
                                JsonElement payload = msg.has("payload") ? msg.get("payload") : null;
                                com.syvavel.player.common.Logger.i(TAG, "Handle command " + key + " id(" + id + ") with payload " + payload);

                                // An id found in mPromisesJava2JS is the page's answer to an
                                // earlier native request: the waiting callback receives key,
                                // status (RESULT_OK when absent), message and payload, and the
                                // entry is removed so it fires once.
                                if (mPlayerViewModel.mPromisesJava2JS.containsKey(id)) {
                                    String messageS = msg.has("message") ? msg.get("message").getAsString() : null;
                                    int status = msg.has("status") ? msg.get("status").getAsInt() : OnMessageResult.RESULT_OK;
                                    OnMessageResult om = new OnMessageResult(key, status, messageS, payload);
                                    mPlayerViewModel.mPromisesJava2JS.get(id).accept(om);
                                    mPlayerViewModel.mPromisesJava2JS.remove(id);
                                } else {
                                    // supplyAsync with no executor runs onMessage on the common
                                    // ForkJoin pool, not the main thread. The reply is posted on
                                    // the main thread, and a failure is only logged, so the page
                                    // gets no answer.
                                    CompletableFuture.supplyAsync(() -> mWebViewObserver.onMessage(replyProxy, id, key, payload))
                                            .thenAcceptAsync((r) -> {
                                                // The payload is added only when the result is a
                                                // String, Number or JsonElement; any other type is
                                                // sent without a payload.
                                                JsonObject msgBack = new JsonObject();
                                                msgBack.addProperty("type", "__native_from_native_ext");
                                                msgBack.addProperty("id", id);
                                                msgBack.addProperty("status", r.status);
                                                msgBack.addProperty("message", r.message);
                                                if (r.result != null) {
                                                    if (r.result instanceof String) {
                                                        msgBack.addProperty("payload", (String) r.result);
                                                    } else if (r.result instanceof Number) {
                                                        msgBack.addProperty("payload", (Number) r.result);
                                                    } else
                                                        if (r.result instanceof JsonElement) {
                                                        msgBack.add(
                                                                "payload",
                                                                (JsonElement) r.result);
                                                    }
                                                }
                                                replyProxy.postMessage(msgBack.toString());
                                            }, mMainHandler::post).exceptionally(e -> {
                                                com.syvavel.player.common.Logger.e(TAG, "Caught error handling message " + message.getData(), e);
                                                return null;
                                            });
                                }
                            }
                        }
                    } catch (Exception e) {
                        com.syvavel.player.common.Logger.e(TAG, "Caught error handling message " + message.getData(), e);
                    }
                }
            }
        };

        Bundle args = getArguments();
        // The listener is registered only when the start URL yields an origin and the platform
        // supports web message listeners; otherwise no page message ever reaches the handlers. The
        // page addresses this listener through the "android" object.
        String origin = args != null ? originRule(startUrl(args)) : null;
        if (origin != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "android", Collections.singleton(origin), listener);
        }
    }

    private void handleCommandHandlingError(JavaScriptReplyProxy replyProxy, String command, int id, JsonObject payload, Exception exception) {
        // Replies KO with the exception's localized message and no result.
        Utils.sendResult(replyProxy, id, CommandHandler.RESULT_KO, exception.getLocalizedMessage(), null);
    }

    /**
     * Returns true whenever a handler exists for the key; a handler exception propagates to the
     * listener instead. An unknown key is logged and returns false so the message can fall through
     * to the ext path.
     */
    private boolean handleCommand(JavaScriptReplyProxy replyProxy, String command, int id,
                               JsonObject payload) throws Exception {
        boolean processed = false;
        CommandHandler commandHandler = mCommandHandlers.get(command);
        if (commandHandler != null) {
            processed = true;
            commandHandler.handle(replyProxy, id, payload);
        } else {
            com.syvavel.player.common.Logger.w(TAG, "Unhandled command " + command);
        }

        return processed;
    }

    /**
     * Makes the surface visible and sends "onReady" to the page; it is called from the first-frame
     * callback on the main thread, after at least one page message has set mReplyProxy.
     */
    public void onReady() {
        mSurface.setVisibility(View.VISIBLE);
        com.syvavel.player.common.Logger.d(TAG, "onReady");
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "__native_from_native");
        msg.addProperty("key", "onReady");

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            mReplyProxy.postMessage(msg.toString());
        }
    }

    /**
     * The activity and window are captured now, while the change itself runs later on the main
     * thread; mImmersive and the "fullscreenChange" message are updated in that same block. With a
     * null reply, as in onStop before the page has sent anything, the window still changes but no
     * message is sent.
     */
    private void setFullscreen(boolean on, JavaScriptReplyProxy reply) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            com.syvavel.player.common.Logger.w(TAG, "activity is null");
            return;
        }
        Window window = activity.getWindow();

        View decorView = window.getDecorView();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.
                            LayoutParams.FLAG_FULLSCREEN);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                mImmersive = on;
                if (reply != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    JsonObject msg = new JsonObject();
                    msg.addProperty("type", "__native_from_native");
                    msg.addProperty("key", "fullscreenChange");
                    msg.addProperty("payload", on);
                    reply.postMessage(msg.toString());
                }
            }
        });
    }

    /**
     * Closes and disposes the connection, detaches it from every handler and releases the renderer
     * if it was initialised; a second call finds nothing left to close and only clears the
     * handlers again.
     */
    private void dispose() {
        if (peerConnection != null) {
            com.syvavel.player.common.Logger.i(TAG, "Close peer conx " + peerConnection + " " + mSurfaceInited);
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        for (CommandHandler commandHandler : mCommandHandlers.values()) {
            commandHandler.setPeerConnection(null);
        }
        if (mSurface != null && mSurfaceInited) {
            com.syvavel.player.common.Logger.i(TAG, "Release surface");
            mSurface.release();
            mSurfaceInited = false;
        }
    }

    /**
     * Tears down the stream on every pause and then notifies the page with "onPause".
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        dispose();
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "__native_from_native");
            msg.addProperty("key", "onPause");
            mReplyProxy.postMessage(msg.toString());
        }
    }

    /**
     * Sends a final "exit" to the page and drops the reply channel, so every later send that
     * checks mReplyProxy is skipped.
     */
    @Override
    public void onDestroy() {
        com.syvavel.player.common.Logger.d(TAG, "onDestroy ");
        super.onDestroy();
        com.syvavel.player.common.Logger.d(TAG, "Activity destroyed " + mReplyProxy);
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "__native_from_native");
            msg.addProperty("key", "exit");
            mReplyProxy.postMessage(msg.toString());
        }
        mReplyProxy = null;
    }

    @Override
    public void onResume() {
        com.syvavel.player.common.Logger.d(TAG, "onResume");
        // The "onResume" notification is sent before the base class resumes.
        if (mReplyProxy != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "__native_from_native");
            msg.addProperty("key", "onResume");
            mReplyProxy.postMessage(msg.toString());
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        com.syvavel.player.common.Logger.d(TAG, "onStop");
        // Leaves fullscreen whenever the fragment stops; the change runs later on the main thread.
        setFullscreen(false, mReplyProxy);
        super.onStop();
    }

    /**
     * Counts consecutive BACK key-down events so the first one is sent with repeat false and later
     * ones with repeat true.
     */
    private int repeatCount;

    /**
     * Acts only when both key code and action match the requested pair, mapping each D-pad
     * direction to its DOM key name and keyCode (left 37, up 38, right 39, down 40). The event is
     * dispatched to the first frame's document when the page has frames, otherwise to the main
     * document.
     */
    private boolean dispatchArrowEvent(KeyEvent event, int arrowKeyCode, int action) {
        boolean dispatched = false;
        if (event.getKeyCode() == arrowKeyCode && event.getAction() == action) {
            dispatched = true;
            String eventAction = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown"
                    : "keyup";

            String key = "";
            int keyCode = -1;
            switch (event.getKeyCode()) {
                case KeyEvent.
                        KEYCODE_DPAD_UP:

                    key = "ArrowUp";
                    keyCode = 38;
                    break;
                case KeyEvent.
                        KEYCODE_DPAD_DOWN:

                    key = "ArrowDown";
                    keyCode = 40;

                    break;
                case KeyEvent.
                        KEYCODE_DPAD_LEFT:

                    key = "ArrowLeft";
                    keyCode = 37;

                    break;
                case KeyEvent.
                        KEYCODE_DPAD_RIGHT:

                    key = "ArrowRight";
                    keyCode = 39;

                    break;
                default:
                    break;
            }
            // For example, a DPAD_UP key-down builds a script that dispatches new
            // KeyboardEvent('keydown',{key:'ArrowUp',keyCode:38}).
            String script = String.format(Locale.US, "" +
                            "    (function() {\n" +
                            "        const e = new KeyboardEvent('%s',{key:'%s',keyCode:%d});\n" +
                            "        const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                            "        doc.dispatchEvent(e);\n" +
                            "        return true;\n" +
                            "    })();\n", eventAction, key,
                    keyCode);
            dispatched = dispatchEvent(script);
        }
        return dispatched;
    }

    /**
     * Not a Fragment override: the host has to forward its key events here. Returns true for
     * arrow, center and back events replayed into the page and false for everything else, so the
     * caller can fall back to default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN)) {
            return true;
        }
        if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP)) {
            return true;
        }

        // The D-pad center key is replayed as Enter with keyCode 13, one script for key-down and
        // one for key-up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            String script = String.format(Locale.US, "              (function() {\n" +
                    "                  // Check for iframes\n" +
                    "                  const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                    "doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13}));\n" +
                    "\n" +
                    "              })();\n");
            return dispatchEvent(script);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
            return dispatchEvent("    // Check for iframes\n" +
                    "    (function() {\n" +
                    "        const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                    "        doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',keyCode:13}));\n" +
                    "    })();\n");

        }
        // Holding BACK produces downs with repeatCount 0, 1, 2, giving repeat false, true, true.
        // Any event that reaches this check without being a BACK key-down resets the count,
        // including the BACK key-up below, while arrow and center events return earlier and leave
        // it unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean repeat = repeatCount > 0;
            Log.i(TAG, "Send Back DOWN" + repeatCount);
            String script = String.format(Locale.US, "    (function() {\n" +
                    "        // Check for iframes\n" +
                    "        const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                    "                             doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Backspace',keyCode:8,ctrlKey:true,repeat:%s}));\n" +
                    "\n" +
                    "    })();\n", repeat);
            repeatCount++;
            return dispatchEvent(script);
        } else {
            repeatCount = 0;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.i(TAG, "Send Back UP" + repeatCount);

            return dispatchEvent("    // Check for iframes\n" +
                    "    (function() {\n" +
                    "        const doc = window.frames.length > 0 ? window.frames[0].document : document;\n" +
                    "        doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true}));\n" +
                    "    })();\n");
        }
        // Keys not replayed into the page are left for the caller to handle.
        return false;
    }

    /**
     * evaluateJavascript runs asynchronously and its result is ignored, so this always returns
     * true and the key counts as handled whatever the page does with it.
     */
    private boolean dispatchEvent(String action) {
        mWebiew.evaluateJavascript(action, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
        return true;
    }

}
