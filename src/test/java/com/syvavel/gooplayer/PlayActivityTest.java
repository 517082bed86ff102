/*
 * Runs PlayActivity under Robolectric and plays the part of its page. The shadowed PlayerPage lets
 * a test post messages as the page and collects in toPage what the player posts back. send() posts
 * one command, advances the main looper and parses only the newly posted messages. session()
 * chains the four negotiation commands with ids 1 to 4, so later commands in a test start at id 5.
 * startPlayer must run before send, since it builds the activity and binds webView and page, and
 * each further call rebinds them to a new activity.
 */
package com.syvavel.gooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.syvavel.app.MainActivity;
import com.syvavel.app.run.PageWebView;
import com.syvavel.app.run.PlayerPage;
import com.syvavel.player.common.PlayActivity.JSInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, PlayerPage.Feature.class, PlayerPage.Listener.class})
public class PlayActivityTest {
    /** The game server's answer to the player's offer (audio 96, video 97 with the device's H.264 decoder). */
    private static final String ANSWER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendonly\r\na=msid:game audio0\r\na=rtpmap:96 opus/48000/2\r\n"
        + "m=video 9 UDP/TLS/RTP/SAVPF 97\r\na=mid:1\r\na=sendonly\r\na=msid:game video0\r\na=rtpmap:97 H264/90000\r\n"
        + "a=framesize:97 1920-1080\r\n";
    // The onStop payload: its message and code return to the app page as errorMessage and
    // errorCode, and the code becomes the error_code result extra.
    private static final String STOP = "{\"message\":\"Game over\",\"code\":\"user_quit\"}";

    private ActivityController<PlayActivity> player;
    private WebView webView;
    private PlayerPage page;

    // Runs before each test, and listener support stays off until startPlayer turns it on just
    // before building the player, so MainActivity in the first test is built with it off.
    @Before
    public void device() {
        PlayerPage.listenerSupported(false);
        PlayerPage.addH264Decoder();
    }

    private void startPlayer(Intent intent) {
        PlayerPage.listenerSupported(true);
        // setup() takes the activity through create, start and resume, so the WebView exists when
        // it is looked up.
        player = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        webView = player.get().findViewById(R.id.webview);
        page = PlayerPage.of(webView);
    }

    /** As GooPlayerModule.play sends it. */
    private void startPlayer() {
        startPlayer(new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("token", "access-1")
            .putExtra("refreshToken", "refresh-1").putExtra("gameId", "42").putExtra("env", "prod"));
    }

    /** The page sends a command; returns what the player posted back in the next 1.5 s. */
    private List<JsonObject> send(String key, int id, String payload) {
        // Remembers how many messages were already posted, so only this command's messages are
        // returned while earlier ones stay in toPage.
        int from = page.toPage.size();
        // With payload null the key is left out, e.g.
        // {"type":"__native_from_js","key":"getDeviceInfo","id":1}.
        page.postMessage("{\"type\":\"__native_from_js\",\"key\":\"" + key + "\",\"id\":" + id
            + (payload != null ? ",\"payload\":" + payload : "") + "}");
        // Advancing virtual time 1.5 s also runs delayed tasks that fall due in that window, not
        // only those queued now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return page.toPage.subList(from, page.toPage.size()).stream()
            .map(message -> JsonParser.parseString(message).getAsJsonObject()).collect(Collectors.toList());
    }

    // For replies whose payload is a JSON string holding an object; that string is parsed a second
    // time.
    private static JsonObject payload(JsonObject answer) {
        return JsonParser.parseString(answer.get("payload").getAsString()).getAsJsonObject();
    }

