/*
 * Runs the GStreamer PlayActivity through GstPlayerModule under Robolectric. A React context
 * resumed on a host activity lets playGame start the player for a result, and the test builds a
 * new activity from that intent. send() posts a page command, runs the queued main-looper work and
 * turns every message posted since the last read into one line, advancing the shared read index.
 * startPlayer resets that index, so it must run before send. connect() chains offer, answer and
 * candidate, after which the first frame makes the player ready.
 */
package com.syvavel.gstplayer.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syvavel.app.gstplayer.GstPlayerModule;
import com.syvavel.app.run.PlayerPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The GStreamer player, started by GstPlayerModule.playGame (called as React Native calls it), and played by its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerPage.Feature.class, PlayerPage.Listener.class})
public class GstPlayerTest {
    /** The stream server's answer to the player's offer (audio, then video at 1280x720). */
    private static final String ANSWER = "{\"sdp\":" + new JsonPrimitive("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendonly\r\na=rtpmap:96 OPUS/48000/2\r\n"
        + "m=video 9 UDP/TLS/RTP/SAVPF 97\r\na=mid:1\r\na=sendonly\r\na=rtpmap:97 H264/90000\r\na=framesize:97 1280-720\r\n") + "}";
    // Targets mid 1, the video m-line at index 1 in ANSWER, and carries the candidate: prefix; the
    // bare address is rejected.
    private static final String CANDIDATE = "{\"sdpMid\":\"1\",\"sdpMLineIndex\":1,\"candidate\":\"candidate:1 1 UDP 2130706431 127.0.0.1 50000 typ host\"}";
    /** What JavaScript got through the module's callback. */
    private final List<String> js = new ArrayList<>();
    private AppCompatActivity host;
    private ReactApplicationContext context;
    private GstPlayerModule module;
    private ActivityController<PlayActivity> player;
    private PlayerPage page;
    // Index of the first message in page.toPage that send has not yet returned; startPlayer sets
    // it to 0 for each new page.
    private int read;

    // Resuming the context on host gives the module a current activity, and playGame reads the
    // started intent from host's shadow.
    @Before
    public void start() {
        PlayerPage.listenerSupported(true);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        context = new ReactApplicationContext(host);
        context.onHostResume(host);
        module = new GstPlayerModule(context);
    }

