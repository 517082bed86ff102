/*
 * Plays games through GamePlayModule under Robolectric, with a local GameServer that records each
 * input line it gets and a MockWebServer that takes the API and metrics calls. setUp resumes a
 * React context on a plain AppCompatActivity and takes the module from AppPackage's list by name.
 * play passes the config JavaScript would pass to playGame, then launches the activity the module
 * started for result. result waits for that player to finish and hands its result back through
 * onActivityResult, which fires the module's callback. request and receives wait for what the
 * player sent to the API and to the game server; all tests share received and taken.
 */
package com.syvavel.app.modules.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.sky.cherry.appsupport.ICherryAppSupport;
import com.sky.cherry.appsupport.ICherryAppSupportViewListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvavel.androidsdk.inputserver.ServerMainThread;
import com.syvavel.androidsdk.om.metrics.Metric;
import com.syvavel.androidsdk.om.metrics.StreamMetrics;
import com.syvavel.app.R;
import com.syvavel.app.fragments.MenuFragment;
import com.syvavel.app.packages.AppPackage;
import com.syvavel.app.run.PlayerHost;
import com.syvavel.app.run.PlayerTestRunner;
import com.syvavel.player.GamePlayActivity;
import com.syvavel.player.StopReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * GamePlayModule.playGame, as the React Native host calls it through AppPackage, plays a game
 * against the game-server stand-in and the API stand-in.
 */
@RunWith(PlayerTestRunner.class)
public class GamePlayModuleTest {
    /**
     * The handler in setUp strips a leading "input N " from each line, so "input 2 <- {...}" is
     * kept as "<- {...}". The list is copy-on-write because the handler can add lines while
     * waitFor polls contains or stream.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Holds the first argument of every playGame callback call, in call order. result returns the
     * last entry.
     */
    private final List<Object> callback = new ArrayList<>();
    private GameServer server;
    private MockWebServer api;
    private PlayerHost host;
    private AppCompatActivity reactActivity;
    private ReactApplicationContext context;
    private GamePlayModule module;
    /**
     * Counts the API requests already taken off api. request compares getRequestCount with it, so
     * it waits only for a request it has not consumed.
     */
    private int taken;
    /**
     * Not final, so a test can add virtual controllers before calling play. The maxGamepad of 3
     * comes back from the server as the "controllers":3 control line.
     */
    private String game = "{\"id\":\"42\",\"name\":\"Demo\",\"maxGamepad\":3,\"videoWidth\":1280,\"videoHeight\":720}";

