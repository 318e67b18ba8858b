/*
 * Keeps the settings of every sheet in a workbook as a list and applies whole-workbook choices to
 * it. parse builds the list from a JSON array, and selectEnableSheet marks the chosen sheet as
 * enabled. The sublist methods filter the list, and the setToFit and setToNoFitting methods
 * overwrite scaling, page size and orientation on enabled sheets only. toXmlPropertySetting wraps
 * each sheet's XML in one PropertySettings element. The mutating methods change the shared
 * elements in place and return this, so calls can be chained.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExcelPrinterSettingList extends ArrayList<ExcelPrinterSetting> {

	/**
	 * Elements of the array that are not JSON objects are skipped silently, so the list can be
	 * shorter than the array.
	 */
	public static ExcelPrinterSettingList parse(JSONArray src) throws JSONException {
		ExcelPrinterSettingList sa = new ExcelPrinterSettingList();
		for (int i = 0; i < src.length(); i++) {
			Object jo = src.get(i);
			if (jo instanceof JSONObject) {
				sa.add(ExcelPrinterSetting.parse((JSONObject) jo));
			}
		}
		return sa;
	}

	/**
	 * The sheet whose running count equals selectSheet is enabled, and every other sheet is
	 * disabled. With removeZeroPageSheet, only sheets with a page count above zero advance the
	 * count. For page counts [0,3,5] and selectSheet 1, the count reaches 1 only at the third
	 * sheet, so that sheet is the one enabled.
	 */
	public ExcelPrinterSettingList selectEnableSheet(int selectSheet, boolean removeZeroPageSheet) {
		int count = 0;
		for (ExcelPrinterSetting eps : this) {
			eps.setSheetEnabled(count == selectSheet);
			if (removeZeroPageSheet) {
				if (eps.getPageCount() > 0) count++;
			} else {
				count++;
			}
		}
		return this;
	}

	/**
	 * With false, this same list is returned rather than a copy. With true, a new list holds the
	 * same element objects, keeping only those with a page count above zero.
	 */
	public ExcelPrinterSettingList sublist(boolean removeZeroPageSheet) {

		if (!removeZeroPageSheet) return this;

		ExcelPrinterSettingList epsl = new ExcelPrinterSettingList();
		for (ExcelPrinterSetting eps : this) {
			if (eps.getPageCount() > 0) epsl.add(eps);
		}
		return epsl;
	}

	public ExcelPrinterSettingList subListEnabled() {
		ExcelPrinterSettingList epsl = new ExcelPrinterSettingList();
		for (ExcelPrinterSetting eps : this) {
			if (eps.isSheetEnabled()) {
				epsl.add(eps);
			}
		}
		return epsl;
	}

	public String toXmlPropertySetting() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<PropertySettings Name =\"ExcelPrintSettings\">");
		strBuf.append("\n");
		for (ExcelPrinterSetting eps : this) {
			strBuf.append(eps.toXmlPropertySetting());
			strBuf.append("\n");
		}
		strBuf.append("</PropertySettings>");
		strBuf.append("\n");
		return strBuf.toString();
	}

	/**
	 * Scales each enabled sheet to fit one page wide and one page tall. The page size is taken
	 * from Uty.or, called with the given size and the sheet's current size.
	 */
	public ExcelPrinterSettingList setToFitTo1x1Page(ExcelPrintSettingPageSize pageSize,
	                                                 CDD.PageOrientation.Type orientationType) {
		for (ExcelPrinterSetting eps : this) {
			if (!eps.isSheetEnabled()) continue;
			eps.setPageSize(Uty.or(pageSize, eps.getPageSize()));
			eps.setScalingPageX(1);
			eps.setScalingPageY(1);
			eps.setScalingRanges(0);
			eps.setScalingMode(1);
			eps.setPageOrientation(orientationType);
		}
		return this;
	}

	public ExcelPrinterSettingList setToFitToNx1Page(ExcelPrintSettingPageSize pageSize,
	                                                 CDD.PageOrientation.Type orientationType) {
		for (ExcelPrinterSetting eps : this) {
			if (!eps.isSheetEnabled()) continue;
			eps.setPageSize(Uty.or(pageSize, eps.getPageSize()));
			// Short.MAX_VALUE (32767) is used as the page count along this axis, while the other
			// axis stays fixed at one page.
			eps.setScalingPageX(Short.MAX_VALUE);
			eps.setScalingPageY(1);
			eps.setScalingRanges(0);
			eps.setScalingMode(1);
			eps.setPageOrientation(orientationType);
		}
		return this;
	}

	public ExcelPrinterSettingList setToFitTo1xNPage(ExcelPrintSettingPageSize pageSize,
	                                                 CDD.PageOrientation.Type orientationType) {
		for (ExcelPrinterSetting eps : this) {
			if (!eps.isSheetEnabled()) continue;
			eps.setPageSize(Uty.or(pageSize, eps.getPageSize()));
			eps.setScalingPageX(1);
			eps.setScalingPageY(Short.MAX_VALUE);
			eps.setScalingRanges(0);
			eps.setScalingMode(1);
			eps.setPageOrientation(orientationType);
		}
		return this;
	}

	public ExcelPrinterSettingList setToNoFitting(
			ExcelPrintSettingPageSize pageSize,
			CDD.PageOrientation.Type orientationType) {
		for (ExcelPrinterSetting eps : this) {
			if (!eps.isSheetEnabled()) continue;
			eps.setPageSize(Uty.or(pageSize, eps.getPageSize()));
			// Clears both fit-to-page counts, sets scaling ranges to 100 and selects scaling mode
			// 0.
			eps.setScalingPageX(0);
			eps.setScalingPageY(0);
			eps.setScalingRanges(100);
			eps.setScalingMode(0);
			eps.setPageOrientation(orientationType);
		}
		return this;
	}
}
