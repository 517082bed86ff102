/*
 * Holds an ESRB descriptor as an id and label pair, read from JSON keys of the same names, with
 * value equality over both fields.
 */
package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model for an ESRB descriptor
 */
public class EsrbDescriptor implements Serializable
{

    @SerializedName("id")
    private String id;
    @SerializedName("label")
    private String label;

    public EsrbDescriptor()
    {

    }

    public EsrbDescriptor(String id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EsrbDescriptor that = (EsrbDescriptor) o;

        // This null-safe check has the same effect as Objects.equals: a null id matches only
        // another null id.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return label != null ? label.equals(that.label) : that.label == null;

    }

    @Override
    public int hashCode()
    {
        // Uses the 31-multiplier scheme with 0 standing for a null field, so a descriptor whose id
        // and label are both null hashes to 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Wraps both values in single quotes, so a null field prints as 'null'.
        return "EsrbDescriptor{" +
                "id='" + id + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
