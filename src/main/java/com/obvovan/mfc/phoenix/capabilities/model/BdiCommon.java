/*
 * Maps a common XML section into two lists: psf:Feature elements kept as untyped objects and
 * psf:Property elements parsed into PsfProperty. Equality compares both lists element by element
 * through List.equals after the XmlBase check, and the hash folds them in the same order.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

import java.util.List;

public class BdiCommon extends XmlBase {
    /**
     * Feature children are stored as plain Object, so comparing them depends on whatever values
     * the parser puts in the list.
     */
    @Key("psf:Feature")
    private List<Object> psfFeatureList;
    @Key("psf:Property")
    private List<PsfProperty> psfPropertyList;

    public List<Object> getPsfFeatureList() {
        return psfFeatureList;
    }

    public List<PsfProperty> getPsfPropertyList() {
        return psfPropertyList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BdiCommon))
            return false;
        if (!super.equals(obj))
            return false;

        BdiCommon other = (BdiCommon)obj;

        if (getPsfFeatureList() != null ? !getPsfFeatureList().equals(other.getPsfFeatureList()) : other.getPsfFeatureList() != null)
            return false;
        if (getPsfPropertyList() != null ? !getPsfPropertyList().equals(other.getPsfPropertyList()) : other.getPsfPropertyList() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getPsfFeatureList() != null ? getPsfFeatureList().hashCode() : 0);
        result = 31 * result + (getPsfPropertyList() != null ? getPsfPropertyList().hashCode() : 0);
        return result;
    }
}
