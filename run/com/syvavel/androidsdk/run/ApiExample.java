/*
 * Serves one JSON file from a local mock HTTP server, fetches it through the SDK's service and
 * prints both the request the server saw and the parsed game. The test reads its inputs from
 * system properties, queues the file as the only response and starts the server on a loopback
 * port. It then builds the service against that address, makes one blocking call and reads back
 * the request the server recorded.
 */
package com.syvavel.androidsdk.run;

import com.syvavel.androidsdk.api.SyvavelService;
import com.syvavel.androidsdk.api.SyvavelServiceBuilder;
import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.GameResponse;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Response;

/**
 * The SDK's example (README): a local server on 127.0.0.1 answers GET games/{id} with the file
 * -Dgame=FILE (default run/examples/game.json); a caller builds the service with
 * SyvavelServiceBuilder, fetches the game -DgameId=ID (default 42) and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExample {

    @Test
    public void fetchGame() throws Exception {
        String file = System.getProperty("game", "run/examples/game.json");
        String gameId = System.getProperty("gameId", "42");
        try (MockWebServer server = new MockWebServer()) {
            // Only one response is queued, so the service's single call is the one answered with
            // the file's contents.
            server.enqueue(new MockResponse().setBody(Files.readString(Path.of(file))));
            // Port 0 lets the system pick a free port, so getPort is only meaningful after start.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            String endpoint = "http://127.0.0.1:" + server.getPort() + "/api/v1/";
            System.out.println("server: " + endpoint + " serves " + file);

            SyvavelService service = new SyvavelServiceBuilder()
                    .setBaseURL(endpoint)
                    .setVersion("5.0.32")
                    .setAccessToken("example-token")
                    .build(RuntimeEnvironment.getApplication());
            // execute runs on this thread, so the server has recorded the request before
            // takeRequest reads it.
            Response<GameResponse> response = service.getGame(gameId, SyvavelService.GameQueryMode.FULL).execute();

            RecordedRequest request = server.takeRequest();
            System.out.println("request: " + request.getRequestLine());
            System.out.println("  X-Blk-User-Agent: " + request.getHeader("X-Blk-User-Agent"));
            System.out.println("  Authorization: " + request.getHeader("Authorization"));
            System.out.println("response: " + response.code());
            // The mock's response carries a 200 status by default, so Retrofit's body() is set
            // here; a non-2xx answer would leave it null.
            Game game = response.body().getGame();
            System.out.println("game: " + game.getId() + " \"" + game.getName() + "\"");
            System.out.println("  genres: " + game.getGenreToString());
            System.out.println("  publisher: " + game.getPublisher().getName() + ", developer: " + game.getDeveloper().getName());
            System.out.println("  main image: " + game.getImageType("main").getUrl());
            System.out.println("  video: " + game.getVideoWidth() + "x" + game.getVideoHeight() + ", max gamepads: " + game.getMaxGamepad()
                    + ", controllers: " + game.getControllers());
            for (VirtualController controller : game.getVirtualControllers()) {
                System.out.println("  virtual controller: " + controller.getId() + " with " + controller.getComponents().size() + " components");
            }
        }
    }
}
