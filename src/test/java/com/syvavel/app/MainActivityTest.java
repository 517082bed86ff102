/*
 * Builds MainActivity under Robolectric with PageWebView shadowing its WebView, then checks the
 * start URL, the splash, the page bridge, deep links and key handling. page() pulls that shadow
 * out of the webview view, so a test can load pages, post bridge messages and read what the
 * activity sent to the page. After a page load, the tests idle the main looper before checking, so
 * that work posted to it has run.
 */
package com.syvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.syvavel.app.run.PageWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MainActivityTest {

    private static PageWebView page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return Shadow.extract(webView);
    }

    @Test
    public void startShowsSplashUntilThePageHasLoaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageWebView page = page(activity);
        // With no deep link the bare start URL is loaded, and the splash fragment stays until that
        // URL has finished loading.
        assertEquals("https://app.syvavel.com", page.getLastLoadedUrl());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.splash));

        page.loadPage("https://app.syvavel.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.splash));
    }

    @Test
    public void legacyBridgeServesOnlyTheAppAndOnePollerPerView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PageWebView page = page(controller.get());
        // A host that only begins with the app's host is refused, and postMessage returns false.
        page.loadPage("https://app.syvavel.com.example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.postMessage("{}"));

        page.loadPage("https://app.syvavel.com");
        page.loadPage("https://app.syvavel.com/games");
        // Two loads of the app's pages followed by 1200 ms of looper time give exactly two polls.
        // The count is still 2 after destroy and another second, so polling stops with the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(2, page.polls);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, page.polls);
    }

    @Test
    public void deepLinkPathReplacesTheStartPath() {
        // The link's games/42 becomes the path of the start URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("syvavel://games/42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://app.syvavel.com/games/42", page(activity).getLastLoadedUrl());
    }

    @Test
    public void backKeyBecomesThePageKeyEvent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageWebView page = page(activity);

        // Back down and back up are both consumed and reach the page as Backspace key events with
        // keyCode 8 and ctrlKey set; the activity does not finish.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.getLastEvaluatedJavascript().contains("new KeyboardEvent('keydown',{key:'Backspace',keyCode:8,ctrlKey:true,repeat:false})"));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.getLastEvaluatedJavascript().contains("new KeyboardEvent('keyup'"));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void fireTvButtonABecomesDpadCenterAtEveryPress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feature is turned on only after setup, so the key mapping must look at it when a key
        // is pressed. Two presses must give two down and two up center events.
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        for (int press = 0; press < 2; press++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        }
        List<String> keys = page(activity).keys;
        assertEquals(2, Collections.frequency(keys, "keydown DPAD_CENTER"));
        assertEquals(2, Collections.frequency(keys, "keyup DPAD_CENTER"));
    }
}
