/*
 * Maps the ba:member children of a ba:members element as a list of untyped objects, so each member
 * is kept without a fixed schema. Equality and hashing add that list to whatever the base type
 * compares.
 */
package com.obvovan.mfc.phoenix.vcards;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

import java.util.List;

public class BaMembers extends XmlBase {
    @SuppressWarnings({"PMD.LooseCoupling"})
    @Key("ba:member")
    private List<Object> baMember;

    public BaMembers() {
        // NO-OP
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof BaMembers)) return false;
        if (!super.equals(o)) return false;

        final BaMembers baMembers = (BaMembers) o;

        // The field has no initializer, so two instances that never received members both hold
        // null and compare equal.
        return baMember != null ? baMember.equals(baMembers.baMember) : baMembers.baMember == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (baMember != null ? baMember.hashCode() : 0);
        return result;
    }
}
