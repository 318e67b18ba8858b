/*
 * A named parameter definition that holds a list of properties and supports lookups from a
 * property name to a string value. getPauseSymbol reads the bdi:PauseSymbol property through
 * getPropertyListStringValue. That method falls back to the caller's default at each missing step:
 * no list, no matching property, no value or no text. The static findAll and findFirstOf filter a
 * definition list by the toString form of a PsfParameterDefName.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.capabilities.PhoneNameCaps;
import com.obvovan.mfc.phoenix.capabilities.PhoneNumberCaps;
import com.obvovan.mfc.phoenix.capabilities.ScaleCaps;
import com.obvovan.mfc.phoenix.generic.StringNameChecker;
import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class PsfParameterDef extends PsfName
        implements PhoneNameCaps, PhoneNumberCaps, ScaleCaps {

    @Key("psf:Property")
    private List<PsfProperty> psfPropertyList;

    /**
     * Starts with an empty list rather than null, so lookups on a fresh definition find nothing
     * and return the caller's default.
     */
    public PsfParameterDef() {
        psfPropertyList = new ArrayList<>();
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsfParameterDef)) return false;
        if (!super.equals(o)) return false;

        PsfParameterDef that = (PsfParameterDef) o;

        if (psfPropertyList != null ?
                !psfPropertyList.equals(that.psfPropertyList) :
                that.psfPropertyList != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (psfPropertyList != null ? psfPropertyList.hashCode() : 0);
        return result;
    }

    /**
     * For example, if no property is named p_propertyName, the result is p_defaultValue. If the
     * first match has value text "P", the result is "P", whatever the default is.
     */
    private String getPropertyListStringValue(String p_propertyName, String p_defaultValue) {
        if (psfPropertyList == null) return p_defaultValue;

        PsfProperty propertyFound = PsfProperty.findFirstOf(psfPropertyList, p_propertyName);

        if (propertyFound == null) return p_defaultValue;

        return propertyFound.getPsfValueString(p_defaultValue);
    }

    @Override
    public String getPauseSymbol(String p_defaultValue) {
        return getPropertyListStringValue("bdi:PauseSymbol", p_defaultValue);
    }

    /**
     * Returns null, not an empty list, when either argument is null. The name is passed through
     * toString, so UNKNOWN hands an empty string to the checker.
     */
    public static List<PsfParameterDef> findAll(List<PsfParameterDef> p_psfParameterDefList, PsfParameterDefName p_psfParameterDefName) {
        if ((p_psfParameterDefList == null) || (p_psfParameterDefName == null))
            return null;
        return Utility.findAll(p_psfParameterDefList, new StringNameChecker<>(p_psfParameterDefName.toString()));
    }

    /**
     * Returns the first match in list order, or null when findAll gives null or an empty result.
     */
    public static PsfParameterDef findFirstOf(List<PsfParameterDef> p_psfParameterDefList, PsfParameterDefName p_psfParameterDefName) {
        List<PsfParameterDef> l_psfParameterDefList = PsfParameterDef.findAll(p_psfParameterDefList, p_psfParameterDefName);
        if ((l_psfParameterDefList == null) || (l_psfParameterDefList.size() == 0))
            return null;
        return l_psfParameterDefList.get(0);
    }
}