    /** JavaScript calls playGame; returns the intent the module started for a result. */
    private Intent playGame(String endpoint) {
        // Map.of is immutable, so it is copied before an endpoint may be added; when endpoint is
        // null the key is absent.
        Map<String, Object> config = new HashMap<>(Map.of("gameId", "42", "accessToken", "token-42"));
        if (endpoint != null) {
            config.put("endpoint", endpoint);
        }
        // The callback records its first argument, so js shows what JavaScript would receive.
        module.playGame(Arguments.makeNativeMap(config), args -> js.add("callback " + args[0]));
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** Android starts the player that playGame asked for. */
    private PlayActivity startPlayer() {
        // The staging endpoint gives env=staging in the page URL.
        player = Robolectric.buildActivity(PlayActivity.class, playGame("https://staging-api.syvavel.com/api")).setup();
        page = PlayerPage.of(player.get().findViewById(R.id.webview));
        read = 0;
        return player.get();
    }

    /** The page sends key (payload null: none); returns what the player posted back: "#id status message|payload" or "event payload". */
    private List<String> send(int id, String key, String payload) {
        page.postMessage("{\"type\":\"__native_from_js\",\"id\":" + id + ",\"key\":\"" + key + "\""
            + (payload != null ? ",\"payload\":" + payload : "") + "}");
        // idle() runs only the tasks due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> posted = new ArrayList<>();
        // read moves only here, so messages posted outside send, for example during a pause, come
        // back with the next send.
        for (; read < page.toPage.size(); read++) {
            JsonObject message = JsonParser.parseString(page.toPage.get(read)).getAsJsonObject();
            // An event (it has key) shows its payload; a reply shows message, or payload when
            // message is JSON null, e.g. {"id":4,"status":0,"message":null,"payload":"{…}"}
            // becomes "#4 0 {…}", and a JSON null payload prints as "null".
            JsonElement detail = message.has("key") ? message.get("payload")
                : message.get("message").isJsonNull() ? message.get("payload") : message.get("message");
            String text = detail == null ? "" : " " + (detail.isJsonPrimitive() ? detail.getAsString() : detail.toString());
            posted.add((message.has("key") ? message.get("key").getAsString() : "#" + message.get("id") + " " + message.get("status")) + text);
        }
        return posted;
    }

    /** The page's offer, answer and candidate; returns what the player posted to the last. */
    private List<String> connect(int id) {
        // Uses ids id to id+2, so connect(3) takes 3, 4 and 5 and the next free id is 6.
        send(id, "createOffer", "{\"offerToReceiveVideo\":true,\"offerToReceiveAudio\":true}");
        send(id + 1, "setRemoteDescription", ANSWER);
        return send(id + 2, "addIceCandidate", CANDIDATE);
    }

    @Test
    public void playGameStartsThePlayerAndItsEndReachesTheCallback() {
        PlayActivity activity = startPlayer();
        // The config has no refreshToken or theme, and both appear as null in the URL.
        assertEquals("https://releases.sdkhost.example/websdk/v1/play.html?game_id=42&access_token=token-42&env=staging"
            + "&embedded=1&refreshToken=null&theme=null", shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // onCancel finishes the player; its result, delivered under request code 668, gives the
        // first callback {status=-1}.
        send(1, "onCancel", null);
        assertTrue(activity.isFinishing());
        context.onActivityResult(host, 668, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        // A player's error details reach JavaScript; other requests' results are not the module's.
        Intent error = new Intent().putExtra("error_code", "E42").putExtra("error_message", "No stream");
        // Code 2 with extras gives status -1 plus the error fields; the same result under request
        // code 1 adds nothing to js.
        context.onActivityResult(host, 668, 2, error);
        context.onActivityResult(host, 1, 2, error);
        assertEquals(Arrays.asList("callback {status=-1}", "callback {status=-1, error_cause=E42, error_message=No stream}"), js);
    }

    @Test
    public void envComesFromTheEndpoint() {
        List<String> envs = new ArrayList<>();
        // The env follows the endpoint host's prefix; api. and a missing endpoint both give prod.
        for (String endpoint : Arrays.asList("https://staging-api.syvavel.com", "https://dev-api.syvavel.com",
            "https://integration-api.syvavel.com", "https://api.syvavel.com", null)) {
            envs.add(playGame(endpoint).getStringExtra("env"));
        }
        assertEquals(Arrays.asList("staging", "dev", "integration", "prod", "prod"), envs);
    }

    @Test
    public void sessionConnectsAndTheFirstFrameMakesThePlayerReady() {
        PlayActivity activity = startPlayer();
        assertEquals(List.of("#1 0 null"), send(1, "setPeerId", "{\"peerId\":7,\"streamId\":\"stream-42\"}"));
        assertEquals(List.of("#2 0 null"), send(2, "setPeerConfig", "{\"iceServers\":[{\"urls\":[\"stun:127.0.0.1:3478\"]}]}"));
        // A remote answer sent before any local offer is refused.
        assertEquals(List.of("#3 1 Called in wrong state: no local offer"), send(3, "setRemoteDescription", ANSWER));

        String offer = send(4, "createOffer", "{\"offerToReceiveVideo\":true,\"offerToReceiveAudio\":true}").get(0);
        JsonObject description = JsonParser.parseString(offer.substring("#4 0 ".length())).getAsJsonObject();
        assertEquals("offer", description.get("type").getAsString());
        String sdp = description.get("sdp").getAsString();
        // The offer keeps audio at 96 and H.264 at 97, only receives, and already carries a host
        // candidate for 127.0.0.1.
        assertTrue(sdp, sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 96\r\n") && sdp.contains("a=rtpmap:97 H264/90000\r\n")
            && sdp.contains("a=recvonly") && sdp.contains(" 127.0.0.1 ") && sdp.contains(" typ host"));

        assertEquals(List.of("#5 0 null"), send(5, "setRemoteDescription", ANSWER));
        // A candidate string without the candidate: prefix is rejected, and the error names the
        // string.
        assertEquals(List.of("#6 1 Malformed candidate 127.0.0.1"), send(6, "addIceCandidate",
            "{\"sdpMid\":\"1\",\"sdpMLineIndex\":1,\"candidate\":\"127.0.0.1\"}"));
        List<String> posted = send(7, "addIceCandidate", CANDIDATE);
        // The valid candidate gets its reply, then onReady and fullscreenChange true; onResize is
        // the last message.
        assertEquals(List.of("#7 0 null", "onReady", "fullscreenChange true"), posted.subList(0, 3));
        // The surface fits the 16:9 frames in the screen's width, centred: the page hears its bounds (dp).
        assertEquals("onResize {\"width\":320,\"height\":180,\"x\":0,\"left\":0,\"y\":145,\"top\":145}", posted.get(posted.size() - 1));
        GStreamerSurfaceView surface = activity.findViewById(R.id.surface_video);
        // At 1280x720 and the 320 dp width the height is 320 × 720 / 1280 = 180, and y 145 is (470
        // − 180) / 2, with 470 the page height getBounds reports.
        assertEquals(Arrays.asList(1280, 720, 320, 180), Arrays.asList(surface.media_width, surface.media_height, surface.getWidth(), surface.getHeight()));
    }

    @Test
    public void statsAndVideoSizeFollowTheSession() {
        startPlayer();
        // Before connect, getStats fails while getVideoSize answers 0 by 0.
        List<String> posted = new ArrayList<>(send(1, "getStats", null));
        posted.addAll(send(2, "getVideoSize", null));
        assertEquals(List.of("#1 1 No session", "#2 0 {\"width\":0,\"height\":0}"), posted);

        player.pause().resume(); // a dialog covers the player for a while: its engine stays
        connect(3);
        // connect(3) used ids 3 to 5; the size now follows the answer's 1280-720 framesize.
        assertEquals(List.of("#6 0 {\"width\":1280,\"height\":720}"), send(6, "getVideoSize", null));
        JsonObject stats = JsonParser.parseString(send(7, "getStats", null).get(0).substring("#7 0 ".length())).getAsJsonObject();
        assertEquals("audio", stats.getAsJsonObject("audio").get("kind").getAsString());
        assertEquals(1280, stats.getAsJsonObject("video").get("frameWidth").getAsInt());
        assertTrue(stats.getAsJsonObject("connection").get("nominated").getAsBoolean());
    }

    @Test
    public void deviceLaunchOptionsAndBoundsAreAnswered() {
        // The Fire TV feature is set after the player has started, and getDeviceInfo and
        // getLaunchStreamOpts still report Fireos.
        shadowOf(startPlayer().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        List<String> posted = new ArrayList<>(send(1, "getDeviceInfo", null));
        posted.addAll(send(2, "getLaunchStreamOpts", null));
        posted.addAll(send(3, "getBounds", null));
        assertEquals(List.of("#1 0 {\"userAgent\":{\"client\":\"AndroidPhone\",\"deviceType\":\"PHONE\",\"modelName\":\"robolectric\","
                + "\"model\":\"robolectric\",\"brand\":\"robolectric\",\"os\":\"Fireos\",\"androidVersion\":35}}",
            "#2 0 {\"os\":\"Fireos\",\"playerId\":\"NativeWebRTC\",\"playerVersion\":\"1.4.5\"}",
            "#3 0 {\"width\":320,\"height\":470,\"x\":0,\"left\":0,\"y\":0,\"top\":0}"), posted);
    }

    @Test
    public void fullscreenIsReportedAndLeft() {
        PlayActivity activity = startPlayer();
        assertEquals(List.of("#1 0 false"), send(1, "isFullscreen", null));
        connect(2);
        assertEquals(List.of("#5 0 true"), send(5, "isFullscreen", null));
        assertEquals(List.of("fullscreenChange false", "#6 0 null"), send(6, "exitFullscreen", null).subList(0, 2));
        // Leaving fullscreen also clears the window's FLAG_FULLSCREEN.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void pageEndsTheSession() {
        startPlayer();
        // The first close after a resume (the launch's too) is swallowed; the next disposes the engine.
        assertEquals(List.of(), send(1, "close", null));
        // The second close answers and disposes the engine, so getStats has no session.
        assertEquals(List.of("#2 0 null"), send(2, "close", null));
        assertEquals(List.of("#3 1 No session"), send(3, "getStats", null));

        // onStop, onCancel and onError finish the player unanswered, and it tells the page no "exit" (nor a late onReady).
        Map<String, Integer> results = new LinkedHashMap<>();
        for (String key : Arrays.asList("onStop", "onCancel", "onError")) {
            // Each key gets a fresh player and page; onReady is then called by hand and the
            // activity destroyed, so any late onReady or exit message would land in toPage.
            PlayActivity activity = startPlayer();
            send(1, key, "{\"message\":\"Stream ended\",\"code\":\"E1\"}");
            activity.onReady();
            player.pause().stop().destroy();
            // null is recorded unless the player finished and posted nothing at all.
            results.put(key, activity.isFinishing() && page.toPage.isEmpty() ? shadowOf(activity).getResultCode() : null);
        }
        // onError ends with result code 1, onStop and onCancel with 0.
        assertEquals(Map.of("onStop", 0, "onCancel", 0, "onError", 1), results);
    }

    @Test
    public void backKeyBecomesThePageKeyEvent() {
        PlayActivity activity = startPlayer();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The second back down in a row is sent to the page with repeat true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(webView.getLastEvaluatedJavascript().contains("{key:'Backspace',keyCode:8,ctrlKey:true,repeat:true}"));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(webView.getLastEvaluatedJavascript().contains("new KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true})"));
        // The back key is consumed and does not finish the player.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownKeyIsAnsweredWithStatus1() {
        startPlayer();
        // An unknown key gets status 1 and a message naming the command.
        assertEquals(List.of("#1 1 Unknown command getGamepads"), send(1, "getGamepads", null));
    }
}
