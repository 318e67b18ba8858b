/*
 * Chooses fax send setting items by file type: media size and fax quality always, plus
 * ItemPdfConvertMode only when the type is Pdf.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

/**
 * Fax send visibility on setting page.
 *
 */
public class FaxSendVisibility implements VisibilityFilterInterface {
	PrintDocumentVisibility.FileType mType = PrintDocumentVisibility.FileType.Pdf;

	public FaxSendVisibility(final PrintDocumentVisibility.FileType fileType) {
		mType = fileType;
	}

	@Override
	public List<Integer> getVisibleItemId() {
		// The constructor overwrites the Pdf default, and a null type fails this comparison and
		// gets the two-id list.
		if (PrintDocumentVisibility.FileType.Pdf == mType) {
			return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
					SettingUtility.getItemId(ItemFaxQuality.class),
					SettingUtility.getItemId(ItemPdfConvertMode.class));
		} else {
			return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
					SettingUtility.getItemId(ItemFaxQuality.class));

		}

	}
}
