/*
 * Holds at most one pushed-back line, which the next readLine returns before reading goes on from
 * the wrapped stream.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class BufferedReaderEx extends BufferedReader {
    private String overFlowBuffer = null;

    public BufferedReaderEx(Reader in) {
        super(in);
    }

    @Override
    public String readLine() throws IOException {
        String line;
        if (overFlowBuffer != null) {
            line = overFlowBuffer;
            overFlowBuffer = null;
            return line;
        } else {
            return super.readLine();
        }
    }

    /**
     * A second call before readLine replaces the held line, and passing null clears it.
     */
    public void setOverFlowBuffer(String overFlowBuffer) {
        this.overFlowBuffer = overFlowBuffer;
    }
}
