/*
 * Builds, adjusts and compares Google Cloud Print style job tickets (CloudJobTicket protobufs with
 * print and scan sections) for copy, scan, fax and print jobs. The default-ticket factories start
 * from a template and set one field per toBuilder/build round. The fit methods then check a
 * requested ticket against a device description (CDD): they keep each requested value the device
 * lists and otherwise fall back to the device default. The plugin helpers apply parameters from
 * plugin intents and narrow description sections to what the plugin accepts. Mime-type switches
 * route to the matching filter file, visibility filter or per-document ticket slot of a PrintFunc.
 * Protobuf messages are immutable, so the ticket arguments are never changed: each adjustment
 * returns a ticket, and only the PrintFunc setters store one.
 */
package com.obvovan.mfc.gcp.descriptor;

import android.content.Context;
import android.graphics.Point;
import android.util.Pair;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrintSettingPageSize;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSetting;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSettingList;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFuncInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.PipedVirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PluginPrintIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.PluginScanIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintDocumentVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintEmailVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintMapVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintPhotoVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintPluginVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintWebVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.VisibilityFilterInterface;
import com.obvovan.mfc.gcp.descriptor.CDD.Color;
import com.obvovan.mfc.gcp.descriptor.CDD.FitToPage;
import com.obvovan.mfc.gcp.descriptor.CDD.Margins;
import com.obvovan.mfc.gcp.descriptor.CDD.PageOrientation;
import com.obvovan.mfc.gcp.descriptor.CDD.PrinterDescriptionSection;
import com.obvovan.mfc.gcp.descriptor.CDD.ScannerDescriptionSection;
import com.obvovan.mfc.gcp.descriptor.CDD.SelectCapability.Option;
import com.obvovan.mfc.gcp.descriptor.CDD.VendorCapability;
import com.obvovan.mfc.gcp.descriptor.CJT.CloudJobTicket;
import com.obvovan.mfc.gcp.descriptor.CJT.CollateTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.ColorTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.CopiesTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.DpiTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.DuplexTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.FitToPageTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.MarginsTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.MediaSizeTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.PageOrientationTicketItem;
import com.obvovan.mfc.gcp.descriptor.CJT.PrintTicketSection;
import com.obvovan.mfc.gcp.descriptor.CJT.VendorTicketItem;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TicketHelper {
	/**
	 * Paper sizes are held in microns, the unit of the ticket's media size fields. A4 is 210 x 297
	 * mm and Letter is 8.5 x 11 in, which is 215.9 x 279.4 mm.
	 */
	private static final int A4_WIDTH_MICRONS = 210000;
	private static final int A4_HEIGHT_MICRONS = 297000;
	private static final int LETTER_WIDTH_MICRONS = 215900;
	private static final int LETTER_HEIGHT_MICRONS = 279400;
	/**
	 * Added to both width and height by changeImageSizeForBorderless when all four margins are
	 * zero. For example, an A4 page of 210000 x 297000 becomes 212000 x 299000.
	 */
	private static final int OFFSET_FOR_BORDERLESS_MICRONS = 2000;

	/**
	 * These are the results of getUseStdTrayInfo. KEY_FALSE is also the value the default
	 * factories write for Use_StdTray_When_Full, which that method maps to KEY_OFF.
	 */
	private static final String KEY_ON= "ON";
	private static final String KEY_OFF= "OFF";
	private static final String KEY_FALSE = "false";
	
	/**
	 * A CD label is a 120 mm square. setCDPluginMediaSize, setPluginParams and
	 * changeImageSizeForBorderless write or compare against these values.
	 */
	private static final int CDLABEL_WIDTH_MICRONS = 120000;
	private static final int CDLABEL_HEIGHT_MICRONS = 120000;

	/**
	 * The CD jacket size is used only by getPluginScanFilterSection, to recognise custom scanner
	 * sizes of 240 x 120 mm.
	 */
	private static final int CDJACKET_WIDTH_MICRONS = 240000;
	private static final int CDJACKET_HEIGHT_MICRONS = 120000;

	/**
	 * 4x6 inches is 101.6 x 152.4 mm and Photo L is 89 x 127 mm. The photo defaults choose Photo L
	 * for Japan and 4x6 elsewhere.
	 */
	private static final int IMAGE_4x6_WIDTH_MICRONS = 101600;
	private static final int IMAGE_4x6_HEIGHT_MICRONS = 152400;
	private static final int IMAGE_Photo_L_WIDTH_MICRONS = 89000;
	private static final int IMAGE_Photo_L_HEIGHT_MICRONS = 127000;
	/**
	 * A message whose serialized form is an empty byte array; equals passes it to Uty.nonNull as
	 * the second argument. Only toByteArray gives a usable result: the builder, default-instance
	 * and accessor-table overrides all return null, so this object must not be handed to code that
	 * needs them.
	 */
	private static final GeneratedMessage NULL_MSG = new GeneratedMessage() {
		// One shared zero-length array is returned by every toByteArray call on NULL_MSG.
		private final byte[] null_array = new byte[0];
		
		@Override
		public byte[] toByteArray() {
			return null_array;
		}

		@Override
		public Message getDefaultInstanceForType() {
			return null;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return null;
		}

		@Override
		public com.google.protobuf.Message.Builder newBuilderForType() {
			return null;
		}

		@Override
		protected com.google.protobuf.Message.Builder newBuilderForType(
				BuilderParent builderparent) {
			return null;
		}

		@Override
		public com.google.protobuf.Message.Builder toBuilder() {
			return null;
		}};

	/**
	 * Uses the protobuf default instance, an empty ticket, as the template, so every field of the
	 * result comes from createScanTicket.
	 */
	public static CloudJobTicket createDefaultScanTicket(){
		CloudJobTicket template = Preconditions.checkNotNull(CloudJobTicket.getDefaultInstance());
		return createScanTicket(template);
	}
	  
	/**
	 * Each step turns the ticket into a builder, sets one scan field and builds again, so every
	 * intermediate ticket is complete before the next change. Paper follows the JVM default
	 * locale's country: "US" or "CA" in any letter case (for example fr_CA) gives Letter, and
	 * anything else gives A4. The result also has no duplex, standard color with vendor id
	 * "Color", and a CDLabelCopy vendor item of "false". That item is appended, so a template that
	 * already holds one ends with two.
	 */
	static CloudJobTicket createScanTicket(CloudJobTicket scanTicketTpl) {
		int widthMic = A4_WIDTH_MICRONS;
		int heightMic = A4_HEIGHT_MICRONS;
		if(Locale.getDefault().getCountry().equalsIgnoreCase("US") || Locale.getDefault().getCountry().equalsIgnoreCase("CA")) {
			widthMic = LETTER_WIDTH_MICRONS;
			heightMic = LETTER_HEIGHT_MICRONS;
		}
		
		final CloudJobTicket.Builder builder1 = scanTicketTpl.toBuilder();
		
		builder1.getScanBuilder().getMediaSizeBuilder().
			setWidthMicrons(widthMic).
			setHeightMicrons(heightMic);
		
		final CloudJobTicket.Builder builder2 = Preconditions.checkNotNull(
				  builder1.build()).toBuilder();

		// no duplex
		builder2.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);

		final CloudJobTicket.Builder builder3 = Preconditions.checkNotNull(
				builder2.build()).toBuilder();

		// standard color
		builder3.getScanBuilder().getColorBuilder().
				setType(Color.Type.STANDARD_COLOR).
				setVendorId("Color");
		
		final CloudJobTicket.Builder builder4 = Preconditions.checkNotNull(
				builder3.build()).toBuilder();
		
		// String.valueOf(false) yields "false", the same text that setPluginParams later writes
		// through String.valueOf of the plugin flag.
		builder4.getScanBuilder().addVendorTicketItem
			(VendorTicketItem.newBuilder().setId("CDLabelCopy").setValue(String.valueOf(false)).build());
		
		return Preconditions.checkNotNull(builder4.build());
	}

	/**
	 * Runs the scan-side and print-side builders over one empty ticket, so the result carries both
	 * a scan section (with copy enabled) and a print section.
	 */
	public static CloudJobTicket createDefaultCopyTicket(Locale locale){
		CloudJobTicket template = Preconditions.checkNotNull(CloudJobTicket.getDefaultInstance());
		template = createCopyScanTicket(template, locale);
		return createCopyPrintTicket(template, locale);
	}

	/**
	 * Unlike createScanTicket, this compares the whole locale. Locale.US is en_US and
	 * Locale.CANADA is en_CA, so es_US or fr_CA fall through to A4. Besides the paper, it sets no
	 * duplex, standard color without a vendor id, and the scan section's copy flag.
	 */
	static CloudJobTicket createCopyScanTicket(CloudJobTicket scanTicketTpl, Locale locale) {
		CloudJobTicket.Builder builder = null;
		
		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			builder = scanTicketTpl.toBuilder();
			builder.getScanBuilder().getMediaSizeBuilder().
				setWidthMicrons(LETTER_WIDTH_MICRONS).
				setHeightMicrons(LETTER_HEIGHT_MICRONS);
			scanTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = scanTicketTpl.toBuilder();
			builder.getScanBuilder().getMediaSizeBuilder().
				setWidthMicrons(A4_WIDTH_MICRONS).
				setHeightMicrons(A4_HEIGHT_MICRONS);
			scanTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = scanTicketTpl.toBuilder();
		// no duplex
		builder.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		scanTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = scanTicketTpl.toBuilder();
		builder.getScanBuilder().getColorBuilder().
			setType(Color.Type.STANDARD_COLOR);
		scanTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = scanTicketTpl.toBuilder();

		// Copy mode is flagged on the scan section. addCopyScanTicket sets the same flag on an
		// existing ticket.
		builder.getScanBuilder().getCopyBuilder().setIsEnable
			(true);
		
		return Preconditions.checkNotNull(builder.build());
	}

	/**
	 * Fills the print section for a copy job. Paper follows the locale as in createCopyScanTicket;
	 * then come one copy, no duplex, standard color, a run of vendor items, a DPI derived from the
	 * resulting ticket, fit to page, 6 mm margins and portrait. Vendor items are appended one by
	 * one, so any items already in the template stay ahead of them.
	 */
	static CloudJobTicket createCopyPrintTicket(CloudJobTicket printTicketTpl, Locale locale) {
		CloudJobTicket.Builder builder;

		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().
				setWidthMicrons(LETTER_WIDTH_MICRONS).
				setHeightMicrons(LETTER_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().
				setWidthMicrons(A4_WIDTH_MICRONS).
				setHeightMicrons(A4_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getCopiesBuilder().
			setCopies(1);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		// no duplex
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getColorBuilder().setType(Color.Type.STANDARD_COLOR);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Photographic");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageMediaType").setValue("Plain");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		// This item has an id but no value. hasCopyPrintTicket looks only at the id to recognise
		// copy print tickets.
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("com.obvovan.mfc.brprint.vendorid.CopyPrint");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Density").setValue("5");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Roll_Printer_Case").setValue("None");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("FeedMode").setValue("NoFeedRollPaper");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Input_Tray_unit").setValue("Auto");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Output_Bin_unit").setValue("Auto");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Use_StdTray_When_Full").setValue(KEY_FALSE);
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
		setId("CDLabelCopy").setValue(String.valueOf(false));
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		// The DPI is derived only after all vendor items are in place, so
		// GcpDescHelper.getPrintDPI receives the complete ticket. Moving this call earlier would
		// hand it a ticket without those items.
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(printTicketTpl));

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point.x).
			setVerticalDpi(point.y);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		final CloudJobTicket.Builder builder1 = printTicketTpl.toBuilder();

		builder1.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FIT_TO_PAGE);

		printTicketTpl = Preconditions.checkNotNull(builder1.build());

		final CloudJobTicket.Builder builder2 = printTicketTpl.toBuilder();

		// 6000 microns is a 6 mm margin on every side, the same as in createDefaultInstance and
		// createSendFaxTicket.
		builder2.getPrintBuilder().getMarginsBuilder().
			setTopMicrons(6000).
			setBottomMicrons(6000).
			setLeftMicrons(6000).
			setRightMicrons(6000);

		printTicketTpl = Preconditions.checkNotNull(builder2.build());

		final CloudJobTicket.Builder builder3 = printTicketTpl.toBuilder();

		builder3.getPrintBuilder().getPageOrientationBuilder().setType(PageOrientation.Type.PORTRAIT);
		
		return Preconditions.checkNotNull(builder3.build());
	}
	
	/**
	 * Removes only the first vendor item with the ThroughCopy id, the marker that
	 * addThroughCopyTicket appends. When none is found, the same ticket instance is returned
	 * unchanged.
	 */
	public static CloudJobTicket removeThroughCopyTicket(final CloudJobTicket ticket){
		// check VendorTicketItem
		final CloudJobTicket.Builder builder = ticket.toBuilder();
		final List<VendorTicketItem> items = builder.getPrintBuilder().getVendorTicketItemList();
		int index = -1;
		for (int i=0 ; i < items.size() ; i++) {
			if(items.get(i).getId().equals("com.obvovan.mfc.brprint.vendorid.ThroughCopy")){
				index = i;
				break; // break for loop
			}
		}
		if(index != -1){
			builder.getPrintBuilder().removeVendorTicketItem(index);
			return Preconditions.checkNotNull(builder.build());
		}
		return ticket;
	}

	/**
	 * Recomputes the print DPI from ticket through GcpDescHelper.getPrintDPI and copies only the
	 * collate flag from collateTicket. Every other field comes from ticket.
	 */
	public static CloudJobTicket mergeForVirtualPrinterTicket(final CloudJobTicket ticket, final CloudJobTicket collateTicket){
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(ticket));
		final CloudJobTicket.Builder builder = ticket.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
		setHorizontalDpi(point.x).
		setVerticalDpi(point.y);
		final CloudJobTicket ct01 = Preconditions.checkNotNull(builder.build());
		
		final CloudJobTicket.Builder builder01 = ct01.toBuilder();
		builder01.getPrintBuilder().getCollateBuilder().
					setCollate(collateTicket.getPrint().getCollate().getCollate());
		return Preconditions.checkNotNull(builder01.build());
	}
	
	/**
	 * Fills in color only when ticket has no color type, copying both type and vendor id from
	 * defaultTicket. A ticket with any color type already set is returned as given, even if the
	 * device does not offer that type.
	 */
	public static CloudJobTicket setPluginDefaultColor(final CloudJobTicket ticket, final CloudJobTicket defaultTicket){


		if (ticket.getPrint().getColor().hasType()) {
			return ticket;
		}

		final CloudJobTicket.Builder builder300 = ticket.toBuilder();
		builder300.getPrintBuilder().getColorBuilder().setType(
				defaultTicket.getPrint().getColor().getType()).setVendorId(
				defaultTicket.getPrint().getColor().getVendorId());

		return Preconditions.checkNotNull(builder300.build());

	}

	/**
	 * Keeps the ticket when its current size, mapped to a MediaSize by GcpDescHelper.getMediaSize,
	 * equals one of the plugin's sizes. Otherwise it forces the 120 x 120 mm CD label size, so an
	 * empty plugin size list always yields the CD label size. printerDesc is not consulted.
	 */
	public static CloudJobTicket setCDPluginMediaSize(CloudJobTicket ticket,
			PrinterDescriptionSection printerDesc, PluginPrintIntentActivity.PluginPrintParams pluginParams){
	
		final MediaSize cdPaperSize = GcpDescHelper.getMediaSize(ticket.getPrint().getMediaSize().getWidthMicrons(),
					ticket.getPrint().getMediaSize().getHeightMicrons());
	
	
		boolean hasSameValue = false;
	
		for (MediaSize ms : pluginParams.getMediaSizes()) {
			if (ms == cdPaperSize) {
				hasSameValue = true;
				break;
			}
		}
		
		if (hasSameValue) {
			return ticket;
		} else {
			CloudJobTicket.Builder builder = ticket.toBuilder();
			
			builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(CDLABEL_WIDTH_MICRONS).
					setHeightMicrons(CDLABEL_HEIGHT_MICRONS);
	
			return builder.build();
		}
	
	}

	/**
	 * Acts only when the current size maps to MediaSize.A4. Then margins that are absent or all
	 * zero are replaced by defaultTicket's four margins. Any other size, or A4 with at least one
	 * non-zero margin, leaves the ticket as it is.
	 */
	public static CloudJobTicket setCDPluginMargin(CloudJobTicket ticket, CloudJobTicket defaultTicket){

		final MediaSize cdPaperSize = GcpDescHelper.getMediaSize(ticket.getPrint().getMediaSize().getWidthMicrons(),
				ticket.getPrint().getMediaSize().getHeightMicrons());
		if (cdPaperSize == MediaSize.A4) {
			if (!ticket.getPrint().hasMargins()
					|| (ticket.getPrint().getMargins().getBottomMicrons() 	== 0
					&& ticket.getPrint().getMargins().getTopMicrons() 		== 0
					&& ticket.getPrint().getMargins().getLeftMicrons() 		== 0
					&& ticket.getPrint().getMargins().getRightMicrons() 	== 0)) {
	
				MarginsTicketItem margins = defaultTicket.getPrint().getMargins();
	
				CloudJobTicket.Builder	builder = ticket.toBuilder();
				builder.getPrintBuilder().getMarginsBuilder().setBottomMicrons(margins.getBottomMicrons()).
						setLeftMicrons(margins.getLeftMicrons()).setRightMicrons(margins.getRightMicrons()).
						setTopMicrons(margins.getTopMicrons());
	
				return builder.build();
			} else {
				return ticket;
			}
		}
	
		return ticket;
	}

	/**
	 * Resets an existing CDLabelPrintQuality vendor item to CDLabelMediaNormal. If the ticket has
	 * no such item, none is added.
	 */
	public static CloudJobTicket initCDPluginPrintQuality(CloudJobTicket templateTicket) {

		CloudJobTicket.Builder builder = templateTicket.toBuilder();

		VendorTicketItem.Builder item = null;

		// The builder list holds the nested builders of the ticket builder, so setValue on the
		// found item changes what builder.build() returns.
		for (VendorTicketItem.Builder item1 : builder.getPrintBuilder()
				.getVendorTicketItemBuilderList()) {
			if ("CDLabelPrintQuality".equals(item1.getId())) {
				item = item1;
				break;
			}
		}

		if (item != null) {
			item.setValue("CDLabelMediaNormal");

		}

		return builder.build();
	}

	/**
	 * A non-zero plugin DPI sets both axes to that value. Zero means "not given", and
	 * GcpDescHelper.getPrintDPI then picks the DPI from the ticket and isLowSpeed. In either case
	 * an existing PageOutputQuality item is switched to Photographic; the item is not added when
	 * missing.
	 */
	public static CloudJobTicket setDpiForCDPlugin(CloudJobTicket ticket,
			boolean isLowSpeed, PluginPrintIntentActivity.PluginPrintParams pluginParams) {
		// set DPI
		CloudJobTicket.Builder builder = ticket.toBuilder();
		if (pluginParams.getDpi() != 0) {
			builder.getPrintBuilder().getDpiBuilder()
					.setHorizontalDpi(pluginParams.getDpi())
					.setVerticalDpi(pluginParams.getDpi());
		} else {
			final Point point = GcpDescHelper.getPrintDPI(ticket, isLowSpeed);
			builder.getPrintBuilder().getDpiBuilder().setHorizontalDpi(point.x)
					.setVerticalDpi(point.y);
		}

		// Set VendorTicketItem
		VendorTicketItem.Builder item = null;

		for (VendorTicketItem.Builder item1 : builder.getPrintBuilder()
				.getVendorTicketItemBuilderList()) {
			if ("PageOutputQuality".equals(item1.getId())) {
				item = item1;
				break;
			}
		}

		if (item != null) {
			item.setValue("Photographic");
		}

		final CloudJobTicket ticket1 = Preconditions
				.checkNotNull(builder.build());
		return ticket1;
	}

	/**
	 * Applies plugin print parameters to ticket in a fixed order: page size, DPI, copies, margins,
	 * a CD label margin rule, media type, duplex, color and the CDLabelCopy flag. For each list
	 * parameter, the first plugin value that the printer description also offers wins and later
	 * ones are ignored. A value the printer lacks leaves that field as it was. Zero DPI or zero
	 * copies mean "not given". printerDesc is only read.
	 */
	public static CloudJobTicket setPluginParams(CloudJobTicket ticket, PrinterDescriptionSection printerDesc,
			PluginPrintIntentActivity.PluginPrintParams pluginParams, String mime) {
		CloudJobTicket.Builder builder = ticket.toBuilder();
	

		// set PageSize		
		boolean isFindCDLabelSize = false;
		boolean isFindA4Size = false;
		// For the CD label mime, a CDLabel entry ends the search at once without consulting the
		// printer. Other sizes must match a printer media size option, and the first match
		// supplies that option's exact dimensions; isFindA4Size is set by a match of any size. For
		// example, plugin sizes {Letter, A4} on a printer offering only A4 skip Letter and apply
		// A4's option width and height.
		for (MediaSize ms : pluginParams.getMediaSizes()) {
			if ("application/vnd.brother-ipsplugin-cdlabel".equals(mime) && ms == MediaSize.CDLabel) {
				isFindCDLabelSize = true;
				break;
			}

			int width = 0;
			int height = 0;

			for (CDD.MediaSize.Option option : printerDesc.getMediaSize()
					.getOptionList()) {
				if (ms == GcpDescHelper.getMediaSize(option.getWidthMicrons(),
						option.getHeightMicrons())) {
					width = option.getWidthMicrons();
					height = option.getHeightMicrons();
					isFindA4Size = true;
					break;
				}
			}

			if (isFindA4Size) {
				builder.getPrintBuilder().getMediaSizeBuilder().
						setWidthMicrons(width).
						setHeightMicrons(height);
				break;
			}

		}

		// The CD label size is written after the loop. It applies only when the CDLabel entry was
		// reached before any plugin size matched a printer option, because a match breaks out
		// first.
		if (isFindCDLabelSize) {
			builder.getPrintBuilder().getMediaSizeBuilder().
			setWidthMicrons(CDLABEL_WIDTH_MICRONS).setHeightMicrons(CDLABEL_HEIGHT_MICRONS);
		}


		// set DPI
		if (pluginParams.getDpi() != 0) {
			builder.getPrintBuilder().getDpiBuilder()
					.setHorizontalDpi(pluginParams.getDpi())
					.setVerticalDpi(pluginParams.getDpi());

			// A plugin DPI also raises an existing PageOutputQuality item to Photographic, as
			// setDpiForCDPlugin does.
			VendorTicketItem.Builder item = null;

			for (VendorTicketItem.Builder item1 : builder.getPrintBuilder()
					.getVendorTicketItemBuilderList()) {
				if ("PageOutputQuality".equals(item1.getId())) {
					item = item1;
					break;
				}
			}

			if (item != null) {
				item.setValue("Photographic");
			}
		}

		// set Copies
		if (pluginParams.getCopies() != 0) {

			builder.getPrintBuilder().getCopiesBuilder()
					.setCopies(pluginParams.getCopies());
		}

		// set PageMargins
		for (PrintMargin margins : pluginParams.getMargins()) {
			boolean isFind = false;
			for (Margins.Option option : printerDesc
					.getMargins().getOptionList()) {
				PrintMargin margins1 = cddMarginsToMargin(option
						.getLeftMicrons(), option.getTopMicrons(), option
						.getRightMicrons(), option.getBottomMicrons());
				if (margins == margins1) {
					isFind = true;
					break;
				}
			}
			if (isFind) {
				switch (margins) {
				case Borderless:
					builder.getPrintBuilder().getMarginsBuilder()
							.setBottomMicrons(0).setLeftMicrons(0)
							.setRightMicrons(0).setTopMicrons(0);
					break;
				case Normal:
					builder.getPrintBuilder().getMarginsBuilder()
							.setBottomMicrons(3000).setLeftMicrons(3000)
							.setRightMicrons(3000).setTopMicrons(3000);
					break;
				default:
					break;
				}
				break;
			}

		}

		// CD Label: borderless is replaced by normal margins when no page size was found
		if ("application/vnd.brother-ipsplugin-cdlabel".equals(mime)) {
			// The check reads the margins now in the builder, whether they came from the loop
			// above or from the incoming ticket. For example, a borderless CD label ticket whose
			// plugin sizes matched nothing ends with 3000 on each side.
			MarginsTicketItem.Builder item = builder.getPrintBuilder()
					.getMarginsBuilder();
			PrintMargin margins1 = cddMarginsToMargin(item.getLeftMicrons(),
					item.getTopMicrons(), item.getRightMicrons(), item
							.getBottomMicrons());
			if (!isFindCDLabelSize && !isFindA4Size && (margins1 == PrintMargin.Borderless)) {
				builder.getPrintBuilder().getMarginsBuilder().setBottomMicrons(
						3000).setLeftMicrons(3000).setRightMicrons(3000)
						.setTopMicrons(3000);
			}
		}

		// set PageMediaType
		for (PrintMediaType mediaType : pluginParams.getMediaTypes()) {

			// For each requested media type in order, the ticket's PageMediaType item and the
			// printer's PageMediaType capability are looked up again. The type is applied only
			// when both exist and some capability option maps to it through
			// cddMediaTypeToMediaType. Because unknown option values map to Plain, a capability
			// with any unrecognised value accepts a Plain request.
			VendorTicketItem.Builder item = null;

			for (VendorTicketItem.Builder item1 : builder.getPrintBuilder()
					.getVendorTicketItemBuilderList()) {
				if (item1.getId().equals("PageMediaType")) {
					item = item1;
					break;
				}
			}

			boolean isEqualWihRequestName = false;
			VendorCapability mediaTypeCapability = null;

			for (VendorCapability item1 : printerDesc.getVendorCapabilityList()) {
				if (item1.getId().equals("PageMediaType")) {
					mediaTypeCapability = item1;
					break;
				}
			}

			if (item != null) {
				if (mediaTypeCapability != null) {
					for (Option op : mediaTypeCapability.getSelectCap().getOptionList()) {
						if (cddMediaTypeToMediaType(op.getValue()) == mediaType) {
							isEqualWihRequestName = true;
							break;
						}
					}
				}
			}

			// Writes the CDD value name for the type: Photographic becomes PhotographicGlossy and
			// InkjetPaper becomes Inkjet. The break that follows stops at the first accepted type.
			if (isEqualWihRequestName) {
				switch (mediaType) {
				case Plain:
					item.setValue("Plain");
					break;
				case Photographic:
					item
							.setValue("PhotographicGlossy");
					break;
				case InkjetPaper:
					item.setValue("Inkjet");
					break;
				default:
					break;
				}
				break;
			}

		}

		// set Duplex
		for (Duplex duplex : pluginParams.getDuplexes()) {
			// A requested duplex mode is applied only if some printer duplex option converts to it
			// through cddDuplexToDuplex, and the first such mode wins. Simplex and any unlisted
			// value both write NO_DUPLEX.
			boolean isContain = false;
			for (CDD.Duplex.Option op : printerDesc.getDuplex().getOptionList()) {
				Duplex d = cddDuplexToDuplex(op.getType());
				if (d == duplex) {
					isContain = true;
					break;
				}
			}

			if (isContain) {
				switch (duplex) {
				case FlipOnLongEdge:
					builder.getPrintBuilder().getDuplexBuilder().setType(
							CDD.Duplex.Type.LONG_EDGE);
					break;
				case FlipOnShortEdge:
					builder.getPrintBuilder().getDuplexBuilder().setType(
							CDD.Duplex.Type.SHORT_EDGE);
					break;
				case Simplex:
					builder.getPrintBuilder().getDuplexBuilder().setType(
							CDD.Duplex.Type.NO_DUPLEX);
					break;
				default:
					builder.getPrintBuilder().getDuplexBuilder().setType(
							CDD.Duplex.Type.NO_DUPLEX);
					break;
				}
				break;
			}
		}

		// set Color
		for (ColorProcessing cp : pluginParams.getColors()) {

			// Matching goes through cddColorToColor, which never returns Grayscale, so a Grayscale
			// request finds no printer option here. BlackAndWhite matches standard or custom
			// monochrome options and is written as STANDARD_MONOCHROME; FullColor is written as
			// STANDARD_COLOR.
			boolean isContain = false;
			for (Color.Option op : printerDesc.getColor().getOptionList()) {
				ColorProcessing c = cddColorToColor(op.getType());
				if (c == cp) {
					isContain = true;
					break;
				}
			}

			if (isContain) {
				switch (cp) {
				case BlackAndWhite:
					builder.getPrintBuilder().getColorBuilder().setType(
							Color.Type.STANDARD_MONOCHROME);
					break;
				case Grayscale:
					builder.getPrintBuilder().getColorBuilder().setType(
							Color.Type.STANDARD_MONOCHROME);
					break;
				case FullColor:
					builder.getPrintBuilder().getColorBuilder()
							.setType(
									Color.Type.STANDARD_COLOR);
					break;
				default:
					builder.getPrintBuilder().getColorBuilder()
							.setType(
									Color.Type.STANDARD_COLOR);
					break;
				}
				break;
			}
		}

		// Only an existing CDLabelCopy item is updated, to "true" or "false" from the plugin flag.
		// A ticket without the item gets none.
		for (VendorTicketItem.Builder item : builder.getPrintBuilder()
					.getVendorTicketItemBuilderList()) {
				if ("CDLabelCopy".equals(item.getId())) {
					item.setValue(String.valueOf(pluginParams.isCdLabelCopy()));
					break;
				}
		}
		return builder.build();
	}

	/**
	 * Reduces four margins to two classes: all zero is Borderless, and anything else, even a
	 * single non-zero side, is Normal.
	 */
	private static PrintMargin cddMarginsToMargin(int left, int top, int right,
			int bottom) {
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			return PrintMargin.Borderless;
		}
		return PrintMargin.Normal;
	}

	/**
	 * Maps CDD PageMediaType values back to PrintMediaType. Any value other than the three known
	 * ones, including null, is treated as Plain.
	 */
	private static PrintMediaType cddMediaTypeToMediaType(String value) {

		if ("Plain".equals(value)) {
			return PrintMediaType.Plain;
		} else if ("PhotographicGlossy".equals(value)) {
			return PrintMediaType.Photographic;
		} else if ("Inkjet".equals(value)) {
			return PrintMediaType.InkjetPaper;
		}

		return PrintMediaType.Plain;

	}

	/**
	 * The default branch maps any other CDD duplex type to Simplex, the same as NO_DUPLEX.
	 */
	private static Duplex cddDuplexToDuplex(CDD.Duplex.Type type) {
		switch (type) {
		case NO_DUPLEX:
			return Duplex.Simplex;
		case SHORT_EDGE:
			return Duplex.FlipOnShortEdge;
		case LONG_EDGE:
			return Duplex.FlipOnLongEdge;

		default:
			return Duplex.Simplex;
		}
	}

	/**
	 * Custom and standard variants collapse to the same ColorProcessing, and any unlisted type
	 * becomes BlackAndWhite. Grayscale is never produced.
	 */
	private static ColorProcessing cddColorToColor(Color.Type type) {
		switch (type) {
		case CUSTOM_COLOR:
			return ColorProcessing.FullColor;
		case CUSTOM_MONOCHROME:
			return ColorProcessing.BlackAndWhite;
		case STANDARD_COLOR:
			return ColorProcessing.FullColor;
		case STANDARD_MONOCHROME:
			return ColorProcessing.BlackAndWhite;
		default:
			break;
		}
		return ColorProcessing.BlackAndWhite;

	}

	/**
	 * Recomputes the DPI with GcpDescHelper.getPrintDPI using isLowSpeed and overwrites both axes.
	 * No other field changes.
	 */
	public static CloudJobTicket setDpiForNotPhoto(CloudJobTicket ticket, boolean isLowSpeed){

		final Point point2 = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(ticket), isLowSpeed);
		final CloudJobTicket.Builder builder2 = ticket.toBuilder();
		builder2.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point2.x).
			setVerticalDpi(point2.y);
		return Preconditions.checkNotNull(builder2.build());
	}

	/**
	 * Photo counterpart of setDpiForNotPhoto: the DPI comes from GcpDescHelper.getPhotoPrintDPI
	 * and both axes are overwritten.
	 */
	public static CloudJobTicket setDpiForPhoto(CloudJobTicket ticket, boolean isLowSpeed){

		final Point point2 = GcpDescHelper.getPhotoPrintDPI(Preconditions.checkNotNull(ticket), isLowSpeed);
		final CloudJobTicket.Builder builder2 = ticket.toBuilder();
		builder2.getPrintBuilder().getDpiBuilder().
					setHorizontalDpi(point2.x).
					setVerticalDpi(point2.y);
		return Preconditions.checkNotNull(builder2.build());
	}
	
	/**
	 * Applies plugin scan parameters: the CDLabelCopy vendor item, the first plugin size the
	 * scanner offers, and a color mode taken from the first requested mode only. Only the scan
	 * section changes.
	 */
	public static CloudJobTicket setPluginParams(CloudJobTicket ticket, ScannerDescriptionSection scannerDesc,
			PluginScanIntentActivity.PluginScanParams pluginParams){
	
		CloudJobTicket.Builder builder = ticket.toBuilder();
		
		VendorTicketItem.Builder item = null;
		
		for (VendorTicketItem.Builder item1 : builder.getScanBuilder()
					.getVendorTicketItemBuilderList()) {
				if ("CDLabelCopy".equals(item1.getId())) {
					item = item1;
					break;
				}
		}
		// There are four cases. No item with a CD label scan adds CDLabelCopy "true"; an existing
		// item with a CD label scan is set to "true"; an existing item without a CD label scan is
		// removed; no item and no CD label scan leaves the ticket alone.
		if (item == null && pluginParams.isCdLabelScan()) {
				VendorTicketItem items = VendorTicketItem.newBuilder()
						.setId("CDLabelCopy").setValue(String.valueOf(true)).build();
				builder.getScanBuilder().addVendorTicketItem(items);
		} else if ((item != null) && pluginParams.isCdLabelScan()) {
				item.setValue(String.valueOf(true));
	
		} else if ((item != null) && !pluginParams.isCdLabelScan()) {
			// The item's position in the builder list is looked up so it can be removed; a result
			// of -1 skips the removal.
			int index = builder.getScanBuilder().getVendorTicketItemBuilderList().indexOf(item);
			if (index > -1) {
				builder.getScanBuilder().removeVendorTicketItem(index);
			}
		}

		// set PageSize
		for (MediaSize ms : pluginParams.getMediaSizes()) {
			// Sizes are tried in the plugin's order. The first one that GcpDescHelper.getMediaSize
			// maps from a scanner size option wins and writes that option's exact microns. When
			// none match, the size stays unchanged.
			int width = 0;
			int height = 0;
			boolean isFind = false;
			for (CDD.MediaSize.Option option : scannerDesc.getSize().getOptionList()) {
				if (ms == GcpDescHelper.getMediaSize(option.getWidthMicrons(),
						option.getHeightMicrons())) {
					width = option.getWidthMicrons();
					height = option.getHeightMicrons();
					isFind = true;
					break;
				}
			}
	
			if (isFind) {
				builder.getScanBuilder().getMediaSizeBuilder().setWidthMicrons(
						width).setHeightMicrons(height);
				break;
			}
		}
	
		// set Color from the first requested mode
		if (pluginParams.getMode().length > 0) {
			// Only "color", "fastcolor" and "mono" are recognised. They map to standard
			// color/"Color", custom color/"FastColor" and standard monochrome/"Monochrome". Any
			// other first mode leaves color as it was, even if later modes are known.
			String s = pluginParams.getMode()[0];
			if ("color".equals(s)) {
					builder.getScanBuilder().getColorBuilder().setType(
							Color.Type.STANDARD_COLOR).setVendorId("Color");
			} else if ("fastcolor".equals(s)) {
					builder.getScanBuilder().getColorBuilder().setType(
							Color.Type.CUSTOM_COLOR).setVendorId("FastColor");
			} else if ("mono".equals(s)) {
					builder.getScanBuilder().getColorBuilder().setType(
							Color.Type.STANDARD_MONOCHROME)
							.setVendorId("Monochrome");
			}
	
		}
	
		return builder.build();
	}
	
	// Scan
	/**
	 * Fit the scan ticket for device setting
	 */
	public static CloudJobTicket fitScanTicket(
			ScannerDescriptionSection scannerDesc, CloudJobTicket scanTicket,
			CloudJobTicket scanTicketOpt) {

		// check Media Size
		final MediaSizeTicketItem mediaSize = scanTicketOpt.getScan()
				.getMediaSize();
		// Checks media size, duplex and color of scanTicketOpt, the requested ticket, against the
		// scanner description and writes the results onto scanTicket. A requested value found in
		// the device's option list is kept. Otherwise the device default is used: the last option
		// flagged isDefault, or the first option when none is flagged. An empty option list keeps
		// the requested value. For example, options [A4 (default), Letter] and a requested 100 x
		// 148 mm give A4.
		final List<CDD.MediaSize.Option> mediaSizeList = scannerDesc.getSize()
				.getOptionList();
		boolean hasSameValue = false;
		CDD.MediaSize.Option defOption = null;
		// The loop has no break, so both flags are gathered over the whole list, and with several
		// defaults flagged the last one wins.
		for (final CDD.MediaSize.Option option : mediaSizeList) {
			if (option.getWidthMicrons() == mediaSize.getWidthMicrons()
					&& option.getHeightMicrons() == mediaSize
							.getHeightMicrons()) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption = option;
			}
		}
		if (defOption == null && mediaSizeList.size() > 0) {
			defOption = mediaSizeList.get(0);
		}

		CloudJobTicket ct1 = null;
		// Both branches write the size, so the result always has one even when scanTicket had
		// none. With no options (defOption null) the request is copied through unchecked.
		if (!hasSameValue && defOption != null) {
			final CloudJobTicket.Builder builder1 = scanTicket.toBuilder();
			builder1.getScanBuilder().getMediaSizeBuilder().setWidthMicrons(
					defOption.getWidthMicrons()).setHeightMicrons(
					defOption.getHeightMicrons());
			ct1 = Preconditions.checkNotNull(builder1.build());
		} else {
			final CloudJobTicket.Builder builder1 = scanTicket.toBuilder();
			builder1.getScanBuilder().getMediaSizeBuilder().setWidthMicrons(
					mediaSize.getWidthMicrons()).setHeightMicrons(
					mediaSize.getHeightMicrons());
			ct1 = Preconditions.checkNotNull(builder1.build());
		}

		// check Duplex
		final DuplexTicketItem duplex = scanTicketOpt.getScan().getDuplex();
		final List<CDD.Duplex.Option> duplexList = scannerDesc.getDuplex()
				.getOptionList();
		hasSameValue = false;
		CDD.Duplex.Option defOption2 = null;
		for (final CDD.Duplex.Option option : duplexList) {
			// Duplex types are compared by enum name. Scan color below is matched by vendor id
			// rather than by type, so options that share a type but differ in vendor id, such as
			// custom color "FastColor", stay distinct.
			if (option.getType().name().equals(duplex.getType().name())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption2 = option;
			}
		}
		if (defOption2 == null && duplexList.size() > 0) {
			defOption2 = duplexList.get(0);
		}
		CloudJobTicket ct2 = null;
		if (!hasSameValue && defOption2 != null) {
			final CloudJobTicket.Builder builder2 = ct1.toBuilder();
			builder2.getScanBuilder().getDuplexBuilder().setType(
					defOption2.getType());
			ct2 = Preconditions.checkNotNull(builder2.build());
		} else {
			final CloudJobTicket.Builder builder2 = ct1.toBuilder();
			builder2.getScanBuilder().getDuplexBuilder().setType(
					duplex.getType());
			ct2 = Preconditions.checkNotNull(builder2.build());
		}

		// check Color
		final ColorTicketItem color = scanTicketOpt.getScan().getColor();
		final List<Color.Option> colorList = scannerDesc.getColor()
				.getOptionList();
		hasSameValue = false;
		Color.Option defOption3 = null;
		for (final Color.Option option : colorList) {
			if (option.getVendorId().equals(color.getVendorId())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption3 = option;
			}
		}
		if (defOption3 == null && colorList.size() > 0) {
			defOption3 = colorList.get(0);
		}
		CloudJobTicket ct3 = null;
		if (!hasSameValue && defOption3 != null) {
			final CloudJobTicket.Builder builder3 = ct2.toBuilder();
			builder3.getScanBuilder().getColorBuilder().setType(
					defOption3.getType()).setVendorId(defOption3.getVendorId());
			ct3 = Preconditions.checkNotNull(builder3.build());
		} else {
			final CloudJobTicket.Builder builder3 = ct2.toBuilder();
			builder3.getScanBuilder().getColorBuilder().setType(
					color.getType()).setVendorId(color.getVendorId());
			ct3 = Preconditions.checkNotNull(builder3.build());
		}

		return ct3;
	}


	// Print
	/**
	 * Fit the print ticket for device setting
	 */
	public static CloudJobTicket fitPrintTicket(
			PrinterDescriptionSection printerDesc, CloudJobTicket printTicket,
			CloudJobTicket printTicketOpt) {

		// check PageMediaType
		CloudJobTicket ct00 = fitPrintVendorItem(printerDesc, printTicket, printTicketOpt, "PageMediaType");

		// check Media Size
		final MediaSizeTicketItem mediaSize = printTicketOpt.getPrint()
				.getMediaSize();
		// Reconciles printTicketOpt, the requested settings, with the printer description,
		// building on printTicket one field at a time. The order is PageMediaType, size, copies,
		// PageLayout, duplex, color, a run of vendor items, DPI, fit to page, margins and
		// orientation. Core fields use the same keep-if-offered-else-default rule as
		// fitScanTicket, and vendor items go through fitPrintVendorItem. Each step builds on the
		// previous result.
		final List<CDD.MediaSize.Option> mediaSizeList = printerDesc
				.getMediaSize().getOptionList();
		boolean hasSameValue = false;
		CDD.MediaSize.Option defOption = null;
		for (final CDD.MediaSize.Option option : mediaSizeList) {
			if (option.getWidthMicrons() == mediaSize.getWidthMicrons()
					&& option.getHeightMicrons() == mediaSize
							.getHeightMicrons()) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption = option;
			}
		}
		if (defOption == null && mediaSizeList.size() > 0) {
			defOption = mediaSizeList.get(0);
		}

		CloudJobTicket ct1 = null;
		if (!hasSameValue && defOption != null) {
			final CloudJobTicket.Builder builder1 = ct00.toBuilder();
			builder1.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					defOption.getWidthMicrons()).setHeightMicrons(
					defOption.getHeightMicrons());
			ct1 = Preconditions.checkNotNull(builder1.build());
		} else {
			final CloudJobTicket.Builder builder1 = ct00.toBuilder();
			builder1.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					mediaSize.getWidthMicrons()).setHeightMicrons(
					mediaSize.getHeightMicrons());
			ct1 = Preconditions.checkNotNull(builder1.build());
		}

		// check Copies
		final CopiesTicketItem copies = printTicketOpt.getPrint().getCopies();
		final CloudJobTicket.Builder builder2 = ct1.toBuilder();
		// Copies are taken from the request as they are, with no check against the printer.
		builder2.getPrintBuilder().getCopiesBuilder().setCopies(copies.getCopies());
		final CloudJobTicket ct2 = Preconditions.checkNotNull(builder2.build());

		CloudJobTicket ct10 = fitPrintVendorItem(printerDesc, ct2, printTicketOpt, "PageLayout");

		// check Duplex
		final DuplexTicketItem duplex = printTicketOpt.getPrint().getDuplex();
		final List<CDD.Duplex.Option> duplexList = printerDesc.getDuplex()
				.getOptionList();
		hasSameValue = false;
		CDD.Duplex.Option defOption2 = null;
		for (final CDD.Duplex.Option option : duplexList) {
			if (option.getType().name().equals(duplex.getType().name())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption2 = option;
			}
		}
		if (defOption2 == null && duplexList.size() > 0) {
			defOption2 = duplexList.get(0);
		}
		CloudJobTicket ct3 = null;
		// Duplex builds on ct10, the ticket after PageLayout fitting, so skipping a step in this
		// chain would drop its result from everything that follows.
		if (!hasSameValue && defOption2 != null) {
			final CloudJobTicket.Builder builder3 = ct10.toBuilder();
			builder3.getPrintBuilder().getDuplexBuilder().setType(
					defOption2.getType());
			ct3 = Preconditions.checkNotNull(builder3.build());
		} else {
			final CloudJobTicket.Builder builder3 = ct10.toBuilder();
			builder3.getPrintBuilder().getDuplexBuilder().setType(
					duplex.getType());
			ct3 = Preconditions.checkNotNull(builder3.build());
		}

		// check Color
		final ColorTicketItem color = printTicketOpt.getPrint().getColor();
		final List<Color.Option> colorList = printerDesc.getColor()
				.getOptionList();
		hasSameValue = false;
		Color.Option defOption3 = null;
		for (final Color.Option option : colorList) {
			// Print color is matched by type, unlike the scan side, which compares vendor ids. The
			// chosen side's vendor id is copied along with the type.
			if (option.getType().equals(color.getType())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption3 = option;
			}
		}
		if (defOption3 == null && colorList.size() > 0) {
			defOption3 = colorList.get(0);
		}
		CloudJobTicket ct4 = null;
		if (!hasSameValue && defOption3 != null) {
			final CloudJobTicket.Builder builder4 = ct3.toBuilder();
			builder4.getPrintBuilder().getColorBuilder().setType(
					defOption3.getType()).setVendorId(defOption3.getVendorId());
			ct4 = Preconditions.checkNotNull(builder4.build());
		} else {
			final CloudJobTicket.Builder builder4 = ct3.toBuilder();
			builder4.getPrintBuilder().getColorBuilder().setType(
					color.getType()).setVendorId(color.getVendorId());
			ct4 = Preconditions.checkNotNull(builder4.build());
		}

		// check PrintQuality
		// Append TicketItem
		CloudJobTicket ct6 = fitPrintVendorItem(printerDesc, ct4, printTicketOpt,"PageOutputQuality");	
		// check Density
		// Append TicketItem
		CloudJobTicket ct6_1 = fitPrintVendorItem(printerDesc, ct6, printTicketOpt,"Density");
		// check Roll_Printer_Case
		// Append TicketItem
		CloudJobTicket ct6_2 = fitPrintVendorItem(printerDesc, ct6_1, printTicketOpt,"Roll_Printer_Case");
		// check FeedMode
		// Append TicketItem
		CloudJobTicket ct6_3 = fitPrintVendorItem(printerDesc, ct6_2, printTicketOpt,"FeedMode");

		// check Xls_Fit_to_page
		// Append TicketItem
		CloudJobTicket ct00_2 = fitPrintVendorItem(printerDesc, ct6_3, printTicketOpt,"Xls_Fit_to_page");
		// check Xls_Page_orientation
		// Append TicketItem
		CloudJobTicket ct00_3 = fitPrintVendorItem(printerDesc, ct00_2, printTicketOpt,"Xls_Page_orientation");
		// check pdf_convert_mode
		// Append TicketItem
		CloudJobTicket ct7 = fitPrintVendorItem(printerDesc, ct00_3, printTicketOpt,"pdf_convert_mode");

		// check Input_Tray
		CloudJobTicket ct00_4 = fitPrintVendorItem(printerDesc, ct7, printTicketOpt,"Input_Tray_unit");
		// check Output_Bin
		CloudJobTicket ct00_5 = fitPrintVendorItem(printerDesc, ct00_4, printTicketOpt,"Output_Bin_unit");
		// check Use_StdTray_When_Full
		CloudJobTicket ct00_6 = fitPrintVendorItem(printerDesc, ct00_5, printTicketOpt,"Use_StdTray_When_Full");
		
		// Like every fitPrintVendorItem step, these CD label items are added only when the request
		// carries them; a request without them leaves the result without them.
		CloudJobTicket ct00_7 = fitPrintVendorItem(printerDesc, ct00_6, printTicketOpt,"CDLabelCopy");
		
		CloudJobTicket ct00_8 = fitPrintVendorItem(printerDesc, ct00_7, printTicketOpt,"CDLabelPrintQuality");

		// DPI is derived after every vendor item has been appended, so GcpDescHelper.getPrintDPI
		// receives a ticket that already holds the fitted quality, media type and the other items.
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(ct00_8));
		final CloudJobTicket.Builder builder = ct00_8.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point.x).
			setVerticalDpi(point.y);
		final CloudJobTicket ct11 = Preconditions.checkNotNull(builder.build());
		
		// check FitToPage
		final FitToPageTicketItem fitToPage = printTicketOpt.getPrint()
				.getFitToPage();
		final List<FitToPage.Option> fitToPageList = printerDesc
				.getFitToPage().getOptionList();
		hasSameValue = false;
		FitToPage.Option defOption5 = null;
		for (final FitToPage.Option option : fitToPageList) {
			if (option.getType().equals(fitToPage.getType())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption5 = option;
			}
		}
		if (defOption5 == null && fitToPageList.size() > 0) {
			defOption5 = fitToPageList.get(0);
		}
		CloudJobTicket ct12 = null;
		if (!hasSameValue && defOption5 != null) {
			final CloudJobTicket.Builder builder5 = ct11.toBuilder();
			builder5.getPrintBuilder().getFitToPageBuilder().setType(
					defOption5.getType());
			ct12 = Preconditions.checkNotNull(builder5.build());
		} else {
			final CloudJobTicket.Builder builder5 = ct11.toBuilder();
			builder5.getPrintBuilder().getFitToPageBuilder().setType(
					fitToPage.getType());
			ct12 = Preconditions.checkNotNull(builder5.build());
		}

		// check Margins
		final MarginsTicketItem margins = printTicketOpt.getPrint()
				.getMargins();
		final List<Margins.Option> marginsList = printerDesc.getMargins()
				.getOptionList();
		hasSameValue = false;
		Margins.Option defOption6 = null;
		for (final Margins.Option option : marginsList) {
			// A margin option matches only when all four sides equal the request's. For example, a
			// request of 3000 on every side against options {0,0,0,0} and {6000,6000,6000,6000}
			// falls back to the default option.
			if (option.getTopMicrons() == margins.getTopMicrons()
					&& option.getBottomMicrons() == margins
							.getBottomMicrons()
					&& option.getLeftMicrons() == margins.getLeftMicrons()
					&& option.getRightMicrons() == margins
							.getRightMicrons()) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption6 = option;
			}
		}
		if (defOption6 == null && marginsList.size() > 0) {
			defOption6 = marginsList.get(0);
		}
		CloudJobTicket ct13 = null;
		if (!hasSameValue && defOption6 != null) {
			final CloudJobTicket.Builder builder6 = ct12.toBuilder();
			builder6.getPrintBuilder().getMarginsBuilder().setTopMicrons(
					defOption6.getTopMicrons()).setBottomMicrons(
					defOption6.getBottomMicrons()).setLeftMicrons(
					defOption6.getLeftMicrons()).setRightMicrons(
					defOption6.getRightMicrons());
			ct13 = Preconditions.checkNotNull(builder6.build());
		} else {
			final CloudJobTicket.Builder builder6 = ct12.toBuilder();
			builder6.getPrintBuilder().getMarginsBuilder().setTopMicrons(
					margins.getTopMicrons()).setBottomMicrons(
					margins.getBottomMicrons()).setLeftMicrons(
					margins.getLeftMicrons()).setRightMicrons(
					margins.getRightMicrons());
			ct13 = Preconditions.checkNotNull(builder6.build());
		}

		// check PageOrientation
		final PageOrientationTicketItem orientation = printTicketOpt.getPrint()
				.getPageOrientation();
		final List<PageOrientation.Option> orientationList = printerDesc
				.getPageOrientation().getOptionList();
		hasSameValue = false;
		PageOrientation.Option defOption7 = null;
		for (final PageOrientation.Option option : orientationList) {
			if (option.getType().equals(orientation.getType())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption7 = option;
			}
		}
		if (defOption7 == null && orientationList.size() > 0) {
			defOption7 = orientationList.get(0);
		}
		CloudJobTicket ct16 = null;
		if (!hasSameValue && defOption7 != null) {
			final CloudJobTicket.Builder builder7 = ct13.toBuilder();
			builder7.getPrintBuilder().getPageOrientationBuilder().setType(
					defOption7.getType());
			ct16 = Preconditions.checkNotNull(builder7.build());
		} else {
			final CloudJobTicket.Builder builder7 = ct13.toBuilder();
			builder7.getPrintBuilder().getPageOrientationBuilder().setType(
					orientation.getType());
			ct16 = Preconditions.checkNotNull(builder7.build());
		}

		return ct16;
	}

	/**
	 * Copies the vendor item with id vendorId from ticketSrc into ticket, checked against the
	 * printer's select options for that id. When ticketSrc lacks the id, ticket comes back
	 * unchanged. A value the capability lists is kept; otherwise the default option (the last
	 * flagged, else the first) is used, and an empty option list keeps the requested value. Any
	 * exception while looking up or walking the capability also copies the requested value. The
	 * item is appended after any items ticket already holds.
	 */
	public static CloudJobTicket fitPrintVendorItem(PrinterDescriptionSection printerDesc, CloudJobTicket ticket, 
			CloudJobTicket ticketSrc, String vendorId){

		VendorTicketItem item = null;
		List<VendorTicketItem> items= ticketSrc.getPrint().getVendorTicketItemList();
		if (items !=null ){
			item = GcpDescHelper.getVendorTicketItem((items), Preconditions.checkNotNull(vendorId));
			if(item != null){

				try {
				VendorCapability cap = GcpDescHelper.getVendorCapability((printerDesc.getVendorCapabilityList()),vendorId);
				List<Option> opList = cap.getSelectCap().getOptionList();
				boolean hasSameValue = false;
				Option defOption = null;
				for (final Option option : opList) {
					if (option.getValue().equals(item.getValue())) {
						hasSameValue = true;
					}
					if (option.getIsDefault()) {
						defOption = option;
					}
				}
				if (defOption == null && opList.size() > 0) {
					defOption = opList.get(0);
				}
				if (!hasSameValue && defOption != null) {
					final CloudJobTicket.Builder builder1 = ticket.toBuilder();
					builder1.getPrintBuilder().addVendorTicketItemBuilder().
							setId(vendorId).
							setValue(defOption.getValue());
					ticket = Preconditions.checkNotNull(builder1.build());
				} else {
					final CloudJobTicket.Builder builder1 = ticket.toBuilder();
					builder1.getPrintBuilder().addVendorTicketItemBuilder().
							setId(vendorId).
							setValue(item.getValue());
					ticket = Preconditions.checkNotNull(builder1.build());
				}

				} catch (Exception ex){

					final CloudJobTicket.Builder builder1 = ticket.toBuilder();
					builder1.getPrintBuilder().addVendorTicketItemBuilder().
							setId(vendorId).
							setValue(item.getValue());
					ticket = Preconditions.checkNotNull(builder1.build());
				
				}
			}
		}
		return ticket;
	}

	// FaxSend
	/**
	 * Fit the fax send ticket for device setting
	 */
	public static CloudJobTicket fitFaxSendTicket(
			PrinterDescriptionSection printerDesc, CloudJobTicket printTicket,
			CloudJobTicket printTicketOpt) {

		// check Media Size
		final MediaSizeTicketItem mediaSize = printTicketOpt.getPrint()
				.getMediaSize();
		// Fax send fitting covers only media size, page orientation and the pdf_convert_mode
		// vendor item. It uses the same keep-if-offered-else-default rule as fitPrintTicket; other
		// print fields are taken from printTicket unchanged.
		final List<CDD.MediaSize.Option> mediaSizeList = printerDesc
				.getMediaSize().getOptionList();
		boolean hasSameValue = false;
		CDD.MediaSize.Option defOption = null;
		for (final CDD.MediaSize.Option option : mediaSizeList) {
			if (option.getWidthMicrons() == mediaSize.getWidthMicrons()
					&& option.getHeightMicrons() == mediaSize
							.getHeightMicrons()) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption = option;
			}
		}
		if (defOption == null && mediaSizeList.size() > 0) {
			defOption = mediaSizeList.get(0);
		}

		CloudJobTicket ct1 = null;
		if (!hasSameValue && defOption != null) {
			final CloudJobTicket.Builder builder1 = printTicket.toBuilder();
			builder1.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					defOption.getWidthMicrons()).setHeightMicrons(
					defOption.getHeightMicrons());
			ct1 = Preconditions.checkNotNull(builder1.build());
		} else {
			final CloudJobTicket.Builder builder1 = printTicket.toBuilder();
			builder1.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					mediaSize.getWidthMicrons()).setHeightMicrons(
					mediaSize.getHeightMicrons());
			ct1 = Preconditions.checkNotNull(builder1.build());
		}

		// check PageOrientation
		final PageOrientationTicketItem orientation = printTicketOpt.getPrint()
				.getPageOrientation();
		final List<PageOrientation.Option> orientationList = printerDesc
				.getPageOrientation().getOptionList();
		hasSameValue = false;
		PageOrientation.Option defOption7 = null;
		for (final PageOrientation.Option option : orientationList) {
			if (option.getType().equals(orientation.getType())) {
				hasSameValue = true;
			}
			if (option.getIsDefault()) {
				defOption7 = option;
			}
		}
		if (defOption7 == null && orientationList.size() > 0) {
			defOption7 = orientationList.get(0);
		}
		CloudJobTicket ct16 = null;
		if (!hasSameValue && defOption7 != null) {
			final CloudJobTicket.Builder builder7 = ct1.toBuilder();
			builder7.getPrintBuilder().getPageOrientationBuilder().setType(
					defOption7.getType());
			ct16 = Preconditions.checkNotNull(builder7.build());
		} else {
			final CloudJobTicket.Builder builder7 = ct1.toBuilder();
			builder7.getPrintBuilder().getPageOrientationBuilder().setType(
					orientation.getType());
			ct16 = Preconditions.checkNotNull(builder7.build());
		}

		// check pdf_convert_mode
		// Append TicketItem
		CloudJobTicket ct7 = fitPrintVendorItem(printerDesc, ct16, printTicketOpt,"pdf_convert_mode");

		return ct7;
	}

	/**
	 * Like createDefaultCopyTicket, but the scan section is built first and the fax print section
	 * is then added to the same ticket.
	 */
	public static CloudJobTicket createDefaultFaxTicket(Locale locale){
		CloudJobTicket template = Preconditions.checkNotNull(CloudJobTicket.getDefaultInstance());
		template = createFaxScanTicket(template, locale);
		return createSendFaxTicket(template, locale);
	}

	/**
	 * Matches createCopyScanTicket except that color is standard monochrome; it also sets the scan
	 * copy flag.
	 */
	static CloudJobTicket createFaxScanTicket(CloudJobTicket scanTicketTpl, Locale locale) {
		CloudJobTicket.Builder builder = null;
		
		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			builder = scanTicketTpl.toBuilder();
			builder.getScanBuilder().getMediaSizeBuilder().
				setWidthMicrons(LETTER_WIDTH_MICRONS).
				setHeightMicrons(LETTER_HEIGHT_MICRONS);
			scanTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = scanTicketTpl.toBuilder();
			builder.getScanBuilder().getMediaSizeBuilder().
				setWidthMicrons(A4_WIDTH_MICRONS).
				setHeightMicrons(A4_HEIGHT_MICRONS);
			scanTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = scanTicketTpl.toBuilder();
		// no duplex
		builder.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		scanTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = scanTicketTpl.toBuilder();
		builder.getScanBuilder().getColorBuilder().setType(Color.Type.STANDARD_MONOCHROME);
		scanTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = scanTicketTpl.toBuilder();

		builder.getScanBuilder().getCopyBuilder().setIsEnable
			(true);
		
		return Preconditions.checkNotNull(builder.build());
	}

	/**
	 * The fax print section uses a fixed 200 x 200 DPI with vendor id "FINE" rather than a DPI
	 * derived from the ticket. It also sets AUTO orientation, monochrome, 6 mm margins, fit to
	 * page, one copy and pdf_convert_mode "Cloud".
	 */
	static CloudJobTicket createSendFaxTicket(CloudJobTicket printTicketTpl, Locale locale) {
		CloudJobTicket.Builder builder;

		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().
				setWidthMicrons(LETTER_WIDTH_MICRONS).
				setHeightMicrons(LETTER_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().
				setWidthMicrons(A4_WIDTH_MICRONS).
				setHeightMicrons(A4_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getCopiesBuilder().
			setCopies(1);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		// no duplex
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getColorBuilder().setType(Color.Type.STANDARD_MONOCHROME);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Photographic");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
		setVerticalDpi(200).setHorizontalDpi(200).setVendorId("FINE");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();

		builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FIT_TO_PAGE);

		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();

		builder.getPrintBuilder().getMarginsBuilder().
			setTopMicrons(6000).
			setBottomMicrons(6000).
			setLeftMicrons(6000).
			setRightMicrons(6000);

		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();

		builder.getPrintBuilder().getPageOrientationBuilder().setType(PageOrientation.Type.AUTO);
		
		printTicketTpl = Preconditions.checkNotNull(builder.build());


		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("pdf_convert_mode").setValue("Cloud");

		return Preconditions.checkNotNull(builder.build());
	}

	/**
	 * Sets the scan section's copy flag on an existing ticket; the print section is untouched.
	 */
	public static CloudJobTicket addCopyScanTicket(final CloudJobTicket ticket) {

		final CloudJobTicket.Builder builder = ticket.toBuilder();

		builder.getScanBuilder().getCopyBuilder().setIsEnable(
				true);
		return Preconditions.checkNotNull(builder.build());
	}

	/**
	 * Appends a CopyPrint vendor item with no value. Each call appends another, and
	 * hasCopyPrintTicket reports true for one or several.
	 */
	public static CloudJobTicket addCopyPrintTicket(final CloudJobTicket ticket) {

		CloudJobTicket.Builder builder = ticket.toBuilder();

		builder.getPrintBuilder().addVendorTicketItemBuilder().setId(
				"com.obvovan.mfc.brprint.vendorid.CopyPrint");

		return builder.build();
	}
	
	/**
	 * Returns true as soon as any print vendor item has the CopyPrint id; the item's value is
	 * ignored.
	 */
	public static boolean hasCopyPrintTicket(final CloudJobTicket ticket) {
		
		for (VendorTicketItem item : ticket.getPrint().getVendorTicketItemList()) {
			if ("com.obvovan.mfc.brprint.vendorid.CopyPrint".equals(item.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the ThroughCopy marker that removeThroughCopyTicket takes out again. Each call adds
	 * another, while the removal takes out only the first.
	 */
	public static CloudJobTicket addThroughCopyTicket(final CloudJobTicket ticket) {
		CloudJobTicket.Builder builder = ticket.toBuilder();

		builder.getPrintBuilder().addVendorTicketItemBuilder().setId(
				"com.obvovan.mfc.brprint.vendorid.ThroughCopy");

		return builder.build();
	}

	/**
	 * Performs the same DPI recomputation as the first half of mergeForVirtualPrinterTicket,
	 * without touching collate.
	 */
	public static CloudJobTicket addForVirtualPrinterTicket(final CloudJobTicket ticket){
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(ticket));
		final CloudJobTicket.Builder builder = ticket.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point.x).
			setVerticalDpi(point.y);
		return builder.build();


	}
	
	/**
	 * GROW_TO_PAGE replaces whatever fit mode the ticket had; no other field changes.
	 */
	public static CloudJobTicket setFitForPhotoPrint(final CloudJobTicket ticket){
		CloudJobTicket.Builder builder = ticket.toBuilder();

		builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.GROW_TO_PAGE);
		return Preconditions.checkNotNull(builder.build());
	}

	/**
	 * Builds the default print ticket for inkjet devices. Photo sources get PhotographicGlossy
	 * media, Photo L paper for exactly ja_JP and 4x6 elsewhere, Normal quality, fill page, zero
	 * margins and AUTO orientation. Every other SourceType gets Plain media, Letter for
	 * en_US/en_CA and A4 otherwise, Photographic quality, fit to page, 3 mm margins and portrait.
	 * Both paths add the same layout, density, feed, spreadsheet, pdf, tray and CD label vendor
	 * items.
	 */
	public static CloudJobTicket createDefaultInkPrintTicket(CloudJobTicket printTicketTpl, Locale locale, SourceType type){
		CloudJobTicket.Builder builder = null;

			if (type == SourceType.Photo){
				// PageMediaType
				builder = printTicketTpl.toBuilder();
				builder.getPrintBuilder().addVendorTicketItemBuilder()
						.setId("PageMediaType").setValue(
								"PhotographicGlossy");
				printTicketTpl = Preconditions.checkNotNull(builder.build());

			} else {
				// PageMediaType
				builder = printTicketTpl.toBuilder();
				builder.getPrintBuilder().addVendorTicketItemBuilder()
						.setId("PageMediaType").setValue(
								"Plain");
				printTicketTpl = Preconditions.checkNotNull(builder.build());
			}
	
		if (type == SourceType.Photo){
			// Locale.JAPAN is ja_JP, so only that exact locale picks Photo L.
			if (locale.equals(Locale.JAPAN)) {
				builder = printTicketTpl.toBuilder();
				builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
						IMAGE_Photo_L_WIDTH_MICRONS).setHeightMicrons(IMAGE_Photo_L_HEIGHT_MICRONS);
				printTicketTpl = Preconditions.checkNotNull(builder.build());
			} else {
				builder = printTicketTpl.toBuilder();
				builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
						IMAGE_4x6_WIDTH_MICRONS).setHeightMicrons(IMAGE_4x6_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
			}
		} else {
			if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
				builder = printTicketTpl.toBuilder();
				builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					LETTER_WIDTH_MICRONS).setHeightMicrons(LETTER_HEIGHT_MICRONS);
				printTicketTpl = Preconditions.checkNotNull(builder.build());
			} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					A4_WIDTH_MICRONS).setHeightMicrons(A4_HEIGHT_MICRONS);
				printTicketTpl = Preconditions.checkNotNull(builder.build());
			}
		}
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getCopiesBuilder().
			setCopies(1);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		// A PageLayout of 1in1 is added by the inkjet, laser and ES factories but is absent from
		// createDefaultInstance.
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageLayout".toString()).setValue("1in1");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getColorBuilder().setType(Color.Type.STANDARD_COLOR);
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Normal");
			printTicketTpl = Preconditions.checkNotNull(builder.build());
			
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Photographic");
				printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().setId("Density".toString()).setValue("5");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Roll_Printer_Case").setValue("None");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("FeedMode".toString()).setValue("FixedPageSizeFeed");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Xls_Fit_to_page".toString()).setValue("USE_ORIGINAL_SETTING");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Xls_Page_orientation".toString()).setValue("PORTRAIT");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("pdf_convert_mode").setValue("Cloud");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().setId("Input_Tray_unit").setValue("Auto");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().setId("Output_Bin_unit").setValue("Auto");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
	
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Use_StdTray_When_Full").setValue(KEY_FALSE);
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("CDLabelCopy").setValue(String.valueOf(false));
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("CDLabelPrintQuality").setValue("CDLabelMediaNormal");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		// DPI is derived once every vendor item, including PageOutputQuality, is in place.
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(printTicketTpl));

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point.x).
			setVerticalDpi(point.y);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FILL_PAGE);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FIT_TO_PAGE);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMarginsBuilder().
			setTopMicrons(0).setBottomMicrons(0).setLeftMicrons(0).setRightMicrons(0);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMarginsBuilder().
			setTopMicrons(3000).
			setBottomMicrons(3000).
			setLeftMicrons(3000).
			setRightMicrons(3000);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getPageOrientationBuilder().
				setType(PageOrientation.Type.AUTO);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getPageOrientationBuilder().
				setType(PageOrientation.Type.PORTRAIT);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		return Preconditions.checkNotNull(printTicketTpl);
	}

	/**
	 * Builds the default print ticket for laser devices; getDefaultTicket also uses it for NFC
	 * devices and for non-inkjet GCP and Wi-Fi devices. Media type is Plain and paper is Letter or
	 * A4 by locale for every SourceType. The type changes only the quality (Normal for Photo), the
	 * fit mode (fill page for Photo) and the orientation (AUTO for Photo). Unlike the inkjet
	 * version, it adds no tray or CD label vendor items.
	 */
	public static CloudJobTicket createDefaultLaserPrintTicket(CloudJobTicket printTicketTpl, Locale locale, SourceType type){
		CloudJobTicket.Builder builder;

			// PageMediaType
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder()
				.setId("PageMediaType").setValue(
						"Plain");
			printTicketTpl = Preconditions.checkNotNull(builder.build());

		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
				LETTER_WIDTH_MICRONS).setHeightMicrons(LETTER_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					A4_WIDTH_MICRONS).setHeightMicrons(A4_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getCopiesBuilder().
			setCopies(1);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageLayout".toString()).setValue("1in1");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getColorBuilder().setType(Color.Type.STANDARD_COLOR);
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Normal");
			printTicketTpl = Preconditions.checkNotNull(builder.build());
			
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Photographic");
				printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().setId("Density".toString()).setValue("5");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Roll_Printer_Case").setValue("None");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("FeedMode".toString()).setValue("FixedPageSizeFeed");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Xls_Fit_to_page".toString()).setValue("USE_ORIGINAL_SETTING");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Xls_Page_orientation".toString()).setValue("PORTRAIT");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("pdf_convert_mode").setValue("Cloud");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(printTicketTpl));

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point.x).
			setVerticalDpi(point.y);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FILL_PAGE);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FIT_TO_PAGE);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		// Margins are 4270 microns on each side for all source types, where the inkjet version
		// uses 0 for photos and 3000 otherwise.
		builder.getPrintBuilder().getMarginsBuilder().
			setTopMicrons(4270).
			setBottomMicrons(4270).
			setLeftMicrons(4270).
			setRightMicrons(4270);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getPageOrientationBuilder().
				setType(PageOrientation.Type.AUTO);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getPageOrientationBuilder().
				setType(PageOrientation.Type.PORTRAIT);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		return Preconditions.checkNotNull(printTicketTpl);
	}

	/**
	 * Follows the same steps as createDefaultLaserPrintTicket except color, which is standard
	 * monochrome here. getDefaultTicket uses it for EsDevice.
	 */
	public static CloudJobTicket createDefaultESPrintTicket(CloudJobTicket printTicketTpl, Locale locale, SourceType type) {
		CloudJobTicket.Builder builder;

			// PageMediaType
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder()
				.setId("PageMediaType").setValue(
						"Plain");
			printTicketTpl = Preconditions.checkNotNull(builder.build());

		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					LETTER_WIDTH_MICRONS).setHeightMicrons(LETTER_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					A4_WIDTH_MICRONS).setHeightMicrons(A4_HEIGHT_MICRONS);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getCopiesBuilder().
			setCopies(1);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageLayout".toString()).setValue("1in1");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.NO_DUPLEX);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getColorBuilder().setType(Color.Type.STANDARD_MONOCHROME);
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Normal");
			printTicketTpl = Preconditions.checkNotNull(builder.build());
			
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("PageOutputQuality").setValue("Photographic");
				printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().setId("Density".toString()).setValue("5");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Roll_Printer_Case").setValue("None");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("FeedMode".toString()).setValue("FixedPageSizeFeed");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Xls_Fit_to_page".toString()).setValue("USE_ORIGINAL_SETTING");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("Xls_Page_orientation".toString()).setValue("PORTRAIT");
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().addVendorTicketItemBuilder().
			setId("pdf_convert_mode").setValue("Cloud");
		printTicketTpl = Preconditions.checkNotNull(builder.build());
		
		final Point point = GcpDescHelper.getPrintDPI(Preconditions.checkNotNull(printTicketTpl));

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getDpiBuilder().
			setHorizontalDpi(point.x).
			setVerticalDpi(point.y);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FILL_PAGE);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getFitToPageBuilder().setType(FitToPage.Type.FIT_TO_PAGE);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		builder = printTicketTpl.toBuilder();
		builder.getPrintBuilder().getMarginsBuilder().
			setTopMicrons(4270).
			setBottomMicrons(4270).
			setLeftMicrons(4270).
			setRightMicrons(4270);
		printTicketTpl = Preconditions.checkNotNull(builder.build());

		if(type == SourceType.Photo) {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getPageOrientationBuilder().
				setType(PageOrientation.Type.AUTO);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		} else {
			builder = printTicketTpl.toBuilder();
			builder.getPrintBuilder().getPageOrientationBuilder().
				setType(PageOrientation.Type.PORTRAIT);
			printTicketTpl = Preconditions.checkNotNull(builder.build());
		}

		return Preconditions.checkNotNull(printTicketTpl);
	}

	/**
	 * check if equals between two CloudJobTicket
	 */
	public static boolean ticketEquals(final CloudJobTicket ct1, final CloudJobTicket ct2) {
		// Compares only the print sections. Vendor items are matched pairwise by id, and a value
		// mismatch counts only when an id is present in both lists, so items found in just one
		// ticket are ignored. Media size, color type, duplex type and the four margins must also
		// match. Copies, DPI, collate, fit mode, orientation and color vendor id are not compared,
		// so tickets that differ only in copies (1 against 3) count as equal.
		final PrintTicketSection p1 = ct1.getPrint();
		final PrintTicketSection p2 = ct2.getPrint();
		final List<VendorTicketItem> list1 = p1.getVendorTicketItemList();
		final List<VendorTicketItem> list2 = p2.getVendorTicketItemList();
		for (VendorTicketItem item2 : list2) {
			final String id2 = item2.getId();
			final String value2 = item2.getValue();
			for (VendorTicketItem item1 : list1) {
				final String id1 = item1.getId();
				final String value1 = item1.getValue();
				if (id1.equals(id2)) {
					if (!value1.equals(value2)) {
						return false;
					}
				}
			}
		}
		MediaSizeTicketItem mediaSize1  = p1.getMediaSize();
		MediaSizeTicketItem mediaSize2 = p2.getMediaSize();
		if(mediaSize1.getHeightMicrons() != mediaSize2.getHeightMicrons() ||
					mediaSize1.getWidthMicrons() != mediaSize2.getWidthMicrons()){
			return false;
		}
		
		ColorTicketItem color1  = p1.getColor();
		ColorTicketItem color2 = p2.getColor();
		// Color and duplex types are compared by enum name.
		if(!color1.getType().name().equals(color2.getType().name())){
			return false;
		}

		DuplexTicketItem duplex1 = p1.getDuplex();
		DuplexTicketItem duplex2 = p2.getDuplex();
		if(!duplex1.getType().name().equals(duplex2.getType().name())){
			return false;
		}

		MarginsTicketItem Margins1  = p1.getMargins();
		MarginsTicketItem Margins2 = p2.getMargins();
		if(Margins1.getTopMicrons() != Margins2.getTopMicrons() ||
					Margins1.getRightMicrons() !=Margins2.getRightMicrons()||
					Margins1.getBottomMicrons() !=Margins2.getBottomMicrons()||
					Margins1.getLeftMicrons() != Margins2.getLeftMicrons()){
			return false;
		}

		return true;
	}
	
	/**
	 * check if equals between two PipedVirtualPrinter.Params
	 */
	public static boolean vpParamsEquals(final CloudJobTicket ct1, final CloudJobTicket ct2) {
		// Equality is delegated to PipedVirtualPrinter.Params built from each ticket, so it covers
		// whatever fields Params takes from a ticket.
		final PipedVirtualPrinter.Params p1 = new PipedVirtualPrinter.Params(ct1);
		final PipedVirtualPrinter.Params p2 = new PipedVirtualPrinter.Params(ct2);
		return p1.equals(p2);
	}

	/**
	 * check if equals between two GeneratedMessages
	 */
	public static boolean equals(final GeneratedMessage m1, final GeneratedMessage m2) {
			// Both messages go through Uty.nonNull with NULL_MSG as the second argument. The
			// result is true only when the two serialized byte arrays match byte for byte.
			return Arrays.equals(
					Uty.nonNull(m1, NULL_MSG).toByteArray(),
					Uty.nonNull(m2, NULL_MSG).toByteArray());
	}

	/**
	 * Builds a complete print-only ticket without a template: no collate, standard color, one
	 * copy, 300 x 300 DPI, no duplex, fit to page, 6 mm margins, and A4 portrait whatever the
	 * locale. It also adds thirteen vendor items, none of them PageLayout.
	 */
	public static CloudJobTicket createDefaultInstance() {
		final PrintTicketSection.Builder section = PrintTicketSection.newBuilder()
				.setCollate(CollateTicketItem.newBuilder().setCollate(false))
				.setColor(ColorTicketItem.newBuilder().setType(Color.Type.STANDARD_COLOR))
				.setCopies(CopiesTicketItem.newBuilder().setCopies(1))
				.setDpi(DpiTicketItem.newBuilder().setHorizontalDpi(300).setVerticalDpi(300))
				.setDuplex(DuplexTicketItem.newBuilder().setType(CDD.Duplex.Type.NO_DUPLEX))
				.setFitToPage(FitToPageTicketItem.newBuilder().setType(FitToPage.Type.FIT_TO_PAGE))
				.setMargins(MarginsTicketItem.newBuilder()
						.setLeftMicrons(6000).setTopMicrons(6000).setRightMicrons(6000).setBottomMicrons(6000))
				.setMediaSize(MediaSizeTicketItem.newBuilder().setWidthMicrons(A4_WIDTH_MICRONS).setHeightMicrons(A4_HEIGHT_MICRONS))
				.setPageOrientation(PageOrientationTicketItem.newBuilder().setType(PageOrientation.Type.PORTRAIT))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Density").setValue("5"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("FeedMode").setValue("NoFeedRollPaper"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("PageOutputQuality").setValue("Photographic"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("PageMediaType").setValue("Plain"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Xls_Fit_to_page").setValue("USE_ORIGINAL_SETTING"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Xls_Page_orientation").setValue("PORTRAIT"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("pdf_convert_mode").setValue("Cloud"))

				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Input_Tray_unit").setValue("Auto"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Output_Bin_unit").setValue("Auto"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Use_StdTray_When_Full").setValue(KEY_FALSE))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("CDLabelCopy").setValue(String.valueOf(false)))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("CDLabelPrintQuality").setValue("CDLabelMediaNormal"))
				.addVendorTicketItem(VendorTicketItem.newBuilder().setId("Roll_Printer_Case").setValue("None"))
				;
		
		return Preconditions.checkNotNull(CloudJobTicket.newBuilder().setPrint(section.build()).build());
	}
	
	
	/**
	 * Starts from the template's print section. A printer that lists fewer than two color options
	 * is forced to monochrome, even when its single option is a color one. Mimes containing
	 * "image/" and all others then get separate vendor-item defaults. The returned ticket holds
	 * only the print section, so any scan section in template is dropped.
	 */
	static CloudJobTicket initCloudJobTicket(final String mime, CloudJobTicket template,
			final PrinterDescriptionSection printDesc) {
		template = Preconditions.checkNotNull(template);
		final PrintTicketSection.Builder pts = template.getPrint().toBuilder();
		if (printDesc.getColor().getOptionList() == null ||
				printDesc.getColor().getOptionList().size() < 2) {
			pts.setColor(ColorTicketItem.newBuilder().setType(Color.Type.STANDARD_MONOCHROME));
		}
		if(!Preconditions.checkNotNull(mime).contains("image/")){
			return initCloudJobTicketWithOutImage(mime, Preconditions.checkNotNull(pts));
		}
		else {
			return initCloudJobTicketWithImage(Preconditions.checkNotNull(pts), printDesc);
		}
	}
	
	/**
	 * Rebuilds vendor items for non-image mimes; clearVendorTicketItem returns the same builder,
	 * so ts and builder are one object. When the list is empty, the defaults are PageOutputQuality
	 * Photographic, PageMediaType Plain and PageLayout 1in1. A text/plain mime is also forced to
	 * monochrome.
	 */
	static CloudJobTicket initCloudJobTicketWithOutImage(String mime, PrintTicketSection.Builder builder) {
		
		PrintTicketSection.Builder ts = builder.clearVendorTicketItem();
		
		List<VendorTicketItem> list = builder.getVendorTicketItemList();
		 	if (list.isEmpty()){
		 		ts.addVendorTicketItem(
		 				VendorTicketItem.newBuilder().setId("PageOutputQuality").setValue(
			 							"Photographic")).addVendorTicketItem(
			 			VendorTicketItem.newBuilder().setId("PageMediaType").setValue(
			 					"Plain")).addVendorTicketItem(
			 			VendorTicketItem.newBuilder().setId("PageLayout").setValue("1in1"));
		 	} else {
				// In this branch, a PageMediaType item is replaced with one set to Plain and every
				// other item is added back as it was.
				for (VendorTicketItem item : list ) {
			if("PageMediaType".equals(item.getId())){
					ts.addVendorTicketItem(
							VendorTicketItem.newBuilder().setId("PageMediaType").setValue(
			 					"Plain"));
			}
			else {
				ts.addVendorTicketItem(item);
			}
		 	}
		 	}

		if ("text/plain".equals(mime)) {
			ts.getColorBuilder().setType(Color.Type.STANDARD_MONOCHROME);
		}
		return CloudJobTicket.newBuilder().setPrint(ts.build()).build();
	}

	/**
	 * Works like the non-image version, but the empty-list defaults are Normal quality,
	 * PhotographicGlossy media and 1in1 layout, and there is no text/plain color rule.
	 */
	static CloudJobTicket initCloudJobTicketWithImage(PrintTicketSection.Builder builder, final PrinterDescriptionSection printDesc) {

		PrintTicketSection.Builder ts = builder.clearVendorTicketItem();

		List<VendorTicketItem> list = builder.getVendorTicketItemList();
	 	if (list.isEmpty()){
	 		ts.addVendorTicketItem(
					VendorTicketItem.newBuilder().setId("PageOutputQuality").setValue(
							"Normal")).addVendorTicketItem(
					VendorTicketItem.newBuilder().setId("PageMediaType").setValue(
							"PhotographicGlossy")).addVendorTicketItem(
			 			VendorTicketItem.newBuilder().setId("PageLayout").setValue("1in1"));
	 	} else {
			for (VendorTicketItem item : list ) {
		if("PageMediaType".equals(item.getId())){
				ts.addVendorTicketItem(
						VendorTicketItem.newBuilder().setId("PageMediaType").setValue(
		 				"Plain"));

		}
		else {
			ts.addVendorTicketItem(item);
		}
	 		}
	 	}
	 	
		return CloudJobTicket.newBuilder().setPrint(ts.build()).build();
	}

	/**
	 * Replaces all vendor items with three defaults chosen by mime: image types get Normal,
	 * PhotographicGlossy and 1in1, and others get Photographic, Plain and 1in1. The template's
	 * other print fields are kept, but the result holds only the print section.
	 */
	public static CloudJobTicket initDefaultImageTicket(final String mime, CloudJobTicket template) {
		template = Preconditions.checkNotNull(template);
		PrintTicketSection.Builder pts = template.getPrint().toBuilder();
		if (Preconditions.checkNotNull(mime).contains("image/")) {
			pts.clearVendorTicketItem();
			
			pts.addVendorTicketItem(
					VendorTicketItem.newBuilder().setId("PageOutputQuality").setValue(
						"Normal")).addVendorTicketItem(
				VendorTicketItem.newBuilder().setId("PageMediaType").setValue(
					"PhotographicGlossy")).addVendorTicketItem(
				VendorTicketItem.newBuilder().setId("PageLayout").setValue(
							"1in1"));

		} else {
			pts.clearVendorTicketItem();
			pts.addVendorTicketItem(
					VendorTicketItem.newBuilder().setId("PageOutputQuality").setValue(
							"Photographic")).addVendorTicketItem(
					VendorTicketItem.newBuilder().setId("PageMediaType").setValue(
							"Plain")).addVendorTicketItem(
					VendorTicketItem.newBuilder().setId("PageLayout").setValue(
							"1in1"));
		}
		return Preconditions.checkNotNull(CloudJobTicket.newBuilder().setPrint(pts.build()).build());
	}

	/**
	 * Picks the default paper from the country in the context's configuration rather than from
	 * Locale.getDefault. Image mimes try Photo L (Japan only) and then 4x6, each only when
	 * SettingUtility.getDefaultSizeString for that size against mediaSizeList does not return
	 * getUNKNOWSIZE(). Otherwise, and for all non-image mimes, the paper is Letter for US or CA
	 * and A4 elsewhere. Only the media size changes.
	 */
	public static CloudJobTicket initDefaultCloudJobTicket(Context context, final String mime,CloudJobTicket template,
			final List<CDD.MediaSize.Option> mediaSizeList) {
		final CloudJobTicket.Builder pt = template.toBuilder();

		if (Preconditions.checkNotNull(mime).contains("image/")) {

			Context context2 = Preconditions.checkNotNull(context);
			// 4x6
			Pair<Integer, Integer> p4x6 =  new Pair<Integer, Integer>(IMAGE_4x6_WIDTH_MICRONS, IMAGE_4x6_HEIGHT_MICRONS);
			// PhotoL
			Pair<Integer, Integer> pL =  new Pair<Integer, Integer>(IMAGE_Photo_L_WIDTH_MICRONS, IMAGE_Photo_L_HEIGHT_MICRONS);

			if(isCountryOfJP(context) && !SettingUtility.getUNKNOWSIZE().equals(SettingUtility.getDefaultSizeString(context2, pL, mediaSizeList))) {

				pt.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
						IMAGE_Photo_L_WIDTH_MICRONS).setHeightMicrons(IMAGE_Photo_L_HEIGHT_MICRONS);

			} else if(!SettingUtility.getUNKNOWSIZE().equals(SettingUtility.getDefaultSizeString(context2, p4x6, mediaSizeList))) {

				pt.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
						IMAGE_4x6_WIDTH_MICRONS).setHeightMicrons(IMAGE_4x6_HEIGHT_MICRONS);

			} else {
				if(isUSAorCANADA(context)) {
					pt.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
							LETTER_WIDTH_MICRONS).setHeightMicrons(LETTER_HEIGHT_MICRONS);
				} else {
					pt.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
							A4_WIDTH_MICRONS).setHeightMicrons(A4_HEIGHT_MICRONS);
				}
			}
		}
		else {

			if(isUSAorCANADA(context)) {
				pt.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					LETTER_WIDTH_MICRONS).setHeightMicrons(LETTER_HEIGHT_MICRONS);
			} else {
				pt.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(
					A4_WIDTH_MICRONS).setHeightMicrons(A4_HEIGHT_MICRONS);
			}
		}

		return Preconditions.checkNotNull(pt.build());
	}

	/**
	 * The country comes from the resources' configuration locale and is compared case-sensitively,
	 * so only "JP" matches.
	 */
	private static boolean isCountryOfJP(Context context) {

		String countryCode = Preconditions.checkNotNull(context).getResources().getConfiguration().locale.getCountry();
		if (countryCode.equals("JP")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the same configuration locale as isCountryOfJP. "US" or "CA" returns true, compared
	 * case-sensitively, unlike the equalsIgnoreCase test in createScanTicket.
	 */
	private static boolean isUSAorCANADA(Context context) {

		if((Preconditions.checkNotNull(context).getResources().getConfiguration().locale.getCountry().equals(
				"US")) || (Preconditions.checkNotNull(context).getResources().getConfiguration().locale.getCountry().equals(
						"CA"))){
			return true;
		} else {

			return false;
		}
	}

	/**
	 * get filter section, depend on mime type
	 * @param context
	 * @param mime
	 * @param isCDLabel selects the CD label A4 filter for plugin prints
	 * @return
	 * @throws IOException
	 */
	public static PrinterDescriptionSection getFilterSection(final Context context, final String mime, final boolean isCDLabel) throws IOException{
		// Loads a printer description from the JSON path of the FilterMode chosen by mime and
		// returns its printer section. Any mime containing "image/" counts as an image and is
		// checked first. Exact matches pick the text, web, PDF, spreadsheet, map and plugin
		// filters, and isCDLabel matters only for the generic plugin mime. Unrecognised mimes use
		// the office filter.
		final PrinterDescriptionSection printerSection2;
		
		if (Preconditions.checkNotNull(mime).contains("image/")) {
			printerSection2 = Preconditions.checkNotNull(
							GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.IMAGEPRINT.getJsonPath())).getPrinter();
		} else if("text/plain".equals(mime)) {
			printerSection2 = Preconditions.checkNotNull(
					GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.TEXTPRINT.getJsonPath())).getPrinter();
		} else if("text/html".equals(mime)) {
				printerSection2 = Preconditions.checkNotNull(
						GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.WEBPRINT.getJsonPath())).getPrinter();
		} else if("application/pdf".equals(mime)) {
			printerSection2 = Preconditions.checkNotNull(
					GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.PDFPRINT.getJsonPath())).getPrinter();
		} else if(("application/vnd.ms-excel".equals(mime)
				|| "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime))) {
			printerSection2 = Preconditions.checkNotNull(
					GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.XLSOFFICEPRINT.getJsonPath())).getPrinter();
		} else if("application/vnd.brother-mapprint".equals(mime)) {
			printerSection2 = Preconditions.checkNotNull(
					GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.MAPPRINT.getJsonPath())).getPrinter();
		} else if("application/vnd.brother-ipsplugin".equals(mime)) {
			if(isCDLabel) {
				printerSection2 = Preconditions.checkNotNull(
						GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.PLUGIN_CDLABEL_A4PRINT.getJsonPath())).getPrinter();
			} else {
				printerSection2 = Preconditions.checkNotNull(
						GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.PLUGIN_PRINT.getJsonPath())).getPrinter();
			}
		} else if("application/vnd.brother-ipsplugin-cdlabel".equals(mime)) {
			printerSection2 = Preconditions.checkNotNull(
					GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.PLUGIN_CDLABEL_PRINT.getJsonPath())).getPrinter();
		}else {
			printerSection2 = Preconditions.checkNotNull(
					GcpDescHelper.loadCdd(Preconditions.checkNotNull(context), FilterMode.OFFICEPRINT.getJsonPath())).getPrinter();
		}

		return Preconditions.checkNotNull(printerSection2,"maybe GcpDescHelper.loadCdd err");
	}

	/**
	 * get plugin print type filter section, depend on mime type
	 * @param printerDesc
	 * @param pluginParams
	 * @return
	 */
	public static PrinterDescriptionSection getPluginPrintFilterSection(PrinterDescriptionSection printerDesc,
			PluginPrintIntentActivity.PluginPrintParams pluginParams) {
	
		// Narrows printerDesc to what a plugin accepts. PageOutputQuality options other than
		// Photographic are always removed. Media sizes, media types, duplex, colors and margins
		// are filtered only when the plugin lists at least one value of that kind, keeping the
		// options that map to a listed value. Each loop runs from the last index down, so removing
		// option i leaves indices 0..i-1 unchanged for the rest of the walk.
		int needRemoveIndex = 0;


		PrinterDescriptionSection.Builder builder = printerDesc.toBuilder();

		List<Option.Builder> list = null;
		VendorCapability.Builder vb = null;

		for (VendorCapability.Builder item1 : builder
				.getVendorCapabilityBuilderList()) {
			if ("PageOutputQuality".equals(item1.getId())) {
				vb = item1;
				list = item1.getSelectCapBuilder()
						.getOptionBuilderList();
				break;
			}
		}

		if (list != null) {
			needRemoveIndex = 0;

			// For example, options [Normal, Photographic, Fast] lose index 2, keep index 1, then
			// lose index 0, leaving [Photographic]. vb is set whenever list is, so the removal has
			// a builder to act on.
			for (int i = list.size() - 1; i >= 0; i--) {
				String s = list.get(i).getValue();
				if(!"Photographic".equals(s)){
					needRemoveIndex = i;
					vb.getSelectCapBuilder().removeOption(needRemoveIndex);
				}
			}

		}

		if(pluginParams.getMediaSizes().length >0){

			List<CDD.MediaSize.Option.Builder> sizeList = builder.getMediaSizeBuilder()
					.getOptionBuilderList();
			needRemoveIndex = 0;
			for (int i = sizeList.size() - 1; i >= 0; i--) {
		
				// Sizes are compared by CDD name through getMediaSizeFromCDDName, unlike
				// setPluginParams, which maps sizes by their microns.
				MediaSize cddSize = GcpDescHelper
						.getMediaSizeFromCDDName(sizeList.get(i).getName());
				
				boolean hasSameValue = false;
				for (MediaSize ms : pluginParams.getMediaSizes()) {
					if (ms == cddSize) {
						hasSameValue = true;
					}
				}
				
				if (!hasSameValue) {
					needRemoveIndex = i;
					builder.getMediaSizeBuilder().removeOption(needRemoveIndex);
				}
				
			}
		}
		if(pluginParams.getMediaTypes().length > 0){

			// PageMediaType
			list = null;
			vb = null;

			String propName= "PageMediaType";
			for (VendorCapability.Builder item1 : builder
					.getVendorCapabilityBuilderList()) {
				if (item1.getId().equals(propName)) {
					vb = item1;
					list = item1.getSelectCapBuilder()
							.getOptionBuilderList();
					break;
				}
			}
		
			if (list != null) {
				for (int i = list.size() - 1; i >= 0; i--) {
					String s = list.get(i).getValue();
					// Is contained pluginParams.getMediaTypes ?
					boolean hasSameValue = false;
					for (PrintMediaType mt : pluginParams.getMediaTypes()) {
						// Only three pairs count: InkjetPaper with "Inkjet", Photographic with
						// "PhotographicGlossy" and Plain with "Plain". Any other capability value
						// is removed whenever media types are filtered.
						if ((mt == PrintMediaType.InkjetPaper && "Inkjet"
								.equals(s))
								|| (mt == PrintMediaType.Photographic && "PhotographicGlossy"
										.equals(s))
								|| (mt == PrintMediaType.Plain && "Plain"
										.equals(s))) {
							hasSameValue = true;
						}
					}
					if (!hasSameValue) {
						needRemoveIndex = i;
						vb.getSelectCapBuilder().removeOption(needRemoveIndex);
					}
				}
			}
		
		}

		if(pluginParams.getDuplexes().length > 0){

			needRemoveIndex = 0;

			List<CDD.Duplex.Option.Builder> duplexList = builder.getDuplexBuilder().getOptionBuilderList();
			for (int i = duplexList.size() - 1; i >= 0; i--) {

				CDD.Duplex.Type cddType = duplexList.get(i).getType();

				boolean hasSameValue = false;
				for (Duplex dt : pluginParams.getDuplexes()) {
					if ((dt == Duplex.Simplex && cddType == CDD.Duplex.Type.NO_DUPLEX)
							|| (dt == Duplex.FlipOnLongEdge && cddType == CDD.Duplex.Type.LONG_EDGE)
							|| (dt == Duplex.FlipOnShortEdge && cddType == CDD.Duplex.Type.SHORT_EDGE)
					) {
						hasSameValue = true;
					}
				}

				if (!hasSameValue) {
					needRemoveIndex = i;
					builder.getDuplexBuilder().removeOption(needRemoveIndex);
				}
			}
		}
		if(pluginParams.getColors().length > 0){
			needRemoveIndex = 0;

			List<Color.Option.Builder> colorList = builder.getColorBuilder().getOptionBuilderList();
			for (int i = colorList.size() - 1; i >= 0; i--) {
				Color.Type cddType = colorList.get(i)
						.getType();

				boolean hasSameValue = false;
				for (ColorProcessing ct : pluginParams.getColors()) {
					// Grayscale and BlackAndWhite both keep STANDARD_MONOCHROME. Custom color and
					// custom monochrome options never match and are dropped whenever colors are
					// filtered.
					if ((ct == ColorProcessing.FullColor && cddType == Color.Type.STANDARD_COLOR)
							|| ((ct == ColorProcessing.BlackAndWhite || ct == ColorProcessing.Grayscale) && cddType == Color.Type.STANDARD_MONOCHROME)
					) {
						hasSameValue = true;
					}
				}

				if (!hasSameValue) {
					needRemoveIndex = i;
					builder.getColorBuilder().removeOption(needRemoveIndex);

				}
			}
		}

		if(pluginParams.getMargins().length > 0){
			needRemoveIndex = 0;

			List<Margins.Option.Builder> marginsList = builder.getMarginsBuilder().getOptionBuilderList();
			for (int i = marginsList.size() - 1; i >= 0; i--) {
		
				Margins.Type cddType = marginsList.get(i).getType();
				
				boolean hasSameValue = false;
				for (PrintMargin mt : pluginParams.getMargins()) {
					// Normal keeps STANDARD margins and Borderless keeps BORDERLESS; options of
					// any other margin type are removed.
					if ((mt == PrintMargin.Normal && cddType == Margins.Type.STANDARD)
							|| (mt == PrintMargin.Borderless && cddType == Margins.Type.BORDERLESS)) {
						hasSameValue = true;
					}
				}
				
				if (!hasSameValue) {
					needRemoveIndex = i;
					builder.getMarginsBuilder().removeOption(needRemoveIndex);
				}
			}

		}

		return builder.build();
	}




	/**
	 * get plugin scan type filter section, depend on mime type
	 * @param scannerDesc
	 * @param pluginParams
	 * @return
	 */
	public static ScannerDescriptionSection getPluginScanFilterSection(ScannerDescriptionSection scannerDesc,
			PluginScanIntentActivity.PluginScanParams pluginParams)  {

		// Narrows scanner sizes and color modes to the plugin's parameters, each only when the
		// plugin lists values. Each loop walks from the end, as in getPluginPrintFilterSection, so
		// removals do not shift options still to be visited.
		int needRemoveIndex = 0;

		boolean hasSameValue = false;

		ScannerDescriptionSection.Builder builder = scannerDesc.toBuilder();

		if (pluginParams.getMediaSizes().length > 0) {
			List<CDD.MediaSize.Option.Builder> list = builder.getSizeBuilder().getOptionBuilderList();
			for (int i = list.size() - 1; i >= 0; i--) {

				MediaSize cddSize = null;
				hasSameValue = false;

				// A CUSTOM size survives only when its microns are exactly the CD label (120 x 120
				// mm) or CD jacket (240 x 120 mm) size and that size was requested. Named sizes
				// are matched through getMediaSizeFromCDDName.
				if(CDD.MediaSize.Name.CUSTOM
						.equals(list.get(i).getName())){

					for (MediaSize ms : pluginParams.getMediaSizes()) {


						if (ms == MediaSize.CDLabel
								&& (list.get(i).getWidthMicrons() == CDLABEL_WIDTH_MICRONS && list
										.get(i).getHeightMicrons() == CDLABEL_HEIGHT_MICRONS)) {
							hasSameValue = true;
						}
						else if (ms == MediaSize.CDJacket
								&& (list.get(i).getWidthMicrons() == CDJACKET_WIDTH_MICRONS && list
										.get(i).getHeightMicrons() == CDJACKET_HEIGHT_MICRONS)) {
							hasSameValue = true;
						}
					}
				}
				else {
					cddSize = GcpDescHelper
							.getMediaSizeFromCDDName(list.get(i).getName());


					for (MediaSize ms : pluginParams.getMediaSizes()) {
						if (ms == cddSize) {
							hasSameValue = true;
						}
					}

				}

				if (!hasSameValue) {
					needRemoveIndex = i;
					builder.getSizeBuilder().removeOption(needRemoveIndex);

				}

			}
		}

		if(pluginParams.getMode().length >0){
			List<Color.Option.Builder> colorList = builder.getColorBuilder().getOptionBuilderList();
			for (int i = colorList.size() - 1; i >= 0; i--) {
				String vendorId = colorList.get(i).getVendorId();
				Color.Type type = colorList.get(i).getType();

				hasSameValue = false;
				for (String mode : pluginParams.getMode()) {
					// A color option survives only when both its type and its vendor id fit a
					// requested mode, for example STANDARD_COLOR with "Color" for "color". A
					// STANDARD_COLOR option with another vendor id is removed.
					if (("color".equals(mode) && type == Color.Type.STANDARD_COLOR && "Color"
							.equals(vendorId))
							|| ("fastcolor".equals(mode) && type == Color.Type.CUSTOM_COLOR && "FastColor"
									.equals(vendorId))
									|| ("mono".equals(mode) && type == Color.Type.STANDARD_MONOCHROME && "Monochrome"
											.equals(vendorId))) {
						hasSameValue = true;
					}
				}

				if (!hasSameValue) {
					needRemoveIndex = i;
					builder.getColorBuilder().removeOption(needRemoveIndex);
				}
			}
		}


		return builder.build();
	}

	/**
	 * get VisibilityFilter, depend on mime type
	 * @param context
	 * @param mime
	 * @return
	 * @throws IOException
	 * @throws NullPointerException 
	 */
	public static VisibilityFilterInterface getVisibilityFilter(final Context context, String mime)  throws IOException, NullPointerException {
		// Every branch passes the app's default device, a DeviceBase as the device list holds.
		// PDF gets the Pdf file type only when SettingActivity reports that the PDF change mode
		// is supported.
		if (Preconditions.checkNotNull(mime).contains("image/")) {
			return new PrintPhotoVisibility(TheApp.getInstance().getDeviceList().getDefault());
		} else if("text/plain".equals(mime)) {
			return new PrintEmailVisibility(TheApp.getInstance().getDeviceList().getDefault(),
					PrintEmailVisibility.EmailType.Text);
		} else if("text/html".equals(mime)) {
			return new PrintWebVisibility(TheApp.getInstance().getDeviceList().getDefault());
		} else if("application/pdf".equals(mime)) {
			if ( SettingActivity.isSupportPdfChangeMode(context,mime) ){
				return new PrintDocumentVisibility(TheApp.getInstance().getDeviceList().getDefault(),
						PrintDocumentVisibility.FileType.Pdf);
			} else {
				return new PrintDocumentVisibility(TheApp.getInstance().getDeviceList().getDefault(),
						PrintDocumentVisibility.FileType.Others);
			}
		} else if("application/vnd.ms-excel".equals(mime)
				|| "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime)) {
			return  new PrintDocumentVisibility(TheApp.getInstance().getDeviceList().getDefault(),
					PrintDocumentVisibility.FileType.Excel);
		}else if("application/vnd.brother-mapprint".equals(mime)) {
			return  new PrintMapVisibility(TheApp.getInstance().getDeviceList().getDefault());
		} else if("application/vnd.brother-ipsplugin".equals(mime)
				|| "application/vnd.brother-ipsplugin-cdlabel".equals(mime)) {
			// Both plugin mimes share one visibility filter, while getFilterSection loads
			// different descriptions for them.
			return  new PrintPluginVisibility(TheApp.getInstance().getDeviceList().getDefault());
		} else {
			// Others
			return  new PrintDocumentVisibility(TheApp.getInstance().getDeviceList().getDefault(),
					PrintDocumentVisibility.FileType.Others);
		}
	}

	/**
	 * get CloudJobTicket, depend on mime type
	 * @param func
	 * @param mime
	 * @return
	 */
	public static CloudJobTicket getCloudJobTicket(PrintFunc func, String mime){
		// Routes by mime exactly as setCloudJobTicket does, so a ticket read here and written back
		// lands in the same slot of func. Images use the base ticket; PDF, spreadsheets and
		// unrecognised mimes share the document ticket; both plugin mimes share the plugin ticket.
		if (Preconditions.checkNotNull(mime).contains("image/")) {
			return func.getCloudJobTicket();
		} else if("text/plain".equals(mime)) {
			return func.getEmailCloudJobTicket();
		} else if("text/html".equals(mime)) {
			return func.getWebCloudJobTicket();
		} else if("application/pdf".equals(mime)) {
			return func.getDocumentCloudJobTicket();
		} else if("application/vnd.ms-excel".equals(mime)
				|| "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime)) {
			return func.getDocumentCloudJobTicket();
		} else if("application/vnd.brother-mapprint".equals(mime)) {
			return  func.getMapCloudJobTicket();
		} else if("application/vnd.brother-ipsplugin".equals(mime)
				|| "application/vnd.brother-ipsplugin-cdlabel".equals(mime)) {
			return  func.getPluginCloudJobTicket();
		}else {
			// Others
			return func.getDocumentCloudJobTicket();
		}
	}
	/**
	 * set CloudJobTicket, depend on mime type
	 * @param func
	 * @param ticket
	 * @param mime
	 */
	public static void setCloudJobTicket(PrintFunc func, CloudJobTicket ticket,String mime){
		// Must stay in step with the routing in getCloudJobTicket. A mime sent to a different slot
		// here would store the ticket where the next get does not look.
		if (Preconditions.checkNotNull(mime).contains("image/")) {
			func.setCloudJobTicket(ticket);
		} else if("text/plain".equals(mime)) {
			func.setEmailCloudJobTicket(ticket);
		} else if("text/html".equals(mime)) {
			func.setWebCloudJobTicket(ticket);
		} else if("application/pdf".equals(mime)) {
			func.setDocumentCloudJobTicket(ticket);
		} else if("application/vnd.ms-excel".equals(mime)
				|| "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime)) {
			func.setDocumentCloudJobTicket(ticket);
		} else if("application/vnd.brother-mapprint".equals(mime)) {
			func.setMapCloudJobTicket(ticket);
		} else if("application/vnd.brother-ipsplugin".equals(mime)
				|| "application/vnd.brother-ipsplugin-cdlabel".equals(mime)) {
			func.setPluginCloudJobTicket(ticket);
		}else {
			// Others
			func.setDocumentCloudJobTicket(ticket);
		}
	}

	public static void updateToExcelJobTicket(Context context, PrintFuncInterface pf, OfficeJobTicket ot, String mime) {
		// Sets the paper size and orientation of the mime's ticket in pf from spreadsheet print
		// settings. With no OfficeJobTicket, no settings list, or no entries left after
		// subListEnabled().sublist(true), both come from getDefaultTicket for pf's device.
		// Otherwise they come from the first remaining entry, whose page size
		// GcpDescHelper.getMicrons converts to microns. All other ticket fields are kept, and the
		// result is stored back with pf.setCloudJobTicket.
		ExcelPrinterSettingList oepsl = null;
		if (ot != null) {
			oepsl = ot.getExcelPrinterSettingList();
		}
		if (oepsl == null) {
			CloudJobTicket ct = TicketHelper.getDefaultTicket(pf);
			CloudJobTicket.Builder cb = pf.getCloudJobTicket(mime).toBuilder();
			cb.getPrintBuilder().getMediaSizeBuilder()
					.setHeightMicrons(ct.getPrint().getMediaSize().getHeightMicrons())
					.setWidthMicrons(ct.getPrint().getMediaSize().getWidthMicrons());
			cb.getPrintBuilder().getPageOrientationBuilder()
					.setType(ct.getPrint().getPageOrientation().getType());
			pf.setCloudJobTicket(cb.build(),mime);
			return;
		} else {
			ExcelPrinterSettingList eps = oepsl.subListEnabled().sublist(true);

			if (eps.isEmpty()) {
				CloudJobTicket ct = TicketHelper.getDefaultTicket(pf);
				CloudJobTicket.Builder cb = pf.getCloudJobTicket(mime).toBuilder();
				cb.getPrintBuilder().getMediaSizeBuilder()
						.setHeightMicrons(ct.getPrint().getMediaSize().getHeightMicrons())
						.setWidthMicrons(ct.getPrint().getMediaSize().getWidthMicrons());
				cb.getPrintBuilder().getPageOrientationBuilder()
						.setType(ct.getPrint().getPageOrientation().getType());
				pf.setCloudJobTicket(cb.build(),mime);
				return;
			}
			// Only the first remaining entry is used; later entries do not affect the ticket.
			ExcelPrinterSetting eSetting = eps.get(0);
			ExcelPrintSettingPageSize eSize = eSetting.getPageSize();
			CloudJobTicket.Builder cb = pf.getCloudJobTicket(mime).toBuilder();
			Pair<Integer, Integer> p4 = GcpDescHelper.getMicrons(eSize);
			PageOrientation.Type pageOrientationType = eSetting.getPageOrientationType();
			cb.getPrintBuilder().getMediaSizeBuilder()
					.setWidthMicrons(p4.first)
					.setHeightMicrons(p4.second);
			cb.getPrintBuilder().getPageOrientationBuilder().setType(pageOrientationType);
			pf.setCloudJobTicket(cb.build(),mime);
		}

	}

	/**
	 * Fax version of updateToExcelJobTicket. It follows the same flow on func's single ticket,
	 * with fallbacks taken from createDefaultFaxTicket for the JVM default locale.
	 */
	public static void updateToExcelJobTicketForFax(Context context, FaxTxFunc func, OfficeJobTicket ot) {
		ExcelPrinterSettingList oepsl = null;
		if (ot != null) {
			oepsl = ot.getExcelPrinterSettingList();
		}
		if (oepsl == null) {
			CloudJobTicket ct = TicketHelper.createDefaultFaxTicket(Locale.getDefault());
			CloudJobTicket.Builder cb = func.getCloudJobTicket().toBuilder();
			cb.getPrintBuilder().getMediaSizeBuilder()
					.setHeightMicrons(ct.getPrint().getMediaSize().getHeightMicrons())
					.setWidthMicrons(ct.getPrint().getMediaSize().getWidthMicrons());
			cb.getPrintBuilder().getPageOrientationBuilder()
					.setType(ct.getPrint().getPageOrientation().getType());
			func.setCloudJobTicket(cb.build());
			return;
		} else {
			ExcelPrinterSettingList eps = oepsl.subListEnabled().sublist(true);

			if (eps.isEmpty()) {
				CloudJobTicket ct = TicketHelper.createDefaultFaxTicket(Locale.getDefault());
				CloudJobTicket.Builder cb = func.getCloudJobTicket().toBuilder();
				cb.getPrintBuilder().getMediaSizeBuilder()
						.setHeightMicrons(ct.getPrint().getMediaSize().getHeightMicrons())
						.setWidthMicrons(ct.getPrint().getMediaSize().getWidthMicrons());
				cb.getPrintBuilder().getPageOrientationBuilder()
						.setType(ct.getPrint().getPageOrientation().getType());
				func.setCloudJobTicket(cb.build());
				return;
			}
			ExcelPrinterSetting eSetting = eps.get(0);
			ExcelPrintSettingPageSize eSize = eSetting.getPageSize();
			CloudJobTicket.Builder cb = func.getCloudJobTicket().toBuilder();
			Pair<Integer, Integer> p4 = GcpDescHelper.getMicrons(eSize);
			PageOrientation.Type pageOrientationType = eSetting.getPageOrientationType();
			cb.getPrintBuilder().getMediaSizeBuilder()
					.setWidthMicrons(p4.first)
					.setHeightMicrons(p4.second);
			cb.getPrintBuilder().getPageOrientationBuilder().setType(pageOrientationType);
			func.setCloudJobTicket(cb.build());
		}

	}
	/**
	 * Picks the default print ticket by device class, in this order. EsDevice gets the ES ticket.
	 * GcpDevice and WifiDevice get the inkjet ticket when the connector reports PRINT_INKJET and
	 * the laser ticket otherwise, including when printer or modelType is null. NfcDevice gets the
	 * laser ticket, and anything else, including a null device, gets the inkjet ticket. All calls
	 * use SourceType.PdfOffice and the JVM default locale.
	 */
	static CloudJobTicket getDefaultTicket(PrintFuncInterface pfi) {
		DeviceBase deviceBase = pfi.getDevice();

		if(deviceBase instanceof EsDevice) {
			return createDefaultESPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);

		} else if(deviceBase instanceof  GcpDevice){

			final GcpDevice gd = (GcpDevice)deviceBase;
			final IConnector connector = Preconditions.checkNotNull(gd.getConnector());

			if (connector.getDevice().printer != null
					&& connector.getDevice().printer.modelType != null
					&& connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)){
				return createDefaultInkPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);
			}
			else {
				return createDefaultLaserPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);
			}

		} else if(deviceBase instanceof NfcDevice) {
			return createDefaultLaserPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);

		} else if(deviceBase instanceof WifiDevice) {
			final WifiDevice gd = (WifiDevice)deviceBase;
			final IConnector connector = Preconditions.checkNotNull(gd.getConnector());

			if (connector.getDevice().printer != null
					&& connector.getDevice().printer.modelType != null
					&& connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)){
				return createDefaultInkPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);
			} else {
				return createDefaultLaserPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);
			}
		}
		return createDefaultInkPrintTicket(CloudJobTicket.getDefaultInstance(), Locale.getDefault(), SourceType.PdfOffice);
	}
	
	/**
	 * Source kinds passed to the default-ticket factories. Within this file only Photo changes the
	 * result, and getDefaultTicket always passes PdfOffice.
	 */
	public enum SourceType {
		Photo,
		PdfOffice,
		Txt,
		Web,
		Fax,
		Map,
		Plugin
	}
	
	/**
	 * Builds a new ticket holding only selected print fields: margins, DPI and orientation are
	 * copied when present, and media size and fit mode depend on the margins. With all four
	 * margins zero, the size grows by OFFSET_FOR_BORDERLESS_MICRONS in each dimension and the fit
	 * mode is kept. Otherwise the size is kept and any fit mode becomes FIT_TO_PAGE. Vendor items,
	 * copies, color, duplex, collate and any scan section are not carried over.
	 */
	public static CloudJobTicket changeImageSizeForBorderless(CloudJobTicket ticket) {
		PrintTicketSection  tpl = ticket.getPrint();
		if (tpl == null) {
			return ticket;
		}
		PrintTicketSection.Builder ptsNew = PrintTicketSection.newBuilder();
		
		if ((tpl.getMargins().getBottomMicrons() == 0)
				&& (tpl.getMargins().getLeftMicrons() == 0)
				&& (tpl.getMargins().getRightMicrons() == 0)
				&& (tpl.getMargins().getTopMicrons() == 0)) {
			
			if (tpl.hasMediaSize() == true) {
				MediaSizeTicketItem.Builder mtiNew = MediaSizeTicketItem.newBuilder();
				// Enlarging is skipped when either side equals 120000. A 120 x 120 mm CD label
				// stays 120000 x 120000, while 4x6 at 101600 x 152400 becomes 103600 x 154400.
				if ((tpl.getMediaSize().getWidthMicrons() != CDLABEL_WIDTH_MICRONS)
					&& (tpl.getMediaSize().getHeightMicrons() != CDLABEL_HEIGHT_MICRONS)) {
					mtiNew.setHeightMicrons(tpl.getMediaSize().getHeightMicrons() + OFFSET_FOR_BORDERLESS_MICRONS);
					mtiNew.setWidthMicrons(tpl.getMediaSize().getWidthMicrons() + OFFSET_FOR_BORDERLESS_MICRONS);
				} else {
					mtiNew.setHeightMicrons(tpl.getMediaSize().getHeightMicrons());
					mtiNew.setWidthMicrons(tpl.getMediaSize().getWidthMicrons());
				}
				ptsNew.setMediaSize(Preconditions.checkNotNull(mtiNew.build()));
			}
			
			if (tpl.hasFitToPage() == true) {
				ptsNew.setFitToPage(tpl.getFitToPage());
			}
		} else {
			if (tpl.hasMediaSize() == true) {
				ptsNew.setMediaSize(tpl.getMediaSize());
			}
			if (tpl.hasFitToPage() == true) {
				FitToPageTicketItem.Builder ftptiNew = FitToPageTicketItem.newBuilder();
				ftptiNew.setType(FitToPage.Type.FIT_TO_PAGE);
				ptsNew.setFitToPage(Preconditions.checkNotNull(ftptiNew.build()));
			}
		}
		
		if (tpl.hasMargins() == true) {
			ptsNew.setMargins(tpl.getMargins());
		}
		
		if (tpl.hasDpi() == true) {
			ptsNew.setDpi(tpl.getDpi());
		}
		
		if (tpl.hasPageOrientation() == true) {
			ptsNew.setPageOrientation(tpl.getPageOrientation());
		}
		
		PrintTicketSection ptsNewBuilt = Preconditions.checkNotNull(ptsNew.build()) ;
		
		return CloudJobTicket.newBuilder().setPrint(ptsNewBuilt).build();
	}
	
	/**
	 * Returns true when either ticket is null, or when the media size or any of the four margins
	 * differs. A null here counts as a change, the opposite of isPaperSizeChanged.
	 */
	public static boolean isPaperSizeOrBorderlessChanged(
			CloudJobTicket ticket1, CloudJobTicket ticket2) {
		if (ticket1 == null || ticket2 == null
				|| ticket1.getPrint() == null || ticket2.getPrint() == null) {
			return true;
		}
		MediaSizeTicketItem mediaSize1 = ticket1.getPrint().getMediaSize();
		MediaSizeTicketItem mediaSize2 = ticket2.getPrint().getMediaSize();
		if (mediaSize1.getWidthMicrons() != mediaSize2.getWidthMicrons()
				|| mediaSize1.getHeightMicrons() != mediaSize2.getHeightMicrons()) {
			return true;
		}
		MarginsTicketItem margins1 = ticket1.getPrint().getMargins();
		MarginsTicketItem margins2 = ticket2.getPrint().getMargins();
		if (margins1.getTopMicrons() != margins2.getTopMicrons()
				|| margins1.getBottomMicrons() != margins2.getBottomMicrons()
				|| margins1.getLeftMicrons() != margins2.getLeftMicrons()
				|| margins1.getRightMicrons() != margins2.getRightMicrons()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares width and height only. A null on either side reports no change.
	 */
	public static boolean isPaperSizeChanged(CloudJobTicket newTicket, CloudJobTicket oldTicket) {
		if (newTicket == null || oldTicket == null) {
			return false;
		}
		MediaSizeTicketItem newMs = newTicket.getPrint().getMediaSize();
		MediaSizeTicketItem oldMs = oldTicket.getPrint().getMediaSize();
		if (newMs.getWidthMicrons() != oldMs.getWidthMicrons()
				|| newMs.getHeightMicrons() != oldMs.getHeightMicrons()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the two Params' tickets for media size, DPI and color, using protobuf equals, which
	 * covers every field of each item including vendor ids; it also compares their N-in-1 layout.
	 * lastCJT comes from newParams and currentCJT from oldParams. A null ticket counts as changed.
	 */
	public static boolean isPaperSizePaperQualityOrLayoutChanged(PipedVirtualPrinter.Params newParams, PipedVirtualPrinter.Params oldParams) {
		CloudJobTicket lastCJT = newParams.getCloudJobTicket();
		CloudJobTicket currentCJT = oldParams.getCloudJobTicket();
		if (lastCJT == null || currentCJT == null 
				|| lastCJT.getPrint() == null || currentCJT.getPrint() == null) {
			return true;
		}
		
		MediaSizeTicketItem lastCMS = lastCJT.getPrint().getMediaSize();
		MediaSizeTicketItem currentMS = currentCJT.getPrint().getMediaSize();
		if (currentMS != null && !currentMS.equals(lastCMS)) {
			return true;
		}
		
		DpiTicketItem lastCDPI = lastCJT.getPrint().getDpi();
		DpiTicketItem currentDPI = currentCJT.getPrint().getDpi();
		if (currentDPI != null && !currentDPI.equals(lastCDPI)) {
			return true;
		}
		
		int lastLayout = newParams.getNin1();
		int currentLayout = oldParams.getNin1();
		if (lastLayout != currentLayout) {
			return true;
		}
		
		ColorTicketItem lastText = lastCJT.getPrint().getColor();
		ColorTicketItem currentTeXt = currentCJT.getPrint().getColor();
		if (currentTeXt != null && !currentTeXt.equals(lastText)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Copies width, height and all four margins from oldTicket onto newTicket. The whole margins
	 * item is replaced by a copy of oldTicket's, so every margin field follows the old ticket.
	 */
	public static CloudJobTicket setOldPaperSizeToNewTicket(CloudJobTicket newTicket,
			CloudJobTicket oldTicket) {
		
		MediaSizeTicketItem oldMS = oldTicket.getPrint().getMediaSize();
		CloudJobTicket.Builder b1 = newTicket.toBuilder();
		b1.getPrintBuilder().getMediaSizeBuilder()
				.setWidthMicrons(oldMS.getWidthMicrons())
				.setHeightMicrons(oldMS.getHeightMicrons());
		CloudJobTicket ticket01 = Preconditions.checkNotNull(b1.build());
		
		CloudJobTicket.Builder b2 = ticket01.toBuilder();
		
		MarginsTicketItem.Builder marginItem = MarginsTicketItem
		.newBuilder(oldTicket.getPrint().getMargins());

		b2.getPrintBuilder().setMargins(marginItem.build());
		
		return Preconditions.checkNotNull(b2.build());
	}

	/**
	 * Returns the value of the first pdf_convert_mode item, or "" when the print section has none.
	 */
	public static String getPDFConvertMode(CloudJobTicket ct) {

		String result = "";
		for (VendorTicketItem item : Preconditions.checkNotNull(ct.getPrint()).getVendorTicketItemList()) {
			if(item.getId().equals("pdf_convert_mode")) {
				result = item.getValue();
				break;
			}
		}

		return result;
	}

	/**
	 * An empty or missing Input_Tray_unit value returns "" without consulting SettingUtility.
	 * Otherwise the value is wrapped in a select Option so that getInputTrayString can turn it
	 * into display text.
	 */
	public static String getInputTrayInfo(Context context, CloudJobTicket ticket) {
		String inputTrayValue = getTrayValueById(ticket,"Input_Tray_unit");
		if (inputTrayValue.length() == 0) {
			return "";
		}
		Option option = Option.getDefaultInstance().toBuilder().setValue(inputTrayValue).build();
		return SettingUtility.getInputTrayString(context, option);
	}

	/**
	 * Output counterpart of getInputTrayInfo: it reads Output_Bin_unit and renders the value
	 * through getOutputBinString.
	 */
	public static String getOutputTrayInfo(Context context, CloudJobTicket ticket) {
		String outputTrayValue = getTrayValueById(ticket,"Output_Bin_unit");
		if (outputTrayValue.length() == 0) {
			return "";
		}
		Option option = Option.getDefaultInstance().toBuilder().setValue(outputTrayValue).build();
		return SettingUtility.getOutputBinString(context, option);
	}

	/**
	 * The first item with the id wins, and "" stands both for a missing item and for an empty
	 * value.
	 */
	private static String getTrayValueById(CloudJobTicket ticket,String id) {
		String result = "";
		for (VendorTicketItem item : Preconditions.checkNotNull(ticket.getPrint()).getVendorTicketItemList()) {
			if(id.equals(item.getId())) {
				result = item.getValue();
				break;
			}
		}

		return result;
	}

	/**
	 * Maps the stored flag text to display keys. A missing value gives "", exactly "false" gives
	 * OFF, and any other value, including "False", gives ON.
	 */
	public static String getUseStdTrayInfo(CloudJobTicket ticket) {

		String value = getTrayValueById(ticket,"Use_StdTray_When_Full");
		if (value.length() == 0) {
			return "";
		} else if (KEY_FALSE.equals(value)) {
			return KEY_OFF;
		} else {
			return KEY_ON;
		}

	}
}
