/*
 * Answers HTTP traffic from fixed responses, so fax, capabilities and speed-dial calls run against
 * bundled data instead of a device. buildRequest chooses a builder by method name. Each returned
 * request waits for execute, which tests the URL by substring in a fixed order and uses the first
 * match, or 404 when nothing matches. GET bodies stream asset files opened on each execute. POST
 * bodies are built in memory, with the fax index reply derived from the posted feed. Caller
 * headers are discarded.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.vcards.Response;
import com.obvovan.mfc.phoenix.vcards.Responses;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.http.xml.XmlHttpContent;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * HttpTransport that answers from bundled assets and fixed values and serves the regular stub fax
 * feed. Only GET and POST (PUT as POST) are routed. Every other method gets 405.
 */
public class StubPhoenixHttpTransport extends HttpTransport {
    private static final String TAG = "StubPhoenixHttpTransport";

    private FaxFeed faxFeed = null;
    private final Resources res;
    /**
     * Supplies every GET body; the paths passed to open are relative to the app's assets folder.
     */
    private AssetManager assetManager;

    /**
     * Throws NullPointerException at construction when the resources give no AssetManager, so
     * execute can open assets without a null check.
     */
    public StubPhoenixHttpTransport(final Resources res) throws XmlPullParserException {
        this.res = res;
        this.assetManager = Preconditions.checkNotNull(res.getAssets(), "can't get AssetManager");
    }

    /**
     * Comparison is case-sensitive, so lowercase "get" or "post" gets the 405 request. PUT is
     * routed like POST, so a PUT to session/delete also returns the session body.
     */
    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {

        if ("POST".equals(method) || "PUT".equals(method)) {
            return buildPostRequest(url);
        }

        if ("GET".equals(method)) {
            return buildGetRequest(url);
        }

        return buildNullRequest();
    }

