/*
 * Holds a value element's type attribute and its text content. getString returns the text, or the
 * given default when the text is null, and ignores the type.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

public class PsfValue extends XmlBase {

    @Key("@xsi:type")
    private String xsiType;

    @Key("text()")
    private String text;

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsfValue)) return false;
        if (!super.equals(o)) return false;

        PsfValue psfValue = (PsfValue) o;

        // Both the type attribute and the text take part in equality, so values with the same text
        // but different types are not equal.
        if (xsiType != null ?
                !xsiType.equals(psfValue.xsiType) :
                psfValue.xsiType != null) return false;
        if (text != null ?
                !text.equals(psfValue.text) :
                psfValue.text != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (xsiType != null ? xsiType.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    /**
     * An empty text is returned as it is; only null falls back to the default.
     */
    public String getString(String defaultValue) {
        return (text != null) ? text : defaultValue;
    }
}
