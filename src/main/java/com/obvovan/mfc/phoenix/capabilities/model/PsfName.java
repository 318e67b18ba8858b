/*
 * Base for capability elements that carry a name attribute, which it exposes through getNameString
 * so the generic StringNameChecker can work with it. PsfParameterDef and PsfProperty extend it,
 * and their equality builds on this name comparison.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.CapsBase;
import com.obvovan.mfc.phoenix.generic.StringNameChecker;
import com.google.api.client.util.Key;

@SuppressWarnings("unchecked")
public class PsfName extends XmlBase
        implements CapsBase, StringNameChecker.StringNameInterface {

    @Key("@name")
    protected String name;

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsfName)) return false;
        if (!super.equals(o)) return false;

        PsfName psfName = (PsfName) o;

        // Two null names are equal, while a null name and a non-null name are not.
        if (name != null ?
                !name.equals(psfName.name) :
                psfName.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Returns the raw attribute, which stays null when no name attribute was bound.
     */
    @Override
    public String getNameString() {
        return name;
    }
}
