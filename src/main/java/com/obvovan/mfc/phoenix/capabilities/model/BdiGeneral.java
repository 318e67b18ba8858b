/*
 * Holds the bdi:General element of the capabilities XML as the google-http-client XML parser fills
 * it through the @Key names, and gives it value equality. Only the address book and fax sections
 * have getters; bdi:Common and the constrained attribute take part only in equals and hashCode.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

/**
 * The bdi:General section: common features, the address book and the fax caps, each null when
 * absent.
 */
public class BdiGeneral extends XmlBase {
    @Key("bdi:Common")
    private BdiCommon bdiCommon;
    @Key("bdi:AddressBook")
    private BdiAddressBook bdiAddressBook;
    @Key("bdi:Fax")
    private BdiFax bdiFax;
    /**
     * Kept as the raw attribute string; nothing here maps it to a typed value.
     */
    @Key("@bdi:constrained")
    private String constrained;

    public BdiAddressBook getBdiAddressBook() {
        return bdiAddressBook;
    }

    public BdiFax getBdiFax() {
        return bdiFax;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BdiGeneral))
            return false;
        // Whatever XmlBase compares must match as well, so the checks below run only after the
        // base state agrees.
        if (!super.equals(obj))
            return false;

        BdiGeneral other = (BdiGeneral)obj;

        // Each field is compared null-safely: two nulls count as equal, while null against a value
        // does not.
        if (bdiCommon != null ? !bdiCommon.equals(other.bdiCommon) : other.bdiCommon != null)
            return false;
        if (bdiAddressBook != null ? !bdiAddressBook.equals(other.bdiAddressBook) : other.bdiAddressBook != null)
            return false;
        if (bdiFax != null ? !bdiFax.equals(other.bdiFax) : other.bdiFax != null)
            return false;
        if (constrained != null ? !constrained.equals(other.constrained) : other.constrained != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash and folds in the same fields as equals, in the same order with
        // the 31 multiplier, so objects that are equal always hash equal.
        int result = super.hashCode();
        result = 31 * result + (bdiCommon != null ? bdiCommon.hashCode() : 0);
        result = 31 * result + (bdiAddressBook != null ? bdiAddressBook.hashCode() : 0);
        result = 31 * result + (bdiFax != null ? bdiFax.hashCode() : 0);
        result = 31 * result + (constrained != null ? constrained.hashCode() : 0);
        return result;
    }
}
