/*
 * Root of a parsed Phoenix reply. It holds the element's text content, mapped by @Key("text()"),
 * and an exception field whose presence marks failure. isSuccess is true only while e is null,
 * which executeGetMfpCapabilities checks before caching. Equality and hashCode extend XmlBase's
 * with both fields.
 */
package com.obvovan.mfc.phoenix;

import com.google.api.client.util.Key;

public class XmlRootElement extends XmlBase {

    public Exception e = null;

    @Key("text()")
    public String text;

    public XmlRootElement() {
    }

    public boolean isSuccess() {
        return e == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof XmlRootElement)) return false;
        if (!super.equals(o)) return false;
        XmlRootElement that = (XmlRootElement) o;
        if (e != null ? !e.equals(that.e) : that.e != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (e != null ? e.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }
}
