/*
 * Holds one game's catalog data as read from JSON by Gson and exposes it through plain getters and
 * setters. A few helpers are built on the raw fields: genre titles joined into one line, a
 * case-insensitive genre check, image selection by type with fallbacks, and a null-safe reading of
 * the boxed useMapping flag. Nested interfaces group named string constants for controllers,
 * action labels, statuses and devices. equals, hashCode and toString each cover all thirty fields,
 * so two games are equal only when every nested list and object also compares equal.
 */
package com.syvavel.androidsdk.om;

import com.syvavel.androidsdk.om.media.Image;
import com.syvavel.androidsdk.om.media.Video;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * Gson model of one catalog game. In this package the bare name List means the sibling class
 * com.syvavel.androidsdk.om.List, so every JDK list is written as java.util.List, and
 * recommendations holds those List objects, not nested JDK lists. Being Serializable, every object
 * it holds must also be Serializable for Java serialization to succeed.
 */
public class Game implements Serializable {

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Interface fields are implicitly public static final. These values contain spaces, slashes
     * and parentheses, so a string compared with them must match exactly, for example "remote
     * control (new gen)". PARTIAL_GAMEPAD alone uses an underscore.
     */
    public interface Controllers {
        String GAMEPAD = "gamepad";
        String REMOTE_CONTROL_NEW_GEN = "remote control (new gen)";
        String REMOTE_CONTROL_OLD_GEN = "remote control (old gen)";
        String REMOTE_CONTROL_AMAZON = "remote control (amazon)";
        String TOUCH_SCREEN = "touch screen";
        String KEYBOARD_MOUSE = "keyboard / mouse";
        String MOUSE_ALONE = "mouse alone";
        String PARTIAL_GAMEPAD = "partial_gamepad";
    }

    /**
     * Short camelCase keys, unlike the spaced phrases in Controllers.
     */
    public interface ActionLabelle{
        String GAMEPAD = "pad";
        String REMOTE_NEW_GEN = "remoteNewGen";
        String REMOTE = "remote";
        String REMOTE_AMAZON = "remoteAmazon";
        String KEYBOARD = "keyboard";
        String MOUSE = "mouse";
        String KEYS_MOUSE = "keyMouse";
    }

    /**
     * Each constant's value is the same lowercase word as its name.
     */
    public interface Status {
        String integration = "integration";
        String validation = "validation";
        String live = "live";
    }

    public interface Devices{
        String TABLET = "tablet";
        String PHONE = "phone";
        String TV = "tv";
        String COMPUTER = "computer";
    }

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("descriptionHtml")
    private String descriptionHtml;

    @SerializedName("freeText")
    private String freeText;

    @SerializedName("genres")
    private java.util.List<Genre> genres;

    @SerializedName("publisher")
    private Publisher publisher;

    @SerializedName("developer")
    private Developer developer;

    @SerializedName("images")
    private java.util.List<Image> images;

    @SerializedName("pegiRating")
    private String pegiRating;

    @SerializedName("pegiDescriptors")
    private java.util.List<PegiDescriptor> pegiDescriptors;

    /**
     * Unlike pegiRating and syvavelRating, which are plain strings, the ESRB rating is a
     * structured EsrbDescriptor object.
     */
    @SerializedName("esrbRating")
    private EsrbDescriptor esrbRating;

    @SerializedName("esrbDescriptors")
    private java.util.List<EsrbDescriptor> esrbDescriptors;

    @SerializedName("syvavelRating")
    private String syvavelRating;

    /**
     * Syvavel descriptors reuse the PegiDescriptor type.
     */
    @SerializedName("syvavelDescriptors")
    private java.util.List<PegiDescriptor> syvavelDescriptors;

    @SerializedName("sessionDuration")
    private String sessionDuration;

    @SerializedName("controllers")
    private java.util.List<Controller> controllers;

    @SerializedName("videos")
    private java.util.List<Video> videos;

    @SerializedName("mainAdjectives")
    private java.util.List<MainAdjectives> mainAdjectives;

    /**
     * Primitive, so a missing key leaves 0 and cannot be told apart from an explicit 0.
     */
    @SerializedName("lifetime")
    private int lifetime;

    @SerializedName("status")
    private String status;

    /**
     * Boxed so that a missing key stays null rather than false. isUseMapping reads null as false,
     * while getUseMapping returns the raw value.
     */
    @SerializedName("useMapping")
    private Boolean useMapping;

    @SerializedName("maxGamepad")
    private int maxGamepad;

    /**
     * Elements are this package's List rows, each with its own tiles, and not nested JDK lists.
     */
    @SerializedName("recommendations")
    private java.util.List<List> recommendations;

    /**
     * These three initializers give false to Gson when a key is absent, and to the full
     * constructor before it overwrites them.
     */
    @SerializedName("gamepadToMouse")
    private boolean gamepadToMouse = false;

    @SerializedName("remoteToMouse")
    private boolean remoteToMouse = false;

