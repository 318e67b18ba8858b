/*
 * A named property element that may hold one value and a list of options, with package-level
 * lookups by name that PsfParameterDef uses. getPsfValueString returns the value's text, or the
 * caller's default when the value or its text is absent. findFirstOf builds on findAll and takes
 * the first match, so both methods treat a null result as "nothing found".
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.generic.StringNameChecker;
import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import java.util.List;

@SuppressWarnings("unchecked")
public class PsfProperty extends PsfName {

    @Key("psf:Value")
    private PsfValue psfValue;

    @Key("psf:Option")
    private List<Object> psfOptionList;

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsfProperty)) return false;
        if (!super.equals(o)) return false;

        PsfProperty that = (PsfProperty) o;

        if (psfValue != null ?
                !psfValue.equals(that.psfValue) :
                that.psfValue != null) return false;
        if (getPsfOptionList() != null ?
                !getPsfOptionList().equals(that.getPsfOptionList()) :
                that.getPsfOptionList() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (psfValue != null ? psfValue.hashCode() : 0);
        result = 31 * result + (getPsfOptionList() != null ? getPsfOptionList().hashCode() : 0);
        return result;
    }

    public List<Object> getPsfOptionList() {
        return psfOptionList;
    }

    /**
     * Falls back twice: a missing psf:Value element and a value with null text both yield deflt.
     */
    public String getPsfValueString(String deflt) {
        return (psfValue == null) ? deflt : psfValue.getString(deflt);
    }

    /**
     * Returns null rather than an empty list when the list or the name is null. findFirstOf checks
     * for both null and empty.
     */
    static List<PsfProperty> findAll(List<PsfProperty> p_psfPropertyList, String p_name) {
        if ((p_psfPropertyList == null) || (p_name == null))
            return null;
        return Utility.findAll(p_psfPropertyList, new StringNameChecker<>(p_name));
    }

    /**
     * Returns element 0, so when several properties share a name, the earliest one in the list
     * wins.
     */
    static PsfProperty findFirstOf(List<PsfProperty> p_psfPropertyList, String p_name) {
        List<PsfProperty> l_psfPropertyList = PsfProperty.findAll(p_psfPropertyList, p_name);
        if ((l_psfPropertyList == null) || (l_psfPropertyList.size() == 0))
            return null;
        return l_psfPropertyList.get(0);
    }
}
