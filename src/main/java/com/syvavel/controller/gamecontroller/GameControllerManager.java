package com.syvavel.controller.gamecontroller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.syvavel.controller.gamecontroller.sender.Sender;
import com.syvavel.utils.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Sends the player's input to the game server, on the input port of the stream's host, one JSON
 * object per line.
 *
 * launchStream opens the control connection: {"type":"control","controllers":N}, then
 * {"type":"pause"}, {"type":"resume"} and, when the user leaves, {"type":"exit"}. Each event
 * source (a device, a remote address) gets its own input connection, opened at its first
 * command: {"type":"input","source":S}, then its commands with their "player".
 *
 * Input commands (sendInputCommand's data; the LAN input server, the virtual pad and
 * InstrumentationUtils share this format):
 *   {"type":"key","code":<android KeyEvent keycode>,"down":true|false}
 *   {"type":"axis","stick":"left"|"right","x":-1..1,"y":-1..1}
 *   {"type":"touch","index":int,"x":video px,"y":video px,"size":float,"down":true|false}
 * An optional "player":int on any of them picks the player (the virtual pad sets it). Otherwise
 * the source picks it: createEventIdentifier(source) gives the same player for the same source,
 * and createEventIdentifier() (remote input) lets the remoteIp pick it. A new source takes the
 * lowest player from 1 to the controller count that no other source holds; past the count it
 * plays as player 1. onVGExit frees a remote address's player.
 */
public class GameControllerManager {
    private static final String TAG = "GameControllerManager";
    public static final int DEFAULT_INPUT_PORT = 7000;

    private static GameControllerManager sInstance;

    private Consumer<String> mDebug;
    private int mControllerCount;
    private MethodInterface mMethods;
    private Context mContext;
    private int mInputPort = DEFAULT_INPUT_PORT;
    private String mHost;
    private Sender mControl;
    private boolean mPaused;
    // Player and input connection of each event source.
    private final Map<String, Integer> mPlayers = new HashMap<>();
    private final Map<String, Sender> mSenders = new HashMap<>();
    // videoWidth, videoHeight, displayWidth, displayHeight, viewWidth, viewHeight, offsetX, offsetY
    private int[] mRescale;

    /**
     * What the manager asks of the player screen.
     */
    public interface MethodInterface {
        boolean checkIsAmazonFireTv();
        void dismissVirtualController();
        void hideVirtualController();
        void onNewGamepadConnected(InputDevice gamepad);
        void showVirtualController();
    }

    /**
     * Where an input comes from; a null source is remote input.
     */
    public static class EventIdentifier {
        public final String source;

        EventIdentifier(String source) {
            this.source = source;
        }
    }

    public static EventIdentifier createEventIdentifier(String source) {
        return new EventIdentifier(source);
    }

    public static EventIdentifier createEventIdentifier() {
        return new EventIdentifier(null);
    }

    /**
     * The one manager; a call after release creates a new one.
     *
     * @param debug gets a line for each command sent, or null
     */
    public static synchronized GameControllerManager getInstance(Consumer<String> debug, int controllerCount, MethodInterface methods) {
        if (sInstance == null) {
            sInstance = new GameControllerManager();
        }
        sInstance.mDebug = debug;
        sInstance.mControllerCount = controllerCount;
        sInstance.mMethods = methods;
        return sInstance;
    }

