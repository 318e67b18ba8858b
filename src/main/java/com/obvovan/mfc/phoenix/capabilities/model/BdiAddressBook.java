/*
 * Holds the address book element parsed from the capabilities XML, filled through the @Key
 * mappings: its general books, its group books and the raw constrained attribute. MfpCapabilities
 * reads the two book containers from here to look up a phone book by type. Equality and hashing
 * cover all three fields on top of what XmlBase contributes.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

public class BdiAddressBook extends XmlBase {
    @Key("bdi:GeneralBooks")
    private BdiGeneralBooks bdiGeneralBooks;
    @Key("bdi:GroupBooks")
    private BdiGroupBooks bdiGroupBooks;
    /**
     * Kept as the raw attribute string; unlike the ConstrainedCaps implementations, this class
     * does not parse it.
     */
    @Key("@bdi:constrained")
    private String constrained;

    public BdiGeneralBooks getBdiGeneralBooks() {
        return bdiGeneralBooks;
    }

    public BdiGroupBooks getBdiGroupBooks() {
        return bdiGroupBooks;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BdiAddressBook))
            return false;
        if (!super.equals(obj))
            return false;

        BdiAddressBook other = (BdiAddressBook)obj;

        if (getBdiGeneralBooks() != null ? !getBdiGeneralBooks().equals(other.getBdiGeneralBooks()) : other.getBdiGeneralBooks() != null)
            return false;
        if (getBdiGroupBooks() != null ? !getBdiGroupBooks().equals(other.getBdiGroupBooks()) : other.getBdiGroupBooks() != null)
            return false;
        if (constrained != null ? !constrained.equals(other.constrained) : other.constrained != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // With all three fields null and an inherited hash h, the result is 31*31*31*h, that is
        // 29791*h.
        int result = super.hashCode();
        result = 31 * result + (getBdiGeneralBooks() != null ? getBdiGeneralBooks().hashCode() : 0);
        result = 31 * result + (getBdiGroupBooks() != null ? getBdiGroupBooks().hashCode() : 0);
        result = 31 * result + (constrained != null ? constrained.hashCode() : 0);
        return result;
    }
}
