package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A page of the catalog (home or pages/{id}): its tile groups.
 */
public class Page implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("lists")
    private java.util.List<List> lists;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public java.util.List<List> getLists() {
        return lists;
    }
}
