package com.syvavel.app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvavel.player.GamePlayActivity;
import com.syvavel.player.R;
import com.syvavel.services.UserInactiveService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gameserver.GameServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The device's part for the native player under Robolectric, which starts no activity or service
 * by itself and draws no view: it launches the player the app starts and gives its renderer a
 * surface, runs the services the app starts, binds the inactivity service, and lets the main
 * thread run while the decoder and the servers work on their own threads. It also plays the
 * user and the LAN for ReactHost's player lines (see play), and starts the game-server stand-in
 * and the API and metrics stand-in (a local server answering 200 to every request).
 */
public class PlayerHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Intent extras = new Intent();
    public ActivityController<GamePlayActivity> player;
    private GameServer gameServer;
    private MockWebServer api;
    private int requestCode;
    private List<String> menuShown;
    private int toasts;

    public PlayerHost() {
        // GamePlayActivity binds the inactivity service in onCreate.
        ServiceController<UserInactiveService> inactive = Robolectric.buildService(UserInactiveService.class).create();
        services.put(UserInactiveService.class.getName(), inactive);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UserInactiveService.class),
                new ComponentName(app, UserInactiveService.class), inactive.get().onBind(null));
    }

    /** The API and metrics stand-in on 127.0.0.1: every request is printed with its body. */
    public static MockWebServer api() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("  api <- " + request.getRequestLine() + " " + request.getBody().snapshot().utf8());
                return new MockResponse();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** Puts the stand-ins' addresses for ${api}, ${rtsp} and ${inputPort}, starting them at first use. */
    public String substitute(String line) throws IOException {
        if (!line.contains("${")) {
            return line;
        } else if (gameServer == null) {
            gameServer = new GameServer(0, 1280, 720, 30, 2000, received -> System.out.println("  game server: " + received));
            api = api();
        }
        return line.replace("${api}", "http://127.0.0.1:" + api.getPort())
                .replace("${rtsp}", gameServer.getRtspUrl())
                .replace("${inputPort}", String.valueOf(gameServer.getInputPort()));
    }

    /** Launches the player that the app started, and gives its renderer a surface. */
    public GamePlayActivity launch(Intent intent) {
        intent.putExtras(extras);
        player = Robolectric.buildActivity(GamePlayActivity.class, intent).setup();
        GamePlayActivity activity = player.get();
        TextureView renderer = activity.findViewById(R.id.gamerenderer);
        SurfaceTexture surface = new SurfaceTexture(0);
        renderer.setSurfaceTexture(surface);
        activity.onSurfaceTextureAvailable(surface, 1280, 720);
        return activity;
    }

    /** The app started an activity for a result: a native player is launched and becomes the current activity. */
    public boolean started(ShadowActivity.IntentForResult started, ReactContext context) {
        if (!started.intent.getComponent().getClassName().equals(GamePlayActivity.class.getName())) {
            return false;
        }
        requestCode = started.requestCode;
        context.onHostResume(launch(started.intent));
        return true;
    }

    /**
     * Runs the services asked for and prints what the player shows (the menu, hints); once it has
     * finished, it is destroyed and its result goes back to the app's activity.
     */
    public void report(ReactContext context, Activity reactActivity) {
        runServices();
        if (player == null) {
            return;
        }
        GamePlayActivity activity = player.get();
        Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("frgLeaveGame");
        List<String> shown = menu != null && menu.isVisible() ? ReactHost.texts(menu.requireView(), new ArrayList<>()) : null;
        if (!Objects.equals(shown, menuShown)) {
            System.out.println(shown == null ? "  player closes the menu" : "  player shows the menu: " + shown);
            menuShown = shown;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  player shows: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("  player finished: result " + shadowOf(activity).getResultCode() + ", " + result.getExtras());
            player.pause().stop().destroy();
            player = null;
            menuShown = null;
            runServices();
            context.onHostResume(reactActivity);
            context.onActivityResult(reactActivity, requestCode, shadowOf(activity).getResultCode(), result);
        }
    }

    /** Runs the main thread for ms of real time, starting and stopping the services asked for. */
    public void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the main thread until done, or for at most ms of real time; answers done. */
    public boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Lets the device's clock run on by d: the main thread's delayed tasks come due. */
    public void passTime(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        runServices();
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the app's own services run here.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (!name.startsWith("com.syvavel.")) {
                continue;
            } else if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // The inactivity service is bound by the player and lives on.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (services.containsKey(name) && !name.equals(UserInactiveService.class.getName())) {
                services.remove(name).destroy();
            }
        }
    }

    /** A key of a device: a gamepad's for the BUTTON_ keys, else a keyboard's. */
    public static KeyEvent key(int action, int code, int deviceId, int repeat) {
        long now = SystemClock.uptimeMillis();
        int source = KeyEvent.isGamepadButton(code) ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
        return new KeyEvent(now, now, action, code, repeat, 0, deviceId, 0, 0, source);
    }

    /** A gamepad's left stick (x, y) and D-pad hat (hatX) at once. */
    public static MotionEvent stick(int deviceId, float x, float y, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /** A mouse over the screen at (x, y): moved with its button pressed, or hovering. */
    public static MotionEvent mouse(float x, float y, boolean button) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, button ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords}, 0,
                button ? MotionEvent.BUTTON_PRIMARY : 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /** The key events of a key line: pressed and released ("hold": true, held until it repeats) on a device (1 unless "device" says). */
    public static List<KeyEvent> press(JsonObject line) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + line.get("key").getAsString());
        int device = line.has("device") ? line.get("device").getAsInt() : 1;
        System.out.println("user presses " + line.get("key").getAsString() + " on device " + device);
        List<KeyEvent> events = new ArrayList<>(List.of(key(KeyEvent.ACTION_DOWN, code, device, 0)));
        if (line.has("hold")) {
            events.add(key(KeyEvent.ACTION_DOWN, code, device, 1));
        }
        events.add(key(KeyEvent.ACTION_UP, code, device, 0));
        return events;
    }

    /** Presses a key line's key on a window showing page: prints whether each event was consumed, then what the page received. */
    public static void press(JsonObject line, Predicate<KeyEvent> window, PageWebView page) {
        for (KeyEvent event : press(line)) {
            int scripts = page.scripts.size();
            int keys = page.keys.size();
            System.out.println("  " + (event.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up") + (event.getRepeatCount() > 0 ? " (repeat)" : "")
                    + " consumed: " + window.test(event));
            page.scripts.subList(scripts, page.scripts.size()).forEach(script -> System.out.println("  page <- script " + script.replaceAll("\\s+", " ").trim()));
            page.keys.subList(keys, page.keys.size()).forEach(key -> System.out.println("  page <- key " + key));
        }
    }

    /**
     * Plays one of ReactHost's player lines; answers false for another line. They are:
     * {"wait": ms}: the game plays on for ms;
     * {"key": "BUTTON_A", "device": 2}: a device's key is pressed and released ("hold": true, held
     * until it repeats);
     * {"stick": [0.5, -1.0], "device": 3}: a gamepad's left stick moves;
     * {"background": 91}: the player goes to the background and the clock runs on 91 s;
     * {"tv": true}: the device is a TV from now on; {"fireTv": true}: a Fire TV (its system feature);
     * {"choose": "buttons"}: the user picks the item with that text in the list dialog shown;
     * {"gamepad": "plug", "device": 5}: a gamepad comes ("unplug": goes), and whether the virtual pad
     * shows is printed;
     * {"mouse": [640, 360], "button": true}: a mouse moves over the player's screen (hovering
     * without "button");
     * {"playerExtras": {"FEATURE_INPUT_SERVER": true}}: extras the next player is launched with too;
     * {"lan": ["{...}", ...]}: a phone on this machine joins the input server, sends the commands
     * and leaves;
     * {"screen": "w780dp-h360dp-land-xhdpi"}: the device's screen (Robolectric's qualifiers) for the
     * players launched from now on;
     * {"touch": [300, 540]}: the user touches the player's screen at that pixel and lifts the finger;
     * {"screenshot": "target/virtual-pad.png"}: the player's screen is saved as a PNG (its views are
     * drawn only when the run has -Drobolectric.graphicsMode=NATIVE).
     */
    public boolean play(JsonObject line) throws Exception {
        GamePlayActivity activity = player == null ? null : player.get();
        if (line.has("wait")) {
            settle(line.get("wait").getAsLong());
        } else if (line.has("key")) {
            for (KeyEvent event : press(line)) {
                activity.dispatchKeyEvent(event);
                if (event.getRepeatCount() > 0) {
                    settle(200);
                }
            }
        } else if (line.has("stick")) {
            float x = line.getAsJsonArray("stick").get(0).getAsFloat();
            float y = line.getAsJsonArray("stick").get(1).getAsFloat();
            System.out.println("user moves the stick of device " + line.get("device").getAsInt() + " to " + x + ", " + y);
            activity.dispatchGenericMotionEvent(stick(line.get("device").getAsInt(), x, y, 0));
        } else if (line.has("background")) {
            System.out.println("player goes to the background for " + line.get("background").getAsInt() + " s");
            player.pause();
            settle(200);
            passTime(Duration.ofSeconds(line.get("background").getAsInt()));
        } else if (line.has("tv")) {
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        } else if (line.has("fireTv")) {
            shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        } else if (line.has("choose")) {
            ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).toString().equals(line.get("choose").getAsString())) {
                    System.out.println("user chooses " + list.getItemAtPosition(i));
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        } else if (line.has("gamepad")) {
            int device = line.get("device").getAsInt();
            boolean plug = line.get("gamepad").getAsString().equals("plug");
            System.out.println("user " + (plug ? "plugs in" : "unplugs") + " gamepad " + device);
            InputManager input = app.getSystemService(InputManager.class);
            if (plug) {
                shadowOf(input).addInputDevice(new InputDevice.Builder().setId(device).setName("Gamepad " + device)
                        .setVendorId(0x045e).setProductId(0x0b13).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
            } else {
                shadowOf(input).removeInputDevice(device);
            }
            // Android tells the input device listeners on their threads: MSG_DEVICE_ADDED (1) or MSG_DEVICE_REMOVED (2).
            ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                    ClassParameter.from(int.class, plug ? 1 : 2), ClassParameter.from(int.class, device));
            settle(300);
            System.out.println("  virtual pad shown: " + (((ViewGroup) activity.findViewById(R.id.frg_pad)).getChildCount() > 0));
        } else if (line.has("mouse")) {
            float x = line.getAsJsonArray("mouse").get(0).getAsFloat();
            float y = line.getAsJsonArray("mouse").get(1).getAsFloat();
            boolean button = line.has("button") && line.get("button").getAsBoolean();
            System.out.println("user moves the mouse to " + x + ", " + y + (button ? " with its button pressed" : ""));
            activity.dispatchGenericMotionEvent(mouse(x, y, button));
        } else if (line.has("playerExtras")) {
            for (Map.Entry<String, JsonElement> extra : line.getAsJsonObject("playerExtras").entrySet()) {
                extras.putExtra(extra.getKey(), extra.getValue().getAsBoolean());
            }
        } else if (line.has("lan")) {
            waitFor(() -> app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("PORT", 0) > 0, 5000);
            int port = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("PORT", 0);
            try (Socket phone = new Socket("127.0.0.1", port)) {
                System.out.println("phone joins the input server on port " + port);
                Writer out = new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8);
                for (JsonElement command : line.getAsJsonArray("lan")) {
                    System.out.println("phone sends " + command.getAsString());
                    out.write(command.getAsString() + "\n");
                    out.flush();
                    settle(300);
                }
            }
            settle(300);
        } else if (line.has("screen")) {
            RuntimeEnvironment.setQualifiers(line.get("screen").getAsString());
        } else if (line.has("touch")) {
            float x = line.getAsJsonArray("touch").get(0).getAsFloat();
            float y = line.getAsJsonArray("touch").get(1).getAsFloat();
            System.out.println("user touches the screen at " + x + ", " + y);
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            settle(100);
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        } else if (line.has("screenshot")) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            // The renderer leaves its area clear: the stand-in decoder draws no frame, so the
            // stream shows black.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);
            try (OutputStream out = new FileOutputStream(line.get("screenshot").getAsString())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("player's screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") saved in " + line.get("screenshot").getAsString());
        } else {
            return false;
        }
        return true;
    }

    /** Stops the stand-ins. */
    public void close() throws IOException {
        if (gameServer != null) {
            gameServer.close();
            api.shutdown();
        }
    }
}
