package com.syvavel.androidsdk.model.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * The type TimUserProfile.
 */
public class TimUserProfile implements Serializable
{
    @SerializedName("id")
    private String id;

    /**
     * The only JSON key here in snake_case. Gson matches it exactly, so renaming it breaks
     * parsing.
     */
    @SerializedName("partner_id")
    private String partnerId;

    @SerializedName("avatarId")
    private String avatarId;

    @SerializedName("nickname")
    private String nickname;

    /**
     * Gson maps by the SerializedName keys, so these keys must stay "isPinLocked", "isMaster" and
     * "isKid" whatever the fields are called.
     */
    @SerializedName("isPinLocked")
    private boolean isPinLocked;

    @SerializedName("isMaster")
    private boolean isMaster;

    @SerializedName("isKid")
    private boolean isKid;

    /**
     * A plain flag read from the "userProfile" key, not a nested profile object.
     */
    @SerializedName("userProfile")
    private boolean userProfile;

    /**
     * Instantiates a new TimUserProfile.
     */
    public TimUserProfile()
    {
        //default constructor
    }

    /**
     * Instantiates a new master TimUserProfile.
     *
     * @param avatarId the avatar ID
     * @param nickname the nickname
     */
    public TimUserProfile(String avatarId, String nickname)
    {
        // This constructor always marks the profile as master. id and partnerId stay null until
        // set.
        this.avatarId = avatarId;
        this.nickname = nickname;
        this.isMaster = true;
    }

    /**
     * Gets  ID.
     *
     * @return the ID
     */
    public String getId()
    {
        return id;
    }

    /**
     * Sets ID.
     *
     * @param id the ID
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Gets partner ID.
     *
     * @return the partner ID
     */
    public String getPartnerId()
    {
        return partnerId;
    }

    /**
     * Sets partner ID.
     *
     * @param partnerId the partner ID
     */
    public void setPartnerId(String partnerId)
    {
        this.partnerId = partnerId;
    }

    /**
     * Gets avatar ID.
     *
     * @return the avatar ID
     */
    public String getAvatarId()
    {
        return avatarId;
    }

    /**
     * Sets avatar ID.
     *
     * @param avatarId the avatar ID
     */
    public void setAvatarId(String avatarId)
    {
        this.avatarId = avatarId;
    }

    /**
     * Gets nickname.
     *
     * @return the nickname
     */
    public String getNickname()
    {
        return nickname;
    }

    /**
     * Sets nickname.
     *
     * @param nickname the nickname
     */
    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    /**
     * Is pin locked boolean.
     *
     * @return the boolean
     */
    public boolean isPinLocked()
    {
        return isPinLocked;
    }

    /**
     * Sets pin locked.
     *
     * @param pinLocked the pin locked
     */
    public void setPinLocked(boolean pinLocked)
    {
        isPinLocked = pinLocked;
    }

    /**
     * Is master boolean.
     *
     * @return the boolean
     */
    public boolean isMaster()
    {
        return isMaster;
    }

    /**
     * Sets master.
     *
     * @param master the master
     */
    public void setMaster(boolean master)
    {
        isMaster = master;
    }

    /**
     * Is kid boolean.
     *
     * @return the boolean
     */
    public boolean isKid()
    {
        return this.isKid;
    }

    /**
     * Sets kid.
     *
     * @param kid the kid
     */
    public void setKid(boolean kid)
    {
        this.isKid = kid;
    }

    /**
     * Is user profile boolean.
     *
     * @return the boolean
     */
    public boolean isUserProfile()
    {
        return this.userProfile;
    }

    /**
     * Sets user profile.
     *
     * @param userProfile the user profile
     */
    public void setUserProfile(boolean userProfile)
    {
        this.userProfile = userProfile;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        // Compares exact classes, so a subclass instance never equals a TimUserProfile.
        if (o == null || getClass() != o.getClass())
            return false;

        TimUserProfile profile = (TimUserProfile) o;

        // Only id, avatarId, nickname and the pin and master flags count. Two profiles that differ
        // only in partnerId, isKid or userProfile are equal.
        return isPinLocked == profile.isPinLocked
                && isMaster == profile.isMaster
                && Objects.equals(id, profile.id)
                && Objects.equals(avatarId, profile.avatarId)
                && Objects.equals(nickname, profile.nickname);
    }

    @Override
    public int hashCode()
    {
        // Must hash exactly the fields equals compares. Adding a field to one and not the other
        // breaks use in HashSet and HashMap.
        return Objects.hash(id, avatarId, nickname, isPinLocked, isMaster);
    }
}
