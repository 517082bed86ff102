package com.syvavel.player.playerDependencies.keyManager;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.syvavel.controller.gamecontroller.GameControllerManager;
import com.syvavel.controller.gamecontroller.GameControllerManager.EventIdentifier;
import com.syvavel.player.playerDependencies.PlayerFragments;

/**
 * Routes the player screen's keys and motion to the game controller manager, as the input
 * commands it documents; each device is its own event source, so several gamepads are several
 * players.
 *
 * The back key is the screen's: a long press opens the menu, a short one shows how to open it.
 * While a fragment shows, the screen keeps the events for itself (back closes the fragment), as
 * it does system keys such as the volume.
 *
 * @param <T> the screen's own type
 */
public class PlayerKeyManager<T> {
    private final PlayerKeyManagerInt<T> mPlayer;
    // Set while the back key that opened the menu is still held.
    private boolean mMenuOpenedByBack = false;
    // Last stick and hat values of each gamepad: x, y, z, rz, hat x, hat y.
    private final SparseArray<float[]> mAxes = new SparseArray<>();

    public PlayerKeyManager(PlayerKeyManagerInt<T> player) {
        mPlayer = player;
    }

    private static EventIdentifier deviceIdentifier(int deviceId) {
        return GameControllerManager.createEventIdentifier("device " + deviceId);
    }

    private static String key(int code, boolean down) {
        return "{\"type\":\"key\",\"code\":" + code + ",\"down\":" + down + "}";
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return backKey(event, down);
        }
        GameControllerManager manager = mPlayer.getGameControllerManager();
        if (manager == null || event.isSystem() || mPlayer.checkFragmentAreVisible()) {
            return mPlayer.superDispatchKeyEvent(event);
        }
        // A held key is one press for the game.
        if (event.getRepeatCount() == 0 && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
            manager.sendInputCommand(deviceIdentifier(event.getDeviceId()), key(event.getKeyCode(), down), null);
        }
        return true;
    }

    private boolean backKey(KeyEvent event, boolean down) {
        if (mPlayer.checkFragmentAreVisible()) {
            // The release of the long press that opened the menu leaves it open.
            if (!down && !mMenuOpenedByBack) {
                mPlayer.onBackPressed();
            }
            if (!down) mMenuOpenedByBack = false;
            return true;
        }
        if (down && event.getRepeatCount() > 0 && !mMenuOpenedByBack) {
            mMenuOpenedByBack = true;
            mPlayer.dialogLeaveGame(event);
        } else if (!down && !mMenuOpenedByBack) {
            PlayerFragments fragments = mPlayer.getPlayerFragments();
            if (fragments != null) fragments.showDialogPressLongToOpenMenu(mPlayer.getPlayerInt());
        } else if (!down) {
            mMenuOpenedByBack = false;
        }
        return true;
    }

    /**
     * @param id the source of pointer motion (a mouse); each gamepad is its own source
     */
    public boolean dispatchGenericMotionEvent(EventIdentifier id, MotionEvent event) {
        GameControllerManager manager = mPlayer.getGameControllerManager();
        if (manager == null || mPlayer.checkFragmentAreVisible()) {
            return mPlayer.superDispatchGenericMotionEvent(event);
        }
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE) {
            EventIdentifier device = deviceIdentifier(event.getDeviceId());
            float[] last = mAxes.get(event.getDeviceId(), new float[6]);
            float[] now = {event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
                    event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
                    event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y)};
            mAxes.put(event.getDeviceId(), now);
            if (now[0] != last[0] || now[1] != last[1]) {
                manager.sendInputCommand(device, axis("left", now[0], now[1]), null);
            }
            if (now[2] != last[2] || now[3] != last[3]) {
                manager.sendInputCommand(device, axis("right", now[2], now[3]), null);
            }
            // The hat is the D-pad of most gamepads.
            hat(manager, device, last[4], now[4], KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
            hat(manager, device, last[5], now[5], KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN);
            return true;
        }
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            // The pointer is a touch of the video: pressed while a button is.
            float[] point = manager.toVideoPoint(event.getX(), event.getY());
            manager.sendInputCommand(id, "{\"type\":\"touch\",\"index\":0,\"x\":" + point[0] + ",\"y\":" + point[1]
                    + ",\"size\":" + event.getSize() + ",\"down\":" + (event.getButtonState() != 0) + "}", null);
            return true;
        }
        return mPlayer.superDispatchGenericMotionEvent(event);
    }

    private static String axis(String stick, float x, float y) {
        return "{\"type\":\"axis\",\"stick\":\"" + stick + "\",\"x\":" + x + ",\"y\":" + y + "}";
    }

    private static void hat(GameControllerManager manager, EventIdentifier device, float last, float now, int negative, int positive) {
        if (Math.round(last) == Math.round(now)) return;
        if (Math.round(last) != 0) {
            manager.sendInputCommand(device, key(last < 0 ? negative : positive, false), null);
        }
        if (Math.round(now) != 0) {
            manager.sendInputCommand(device, key(now < 0 ? negative : positive, true), null);
        }
    }
}
