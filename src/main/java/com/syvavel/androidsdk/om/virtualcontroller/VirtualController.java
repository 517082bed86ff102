package com.syvavel.androidsdk.om.virtualcontroller;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One on-screen controller of a game: its components. Serializable, because the Game that holds
 * it travels in the player's Bundle.
 */
public class VirtualController implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("components")
    private List<Component> components;

    public String getId() {
        return id;
    }

    public List<Component> getComponents() {
        return components;
    }
}
