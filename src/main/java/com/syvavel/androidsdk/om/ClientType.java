package com.syvavel.androidsdk.om;

/**
 * The kind of client a device is, as sent to the web app and in the API user agent.
 */
public enum ClientType {
    TV("AndroidTV"),
    TABLET("AndroidTablet"),
    PHONE("AndroidPhone");

    private final String value;

    ClientType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
