/*
 * Mutable input for submit: a cloud job ticket plus page content; Lombok setters return this, so
 * calls chain.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import com.obvovan.mfc.gcp.descriptor.CJT;
import com.google.api.client.http.HttpContent;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SubmitParams {

    public CJT.CloudJobTicket cloudJobTicket;
    public HttpContent content;
}
