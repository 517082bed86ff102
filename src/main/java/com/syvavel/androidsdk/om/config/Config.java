/*
 * Holds client configuration read by Gson: a bandwidth URL, a language map, a list of
 * ConfigProvider entries, a home page id, video and commands URLs, and a device kind. Getters hand
 * back the stored map and list references, so callers share them with this object. equals,
 * hashCode and toString cover six fields but not deviceKind, so configs that differ only in device
 * kind compare equal and print alike.
 */
package com.syvavel.androidsdk.om.config;

import com.syvavel.androidsdk.om.ClientType;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Java serialization of an instance also needs the stored map, list and ClientType objects to be
 * serializable at run time; ConfigProvider is.
 */
public class Config implements Serializable {

    @SerializedName("bandwidthUrl")
    private String bandwidthUrl;
    @SerializedName("languages")
    private Map<String, String> languages;
    @SerializedName("providers")
    private List<ConfigProvider> configProviderList;
    @SerializedName("homePageId")
    private String homePageId;
    @SerializedName("videoUrl")
    private String videoUrl;
    @SerializedName("commandsUrl")
    private String commandsUrl;
    @SerializedName("deviceKind")
    private ClientType deviceKind;


    /**
     * Gson uses this constructor and then sets only the fields whose keys appear in the JSON; the
     * rest stay null.
     */
    public Config() {}

    /**
     * homePageId, videoUrl, commandsUrl and deviceKind stay null with this constructor.
     */
    public Config(String bandwidthUrl,
                  Map<String, String> languages,
                  List<ConfigProvider> configProviderList) {
        this.bandwidthUrl = bandwidthUrl;
        this.languages = languages;
        this.configProviderList = configProviderList;
    }

    /**
     * No constructor sets deviceKind; it comes only from JSON or from setDeviceKind.
     */
    public Config(String bandwidthUrl,
                  Map<String, String> languages,
                  List<ConfigProvider> configProviderList,
                  String homePageId,
                  String videoUrl,
                  String commandsUrl) {
        this.bandwidthUrl = bandwidthUrl;
        this.languages = languages;
        this.configProviderList = configProviderList;
        this.homePageId = homePageId;
        this.videoUrl = videoUrl;
        this.commandsUrl = commandsUrl;
    }

    public String getBandwidthUrl() {
        return bandwidthUrl;
    }

    public void setBandwidthUrl(String bandwidthUrl) {
        this.bandwidthUrl = bandwidthUrl;
    }

    public Map<String, String> getLanguages() {
        return languages;
    }

    public void setLanguages(Map<String, String> languages) {
        this.languages = languages;
    }

    public List<ConfigProvider> getConfigProviderList() {
        return configProviderList;
    }

    public void setConfigProviderList(List<ConfigProvider> configProviderList) {
        this.configProviderList = configProviderList;
    }

    public String getHomePageId() {
        return homePageId;
    }

    public void setHomePageId(final String homePageId) {
        this.homePageId = homePageId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCommandsUrl() {
        return commandsUrl;
    }

    public void setCommandsUrl(final String commandsUrl) {
        this.commandsUrl = commandsUrl;
    }

    public ClientType getDeviceKind() {
        return deviceKind;
    }

    public void setDeviceKind(ClientType deviceKind) {
        this.deviceKind = deviceKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Config config = (Config) o;
        // Map equality ignores entry order while list equality does not, so reordering the
        // providers makes two configs unequal even when they hold the same entries.
        return Objects.equals(bandwidthUrl, config.bandwidthUrl) &&
                Objects.equals(languages, config.languages) &&
                Objects.equals(configProviderList, config.configProviderList) &&
                Objects.equals(homePageId, config.homePageId) &&
                Objects.equals(videoUrl, config.videoUrl) &&
                Objects.equals(commandsUrl, config.commandsUrl);
    }

    @Override
    public int hashCode() {
        // Objects.hash starts at 1 and folds each field with 31, so with all six fields null the
        // result is 31^6 = 887503681, not 0.
        return Objects.hash(bandwidthUrl, languages, configProviderList, homePageId, videoUrl, commandsUrl);
    }

    @Override
    public String toString() {
        return "Config{" +
                "bandwidthUrl='" + bandwidthUrl + '\'' +
                ", languages=" + languages +
                ", configProviderList=" + configProviderList +
                ", homePageId='" + homePageId + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", commandsUrl='" + commandsUrl + '\'' +
                '}';
    }
}
