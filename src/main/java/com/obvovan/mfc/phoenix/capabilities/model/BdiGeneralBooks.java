/*
 * Holds the bdi:GeneralBooks element as the XML parser fills it through the @Key names, with value
 * equality over the base state, the book list and the constrained attribute.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * The bdi:GeneralBooks list; null when no bdi:GeneralBook element is present.
 */
public class BdiGeneralBooks extends XmlBase {
    @Key("bdi:GeneralBook")
    private List<BdiGeneralBook> bdiGeneralBookList;
    @Key("@bdi:constrained")
    private String constrained;

    /**
     * Returns the parsed list itself or null, not a copy, so a caller that changes it changes this
     * object's equality and hash.
     */
    public List<BdiGeneralBook> getBdiGenerakBookList() {
        return bdiGeneralBookList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BdiGeneralBooks))
            return false;
        if (!super.equals(obj))
            return false;

        BdiGeneralBooks other = (BdiGeneralBooks)obj;

        // List equality is element by element in order, so the same books in another order make
        // two objects unequal.
        if (bdiGeneralBookList != null ? !bdiGeneralBookList.equals(other.bdiGeneralBookList) : other.bdiGeneralBookList != null)
            return false;
        if (constrained != null ? !constrained.equals(other.constrained) : other.constrained != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (bdiGeneralBookList != null ? bdiGeneralBookList.hashCode() : 0);
        result = 31 * result + (constrained != null ? constrained.hashCode() : 0);
        return result;
    }
}
