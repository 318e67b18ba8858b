package com.obvovan.mfc.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubPhoenixHttpTransport;
import com.obvovan.mfc.phoenix.capabilities.Capabilities;
import com.obvovan.mfc.phoenix.capabilities.GeneralPhoneBookCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.serio.SerioControl;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.obvovan.mfc.phoenix.vcards.Responses;
import com.obvovan.mfc.phoenix.vcards.Vcard;
import com.obvovan.mfc.phoenix.vcards.Vcards;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoenixControlTest {

    private static PhoenixControl stub() throws Exception {
        return new PhoenixControl("localhost", "ua", null,
                new StubPhoenixHttpTransport(RuntimeEnvironment.getApplication().getResources()));
    }

    @Test
    public void capabilitiesCopyConstrainedDown() throws Exception {
        String xml = "<bdi:Capabilities xmlns:bdi='http://schemas.brother.info/mfc/controller/phx/2013/04/deviceinfoschemakeywords'>"
                + "<bdi:General bdi:constrained='bdi:SecureFunctionLock'><bdi:Fax/>"
                + "<bdi:AddressBook bdi:constrained='bdi:Forbidden'><bdi:GeneralBooks>"
                + "<bdi:GeneralBook bdi:name='standard' bdi:type='onetouch'/><bdi:GeneralBook bdi:name='standard' bdi:type='speed'/>"
                + "</bdi:GeneralBooks></bdi:AddressBook></bdi:General></bdi:Capabilities>";
        MockHttpTransport transport = new MockHttpTransport.Builder().setLowLevelHttpResponse(
                new MockLowLevelHttpResponse().setContentType("application/xml").setContent(xml)).build();
        Capabilities caps = new PhoenixControl("localhost", "ua", null, transport).getMfpCapabilities();
        assertEquals(Constrained.SecureFunctionLock, caps.getFax().getConstrained());
        assertEquals(Constrained.Forbidden, caps.getPhoneBook(PhoneBookType.Speed).getConstrained());
        assertEquals(null, caps.getPhoneBook(PhoneBookType.Group));
    }

    @Test
    public void faxFeedReadAndOneEntryMarkedRead() throws Exception {
        PhoenixControl pc = stub();
        pc.createSession();
        FaxFeed feed = pc.executeGetFaxFeed();
        assertEquals(2, feed.getFaxEntryList().size());
        FaxEntry entry = feed.getFaxEntryList().get(0);
        assertEquals("0312345678", entry.getCallerId());
        assertEquals(FaxIsRead.Unread, entry.getRead());

        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        pc.executeGetFaxImage(tiff, entry);
        assertEquals("II*", new String(tiff.toByteArray(), 0, 3, StandardCharsets.ISO_8859_1));

        FaxFeed update = new FaxFeed();
        update.setFaxEntryList(Collections.singletonList(entry.setRead(FaxIsRead.Read)));
        Responses responses = pc.executeUpdateFaxFeed(update);
        assertTrue(responses.isSuccess());
        assertEquals(1, responses.getResponse().size());
        pc.deleteSession();
    }

    @Test
    public void speedDialsFromVcards() throws Exception {
        PhoenixControl pc = stub();
        GeneralPhoneBookCaps book = (GeneralPhoneBookCaps) pc.getMfpCapabilities().getPhoneBook(PhoneBookType.Speed);
        assertEquals("P", book.getPhoneNumberCaps(null).getPauseSymbol(null));

        pc.createSession();
        Vcards vcards = pc.executeGetPhoneBook(PhoneBookType.Speed);
        assertEquals(2, vcards.getVcard().size());
        Vcard branch = vcards.getVcard().get(1);
        assertEquals("Branch", branch.getName(null));
        assertEquals("0698765400", branch.getTel().get(1).getNumber(null));
        assertEquals("head office", vcards.getVcard().get(0).getSortString(null));
    }

    @Test
    public void digestChallengeAnswered() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean ok = auth != null && auth.startsWith("Digest ")
                    && digestValid(exchange.getRequestMethod(), auth, "user", "pw");
            byte[] body = (ok ? "session_id=42" : "").getBytes(StandardCharsets.US_ASCII);
            if (!ok) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"phx\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
            }
            exchange.getResponseHeaders().add("Content-Type", "application/x-www-form-urlencoded");
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SerioControl.setSecureConnection(false);
        try {
            SerioControl.Config config = new SerioControl.Config()
                    .setNodeName("127.0.0.1:" + server.getAddress().getPort()).setUA("ua");
            config.username = "user";
            config.password = "pw";
            assertEquals(42, new PhoenixControl(config).createSession());
        } finally {
            SerioControl.setSecureConnection(true);
            server.stop(0);
        }
    }

    /** RFC 2617, qop=auth. */
    private static boolean digestValid(String method, String header, String user, String password) {
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String ha1 = md5(user + ":phx:" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        return user.equals(p.get("username")) && "n0nce".equals(p.get("nonce"))
                && md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
