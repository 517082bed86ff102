/*
 * Holds the API configuration that Gson fills from JSON, mapping each key named in @SerializedName
 * onto a field: a bandwidth URL, a language map, a list of ConfigProvider entries, a home page id,
 * and video and commands URLs. Gson fills the fields after the no-argument constructor runs, while
 * the other constructors build instances directly for callers. equals and hashCode compare all six
 * fields by value. Because the class is Serializable, every nested ConfigProvider must be
 * serializable too, and it is.
 */
package com.syvavel.androidsdk.model.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * generic config from the API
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

    public Config() {
    }

    /**
     * Leaves homePageId, videoUrl and commandsUrl null, so such an instance never equals a parsed
     * config that carries any of those keys.
     */
    public Config(String bandwidthUrl, Map<String, String> languages, List<ConfigProvider> configProviderList) {
        this.bandwidthUrl = bandwidthUrl;
        this.languages = languages;
        this.configProviderList = configProviderList;
    }

    public Config(String bandwidthUrl, Map<String, String> languages, List<ConfigProvider> configProviderList, String homePageId, String videoUrl, String commandsUrl) {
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

    /**
     * Returns the stored map itself, so changing its entries also changes this object's equals and
     * hashCode results.
     */
    public Map<String, String> getLanguages() {
        return languages;
    }

    public void setLanguages(Map<String, String> languages) {
        this.languages = languages;
    }

    /**
     * The list is returned as stored; list equality is order-sensitive, so two configs with the
     * same providers in a different order compare unequal.
     */
    public List<ConfigProvider> getConfigProviderList() {
        return configProviderList;
    }

    public void setConfigProviderList(List<ConfigProvider> configProviderList) {
        this.configProviderList = configProviderList;
    }

    public String getHomePageId() {
        return homePageId;
    }

    public void setHomePageId(String homePageId) {
        this.homePageId = homePageId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCommandsUrl() {
        return commandsUrl;
    }

    public void setCommandsUrl(String commandsUrl) {
        this.commandsUrl = commandsUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Config config = (Config) o;
        // Each field goes through Objects.equals, which treats two nulls as equal; the provider
        // list is compared element by element using ConfigProvider.equals.
        return Objects.equals(bandwidthUrl, config.bandwidthUrl) &&
                Objects.equals(languages, config.languages) &&
                Objects.equals(configProviderList, config.configProviderList) &&
                Objects.equals(homePageId, config.homePageId) &&
                Objects.equals(videoUrl, config.videoUrl) &&
                Objects.equals(commandsUrl, config.commandsUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal configs get equal hashes;
        // mutating a field after insertion into a HashSet or HashMap loses the entry.
        return Objects.hash(bandwidthUrl, languages, configProviderList, homePageId, videoUrl, commandsUrl);
    }
}
