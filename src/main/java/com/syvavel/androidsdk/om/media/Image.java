/*
 * Gson model of a picture with its id, its type and two URLs, one full-size and one small. It has
 * getters only, so its values are fixed after creation.
 */
package com.syvavel.androidsdk.om.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A game picture of one type ("main", "background", ...), full size and small.
 */
public class Image implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private String url;

    @SerializedName("urlMini")
    private String urlMini;

    /**
     * Gson uses this no-argument constructor before it fills the fields from JSON.
     */
    public Image() {
    }

    /**
     * Builds an image in code with all four values.
     */
    public Image(String id, String type, String url, String urlMini) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.urlMini = urlMini;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlMini() {
        return urlMini;
    }
}
