package com.syvavel.app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.reactnativecommunity.webview.RNCWebViewManager;
import com.sky.cherry.appsupport.Coordinates;
import com.sky.cherry.appsupport.ICherryAppSupport;
import com.sky.cherry.appsupport.ICherryAppSupportViewListener;
import com.syvavel.app.packages.AppPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The React Native host under Robolectric (README): creates the ReactApplicationContext with a
 * current activity, loads AppPackage's modules and view managers, then runs each line of the file
 * -Dcalls=FILE, printing every callback, promise result, JavaScript event and activity result.
 * As in React Native, @ReactMethods run on the native modules thread and views on the main one.
 * A line is one of:
 * {"module": "UtilityModule", "method": "showDialog", "args": [{"title": "Hi"}]}: JavaScript calls
 * the method; its Callback and Promise parameters are not in args, the host passes its own;
 * {"view": "SyvavelRNCWebView", "url": "https://...", "injectedJavaScript": "..."}: JavaScript
 * renders the view manager's view in the activity, and the page loads;
 * {"press": "btn_positive"}: the user presses the view with that id (in the last dialog shown, else
 * in the activity);
 * {"sky": "PIP"}: the app-support device service reports a view change;
 * {"activityResult": {"requestCode": 668, "resultCode": -1, "extras": {"k": "v"}}}: an activity
 * started for a result returns it to the host, which hands it to the modules' listeners;
 * {"playerPage": {"type": "__native_from_js", "id": 1, "key": "createOffer", "payload": {...}}}: the
 * page of the activity a module started for a result posts the message on window.android
 * (PlayerPage). Such an activity is started as Android starts it; when it finishes, its result goes
 * back to the modules' listeners as React Native delivers it;
 * the player's lines of PlayerHost.play (keys, sticks, waiting, the background, a TV, a phone on
 * the LAN). Keys and sticks reach the native player, else the player started for a result, else
 * the web view rendered last; the page's scripts are printed. A native player (GamePlayActivity)
 * the modules start is launched and played by PlayerHost instead, and its result goes back when it finishes; ${rtsp}, ${inputPort} and ${api} in a line are the addresses of the
 * game-server and API stand-ins, started at their first use.
 */
@RunWith(PlayerTestRunner.class)
@Config(shadows = {PageWebView.class, PlayerPage.Feature.class, PlayerPage.Listener.class, DeviceInput.class})
public class ReactHost {
    private final Gson gson = new Gson();
    private final List<ICherryAppSupportViewListener> viewListeners = new ArrayList<>();
    private final Map<PageWebView, Integer> pages = new LinkedHashMap<>();
    private Handler nativeModulesThread;
    private AppCompatActivity activity;
    private ReactApplicationContext context;
    private List<NativeModule> modules;
    private List<ViewManager> viewManagers;
    private Dialog shownDialog;
    private int nextTag = 1;
    private WebView lastWebView;
    private PlayerHost playerHost;
    private ActivityController<? extends Activity> player;
    private int playerRequestCode;
    private PlayerPage playerPage;
    private int playerPrinted;

    @Test
    public void start() throws Exception {
        HandlerThread thread = new HandlerThread("mqt_native_modules");
        thread.start();
        nativeModulesThread = new Handler(thread.getLooper());
        Application app = RuntimeEnvironment.getApplication();
        // The device's app-support service, bound by SkyModule.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName("com.sky.cherry.appsupport", "com.sky.cherry.appsupport.AppSupportService"),
            new ICherryAppSupport.Stub() {
                @Override
                public void registerDeviceViewListener(ICherryAppSupportViewListener listener) {
                    System.out.println("app-support service: view listener registered");
                    viewListeners.add(listener);
                }
            });

