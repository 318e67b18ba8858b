/*
 * Holds the text content of a ba:sort-string element. getValue is package-private, so callers
 * elsewhere reach it through Vcard.getSortString, which substitutes a default when the text is
 * null or empty.
 */
package com.obvovan.mfc.phoenix.vcards;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

public class BaSortString extends XmlBase {
    @Key("text")
    private String text;

    String getValue() {
        return text;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof BaSortString)) return false;
        if (!super.equals(o)) return false;

        final BaSortString that = (BaSortString) o;

        return text != null ? text.equals(that.text) : that.text == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }
}
