package com.syvavel.app.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.syvavel.app.MainActivity;
import com.syvavel.app.R;
import com.syvavel.app.logger.AppLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The app's start under Robolectric (README): launches MainActivity from the launcher intent, or
 * from a deep link (-Ddeeplink=URI), then plays the web page: each line of the file -Dmessages=FILE
 * is a message the page posts on window.ReactNativeWebView; every answer and event is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class AppStart {
    private MainActivity activity;
    private PageWebView page;
    private int printed;

    @Test
    public void start() throws Exception {
        String deeplink = System.getProperty("deeplink");
        Intent intent = deeplink == null
            ? Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class))
            : new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        System.out.println("start: " + intent);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        page = Shadow.extract(webView);
        String url = page.getLastLoadedUrl();
        System.out.println("loads: " + url);
        printFragments();

        page.loadPage(url);
        settle(0);
        System.out.println("page loaded");
        printFragments();

        String messages = System.getProperty("messages");
        if (messages == null) {
            return;
        }
        for (String line : Files.readAllLines(Path.of(messages))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("page -> app: " + line);
            if (!page.postMessage(line)) {
                System.out.println("  (the page has no bridge: lost)");
            }
            settle(1);
        }
        settle(0);
        printChanges();
    }

    /** What the commands changed: the window, the stored start URL, the activities started, the logger's user. */
    private void printChanges() throws ReflectiveOperationException {
        Window window = activity.getWindow();
        System.out.println("window: systemUiVisibility=0x" + Integer.toHexString(window.getDecorView().getSystemUiVisibility())
            + " FLAG_FULLSCREEN=" + ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
            + " webviewLayout.fitsSystemWindows=" + activity.findViewById(R.id.webviewLayout).getFitsSystemWindows());
        System.out.println("START_URL: " + activity.getSharedPreferences(activity.getPackageName() + "_preferences",
            Context.MODE_PRIVATE).getString("START_URL", null) + ", MainActivity finishing: " + activity.isFinishing());
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started (latest first): " + started.getComponent().getClassName()
                + (started.hasExtra("URL") ? " URL=" + started.getStringExtra("URL") : ""));
        }
        Field user = AppLogger.class.getDeclaredField("userUuid");
        user.setAccessible(true);
        System.out.println("logger user: " + user.get(null));
    }

    private void printFragments() {
        List<String> shown = activity.getSupportFragmentManager().getFragments().stream()
            .filter(Fragment::isVisible)
            .map(f -> f.getClass().getSimpleName() + " in " + activity.getResources().getResourceEntryName(f.getId()))
            .collect(Collectors.toList());
        System.out.println("fragments: " + shown);
    }

    /** Runs the main looper (the bridge polls every 500 ms) until `expected` new answers came, or 3 s passed. */
    private void settle(int expected) throws InterruptedException {
        int target = printed + expected;
        long end = System.currentTimeMillis() + 3000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            while (printed < page.toPage.size()) {
                System.out.println("app -> page: " + page.toPage.get(printed++));
            }
        } while (printed < target && System.currentTimeMillis() < end);
    }
}
