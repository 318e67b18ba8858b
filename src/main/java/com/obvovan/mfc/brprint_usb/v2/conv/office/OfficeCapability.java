/*
 * Looks up per-format file size and page limits in a capability JSON object, keyed by the
 * document's MIME type. Two static maps translate each Word, Excel or PowerPoint MIME type, in
 * both the older and the Open XML form, to a JSON key name. Each lookup returns the caller's
 * default when the MIME type is not mapped or the key is missing from the JSON.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;

import java.util.HashMap;
import java.util.Map;

import lombok.ToString;

import org.json.JSONObject;

@ToString
public class OfficeCapability implements CapabilityInterface {

	private static final Map<String, String> MIME2JSONSIZE;
	private static final Map<String, String> MIME2JSONPAGE;

	static {
		MIME2JSONSIZE = new HashMap<>();
		MIME2JSONSIZE.put("application/msword", "wordMaxSize");
		MIME2JSONSIZE.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "wordMaxSize");
		MIME2JSONSIZE.put("application/vnd.ms-excel", "excelMaxSize");
		MIME2JSONSIZE.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "excelMaxSize");
		MIME2JSONSIZE.put("application/vnd.ms-powerpoint", "powerpointMaxSize");
		MIME2JSONSIZE.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "powerpointMaxSize");

		MIME2JSONPAGE = new HashMap<>();
		MIME2JSONPAGE.put("application/msword", "wordMaxPage");
		MIME2JSONPAGE.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "wordMaxPage");
		MIME2JSONPAGE.put("application/vnd.ms-excel", "excelMaxPage");
		MIME2JSONPAGE.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "excelMaxPage");
		MIME2JSONPAGE.put("application/vnd.ms-powerpoint", "powerpointMaxPage");
		MIME2JSONPAGE.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "powerpointMaxPage");
	}

    private final JSONObject jsonObject;

    public OfficeCapability(JSONObject src) {
        this.jsonObject = src;
    }

	/**
	 * An unmapped or null MIME type returns pageExcel unchanged, because HashMap.containsKey(null)
	 * is false here. optInt also returns pageExcel when the key is absent or its value cannot be
	 * read as a number.
	 */
	public int getPageCount(int pageExcel, String mime) {
		if (!MIME2JSONPAGE.containsKey(mime)) return pageExcel;
		String key = MIME2JSONPAGE.get(mime);
		return jsonObject.optInt(key, pageExcel);
	}

	/**
	 * Both spreadsheet MIME types resolve to "excelMaxSize", so the two formats share one limit.
	 * optLong falls back to maxsize when that key is missing.
	 */
	@Override
    public long getMaxSize(long maxsize, String mime) {
		if (!MIME2JSONSIZE.containsKey(mime)) return maxsize;
		String key = MIME2JSONSIZE.get(mime);
		return jsonObject.optLong(key, maxsize);
	}

}
