/*
 * Gson model filled from the JSON keys "id" and "name"; with getters only, parsing is the only
 * source of its values.
 */
package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A game's publisher.
 */
public class Publisher implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
