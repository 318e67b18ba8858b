package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import com.google.api.client.testing.http.MockLowLevelHttpResponse;

/**
 * A mock HTTP response for {@code application/xml}.
 */
public class MockXmlHttpResponse extends MockLowLevelHttpResponse {
}
