package com.obvovan.mfc.phoenix.serio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.serio.event.JobDoneEvent;
import com.obvovan.mfc.phoenix.serio.event.JobReceivedEvent;
import com.obvovan.mfc.phoenix.serio.event.SerioEventException;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerioEventFetchTest {

    private static final String MULTIPART = "--b0\r\n"
            + "Content-Disposition: form-data; name=\"session_id\"\r\n\r\n"
            + "session_id=9\r\n"
            + "--b0\r\n"
            + "Content-Disposition: form-data; name=\"Event\"\r\n"
            + "Content-Type: application/xml; charset=UTF-8\r\n\r\n"
            + "<Event version=\"1.0\"><JobDone><ErrorInfo>1</ErrorInfo><NumPages>2</NumPages></JobDone>"
            + "<JobReceived/></Event>\r\n"
            + "--b0--\r\n";

    @Test
    public void multipartEventReplyParsedIntoEvents() throws Exception {
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                MockLowLevelHttpResponse response = url.contains("create_session")
                        ? new MockLowLevelHttpResponse().setContentType("application/x-www-form-urlencoded").setContent("session_id=9")
                        : new MockLowLevelHttpResponse().setContentType("multipart/form-data; boundary=b0").setContent(MULTIPART);
                return new MockLowLevelHttpRequest(url).setResponse(response);
            }
        };
        SerioControl pc = new PhoenixControl("localhost", "ua", null, transport);
        pc.createSession();
        SerioEvent event = pc.executeFetch();

        assertEquals(9, event.getSessionId());
        List<SerioEventException> events = event.getReceivedEventList();
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof JobReceivedEvent);
        JobDoneEvent done = (JobDoneEvent) events.get(1);
        assertTrue(done.isSuccess());
        assertEquals(2, done.getNumPages());
    }
}
