/*
 * Maps one vCard entry of the address book: a display name, a sort string, telephone and email
 * lists, and ba-prefixed attributes for dial id, group id, address and members. Accessors that
 * take a default return it whenever the element is missing, its text is null, or it is empty. Each
 * instance keeps a Local holder whose phone-book type starts as Speed and is overwritten by
 * Vcards.setPhoneBookType, which passes the collection's type to every card in its list. Equality
 * and hashing cover every mapped field on top of the base class.
 */
package com.obvovan.mfc.phoenix.vcards;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Vcard extends XmlBase {
    /**
     * Holds per-instance state outside the XML mapping; as an inner class, each Local is tied to
     * the Vcard that created it.
     */
    class Local extends LocalBase {
        PhoneBookType phoneBookType = PhoneBookType.Speed;
    }

    // Orders contact entries by their index
    private static final Comparator<ContactInfoBase> mComparator = new Comparator<ContactInfoBase>() {
        @Override
        public int compare(final ContactInfoBase lhs, final ContactInfoBase rhs) {
            // Subtracting the indices gives ascending order: for indices 3 and 1 the result is 2,
            // so the entry with index 1 sorts first.
            return lhs.getIndex() - rhs.getIndex();
        }
    };

    @SuppressWarnings("unused")
    public static class ContactInfoBase extends XmlBase {
        /**
         * Stays -1 until an index attribute is read, so an entry without one sorts ahead of any
         * entry with index 0 or above.
         */
        @Key("@ba:index")
        private int index = -1;

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof ContactInfoBase)) return false;
            if (!super.equals(o)) return false;

            final ContactInfoBase that = (ContactInfoBase) o;

            return getIndex() == that.getIndex();
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + getIndex();
            return result;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class Fn extends XmlBase {
        @Key("text")
        public String text;

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof Fn)) return false;
            if (!super.equals(o)) return false;

            final Fn fn = (Fn) o;

            return text != null ? text.equals(fn.text) : fn.text == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (text != null ? text.hashCode() : 0);
            return result;
        }
    }

    public static class Tel extends ContactInfoBase {
        @Key("text")
        public String text;

        @SuppressWarnings("PMD.IfStmtsMustUseBraces")
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (!(o instanceof Tel)) return false;

            final Tel tel = (Tel) o;

            // Text is compared before the base comparison, which then checks the index, so two Tel
            // entries match only when both number and index agree.
            if (!Utility.safeEquals(text, tel.text)) return false;
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // Hashes only the text; equal Tels share their text, so this stays consistent with
            // equals.
            return text != null ? text.hashCode() : 0;
        }

        public String getNumber(final String defVal) {
            // Empty or missing text yields defVal; for example, text "" with defVal "-" returns
            // "-".
            if (this.text == null || this.text.length() < 1) {
                return defVal;
            }
            return this.text;
        }
    }

    @Key("@ba:dial-id")
    private String baDialId;

    @Key("fn")
    private Fn fn;

    @Key("ba:sort-string")
    private BaSortString baSortString;

    @Key("tel")
    private List<Tel> tel = new ArrayList<>();

    @SuppressWarnings({"PMD.LooseCoupling"})
    @Key("email")
    private List<Object> email = new ArrayList<>();

    @Key("@ba:group-id")
    public String baGroupId;

    @SuppressWarnings("unused")
    @Key("@ba:address")
    public String baAddress;

    @Key("ba:members")
    public BaMembers baMembers;

    @Deprecated
    public Vcard() {
        // Installs the Local that setPhoneBookType casts back to, so that cast holds for instances
        // built here.
        local = new Local();
    }

    @SuppressWarnings({"PMD.AvoidBranchingStatementAsLastInLoop",
            "PMD.CompareObjectsWithEquals"
    })
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Vcard)) return false;
        if (!super.equals(o)) return false;

        final Vcard vcard = (Vcard) o;

        if (baDialId != null ? !baDialId.equals(vcard.baDialId) : vcard.baDialId != null) return false;

        if (fn != null ? !fn.equals(vcard.fn) : vcard.fn != null) return false;

        if (baSortString != null ? !baSortString.equals(vcard.baSortString) : vcard.baSortString != null) return false;

        // The lists are compared element by element in order, so the same numbers in a different
        // order make two cards unequal.
        if (getTel() != null ? !getTel().equals(vcard.getTel()) : vcard.getTel() != null) return false;

        if (getEmail() != null ? !getEmail().equals((vcard.getEmail())) : vcard.getEmail() != null) return false;

        if (baGroupId != null ? !baGroupId.equals(vcard.baGroupId) : vcard.baGroupId != null) return false;

        if (baAddress != null ? !baAddress.equals(vcard.baAddress) : vcard.baAddress != null) return false;

        return baMembers != null ? baMembers.equals(vcard.baMembers) : vcard.baMembers == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (baDialId != null ? baDialId.hashCode() : 0);
        result = 31 * result + (fn != null ? fn.hashCode() : 0);
        result = 31 * result + (baSortString != null ? baSortString.hashCode() : 0);
        result = 31 * result + (getTel() != null ? getTel().hashCode() : 0);
        result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
        result = 31 * result + (baGroupId != null ? baGroupId.hashCode() : 0);
        result = 31 * result + (baAddress != null ? baAddress.hashCode() : 0);
        result = 31 * result + (baMembers != null ? baMembers.hashCode() : 0);
        return result;
    }

    /**
     * Package-private. Vcards calls it to give each card the type set on the collection, and it
     * returns this so calls can be chained.
     */
    Vcard setPhoneBookType(final PhoneBookType phoneBookType) {
        ((Local)local).phoneBookType = phoneBookType;
        return this;
    }

    public String getName(final String defVal) {
        if (this.fn == null || this.fn.text == null || this.fn.text.length() < 1) {
            return defVal;
        }
        return this.fn.text;
    }

    public String getSortString(final String defVal) {
        // getValue is called up to three times; each call only returns the field, so the checks
        // and the result see the same text.
        if (baSortString == null || baSortString.getValue() == null || baSortString.getValue().length() < 1) {
            return defVal;
        }
        return baSortString.getValue();
    }

    @SuppressWarnings("unused")
    public List<Tel> getTel() {
        return tel;
    }

    public List<Object> getEmail() {
        return email;
    }
}
