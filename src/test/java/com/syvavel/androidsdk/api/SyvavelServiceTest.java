/*
 * Drives each SDK service call through Retrofit against a MockWebServer and checks two things:
 * what the client parses from a canned answer, and the request line and body it sent.
 * MockWebServer hands out the answers queued by answer() in order, one per request, so a test
 * queues as many answers as the calls that follow. taken() pops recorded requests in the order
 * they were made, so its checks must follow that same order. service() points every builder at the
 * server's /api/v1 path, and the server is shut down after each test.
 */
package com.syvavel.androidsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.Page;
import com.syvavel.androidsdk.om.StreamData;
import com.syvavel.androidsdk.om.Tile;
import com.syvavel.androidsdk.om.metrics.StreamMetrics;
import com.syvavel.androidsdk.om.virtualcontroller.Component;
import com.syvavel.androidsdk.utils.Crypto;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Response;

/**
 * The SDK's services against a local server (MockWebServer on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class SyvavelServiceTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty answer queue
     * and a request count of zero.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private SyvavelService service(SyvavelServiceBuilder builder) {
        // The base URL carries the /api/v1 prefix, so every path checked by taken() starts with
        // it. The version set here appears as AndroidTablet/4.15.6 in the client header test.
        return builder.setBaseURL(server.url("/api/v1").toString()).setVersion("4.15.6")
                .build(RuntimeEnvironment.getApplication());
    }

    private SyvavelService service() {
        // The fixed access token a1 is sent as Bearer a1 and has no refresh token, which the 401
        // test relies on to see that no refresh is tried.
        return service(new SyvavelServiceBuilder().setAccessToken("a1"));
    }

    private void answer(int code, String json) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(json));
    }

    private RecordedRequest taken(String request, String body) throws InterruptedException {
        // Waits at most one second. If no request came, recorded is null and the next line fails
        // with a NullPointerException rather than an assertion.
        RecordedRequest recorded = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals(request, recorded.getMethod() + " " + recorded.getPath());
        // readUtf8 consumes the body buffer, so each recorded request can be checked once; a
        // request with no body compares equal to the empty string.
        assertEquals(body, recorded.getBody().readUtf8());
        return recorded;
    }

    /**
     * Mutable token holder given to the builder, so a test can read back the tokens the client
     * stores after a refresh.
     */
    private static class Tokens implements TokenProvider {
        String access, refresh;

        Tokens(String access, String refresh) {
            this.access = access;
            this.refresh = refresh;
        }

        public String getAccessToken() { return access; }
        public String getRefreshToken() { return refresh; }
        public void setAccessToken(String accessToken) { access = accessToken; }
        public void setRefreshToken(String refreshToken) { refresh = refreshToken; }
    }

    @Test
    public void authLogsInAndRefreshes() throws Exception {
        SyvavelService service = service();
        answer(200, "{\"token\":{\"accessToken\":\"f1\",\"refreshToken\":\"r1\"}}");
        // Login answers with the token pair nested under token, while refresh answers the pair at
        // the top level; both shapes are checked here.
        assertEquals("f1", service.login(new SyvavelService.LoginRequest("ann", "pw")).execute().body().getToken().getAccessToken());
        taken("POST /api/v1/auth/token", "{\"username\":\"ann\",\"password\":\"pw\"}");

        answer(200, "{\"accessToken\":\"f2\",\"refreshToken\":\"r2\"}");
        assertEquals("r2", service.refreshToken(new SyvavelService.RefreshTokenRequestBuilder().setRefreshToken("r1").build()).execute().body().getRefreshToken());
        taken("POST /api/v1/auth/refresh", "{\"refreshToken\":\"r1\"}");
    }

    @Test
    public void configIsReadAndSavedWhole() throws Exception {
        // Only two config fields are given. The parsed object is then round-tripped through Java
        // serialization and must still be equal, so every type in the config graph must be
        // Serializable and compare by value.
        answer(200, "{\"bandwidthUrl\":\"b\",\"providers\":[{\"id\":\"p1\",\"speedtestIcmpServer\":\"icmp\"}]}");
        com.syvavel.androidsdk.om.config.Config config = service().getConfig().execute().body();
        taken("GET /api/v1/config", "");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        new ObjectOutputStream(saved).writeObject(config);
        assertEquals(config, new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject());
    }

    @Test
    public void familyListsProfilesAndGivesAProfileToken() throws Exception {
        SyvavelService service = service();
        answer(200, "{\"profiles\":[{\"id\":\"p1\",\"nickname\":\"Ann\",\"isPinLocked\":true}]}");
        assertTrue(service.listProfiles().execute().body().getProfiles().get(0).isPinLocked());
        taken("GET /api/v1/family", "");

        answer(200, "{\"token\":{\"accessToken\":\"u1\"}}");
        assertEquals("u1", service.getUserToken(new SyvavelService.ProfileTokenRequest("p1", "1234")).execute().body().getToken().getAccessToken());
        taken("POST /api/v1/family/token", "{\"profileId\":\"p1\",\"pin\":\"1234\"}");
    }

    @Test
    public void homeMenuAndPagesAreRead() throws Exception {
        SyvavelService service = service();
        answer(200, "{\"menu\":[{\"id\":\"kids\",\"title\":\"Kids\"}]}");
        assertEquals("Kids", service.getMenu().execute().body().getMenu().get(0).getTitle());
        taken("GET /api/v1/home/menu", "");

        // The thumbnail has no type field, yet convertToImage gives it the type background. The
        // same page JSON is queued twice because each answer serves one request.
        String page = "{\"page\":{\"id\":\"kids\",\"lists\":[{\"id\":\"l1\",\"displayType\":\"flat\",\"total\":1,"
                + "\"tiles\":[{\"id\":\"42\",\"title\":\"Space\",\"thumbnail\":{\"id\":\"t\",\"url\":\"u\",\"urlMini\":\"m\"}}]}]}}";
        answer(200, page);
        Tile tile = service.getHome(20, 10).execute().body().getPage().getLists().get(0).getTileList().get(0);
        assertEquals("background", tile.getThumbnail().convertToImage().getType());
        // Offset and limit go as query parameters in the order given: getHome(20, 10) becomes
        // offset=20&limit=10.
        taken("GET /api/v1/home?offset=20&limit=10", "");

        answer(200, page);
        Page kids = service.getPage("kids", 0, 10).execute().body().getPage();
        assertEquals("flat", kids.getLists().get(0).getDisplayType());
        taken("GET /api/v1/pages/kids?offset=0&limit=10", "");
    }

    @Test
    public void gamesAreReadAndStarted() throws Exception {
        SyvavelService service = service();
        answer(200, "{\"game\":{\"id\":\"42\",\"name\":\"Space\",\"genres\":[{\"title\":\"Action\"},{\"title\":\"Puzzle\"}],"
                + "\"images\":[{\"type\":\"main\",\"url\":\"m\"}],\"maxGamepad\":2,"
                + "\"virtualControllers\":[{\"id\":\"vc1\",\"components\":[{\"id\":\"c1\",\"layoutType\":\"Joystick\"}]}]}}");
        Game game = service.getGame("42", SyvavelService.GameQueryMode.BASE).execute().body().getGame();
        // The genre titles are joined with a comma and a space: Action and Puzzle give Action,
        // Puzzle. The layoutType string Joystick maps onto the enum constant of the same name, and
        // GameQueryMode.BASE is sent as mode=base.
        assertEquals("Action, Puzzle", game.getGenreToString());
        assertEquals("m", game.getImageType("main").getUrl());
        assertEquals(Component.LayoutType.Joystick, game.getVirtualControllers().get(0).getComponents().get(0).getLayoutType());
        taken("GET /api/v1/games/42?mode=base", "");

        answer(200, "{\"id\":\"s1\",\"rtsp\":\"rtsp://127.0.0.1:8554/s1\",\"protocol\":\"tcp\",\"inputPort\":3001}");
        // The launch body is partly filled from the app context, so the test fixes only its tail:
        // the device id set here, then protocol auto. The whole body is compared with Gson's
        // serialization of the same request object.
        SyvavelService.LaunchGameRequest launch = new SyvavelService.LaunchGameRequestBuilder(RuntimeEnvironment.getApplication()).id("dev1").build();
        StreamData stream = service.launchGame("42", launch).execute().body();
        assertEquals(3001, stream.getInputPort());
        String body = new Gson().toJson(launch);
        assertTrue(body.endsWith("\"id\":\"dev1\",\"protocol\":\"auto\"}}"));
        taken("POST /api/v1/games/42/start", body);
    }

    @Test
    public void streamsAreReportedAndRead() throws Exception {
        SyvavelService service = service();
        // Five answers are queued before any call, in the order of the calls below (three 204s,
        // the stream, one more 204), so each call gets the answer meant for it.
        answer(204, "");
        answer(204, "");
        answer(204, "");
        answer(200, "{\"id\":\"s1\",\"rtsp\":\"rtsp://127.0.0.1:8554/s1\",\"protocol\":\"udp\"}");
        answer(204, "");
        assertTrue(service.cancelGame("s1").execute().isSuccessful());
        assertTrue(service.streamPlaying("s1", new SyvavelService.StreamPlayingRequest("tcp")).execute().isSuccessful());
        // The expected body has no field for the null argument, only userExit and errMsg.
        assertTrue(service.stopGame("s1", new SyvavelService.StopPlayingRequest(false, null, "paused")).execute().isSuccessful());
        assertEquals("rtsp://127.0.0.1:8554/s1", service.getStream("s1").execute().body().getRtsp());
        assertTrue(service.addGamepad("s1", new SyvavelService.AddGamepadRequestBuilder().setName("Pad").setProductId("1").setVendorId("2").build()).execute().isSuccessful());
        // The requests are checked after all calls, in the order they were made.
        taken("POST /api/v1/streams/s1/cancel", "");
        taken("POST /api/v1/streams/s1/playing", "{\"protocol\":\"tcp\"}");
        taken("POST /api/v1/streams/s1/stopped", "{\"userExit\":false,\"errMsg\":\"paused\"}");
        taken("GET /api/v1/streams/s1", "");
        taken("POST /api/v1/streams/s1/gamepad", "{\"gamepad\":{\"name\":\"Pad\",\"productId\":\"1\",\"vendorId\":\"2\"}}");
    }

    @Test
    public void favoritesAreAddedReadAndRemoved() throws Exception {
        SyvavelService service = service();
        answer(204, "");
        answer(200, "{\"isFavorite\":true}");
        answer(204, "");
        assertTrue(service.addToFavorite(new SyvavelService.AddFavoriteRequest.Builder().setGameId("42").build()).execute().isSuccessful());
        assertTrue(service.isGameFavorite("42").execute().body().isFavorite());
        assertTrue(service.removeFromFavorite("42").execute().isSuccessful());
        taken("POST /api/v1/me/favorites", "{\"gameId\":\"42\"}");
        taken("GET /api/v1/me/favorites/42", "");
        taken("DELETE /api/v1/me/favorites/42", "");
    }

    @Test
    public void a401RefreshesTheTokenAndRetriesOnce() throws Exception {
        // Tokens start as a1 and r1. The first call gets a 401, so the client posts r1 to
        // auth/refresh, stores a2 and r2 in the provider, and repeats the call with Bearer a2.
        Tokens tokens = new Tokens("a1", "r1");
        SyvavelService service = service(new SyvavelServiceBuilder().setTokenProvider(tokens));
        answer(401, "");
        answer(200, "{\"accessToken\":\"a2\",\"refreshToken\":\"r2\"}");
        answer(200, "{\"isFavorite\":true}");
        assertTrue(service.isGameFavorite("42").execute().body().isFavorite());
        assertEquals("Bearer a1", taken("GET /api/v1/me/favorites/42", "").getHeader("Authorization"));
        taken("POST /api/v1/auth/refresh", "{\"refreshToken\":\"r1\"}");
        assertEquals("Bearer a2", taken("GET /api/v1/me/favorites/42", "").getHeader("Authorization"));
        assertEquals("r2", tokens.getRefreshToken());

        // Refused again after the refresh: the 401 goes back, with no second refresh.
        answer(401, "");
        // This refresh answer holds only an access token. The retry is refused as well, so the
        // call returns 401 after three more requests (3 + 3 = 6), and the provider keeps a3.
        answer(200, "{\"accessToken\":\"a3\"}");
        answer(401, "");
        assertEquals(401, service.isGameFavorite("42").execute().code());
        assertEquals(6, server.getRequestCount());
        assertEquals("a3", tokens.getAccessToken());

        // A fixed access token has no refresh token: no refresh is tried.
        answer(401, "");
        // service() builds a new client with the fixed token a1. Its single 401 adds one request,
        // making 7.
        assertEquals(401, service().isGameFavorite("42").execute().code());
        assertEquals(7, server.getRequestCount());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void requestsCarryTheClientAndTokenHeaders() throws Exception {
        // The device part is rebuilt from the Build values with underscores turned into hyphens.
        // TABLET goes with the xlarge qualifier set on this test.
        String device = String.format(Locale.US, "(Android;TABLET;%d;%s/%s/%s)", Build.VERSION.SDK_INT,
                Build.BRAND.replace("_", "-"), Build.MANUFACTURER.replace("_", "-"), Build.MODEL.replace("_", "-"));
        answer(200, "{\"isFavorite\":false}");
        assertFalse(service().isGameFavorite("42").execute().body().isFavorite());
        RecordedRequest api = taken("GET /api/v1/me/favorites/42", "");
        assertEquals("Syvavel/5.0.0 AndroidTablet/4.15.6 " + device, api.getHeader("X-Blk-User-Agent"));
        assertEquals("Bearer a1", api.getHeader("Authorization"));
        assertEquals(Locale.getDefault().toLanguageTag(), api.getHeader("Accept-Language"));

        // The metrics client is given no version, and its header shows 1.0.86 in that place.
        MetricsService metrics = new MetricsServiceBuilder().setBaseURL(server.url("/metrics").toString())
                .setAccessToken("a1").build(RuntimeEnvironment.getApplication());
        String json = "{\"video\":{\"bitrate\":5000,\"feltFps\":60,\"jitter\":90.0}}";
        // Seconds read before the call bound the token's timestamp from below; the later check
        // bounds it from above with the time after the call.
        long before = System.currentTimeMillis() / 1000;
        answer(204, "");
        assertTrue(metrics.postMetrics("s1", new Gson().fromJson(json, StreamMetrics.class)).execute().isSuccessful());
        RecordedRequest posted = taken("POST /metrics/streams/s1/metrics", json);
        assertEquals("Syvavel/5.0.0 AndroidTablet/1.0.86 " + device, posted.getHeader("X-Blk-User-Agent"));
        assertEquals("Bearer a1", posted.getHeader("Authorization"));
        // The secure token is a 10-digit timestamp in seconds followed by Crypto.encrypt of those
        // same 10 characters, and both halves are checked.
        String token = posted.getHeader("X-Blk-Secure-Token");
        long t = Long.parseLong(token.substring(0, 10));
        assertTrue(t >= before && t <= System.currentTimeMillis() / 1000);
        assertEquals(Crypto.encrypt(token.substring(0, 10)), token.substring(10));
    }
}
