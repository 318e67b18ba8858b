/*
 * Base for objects parsed from Phoenix XML, adding serialization, equality and cloning. Equality
 * and hashCode use only _user and local, so a subclass's own fields count only if it overrides
 * both methods. clone copies the object with Data.clone and then replaces local with its own copy,
 * so the clone never shares the local holder.
 */
package com.obvovan.mfc.phoenix;

import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Data;

import java.io.Serializable;

public class XmlBase implements Serializable, Cloneable {

    private static final long serialVersionUID = -1L;

    /**
     * A value attached by the caller; it takes part in equals and hashCode.
     */
    private Object _user = null;

    public XmlBase() {
    }

    protected LocalBase local = null;

    /**
     * Holder for extra serializable state. Its clone copies through Utility.serializableCopy, and
     * both checked exceptions are rethrown unchecked.
     */
    public static class LocalBase implements Serializable, Cloneable {

        protected LocalBase() {

        }

        @Override
        public LocalBase clone() {
            try {
                super.clone();
                return Utility.serializableCopy(this);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("local copy value clone err", e);
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("local copy value clone err2", e);
            }
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = "CN_IDIOM_NO_SUPER_CALL",
            justification = "clone is annotation field and local only. alternate use Data.clone()")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof XmlBase)) return false;
        XmlBase that = (XmlBase) o;
        if (_user != null ? !_user.equals(that._user) : that._user != null) return false;
        if (local != null ? !local.equals(that.local) : that.local != null) return false;
        return true;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = "CN_IDIOM_NO_SUPER_CALL",
            justification = "clone is annotation field and local only. alternate use Data.clone()")
    @Override
    public int hashCode() {
        int result = _user != null ? _user.hashCode() : 0;
        result = 31 * result + (local != null ? local.hashCode() : 0);
        return result;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = "CN_IDIOM_NO_SUPER_CALL",
            justification = "clone is annotation field and local only. alternate use Data.clone()")
    @Override
    public XmlBase clone() {
        // Data.clone copies the object first, and then local is replaced with a separate copy.
        XmlBase clone = Data.clone(this);
        if (null != local) {
            clone.local = local.clone();
        }
        return clone;
    }
}
