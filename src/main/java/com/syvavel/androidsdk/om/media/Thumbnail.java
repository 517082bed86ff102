/*
 * Holds a thumbnail's id and two image addresses as a Gson-mapped, serializable value object.
 * Equality and hashing cover all three fields. It can also build an Image carrying the fixed
 * string "background".
 */
package com.syvavel.androidsdk.om.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Thumbnail implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("url")
    private String url;

    @SerializedName("urlMini")
    private String urlMini;

    public Thumbnail() {
    }

    public Thumbnail(String id, String url, String urlMini) {
        this.id = id;
        this.url = url;
        this.urlMini = urlMini;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlMini() {
        return urlMini;
    }

    public void setUrlMini(String urlMini) {
        this.urlMini = urlMini;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Thumbnail thumbnail = (Thumbnail) o;

        // Each field comparison counts two nulls as equal and a null against a non-null as
        // unequal, so partly filled thumbnails still compare without throwing.
        if (id != null ? !id.equals(thumbnail.id) : thumbnail.id != null)
            return false;
        if (url != null ? !url.equals(thumbnail.url) : thumbnail.url != null)
            return false;
        return urlMini != null ? urlMini.equals(thumbnail.urlMini) : thumbnail.urlMini == null;
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with the multiplier 31, using 0 for null, so objects
        // that are equal under equals hash alike; with only url "a" set, the result is 31 * 97 =
        // 3007.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (urlMini != null ? urlMini.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Thumbnail{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", urlMini='" + urlMini + '\'' +
                '}';
    }

    public Image convertToImage() {
        // Passes the id, the fixed string "background" and the two addresses read through their
        // getters, so a subclass overriding getUrl or getUrlMini changes what the Image receives.
        return new Image(id, "background", getUrl(), getUrlMini());
    }
}
