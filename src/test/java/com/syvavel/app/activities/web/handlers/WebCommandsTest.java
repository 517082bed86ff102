/*
 * Sends bridge commands the way the page does, through PageWebView.postMessage. It then checks
 * each answer's status and result, plus the change the command made in the activity, the
 * preferences or AppLogger. start() loads the app's URL and clears toPage, so only answers to this
 * test's messages are counted. send() needs a distinct id on every message, because answers are
 * keyed by id and must number as many as the messages sent. loggerField reads AppLogger's private
 * static fields by reflection, to see what setConfig and setUser stored.
 */
package com.syvavel.app.activities.web.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.UserData;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.User;
import com.syvavel.app.MainActivity;
import com.syvavel.app.R;
import com.syvavel.app.ais.OnboardingActivity;
import com.syvavel.app.logger.AppLogger;
import com.syvavel.app.run.AppStart;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The web commands as the page sends them on the bridge, each answered from its handler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class WebCommandsTest {
    private MainActivity activity;
    private PageWebView page;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Shadow.extract(activity.findViewById(R.id.webview));
        page.loadPage("https://app.syvavel.com");
        shadowOf(Looper.getMainLooper()).idle();
        page.toPage.clear();
    }

    /** Posts the messages ({id, key, payload}) and returns the answers by id, waiting 5 s at most. */
    private Map<Integer, JsonObject> send(String... messages) throws InterruptedException {
        // Starting from the current size skips answers already received, so send can be called
        // several times in one test.
        int from = page.toPage.size();
        for (String message : messages) {
            assertTrue(page.postMessage(message));
        }
        long end = System.currentTimeMillis() + 5000;
        // Stops once one answer per message has arrived, or when five seconds of wall-clock time
        // have passed.
        while (page.toPage.size() < from + messages.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Map<Integer, JsonObject> answers = new HashMap<>();
        for (String answer : page.toPage.subList(from, page.toPage.size())) {
            JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
            answers.put(json.get("id").getAsInt(), json);
        }
        // Duplicate ids would collapse into one map entry and fail here, as would an answer still
        // missing after the wait.
        assertEquals(messages.length, answers.size());
        return answers;
    }

    private static Object loggerField(String name) throws ReflectiveOperationException {
        Field field = AppLogger.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) only works for static fields; for an instance field it would throw.
        return field.get(null);
    }

    @Test
    public void settingsAndPlayServicesCommandsAnswer() throws Exception {
        // The referrer is written to the default preferences file, and getReferer answers it back.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
            .edit().putString("referrer", "utm_source=tv").commit();
        Map<Integer, JsonObject> answers = send(
            "{\"id\":1,\"key\":\"setConfig\",\"payload\":{\"features\":{\"quickwitLogs\":false}}}",
            "{\"id\":2,\"key\":\"getReferer\",\"payload\":null}",
            "{\"id\":3,\"key\":\"checkForUpdates\",\"payload\":null}",
            "{\"id\":4,\"key\":\"getInstallReferer\",\"payload\":null}",
            "{\"id\":5,\"key\":\"getPlayerVersion\",\"payload\":{\"type\":\"chromewebrtc\"}}");
        assertEquals(0, answers.get(1).get("status").getAsInt());
        // quickwitLogs false in setConfig is stored in AppLogger's quickwitStatus; true later sets
        // it back.
        assertEquals(false, loggerField("quickwitStatus"));
        assertEquals("utm_source=tv", answers.get(2).get("result").getAsString());
        // No Play Store under Robolectric: the update check fails in the background, the referrer
        // read fails at once.
        assertEquals(0, answers.get(3).get("status").getAsInt());
        assertEquals(1, answers.get(4).get("status").getAsInt());
        assertTrue(answers.get(4).get("errorMessage").getAsString().contains("setup result"));
        // getPlayerVersion is only checked for having an answer, whatever its status.
        assertTrue(answers.containsKey(5));
        // The Play Store's referrer service answers the referrer.
        AppStart.playStore("utm_source=store");
        // Id 7 is sent before id 6; ids only need to differ, not to rise.
        assertEquals("utm_source=store", send("{\"id\":7,\"key\":\"getInstallReferer\",\"payload\":null}").get(7).get("result").getAsString());

        send("{\"id\":6,\"key\":\"setConfig\",\"payload\":{\"features\":{\"quickwitLogs\":true}}}");
        assertEquals(true, loggerField("quickwitStatus"));
    }

    @Test
    public void windowUserAndStartUrlCommandsChangeTheApp() throws Exception {
        send("{\"id\":1,\"key\":\"setImmersiveMode\",\"payload\":{\"immersive\":true}}",
            "{\"id\":2,\"key\":\"setUser\",\"payload\":{\"uuid\":\"u1\"}}");
        // Immersive mode sets the sticky immersive flag and the fullscreen window flag and turns
        // off fitsSystemWindows on the layout. Turning it off clears all system UI flags and
        // fullscreen and turns fitsSystemWindows back on.
        View layout = activity.findViewById(R.id.webviewLayout);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, activity.getWindow().getDecorView().getSystemUiVisibility()
            & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(layout.getFitsSystemWindows());
        // setUser stores the payload's uuid in AppLogger's userUuid.
        assertEquals("u1", loggerField("userUuid"));

        send("{\"id\":3,\"key\":\"setImmersiveMode\",\"payload\":{\"immersive\":false}}");
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(layout.getFitsSystemWindows());
        assertFalse(activity.isFinishing());

        // setStartUrl saves the URL under START_URL in the default preferences. It then starts
        // MainActivity again and finishes this one.
        assertEquals(0, send("{\"id\":4,\"key\":\"setStartUrl\",\"payload\":\"https://staging-app.syvavel.net\"}")
            .get(4).get("status").getAsInt());
        assertEquals("https://staging-app.syvavel.net", activity.getSharedPreferences(
            activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("START_URL", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commandsWithoutWhatTheyNeedAnswerKO() throws Exception {
        // Each command lacks what it needs: an empty payload, or a play request with empty tokens.
        // Every answer has status 1, and two error messages are checked word for word, each with
        // its own capitalisation.
        Map<Integer, JsonObject> answers = send(
            "{\"id\":1,\"key\":\"setUser\",\"payload\":{}}",
            "{\"id\":2,\"key\":\"setImmersiveMode\",\"payload\":{}}",
            "{\"id\":3,\"key\":\"amazonSubscribe\",\"payload\":{}}",
            "{\"id\":4,\"key\":\"getPlayerVersion\",\"payload\":{}}",
            "{\"id\":5,\"key\":\"play\",\"payload\":{}}",
            "{\"id\":6,\"key\":\"play\",\"payload\":{\"game\":\"g1\",\"env\":\"prod\",\"player\":\"gstreamer\",\"tokens\":{}}}");
        for (JsonObject answer : answers.values()) {
            assertEquals(answer.toString(), 1, answer.get("status").getAsInt());
        }
        assertEquals("No native player", answers.get(4).get("errorMessage").getAsString());
        assertEquals("No Native player", answers.get(6).get("errorMessage").getAsString());

        assertFalse(activity.isFinishing());
        // Of the commands in this test, only exit finishes the activity.
        send("{\"id\":7,\"key\":\"exit\",\"payload\":null}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aisOnboardingOpensTheOnboardingPage() throws Exception {
        // aisOnboarding starts OnboardingActivity. Its intent is then used to build that activity,
        // whose first content child is a WebView loading the onboarding URL.
        assertEquals(0, send("{\"id\":1,\"key\":\"aisOnboarding\",\"payload\":null}").get(1).get("status").getAsInt());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) onboarding.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://onboarding.example/99f72348", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void amazonCommandsAnswerTheStoreAsTheModels() throws Exception {
        // The same three commands are sent first with no signed-in or paying user, then again with
        // both set.
        String[] amazon = {"{\"id\":1,\"key\":\"amazonSignin\"}",
            "{\"id\":2,\"key\":\"amazonSubscribe\",\"payload\":{\"sku\":\"premium\"}}",
            "{\"id\":3,\"key\":\"amazonGetPurchases\"}"};
        // Without a user, sign-in gives result status 1, subscribe gives the error FAILED, and the
        // purchases list is empty.
        Map<Integer, JsonObject> unpaid = send(amazon);
        assertEquals(1, unpaid.get(1).getAsJsonObject("result").get("status").getAsInt());
        assertEquals("FAILED", unpaid.get(2).getAsJsonObject("result").get("error").getAsString());
        assertEquals(0, unpaid.get(3).getAsJsonObject("result").getAsJsonArray("receipts").size());

        // These setters change static state of the store classes, so the finally block clears it
        // for the other tests.
        AuthorizationManager.setSignedInUser(new User("amzn1.account.A1", "Ann", "ann@example.com", "75001"));
        PurchasingService.setPayingUser(new UserData("amzn1.account.A1", "FR"));
        try {
            Map<Integer, JsonObject> paid = send(amazon[0], amazon[1]);
            JsonObject user = paid.get(1).getAsJsonObject("result").getAsJsonObject("userInfo");
            assertEquals("amzn1.account.A1", user.get("userId").getAsString());
            assertEquals("75001", user.get("postalCode").getAsString());
            JsonObject subscribe = paid.get(2).getAsJsonObject("result");
            assertEquals(0, subscribe.get("status").getAsInt());
            assertEquals("premium", subscribe.getAsJsonObject("receipt").get("sku").getAsString());
            assertEquals("SUBSCRIPTION", subscribe.getAsJsonObject("receipt").get("itemType").getAsString());
            assertEquals("FR", subscribe.getAsJsonObject("userData").get("marketplace").getAsString());
            JsonObject purchases = send(amazon[2]).get(3).getAsJsonObject("result");
            // The receipt returned by subscribing is the one amazonGetPurchases lists, and the
            // paying user's id comes back as creditCardId.
            assertEquals(subscribe.get("receipt"), purchases.getAsJsonArray("receipts").get(0));
            assertEquals("amzn1.account.A1", purchases.getAsJsonObject("userData").get("creditCardId").getAsString());
        } finally {
            AuthorizationManager.setSignedInUser(null);
            PurchasingService.setPayingUser(null);
        }
    }
}