    /** setPeerConfig, createOffer, setRemoteDescription and addIceCandidate; all the player posted. */
    private List<JsonObject> session() {
        // The returned list keeps post order, mixing the replies to ids 1 to 4 with the events the
        // player posts in between.
        List<JsonObject> posted = new ArrayList<>(send("setPeerConfig", 1, "{\"iceServers\":[{\"urls\":[\"stun:127.0.0.1:3478\"]}]}"));
        posted.addAll(send("createOffer", 2, "{\"offerToReceiveVideo\":true,\"offerToReceiveAudio\":true}"));
        JsonObject answer = new JsonObject();
        answer.addProperty("sdp", ANSWER);
        posted.addAll(send("setRemoteDescription", 3, answer.toString()));
        posted.addAll(send("addIceCandidate", 4, "{\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 2130706431 127.0.0.1 50000 typ host\"}"));
        return posted;
    }

    // Polls for at most 5 s of wall time, each round advancing the main looper 100 ms and sleeping
    // 10 ms so work on other threads can finish; the last check fails the test if the condition
    // never held.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playGoesFromTheAppPageToThePlayerAndItsResultBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageWebView appPage = Shadow.extract(main.findViewById(com.syvavel.app.R.id.webview));
        appPage.loadPage("https://app.syvavel.com");
        // The app page asks MainActivity to play game 42 under request id 5, whose answer is
        // awaited at the end.
        appPage.postMessage("{\"id\":5,\"key\":\"play\",\"payload\":{\"game\":\"42\",\"env\":\"prod\",\"player\":\"chromewebrtc\","
            + "\"tokens\":{\"accessToken\":\"access-1\",\"refreshToken\":\"refresh-1\"}}}");
        // MainActivity launches the player through an IntentSender for result, so the test waits
        // for that request rather than for a started activity.
        await(() -> shadowOf(main).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // The player is built from the intent saved in the sender's PendingIntent, so it sees
        // exactly the extras the app side put there.
        startPlayer(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
        assertEquals("https://releases.gameplayer.example/websdk/v2/native.html", shadowOf(webView).getLastLoadedUrl());

        // onStop answers status 0 and makes the player finish.
        assertEquals(0, send("onStop", 1, STOP).get(0).get("status").getAsInt());
        assertTrue(player.get().isFinishing());
        // Hands the player's result code and intent to MainActivity under the same request code,
        // as Android would on return.
        main.getActivityResultRegistry().dispatchResult(request.requestCode, shadowOf(player.get()).getResultCode(),
            shadowOf(player.get()).getResultIntent());
        await(() -> appPage.toPage.stream().anyMatch(message -> message.contains("\"id\":5")));
        // The last message to the app page answers id 5 with status 0 and carries STOP's code and
        // message.
        assertEquals("{\"status\":0,\"errorCode\":\"user_quit\",\"errorMessage\":\"Game over\",\"id\":5}",
            appPage.toPage.get(appPage.toPage.size() - 1));
    }

    @Test
    public void sessionNegotiatesAndIsReadyOnTheFirstFrame() {
        startPlayer();
        // Before session() runs, setRemoteDescription fails with this message and createOffer with
        // status 1.
        assertEquals("No Peer conx", send("setRemoteDescription", 1, "{\"sdp\":\"v=0\"}").get(0).get("message").getAsString());
        assertEquals(1, send("createOffer", 2, "{}").get(0).get("status").getAsInt());

        // Expected order: setPeerConfig reply, createOffer reply, onIceCandidate event,
        // setRemoteDescription reply (id 3), addIceCandidate reply, then onReady and
        // fullscreenChange.
        List<JsonObject> posted = session();
        assertEquals(0, posted.get(0).get("status").getAsInt());
        JsonObject offer = payload(posted.get(1));
        assertEquals("offer", offer.get("type").getAsString());
        assertTrue(offer.get("sdp").getAsString().contains("m=audio"));
        assertTrue(offer.get("sdp").getAsString().contains("a=rtpmap:97 H264/90000"));
        assertEquals("onIceCandidate", posted.get(2).get("key").getAsString());
        assertEquals("0", posted.get(2).getAsJsonObject("payload").get("sdpMid").getAsString());
        assertEquals(3, posted.get(3).get("id").getAsInt());
        assertEquals(0, posted.get(3).get("status").getAsInt());
        assertEquals(0, posted.get(4).get("status").getAsInt());
        assertEquals("onReady", posted.get(5).get("key").getAsString());
        assertEquals("fullscreenChange", posted.get(6).get("key").getAsString());
        assertEquals(View.VISIBLE, player.get().findViewById(R.id.surface_video).getVisibility());

        // The answer declares only mids 0 and 1, and a candidate for mid 9 gets status 1.
        assertEquals(1, send("addIceCandidate", 5, "{\"sdpMid\":\"9\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:2\"}")
            .get(0).get("status").getAsInt());
        assertEquals(0, send("createOffer", 6, "{\"offerToReceiveVideo\":true,\"offerToReceiveAudio\":true}").get(0).get("status").getAsInt());
    }

    @Test
    public void statsReportWhatWasNegotiatedAndReceived() {
        startPlayer();
        assertEquals("No Peer conx", send("getStats", 1, "{}").get(0).get("message").getAsString());
        session();
        JsonObject stats = payload(send("getStats", 5, "{}").get(0));
        assertEquals(1, stats.getAsJsonObject("video").get("framesReceived").getAsInt());
        // 1920 is the width in the answer's a=framesize line.
        assertEquals(1920, stats.getAsJsonObject("video").get("frameWidth").getAsInt());
        assertEquals("audio", stats.getAsJsonObject("audio").get("kind").getAsString());
        assertTrue(stats.getAsJsonObject("connection").get("nominated").getAsBoolean());
    }

    @Test
    public void deviceInfoAndLaunchOptions() {
        startPlayer();
        JsonObject userAgent = payload(send("getDeviceInfo", 1, null).get(0)).getAsJsonObject("userAgent");
        assertEquals("AndroidPhone", userAgent.get("client").getAsString());
        assertEquals("Android", userAgent.get("os").getAsString());
        JsonObject options = payload(send("getLaunchStreamOpts", 2, null).get(0));
        assertEquals("ChromeNativeWebRTC", options.get("playerId").getAsString());
        assertEquals("h264", options.getAsJsonArray("decoderperf").get(0).getAsJsonObject().get("codec").getAsString());

        // The object registered as the __blk__ JavaScript interface returns launch options as JSON
        // that hold the intent's gameId and token.
        JsonObject launch = JsonParser.parseString(((JSInterface) shadowOf(webView).getJavascriptInterface("__blk__"))
            .getLaunchOpts()).getAsJsonObject();
        assertEquals("42", launch.getAsJsonObject("streamOpts").get("gameId").getAsString());
        assertEquals("access-1", launch.getAsJsonObject("streamOpts").get("accessToken").getAsString());
    }

    @Test
    public void fullscreenFollowsTheFirstFrameAndExit() {
        startPlayer();
        // isFullscreen answers with the string "false", not a JSON boolean.
        assertEquals("false", send("isFullscreen", 1, null).get(0).get("payload").getAsString());
        session();
        assertEquals("true", send("isFullscreen", 5, null).get(0).get("payload").getAsString());
        List<JsonObject> exit = send("exitFullscreen", 6, null);
        // exitFullscreen's reply carries a boolean false, and a second message carries the string
        // "false".
        assertFalse(exit.get(0).get("payload").getAsBoolean());
        assertEquals("false", exit.get(1).get("payload").getAsString());
    }

    @Test
    public void gamepadNeedsAControllerNumberAndTheAAndBButtons() {
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Device 7 is a gamepad with controller number 1 and the A and B keys; device 8 is only a
        // keyboard.
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(7).setName("Pad").setVendorId(0x045e)
            .setProductId(0x02ea).setSources(InputDevice.SOURCE_GAMEPAD).setControllerNumber(1).build());
        shadowOf(inputManager).addInputDeviceKeys(7, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(8).setName("Keys")
            .setSources(InputDevice.SOURCE_KEYBOARD).build());
        startPlayer();
        // The id names vendor 045e and product 02ea, the hex ids of device 7.
        assertEquals("true", send("isValidGamepad", 1, "{\"id\":\"X (STANDARD GAMEPAD Vendor: 045e Product: 02ea)\"}")
            .get(0).get("payload").getAsString());
        assertEquals("false", send("isValidGamepad", 2, "{\"id\":\"Keys\"}").get(0).get("payload").getAsString());
        // An id that names no device gets status 1 rather than a false payload.
        assertEquals(1, send("isValidGamepad", 3, "{\"id\":\"None\"}").get(0).get("status").getAsInt());
    }

