/*
 * Turns a list of JPEG files into a PJL-wrapped PostScript print job and hands it out piece by
 * piece. createPageDescriptionLanguageImpl must run first: it reads each image's size, works out
 * its placement on the printable area, and stores per-page header and trailer text with the file
 * inside one job entry, which is repeated for collated copies. read then walks a phase state
 * machine over those entries, giving one piece per call: job header, page header, the JPEG bytes
 * as ASCII85 in 4096-byte blocks, page trailer and job trailer. length predicts the size of that
 * stream, and the '%' padding in read keeps the output from falling short of it.
 */
package com.obvovan.sdk.print.pdl;

import android.graphics.BitmapFactory;

import com.obvovan.sdk.common.OutOfMemoryException;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.DeviceModelType;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintCollate;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.util.Tool;
import com.obvovan.sdk.print.PrintParameters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDLPostScript extends PageDescriptionLanguage {
    /**
     * Bytes read from the JPEG per call in phase 2; a multiple of 4, so full blocks split into
     * whole ASCII85 groups and encode to at most 5120 bytes.
     */
    private static final int MaxBlockSize = 4096;
    /**
     * Jobs to send, filled by createPageDescriptionLanguageImpl; with collation on, the same job
     * object appears once per copy.
     */
    private List<SendJobPSData> SendJobPSDataList;
    private SendJobPSData currentJobData;
    private SendPagePSData currentPageData;
    /**
     * Open JPEG of the current page, opened in phase 1, read across phase 2 calls and closed in
     * phase 3 or on cancel.
     */
    private FileInputStream mPageFileStream;
    /**
     * State of read: 0 job header, 1 page header, 2 image data, 3 page trailer, 4 job trailer, 10
     * cancel trailer, -1 finished; 5 matches no case, so reads after the last job return 0.
     */
    private int phase = 0;
    private byte buffer4K[] = new byte[MaxBlockSize];
    private int current_page_index = 0; // current page index
    private int current_job_index = 0;
    /**
     * Count of '%' bytes still owed: each 'z' written for an all-zero group is 4 bytes shorter
     * than the 5 that length assumes.
     */
    private int percent_num = 0;

    protected PDLPostScript(Printer printer, PDLCreateCallback callback) {
        super(printer, callback);
    }

    /**
     * Sums, per job, the header and trailer text plus, per page, 5 encoded bytes per 4-byte group
     * of the file, 5 more for a trailing partial group and 3 for the "~>\n" terminator. Example: a
     * 10-byte JPEG gives 10/4*5 = 10, +5 for the 2 leftover bytes, +3, so 18 data bytes.
     */
    @Override
    public int length() {
        int allLength = 0;
        for (int i = 0; i < SendJobPSDataList.size(); i++) {
            SendJobPSData jobdata = SendJobPSDataList.get(i);
            int jobLength = jobdata.preDocumentPScode.length();
            for (int j = 0; j < jobdata.SendPagePSDataList.size(); j++) {
                SendPagePSData pagedata = jobdata.SendPagePSDataList.get(j);
                jobLength = jobLength + pagedata.prePagePScode.length() +
                    (int)(pagedata.jpeg_file.length()/4*5);
                if(pagedata.jpeg_file.length() % 4 != 0){
                    jobLength += 5;
                }
                jobLength += 3;
                jobLength += pagedata.postPagePScode.length();
            }
            jobLength += jobdata.postDocumentPScode.length();
            allLength += jobLength;
        }

        return allLength;
    }

    /**
     * Writes the next piece of the job into data, always starting at data[0], and returns its
     * size; data must be large enough for the longest header and for 5120 encoded bytes. A return
     * of 0 means no more output.
     */
    @Override
    public int read(byte[] data, int offset, int length) throws IOException {

        int readSize = 0;

        // Cancellation jumps to the job trailer if a job was started, or ends at once if none was.
        if (isCanceled()) {
            phase = currentJobData == null ? -1 : 10;
        }

        switch (phase) {
            case -1: {
                // Phase: Return
                readSize = 0;
            }
            break;
            case 10: {
                // Phase: Post Job (canceled)
                if (mPageFileStream != null) {
                    mPageFileStream.close();
                    mPageFileStream = null;
                }
                byte trailer[] = currentJobData.postDocumentPScode.getBytes("UTF-8");
                int trailer_Size = trailer.length;
                System.arraycopy(trailer, 0, data, 0, trailer_Size);
                readSize = trailer_Size;
                phase = -1;
            }
            break;
            // Picks the job and restarts its pages from the first.
            case 0: {
                // Phase: Pre Job
                currentJobData = SendJobPSDataList.get(current_job_index);
                byte preJob[] = currentJobData.preDocumentPScode.getBytes("UTF-8");
                int preJob_Size = preJob.length;
                System.arraycopy(preJob, 0, data, 0, preJob_Size);
                readSize = preJob_Size;
                phase++;
                current_page_index = 0;
            }
            break;
            case 1: {
                //preprint
                currentPageData = currentJobData.SendPagePSDataList.get(current_page_index);
                byte prePrint[] = currentPageData.prePagePScode.getBytes("UTF-8");
                int prePrint_Size = prePrint.length;
                System.arraycopy(prePrint, 0, data, 0, prePrint_Size);
                readSize = prePrint_Size;
                // The stream stays open so phase 2 can read the image over several calls.
                mPageFileStream = new FileInputStream(currentPageData.jpeg_file);
                phase++;
            }
            break;
            case 2: {
                // Print file data
                int read_size = mPageFileStream.read(buffer4K, 0, MaxBlockSize);
                // A read of 0 or less means end of file; "~>" ends the ASCII85 data so the
                // PostScript filter stops before the page trailer.
                if(read_size > 0){
                    readSize = encodeWithAscii85(buffer4K,read_size,data);
                } else {
                    data[0]='~';
                    data[1]='>';
                    data[2]='\n';
                    readSize = 3;
                    phase++;
                }
            }
            break;
            case 3: {
                // Phase: Post Page
                if (mPageFileStream != null) {
                    mPageFileStream.close();
                    mPageFileStream = null;
                    byte postPrint[] = currentPageData.postPagePScode.getBytes("UTF-8");
                    int postPrint_Size = postPrint.length;
                    System.arraycopy(postPrint, 0, data, 0, postPrint_Size);
                    readSize = postPrint_Size;
                }
                // pad with a '%' comment line so the output matches the length estimated for 'z'
                // groups; what doesn't fit in data comes on the following read(s)
                if(percent_num !=0){
                    int pad = Math.min(percent_num, data.length - readSize);
                    java.util.Arrays.fill(data, readSize, readSize + pad, (byte) '%');
                    readSize += pad;
                    percent_num -= pad;
                    if (percent_num != 0) {
                        break;
                    }
                    // The last pad byte becomes a newline so the '%' run ends as a comment line;
                    // the byte count stays the same.
                    data[readSize - 1] = '\n';
                }
                // Advances to the next page header, or to the job trailer after the last page.
                current_page_index++;
                if (current_page_index >= currentJobData.SendPagePSDataList.size()) {
                    phase++;
                } else {
                    phase = 1;
                }
            }
            break;
            case 4: {
                // Phase: Post Job
                byte trailer[] = currentJobData.postDocumentPScode.getBytes("UTF-8");
                int trailer_Size = trailer.length;
                System.arraycopy(trailer, 0, data, 0, trailer_Size);
                readSize = trailer_Size;
                // Repeats phase 0 for the next job, which for collated copies is the same job
                // again.
                current_job_index++;
                if (current_job_index >= SendJobPSDataList.size()) {
                    phase++;
                } else {
                    phase = 0;
                }
            }
            break;
        }

        return readSize;
    }

    /**
     * Rewinds the job and page counters so the stream can be read again from the first job.
     */
    @Override
    public void reset() {
        phase = 0;
        current_job_index = 0;
        current_page_index = 0;
    }


    /**
     * Builds the job description for files, which must be readable images; an empty list throws
     * ArithmeticException at the progress division. Each file gets a page header that sets the
     * colour space, translation, scale and image matrix for an inline ASCII85/DCT image. The job
     * header carries PJL copies, colour, duplex and setpagedevice settings for paper size,
     * resolution and trays.
     */
    @SuppressFBWarnings(value="VA_FORMAT_STRING_USES_NEWLINE", justification="because PDL format")
    @Override
    protected void createPageDescriptionLanguageImpl(Printer printer, PrintParameters settings, List<File> files, File outFile) throws IOException, OutOfMemoryException {

        PrintImageUtil.ConvertSetting convertSetting;
        int jpegWidth;
        int jpegHeight;
        String jobType = "IPRINT";
        // Passed through String.format, so "%%" becomes a single '%' in the output.
        String commandConvert = "@PJL ENTER LANGUAGE = POSTSCRIPT \n" +
                "%%!PS-Adobe-3.0\n" +
                "<< /PageSize [%d %d] /ImagingBBox null %s %s %s %s >> setpagedevice\n" +
                "<</BRReducePaperCurl false /BRImproveTonerFixing false>>setpagedevice\n";

        String printHeader =
                "/DeviceRGB setcolorspace\n" +
                        "/yoko %d def\n" +
                        "/tate %d def\n" +
                        "%d %d translate\n" +
                        "%d %d scale\n" +
                        "<<\n" +
                        "\t/ImageType 1\n" +
                        "\t/Width yoko\n" +
                        "\t/Height tate\n" +
                        "\t/BitsPerComponent 8\n" +
                        "\t/ImageMatrix %s\n" +
                        "\t/Decode [0 1 0 1 0 1]\n" +
                        "\t/DataSource currentfile /ASCII85Decode filter /DCTDecode filter\n" +
                        ">>\n" +
                        "%%%%BeginBinary\n" +
                        "image\n";


        String postPrint = "%%EndBinary\n"
                + "showpage\n";

        // Each file gets an equal share of the progress range, e.g. 33 for three files, handed to
        // the coordinator with the start divide_value*i.
        int divide_value = 100 / files.size();
        List<SendPagePSData> pages = new ArrayList<SendPagePSData>();
        //calcurate resolution
        String resolution;
        // Cobra models always get 600 dpi; full-colour printers get no resolution entry whatever
        // the quality; other printers get 1200 dpi for the three listed qualities, when statusdict
        // knows true1200, and 600 dpi otherwise.
        if(printer.deviceModel== DeviceModelType.Cobra){
            resolution = "/HWResolution [600 600]";
        } else if(printer.capabilities.colorTypes.contains(ColorProcessing.FullColor)){
            switch (settings.quality) {
                case Photographic:
                case Document:
                case WebPage:
                    resolution = "";
                    break;
                default:
                    resolution = "";
                    break;
            }
        }else {
            switch (settings.quality) {
                case Photographic:
                case Document:
                case WebPage:
                    resolution = "/HWResolution [1200 1200] statusdict /true1200 known {" +
                            "statusdict begin false true1200 end} if";
                    break;
                default:
                    resolution = "/HWResolution [600 600]";
                    break;
            }
        }


        String mediadrawer = settings.paperFeedingTray.psCommand;
        String outputbin = settings.paperEjectionTray.psCommand;

        String BROutbinFullSetting = "";
        if (settings.useStdTrayWhenFull) {
            BROutbinFullSetting = "/BROutbinFull 1";
        } else {
            BROutbinFullSetting = "/BROutbinFull 0";
        }

        MediaSize paperSize = settings.paperSize;


        PrintMargin.PrintableArea printableArea = settings.margin.getPrintableArea(paperSize, printer.modelType);

        for (int i = 0; i < files.size(); i++) {
            //progress value
            Tool.ValueCoordinator valueCoordinator = new Tool.ValueCoordinator(100, divide_value * i, divide_value);
            File file = files.get(i);
            //Check file
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                // Any missing or unreadable file stops the whole job.
                throw new IOException("jLpr Error opening print file");
            }

            if (isCreationCancelled()) {
                throw new IOException("Creation should not be continued more.");
            }
            //25%
            notifyCreationProgress(valueCoordinator.coordinateValueInRange(25));

            file.getPath();

            //50%
            notifyCreationProgress(valueCoordinator.coordinateValueInRange(50));

            //check file attribute
            BitmapFactory.Options imageOption = new BitmapFactory.Options();
            // Only the image bounds are decoded, so no pixel memory is allocated.
            imageOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), imageOption);
            jpegWidth = imageOption.outWidth;
            jpegHeight = imageOption.outHeight;


            // Printable area is given in inches; times 72 gives PostScript points.
            int printableWidth = (int) (printableArea.width * 72.0);
            int printableHeight = (int) (printableArea.height * 72.0);

            //calculate tx ty
            convertSetting = new PrintImageUtil.ConvertSetting(jpegWidth, jpegHeight, printableWidth, printableHeight,
                    settings.orientation, PrintMargin.Normal);
            //75%
            notifyCreationProgress(valueCoordinator.coordinateValueInRange(75));

            // Placement starts 12 points in; the axis not filled by the fitted image is centred.
            // Example: printable width 576 and a scaled image width of 500 give (76/2)+0.5 = 38,
            // so x = 50.
            int coordinateTX = 12, coordinateTY = 12;
            int printTX = printableWidth, printTY = printableHeight;

            if (convertSetting.mLongSideFittingFlag) {


                // The fitted axis keeps the full printable size; the centred axis takes the image
                // size times the scale, using the image height when rotated because the image is
                // turned on its side.
                if (convertSetting.rotateFlag) {
                    coordinateTX += (int) (((printableWidth - (convertSetting.mUseInputWidth * convertSetting.scale)) / 2) + 0.5);
                    printTX = (int) (jpegHeight * convertSetting.scale);
                } else {
                    coordinateTX += (int) (((printableWidth - (convertSetting.mUseInputWidth * convertSetting.scale)) / 2) + 0.5);
                    printTX = (int) (jpegWidth * convertSetting.scale);
                }
            } else {

                if (convertSetting.rotateFlag) {
                    coordinateTY += (int) (((printableHeight - (convertSetting.mUseInputHeight * convertSetting.scale)) / 2) + 0.5);
                    printTY = (int) (jpegWidth * convertSetting.scale);
                } else {
                    coordinateTY += (int) (((printableHeight - (convertSetting.mUseInputHeight * convertSetting.scale)) / 2) + 0.5);
                    printTY = (int) (jpegHeight * convertSetting.scale);
                }
            }

            String imageMatrix = "";
            // Maps the unit square onto the image with rows flipped so the first row is at the
            // top; the rotated form swaps the axes, turning the image a quarter turn.
            if (convertSetting.rotateFlag) {
                imageMatrix = String.format(Locale.US, "[0 %d neg %d neg 0 %d %d]", jpegHeight, jpegWidth, jpegWidth, jpegHeight);
            } else {
                imageMatrix = String.format(Locale.US, "[%d 0 0 %d neg 0 %d]", jpegWidth, jpegHeight, jpegHeight);
            }

            String prePrint = String.format(Locale.US, printHeader, jpegWidth, jpegHeight, coordinateTX, coordinateTY, printTX, printTY, imageMatrix);

            pages.add(new SendPagePSData(prePrint, file, postPrint));
            //100%
            notifyCreationProgress(valueCoordinator.coordinateValueInRange(100));
        }

        // With collation on, the printer is told 1 copy and the whole job is repeated instead;
        // otherwise the printer makes the copies.
        int numberCopies = settings.copyCount;
        if (settings.collate == PrintCollate.ON) {
            numberCopies = 1;
        }

        String renderMode = "COLOR";
        if (settings.color !=  ColorProcessing.FullColor) {
            renderMode = "GRAYSCALE";
        }

        // The format below has no newline after DUPLEX, so each value carries its own, plus a
        // BINDING line when duplex is on.
        String duplex = "OFF\n";
        if (settings.duplex == Duplex.FlipOnLongEdge) {
            duplex = "ON\n@PJL SET BINDING=LONGEDGE\n";
        } else if (settings.duplex == Duplex.FlipOnShortEdge) {
            duplex = "ON\n@PJL SET BINDING=SHORTEDGE\n";
        }

        double inch = 72.0;
        // Paper size in inches becomes points, rounded to the nearest whole point.
        int docwidth = (int) (paperSize.width * inch + 0.5);
        int docheight = (int) (paperSize.height * inch + 0.5);
        SendJobPSDataList = new ArrayList<SendJobPSData>();

        String preDocument
                = String.format(Locale.US, "@PJL SET COPIES=%d\n" +
                        "@PJL SET RENDERMODE=%s\n" +
                        "@PJL SET DUPLEX=%s" +
                        "@PJL SET FUNCTYPE=" + jobType + "\n",
                numberCopies,
                renderMode,
                duplex);

        preDocument = preDocument + String.format(Locale.US, commandConvert, docwidth, docheight,
                resolution, mediadrawer, outputbin, BROutbinFullSetting);
        SendJobPSDataList.add(new SendJobPSData(preDocument, pages, ""));

        if (settings.collate == PrintCollate.ON) {
            numberCopies = settings.copyCount;
            // A copy count of 0 or 1 adds nothing, leaving a single job.
            for (int i = 1; i < numberCopies; i++) {
                SendJobPSDataList.add(SendJobPSDataList.get(0));
            }
        }
    }

    /**
     * Encodes size bytes of a into b as ASCII85 and returns the bytes written. Each 4-byte group
     * is read big-endian and written as 5 base-85 digits offset from '!', using the powers 85^4,
     * 85^3, 85^2 and 85. A short last group is zero-padded and still gives 5 digits, matching
     * length. An all-zero group gives 'z' and owes 4 '%' bytes. Example: 00 00 00 01 gives
     * "!!!!\"".
     */
    private int encodeWithAscii85(byte[] a, int size, byte b[]) {
        long value;
        int encode_size = 0;
        int src_pos =0;
        while(size > 0){
            if(size >= 4) {
                // The mask turns the int sum, negative when the top byte is 0x80 or more, into an
                // unsigned 32-bit value.
                value = ((((a[src_pos] & 0xff) << 24) + ((a[src_pos+1] & 0xff) << 16) + ((a[src_pos+2] & 0xff) << 8) + (a[src_pos+3] & 0xff)) & 0x00000000FFFFFFFFL);
            } else {
                switch(size%4){
                    default: // not come
                    case 1:
                        value =  (((a[src_pos] & 0xff) << 24)  & 0x00000000FF000000L);
                        break;
                    case 2:
                        value =  (((a[src_pos] & 0xff) << 24)  & 0x00000000FF000000L);
                        value += (((a[src_pos+1] & 0xff) << 16) & 0x0000000000FF0000L);
                        break;
                    case 3:
                        value =  (((a[src_pos] & 0xff) << 24)  & 0x00000000FF000000L);
                        value += (((a[src_pos+1] & 0xff) << 16) & 0x0000000000FF0000L);
                        value += (((a[src_pos+2] & 0xff) << 8) & 0x000000000000FF00L);
                        break;
                }
            }
            // do ascii85 encoding
            if(value !=0){
                int tmp;
                tmp =(int) (value/52200625);                 // n4
                b[encode_size] = (byte) (0x21 + tmp );
                value = (value- tmp * 52200625L);           // n3
                tmp =(int) (value/614125);
                b[encode_size + 1] = (byte) (0x21 + tmp );
                value = (value - tmp * 614125);             // n2
                tmp =(int) (value/7225);
                b[encode_size + 2] = (byte) (0x21 + tmp );
                value = (value - tmp * 7225);               // n1
                tmp =(int) (value/85);
                b[encode_size + 3] = (byte) (0x21 + tmp );
                b[encode_size + 4] = (byte) (0x21 + (value - tmp * 85));   // n0
                encode_size += 5;
            } else {
                b[encode_size] = 'z';
                encode_size++;
                percent_num += 4 ;
            }
            src_pos +=4;
            size -=4;
        }
        return encode_size;
    }

    /**
     * One job: header text, its pages in order and trailer text, the trailer also being sent on
     * cancel.
     */
    private static class SendJobPSData {

        private String preDocumentPScode;
        private List<SendPagePSData> SendPagePSDataList = new ArrayList<SendPagePSData>();
        private String postDocumentPScode;

        public SendJobPSData(String pre, List<SendPagePSData> d, String post) {
            preDocumentPScode = pre;
            SendPagePSDataList = d;
            postDocumentPScode = post;
        }
    }

    /**
     * One page: header text ending in the image operator, the JPEG sent as its data, and trailer
     * text.
     */
    private static class SendPagePSData {

        String prePagePScode;
        File jpeg_file;
        String postPagePScode;

        public SendPagePSData(String pre, File path, String post) {
            prePagePScode = pre;
            jpeg_file = path;
            postPagePScode = post;
        }
    }
}
