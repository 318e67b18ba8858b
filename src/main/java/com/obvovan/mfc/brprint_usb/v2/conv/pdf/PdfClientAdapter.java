/*
 * Drives a remote PDF conversion service through multipart HTTP POSTs sent via a shared
 * CloudHttpClient. A caller obtains a file id, uploads the content under it, asks for the page
 * count, starts a conversion for a page range, downloads each converted page, and can cancel by
 * convert id. cmdGetCapability is optional, but the capability it caches enables the local upload
 * size check and is attached to every PdfClientException thrown here. Every JSON reply except the
 * cancel reply must carry errorCode 0, otherwise validErrorCode throws.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import android.content.Context;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.OutputAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.WrongJobTicketException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfClientAdapter implements ClientAdapter<PdfCapability> {
    // style
    private static final String TAG = "" + PdfClientAdapter.class.getSimpleName();

    // ctor
    private final Context context;
    private final CloudHttpClient adapter;

    private Uri nodeUri;
    private PdfCapability capability = null;

    private final HttpPost HTTP_GET_CAPABILITY;

    public PdfClientAdapter(Context context, CloudHttpClient adapter) {
        // get ctor
        this.context = context;
        this.adapter = adapter;

        // etc field
        this.nodeUri = Uri.parse(System.getProperty("mfc.convert.pdf.url", getNodeUri().toString()));
        // The capability request is built once per adapter; every other request is created fresh
        // in its own method.
        this.HTTP_GET_CAPABILITY = new HttpPost(Uri.withAppendedPath(this.nodeUri, "getCapability/").toString());

        // set user-agent, accept-language
        if (this.adapter.getUaString() == null) {
            this.adapter.setUaString(CloudHttpClient.formatUaString(context));
        }
        if (this.adapter.getAlString() == null) {
            this.adapter.setAlString(CloudHttpClient.formatAlString());
        }
    }

    private Uri getNodeUri() {
        // Locale.CHINA's country code is "CN", so any default locale with country CN, whatever its
        // language, selects the China endpoint.
        final String localeJp = Locale.getDefault().getCountry();

        if (Locale.CHINA.getCountry().equals(localeJp)) {
            return DefLocal.NODE_URI_CHINA;
        }
        // else
        return DefLocal.NODE_URI;
    }

    /**
     * Attaches the last fetched capability, or null if cmdGetCapability never ran, and returns the
     * same exception so callers can write it inside a throw.
     */
    private PdfClientException setToExceptionParams(PdfClientException e) {
        e.setCapability(capability);
        return e;
    }

    @Override
    public PdfCapability cmdGetCapability() throws IOException, HttpException, JSONException {
        // Replaces the cached capability that assertFileSize and setToExceptionParams read.
        capability = new PdfCapability(adapter.executeGetJson(HTTP_GET_CAPABILITY, "cmdGetCapability"));
        return capability;
    }

    @Override
    public String cmdGetFileId() throws IOException, HttpException, JSONException {
        // get
        final HttpPost post = new HttpPost(Uri.withAppendedPath(nodeUri, "getFileId/").toString());

        final JSONObject json = adapter.executeGetJson(post, "cmdGetFileId");

        // check
        final String fileId = json.getString("fileId");
        // An empty file id is rejected with the server reply attached; a missing key already fails
        // in getString with a JSONException.
        if (fileId == null || fileId.length() < 1) {
            throw setToExceptionParams(new PdfClientException("not get/found file id").setServerResult(json));
        }

        // return
        return fileId;
    }

    @Override
    public void cmdUpload(
            final String fileId, final Uri content, final String contentType, final String contentName
    ) throws IOException, HttpException, JSONException {
        // check
        assertFileSize(content, contentName);

        // open stream
        final InputStream is = Preconditions.checkNotNull(context.getContentResolver().openInputStream(content));

        // The finally block closes the content stream whether the request succeeds or throws.
        try {

            // get
            final HttpPost post = new HttpPost(Uri.withAppendedPath(nodeUri, "upload/").toString());

            final MultipartEntity entity = new MultipartEntity();
            try {
                entity.addPart("fileId", new StringBody(fileId));
                entity.addPart("fileKind", new StringBody("000"));
            } catch (UnsupportedEncodingException e) {
                // StringBody construction declares UnsupportedEncodingException; it is rethrown as
                // an HttpException so the method keeps its declared exception types.
                throw new HttpException("addPart err(impossible)", e);
            }
            entity.addPart("file", new InputStreamBody(is, contentName, contentType));
            post.setEntity(entity);

            final JSONObject json = adapter.executeGetJson(post, "cmdUpload");

            // valid errorcode
            validErrorCode(json);

        } finally {
            // close stream
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    public DocumentInfo cmdGetPageCount(
            final String fileId, CloudConvertJobTicket jobTicket
    ) throws IOException, HttpException, JSONException {
        // log
        String methodName = "" + String.format("cmdGetPageCount(fileId=%s)", fileId);

        // get
        final HttpPost post = new HttpPost(Uri.withAppendedPath(nodeUri, "getPageCount/").toString());
        final MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("fileId", new StringBody(fileId));
        } catch (UnsupportedEncodingException e) {
            throw new HttpException("addPart err(impossible)", e);
        }
        post.setEntity(entity);

        final JSONObject json = adapter.executeGetJson(post, methodName);

        // valid errorcode
        validErrorCode(json);

        // return
        final int totalPage = json.optInt("totalPage", 0);
        return new DocumentInfo(totalPage);
    }

    @Override
    public String cmdStartConvert(
            final String fileId, final int totalPages,
            CloudConvertJobTicket jobTicket
    ) throws HttpException, IOException, JSONException {

        // Logs the resolution before the type check, so it appears even for a rejected ticket.
        Log.i(TAG, String.format("pdf::cmdStartConvert(dpi=%d,%d)", jobTicket.getXdpi(), jobTicket.getYdpi()));

        // Only a PdfJobTicket is accepted; any other ticket type ends here before a request is
        // sent.
        if (!(jobTicket instanceof PdfJobTicket)) {
            throw new WrongJobTicketException(PdfJobTicket.class, jobTicket);
        }

        // 0-based page range clamped to the document
        final int maxPage = totalPages - 1;
        // A page value of 0 or less means unset. With totalPages 10, maxPage is 9: toPage 0 or 15
        // gives 9, and fromPage 3 stays 3 while fromPage 0 gives 0.
        final int pageTo = Math.min(jobTicket.getToPage() > 0 ? jobTicket.getToPage() : maxPage, maxPage);
        final int pageFrom = Math.min(jobTicket.getFromPage() > 0 ? jobTicket.getFromPage() : 0, maxPage);

        // log
        String methodName = "" + String.format(Locale.ENGLISH, "cmdStartConvert(fileId=%s, from0=%d, to0=%d)", fileId, pageFrom, pageTo);

        // get
        final HttpPost post = new HttpPost(Uri.withAppendedPath(nodeUri, "convert/").toString());

        final MultipartEntity entity = new MultipartEntity();
        try {
            // Sends the 0-based range as 1-based, so from 3 and to 9 become "4-10", together with
            // the ticket's X and Y resolution; %n appends the platform line separator.
            final String printTicket = String.format(
                    Locale.ENGLISH,
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><psf:PrintTicket xmlns:psf=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1\" xmlns:psk=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemakeywords\" xmlns:ns0001=\"http://schemas.vendor.example/printing/2006/11/printschemakeywords\"><psf:Feature name=\"ns0001:DocumentConvertFormat\"><psf:Value xsi:type=\"xsd:integer\">0</psf:Value></psf:Feature><psf:ParameterInit name=\"psk:DocumentPageRanges\"><psf:Value xsi:type=\"xsd:string\">%d-%d</psf:Value></psf:ParameterInit><psf:Feature name=\"ns0001:ConvertResolution\"><psf:Option><psf:ScoredProperty name=\"psk:ResolutionX\"><psf:Value xsi:type=\"xsd:integer\">%d</psf:Value></psf:ScoredProperty><psf:ScoredProperty name=\"psk:ResolutionY\"><psf:Value xsi:type=\"xsd:integer\">%d</psf:Value></psf:ScoredProperty></psf:Option></psf:Feature></psf:PrintTicket>%n",
                    pageFrom + 1, pageTo + 1, jobTicket.getXdpi(), jobTicket.getYdpi()
            );

            entity.addPart("fileId", new StringBody(fileId));
            entity.addPart("convertParams", new StringBody(printTicket));

        } catch (UnsupportedEncodingException e) {
            throw new HttpException("addPart err(impossible)", e);
        }
        post.setEntity(entity);

        final JSONObject json = adapter.executeGetJson(post, methodName);

        // valid errorcode
        validErrorCode(json);

        // find
        if (json.isNull("convertId")) {
            throw setToExceptionParams(new PdfClientException("convert id not found").setServerResult(json));
        }

        // check
        final String convertId = json.getString("convertId");
        if (convertId == null || convertId.length() < 1) {
            throw setToExceptionParams(new PdfClientException("convert id not found").setServerResult(json));
        }

        // return
        return convertId;
    }

    @Override
    public void cmdGetConvertedData(OutputAdapter oa, final String convertId, final int page) throws HttpException, IOException, JSONException {

        // log
        String methodName = "" + String.format("cmdGetConvertedData(convertId=%s, page=%d)", convertId, page);

        // get
        final OutputStream os = oa.createConvertedDataStream(page);

        try {
            // request
            final HttpPost post = new HttpPost(Uri.withAppendedPath(nodeUri, "getConvertedData/").toString());
            final MultipartEntity entity = new MultipartEntity();
            try {
                entity.addPart("convertId", new StringBody(convertId));
                entity.addPart("downloadType", new StringBody("0"));
                // The service takes 1-based page numbers, so page 0 is requested as "1".
                entity.addPart("from", new StringBody(String.valueOf(page + 1)));
            } catch (UnsupportedEncodingException e) {
                throw new HttpException("addPart err(impossible)", e);
            }
            post.setEntity(entity);

            try {
                adapter.executeGetStream(os, post, methodName);
            } catch (CloudClientException e) {
                // A CloudClientException from the stream download is rewrapped so that callers see
                // a PdfClientException carrying the capability.
                throw setToExceptionParams(new PdfClientException(e));
            }

        } finally {
            // close stream
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Best effort: an encoding failure returns silently, transport or JSON failures are only
     * printed, and the reply's errorCode is not checked.
     */
    @Override
    public void cmdCancelProcess(final String convertId) {
        // log
        String methodName = "" + String.format("cmdCancelProcess(convertId=%s)", convertId);

        // get
        final HttpPost post = new HttpPost(Uri.withAppendedPath(nodeUri, "cancelProcess/").toString());

        final MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("convertId", new StringBody(convertId));
        } catch (UnsupportedEncodingException e1) {
            return;
        }
        post.setEntity(entity);

        try {
            adapter.executeGetJson(post, methodName);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //region [ local method ]

    private void validErrorCode(final JSONObject json) throws PdfClientException {
        // A missing or null errorCode and a non-integer one raise different messages; any integer
        // other than 0 raises with the full reply attached.
        if (json.isNull("errorCode")) {
            throw setToExceptionParams(new PdfClientException("no JSON_ERRORCODE"));
        }

        final int errorCode;
        try {
            errorCode = json.getInt("errorCode");
        } catch (JSONException e) {
            throw setToExceptionParams(new PdfClientException("errorCode not found"));
        }

        // check
        if (errorCode != 0) {
            throw setToExceptionParams(new PdfClientException("errorCode != 0").setServerResult(json));
        }
    }


    /**
     * Applies only when a capability was fetched and the content is a file: URI. maxSize counts
     * 1024-byte units, so maxSize 2048 gives a 2,097,152-byte limit. A missing or 0 maxSize
     * disables the check, and a file at or above the limit is rejected.
     */
    private void assertFileSize(final Uri content, String contentName) throws PdfClientException {
        // assert
        // if don't try getMaxSize(), return.
        if (capability == null) return;

        // check scheme ("file")
        if (!"file".equals(content.getScheme())) return;

        // assert page, size
        final File file = new File(content.getPath());
        final long maxSized = capability.getMaxSize(0L, contentName) * 1024L;
        if (maxSized < 1) return;
        if (file.length() < maxSized) return;

        // throw !
        final JSONObject fakeServerResponse = new JSONObject();
        try {
            fakeServerResponse.put("errorCode", 1);
            fakeServerResponse.put("localmemo", "emulate result from " + getClass().getSimpleName());
        } catch (JSONException ignored) {
        }

        throw setToExceptionParams(new PdfClientException().setServerResult(fakeServerResponse));
    }

    //endregion
}
