package com.syvavel.androidsdk.om.virtualcontroller;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where a Component sits on the virtual pad: its left, top, width and height as fractions (0..1)
 * of the pad's area.
 */
public class Position implements Serializable {

    @SerializedName("x")
    private float x;

    @SerializedName("y")
    private float y;

    @SerializedName("width")
    private float width;

    @SerializedName("height")
    private float height;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
