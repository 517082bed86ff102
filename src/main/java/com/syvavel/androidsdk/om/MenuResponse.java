package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The home menu (GET home/menu): its entries are pages, each read in full with GET pages/{id}.
 */
public class MenuResponse implements Serializable {

    @SerializedName("menu")
    private java.util.List<Page> menu;

    public java.util.List<Page> getMenu() {
        return menu;
    }
}
