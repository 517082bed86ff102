/*
 * Holds a game's catalogue data as read from JSON by Gson, with each field mapped from the key
 * named in its annotation. Almost every member is a plain getter or setter. The one with logic is
 * getId, which returns uuid when it is set and non-empty and id otherwise. The nested interfaces
 * only hold string constants for input labels, device kinds and statuses, and no code here
 * compares fields against them.
 */
package com.syvavel.androidsdk.model.bean;

import com.syvavel.androidsdk.om.Controller;
import com.syvavel.androidsdk.om.Developer;
import com.syvavel.androidsdk.om.EsrbDescriptor;
import com.syvavel.androidsdk.om.Genre;
import com.syvavel.androidsdk.om.List;
import com.syvavel.androidsdk.om.MainAdjectives;
import com.syvavel.androidsdk.om.PegiDescriptor;
import com.syvavel.androidsdk.om.Publisher;
import com.syvavel.androidsdk.om.media.Image;
import com.syvavel.androidsdk.om.media.Video;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Java serialization of a Game also writes every referenced list and object, so those element
 * types must be Serializable too.
 */
public class Game implements Serializable {

    /**
     * Several strings start as "" rather than null; Gson builds the object through the implicit
     * no-argument constructor, so a key missing from the JSON keeps that default.
     */
    @SerializedName("id")
    private String id = "";
    @SerializedName("uuid")
    private String uuid = "";
    @SerializedName("name")
    private String name = "";
    @SerializedName("descriptionHtml")
    private String descriptionHtml = "";
    /**
     * The list fields have no initializer and stay null when their key is absent, so callers must
     * check before iterating.
     */
    @SerializedName("genres")
    private java.util.List<Genre> genres;
    @SerializedName("publisher")
    private Publisher publisher;
    @SerializedName("developer")
    private Developer developer;
    @SerializedName("images")
    private java.util.List<Image> images;
    @SerializedName("pegiRating")
    private String pegiRating = "";
    @SerializedName("pegiDescriptors")
    private java.util.List<PegiDescriptor> pegiDescriptors;
    /**
     * Unlike pegiRating, syvavelRating and agcomRating, which are strings, the ESRB rating is held
     * as a descriptor object.
     */
    @SerializedName("esrbRating")
    private EsrbDescriptor esrbRating;
    @SerializedName("esrbDescriptors")
    private java.util.List<EsrbDescriptor> esrbDescriptors;
    @SerializedName("syvavelRating")
    private String syvavelRating = "";
    /**
     * The syvavel and agcom descriptor lists both reuse the PegiDescriptor element type.
     */
    @SerializedName("syvavelDescriptors")
    private java.util.List<PegiDescriptor> syvavelDescriptors;
    @SerializedName("agcomRating")
    private String agcomRating = "";
    @SerializedName("agcomDescriptors")
    private java.util.List<PegiDescriptor> agcomDescriptors;
    @SerializedName("sessionDuration")
    private String sessionDuration = "";
    @SerializedName("controllers")
    private java.util.List<Controller> controllers;
    @SerializedName("videos")
    private java.util.List<Video> videos;
    @SerializedName("mainAdjectives")
    private java.util.List<MainAdjectives> mainAdjectives;
    /**
     * This int and the other int fields below are 0 when their key is absent.
     */
    @SerializedName("lifetime")
    private int lifetime;
    @SerializedName("status")
    private String status = "";
    /**
     * Boxed, so it stays null when absent, and unboxing getUseMapping's result into a boolean
     * would then throw NullPointerException.
     */
    @SerializedName("useMapping")
    private Boolean useMapping;
    @SerializedName("maxGamepad")
    private int maxGamepad;
    /**
     * List here is the imported com.syvavel.androidsdk.om.List, which is why every java.util.List
     * in this class is written fully qualified.
     */
    @SerializedName("recommendations")
    private java.util.List<List> recommendations;
    /**
     * Primitive booleans are false by default in any case; the explicit initializer changes
     * nothing.
     */
    @SerializedName("gamepadToMouse")
    private boolean gamepadToMouse = false;
    @SerializedName("remoteToMouse")
    private boolean remoteToMouse = false;
    @SerializedName("virtualControllers")
    private java.util.List<VirtualController> virtualControllers;
    @SerializedName("multiPlayer")
    private boolean multiPlayer = false;
    /**
     * freeText, legal and playedTimeLeft have no initializer, so they are null, not "", when their
     * key is absent.
     */
    @SerializedName("freeText")
    private String freeText;
    @SerializedName("devices")
    private java.util.List<String> devices;
    @SerializedName("videoWidth")
    private int videoWidth;
    @SerializedName("videoHeight")
    private int videoHeight;
    @SerializedName("legal")
    private String legal;
    @SerializedName("playedTimeLeft")
    private String playedTimeLeft;

