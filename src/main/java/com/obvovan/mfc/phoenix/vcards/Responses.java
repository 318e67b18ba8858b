/*
 * Maps a root element carrying an overall status and a list of response children, read with the ba
 * namespace plus an empty default namespace. isSuccess runs three checks in order against 100: the
 * base class's own test, then the root status, then each child's status.
 */
package com.obvovan.mfc.phoenix.vcards;

import com.obvovan.mfc.phoenix.XmlRootElement;
import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"PMD.UseConcurrentHashMap"})
public class Responses extends XmlRootElement {

    public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY;
    static {
        NAMESPACE_DICTIONARY = new XmlNamespaceDictionary();
        NAMESPACE_DICTIONARY.set("ba", "http://schemas.brother.info/mfc/controller/phx/2013/04/addressbookschemakeywords");
        // Maps the empty prefix to an empty namespace, so unprefixed elements such as status and
        // response are read with no namespace.
        NAMESPACE_DICTIONARY.set("", "");
    }

    @Key("status")
    public int status = 100;

    @Key("response")
    private List<Response> response = new ArrayList<>();

    public Responses() {
        // NO-OP
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Responses)) return false;
        if (!super.equals(o)) return false;

        final Responses responses = (Responses) o;

        if (getStatus() != responses.getStatus()) return false;
        return getResponse() != null ? getResponse().equals(responses.getResponse()) : responses.getResponse() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getStatus();
        result = 31 * result + (getResponse() != null ? getResponse().hashCode() : 0);
        return result;
    }

    @Override
    public boolean isSuccess() {
        if (!super.isSuccess()) {
            return false;
        }

        if (status != 100) {
            return false;
        }

        // An empty response list passes this loop, leaving success to the base check and the root
        // status. The first child whose status is not 100 ends the scan.
        for (final Response res : response) {
            if (res.getStatus() != 100) {
                return false;
            }
        }
        return true;
    }

    public List<Response> getResponse() {
        return this.response;
    }

    public int getStatus() {
        return status;
    }
}
