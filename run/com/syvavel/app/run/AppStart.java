package com.syvavel.app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.syvavel.app.MainActivity;
import com.syvavel.app.R;
import com.syvavel.app.logger.AppLogger;
import com.syvavel.gooplayer.PlayActivity;
import com.syvavel.player.common.PlayActivity.JSInterface;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
 * Once the page's `play` has launched the web player, the lines that start with {"to": "player",
 * are the player page's messages (PlayerPage); when the player's session ends, its result goes
 * back to MainActivity and the app page's answer to play is printed. The lines {"key": "BACK"}
 * (PlayerHost's key lines) press a key on the activity in front, and {"fireTv": true} makes the
 * device a Fire TV. With -Dreferrer=REFERRER the Play Store's install referrer service is there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, PlayerPage.Feature.class, PlayerPage.Listener.class})
public class AppStart {
    private MainActivity activity;
    private PageWebView page;
    private int printed;
    private ShadowActivity.IntentSenderRequest playRequest;
    private ActivityController<PlayActivity> player;
    private PlayerPage playerPage;
    private int playerPrinted;

    @Test
    public void start() throws Exception {
        String deeplink = System.getProperty("deeplink");
        Intent intent = deeplink == null
            ? Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class))
            : new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        System.out.println("start: " + intent);
        if (System.getProperty("referrer") != null) {
            playStore(System.getProperty("referrer"));
        }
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
            if (line.isBlank() || line.startsWith("#") || toPlayer(line) || user(line)) {
                continue;
            }
            System.out.println("page -> app: " + line);
            if (!page.postMessage(line)) {
                System.out.println("  (the page has no bridge: lost)");
            }
            settle(1);
            startPlayer();
        }
        settle(0);
        printChanges();
    }

    /**
     * The Play Store, as far as the install referrer client sees it: installed in a version the
     * client takes, with the referrer service it binds, which answers the referrer given, clicked a
     * minute before the install began (now).
     */
    public static void playStore(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 83_700_000;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        long installed = System.currentTimeMillis() / 1000;
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", installed - 60);
                details.putLong("install_begin_timestamp_seconds", installed);
                return details;
            }
        });
        System.out.println("Play Store installed, install referrer: " + referrer);
    }

    /** Plays a line of the user's ({"key": ...} or {"fireTv": true}); false for another line. */
    private boolean user(String line) throws InterruptedException {
        if (!line.matches("\\{\\s*\"(key|fireTv)\"\\s*:.*")) {
            return false;
        }
        JsonObject user = JsonParser.parseString(line).getAsJsonObject();
        if (user.has("fireTv")) {
            System.out.println("the device is a Fire TV");
            shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
            return true;
        }
        Activity front = player != null && !player.get().isFinishing() ? player.get() : activity;
        PlayerHost.press(user, front::dispatchKeyEvent, Shadow.extract(front.findViewById(R.id.webview)));
        settle(0);
        return true;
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

    /** Starts the web player from the intent the app sent, if the page's play has launched it. */
    private void startPlayer() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == playRequest) {
            return;
        }
        playRequest = request;
        Intent intent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        if (!PlayActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        System.out.println("player starts: " + intent.getComponent().getClassName() + " " + intent.getExtras().keySet().stream()
            .sorted().map(key -> key + "=" + intent.getExtras().get(key)).collect(Collectors.toList()));
        PlayerPage.addH264Decoder();
        PlayerPage.listenerSupported(true);
        player = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        WebView webView = player.get().findViewById(com.syvavel.gooplayer.R.id.webview);
        System.out.println("player loads: " + shadowOf(webView).getLastLoadedUrl());
        JSInterface blk = (JSInterface) shadowOf(webView).getJavascriptInterface("__blk__");
        System.out.println("window.__blk__.getLaunchOpts(): " + blk.getLaunchOpts());
        playerPage = PlayerPage.of(webView);
        settlePlayer();
    }

    /** Plays a line marked for the player's page; false if the line is the app page's. */
    private boolean toPlayer(String line) throws InterruptedException {
        if (!line.matches("\\{\\s*\"to\"\\s*:\\s*\"player\".*")) {
            return false;
        }
        JsonObject message = JsonParser.parseString(line).getAsJsonObject();
        message.remove("to");
        System.out.println("player page -> player: " + message);
        if (playerPage == null || !playerPage.postMessage(message.toString())) {
            System.out.println("  (no player page listens: lost)");
            return true;
        }
        settlePlayer();
        String key = message.has("key") ? message.get("key").getAsString() : "";
        if (List.of("onStop", "onCancel", "onError", "close").contains(key)) {
            finishPlayer();
        }
        return true;
    }

    /** Hands the player's result back to MainActivity and prints the app page's answer to play. */
    private void finishPlayer() throws InterruptedException {
        PlayActivity playActivity = player.get();
        if (!playActivity.isFinishing()) {
            System.out.println("the player stays open: the user leaves it");
            playActivity.finish();
        }
        player.pause().stop().destroy();
        settlePlayer();
        int code = shadowOf(playActivity).getResultCode();
        Intent data = shadowOf(playActivity).getResultIntent();
        System.out.println("player result: " + code + (data != null ? " error_code=" + data.getStringExtra("error_code")
            + " error_message=" + data.getStringExtra("error_message") : ""));
        activity.getActivityResultRegistry().dispatchResult(playRequest.requestCode, code, data);
        settle(1);
    }

    /** Runs the main looper 1.5 s on (the player sends its result 1 s after the page's end), printing what the player posts. */
    private void settlePlayer() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        while (playerPage != null && playerPrinted < playerPage.toPage.size()) {
            System.out.println("player -> player page: " + playerPage.toPage.get(playerPrinted++));
        }
    }
}
