/*
 * Lists controller types, each tied by @SerializedName to the exact lowercase JSON label, such as
 * "touch screen" for TOUCH_SCREEN.
 */
package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

/**
 * type of controller
 */
public enum Controller
{
    /**
     * The label must match exactly, including the spaces and slash.
     */
    @SerializedName("keyboard / mouse")
    KEYBOARD_MOUSE,
    @SerializedName("touch screen")
    TOUCH_SCREEN,
    @SerializedName("gamepad")
    GAMEPAD,
    @SerializedName("partial gamepad")
    PARTIAL_GAMEPAD,
    @SerializedName("mouse alone")
    MOUSE_ALONE,

    @SerializedName("amazon remote control")
    REMOTE_CONTROL_AMAZON,
    // default remote device
    @SerializedName("default remote control")
    REMOTE_CONTROL

}
