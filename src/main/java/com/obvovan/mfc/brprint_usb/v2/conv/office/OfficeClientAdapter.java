/*
 * Drives a remote office-document conversion service through multipart HTTP POSTs to paths under a
 * node URI, and rejects any JSON reply whose combined error code is nonzero. A job fetches
 * capabilities, gets a file id, uploads the content, analyzes it for a page count, starts a
 * conversion for a page range, then downloads each page into a stream that the caller's
 * OutputAdapter supplies. The capability from cmdGetCapability and the MIME of the last upload are
 * kept as instance state and copied into each OfficeClientException this class raises. The upload
 * size check only takes effect once cmdGetCapability has run.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficeClientAdapter implements ClientAdapter<OfficeCapability> {
	private static final String TAG = "" + OfficeClientAdapter.class.getSimpleName();
	private final Context context;
	public final CloudHttpClient adapter;

	private OfficeCapability capability = null;
	private String uploadMime = null;
	/**
	 * The system property mfc.convert.office.url overrides the base URI; otherwise it is picked
	 * from the default locale's country when the object is built, before the constructor body
	 * runs.
	 */
	private Uri nodeUri = Uri.parse(System.getProperty("mfc.convert.office.url", getNodeUri().toString()));
	/**
	 * Holds the id of an analysis started by cmdGetPageCount and is cleared only after cmdAnalyze
	 * returns, so an id survives a failed analysis and is reused on the next call.
	 */
	private String refAnalyzeConvertId = null;

	public OfficeClientAdapter(Context ctx, CloudHttpClient a) {
		context = ctx;
		adapter = a;
		// Fills in the UA and Al strings only when the shared client has none, and leaves values
		// that are already set untouched.
		if (adapter.getUaString() == null) {
			adapter.setUaString(CloudHttpClient.formatUaString(ctx));
		}
		if (adapter.getAlString() == null) {
			adapter.setAlString(CloudHttpClient.formatAlString());
		}
	}

	private Uri getNodeUri() {
		String country = Locale.getDefault().getCountry();
		// Only a default country equal to China's gets NODE_URI_CN; every other country, including
		// an empty one, gets NODE_URI_WW.
		if (Locale.CHINA.getCountry().equals(country)) {
			return Def.NODE_URI_CN;
		} else {
			return Def.NODE_URI_WW;
		}
	}

	/**
	 * Returns the same exception so callers can write throw setToExceptionParams(...); the
	 * capability and MIME may still be null if no capability fetch or upload has happened yet.
	 */
	private OfficeClientException setToExceptionParams(OfficeClientException e) {
		e.setCapability(capability);
		e.setUploadMime(uploadMime);
		return e;
	}

	@Override
	public OfficeCapability cmdGetCapability() throws IOException, HttpException, JSONException {
		HttpPost httpPost;

		httpPost = new HttpPost(Uri.withAppendedPath(nodeUri, "getCapability/").toString());
		httpPost.setEntity(new MultipartEntity());

		JSONObject addtDataObj = adapter.executeGetJson(httpPost, "cmdGetCapability");

		validErrorCode(addtDataObj);
		// Storing the capability here is what turns on assertFileSize for later uploads.
		return capability = new OfficeCapability(addtDataObj);
	}

	@Override
	public String cmdGetFileId() throws IOException, HttpException, JSONException {
		HttpPost httpPost;

		httpPost = new HttpPost(Uri.withAppendedPath(nodeUri, "getFileId/").toString());
		httpPost.setEntity(new MultipartEntity());

		JSONObject addtDataObj = adapter.executeGetJson(httpPost, "cmdGetFileId");
		validErrorCode(addtDataObj);

		String fileId = addtDataObj.getString("fileId");
		// getString already throws JSONException on a missing key, so this check rejects an empty
		// id and attaches the reply to the exception.
		if (fileId == null || fileId.length() < 1) {
			throw setToExceptionParams(new OfficeClientException("not get/found file id").setServerResult(addtDataObj));
		}

		return fileId;
	}

	@Override
	public void cmdUpload(String fileId, Uri srcUri, String srcDataName, String mine) throws IOException,
			HttpException, JSONException {
		HttpPost httpPost;
		MultipartEntity entity;
		String fileKind;
		final String addtDataString = "" + String.format(Locale.ENGLISH, "cmdUpload(fileId=%s, fname=%s)", fileId,
				srcDataName);

		// The MIME is recorded before the size check so that a size exception carries it.
		uploadMime = mine;
		assertFileSize(srcUri, uploadMime);

		final InputStream inputStream = Preconditions.checkNotNull(context.getContentResolver().openInputStream(
				srcUri));
		try {
			httpPost = new HttpPost(Uri.withAppendedPath(nodeUri, "upload/").toString());
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, DefLocal.CHARSET_UTF8);
			try {
				// A MIME missing from MIME2FILE_KIND is sent with fileKind "auto".
				fileKind = DefLocal.MIME2FILE_KIND.get(uploadMime);
				entity.addPart("fileId", new StringBody(fileId));
				entity.addPart("fileKind", new StringBody(fileKind == null ? "auto" : fileKind));
			} catch (UnsupportedEncodingException e) {
				throw new HttpException("addPart err(impossible)", e);
			}
			// The stream is read while executeGetJson sends the request, so it has to stay open
			// until then; the finally block closes it on success and on failure.
			entity.addPart("file", new InputStreamBody(inputStream, uploadMime, srcDataName));
			httpPost.setEntity(entity);

			JSONObject addtDataObj;
			addtDataObj = adapter.executeGetJson(httpPost, addtDataString);
			validErrorCode(addtDataObj);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	@Override
	public DocumentInfo cmdGetPageCount(String fileId, CloudConvertJobTicket ticket) throws IOException, HttpException,
			JSONException {
		String convertId;
		DocumentInfo idata;

		// A non-empty id here comes from an earlier call whose cmdAnalyze threw, so that analysis
		// is polled again rather than restarted.
		convertId = refAnalyzeConvertId;
		// The analysis is started with a page count of 0, which makes the last index -1 and clamps
		// both range ends to -1, so the request goes out without a page range.
		if (convertId == null || convertId.length() < 1) {
			// no pending analysis; start one
			convertId = cmdStartConvert(
					Preconditions.checkNotNull(Uri.withAppendedPath(nodeUri, "analyze/")), fileId, 0, ticket);
			refAnalyzeConvertId = convertId;
		}
		idata = cmdAnalyze(convertId);
		// Only ExcelIndexClientAdapter instances get the convert id recorded in the returned
		// DocumentInfo.
		if (this instanceof ExcelIndexClientAdapter) {
			idata.setConvertId(convertId);
		}
		refAnalyzeConvertId = null;
		return idata;
	}

	protected DocumentInfo cmdAnalyze(String convertId) throws HttpException, IOException, JSONException {
		HttpPost httpPost;
		int docPages;
		ExcelPrinterSettingList excelPrinterSettingList;
		MultipartEntity entity;
		final String addtDataString = "" + String.format(Locale.ENGLISH, "cmdAnalyze(fileId=%s)", convertId);

		httpPost = new HttpPost(Uri.withAppendedPath(nodeUri, "analyze/").toString());
		entity = new MultipartEntity();
		try {
			entity.addPart("convertId", new StringBody(convertId));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException("addPart err(impossible)", e);
		}
		httpPost.setEntity(entity);

		JSONObject addtDataObj;
		addtDataObj = adapter.executeGetJson(httpPost, addtDataString);
		validErrorCode(addtDataObj);

		// A missing TotalPageCount gives 0 pages rather than an error, and a missing
		// ExcelPrinterSettingList gives an empty list.
		docPages = addtDataObj.optInt("TotalPageCount", 0);

		JSONArray excelPrinterSettingListsArray =  addtDataObj.optJSONArray( "ExcelPrinterSettingList");
		if (excelPrinterSettingListsArray != null) {
			excelPrinterSettingList = ExcelPrinterSettingList.parse(excelPrinterSettingListsArray);
		} else {
			excelPrinterSettingList = new ExcelPrinterSettingList();
		}
		return new DocumentInfo(docPages, excelPrinterSettingList);
	}

	@Override
	public String cmdStartConvert(String fileId, int toPage, CloudConvertJobTicket ticket) throws HttpException,
			IOException, JSONException {

		// Public conversions post to convert/, while cmdGetPageCount uses the same private builder
		// against analyze/.
		return cmdStartConvert(Preconditions.checkNotNull(Uri.withAppendedPath(nodeUri, "convert/")),
				fileId, toPage, ticket);
	}

	private String cmdStartConvert(Uri reqUri, String fileId, int pages, CloudConvertJobTicket ticket)
			throws HttpException, IOException, JSONException {
		final int convertDocFormat = 0;
		final int resoX, resoY;
		// pages is a page count and pn0 is the last zero-based index; the range is kept zero-based
		// and sent one-based. Example: pages 10 with ticket from 3 and to 0 gives pnFrom 3 and
		// pnTo 9, sent as "4-10"; a to of 15 is clamped to 9.
		final int pn0 = pages - 1;
		int pnFrom, pnTo;
		String opt;
		HttpPost httpPost;
		MultipartEntity entity;
		JSONObject addtDataObj;
		String bparamOut, outputFormatString;
		Object excelPrintMode;
		String _convId;

		Log.i(TAG, String.format("office::cmdStartConvert(dpi=%d,%d)",
				ticket.getXdpi(), ticket.getYdpi()));

		resoX = ticket.getXdpi();
		resoY = ticket.getYdpi();
		opt = null;
		// This check runs after the dpi is logged; any ticket that is not an OfficeJobTicket
		// raises WrongJobTicketException.
		if (!(ticket instanceof OfficeJobTicket)) {
			throw new WrongJobTicketException(OfficeJobTicket.class, ticket);
		}
		OfficeJobTicket t = (OfficeJobTicket) ticket;
		opt = t.getOptionXmlString();
		if (opt != null) {
			Log.i(TAG, opt);
		}
		pnFrom = t.getFromPage();
		pnTo = t.getToPage();
		// A from or to of zero or less means the first or the last page.
		if (pnFrom <= 0) {
			pnFrom = 0;
		}
		if (pnTo <= 0) {
			pnTo = pn0;
		}
		pnTo = Math.min(pnTo, pn0);
		pnFrom = Math.min(pnFrom, pn0);

		final String addtDataString = "" + String.format(Locale.ENGLISH, "cmdStartConvert(fileId=%s, from=%d, to=%d)",
				fileId, pnFrom, pnTo);

		httpPost = new HttpPost(reqUri.toString());
		entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, DefLocal.CHARSET_UTF8);
		try {
			outputFormatString = String.valueOf(convertDocFormat);
			entity.addPart("fileId", new StringBody(fileId));
			entity.addPart("outputFormat", new StringBody(outputFormatString));
			// The boxed Boolean is formatted as "true" or "false" inside quotes within the
			// ExcelPrintMode element.
			excelPrintMode = this instanceof ExcelIndexClientAdapter;
			// This is false when pages is 0 (both ends clamp to -1) or when from ends up past to,
			// e.g. from 8 to 5; the second template then leaves out DocumentPageRanges.
			if (pnFrom >= 0 && pnTo >= 0 && pnTo >= pnFrom) {
				// The ticket's option XML, if any, is inserted verbatim inside SeqName after the
				// fixed settings; only this template ends with a platform line separator.
				bparamOut = String
						.format(Locale.ENGLISH,
								"<?xml version  =\"1.0\" encoding =\"UTF-8\"?>"
										+ "<Parameter>"
										+ "<SeqName id  =\"officeToJpeg\">"
										+ "<FileIdList><fileId>%s</fileId></FileIdList>"
										+ "<PropertySetting Name =\"DocumentConvertFormat\">%d</PropertySetting>"
										+ "<PropertySetting Name =\"DocumentPageRanges\">%d-%d</PropertySetting>"
										+ "<PropertySetting Name =\"ConvertResolutionResolutionX\">%d</PropertySetting>"
										+ "<PropertySetting Name =\"ConvertResolutionResolutionY\">%d</PropertySetting>"
										+ "<PropertySetting Name =\"ExcelPrintMode\">\"%s\"</PropertySetting>" +
										"%s" + "</SeqName>" + "</Parameter>%n", fileId, convertDocFormat, pnFrom + 1, pnTo + 1, resoX, resoY,
								excelPrintMode, opt == null ? "" : opt );
			} else {
				bparamOut = String
						.format(Locale.ENGLISH,
								"<?xml version  =\"1.0\" encoding =\"UTF-8\"?>"
										+ "<Parameter>"
										+ "<SeqName id  =\"officeToJpeg\">"
										+ "<FileIdList><fileId>%s</fileId></FileIdList>"
										+ "<PropertySetting Name =\"DocumentConvertFormat\">%d</PropertySetting>"
										+ "<PropertySetting Name =\"ConvertResolutionResolutionX\">%d</PropertySetting>"
										+ "<PropertySetting Name =\"ConvertResolutionResolutionY\">%d</PropertySetting>"
										+ "<PropertySetting Name =\"ExcelPrintMode\">\"%s\"</PropertySetting>" +
										"%s" + "</SeqName>" + "</Parameter>", fileId, convertDocFormat, resoX, resoY, excelPrintMode, opt == null ? ""
										: opt
								);
			}

			entity.addPart("convertBasicParam", new StringBody(bparamOut, DefLocal.CHARSET_UTF8));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException("addPart err(impossible)", e);
		}
		httpPost.setEntity(entity);

		addtDataObj = adapter.executeGetJson(httpPost, addtDataString);
		validErrorCode(addtDataObj);

		// isNull covers both a missing key and a JSON null, and the next check rejects an empty
		// string.
		if (addtDataObj.isNull("convertId")) {
			throw setToExceptionParams(new OfficeClientException("convert id not found").setServerResult(addtDataObj));
		}
		_convId = addtDataObj.getString("convertId");
		if (_convId == null || _convId.length() < 1) {
			throw setToExceptionParams(new OfficeClientException("convert id not found").setServerResult(addtDataObj));
		}

		Log.i(TAG, "_convertId=" + _convId);
		return _convId;
	}

	// result
	// (binary image data)
	@SuppressWarnings("resource")
	@Override
	public void cmdGetConvertedData(OutputAdapter outAdapter, String convertId, int pn0) throws HttpException,
			IOException, JSONException {
		// The download and transfer types are always sent as 0.
		final int downloadType = 0;
		final int transType = 0;
		HttpPost httpPost;
		MultipartEntity entity;
		final String funcString = String.format("cmdGetConvertedData(convertId=%s, page0=%d)", convertId, pn0);
		String str;
		final String addtDataString = "" + funcString;
		final OutputStream out;

		Log.d(TAG, addtDataString);

		// The caller's adapter creates one stream per page, and this method closes it in finally
		// whether or not the download succeeds.
		out = outAdapter.createConvertedDataStream(pn0);
		try {
			httpPost = new HttpPost(Uri.withAppendedPath(nodeUri, "getConvertedData/").toString());
			entity = new MultipartEntity();
			try {
				str = String.valueOf(downloadType);
				entity.addPart("convertId", new StringBody(convertId));
				entity.addPart("downloadType", new StringBody(str));
				str = String.valueOf(transType);
				entity.addPart("transferType", new StringBody(str));
				// The page number is sent one-based: pn0 0 becomes "1".
				str = String.valueOf(pn0 + 1);
				entity.addPart("from", new StringBody(str));
			} catch (UnsupportedEncodingException e) {
				throw new HttpException("addPart err(impossible)", e);
			}
			httpPost.setEntity(entity);

			try {
				adapter.executeGetStream(out, httpPost, addtDataString);
			} catch (CloudClientException e) {
				// Wrapping the error lets callers read the capability and upload MIME from it.
				OfficeClientException ec = new OfficeClientException(e);
				throw setToExceptionParams(ec);
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	@Override
	public void cmdCancelProcess(String convertId) {
		final String addtDataString = "" + String.format("cmdCancelProcess(convertId=%s)", convertId);
		HttpPost httpPost = new HttpPost(Uri.withAppendedPath(nodeUri, "cancelProcess/").toString());
		MultipartEntity entity = new MultipartEntity();

		try {
			entity.addPart("convertId", new StringBody(convertId));
		} catch (UnsupportedEncodingException e) {
			return;
		}
		httpPost.setEntity(entity);

		try {
			adapter.executeGetJson(httpPost, addtDataString);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Combines errorCode*1000 + errorDetail and accepts only 0. A missing or null errorCode gives
	 * "no JSON_ERRORCODE", and a missing or non-integer errorDetail gives "errorCode not found".
	 * Example: errorCode 1 with detail 0 is 1000, which OfficeClientException treats as not yet
	 * ready.
	 */
	private void validErrorCode(JSONObject addtDataObj) throws OfficeClientException {
		int majCode, subCode;
		int eCode;

		if (addtDataObj.isNull("errorCode")) {
			// no tag error code
			throw setToExceptionParams(new OfficeClientException("no JSON_ERRORCODE"));
		}
		try {
			majCode = addtDataObj.getInt("errorCode");
			majCode = majCode * 1000;
			subCode = addtDataObj.getInt("errorDetail");
		} catch (JSONException e) {
			throw setToExceptionParams(new OfficeClientException("errorCode not found"));
		}
		eCode = majCode + subCode;
		if (eCode != 0) {
			throw setToExceptionParams(new OfficeClientException("errorCode != 0").setServerResult(addtDataObj));
		}
	}

	/**
	 * The check is skipped before capabilities are fetched and for URIs that are not file: URIs.
	 * The limit from getMaxSize is multiplied by 1024, and a limit below 1 disables the check. A
	 * file of exactly the limit fails: limit 10 gives 10240, and a 10240-byte file throws.
	 */
	private void assertFileSize(Uri uri,String mime) throws OfficeClientException {
		if (capability == null) {
			return;
		}
		if (!"file".equals(uri.getScheme())) {
			// only local files can be measured
			return;
		}
		JSONObject obj;
		long sizeLimitKbyte = this.capability.getMaxSize(0L,mime) * 1024L;
		long fileSize = new File(uri.getPath()).length();
		if (sizeLimitKbyte < 1 || fileSize < sizeLimitKbyte) {
			return;
		}

		// emulate a file size error result as the server would report it
		obj = new JSONObject();
		try {
			obj.put("errorCode", 2);
			obj.put("errorDetail", 4);
			obj.put("localmemo", "emulate result from " + this.getClass().getSimpleName());
		} catch (JSONException e) {
		}
		throw setToExceptionParams(new OfficeClientException().setServerResult(obj));
	}
}