        playerHost = new PlayerHost();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        context.initializeWithInstance((proxy, method, args) -> {
            System.out.println("  JS <- " + method.getName() + json(args));
            return null;
        });
        AppPackage appPackage = new AppPackage();
        modules = appPackage.createNativeModules(context);
        viewManagers = appPackage.createViewManagers(context);
        System.out.println("modules: " + modules.stream().map(NativeModule::getName).collect(Collectors.toList()));
        System.out.println("view managers: " + viewManagers.stream().map(ViewManager::getName).collect(Collectors.toList()));
        settle();

        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Path.of(calls))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            JsonObject call = JsonParser.parseString(playerHost.substitute(line)).getAsJsonObject();
            if (call.has("module")) {
                callMethod(call.get("module").getAsString(), call.get("method").getAsString(),
                    call.has("args") ? call.getAsJsonArray("args") : new JsonArray());
            } else if (call.has("view")) {
                renderView(call);
            } else if (call.has("press")) {
                press(call.get("press").getAsString());
            } else if (call.has("sky")) {
                viewChanged(call.get("sky").getAsString());
            } else if (call.has("activityResult")) {
                deliverResult(call.getAsJsonObject("activityResult"));
            } else if (call.has("playerPage")) {
                postToPlayer(call.getAsJsonObject("playerPage"));
            } else if ((call.has("key") || call.has("stick")) && playerHost.player == null) {
                userInput(call);
            } else if (!playerHost.play(call)) {
                System.out.println("unknown line: " + line);
            }
            settle();
        }
        playerHost.close();
        thread.quitSafely();
    }

    /** JavaScript calls module.method(args) on the native modules thread. */
    private void callMethod(String moduleName, String methodName, JsonArray jsArgs) throws Exception {
        System.out.println("JS -> " + moduleName + "." + methodName + jsArgs);
        NativeModule module = modules.stream().filter(m -> m.getName().equals(moduleName)).findFirst().orElse(null);
        Method method = null;
        for (Method candidate : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("  no such module method");
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        Iterator<JsonElement> next = jsArgs.iterator();
        int callbacks = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                String name = moduleName + "." + methodName + " callback " + ++callbacks;
                args[i] = (Callback) values -> System.out.println("  " + name + " invoked " + json(values));
            } else if (types[i] == Promise.class) {
                args[i] = promise(moduleName + "." + methodName);
            } else {
                args[i] = fromJs(next.hasNext() ? next.next() : null, types[i]);
            }
        }
        Method invoked = method;
        onNativeModulesThread(() -> {
            try {
                invoked.invoke(module, args);
            } catch (ReflectiveOperationException e) {
                System.out.println("  threw " + e.getCause());
            }
        });
    }

    private Object fromJs(JsonElement value, Class<?> type) {
        if (value == null || value.isJsonNull()) {
            return null;
        } else if (type == ReadableMap.class) {
            return Arguments.makeNativeMap(gson.fromJson(value, Map.class));
        }
        return gson.fromJson(value, type);
    }

    private Promise promise(String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("  " + name + " resolved " + json(value));
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("  " + name + " rejected " + code + ": " + message);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                System.out.println("  " + name + " rejected " + code + ": " + throwable);
            }
        };
    }

    /** JavaScript renders the component of a view manager in the activity; its page loads. */
    private void renderView(JsonObject view) {
        String name = view.get("view").getAsString();
        ViewManager manager = viewManagers.stream().filter(m -> m.getName().equals(name)).findFirst().get();
        ThemedReactContext themed = new ThemedReactContext(context, activity, "App", 1);
        View created = manager.createView(nextTag++, themed);
        System.out.println("JS renders " + name + " #" + created.getId() + ": " + created.getClass().getSimpleName());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(created);
        if (created instanceof WebView) {
            WebView webView = (WebView) created;
            lastWebView = webView;
            if (view.has("injectedJavaScript")) {
                ((RNCWebViewManager) manager).setInjectedJavaScript(webView, view.get("injectedJavaScript").getAsString());
            }
            System.out.println("  user agent: " + webView.getSettings().getUserAgentString());
            if (view.has("url")) {
                String url = view.get("url").getAsString();
                webView.loadUrl(url);
                PageWebView page = Shadow.extract(webView);
                pages.put(page, 0);
                page.loadPage(url);
            }
        }
    }

    /** A key or stick line reaches the player started for a result, else the web view rendered last. */
    private void userInput(JsonObject line) {
        Activity front = player != null ? player.get() : null;
        if (line.has("key")) {
            PlayerHost.press(line, front != null ? front::dispatchKeyEvent : lastWebView::dispatchKeyEvent,
                Shadow.extract(front != null ? webView(front.getWindow().getDecorView()) : lastWebView));
            return;
        }
        System.out.println("user moves the stick of device " + line.get("device").getAsInt() + " to " + line.get("stick"));
        MotionEvent stick = PlayerHost.stick(line.get("device").getAsInt(), line.getAsJsonArray("stick").get(0).getAsFloat(),
            line.getAsJsonArray("stick").get(1).getAsFloat(), 0);
        System.out.println("  consumed: " + (front != null ? front.dispatchGenericMotionEvent(stick) : lastWebView.dispatchGenericMotionEvent(stick)));
    }

    /** The user presses a view, on the thread of its window. */
    private void press(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : context.getCurrentActivity().findViewById(id);
        System.out.println("user presses " + idName);
        if (view == null) {
            System.out.println("  not shown");
        } else if (view.getHandler() != null) {
            view.getHandler().post(view::performClick);
        } else {
            view.performClick();
        }
    }

    /** The app-support service reports a view change, on a binder thread. */
    private void viewChanged(String viewType) throws InterruptedException {
        System.out.println("app-support service: view changes to " + viewType);
        Thread binder = new Thread(() -> {
            for (ICherryAppSupportViewListener listener : viewListeners) {
                try {
                    listener.onViewChanged(activity.getPackageName(), new Coordinates(viewType));
                } catch (Exception e) {
                    System.out.println("  listener threw " + e);
                }
            }
        });
        binder.start();
        binder.join();
    }

    private void deliverResult(JsonObject result) {
        int requestCode = result.get("requestCode").getAsInt();
        int resultCode = result.get("resultCode").getAsInt();
        Intent data = new Intent();
        if (result.has("extras")) {
            result.getAsJsonObject("extras").entrySet().forEach(e -> data.putExtra(e.getKey(), e.getValue().getAsString()));
        }
        System.out.println("activity result: request " + requestCode + ", result " + resultCode + ", " + data.getExtras());
        context.onActivityResult(activity, requestCode, resultCode, data);
    }

    private void onNativeModulesThread(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        nativeModulesThread.post(() -> {
            runnable.run();
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /** Lets both threads run what they were given, and prints the activities started for a result. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            onNativeModulesThread(() -> { });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != shownDialog && latest.isShowing()) {
            shownDialog = latest;
            System.out.println("  dialog shown: " + texts(latest.getWindow().getDecorView(), new ArrayList<>()));
        } else if (shownDialog != null && !shownDialog.isShowing()) {
            shownDialog = null;
            System.out.println("  dialog closed");
        }
        for (Map.Entry<PageWebView, Integer> page : pages.entrySet()) {
            List<String> toPage = page.getKey().toPage;
            for (int i = page.getValue(); i < toPage.size(); i++) {
                System.out.println("  page <- " + toPage.get(i));
            }
            page.setValue(toPage.size());
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            System.out.println("started for a result (request " + started.requestCode + "): " + started.intent);
            if (!playerHost.started(started, context)) {
                startForResult(started);
            }
        }
        playerSettled();
        playerHost.report(context, activity);
    }

    /** Android starts the activity a module started for a result; its WebView engine offers the message listener. */
    private void startForResult(ShadowActivity.IntentForResult started) {
        try {
            PlayerPage.listenerSupported(true);
            Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            player = Robolectric.buildActivity(type, started.intent).setup();
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("  not started: " + e);
            return;
        }
        playerRequestCode = started.requestCode;
        playerPrinted = 0;
        WebView webView = webView(player.get().getWindow().getDecorView());
        playerPage = webView != null ? PlayerPage.of(webView) : null;
        if (webView != null) {
            System.out.println("  player loads " + shadowOf(webView).getLastLoadedUrl());
        }
    }

    /** The player's page posts message on window.android. */
    private void postToPlayer(JsonObject message) {
        System.out.println("player page -> player: " + message);
        if (playerPage == null || !playerPage.postMessage(message.toString())) {
            System.out.println("  (no player page listens: lost)");
        }
    }

    /** Prints what the player posted to its page; once it finishes, hands its result to the modules' listeners. */
    private void playerSettled() {
        if (player == null) {
            return;
        }
        Activity finished = player.get();
        if (finished.isFinishing()) {
            player.pause().stop().destroy();
            player = null;
        }
        while (playerPage != null && playerPrinted < playerPage.toPage.size()) {
            System.out.println("  player page <- " + playerPage.toPage.get(playerPrinted++));
        }
        if (player == null) {
            Intent data = shadowOf(finished).getResultIntent();
            int resultCode = shadowOf(finished).getResultCode();
            System.out.println("player finished: request " + playerRequestCode + ", result " + resultCode + (data != null ? ", " + data.getExtras() : ""));
            context.onActivityResult(activity, playerRequestCode, resultCode, data);
        }
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown text views (buttons included) under view. */
    static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private String json(Object value) {
        return gson.toJson(toJson(value));
    }

    private JsonElement toJson(Object value) {
        if (value instanceof ReadableMap) {
            JsonObject object = new JsonObject();
            Iterator<Map.Entry<String, Object>> entries = ((ReadableMap) value).getEntryIterator();
            while (entries.hasNext()) {
                Map.Entry<String, Object> entry = entries.next();
                object.add(entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : (Object[]) value) {
                array.add(toJson(item));
            }
            return array;
        }
        return gson.toJsonTree(value);
    }
}
