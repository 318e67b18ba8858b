package com.obvovan.mfc.gcp.descriptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.Pair;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintResolution;
import com.obvovan.sdk.common.device.scanner.ScanCapabilities;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanResolution;
import com.obvovan.sdk.common.device.scanner.ScanSpecialMode;
import com.obvovan.sdk.common.device.scanner.ScanType;
import com.obvovan.sdk.print.PrintParameters;
import com.obvovan.sdk.scan.ScanParameters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.protobuf.ProtoTypeAdapter;
import com.google.protobuf.GeneratedMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Converts between cloud job tickets and device descriptions (CDD/CJT) and the SDK's scan and
 * print parameters, using the fixed lookup tables below.
 */
public class GcpDescHelper {

	private static final Map<CDD.MediaSize.Name, Pair<Integer, Integer>> CDDMEDIASIZE2MICRONS;
	private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name> MICRONS2MEDIASIZE;
	private static final Map<Pair<Integer, Integer>, Integer> CDDMICRONS2BR_SCANMEDIASIZE;
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, CDD.MediaSize.Name> BR_SCANMEDIASIZE2CDDSIZE;
	/**
	 * Values are positions in MediaSize.values(), so they only stay correct while that enum keeps
	 * its order.
	 */
	private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE;
	/**
	 * Values are positions in Duplex.values(), so they depend on that enum's order in the same
	 * way.
	 */
	private static final Map<CDD.Duplex.Type, Integer> CDD2BR_SCANDUPLEX;

