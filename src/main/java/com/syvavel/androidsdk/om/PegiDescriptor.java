/*
 * Gson model filled from the keys "id" and "label". It has getters only, and it is Serializable so
 * it can travel inside a Bundle or a stream.
 */
package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A PEGI (or the service's own) content descriptor.
 */
public class PegiDescriptor implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("label")
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