    /**
     * Prefers uuid: uuid "abc" with id "42" returns "abc", while uuid "" or null returns "42".
     */
    public String getId() {
        if (uuid != null && !uuid.isEmpty()) {
            return uuid;
        } else {
            return id;
        }
    }

    /**
     * Has no visible effect through getId while uuid is non-empty.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Setting "" or null here makes getId fall back to id.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns "" when name was absent from the JSON.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this Game.
     */
    public java.util.List<Genre> getGenres() {
        return genres;
    }

    public void setGenres(java.util.List<Genre> genres) {
        this.genres = genres;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public Developer getDeveloper() {
        return developer;
    }

    public void setDeveloper(Developer developer) {
        this.developer = developer;
    }

    public java.util.List<Image> getImages() {
        return images;
    }

    public void setImages(java.util.List<Image> images) {
        this.images = images;
    }

    /**
     * Returns "" rather than null when pegiRating was absent, unlike the descriptor lists beside
     * it.
     */
    public String getPegiRating() {
        return pegiRating;
    }

    public void setPegiRating(String pegiRating) {
        this.pegiRating = pegiRating;
    }

    public java.util.List<PegiDescriptor> getPegiDescriptors() {
        return pegiDescriptors;
    }

    public void setPegiDescriptors(java.util.List<PegiDescriptor> pegiDescriptors) {
        this.pegiDescriptors = pegiDescriptors;
    }

    /**
     * May be null, as esrbRating has no initializer.
     */
    public EsrbDescriptor getEsrbRating() {
        return esrbRating;
    }

    public void setEsrbRating(EsrbDescriptor esrbRating) {
        this.esrbRating = esrbRating;
    }

    public java.util.List<EsrbDescriptor> getEsrbDescriptors() {
        return esrbDescriptors;
    }

    public void setEsrbDescriptors(java.util.List<EsrbDescriptor> esrbDescriptors) {
        this.esrbDescriptors = esrbDescriptors;
    }

    public String getSyvavelRating() {
        return syvavelRating;
    }

    public void setSyvavelRating(String syvavelRating) {
        this.syvavelRating = syvavelRating;
    }

    public java.util.List<PegiDescriptor> getSyvavelDescriptors() {
        return syvavelDescriptors;
    }

    public void setSyvavelDescriptors(java.util.List<PegiDescriptor> syvavelDescriptors) {
        this.syvavelDescriptors = syvavelDescriptors;
    }

    public String getAgcomRating() {
        return agcomRating;
    }

    public void setAgcomRating(String agcomRating) {
        this.agcomRating = agcomRating;
    }

    public java.util.List<PegiDescriptor> getAgcomDescriptors() {
        return agcomDescriptors;
    }

    public void setAgcomDescriptors(java.util.List<PegiDescriptor> agcomDescriptors) {
        this.agcomDescriptors = agcomDescriptors;
    }

    public String getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(String sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    /**
     * Null when controllers was absent; setControllers stores the caller's list without copying,
     * so later edits to that list show here.
     */
    public java.util.List<Controller> getControllers() {
        return controllers;
    }

    public void setControllers(java.util.List<Controller> controllers) {
        this.controllers = controllers;
    }

    public java.util.List<Video> getVideos() {
        return videos;
    }

    public void setVideos(java.util.List<Video> videos) {
        this.videos = videos;
    }

    public java.util.List<MainAdjectives> getMainAdjectives() {
        return mainAdjectives;
    }

    public void setMainAdjectives(java.util.List<MainAdjectives> mainAdjectives) {
        this.mainAdjectives = mainAdjectives;
    }

    /**
     * Zero when lifetime was absent from the JSON.
     */
    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Returns "" when status was absent; the value is not checked against the Status constants
     * below.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Can return null; see the field.
     */
    public Boolean getUseMapping() {
        return useMapping;
    }

    public void setUseMapping(Boolean useMapping) {
        this.useMapping = useMapping;
    }

    public int getMaxGamepad() {
        return maxGamepad;
    }

    public void setMaxGamepad(int maxGamepad) {
        this.maxGamepad = maxGamepad;
    }

    /**
     * Elements are om.List objects, not java.util lists.
     */
    public java.util.List<List> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(java.util.List<List> recommendations) {
        this.recommendations = recommendations;
    }

    /**
     * gamepadToMouse, remoteToMouse and multiPlayer are false unless the JSON sets them true.
     */
    public boolean isGamepadToMouse() {
        return gamepadToMouse;
    }

    public void setGamepadToMouse(boolean gamepadToMouse) {
        this.gamepadToMouse = gamepadToMouse;
    }

    public boolean isRemoteToMouse() {
        return remoteToMouse;
    }

    public void setRemoteToMouse(boolean remoteToMouse) {
        this.remoteToMouse = remoteToMouse;
    }

    /**
     * Null when virtualControllers was absent.
     */
    public java.util.List<VirtualController> getVirtualControllers() {
        return virtualControllers;
    }

    public void setVirtualControllers(java.util.List<VirtualController> virtualControllers) {
        this.virtualControllers = virtualControllers;
    }

    public boolean isMultiPlayer() {
        return multiPlayer;
    }

    public void setMultiPlayer(boolean multiPlayer) {
        this.multiPlayer = multiPlayer;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    /**
     * Plain strings; the Devices constants below are not enforced on them.
     */
    public java.util.List<String> getDevices() {
        return devices;
    }

    public void setDevices(java.util.List<String> devices) {
        this.devices = devices;
    }

    /**
     * videoWidth and videoHeight are separate ints that are both 0 when absent, so a ratio
     * computed from them would divide by zero.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * Null, not "", when legal was absent.
     */
    public String getLegal() {
        return legal;
    }

    public void setLegal(String legal) {
        this.legal = legal;
    }

    /**
     * Kept as a string rather than a number, and null when absent.
     */
    public String getPlayedTimeLeft() {
        return playedTimeLeft;
    }

    public void setPlayedTimeLeft(String playedTimeLeft) {
        this.playedTimeLeft = playedTimeLeft;
    }

    /**
     * This interface used to represent action label which can be used for game.
     */
    public interface ActionLabelle {
        /**
         * Represent mouse action label.
         */
        String MOUSE = "mouse";

        /**
         * Represent keys mouse action label.
         */
        String KEYS_MOUSE = "keyMouse";

        /**
         * Represent keyboard action label.
         */
        String KEYBOARD = "keyboard";

        /**
         * Represent game pad action label.
         */
        String GAMEPAD = "pad";

        /**
         * Represent remote action label.
         */
        String REMOTE = "remote";

        /**
         * Represent remote amazon action label.
         */
        String REMOTE_AMAZON = "remoteAmazon";

        /**
         * Represent remote new generation action label.
         */
        String REMOTE_NEW_GEN = "remoteNewGen";
    }

    /**
     * This interface used to represent device types which can be used for game.
     */
    public interface Devices {
        /**
         * Represent phone device.
         */
        String PHONE = "phone";
        /**
         * Represent tv device.
         */
        String TV = "tv";
        /**
         * Represent tablet device.
         */
        String TABLET = "tablet";
        /**
         * Represent computer device.
         */
        String COMPUTER = "computer";
    }

    /**
     * This interface used to represent the status of a game.
     */
    public interface Status {
        /**
         * Represent integration status.
         */
        String integration = "integration";
        /**
         * Represent live status.
         */
        String live = "live";
        /**
         * Represent validation status.
         */
        String validation = "validation";
    }
}