	public static ScanParameters setToScanParameters(ScanParameters scanParameters, CJT.ScanTicketSection scanTicketSection, IConnector connector) {
		// DocumentSize
		int widthInMicrons = scanTicketSection.getMediaSize().getWidthMicrons();
		int heightInMicrons = scanTicketSection.getMediaSize().getHeightMicrons();
		Pair<Integer, Integer> key = Pair.create(widthInMicrons, heightInMicrons);
		if (key.first == 0 && key.second == 0) {
			scanParameters.autoDocumentSizeScan = true;
		} else {
			scanParameters.autoDocumentSizeScan = false;
		}
		// The micron pair must be a key in the table. An unknown size unboxes null and throws
		// NullPointerException. The 0x0 pair that selects auto size must also be present.
		scanParameters.documentSize = MediaSize.values()[CDDMICRONS2BR_SCANMEDIASIZE.get(key)];
		// A duplex type missing from CDD2BR_SCANDUPLEX throws NullPointerException here in the
		// same way.
		scanParameters.duplex = Duplex.values()[CDD2BR_SCANDUPLEX.get(scanTicketSection.getDuplex().getType())];
		// Special scan mode
		if(scanParameters.documentSize==MediaSize.CDLabel){
			scanParameters.specialScanMode = ScanSpecialMode.LABEL_SCAN_CIRCLE;
		}
		if(scanParameters.documentSize==MediaSize.CDJacket){
			scanParameters.specialScanMode = ScanSpecialMode.LABEL_SCAN_SQUARE;
		}
		// This sets only colour and resolution and leaves specialScanMode alone, so calling it
		// between the mode rules does not change their outcome.
		setScanType(scanParameters, scanTicketSection);
		if(scanTicketSection.getCopy().getIsEnable()){
			scanParameters.specialScanMode = ScanSpecialMode.COPYQUALITY_SCAN;
		}
		// CDLabel
		CJT.VendorTicketItem vendorTicketItemDpi = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				scanTicketSection.getVendorTicketItemList()), "CDLabelCopy");
		if (vendorTicketItemDpi != null) {
			if(vendorTicketItemDpi.getValue() != null){
				// Boolean.valueOf accepts only "true", in any letter case. Any other text leaves
				// the mode unchanged.
				if(Boolean.valueOf(vendorTicketItemDpi.getValue())){
					scanParameters.specialScanMode = ScanSpecialMode.LABEL_COPYQUALITY_SCAN;
				}
			}
		}
		// The connector is required. Without a known device or scanner, paperSource keeps its
		// earlier value.
		Device device = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(connector).getDevice();
		if (device != null && device.scanner != null) {
			setPaperSource(scanParameters, device.scanner.capabilities);
		}
		return scanParameters;
	}

	/**
	 * Picks the feeder that can take the chosen document size. Simplex tries the flatbed before
	 * the ADF. Duplex can only use the ADF. If nothing matches, the scanner decides through AUTO.
	 */
	private static void setPaperSource(ScanParameters scanParameters, ScanCapabilities capabilities) {

		if (scanParameters.duplex == Duplex.Simplex) {
			if (capabilities.paperSources.contains(ScanPaperSource.FB) && capabilities.documentSizes.containsKey(ScanType.FlatbedScan)) {
				if (capabilities.documentSizes.get(ScanType.FlatbedScan).contains(scanParameters.documentSize)) {
					scanParameters.paperSource = ScanPaperSource.FB;
					return;
				}
			}
			if (capabilities.paperSources.contains(ScanPaperSource.ADF) && capabilities.documentSizes.containsKey(ScanType.ADFSimplexScan)) {
				if (capabilities.documentSizes.get(ScanType.ADFSimplexScan).contains(scanParameters.documentSize)) {
					scanParameters.paperSource = ScanPaperSource.ADF;
					return;
				}
			}
		} else if (capabilities.paperSources.contains(ScanPaperSource.ADF) && capabilities.documentSizes.containsKey(ScanType.ADFDuplexScan)) {
			if (capabilities.documentSizes.get(ScanType.ADFDuplexScan).contains(scanParameters.documentSize)) {
				scanParameters.paperSource = ScanPaperSource.ADF;
				return;
			}
		}
		scanParameters.paperSource = ScanPaperSource.AUTO;
	}

	/**
	 * A size with no entry in the table is rejected by checkNotNull instead of being returned as
	 * null.
	 */
	public static Pair<Integer, Integer> getMicrons(CDD.MediaSize.Name mediaSize) {
		return com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(CDDMEDIASIZE2MICRONS.get(mediaSize));
	}

	public static CDD.MediaSize.Name getScanMediaSize(int brSize) {
		return com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(BR_SCANMEDIASIZE2CDDSIZE.get(brSize));
	}

	public static CDD.MediaSize.Name getMediaSize(Pair<Integer, Integer> pair) {
		return com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(MICRONS2MEDIASIZE.get(pair));
	}

	/**
	 * A null vendor id counts as Color. Color scans at 300 dpi when simplex or when copying, and
	 * at 200 dpi for duplex. FastColor scans at 100 dpi. Any other id scans black-and-white at 200
	 * dpi.
	 */
	static void setScanType(ScanParameters scanParameters,CJT.ScanTicketSection scanTicketSection) {
		String color = scanTicketSection.getColor().getVendorId();
		CDD.Duplex.Type duplex = scanTicketSection.getDuplex().getType();
		if(color ==null){
			color = "Color";
		}
		if(color.equals("Color")){
			scanParameters.colorType = ColorProcessing.FullColor;
			if(duplex.equals(CDD.Duplex.Type.NO_DUPLEX)||scanTicketSection.getCopy().getIsEnable()){
				scanParameters.resolution = ScanResolution.DPI_300x300.getResolution();
			}else{
				scanParameters.resolution = ScanResolution.DPI_200x200.getResolution();
			}
		}else if(color.equals("FastColor")){
			scanParameters.colorType = ColorProcessing.FullColor;
			scanParameters.resolution = ScanResolution.DPI_100x100.getResolution();
		}else{
			scanParameters.colorType = ColorProcessing.BlackAndWhite;
			scanParameters.resolution = ScanResolution.DPI_200x200.getResolution();
		}
	}

	/**
	 * True only when the scan's horizontal dpi equals the print dpi and both media sizes match to
	 * the micron. For example, an A4 scan at 300 dpi with a Photographic A4 print gives true, but
	 * the same scan with a Normal print (150 dpi) gives false.
	 */
	public static boolean isThroughCopy(CJT.CloudJobTicket scanTicket, CJT.CloudJobTicket printTicket) {
		CJT.ScanTicketSection scanTicketSection = scanTicket.getScan();
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		int scanDPI = scanTicketSection.getDpi().getHorizontalDpi();
		int printDPI = 0;
		int scanHeight = scanTicketSection.getMediaSize().getHeightMicrons();
		int scanWidht = scanTicketSection.getMediaSize().getWidthMicrons();
		int printHeight = 0;
		int printWidth = 0;
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		// This throws when the print size is not in MICRONS2MEDIASIZE or CDD2BR_MEDIASIZE, even
		// though the comparison below does not use paperSize.
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		// Unlike getPrintDPI, this requires the PageOutputQuality item and does not fall back to a
		// default.
		boolean isPrintPhotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
				com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic);
		if(isPrintPhotographic ){
			printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			printDPI = printParameters.resolution.height;
		}else{
			printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			printDPI = printParameters.resolution.height;
		}
		printHeight = printTicketSection.getMediaSize().getHeightMicrons();
		printWidth = printTicketSection.getMediaSize().getWidthMicrons();
		return scanDPI==printDPI && scanHeight==printHeight && scanWidht==printWidth;

	}

	/**
	 * Gives square dpi: 300 for Photographic or Web_Photographic, otherwise 150. A ticket with no
	 * PageOutputQuality item is treated as Photographic.
	 */
	public static Point getPrintDPI(CJT.CloudJobTicket printTicket) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		int printDPI = 0;
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		CJT.VendorTicketItem defaultVendorTicketItem = null;
		// The default item exists only so that the check below accepts a missing quality item.
		if(printpDPI == null){
			defaultVendorTicketItem = CJT.VendorTicketItem.newBuilder().setValue("Photographic").build();
		}
		boolean isPrintPhotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(photographic)||
				com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(webphotographic);
		if(isPrintPhotographic){
			printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			printDPI = printParameters.resolution.height;
		}else{
			printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			printDPI = printParameters.resolution.height;
		}
		return new Point(printDPI,printDPI);
	}
	/**
	 * Same as getPrintDPI, but hidden forces 300 dpi whatever quality the ticket asks for.
	 */
	public static Point getPrintDPI(CJT.CloudJobTicket printTicket, boolean hidden) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		int printDPI = 0;
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		CJT.VendorTicketItem defaultVendorTicketItem = null;
		if(printpDPI == null){
			defaultVendorTicketItem = CJT.VendorTicketItem.newBuilder().setValue("Photographic").build();
		}
		boolean isPrintPhotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(photographic)||
				com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(webphotographic);
		if(hidden){
			printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
		}else{
			if(isPrintPhotographic){
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}else{
				printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			}
		}
		printDPI = printParameters.resolution.height;
		return new Point(printDPI,printDPI);
	}

	/**
	 * Small photo-sized media (Index4x6, PhotoL, Photo2L, Hagaki, A5, A6) get one step more
	 * resolution: 600/300 instead of 300/150. The PageOutputQuality item is required here.
	 */
	public static Point getPhotoPrintDPI(CJT.CloudJobTicket printTicket) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		if (printParameters.paperSize.equals(MediaSize.Index4x6) || printParameters.paperSize.equals(MediaSize.PhotoL) ||
				printParameters.paperSize.equals(MediaSize.Photo2L) ||  printParameters.paperSize.equals(MediaSize.Hagaki)||
				printParameters.paperSize.equals(MediaSize.A5)
				|| printParameters.paperSize.equals(MediaSize.A6)){
			if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
					com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
				printParameters.resolution = PrintResolution.DPI_600x600.getResolution();
			}else{
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}
		}else{
			if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
					com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}else{
				printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			}
		}
		int printDPI = printParameters.resolution.height;
		return new Point(printDPI,printDPI);
	}

	/**
	 * hidden fixes the highest step for the size group: 600 dpi for the small sizes and 300 dpi
	 * for all others. Without hidden, the result follows the quality item as in getPhotoPrintDPI.
	 */
	public static Point getPhotoPrintDPI(CJT.CloudJobTicket printTicket, boolean hidden) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		if (printParameters.paperSize.equals(MediaSize.Index4x6) || printParameters.paperSize.equals(MediaSize.PhotoL) ||
				printParameters.paperSize.equals(MediaSize.Photo2L) ||  printParameters.paperSize.equals(MediaSize.Hagaki)||
				printParameters.paperSize.equals(MediaSize.A5)
				|| printParameters.paperSize.equals(MediaSize.A6)){
			if(hidden){
				printParameters.resolution = PrintResolution.DPI_600x600.getResolution();
			}else{
				if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
						com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
					printParameters.resolution = PrintResolution.DPI_600x600.getResolution();
				}else{
					printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
				}
			}
		}else{
			if(hidden){
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}else{
				if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
						com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
					printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
				}else{
					printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
				}
			}
		}
		int printDPI = printParameters.resolution.height;
		return new Point(printDPI,printDPI);
	}

	/**
	 * Reads an asset as UTF-8 JSON into a CDD message. ProtoTypeAdapter lets Gson build the
	 * protobuf-generated classes.
	 */
	public static CDD.CloudDeviceDescription loadCdd(Context context, String path) throws IOException {
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter()).create();
		InputStream is;
		try {
			is = context.getResources().getAssets().open(path);
			CDD.CloudDeviceDescription cdd = gson.fromJson(
                    new BufferedReader(new InputStreamReader(is, "UTF-8")), CDD.CloudDeviceDescription.class);
			// Gson returns null for an empty document. That case is turned into a parse error so
			// callers never get a null CDD.
			if (cdd == null) {
				throw new JsonParseException("loadCdd() paused result fromJson=null");
			}
			return cdd;
		} catch (JsonSyntaxException e) {
			throw e;
		} catch (JsonParseException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Builds the intersection of the two descriptions. It keeps the order and any duplicates of
	 * deviceScannerDesc. Empty option lists on either side give an empty section.
	 */
	public static CDD.ScannerDescriptionSection getFilteredScannerDescriptionSection(CDD.ScannerDescriptionSection deviceScannerDesc,
																				 CDD.ScannerDescriptionSection deviceDesc) {
		CDD.ScannerDescriptionSection.Builder filteredScannerDescriptionSection = CDD.ScannerDescriptionSection.newBuilder();
		//Size
		List<CDD.MediaSize.Option> brSupportSizeOptions = deviceDesc.getSize().getOptionList();
		List<CDD.MediaSize.Option> deviceDescSizeOptions = deviceScannerDesc.getSize().getOptionList();
		CDD.MediaSize.Option newSizeOption;
		for (CDD.MediaSize.Option nativeSizeOption : deviceDescSizeOptions) {
			boolean mediaSizeExist = false;
			for (CDD.MediaSize.Option brSupportItem : brSupportSizeOptions) {
				// Sizes are matched by width and height in microns only. The name is copied from
				// deviceScannerDesc even when deviceDesc names the same size differently.
				if ((nativeSizeOption.getWidthMicrons() == brSupportItem.getWidthMicrons()) && (nativeSizeOption.getHeightMicrons() == brSupportItem.getHeightMicrons())) {
					mediaSizeExist = true;
					break;
				}
			}
			if (mediaSizeExist) {
				newSizeOption = CDD.MediaSize.Option.newBuilder()
						.setName(nativeSizeOption.getName())
						.setWidthMicrons(nativeSizeOption.getWidthMicrons())
						.setHeightMicrons(nativeSizeOption.getHeightMicrons())
						.build();
				Preconditions.checkNotNull(filteredScannerDescriptionSection).getSizeBuilder().addOption(newSizeOption);
			}
		}
		//Duplex
		List<CDD.Duplex.Option> brSupportDuplexOptions = deviceDesc.getDuplex().getOptionList();
		List<CDD.Duplex.Option> deviceDescDuplexOptions = deviceScannerDesc.getDuplex().getOptionList();
		CDD.Duplex.Option newDuplexOption;
		for (CDD.Duplex.Option nativeDuplexOption : deviceDescDuplexOptions) {
			boolean exist = false;
			for (CDD.Duplex.Option brSupportItem : brSupportDuplexOptions){
				// Duplex options are matched by type only.
				if (nativeDuplexOption.getType().equals(brSupportItem.getType())){
					exist = true;
					break;
				}
			}
			if (exist){
				newDuplexOption = CDD.Duplex.Option.newBuilder()
						.setType(nativeDuplexOption.getType())
						.build();
				Preconditions.checkNotNull(filteredScannerDescriptionSection).getDuplexBuilder().addOption(newDuplexOption);
			}
		}
		//Color
		List<CDD.Color.Option> brSupportColorOptions = deviceDesc.getColor().getOptionList();
		List<CDD.Color.Option> deviceDescColorOptions = deviceScannerDesc.getColor().getOptionList();
		CDD.Color.Option newColorOption;
		for (CDD.Color.Option nativeColorOption : deviceDescColorOptions) {
			boolean exist = false;
			for (CDD.Color.Option brSupportItem : brSupportColorOptions){
				// Colour options are matched by vendor id. Only the type and vendor id are copied
				// into the result.
				if (nativeColorOption.getVendorId().equals(brSupportItem.getVendorId())){
					exist = true;
					break;
				}
			}
			if (exist){
				newColorOption = CDD.Color.Option.newBuilder()
						.setType(nativeColorOption.getType())
						.setVendorId(nativeColorOption.getVendorId())
						.build();
				Preconditions.checkNotNull(filteredScannerDescriptionSection).getColorBuilder().addOption(newColorOption);
			}
		}
		return Preconditions.checkNotNull(filteredScannerDescriptionSection.build());
	}
}
