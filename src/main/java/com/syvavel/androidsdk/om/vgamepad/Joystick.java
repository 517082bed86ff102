/*
 * Models an on-screen joystick tied to a Yoga layout node and a view. It forwards direction codes
 * and x/y positions, together with itself, to the shared EventHandler. It also turns hat-axis
 * values into press and release states for the four directional gamepad keys. Per axis, it
 * remembers whether a key is held, so returning to the middle produces a single release and not
 * one per reading.
 */
package com.syvavel.androidsdk.om.vgamepad;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.syvavel.androidsdk.ServerKeyCode;
import com.syvavel.androidsdk.vgamepad.EventHandler;
import com.facebook.yoga.YogaNode;

import java.util.EnumMap;

public class Joystick implements Element {

    public static final int STICK_NONE = 0;
    public static final int STICK_UP = 1;
    public static final int STICK_UP_RIGHT = 2;
    public static final int STICK_RIGHT = 3;
    public static final int STICK_DOWN_RIGHT = 4;
    public static final int STICK_DOWN = 5;
    public static final int STICK_DOWN_LEFT = 6;
    public static final int STICK_LEFT = 7;
    public static final int STICK_UP_LEFT = 8;
    public static final int STICK_CENTER = 9;

    private static final boolean FEAT_849 = true;
    /**
     * Magnitude an axis value must reach to count as a press; the X and Y checks in
     * getKeyStatesForAxis treat exactly this value differently.
     */
    private static final float CONFIG_STICK_DOWN_THRESHOLD = 0.75f;


    private boolean directional = false;
    private boolean left = true;


    private YogaNode mYogaNode;

    @Nullable
    private View mView;

    private double[] mLastXY = new double[]{0.0f, 0.0f};
    private double[] mLastZRZ = new double[]{0.0f, 0.0f};
    /**
     * Indexed directly by the MotionEvent axis constant, so the array must stay longer than
     * AXIS_HAT_Y (16 on Android); only the two hat entries are ever written.
     */
    private boolean[] mAxisIsDown = new boolean[19];

    private EventHandler mEventHandler;



    public Joystick(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void setYogaNode(YogaNode node) {
        mYogaNode = node;
    }
    public YogaNode getYogaNode() {
        return mYogaNode;
    }

    public void handleDirection(int position) {
        // Passes the direction code to the handler with this joystick as the source; no range
        // check is made here.
        mEventHandler.handleJoystickEvent(this, position);
    }

    /**
     * Analyse axis and retrieve keyCode down and keyCode up for the given value
     * @param axis The Axis to consider (AXIS_HAT_X and AXIS_HAT_Y are used into this context)
     * @param value The AXIS value (between -1 and 1)
     * @return A map of keyCode/boolean values. True means key pressed down and false means key put up
     */
    public EnumMap<ServerKeyCode, Boolean> getKeyStatesForAxis(int axis, float value) {
        // An empty map means no key change, which is the result for a centred axis that was not
        // held and for any axis other than the two hats.
        EnumMap<ServerKeyCode, Boolean> keyStates = new EnumMap<>(ServerKeyCode.class);

        switch(axis) {
            case MotionEvent.AXIS_HAT_X:
                // X compares inclusively: -0.75 presses left and 0.75 presses right, and each
                // press also reports the opposite key as released, so a quick flip from left to
                // right never leaves both down.
                if (value <= -Joystick.CONFIG_STICK_DOWN_THRESHOLD) {
                    keyStates.put(ServerKeyCode.GAMEPAD_LEFT, true);
                    keyStates.put(ServerKeyCode.GAMEPAD_RIGHT, false);
                    mAxisIsDown[axis] = true;

                } else if (value >= CONFIG_STICK_DOWN_THRESHOLD) {
                    keyStates.put(ServerKeyCode.GAMEPAD_LEFT, false);
                    keyStates.put(ServerKeyCode.GAMEPAD_RIGHT, true);
                    mAxisIsDown[axis] = true;

                } else {
                    // Neither left nor right => release
                    if (mAxisIsDown[axis]) {
                        mAxisIsDown[axis] = false;
                        keyStates.put(ServerKeyCode.GAMEPAD_LEFT, false);
                        keyStates.put(ServerKeyCode.GAMEPAD_RIGHT, false);
                    }

                }
                break;
            case MotionEvent.AXIS_HAT_Y:
                // Y compares strictly, unlike X, so 0.75 counts as centred here; negative values
                // press up and positive values press down, following Android's hat axis, where up
                // is negative.
                if (value < -Joystick.CONFIG_STICK_DOWN_THRESHOLD) {
                    keyStates.put(ServerKeyCode.GAMEPAD_UP, true);
                    keyStates.put(ServerKeyCode.GAMEPAD_DOWN, false);
                    mAxisIsDown[axis] = true;

                } else if (value > Joystick.CONFIG_STICK_DOWN_THRESHOLD) {
                    keyStates.put(ServerKeyCode.GAMEPAD_UP, false);
                    keyStates.put(ServerKeyCode.GAMEPAD_DOWN, true);
                    mAxisIsDown[axis] = true;

                } else {
                    // Neither up nor down => release
                    if (mAxisIsDown[axis]) {
                        mAxisIsDown[axis] = false;
                        keyStates.put(ServerKeyCode.GAMEPAD_UP, false);
                        keyStates.put(ServerKeyCode.GAMEPAD_DOWN, false);
                    }

                }
                break;
        }



        return keyStates;
    }

    public boolean isDirectional() {
        return directional;
    }
    public void handleXY(double x, double y) {
        // Forwards the coordinates to the handler unchanged; no scaling or clamping is done here.
        mEventHandler.handleJoystickMotionXYEvent(this, x, y);
    }
    public boolean isLeft() {
        return left;
    }
    public void setLeft(boolean left) {
        this.left = left;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }
}
