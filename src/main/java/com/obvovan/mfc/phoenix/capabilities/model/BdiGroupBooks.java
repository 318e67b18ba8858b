/*
 * Holds the bdi:GroupBooks element as the XML parser fills it through the @Key names, with value
 * equality over the base state, the group-book list and the constrained attribute.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * The bdi:GroupBooks list; null when no bdi:GroupBook element is present.
 */
public class BdiGroupBooks extends XmlBase {
    @Key("bdi:GroupBook")
    private List<BdiGroupBook> bdiGroupBookList;
    @Key("@bdi:constrained")
    private String constrained;

    /**
     * Returns the field reference, null when the element was absent; callers should check for null
     * before iterating.
     */
    public List<BdiGroupBook> getBdiGroupBookList() {
        return bdiGroupBookList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BdiGroupBooks))
            return false;
        if (!super.equals(obj))
            return false;

        BdiGroupBooks other = (BdiGroupBooks)obj;

        // Compared in list order; a null list and an empty list are not equal.
        if (bdiGroupBookList != null ? !bdiGroupBookList.equals(other.bdiGroupBookList) : other.bdiGroupBookList != null)
            return false;
        if (constrained != null ? !constrained.equals(other.constrained) : other.constrained != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (bdiGroupBookList != null ? bdiGroupBookList.hashCode() : 0);
        result = 31 * result + (constrained != null ? constrained.hashCode() : 0);
        return result;
    }
}
