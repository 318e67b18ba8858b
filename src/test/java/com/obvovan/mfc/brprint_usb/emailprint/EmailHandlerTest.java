package com.obvovan.mfc.brprint_usb.emailprint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The plain-text mail body that the pre-preview loads as HTML. */
public class EmailHandlerTest {

    @Test
    public void plainTextIsEscapedLinkedAndKeepsItsLines() {
        assertEquals("a &lt;b&gt; &amp; c\nsee <a href=\"http://127.0.0.1/x?a=1&amp;b=2\">"
                        + "http://127.0.0.1/x?a=1&amp;b=2</a> now",
                EmailHandler.reloadUiFromBody("a <b> & c\nsee http://127.0.0.1/x?a=1&b=2 now", null));
        assertEquals("<p>html</p>", EmailHandler.reloadUiFromBody("text", "<p>html</p>"));
    }
}
