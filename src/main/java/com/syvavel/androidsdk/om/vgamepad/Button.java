/*
 * Models one virtual gamepad button. Its type, action code, label and image come from Gson, and
 * the Yoga layout node and Android view it is bound to are attached at runtime. Touches are not
 * interpreted here but forwarded, together with the button itself, to the shared EventHandler
 * supplied at construction. Choosing a type through setType also supplies a default server key
 * code when no action has been given yet.
 */
package com.syvavel.androidsdk.om.vgamepad;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.syvavel.androidsdk.ServerKeyCode;
import com.syvavel.androidsdk.vgamepad.EventHandler;
import com.facebook.yoga.YogaNode;
import com.google.gson.annotations.SerializedName;

public class Button implements Element {
    @Nullable
    @SerializedName("type")
    private ButtonType type = ButtonType.UNKNOWN;

    @Nullable
    @SerializedName("action")
    private String action;

    @Nullable
    @SerializedName("text")
    private String text;

    @Nullable
    @SerializedName("image")
    private String image;


    private YogaNode node;

    @Nullable
    private View mView;

    private EventHandler mEventHandler;

    public Button(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    @Nullable
    public ButtonType getType() {
        return type;
    }

    /**
     * Only fills action while it is still null, so the call order matters. Calling setAction
     * before setType keeps the explicit code, while setAction after setType replaces the default.
     * Changing the type later does not refresh an action that is already set. Gson assigns fields
     * directly, so a deserialized button gets no default from here.
     */
    public void setType(@Nullable ButtonType type) {
        this.type = type;

        // If the button has been defined without action, adding basic
        // action associated to the button type
        if (action == null && type != null) {
            // SELECT maps to the server's back key, and LSTICK and RSTICK map to the L3 and R3
            // clicks; UNKNOWN and any other type reach default and leave action null.
            switch (type) {
                case A:
                    action = ServerKeyCode.GAMEPAD_A.getCode();
                    break;

                case B:
                    action = ServerKeyCode.GAMEPAD_B.getCode();
                    break;

                case X:
                    action = ServerKeyCode.GAMEPAD_X.getCode();
                    break;

                case Y:
                    action = ServerKeyCode.GAMEPAD_Y.getCode();
                    break;

                case SELECT:
                    action = ServerKeyCode.GAMEPAD_BACK.getCode();
                    break;

                case START:
                    action = ServerKeyCode.GAMEPAD_START.getCode();
                    break;

                case LT:
                    action = ServerKeyCode.GAMEPAD_LT.getCode();
                    break;

                case LB:
                    action = ServerKeyCode.GAMEPAD_LB.getCode();
                    break;

                case RT:
                    action = ServerKeyCode.GAMEPAD_RT.getCode();
                    break;

                case RB:
                    action = ServerKeyCode.GAMEPAD_RB.getCode();
                    break;

                case LSTICK:
                    action = ServerKeyCode.GAMEPAD_L3.getCode();
                    break;

                case RSTICK:
                    action = ServerKeyCode.GAMEPAD_R3.getCode();
                    break;

                case DPAD_LEFT:
                    action = ServerKeyCode.GAMEPAD_LEFT.getCode();
                    break;

                case DPAD_RIGHT:
                    action = ServerKeyCode.GAMEPAD_RIGHT.getCode();
                    break;

                case DPAD_UP:
                    action = ServerKeyCode.GAMEPAD_UP.getCode();
                    break;

                case DPAD_DOWN:
                    action = ServerKeyCode.GAMEPAD_DOWN.getCode();
                    break;

                default:
                    break;
            }

        }
    }

    @Nullable
    public String getImage() {
        return image;
    }

    public void setImage(@Nullable String image) {
        this.image = image;
    }

    @Nullable
    public String getAction() {
        return action;
    }

    public void setAction(@Nullable String action) {
        this.action = action;
    }

    public void setYogaNode(YogaNode node) {
        this.node = node;
    }

    public YogaNode getYogaNode() {
        return node;
    }

    public void onTouch(MotionEvent event) {
        // Passes the raw event and this button to the handler without filtering by action or touch
        // phase, so every event, including move and up, reaches it.
        mEventHandler.handleButtonMotionEvent(this, event);
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }
}
