/*
 * Pairs an id with a display label, filled by Gson from the id and label keys or by the
 * two-argument constructor, and serves as the element type of Game's mainAdjectives list. equals
 * and hashCode compare both fields null-safely, so Game's list equality works item by item.
 */
package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MainAdjectives implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("label")
    private String label;

    public MainAdjectives(){

    }

    public MainAdjectives(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MainAdjectives that = (MainAdjectives) o;

        // Two null ids count as equal, and a null id never equals a non-null one.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return label != null ? label.equals(that.label) : that.label == null;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with the factor 31, using 0 for null. For example, id "a" (hash
        // 97) with a null label gives 31 * 97 + 0 = 3007.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MainAdjectives{" +
                "id='" + id + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