    @SerializedName("virtualControllers")
    private java.util.List<VirtualController> virtualControllers;

    @SerializedName("multiPlayer")
    private boolean multiPlayer = false;

    @SerializedName("devices")
    private java.util.List<String> devices;

    /**
     * Like lifetime and maxGamepad, both dimensions are 0 when their keys are absent.
     */
    @SerializedName("videoWidth")
    private int videoWidth;

    @SerializedName("videoHeight")
    private int videoHeight;


    /**
     * Every argument is stored by reference with no copy, so later changes to a passed list show
     * up in this game. freeText has no parameter and stays null until setFreeText. useMapping is
     * autoboxed from a primitive, so after this constructor it is never null.
     */
    public Game(String id, String name, String descriptionHtml, java.util.List<Genre> genres, Publisher publisher, Developer developer, java.util.List<Image> images, String pegiRating, java.util.List<PegiDescriptor> pegiDescriptors, EsrbDescriptor esrbRating, java.util.List<EsrbDescriptor> esrbDescriptors, String syvavelRating, java.util.List<PegiDescriptor> syvavelDescriptors, String sessionDuration, java.util.List<Controller> controllers, java.util.List<Video> videos, java.util.List<MainAdjectives> mainAdjectives, int lifetime, String status, boolean useMapping, int maxGamepad, java.util.List<List> recommendations, boolean gamepadToMouse, boolean remoteToMouse, java.util.List<VirtualController> virtualControllers, boolean multiPlayer, java.util.List<String> devices, int videoWidth, int videoHeight) {
        this.id = id;
        this.name = name;
        this.descriptionHtml = descriptionHtml;
        this.genres = genres;
        this.publisher = publisher;
        this.developer = developer;
        this.images = images;
        this.pegiRating = pegiRating;
        this.pegiDescriptors = pegiDescriptors;
        this.esrbRating = esrbRating;
        this.esrbDescriptors = esrbDescriptors;
        this.syvavelRating = syvavelRating;
        this.syvavelDescriptors = syvavelDescriptors;
        this.sessionDuration = sessionDuration;
        this.controllers = controllers;
        this.videos = videos;
        this.mainAdjectives = mainAdjectives;
        this.lifetime = lifetime;
        this.status = status;
        this.useMapping = useMapping;
        this.maxGamepad = maxGamepad;
        this.recommendations = recommendations;
        this.gamepadToMouse = gamepadToMouse;
        this.remoteToMouse = remoteToMouse;
        this.virtualControllers = virtualControllers;
        this.multiPlayer = multiPlayer;
        this.devices = devices;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }


    /**
     * Gson can build objects through this constructor, so keys missing from the JSON keep these
     * values: empty strings for the seven string fields, and null for freeText, every list,
     * publisher, developer, esrbRating and useMapping.
     */
    public Game() {
        this.id = "";
        this.name = "";
        this.descriptionHtml = "";
        this.pegiRating = "";
        this.syvavelRating = "";
        this.sessionDuration = "";
        this.status = "";
        this.gamepadToMouse = false;
        this.remoteToMouse = false;
        this.multiPlayer = false;
    }
    
    /**
     * Joins genre titles in list order with ", " between them. For example, Action then Puzzle
     * gives "Action, Puzzle". A null or empty list gives "".
     */
    public String getGenreToString() {
        String response = "";
        if (genres != null) {
            for (int i = 0; i < genres.size(); i++) {
                // The last title gets no trailing separator. A single genre therefore comes back
                // as its bare title.
                if (i == genres.size() - 1) {
                    response = response.concat(genres.get(i).getTitle());
                } else {
                    response = response.concat(genres.get(i).getTitle() + ", ");
                }
            }
        }
        return response;
    }

    // Falls back to the first image when none has the requested type.
    public Image getImageType(String keyType) {
        // A null images list or a null keyType skips the search and ends at new Image(). Otherwise
        // both branches search and fall back in the same way. The first non-null image whose
        // non-null type equals keyType exactly, case included, is returned. For example, with
        // types [banner, main], the key "main" returns the second image. The key "logo" matches
        // nothing and returns the first image, the banner.
        if (images != null && keyType != null)
        if (keyType.equals("main")) {
            for (Image iT : images) {
                if (iT != null && iT.getType() != null && iT.getType().equals(keyType))
                    return iT;
            }
            if(!images.isEmpty())
                return images.get(0);
        } else {
            for (Image iT : images) {
                if (iT != null && iT.getType() != null && iT.getType().equals(keyType))
                    return iT;
            }
            if(!images.isEmpty())
                return images.get(0);
        }
        // Reached for a null list, a null key or an empty list. Each call returns a fresh Image
        // that is not in images, so changes to it are not stored in this game.
        return new Image();
    }