    @Test
    public void endOfSession() {
        startPlayer();
        session();
        // close ends the session but leaves the activity running: getStats fails again and nothing
        // finishes.
        assertEquals(0, send("close", 5, null).get(0).get("status").getAsInt());
        assertEquals("No Peer conx", send("getStats", 6, "{}").get(0).get("message").getAsString());
        assertFalse(player.get().isFinishing());
        // recreate() makes a new activity, so webView and page are looked up again before keys and
        // commands can reach it.
        player.recreate();
        webView = player.get().findViewById(R.id.webview);
        page = PlayerPage.of(webView);
        assertTrue(player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("ArrowLeft"));
        // onStop ends with RESULT_OK and STOP's code as the error_code extra.
        send("onStop", 7, STOP);
        assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());
        assertEquals("user_quit", shadowOf(player.get()).getResultIntent().getStringExtra("error_code"));

        // A fresh activity and page; send now talks to this player only.
        startPlayer();
        // onCancel gives RESULT_CANCELED and no result intent.
        assertEquals(0, send("onCancel", 1, null).get(0).get("status").getAsInt());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player.get()).getResultCode());
        assertNull(shadowOf(player.get()).getResultIntent());

        startPlayer();
        // onError gets no reply with an id; it ends with result code 2 and its message as the
        // error_message extra.
        assertTrue(send("onError", 1, "{\"message\":\"Stream lost\",\"code\":\"E42\"}").stream().noneMatch(m -> m.has("id")));
        assertEquals(2, shadowOf(player.get()).getResultCode());
        assertEquals("Stream lost", shadowOf(player.get()).getResultIntent().getStringExtra("error_message"));
    }

    @Test
    public void keysBecomeThePageKeyEvents() {
        startPlayer();
        // Each row holds an action, a key code and a fragment the last evaluated script must
        // contain; two back downs in a row give repeat false, then repeat true.
        Object[][] keys = {
            {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, "KeyboardEvent('keydown',{key:'ArrowLeft',keyCode:37})"},
            {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, "KeyboardEvent('keyup',{key:'ArrowUp',keyCode:38})"},
            {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, "KeyboardEvent('keydown',{key:'ArrowRight',keyCode:39})"},
            {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, "KeyboardEvent('keyup',{key:'ArrowDown',keyCode:40})"},
            {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, "KeyboardEvent('keydown',{key:'Enter',keyCode:13})"},
            {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, "KeyboardEvent('keyup',{key:'Enter',keyCode:13})"},
            {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, "{key:'Backspace',keyCode:8,ctrlKey:true,repeat:false}"},
            {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, "{key:'Backspace',keyCode:8,ctrlKey:true,repeat:true}"},
            {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, "KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true})"},
        };
        for (Object[] key : keys) {
            assertTrue(player.get().dispatchKeyEvent(new KeyEvent((int) key[0], (int) key[1])));
            // The evaluated script is the failure message, so a mismatch shows what was actually
            // sent.
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript(), shadowOf(webView).getLastEvaluatedJavascript().contains((String) key[2]));
        }
        // The back key, mapped to Backspace, does not finish the player.
        assertFalse(player.get().isFinishing());
    }
}
