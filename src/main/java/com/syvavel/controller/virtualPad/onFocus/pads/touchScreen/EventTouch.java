package com.syvavel.controller.virtualPad.onFocus.pads.touchScreen;

/**
 * One pointer of a touch on a TouchScreenView: its index (the pointer id), position in the view,
 * size and whether it is pressed.
 */
public class EventTouch {
    private final int index;
    private final float x;
    private final float y;
    private final float size;
    private final boolean pressed;

    public EventTouch(int index, float x, float y, float size, boolean pressed) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.size = size;
        this.pressed = pressed;
    }

    public int getIndex() {
        return index;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }

    public boolean isPressed() {
        return pressed;
    }
}
