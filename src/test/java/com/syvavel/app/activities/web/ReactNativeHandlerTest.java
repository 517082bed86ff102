/*
 * Checks the two ways a page command reaches ReactNativeHandler. One is directly through
 * onPostMessage with a JavaScriptReplyProxy that collects replies; the other is through
 * PageWebView's legacy queue, whose answers land in toPage. Answers come later than the call, so
 * awaitMessages alternates looper idling with short sleeps until enough answers arrive or five
 * seconds pass, then asserts the count.
 */
package com.syvavel.app.activities.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.syvavel.app.MainActivity;
import com.syvavel.app.R;
import com.syvavel.app.run.PageWebView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ReactNativeHandlerTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    /** Runs the main looper until `count` messages are in `received`, or 5 s passed. */
    private static void awaitMessages(List<String> received, int count) throws InterruptedException {
        // The deadline uses wall-clock time, and the sleep lets real time pass besides looper
        // time, so work not driven by the paused looper can finish.
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(count, received.size());
    }

    @Test
    public void commandsAreAnsweredUnderTheirIdThroughTheReplyProxy() throws Exception {
        List<String> received = new ArrayList<>();
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                received.add(message);
            }

            @Override
            public void postMessage(byte[] message) {
            }
        };
        // The answer to the unknown key is read first even though it was sent second, so the test
        // depends on that order. An unknown key answers status 1; getDeviceInfo answers status 0
        // with the client type.
        ReactNativeHandler handler = new ReactNativeHandler(activity, webView);
        handler.onPostMessage(webView, new WebMessageCompat("{\"id\":7,\"key\":\"getDeviceInfo\"}"),
            Uri.parse("https://app.syvavel.com"), true, proxy);
        handler.onPostMessage(webView, new WebMessageCompat("{\"id\":8,\"key\":\"nothing\"}"),
            Uri.parse("https://app.syvavel.com"), true, proxy);
        awaitMessages(received, 2);

        JsonObject unknown = JsonParser.parseString(received.get(0)).getAsJsonObject();
        assertEquals(8, unknown.get("id").getAsInt());
        assertEquals(1, unknown.get("status").getAsInt());
        JsonObject answer = JsonParser.parseString(received.get(1)).getAsJsonObject();
        assertEquals(7, answer.get("id").getAsInt());
        assertEquals(0, answer.get("status").getAsInt());
        // With Robolectric's default qualifiers the client type is AndroidPhone.
        assertEquals("AndroidPhone", answer.getAsJsonObject("result").get("client").getAsString());
    }

    @Test
    public void legacyQueueIsPolledAndAnsweredOnWindow() throws Exception {
        PageWebView page = Shadow.extract(webView);
        page.loadPage("https://app.syvavel.com/");
        shadowOf(Looper.getMainLooper()).idle();
        // Messages sent during the page load are cleared, so the first entry read is the answer to
        // this command.
        page.toPage.clear();

        assertTrue(page.postMessage("{\"id\":3,\"key\":\"setUser\",\"payload\":{\"uuid\":\"u1\"}}"));
        awaitMessages(page.toPage, 1);
        JsonObject answer = JsonParser.parseString(page.toPage.get(0)).getAsJsonObject();
        assertEquals(3, answer.get("id").getAsInt());
        assertEquals(0, answer.get("status").getAsInt());
    }
}
