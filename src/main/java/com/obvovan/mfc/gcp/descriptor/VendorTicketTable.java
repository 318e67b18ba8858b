/*
 * Holds the string identifiers and values used for vendor ticket items. ID_ constants name items,
 * and VALUE_ constants hold item values, grouped by name prefix. The class has no state or
 * methods; callers use these strings directly, so any comparison depends on the exact,
 * case-sensitive text.
 */
package com.obvovan.mfc.gcp.descriptor;

public class VendorTicketTable {

    /**
     * Identifiers are matched as written, so mixed spellings such as the lowercase "unit" in
     * Input_Tray_unit and the snake_case pdf_convert_mode must be kept exactly.
     */
    public static final String ID_PRINTMEDIATYPE = "PageMediaType";
    public static final String ID_PRINTQUALITY = "PageOutputQuality";
    public static final String ID_PDF_CONVERT_MODE = "pdf_convert_mode";
    public static final String ID_SCANQUALITY = "ScanQuality";
    public static final String ID_CDLABEL_COPY = "CDLabelCopy";
    public static final String ID_CDLABEL_PRINTQUALITY = "CDLabelPrintQuality";
    public static final String ID_USE_STD_TRAY_WHEN_FULL = "Use_StdTray_When_Full";
    public static final String ID_PAGELAYOUT = "PageLayout";
    public static final String ID_FEEDMODE = "FeedMode";
    public static final String ID_ROLL_PRINTER_CASE = "Roll_Printer_Case";
    public static final String ID_INPUT_TRAY_UNIT = "Input_Tray_unit";
    public static final String ID_OUTPUT_BIN_UNIT = "Output_Bin_unit";
    public static final String ID_DENSITY = "Density";
    public static final String ID_XLS_FIT_TO_PAGE = "Xls_Fit_to_page";
    public static final String ID_XLS_PAGE_ORIENTATION = "Xls_Page_orientation";
    /**
     * Unlike the short identifiers above, these three are fully qualified dotted names, so they
     * never equal any of the plain item names.
     */
    public static final String ID_COPYPRINT = "com.obvovan.mfc.brprint.vendorid.CopyPrint";
    public static final String ID_SENDFAX = "com.obvovan.mfc.brprint.vendorid.SendFax";
    public static final String ID_THROUGHCOPY = "com.obvovan.mfc.brprint.vendorid.ThroughCopy";

    public static final String VALUE_PRINTMEDIATYPE_PLAIN = "Plain";
    public static final String VALUE_PRINTMEDIATYPE_INKJET = "Inkjet";
    /**
     * The glossy constant's text is PhotographicGlossy, not Glossy.
     */
    public static final String VALUE_PRINTMEDIATYPE_GLOSSY = "PhotographicGlossy";
    public static final String VALUE_PRINTQUALITY_NORMAL = "Normal";
    /**
     * The constant named FINE carries the text Photographic, so raw values logged or parsed will
     * show that word rather than Fine.
     */
    public static final String VALUE_PRINTQUALITY_FINE = "Photographic";

    /**
     * A separate value prefixed Web_, which never compares equal to the plain Photographic value.
     */
    public static final String VALUE_PRINTQUALITY_WEBPAGE_FINE = "Web_Photographic";
    public static final String VALUE_SCANQUALITY_MONO = "Monochrome";
    public static final String VALUE_SCANQUALITY_COLOR = "Color";
    public static final String VALUE_SCANQUALITY_FASTCOLOR = "FastColor";
    public static final String VALUE_CDLABEL_MEDIA_NORMAL = "CDLabelMediaNormal";
    public static final String VALUE_CDLABEL_MEDIA_SLOWDRYING = "CDLabelMediaSlowDrying";
    public static final String VALUE_PRINTER_CASE_NONE = "None";
    public static final String VALUE_PRINTER_CASE_PA_RC = "PA-RC-001";
    public static final String VALUE_PRINTER_CASE_PA_RC_WITHOUT_ANTI = "PA-RC-001_Without_Anti";
    /**
     * Layout values are prefixed PRINTLAYOUT, although the identifier is ID_PAGELAYOUT. Each
     * string starts with a digit, as in 2in1.
     */
    public static final String VALUE_PRINTLAYOUT_1IN1 = "1in1";
    public static final String VALUE_PRINTLAYOUT_2IN1 = "2in1";
    public static final String VALUE_PRINTLAYOUT_4IN1 = "4in1";
    /**
     * Numbered input trays run from Tray1 to Tray5, with MPTray and Auto alongside them.
     */
    public static final String VALUE_INPUT_TRAY_1 = "Tray1";
    public static final String VALUE_INPUT_TRAY_2 = "Tray2";
    public static final String VALUE_INPUT_TRAY_3 = "Tray3";
    public static final String VALUE_INPUT_TRAY_4 = "Tray4";
    public static final String VALUE_INPUT_TRAY_5 = "Tray5";
    public static final String VALUE_MP_TRAY = "MPTray";
    /**
     * Shares the text Auto with VALUE_AUTO_OUTPUT, so the value alone cannot tell input from
     * output; only the item identifier it is paired with can.
     */
    public static final String VALUE_AUTO_INPUT = "Auto";
    public static final String VALUE_MAILBOX1_OUTPUT = "Output_Mailbox1";
    public static final String VALUE_MAILBOX2_OUTPUT = "Output_Mailbox2";
    public static final String VALUE_MAILBOX3_OUTPUT = "Output_Mailbox3";
    public static final String VALUE_MAILBOX4_OUTPUT = "Output_Mailbox4";
    public static final String VALUE_STACKER_OUTPUT = "Output_Stacker";
    public static final String VALUE_SORTER_OUTPUT = "Output_Sorter";
    /**
     * The output tray text is Tray1_Output, distinct from the input value Tray1, so the two never
     * compare equal.
     */
    public static final String VALUE_OUTPUT_TRAY1 = "Tray1_Output";
    public static final String VALUE_FEEDMODE_PAGEFEEDCUTPAPER = "PageFeedCutPaper";
    public static final String VALUE_FEEDMODE_PAGEFEEDROLLPAPERWITHMARK = "PageFeedRollPaperWithMark";
    public static final String VALUE_FEEDMODE_NOFEED = "NoFeedRollPaper";
    public static final String VALUE_FEEDMODE_FIXEDPAGESIZEFEED = "FixedPageSizeFeed";
    public static final String VALUE_AUTO_OUTPUT = "Auto";
    /**
     * These values and the orientation values below use upper-case snake_case, unlike the
     * CamelCase values above, and exact matching keeps that distinction.
     */
    public static final String VALUE_USE_ORIGINAL_SETTING = "USE_ORIGINAL_SETTING";
    public static final String VALUE_NO_SCALING = "NO_SCALING";
    public static final String VALUE_FIT_TO_1_PAGE = "FIT_TO_1_PAGE";
    public static final String VALUE_FIT_TO_1_PAGE_WIDE = "FIT_TO_1_PAGE_WIDE";
    public static final String VALUE_FIT_TO_1_PAGE_TALL = "FIT_TO_1_PAGE_TALL";
    public static final String VALUE_PORTRAIT = "PORTRAIT";
    public static final String VALUE_LANDSCAPE = "LANDSCAPE";

    /**
     * Two values whose texts are Cloud and Local; neither matches any other value in this class.
     */
    public static final String VALUE_CLOUD = "Cloud";
    public static final String VALUE_LOCAL = "Local";
}
