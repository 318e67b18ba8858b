/*
 * Holds two lists bound from XML elements: a feature list of untyped objects and a list of
 * parameter definitions. It serves as the image-send, print and scan capability model through the
 * three interfaces it implements. Equality and hashing start from the superclass result and then
 * compare both lists through their getters, so two null lists count as equal.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.SerioImageSendCaps;
import com.obvovan.mfc.phoenix.capabilities.SerioPrintCaps;
import com.obvovan.mfc.phoenix.capabilities.SerioScanCaps;
import com.google.api.client.util.Key;

import java.util.List;

public class PsfLists extends XmlBase
        implements SerioImageSendCaps, SerioPrintCaps, SerioScanCaps {

    /**
     * Typed as Object, so feature entries carry no feature-specific type in this model.
     */
    @Key("psf:Feature")
    protected List<Object> psfFeatureList;

    @Key("psf:ParameterDef")
    protected List<PsfParameterDef> psfParameterDefList;

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsfLists)) return false;
        if (!super.equals(o)) return false;

        PsfLists that = (PsfLists) o;

        if (getPsfFeatureList() != null ?
                !getPsfFeatureList().equals(that.getPsfFeatureList()) :
                that.getPsfFeatureList() != null) return false;
        if (getPsfParameterDefList() != null ?
                !getPsfParameterDefList().equals(that.getPsfParameterDefList()) :
                that.getPsfParameterDefList() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each step multiplies the running value by 31 before adding a list hash. A null list adds
        // 0, which matches equals, where two null lists are equal.
        result = 31 * result + (getPsfFeatureList() != null ?
                getPsfFeatureList().hashCode() : 0);
        result = 31 * result + (getPsfParameterDefList() != null ?
                getPsfParameterDefList().hashCode() : 0);
        return result;
    }

    public List<Object> getPsfFeatureList() {
        return psfFeatureList;
    }

    public List<PsfParameterDef> getPsfParameterDefList() {
        return psfParameterDefList;
    }
}
