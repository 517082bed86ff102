/*
 * Holds one virtual-controller element as read by Gson: its zone, its name, the list of action
 * codes it sends and a base image name. compileAndGetImageName derives the drawable name to show
 * by appending a state or theme suffix to that base. ZoneName lists the zone identifiers element1
 * through element10.
 */
package com.syvavel.androidsdk.om.virtualcontroller;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class Element implements Serializable {

    private static final String DARK = "_dark";
    private static final String LIGHT = "_light";
    private static final String ACTIVE = "_active";

    @SerializedName("zoneName")
    private String zoneName;

    @SerializedName("name")
    private String name;

    /**
     * Plural in the JSON; getAction returns the whole list rather than a single code.
     */
    @SerializedName("actions")
    private List<String> action;

    @SerializedName("image")
    private String image;

    /**
     * Active state wins over the theme. With image "pad", true gives "pad_active"; otherwise
     * "dark" gives "pad_dark", and any other theme, such as "light" or "blue", gives "pad_light".
     * A null image returns null before the theme is read.
     */
    public String compileAndGetImageName(boolean activeType, String backgroundTheme) {
        if (image != null) {
            if (activeType) {
                return this.image.concat(ACTIVE);
            } else switch (backgroundTheme) {
                case "dark":
                    return this.image.concat(DARK);
                case "light":
                default:
                    return this.image.concat(LIGHT);
            }
        } else {
            return null;
        }
    }

    public Element() {
    }

    public Element(String zoneName, String name, List<String> action, String image) {
        this.zoneName = zoneName;
        this.name = name;
        this.action = action;
        this.image = image;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getAction() {
        return action;
    }

    public void setAction(List<String> action) {
        this.action = action;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Element element = (Element) o;
        // Compares all four fields, including the action list by content; hashCode uses the same
        // fields, so equal elements hash alike.
        return Objects.equals(zoneName, element.zoneName) && Objects.equals(name, element.name) && Objects.equals(action, element.action) && Objects.equals(image, element.image);
    }

    @Override
    public int hashCode() {
        return Objects.hash(zoneName, name, action, image);
    }

    @Override
    public String toString() {
        return "Element{" +
                "zoneName='" + zoneName + '\'' +
                ", name='" + name + '\'' +
                ", action='" + action + '\'' +
                ", image=" + image +
                '}';
    }

    /**
     * Constant zone identifiers, element1 to element10 in lowercase, for comparing against
     * zoneName; they are plain strings, so comparisons need equals rather than ==.
     */
    public interface ZoneName {
        String Element1 = "element1";
        String Element2 = "element2";
        String Element3 = "element3";
        String Element4 = "element4";
        String Element5 = "element5";
        String Element6 = "element6";
        String Element7 = "element7";
        String Element8 = "element8";
        String Element9 = "element9";
        String Element10 = "element10";
    }
}
