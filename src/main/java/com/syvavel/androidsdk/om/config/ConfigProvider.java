/*
 * Describes one provider entry from the config: an id plus two speed-test server strings, each
 * mapped by Gson to its own JSON key. Config keeps a list of these and compares that list element
 * by element, so the equals here decides when two provider lists match.
 */
package com.syvavel.androidsdk.om.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfigProvider implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("speedtestSyvavelServer")
    private String speedtestSyvavelServer;

    @SerializedName("speedtestIcmpServer")
    private String speedtestIcmpServer;

    /**
     * Gson uses this constructor and fills whichever of the three keys are present; absent ones
     * stay null.
     */
    public ConfigProvider() {
    }

    /**
     * speedtestSyvavelServer stays null with this constructor.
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

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ConfigProvider that = (ConfigProvider) object;

        // speedtestSyvavelServer is left out of equals, hashCode and toString. Providers that
        // differ only in that server compare equal and print alike.
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }

        return speedtestIcmpServer != null ? speedtestIcmpServer.equals(that.speedtestIcmpServer) : that.speedtestIcmpServer == null;
    }

    @Override
    public int hashCode() {
        // id is folded first and the ICMP server second: id "a" (97) with a null server gives
        // 31*97+0 = 3007.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (speedtestIcmpServer != null ? speedtestIcmpServer.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConfigProvider{" +
                "id='" + id + '\'' +
                ", speedtestIcmpServer='" + speedtestIcmpServer + '\'' +
                '}';
    }

    /**
     * This value is not part of hashCode, so changing it through the setter below is the one
     * mutation that leaves a stored provider's hash unchanged in hash-based collections.
     */
    public String getSpeedtestSyvavelServer() {
        return speedtestSyvavelServer;
    }

    public void setSpeedtestSyvavelServer(String speedtestSyvavelServer) {
        this.speedtestSyvavelServer = speedtestSyvavelServer;
    }
}
