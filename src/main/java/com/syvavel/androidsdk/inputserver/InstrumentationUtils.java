package com.syvavel.androidsdk.inputserver;

import android.app.Instrumentation;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Replays a remote input command (see GameControllerManager) as this device's own key events, for
 * the screens that take them while a fragment shows. Runs off the main thread, which
 * Instrumentation's sync calls wait for.
 */
public class InstrumentationUtils {
    private static final int[] DPAD = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN};

    /**
     * A key is sent as it is; a stick set to act as the D-pad presses the D-pad's key of each
     * direction it is pushed past half way, and releases it when back.
     *
     * @param lastLeftAxisState  left, right, up and down pressed by the left stick, kept between calls
     * @param lastRightAxisState the same for the right stick
     */
    public static void handleCommand(Instrumentation instrumentation, String data, boolean[] lastLeftAxisState,
                                     boolean[] lastRightAxisState, boolean leftAxisAsDpad, boolean rightAxisAsDpad) {
        JsonObject command = JsonParser.parseString(data).getAsJsonObject();
        String type = command.get("type").getAsString();
        if ("key".equals(type)) {
            int action = command.get("down").getAsBoolean() ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            instrumentation.sendKeySync(new KeyEvent(action, command.get("code").getAsInt()));
        } else if ("axis".equals(type)) {
            boolean left = "left".equals(command.get("stick").getAsString());
            if (left ? !leftAxisAsDpad : !rightAxisAsDpad) return;
            boolean[] state = left ? lastLeftAxisState : lastRightAxisState;
            float x = command.get("x").getAsFloat();
            float y = command.get("y").getAsFloat();
            boolean[] pressed = {x < -0.5f, x > 0.5f, y < -0.5f, y > 0.5f};
            for (int i = 0; i < DPAD.length; i++) {
                if (pressed[i] != state[i]) {
                    state[i] = pressed[i];
                    instrumentation.sendKeySync(new KeyEvent(pressed[i] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, DPAD[i]));
                }
            }
        }
    }
}
