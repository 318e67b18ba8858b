/*
 * Holds one spreadsheet sheet's print options and turns them into an XML property block. parse
 * fills every field from a JSON object, using -1, false or null when a key is absent; setters then
 * adjust the values. toXmlPropertySetting reads the fields back, writing each numeric option only
 * when it is not -1 and always writing the sheet-enabled flag. Instances are cloneable so callers
 * can change a copy without touching the parsed original.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import com.obvovan.mfc.gcp.descriptor.CDD;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;

@EqualsAndHashCode
@ToString
public class ExcelPrinterSetting implements Serializable, Cloneable {

	/**
	 * Each int field uses -1 to mean "not set", and toXmlPropertySetting skips any option still
	 * holding -1.
	 */
	private int pageCount = -1;
	private boolean sheetEnabled = false;
	private int scalingRanges = -1;
	private String pageCountRange = null;
	private int pageOrientation = -1;
	private String sheetName = null;

	private int scalingPageX = -1;
	private int scalingPageY = -1;

	private int scalingMode = -1;
	private ExcelPrintSettingPageSize pageSize = null;

	public int getPageCount() {
		return pageCount;
	}

	public boolean isSheetEnabled() {
		return sheetEnabled;
	}

	public void setSheetEnabled(boolean sheetEnabled) {
		this.sheetEnabled = sheetEnabled;
	}

	public int getScalingRanges() {
		return scalingRanges;
	}

	public void setScalingRanges(int scalingRanges) {
		this.scalingRanges = scalingRanges;
	}

	public String getPageCountRange() {
		return pageCountRange;
	}

	/**
	 * Returns the number before the first dash, so "3-7" gives 3. A range with no dash, such as
	 * "5", splits into one part and gives -1, as does a null range or a non-numeric start such as
	 * "a-7".
	 */
	public int getPageCountRangeStart() {
		if (pageCountRange == null)
			return -1;
		String[] s = pageCountRange.split("-");
		if (s.length >= 2 && s[0] != null) {
			try {
				return Integer.parseInt(s[0]);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	public int getPageOrientation() {
		return pageOrientation;
	}

	/**
	 * Stores 1 for portrait and 2 for landscape. Any other enum constant leaves the current value
	 * unchanged, so it may stay at -1 and be left out of the XML.
	 */
	public void setPageOrientation(CDD.PageOrientation.Type type) {
		switch (type) {
			case PORTRAIT:
				pageOrientation = 1;
				break;
			case LANDSCAPE:
				pageOrientation = 2;
				break;
		}
	}

	/**
	 * Any value other than 2, including the unset -1, reads back as portrait.
	 */
	public CDD.PageOrientation.Type getPageOrientationType() {
		switch (pageOrientation) {
			case 2:
				return CDD.PageOrientation.Type.LANDSCAPE;
			default:
				return CDD.PageOrientation.Type.PORTRAIT;
		}
	}

	public String getSheetName() {
		return sheetName;
	}

	public int getScalingPageX() {
		return scalingPageX;
	}

	public void setScalingPageX(int scalingPageX) {
		this.scalingPageX = scalingPageX;
	}

	public int getScalingPageY() {
		return scalingPageY;
	}

	public void setScalingPageY(int scalingPageY) {
		this.scalingPageY = scalingPageY;
	}

	public int getScalingMode() {
		return scalingMode;
	}

	public void setScalingMode(int scalingMode) {
		this.scalingMode = scalingMode;
	}

	public ExcelPrintSettingPageSize getPageSize() {
		return pageSize;
	}

	public void setPageSize(ExcelPrintSettingPageSize size) {
		pageSize = size;
	}

	/**
	 * Each optX call falls back to the given default when its key is missing, so a sparse JSON
	 * object still yields a usable instance with unset markers. The JSON key "PaperSize" fills the
	 * pageSize field.
	 */
	public static ExcelPrinterSetting parse(JSONObject src) throws JSONException {
		ExcelPrinterSetting eps = new ExcelPrinterSetting();

		eps.pageCount = src.optInt("PageCount", -1);
		eps.sheetEnabled = src.optBoolean("SheetEnabled", false);
		eps.scalingRanges = src.optInt("ScalingRanges", -1);
		eps.pageCountRange = src.optString("PageCountRange", null);
		eps.pageOrientation = src.optInt("PageOrientation", -1);
		eps.sheetName = src.optString("SheetName", null);

		eps.scalingPageX = src.optInt("ScalingPageX", -1);
		eps.scalingPageY = src.optInt("ScalingPageY", -1);

		eps.scalingMode = src.optInt("ScalingMode", -1);
		eps.pageSize = ExcelPrintSettingPageSize.fromString(src.optString("PaperSize", null), null);

		return eps;
	}

	/**
	 * Object.clone makes a shallow copy: the clone shares the same ExcelPrintSettingPageSize
	 * reference as the original.
	 */
	@Override
	public ExcelPrinterSetting clone() {
		try {
			return (ExcelPrinterSetting) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Builds an ExcelSheet element named after the escaped sheet name, or the literal "(null)"
	 * when no name is set. Only options that differ from -1 or null are written, so a freshly
	 * parsed empty object yields just the sheet-enabled entry.
	 */
	public String toXmlPropertySetting() {

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<ExcelSheet Name=\"" + ((sheetName != null) ? escapeXmlAttribute(sheetName) : "(null)") + "\">" + "\n");

		strBuf = addExcelPrintSettingSheetEnabled(strBuf);

		if (scalingMode != -1) {
			strBuf.append("<PropertySetting Name =\"ExcelPrintSettingScalingMode\">");
			strBuf.append(scalingMode);
			strBuf.append("</PropertySetting>" + "\n");
		}

		if (scalingRanges != -1) {
			strBuf.append("<PropertySetting Name =\"ExcelPrintSettingScalingRanges\">");
			strBuf.append(scalingRanges);
			strBuf.append("</PropertySetting>" + "\n");
		}
		if (scalingPageX != -1) {
			strBuf.append("<PropertySetting Name =\"ExcelPrintSettingScalingPageX\">");
			strBuf.append(scalingPageX);
			strBuf.append("</PropertySetting>" + "\n");
		}
		if (scalingPageY != -1) {
			strBuf.append("<PropertySetting Name =\"ExcelPrintSettingScalingPageY\">");
			strBuf.append(scalingPageY);
			strBuf.append("</PropertySetting>" + "\n");
		}
		if (pageOrientation != -1) {
			strBuf.append("<PropertySetting Name = \"ExcelPrintSettingPageOrientation\">");
			strBuf.append(pageOrientation);
			strBuf.append("</PropertySetting>" + "\n");
		}

		if (pageSize != null) {
			strBuf.append("<PropertySetting Name = \"ExcelPrintSettingPageSize\">");
			// The page size text is wrapped in double quotes inside the element body, the same way
			// the sheet-enabled flag writes "true" or "false".
			strBuf.append("\"" + pageSize.toString()+"\"");
			strBuf.append("</PropertySetting>" + "\n");
		}

		strBuf.append("</ExcelSheet>" + "\n");

		return strBuf.toString();
	}

	/**
	 * Appends to the given buffer and returns that same buffer, so the reassignment in the caller
	 * keeps pointing at one buffer.
	 */
	private StringBuffer addExcelPrintSettingSheetEnabled(StringBuffer strBuf) {
		if (sheetEnabled) {
			strBuf.append("<PropertySetting Name =\"ExcelPrintSettingSheetEnabled\">" +
					"\"true\"" + "</PropertySetting>");
			strBuf.append("\n");
		} else {
			strBuf.append("<PropertySetting Name =\"ExcelPrintSettingSheetEnabled\">" +
					"\"false\"" + "</PropertySetting>");
			strBuf.append("\n");
		}
		return strBuf;
	}

	/**
	 * The ampersand is replaced first; doing it later would turn the "&" inside the other entities
	 * into "&amp;" a second time.
	 */
	private static String escapeXmlAttribute(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