    // Gamepads connected from now on hide the virtual pad and are reported to the screen.
    private final InputManager.InputDeviceListener mDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (isGamepad(device) && mMethods != null) {
                mMethods.onNewGamepadConnected(device);
                mMethods.hideVirtualController();
            }
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            for (int id : InputDevice.getDeviceIds()) {
                if (isGamepad(InputDevice.getDevice(id))) return;
            }
            if (mMethods != null) mMethods.showVirtualController();
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
        }
    };

    private boolean isGamepad(InputDevice device) {
        if (device == null || (device.getSources() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
            return false;
        }
        // The Fire TV remote says it is a gamepad; only a device with sticks counts there.
        return mMethods == null || !mMethods.checkIsAmazonFireTv()
                || (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    public void setContext(Context context) {
        mContext = context;
        context.getSystemService(InputManager.class).registerInputDeviceListener(mDeviceListener, null);
    }

    public void setInputPort(int inputPort) {
        mInputPort = inputPort;
    }

    /**
     * Opens the control connection to the stream's host on the input port.
     *
     * @throws NullPointerException for a null URL, UnknownHostException for an unknown host
     */
    public void launchStream(String rtsp) throws IOException {
        String host = URI.create(rtsp).getHost();
        if (host == null) {
            throw new UnknownHostException(rtsp);
        }
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, mInputPort), Sender.CONNECT_TIMEOUT);
        mHost = host;
        mControl = new Sender(socket);
        sendControl("control", "controllers", mControllerCount);
    }

    private void sendControl(String type, String key, int value) {
        if (mControl == null) return;
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        if (key != null) message.addProperty(key, value);
        mControl.send(message.toString());
    }

    /**
     * Sends one input command (see the class comment) for its player; dropped while paused or
     * before launchStream.
     */
    public synchronized void sendInputCommand(EventIdentifier id, String data, String remoteIp) {
        if (mPaused || mHost == null) return;
        JsonObject command;
        try {
            command = JsonParser.parseString(data).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            Logger.INSTANCE.e(TAG, "Not an input command: " + data);
            return;
        }
        String source = id.source != null ? id.source : "remote:" + remoteIp;
        Integer player = command.has("player") ? Integer.valueOf(command.get("player").getAsInt()) : mPlayers.get(source);
        if (player == null) {
            player = freePlayer();
        }
        mPlayers.put(source, player);
        command.addProperty("player", player);

        Sender sender = mSenders.get(source);
        if (sender == null) {
            sender = new Sender(mHost, mInputPort);
            JsonObject hello = new JsonObject();
            hello.addProperty("type", "input");
            hello.addProperty("source", source);
            sender.send(hello.toString());
            mSenders.put(source, sender);
        }
        sender.send(command.toString());
        if (mDebug != null) mDebug.accept(source + " -> " + command);
    }

    private int freePlayer() {
        for (int player = 1; player <= mControllerCount; player++) {
            if (!mPlayers.containsValue(player)) return player;
        }
        return 1;
    }

    /**
     * Maps a point of the renderer view to the video's pixels.
     */
    public synchronized float[] toVideoPoint(float x, float y) {
        if (mRescale == null || mRescale[2] == 0 || mRescale[3] == 0) {
            return new float[] {x, y};
        }
        return new float[] {(x - mRescale[6]) * mRescale[0] / mRescale[2], (y - mRescale[7]) * mRescale[1] / mRescale[3]};
    }

    public synchronized void setMotionRescale(int videoWidth, int videoHeight, int displayWidth, int displayHeight,
                                              int viewWidth, int viewHeight, int offsetX, int offsetY) {
        mRescale = new int[] {videoWidth, videoHeight, displayWidth, displayHeight, viewWidth, viewHeight, offsetX, offsetY};
    }

    public synchronized int getNumberPlayerActive() {
        return new HashSet<>(mPlayers.values()).size();
    }

    public synchronized int getNumberSocketActive() {
        return mSenders.size();
    }

    public synchronized void pause() {
        if (mPaused) return;
        mPaused = true;
        sendControl("pause", null, 0);
    }

    public synchronized void resume() {
        if (!mPaused) return;
        mPaused = false;
        sendControl("resume", null, 0);
    }

    // A remote client has left: its player is free again.
    public synchronized void onVGExit(String remoteIp) {
        String source = "remote:" + remoteIp;
        mPlayers.remove(source);
        Sender sender = mSenders.remove(source);
        if (sender != null) sender.close();
    }

    // The user leaves the game: the server is told before the connections close.
    public synchronized void userExit() {
        sendControl("exit", null, 0);
        if (mMethods != null) mMethods.dismissVirtualController();
    }

    /**
     * Closes every connection; the next getInstance makes a new manager.
     */
    public synchronized void release() {
        Logger.INSTANCE.i(TAG, "release " + mSenders.size() + " input connections");
        for (Sender sender : mSenders.values()) {
            sender.close();
        }
        mSenders.clear();
        mPlayers.clear();
        if (mControl != null) mControl.close();
        mControl = null;
        if (mContext != null) {
            mContext.getSystemService(InputManager.class).unregisterInputDeviceListener(mDeviceListener);
        }
        synchronized (GameControllerManager.class) {
            if (sInstance == this) sInstance = null;
        }
    }
}
