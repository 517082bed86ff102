/*
 * Describes one entry of Config's providers list: an id plus two server strings keyed
 * speedtestSyvavelServer and speedtestIcmpServer. speedtestSyvavelServer has no setter and no
 * constructor parameter, so only Gson's reflective field filling gives it a value. equals and
 * hashCode cover all three fields.
 */
package com.syvavel.androidsdk.model.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * where to bench
 */
public class ConfigProvider implements Serializable {

    @SerializedName("speedtestSyvavelServer")
    private String speedtestSyvavelServer;
    @SerializedName("id")
    private String id;
    @SerializedName("speedtestIcmpServer")
    private String speedtestIcmpServer;

    public ConfigProvider() {
    }

    /**
     * Leaves speedtestSyvavelServer null, so this instance equals a parsed one only if the JSON
     * also lacked that key.
     */
    public ConfigProvider(String id, String speedtestIcmpServer) {
        this.id = id;
        this.speedtestIcmpServer = speedtestIcmpServer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpeedtestIcmpServer() {
        return speedtestIcmpServer;
    }

    public void setSpeedtestIcmpServer(String speedtestIcmpServer) {
        this.speedtestIcmpServer = speedtestIcmpServer;
    }

    public String getSpeedtestSyvavelServer() {
        return speedtestSyvavelServer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfigProvider that = (ConfigProvider) o;
        // A provider built in code and a parsed one with the same id and ICMP server still differ
        // when the parsed JSON also had speedtestSyvavelServer.
        return Objects.equals(id, that.id) &&
                Objects.equals(speedtestIcmpServer, that.speedtestIcmpServer) &&
                Objects.equals(speedtestSyvavelServer, that.speedtestSyvavelServer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, speedtestIcmpServer, speedtestSyvavelServer);
    }
}
