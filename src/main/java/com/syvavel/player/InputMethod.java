package com.syvavel.player;

/**
 * How the controller manager writes input to the game server (the "INPUT_METHOD" extra).
 */
public enum InputMethod {
    // Each command is one JSON message on its own line.
    MESSAGE_SENDER(0);

    public final int value;

    InputMethod(int value) {
        this.value = value;
    }

    // Returns null for an unknown value.
    public static InputMethod methodForValue(int value) {
        for (InputMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        return null;
    }
}