    @Before
    public void setUp() throws Exception {
        // The test comments read the 30 and 2000 as the stream's fps and kbps, and the decoder
        // metrics are checked against those values.
        server = new GameServer(0, 1280, 720, 30, 2000, line -> received.add(line.replaceFirst("^input \\d+ ", "")));
        api = PlayerHost.api();
        host = new PlayerHost();
        // The device's app-support service, which AppPackage's SkyModule binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.sky.cherry.appsupport", "AppSupport"), new ICherryAppSupport.Stub() {
                    public void registerDeviceViewListener(ICherryAppSupportViewListener listener) { }
                });
        // The module starts the player for result from this activity.
        // getNextStartedActivityForResult later reads that start from the activity's shadow.
        reactActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(reactActivity);
        // The module is picked by its getName. If no module has that name, module stays null and
        // every test fails at its first call.
        for (NativeModule candidate : new AppPackage().createNativeModules(context)) {
            if (candidate.getName().equals("GamePlayModule")) module = (GamePlayModule) candidate;
        }
    }

    @After
    public void tearDown() throws Exception {
        // Closes both servers so the next setUp starts with a fresh port and an empty request
        // queue.
        server.close();
        api.shutdown();
    }

    /**
     * Only the RTSP URL and the protocol change between tests. The stream JSON also carries the
     * server's input port, so player input goes to the same GameServer that fills received.
     */
    private GamePlayActivity play(String rtsp, String protocol) {
        Map<String, Object> config = new HashMap<>();
        config.put("game", game);
        config.put("stream", "{\"id\":\"s1\",\"rtsp\":\"" + rtsp + "\",\"protocol\":\"" + protocol + "\",\"inputPort\":" + server.getInputPort() + "}");
        // The trailing slash makes the player's calls arrive as /api/streams/s1/... and
        // /metrics/streams/s1/metrics, the paths request waits for.
        config.put("endpoint", api.url("/api/").toString());
        config.put("metricsEndpoint", api.url("/metrics/").toString());
        config.put("logLevel", "trace");
        // This text labels the menu's leave button, which the back-key test checks as "Quitter".
        config.put("i18n_leaveGame", "Quitter");
        module.playGame(Arguments.makeNativeMap(config), args -> callback.add(args[0]));
        // PlayerHost builds the real GamePlayActivity from the intent that playGame started, so
        // the player runs inside the test.
        GamePlayActivity player = host.launch(shadowOf(reactActivity).getNextStartedActivityForResult().intent);
        // Makes the player the React context's current activity, as a host does when a new
        // activity resumes.
        context.onHostResume(player);
        return player;
    }

    // The host hands the finished player's result to the modules.
    private Object result(GamePlayActivity player) {
        // Fails the test if the player has not finished within 5 s.
        assertTrue(host.waitFor(player::isFinishing, 5000));
        // 666 is the request code the module answers to. In the unreachable-stream test, a result
        // sent with code 1 adds no callback.
        context.onActivityResult(reactActivity, 666, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // The latest callback decides the result, so callbacks from earlier plays in the same test
        // do not matter.
        return callback.get(callback.size() - 1);
    }

    /**
     * Each pass waits up to 8 s for one more request than already taken, takes it, and skips it if
     * it is a metrics post and not the path asked for. For example, while waiting for
     * /api/streams/s1/stopped, a /metrics/streams/s1/metrics post arriving first is skipped and
     * taken goes up by one. The loop also stops at the first other API path, which the assertion
     * below then rejects.
     */
    private String request(String path) throws InterruptedException {
        RecordedRequest request;
        // Metrics come every 3 s meanwhile.
        do {
            host.waitFor(() -> api.getRequestCount() > taken, 8000);
            request = api.takeRequest(1, TimeUnit.SECONDS);
            taken++;
        } while (!request.getPath().equals(path) && request.getPath().startsWith("/metrics/"));
        String body = request.getBody().readUtf8();
        // The body is the failure message, so a wrong path shows what was actually sent.
        assertEquals(body, path, request.getPath());
        return body;
    }

    /**
     * Each line the server got carries a "<- " prefix after setUp strips the input prefix. The
     * wait gives up after 5 s.
     */
    private void receives(String line) {
        assertTrue(line, host.waitFor(() -> received.contains("<- " + line), 5000));
    }

    @Test
    public void playedGameReportsPlayingMetricsAndStoppedThenCallsBack() throws Exception {
        // TCP transport; the playing call must report it as {"protocol":"tcp"}.
        GamePlayActivity player = play(server.getRtspUrl(), "tcp");
        assertEquals("{\"protocol\":\"tcp\"}", request("/api/streams/s1/playing"));
        // The decoder's statistics of the stand-in's 2000 kbps, 30 fps stream.
        Metric video = new Gson().fromJson(request("/metrics/streams/s1/metrics"), StreamMetrics.class).getVideoMetrics();
        // The ranges, bitrate between 1000 and 3000 and felt fps above 15 up to 31, leave room
        // around the 2000 and 30 that setUp gave the server.
        assertTrue(video.getBitrate() > 1000 && video.getBitrate() < 3000 && video.getFeltFps() > 15 && video.getFeltFps() <= 31);
        // "trace" is the Datadog logger's lowest threshold, Log.VERBOSE (2).
        assertTrue(ShadowLog.getLogsForTag("Logger").stream().anyMatch(log -> log.msg.equals("Current log level 2")));
        // The decoder renders into its surface while it plays.
        assertTrue(((Surface) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mStreamDecoder"), "mSurface")).isValid());

        // Leaving through exitGame gives status -1 with no error. The stopped call then reports
        // userExit true.
        module.exitGame();
        assertEquals("{status=-1}", result(player).toString());
        assertEquals("{\"userExit\":true}", request("/api/streams/s1/stopped"));
    }

    @Test
    public void unreachableStreamEndsWithNetworkErrorAndResultCodesMap() throws Exception {
        // Binding to port 0 takes a free port. Closing the socket leaves nothing listening there,
        // so the RTSP connect is refused.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GamePlayActivity player = play("rtsp://127.0.0.1:" + closedPort + "/game", "tcp");
        String result = result(player).toString();
        // Status 3 carries NETWORK_ERROR as the cause, and the message names the host and port
        // that could not be reached.
        assertTrue(result, result.startsWith("{status=3, error_cause=NETWORK_ERROR, error_message=NETWORK_ERROR: Cannot reach 127.0.0.1:" + closedPort));
        assertTrue(request("/api/streams/s1/stopped").startsWith("{\"userExit\":false,\"errMsg\":\"NETWORK_ERROR: Cannot reach"));

        // 2 and USER_INACTIVE report as -1; other codes pass through.
        context.onActivityResult(reactActivity, 666, 2, null);
        context.onActivityResult(reactActivity, 666, StopReason.USER_INACTIVE.integerCode, null);
        context.onActivityResult(reactActivity, 666, 0, null);
        // Request code 1 is not 666, so this call adds no callback. That leaves three entries
        // after the network-error result.
        context.onActivityResult(reactActivity, 1, 5, null);
        // subList starts at 1 to skip the network-error result this test got first.
        assertEquals("[{status=-1}, {status=-1}, {status=0}]", callback.subList(1, callback.size()).toString());

        // A game server that can't be reached at all, and a player without its game, leave with an error.
        server.close();
        assertEquals("{status=3, error_cause=NETWORK_ERROR, error_message=NETWORK_ERROR: Cannot connect to the game server.}", result(play(server.getRtspUrl(), "tcp")).toString());
        // The intent has only the GameId extra and no Game. The player finishes on its own with
        // UNKNOWN_ERROR's code, read from its shadow because no module callback is involved.
        GamePlayActivity gameless = host.launch(new Intent().putExtra("GameId", "{\"id\":\"s1\",\"rtsp\":\"" + server.getRtspUrl() + "\",\"protocol\":\"tcp\"}"));
        assertTrue(host.waitFor(gameless::isFinishing, 5000));
        assertEquals(StopReason.UNKNOWN_ERROR.integerCode, shadowOf(gameless).getResultCode());
    }

    @Test
    public void inactiveUserIsLeftAfterTheDueDate() throws Exception {
        GamePlayActivity player = play(server.getRtspUrl(), "tcp");
        request("/api/streams/s1/playing");
        List<Object> promise = new ArrayList<>();
        // resolve records its value and both rejects record their code. The list therefore shows
        // what JavaScript got, whichever way the promise was settled.
        module.startAppInactiveCancelPlayService("s1", new Promise() {
            public void resolve(Object value) { promise.add(value); }
            public void reject(String code, String message) { promise.add(code); }
            public void reject(String code, Throwable throwable) { promise.add(code); }
        });
        // Pausing the activity is what starts the inactivity count. The server also sees a pause
        // line.
        host.player.pause();
        receives("{\"type\":\"pause\"}");
        // Nothing is reported at 89 s, but by 91 s the player has left. The inactivity limit
        // therefore lies between 89 and 91 s of paused time.
        host.passTime(Duration.ofSeconds(89));
        assertTrue(callback.isEmpty());
        host.passTime(Duration.ofSeconds(2));

        // Status is -1, as for a user exit, but the cause is USER_INACTIVE.
        assertEquals("{status=-1, error_cause=USER_INACTIVE, error_message=USER_INACTIVE: null}", result(player).toString());
        assertEquals("[UserInactive]", promise.toString());
        // An inactivity stop reports msg, where a network error reports errMsg.
        assertEquals("{\"userExit\":false,\"msg\":\"USER_INACTIVE\"}", request("/api/streams/s1/stopped"));
    }

    @Test
    public void backKeyOpensTheMenuWhichLeavesTheGame() throws Exception {
        GamePlayActivity player = play(server.getRtspUrl(), "tcp");
        request("/api/streams/s1/playing");
        // A short press tells how to open the menu; a long one opens it.
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0));
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 1, 0));
        assertEquals(player.getString(R.string.long_back_press_show_menu), ShadowToast.getTextOfLatestToast());
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0));
        // The DOWN sent again with its last argument 1 is what makes this a long press; the menu
        // opens once it is released.
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 1));
        // Runs the work posted to the main looper, so the key handling and the fragment
        // transaction complete.
        host.settle(100);
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 1, 0));
        host.settle(100);
        // The menu is found by its fragment tag, "frgLeaveGame".
        MenuFragment menu = (MenuFragment) player.getSupportFragmentManager().findFragmentByTag("frgLeaveGame");
        assertTrue(menu.isVisible());
        // The menu takes the keys, not the game.
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 2, 0));

        Button leave = menu.requireView().findViewById(R.id.menu_leave_game);
        assertEquals("Quitter", leave.getText().toString());
        leave.performClick();
        // Leaving from the menu counts as a user exit, the same as exitGame.
        assertEquals("{status=-1}", result(player).toString());
        assertEquals("{\"userExit\":true}", request("/api/streams/s1/stopped"));
        // No key line of any kind reached the game server, neither the back presses nor the
        // BUTTON_A sent while the menu showed.
        assertTrue(received.stream().noneMatch(line -> line.contains("\"code\"")));
    }

    @Test
    public void keysGamepadsAndSticksReachTheGameServerAsPlayers() {
        // UDP here; the input lines must arrive the same as over TCP.
        GamePlayActivity player = play(server.getRtspUrl(), "udp");
        // The server gets a control line with the game's maxGamepad before any input.
        receives("{\"type\":\"control\",\"controllers\":3}");
        // Device 1 is player 1. SPACE is keycode 62 and BUTTON_A is 96, sent below from device 2
        // as player 2.
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 1, 0));
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 2, 0));
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 2, 0));
        // Device 3's stick gives a left axis of 0.5, -1.0 for player 3. The same stick with last
        // argument 1 comes out as key 22 (KEYCODE_DPAD_RIGHT) down, and the centred stick releases
        // that key and sends 0, 0.
        player.dispatchGenericMotionEvent(PlayerHost.stick(3, 0.5f, -1f, 0));
        player.dispatchGenericMotionEvent(PlayerHost.stick(3, 0.5f, -1f, 1));
        player.dispatchGenericMotionEvent(PlayerHost.stick(3, 0, 0, 0));
        // Each device is a player; a fourth plays as player 1.
        player.dispatchKeyEvent(PlayerHost.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 4, 0));
        // A mouse pressed over the video touches it.
        player.dispatchGenericMotionEvent(PlayerHost.mouse(160, 235, true));
        receives("{\"type\":\"key\",\"code\":62,\"down\":true,\"player\":1}");
        receives("{\"type\":\"key\",\"code\":96,\"down\":true,\"player\":2}");
        receives("{\"type\":\"key\",\"code\":96,\"down\":false,\"player\":2}");
        receives("{\"type\":\"axis\",\"stick\":\"left\",\"x\":0.5,\"y\":-1.0,\"player\":3}");
        receives("{\"type\":\"key\",\"code\":22,\"down\":true,\"player\":3}");
        receives("{\"type\":\"key\",\"code\":22,\"down\":false,\"player\":3}");
        receives("{\"type\":\"axis\",\"stick\":\"left\",\"x\":0.0,\"y\":0.0,\"player\":3}");
        receives("{\"type\":\"key\",\"code\":97,\"down\":true,\"player\":1}");
        // Only the touch type and down flag are matched; the coordinates are not checked.
        assertTrue(received.toString(), host.waitFor(() -> received.stream().anyMatch(line -> line.matches("<- \\{\"type\":\"touch\",.*\"down\":true,.*")), 5000));

        host.player.pause();
        receives("{\"type\":\"pause\"}");
        host.player.resume();
        receives("{\"type\":\"resume\"}");
        // The server gets an exit line before the player finishes with status -1.
        module.exitGame();
        receives("{\"type\":\"exit\"}");
        assertEquals("{status=-1}", result(player).toString());
    }

    @Test
    public void gamepadPluggedInIsAddedToTheStreamAndHidesTheVirtualPad() throws Exception {
        // This game has one virtual controller with a single TouchScreen component, so the pad
        // frame holds one view.
        game = "{\"id\":\"42\",\"name\":\"Demo\",\"maxGamepad\":3,\"videoWidth\":1280,\"videoHeight\":720,"
                + "\"virtualControllers\":[{\"id\":\"touch\",\"components\":[{\"id\":\"pad\",\"layoutType\":\"TouchScreen\"}]}]}";
        GamePlayActivity player = play(server.getRtspUrl(), "tcp");
        request("/api/streams/s1/playing");
        ViewGroup pad = player.findViewById(com.syvavel.player.R.id.frg_pad);
        assertEquals(1, pad.getChildCount());

        // PlayerHost plugs in device 7. The player posts the device's name and ids to the gamepad
        // path, then removes the virtual pad.
        host.play(JsonParser.parseString("{\"gamepad\":\"plug\",\"device\":7}").getAsJsonObject());
        assertEquals("{\"gamepad\":{\"name\":\"Gamepad 7\",\"productId\":\"2835\",\"vendorId\":\"1118\"}}", request("/api/streams/s1/gamepad"));
        assertEquals(0, pad.getChildCount());
        // Unplugging the only gamepad brings the virtual pad back.
        host.play(JsonParser.parseString("{\"gamepad\":\"unplug\",\"device\":7}").getAsJsonObject());
        assertEquals(1, pad.getChildCount());
        module.exitGame();
        result(player);
    }

    @Test
    public void lanClientOfTheInputServerPlaysOnTheTv() throws Exception {
        // TV mode, together with the FEATURE_INPUT_SERVER extra set before play, lets a LAN client
        // send input.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        host.play(JsonParser.parseString("{\"playerExtras\":{\"FEATURE_INPUT_SERVER\":true}}").getAsJsonObject());
        GamePlayActivity player = play(server.getRtspUrl(), "tcp");
        // A LAN client that sends one right-stick axis command as a string.
        JsonObject phone = JsonParser.parseString("{\"lan\":[\"{\\\"type\\\":\\\"axis\\\",\\\"stick\\\":\\\"right\\\",\\\"x\\\":1,\\\"y\\\":0}\"]}").getAsJsonObject();
        host.play(phone);
        // The server first gets a line naming the client's source address, then the command itself
        // as player 1.
        receives("{\"type\":\"input\",\"source\":\"remote:127.0.0.1\"}");
        receives("{\"type\":\"axis\",\"stick\":\"right\",\"x\":1,\"y\":0,\"player\":1}");
        // The phone has left (VG_EXIT): its connection is closed.
        assertTrue(host.waitFor(() -> received.contains("closed"), 5000));
        // While the menu shows, commands are replayed as the device's own, after a stop and restart too.
        player.dialogLeaveGame();
        host.settle(100);
        // The test keeps this array and polls it below, so it relies on the player updating it in
        // place.
        boolean[] left = ReflectionHelpers.getField(player, "mLastLeftAxisState");
        // x -1 sets left[0]. After the full lifecycle cycle below, x 0 must clear it again.
        player.sendFormattedInputCommand("{\"type\":\"axis\",\"stick\":\"left\",\"x\":-1,\"y\":0}", "127.0.0.1");
        assertTrue(host.waitFor(() -> left[0], 5000));
        // Pausing, stopping, restarting, starting and resuming the activity must not end command
        // handling.
        host.player.pause().stop().restart().start().resume();
        player.sendFormattedInputCommand("{\"type\":\"axis\",\"stick\":\"left\",\"x\":0,\"y\":0}", "127.0.0.1");
        assertTrue(host.waitFor(() -> !left[0], 5000));
        module.exitGame();
        // Destroying the player here, after exitGame, shuts down its input server.
        host.player.pause().stop().destroy();
        host.settle(100);
        // A server stopped before its thread made the socket: nothing to close yet.
        new ServerMainThread(RuntimeEnvironment.getApplication()).shutdown();
    }
}
