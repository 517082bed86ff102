/*
 * Gson fills the list from the "profiles" key; when that key is missing, getProfiles returns null
 * rather than an empty list.
 */
package com.syvavel.androidsdk.om;

import com.syvavel.androidsdk.model.bean.TimUserProfile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The family's profiles, answered by GET family.
 */
public class ProfilesContainer implements Serializable {

    @SerializedName("profiles")
    private java.util.List<TimUserProfile> profiles;

    public java.util.List<TimUserProfile> getProfiles() {
        return profiles;
    }
}
