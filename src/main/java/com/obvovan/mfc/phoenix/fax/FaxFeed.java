package com.obvovan.mfc.phoenix.fax;

import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.io.Serializable;
import java.util.List;

/*
    Atom feed of received faxes (fax hold mode).
*/
@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection"})
public class FaxFeed implements Serializable {

    // Shared dictionary for parsing this feed. Unprefixed keys resolve to Atom, and the "bf:" keys
    // in FaxEntry resolve to the fax schema namespace.
    public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY =
            new XmlNamespaceDictionary();

    static {
        // empty key: Atom becomes the default namespace for elements without prefix
        NAMESPACE_DICTIONARY.set("", "http://www.w3.org/2005/Atom");
        // "bf" prefix for the fax schema keywords
        NAMESPACE_DICTIONARY.set("bf", "http://schemas.brother.info/mfc/controller/phx/2013/04/faxschemakeywords");
    }

    @Key("id")
    private String id;

    @Key("updated")
    private String updatedTime;

    @Key("entry")
    private List<FaxEntry> faxEntryList;


    public List<FaxEntry> getFaxEntryList() {
        return faxEntryList;
    }

    // Stores the given list itself, not a copy.
    public void setFaxEntryList(List<FaxEntry> p_faxEntryList) {
        faxEntryList = p_faxEntryList;
    }
}
