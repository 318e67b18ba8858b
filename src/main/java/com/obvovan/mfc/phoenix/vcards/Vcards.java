/*
 * Maps the root element holding a model attribute and a list of vcard entries. The vCard 4.0 XML
 * namespace is the default, and the ba prefix covers the extension attributes. setPhoneBookType
 * records the type in this collection's own Local and pushes it to each card already in the list.
 * Cards added afterwards keep their default Speed until it is called again.
 */
package com.obvovan.mfc.phoenix.vcards;

import com.obvovan.mfc.phoenix.XmlRootElement;
import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.util.ArrayList;
import java.util.List;

public class Vcards extends XmlRootElement {

    public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY;

    static {
        NAMESPACE_DICTIONARY = new XmlNamespaceDictionary();
        NAMESPACE_DICTIONARY.set("", "urn:ietf:params:xml:ns:vcard-4.0");
        NAMESPACE_DICTIONARY.set("ba", "http://schemas.brother.info/mfc/controller/phx/2013/04/addressbookschemakeywords");
    }

    @SuppressWarnings("unused")
    @Key("@ba:model")
    private String baModel = String.valueOf("UNKNOWN");

    @Key("vcard")
    private List<Vcard> vcard = new ArrayList<>();

    public Vcards() {
        local = new Local();
    }

    @SuppressWarnings({"PMD.IfStmtsMustUseBraces"})
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Vcards)) return false;
        if (!super.equals(o)) return false;

        final Vcards vcards = (Vcards) o;

        if (baModel != null ? !baModel.equals(vcards.baModel) : vcards.baModel != null) return false;
        return getVcard() != null ? getVcard().equals(vcards.getVcard()) : vcards.getVcard() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (baModel != null ? baModel.hashCode() : 0);
        result = 31 * result + (getVcard() != null ? getVcard().hashCode() : 0);
        return result;
    }

    public List<Vcard> getVcard() {
        return vcard;
    }

    public Vcards setPhoneBookType(final PhoneBookType phoneBookType) {
        ((Local)local).phoneBookType = phoneBookType;
        // If the list is null, only the collection's own type is recorded.
        if (vcard != null) {
            for (Vcard vcard : this.vcard) {
                vcard.setPhoneBookType(phoneBookType);
            }
        }
        return this;
    }

    /**
     * Separate from Vcard.Local; both extend LocalBase, and each class casts local to its own
     * Local.
     */
    private static class Local extends LocalBase {
        private PhoneBookType phoneBookType = PhoneBookType.Speed;
    }

}
