/*
 * Gson model filled from the keys "id" and "url"; with getters only, parsing is the only source of
 * its values.
 */
package com.syvavel.androidsdk.om.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A game video.
 */
public class Video implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("url")
    private String url;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
