/*
 * Turns a list of page images into a PCL print stream and serves it in chunks.
 * createPageDescriptionLanguageImpl must run first. It converts each image into a scaled JPEG
 * according to the print quality, compresses it natively into a cache file, and records one job
 * holding a PJL header and the page entries; with collation on, that job is repeated once per
 * copy. read() then walks the jobs through the phase state machine, and length() totals the same
 * pieces. reset() rewinds the walk to the first job.
 */
package com.obvovan.sdk.print.pdl;

import android.graphics.Bitmap;

import com.obvovan.sdk.common.OutOfMemoryException;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintCollate;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.util.Tool;
import com.obvovan.sdk.libnative.print.image.NativePrintImageUtil;
import com.obvovan.sdk.print.PrintParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PDLPcl extends PageDescriptionLanguage {

	/**
	 * Largest chunk read() copies from a page file per call; read() writes at index 0 and ignores
	 * len, so the caller's buffer must hold at least this many bytes.
	 */
	private static final int MaxBlockSize = 4096;
	/**
	 * JPEG quality given to Bitmap.compress, the top of its 0 to 100 scale.
	 */
	private static final int quality = 100;
	private static final String TEMP = "temp";

	private static final int TWO = 2;
	private static final int THREE = 3;
	private static final int A6_parm = 24;
	private static final int A5_parm = 25;
	private static final int A4_parm = 26;
	private static final int B5_parm = 100;
	private static final int Letter_parm = 2;
	private static final int Legal_parm = 3;
	private static final String JPG = ".jpg";
	private static final String JPQ = "";
	/**
	 * Used as the phase that read() enters to finish a cancelled job.
	 */
	private static final int TEN = 10;


	/**
	 * Position in read(): 0 job header, 1 page prefix, 2 page data, 3 job trailer, 4 finished, TEN
	 * cancel cleanup, -1 stopped; any phase without a case makes read() return 0.
	 */
	private int phase = 0;

	private int current_page_index = 0;
	private int current_job_index = 0;

	private static class SendPagePCLData {
		String prePagePCLcode;
		File jpeg_file;
		String postPagePCLcode;

		public SendPagePCLData(String preCode, File file, String postCode) {
			prePagePCLcode = preCode;
			jpeg_file = file;
			postPagePCLcode = postCode;
		}
	}

	private static class SendJobPCLData {
		private String preDocumentPCLcode;
		private List<SendPagePCLData> SendPagePCLDataList;
		private String postDocumentPCLcode;

		public SendJobPCLData(String preDocumentPCLcode,
				List<SendPagePCLData> SendPagePCLDataList,
				String postDocumentPCLcode) {
			// The fresh list is replaced on the next line, so the entry keeps the caller's list
			// itself.
			this.SendPagePCLDataList = new ArrayList<SendPagePCLData>();
			this.preDocumentPCLcode = preDocumentPCLcode;
			this.SendPagePCLDataList = SendPagePCLDataList;
			this.postDocumentPCLcode = postDocumentPCLcode;
		}
	}

	/**
	 * Built by createPageDescriptionLanguageImpl; with collation on it holds the same job object
	 * several times.
	 */
	private List<SendJobPCLData> SendJobPCLDataList;
	/**
	 * Open page file, set in phase 1 and closed when phase 2 reaches its end or on cancel.
	 */
	private FileInputStream fs;

	private SendPagePCLData currentPageData;
	private SendJobPCLData currentJobData;

	@Override
	protected void createPageDescriptionLanguageImpl(
			Printer printer,
			PrintParameters printParams,
			List<File> previewImageFileList,
			File cacheRootDir
	)			
			throws IOException, OutOfMemoryException {
		// The larger resolution axis drives both the PJL resolution and the pixel size of the
		// printable area.
		int maxResolution = Math.max(printParams.resolution.width, printParams.resolution.height);
		// PJL header
		String strPJL = "\u001b%%-12345X@PJL\n@PJL SET RESOLUTION=" + String.valueOf(maxResolution)
                + "\n@PJL SET ECONOMODE=OFF\n@PJL SET FUNCTYPE=IPRINT\n@PJL SET OUTBIN=%s\n"
                + "%s@PJL ENTER LANGUAGE=PCL\n";
		String strDocStartEndPCL = "";

		// Each page's share of the 0 to 100 progress range, e.g. 3 pages give 33 each; an empty
		// list throws ArithmeticException here.
		int partition_size = 100/previewImageFileList.size();

		String mediatype;

		int page_num;

		MediaSize ms = printParams.paperSize;
		PrintMargin.PrintableArea printableArea = printParams.margin.getPrintableArea(
				ms, printer.modelType);

		// Multiple Page/ Duplex
		String dup;

		// Tray
		int tray;
		String otray, full;

		// Settings for print quality.
		PrintQuality printQuality;

		SendPagePCLData pageData;


		String prepage = "";

		List<SendPagePCLData> PCLDataList = new ArrayList<SendPagePCLData>();

		printQuality = printParams.quality;

		int calculated_printable_width; // px
		int calculated_printable_height; // px

		// Printable area scaled by the resolution, in pixels.
		calculated_printable_width  = (int)(printableArea.width*maxResolution); // px
		// Cast truncates, e.g. a width of 8.27 at 600 gives 4962 px.
		calculated_printable_height = (int)(printableArea.height*maxResolution);	// px


		for (page_num = 0 ; page_num < previewImageFileList.size() ; page_num++) {
			File imageFile, tmpJpegFile;
			imageFile = previewImageFileList.get(page_num);
			// When the quality matches none of the branches below, the original image file is
			// passed on unconverted.
			tmpJpegFile = imageFile;

			if (!imageFile.exists() || !imageFile.isFile() || !imageFile.canRead()) {
				throw new IOException("jLpr Error opening print file");
			}

			if (isCreationCancelled()) {
				throw new IOException("Creation should not be continued more.");
			}
			// Progress is reported three times per page, giving 25, 50 and 100 to a coordinator
			// built from this page's slice.
			notifyCreationProgress(new Tool.ValueCoordinator(
									100,
									page_num * partition_size,
									partition_size
			).coordinateValueInRange(25));

			String originFilePath = imageFile.getPath();
			// Document and WebPage: decode, resize in memory, write a full-quality JPEG, then
			// resize that file again into the final temp JPEG.
			if (printQuality == PrintQuality.Document
					|| printQuality == PrintQuality.WebPage) {
				Bitmap tmpBmp = null;
				tmpBmp = PrintImageUtil.decodeFileToBitmap(originFilePath, printParams);
				if (tmpBmp == null) {
					throw new IOException();
				}
				if (isCreationCancelled()) {
					throw new IOException("Creation should not be continued more.");
				}

				Bitmap resizedBmp = PrintImageUtil.resizeBitmap(tmpBmp, calculated_printable_width, calculated_printable_height, printParams);
				// The source bitmap is freed once the resized copy exists, so only one full bitmap
				// stays in memory.
				if (!tmpBmp.isRecycled()) {
					tmpBmp.recycle();
				}
				tmpBmp = null;
				if (isCreationCancelled()) {
					throw new IOException("Creation should not be continued more.");
				}
				File tmp = File.createTempFile(TEMP, JPQ, cacheRootDir);
				FileOutputStream outstream = new FileOutputStream(tmp);
				try {
					resizedBmp.compress(Bitmap.CompressFormat.JPEG, quality, outstream);
					outstream.flush();
				}
				finally {
					outstream.close();
				}
				resizedBmp.recycle();
				resizedBmp = null;
				if (isCreationCancelled()) {
					throw new IOException("Creation should not be continued more.");
				}
				tmpJpegFile = File.createTempFile(TEMP, JPG, cacheRootDir);
				PrintImageUtil.resizeImageFile(
						tmp.getPath(),
						tmpJpegFile.getPath(),
						calculated_printable_width,
						calculated_printable_height,
						printParams
				);
			}
			else if (printParams.quality == PrintQuality.Draft) {
				// Draft skips decoding in Java and resizes the source file straight into the temp
				// JPEG.
				tmpJpegFile = File.createTempFile(TEMP, JPG, cacheRootDir);

				PrintImageUtil.resizeImageFile(
												originFilePath,
												tmpJpegFile.getPath(),
												calculated_printable_width,
												calculated_printable_height,
												printParams
				);
			}
			else if (printParams.quality == PrintQuality.Photographic) {
				// Photographic: decode, rotate if the convert setting asks, write a JPEG, then
				// scale it natively to the printable size.
				Bitmap tmpBmp = PrintImageUtil.decodeFileToBitmap(originFilePath, printParams);
				if (tmpBmp == null) {
					throw new IOException();
				}
				if (isCreationCancelled()) {
					throw new IOException("Creation should not be continued more.");
				}

				int theWidth = tmpBmp.getWidth();
				int theHeight = tmpBmp.getHeight();
				int maxWidth = calculated_printable_width;
				int maxHeight = calculated_printable_height;
				PrintImageUtil.ConvertSetting setting =	new PrintImageUtil.ConvertSetting(theWidth,
																								  theHeight, maxWidth, maxHeight,
																								  printParams.orientation, printParams.margin);
				if (setting.rotateFlag) {
					Bitmap rotatedBmp = PrintImageUtil.rotateBitmap(tmpBmp, 90);
					// rotateBitmap may return the same bitmap; recycling it then would destroy the
					// image about to be compressed.
					if (rotatedBmp != tmpBmp) {
						tmpBmp.recycle();
						tmpBmp = rotatedBmp;
					}
				}
				File tmp = File.createTempFile(TEMP, JPQ, cacheRootDir);
				FileOutputStream outstream = null;
				try
				{
					outstream = new FileOutputStream(tmp);
					tmpBmp.compress(Bitmap.CompressFormat.JPEG, quality, outstream);
					outstream.flush();
				}
				catch(IOException e) {
					throw e;
				}
				finally
				{
					if(outstream != null)
					{
						try {
							outstream.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
					// Done in finally so the bitmap is freed even when compress or flush throws.
					tmpBmp.recycle();
					tmpBmp = null;
				}
				if (isCreationCancelled()) {
					throw new IOException("Creation should not be continued more.");
				}
				tmpJpegFile = File.createTempFile(TEMP, JPG, cacheRootDir);
				NativePrintImageUtil.scaleImageFile(
						tmp.getPath(),
						calculated_printable_width,
						calculated_printable_height,
						tmpJpegFile.getPath()
				);
			}
			if (isCreationCancelled()) {
				throw new IOException("Creation should not be continued more.");
			}

			notifyCreationProgress(new Tool.ValueCoordinator(
									100,
									page_num * partition_size,
									partition_size
			).coordinateValueInRange(50));
			// Every page goes through this native compression; its output file is what read()
			// streams and length() measures.
			File cfile = makeCompressedFile(tmpJpegFile, cacheRootDir);
			// prepage still holds the value set before the loop; the PJL header is built after the
			// loop and goes into the job entry instead.
			pageData = new SendPagePCLData(prepage, cfile, "\f");
			
			
			PCLDataList.add(pageData);

			notifyCreationProgress(new Tool.ValueCoordinator(
									100,
									page_num * partition_size,
									partition_size
			).coordinateValueInRange(100));
		}

		// Insert >PJLheader<
		int repeatcount = printParams.copyCount;

		// With collation the whole job is repeated below, so the header count drops to one.
		if(printParams.collate == PrintCollate.ON)
			repeatcount = 1;
		
		tray = printParams.paperFeedingTray.pclCommand;
		otray = printParams.paperEjectionTray.pclCommand;

		// Adds an extra PJL line only when the standard tray should take output once the chosen
		// tray is full.
		full = (printParams.useStdTrayWhenFull) ? "@PJL SET AVOIDMAILBOXFULL=ON\n" : "";

		// Multiple Page/ Duplex
		switch (printParams.duplex) {
			// Duplex code: long edge gives 1, short edge 2, any other value 0.
			case FlipOnLongEdge:
				dup = "" + 1;
				break;

			case FlipOnShortEdge:
				dup = "" + TWO;
				break;

			default:
				dup = "" + 0;
				break;
		}

		//PaperSize
		switch (printParams.paperSize) {
			case A4:
				mediatype = "" + A4_parm;
				break;

			case A5:
				mediatype = "" + A5_parm;
				break;

			case A6:
				mediatype = "" + A6_parm;
				break;

			case JISB5:
				mediatype = "" + B5_parm;
				break;

			case Letter:
				mediatype = "" + Letter_parm;
				break;

			case Legal:
				mediatype = "" + Legal_parm;
				break;

			// Sizes without a mapping fall back to the A4 code.
			default:
				mediatype = "" + A4_parm;
				break;
		}


		// HEADER PJL Message
		prepage = String.format(strPJL, otray, full);

		prepage += String.format(strDocStartEndPCL,
					maxResolution,
					maxResolution,
					tray,
					dup,
					repeatcount,
					mediatype
		);

		SendJobPCLDataList = new ArrayList<SendJobPCLData>();
		// One job carries the header, all page entries and the trailer.
		SendJobPCLDataList.add(new SendJobPCLData(prepage, PCLDataList, strDocStartEndPCL));

		// E.g. copyCount 3 leaves three references to the same job, so read() streams the full
		// page set three times in order.
		if (printParams.collate == PrintCollate.ON) {
			for (int i = 1; i < printParams.copyCount; i++) {
				SendJobPCLDataList.add(SendJobPCLDataList.get(0));
			}
		}
	}

	protected PDLPcl(Printer printer, PDLCreateCallback callback) {
		super(printer, callback);
	}

	/**
	 * Writes the mode-1030 native compression of tmpFile to a new temp file in cacheRootDir and
	 * returns that file.
	 */
	private File makeCompressedFile(File tmpFile, File cacheRootDir) throws IOException
	{
		File compressFile = File.createTempFile(TEMP, JPQ, cacheRootDir);
		NativePrintImageUtil.compressImageFileWithMode1030(
				tmpFile.getPath(),
				compressFile.getPath()
		);
		return compressFile;
	}

	// read()
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int size = 0;
		int i;

		// With no job started, streaming simply stops; otherwise the TEN phase closes the file and
		// sends the job trailer first.
		if (isCanceled()) {
			phase = currentJobData == null ? -1 : TEN;
		}


		switch (phase) {
		case TEN:
			if (fs != null) {
				fs.close();
				fs = null;
			}
			// Copies the trailer to the start of b, assuming b is long enough.
			byte[] lde = currentJobData.postDocumentPCLcode.getBytes("UTF-8");
			int table_size = lde.length;
			for(i = 0; i < table_size ; i++) {
				b[i] = lde[i];
			}

			size = table_size;

			phase = -1;
			break;
				
			// page data
		case 2:
			// Page data is streamed from offset 0, up to MaxBlockSize bytes per call.
			size = fs.read(b, 0, MaxBlockSize);

			// At end of file the call returns one form-feed byte, which matches the
			// single-character post-page code counted by length().
			if (size <= 0) {	// The page data is end.
				fs.close();
				fs = null;
				size = 1;
				b[0] = (byte) '\f';

				current_page_index++;
				// After the last page the trailer phase follows; otherwise the next page prefix.
				if (current_page_index >= currentJobData.SendPagePCLDataList.size()) { 
					phase++;
				} else{
					phase = 1;
				}
			}
			break;

		// prepage
		case 1:
			// The page prefix bytes go out alone; the file is opened here so the next call starts
			// reading image data.
			currentPageData = currentJobData.SendPagePCLDataList.get(current_page_index);
			byte [] tb = currentPageData.prePagePCLcode.getBytes("UTF-8");
			i = 0;
			while (size < tb.length) {
				b[size] = tb[i];
				size = ++i;
			}

			fs = new FileInputStream(currentPageData.jpeg_file);
			phase++;

			break;

		// PrePDL
		case 0:
			// Loads the current job and emits its header; the page index restarts so each repeated
			// job streams all pages.
			currentJobData = SendJobPCLDataList.get(current_job_index);
			byte[] tempb = currentJobData.preDocumentPCLcode.getBytes("UTF-8");
			i = 0;
			while (size < tempb.length) {
				b[size] = tempb[i];
				size = ++i;
			}

			phase++;
			current_page_index = 0;
			break;
			
		// Emits the trailer and moves to the next job, or past the last phase so that later calls
		// return 0.
		case 3:
			byte[] tempb2 = currentJobData.postDocumentPCLcode.getBytes("UTF-8");
			i = 0;
			while (size < tempb2.length) {
				b[size] = tempb2[i];
				size = ++i;
			}

			current_job_index++;
			if (current_job_index >= SendJobPCLDataList.size()) { 
				phase++;
			} else {
				phase = 0;
			}
		// Case 3 falls through to this break, which ends the switch as its own break would.
		default:
			break;
		}
		return size;
	}
	
	@Override
	public int length() {
		// Counts characters, which equals the UTF-8 bytes read() sends only while every code
		// string is ASCII; repeated jobs are counted once per repeat.
		int len = 0;
		int i, j;


		for (j = 0; j < SendJobPCLDataList.size(); j++) {
			SendJobPCLData aJobData = SendJobPCLDataList.get(j);
			len += aJobData.preDocumentPCLcode.length();
			for (i = 0; i < aJobData.SendPagePCLDataList.size(); i++) {
				SendPagePCLData aPageData = aJobData.SendPagePCLDataList.get(i);
				// File length is cast to int, so this sum assumes the stream stays below the int
				// range.
				len += aPageData.prePagePCLcode.length() + (int) aPageData.jpeg_file.length();
				len += aPageData.postPagePCLcode.length();
			}
			len += aJobData.postDocumentPCLcode.length();
		}


		return len;
	}
	
	@Override
	public void reset() {
		// Rewinds only the counters; the jobs and compressed files stay, so the same stream can be
		// read again from the first header.
		phase = 0;
		current_page_index = 0;
		current_job_index = 0;
	}
}
