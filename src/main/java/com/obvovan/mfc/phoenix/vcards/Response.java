/*
 * Maps one response element's location and status; Responses.isSuccess checks each of these
 * against status 100.
 */
package com.obvovan.mfc.phoenix.vcards;

import com.obvovan.mfc.phoenix.XmlBase;
import com.google.api.client.util.Key;

public class Response extends XmlBase {
    /**
     * Shared success value with status 100 and location -1. equals compares both fields, so a
     * parsed response with a real location does not equal it.
     */
    public static final Response RESPONSE_SUCCESS = new Response(100);

    @Key("location")
    private int location = -1;

    @Key("status")
    private int status = -1;

    public Response() {
        // NO-OP
    }

    public Response(final int status) {
        this.status = status;
    }

    public Response(final int location, final int status) {
        this.location = location;
        this.status = status;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Response)) return false;
        if (!super.equals(o)) return false;

        final Response response = (Response) o;

        if (location != response.location) return false;
        return getStatus() == response.getStatus();

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + location;
        result = 31 * result + getStatus();
        return result;
    }

    public int getStatus() {
        return this.status;
    }
}