    /**
     * Used for any method other than GET, POST and PUT, such as DELETE or HEAD.
     */
    private LowLevelHttpRequest buildNullRequest() {
        return new LowLevelHttpRequest() {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                response.setStatusCode(405);        // method not allowed.
                return response;
            }

            // Headers are ignored; no route depends on them.
            @Override
            public void addHeader(String name, String value) throws IOException {
            }
        };
    }

    private LowLevelHttpRequest buildPostRequest(String url) {

        return new LowLevelHttpRequest() {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                Log.d(TAG, "POST " + url.toString());
                // Both session routes share one fixed form-encoded body, so session_id reads the
                // same on create and on delete.
                if (url.contains("create_session")) {
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(200);
                    response.setContentType("application/x-www-form-urlencoded");
                    response.setContent("session_id=7");
                    return response;
                }
                if (url.contains("session/delete")) {
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(200);
                    response.setContentType("application/x-www-form-urlencoded");
                    response.setContent("session_id=7");
                    return response;
                }

                /*
                 * POST: return 'Responses'.
                 *   for: /faxes/rx/index
                 */
                if (url.contains("/faxes/rx/index")) {
                    // Needs the request content to be XmlHttpContent holding a FaxFeed; anything
                    // else throws ClassCastException before a reply exists.
                    final FaxFeed feed = (FaxFeed) ((XmlHttpContent) getStreamingContent()).getData();
                    // Ids are the entries' positions in the posted list, not values from the
                    // entries. Two entries give (0,100) and (1,100), and an empty feed gives an
                    // empty Responses element.
                    int index = 0;
                    final Responses responses = new Responses();
                    final List<Response> respList = responses.getResponse();
                    for (final FaxEntry _entry : feed.getFaxEntryList()) {
                        respList.add(new Response(index++, 100));
                    }
                    // Written through XmlHttpContent with the Responses namespace dictionary, then
                    // decoded as UTF-8 to agree with the declared charset.
                    final XmlHttpContent content = new XmlHttpContent(Responses.NAMESPACE_DICTIONARY, "Responses", responses);
                    final ByteArrayOutputStream res = new ByteArrayOutputStream();
                    content.writeTo(res);
                    final String text = new String(res.toByteArray(), "UTF-8");

                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(200);
                    response.setContentType("application/xml; charset=UTF-8");
                    response.setContent(text);
                    return response;
                }

                // Unmatched POST paths get 404, not 405, since the method is routed.
                MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                response.setStatusCode(404);
                return response;
            }

            @Override
            public void addHeader(String name, String value) throws IOException {
            }
        };
    }


    /**
     * Only the URL is captured; assets open inside execute, so repeated executes each get a new
     * stream.
     */
    public LowLevelHttpRequest buildGetRequest(final String url) throws IOException {

        return new LowLevelHttpRequest() {
            @Override
            public LowLevelHttpResponse execute() throws IOException {

                Log.d(TAG, "GET " + url.toString());
                // Checked first, so any URL containing "/capabilities", even in its query, gets
                // the capabilities asset.
                if (url.contains("/capabilities")) {
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(200);
                    response.setContentType("application/xml; charset=UTF-8");
                    response.setContent(assetManager.open("stub.phoenix/getcapabilities.xml"));
                    return response;
                }

                if (url.contains("event/fetch")) {
                    // Event fetches always return 204 with no body, so a fetch never delivers an
                    // event through this transport.
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(204);        // no content
                    response.setContentType("text/html");
                    return response;
                }

                /*
                 * /faxes/rx/index : 着信ボックスのフィードを返す。
                 */
                if (url.contains("/faxes/rx/index")) {
                    // MockXmlHttpResponse adds nothing to MockLowLevelHttpResponse, so this reply
                    // behaves like the others.
                    MockXmlHttpResponse response = new MockXmlHttpResponse();
                    response.setStatusCode(200);
                    response.setContentType("application/xml; charset=UTF-8");
                    // The regular faxfeed.xml asset is the only route where this transport differs
                    // from NoDevicePhoenixHttpTransport.
                    response.setContent(assetManager.open("stub.phoenix/faxfeed.xml"));

                    return response;
                }

                /*
                 * /faxes/rx/images : FAXイメージを返す。
                 */
                if (url.contains("/faxes/rx/images")) {


                    // getQueryParameter gives the decoded value, or null when image_id is missing.
                    final Uri uri = Uri.parse(url);
                    final String imageIdParam = uri.getQueryParameter("image_id");
                    // A missing or empty image_id stays 0 and serves faximage.tiff; a non-numeric
                    // one makes parseInt throw NumberFormatException out of execute.
                    Integer imageId = 0;
                    if (imageIdParam != null && 0 < imageIdParam.length()) {
                        imageId = Integer.parseInt(imageIdParam);
                    }

                    /*
                     *  image_id が偶数なら faximage.tiff、奇数なら faximage99.tiff を返す。
                     */
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(200);

                    // Java's % keeps the sign, so image_id=-5 gives -1 and goes to the odd branch,
                    // like 5.
                    if (0 == imageId % 2) {
                        response.setContentType("image/tiff");
                        response.setContent(assetManager.open("stub.phoenix/faximage.tiff"));
                    } else {
                        response.setContentType("image/tiff");
                        response.setContent(assetManager.open("stub.phoenix/faximage99.tiff"));
                    }
                    return response;
                }

                /*
                 * Speed dial Lists
                 */
                if (url.contains("/address_book/dials") && url.contains("speed")) {
                    // Both substrings are required, so an /address_book/dials URL lacking "speed"
                    // ends at 404.
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setStatusCode(200);
                    response.setContentType("application/xml; charset=UTF-8");
                    response.setContent(assetManager.open("stub.phoenix/speeddial.xml"));

                    return response;
                }

                // Unmatched GET paths get 404.
                MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                response.setStatusCode(404);
                return response;
            }

            @Override
            public void addHeader(String name, String value) throws IOException {
            }
        };
    }
}