    /**
     * Lowercases both sides, so "ACTION" matches a genre titled "Action". A null genres list
     * returns false. When genres is non-null, title and every genre title must be non-null,
     * because toLowerCase is called on both. The loop stops at the first match.
     */
    public boolean containsGenre(String title) {
        if (this.genres != null)
            for (Genre cGenre : genres) {
                if (cGenre.getTitle().toLowerCase().equals(title.toLowerCase())) {
                    return true;
                }
            }
        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(String sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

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

    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUseMapping(Boolean useMapping) {
        this.useMapping = useMapping;
    }

    /**
     * Treats both null and false as false. Only an explicit true, from JSON or a setter, returns
     * true.
     */
    public boolean isUseMapping() {
        return useMapping != null && useMapping;
    }

    public int getMaxGamepad() {
        return maxGamepad;
    }

    public void setMaxGamepad(int maxGamepad) {
        this.maxGamepad = maxGamepad;
    }

    public java.util.List<List> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(java.util.List<List> recommendations) {
        this.recommendations = recommendations;
    }

    /**
     * May return null when the key was missing and no setter ran. Use isUseMapping when a plain
     * yes/no is needed.
     */
    public Boolean getUseMapping() {
        return useMapping;
    }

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

    public java.util.List<String> getDevices() {
        return devices;
    }

    public void setDevices(java.util.List<String> devices) {
        this.devices = devices;
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a plain Game. Lists
     * compare element by element through each element type's equals. videoWidth and videoHeight go
     * through Objects.equals after autoboxing, which gives the same result as comparing the ints.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Game game = (Game) o;
        return lifetime == game.lifetime && maxGamepad == game.maxGamepad && gamepadToMouse == game.gamepadToMouse && remoteToMouse == game.remoteToMouse && multiPlayer == game.multiPlayer && Objects.equals(id, game.id) && Objects.equals(name, game.name) && Objects.equals(descriptionHtml, game.descriptionHtml) && Objects.equals(genres, game.genres) && Objects.equals(publisher, game.publisher) && Objects.equals(developer, game.developer) && Objects.equals(images, game.images) && Objects.equals(pegiRating, game.pegiRating) && Objects.equals(pegiDescriptors, game.pegiDescriptors) && Objects.equals(esrbRating, game.esrbRating) && Objects.equals(esrbDescriptors, game.esrbDescriptors) && Objects.equals(syvavelRating, game.syvavelRating) && Objects.equals(syvavelDescriptors, game.syvavelDescriptors) && Objects.equals(sessionDuration, game.sessionDuration) && Objects.equals(controllers, game.controllers) && Objects.equals(videos, game.videos) && Objects.equals(mainAdjectives, game.mainAdjectives) && Objects.equals(status, game.status) && Objects.equals(useMapping, game.useMapping) && Objects.equals(recommendations, game.recommendations) && Objects.equals(virtualControllers, game.virtualControllers) && Objects.equals(freeText, game.freeText) && Objects.equals(devices, game.devices) && Objects.equals(videoWidth, game.videoWidth) && Objects.equals(videoHeight, game.videoHeight);
    }

    /**
     * Hashes the same thirty fields that equals compares, so equal games always produce equal
     * hashes. Changing a list held in a field changes the hash while the game sits in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, descriptionHtml, genres, publisher, developer, images, pegiRating, pegiDescriptors, esrbRating, esrbDescriptors, syvavelRating, syvavelDescriptors, sessionDuration, controllers, videos, mainAdjectives, lifetime, status, useMapping, maxGamepad, recommendations, gamepadToMouse, remoteToMouse, virtualControllers, multiPlayer, freeText, devices, videoWidth, videoHeight);
    }

    /**
     * Prints descriptionHtml in full. Recommendations print through List.toString, so they show as
     * "Tiles{...}" entries. The devices list is wrapped in single quotes, while freeText is not.
     */
    @Override
    public String toString() {
        return "Game{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", descriptionHtml='" + descriptionHtml + '\'' +
                ", genres=" + genres +
                ", publisher=" + publisher +
                ", developer=" + developer +
                ", images=" + images +
                ", pegiRating='" + pegiRating + '\'' +
                ", pegiDescriptors=" + pegiDescriptors +
                ", esrbRating=" + esrbRating +
                ", esrbDescriptors=" + esrbDescriptors +
                ", syvavelRating='" + syvavelRating + '\'' +
                ", syvavelDescriptors=" + syvavelDescriptors +
                ", sessionDuration='" + sessionDuration + '\'' +
                ", controllers=" + controllers +
                ", videos=" + videos +
                ", mainAdjectives=" + mainAdjectives +
                ", lifetime=" + lifetime +
                ", status='" + status + '\'' +
                ", useMapping=" + useMapping +
                ", maxGamepad=" + maxGamepad +
                ", recommendations=" + recommendations +
                ", gamepadToMouse=" + gamepadToMouse +
                ", remoteToMouse=" + remoteToMouse +
                ", virtualControllers=" + virtualControllers +
                ", multiPlayer=" + multiPlayer +
                ", freeText=" + freeText +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", devices='" + devices + '\'' +
                '}';
    }


}
