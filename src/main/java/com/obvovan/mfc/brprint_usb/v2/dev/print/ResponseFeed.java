/*
 * Outcome of a submit call: success flag, message text and numeric error code.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class ResponseFeed {

    public boolean success;
    public String message;
    public int errorCode;
}
