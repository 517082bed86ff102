package com.syvavel.androidsdk.om;

import com.syvavel.androidsdk.om.media.Thumbnail;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One tile of a List: the game (or page) it leads to and its picture.
 */
public class Tile implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("thumbnail")
    private Thumbnail thumbnail;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }
}
