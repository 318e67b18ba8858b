/*
 * Commands a cloud conversion client must offer; CloudConverter calls them in this order:
 * capability, file id, upload of the source, page count, start of conversion, one fetch per page
 * into an OutputAdapter, and finally cancel with the conversion id. It skips a command when its
 * result is already known.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

@SuppressWarnings("unused")
public interface ClientAdapter<CAPABILITY extends CapabilityInterface> {
    CAPABILITY cmdGetCapability() throws IOException, HttpException, JSONException;

    String cmdGetFileId() throws IOException, HttpException, JSONException;

    void cmdUpload(String fileId, Uri content, String srcName, String mime) throws IOException, HttpException, JSONException;

    DocumentInfo cmdGetPageCount(String fileId, CloudConvertJobTicket cjt) throws IOException, HttpException, JSONException;

    String cmdStartConvert(String fileId, int pages, CloudConvertJobTicket cjt) throws HttpException, IOException, JSONException;

    void cmdGetConvertedData(OutputAdapter output, String convertId, int pageNo) throws HttpException, IOException, JSONException;

    void cmdCancelProcess(String convertId);
}
