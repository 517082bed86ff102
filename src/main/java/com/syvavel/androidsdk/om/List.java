/*
 * Models one named row of tiles: its id, kind, title, display style, page placement and the tiles
 * themselves, filled by Gson or by the full constructor. Game holds these rows as its
 * recommendations. Within this package the class name shadows java.util.List, so the tile
 * collection is written with the full JDK name. equals and hashCode cover all nine fields.
 */
package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class List implements Serializable {

    /**
     * Named string constants; interface fields are implicitly public static final.
     */
    public interface Kind {
        String GENRE = "genre";
        String LAST_PLAYED = "last_played";
        String FAVORITES = "favorites";
        String CUSTOM = "custom";
    }

    /**
     * Mixes a camelCase style ("featuredList", "flatFeatured") with single lowercase words, so
     * comparisons must keep the exact case.
     */
    public interface DisplayType {
        String TYPE_FULL = "full";
        String TYPE_BUTTON = "button";
        String FEATURED_LIST = "featuredList";
        String FEATURED = "featured";
        String FLAT_FEATURED = "flatFeatured";
        String FLAT = "flat";

    }

    @SerializedName("id")
    private String id;
    @SerializedName("kind")
    private String kind;
    @SerializedName("title")
    private String title;
    /**
     * The JSON key "tiles" differs from the field name, so Gson relies on this annotation to fill
     * tileList.
     */
    @SerializedName("tiles")
    private java.util.List<Tile> tileList;
    /**
     * Stored on its own. Nothing in this class ties it to tileList.size(), so it can differ from
     * the number of tiles loaded.
     */
    @SerializedName("total")
    private int total;
    @SerializedName("spacer")
    private boolean spacer;
    @SerializedName("displayType")
    private String displayType;
    @SerializedName("pageId")
    private String pageId;
    @SerializedName("subPageId")
    private String subPageId;

    /**
     * Assigns false, the same value the field would get by default. All other fields stay null or
     * 0 unless Gson or a setter fills them.
     */
    public List() {
        this.spacer = false;
    }

    /**
     * The tile list is kept by reference, not copied.
     */
    public List(String id, String kind, String title, java.util.List<Tile> tileList, int total, boolean spacer, String displayType, String pageId, String subPageId) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.tileList = tileList;
        this.total = total;
        this.spacer = spacer;
        this.displayType = displayType;
        this.pageId = pageId;
        this.subPageId = subPageId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public java.util.List<Tile> getTileList() {
        return tileList;
    }

    public void setTileList(java.util.List<Tile> tileList) {
        this.tileList = tileList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isSpacer() {
        return spacer;
    }

    public void setSpacer(boolean spacer) {
        this.spacer = spacer;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getSubPageId() {
        return subPageId;
    }

    public void setSubPageId(String subPageId) {
        this.subPageId = subPageId;
    }

    /**
     * Compares all nine fields. tileList compares element by element, so the result also depends
     * on Tile's equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        List tiles = (List) o;
        return total == tiles.total && spacer == tiles.spacer && Objects.equals(id, tiles.id) && Objects.equals(kind, tiles.kind) && Objects.equals(title, tiles.title) && Objects.equals(tileList, tiles.tileList) && Objects.equals(displayType, tiles.displayType) && Objects.equals(pageId, tiles.pageId) && Objects.equals(subPageId, tiles.subPageId);
    }

    /**
     * Uses the same nine fields as equals, which keeps equal rows hashing alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, kind, title, tileList, total, spacer, displayType, pageId, subPageId);
    }

    @Override
    public String toString() {
        // Uses the prefix "Tiles{" rather than the class name, and Game.toString prints its
        // recommendations in this form.
        return "Tiles{" +
                "id='" + id + '\'' +
                ", kind='" + kind + '\'' +
                ", title='" + title + '\'' +
                ", tileList=" + tileList +
                ", total=" + total +
                ", spacer=" + spacer +
                ", displayType='" + displayType + '\'' +
                ", pageId='" + pageId + '\'' +
                ", subPageId='" + subPageId + '\'' +
                '}';
    }
}
