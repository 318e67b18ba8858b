/*
 * Converts between cloud job tickets (CJT) and the lists of Capabilities items a settings screen
 * shows, and turns printer and scanner option values into localized labels. The to*Capabilities
 * methods walk a device description (CDD) and build one item per supported setting. Each item's
 * current option comes from the given ticket, then from the description's default, then the first
 * option. The from*Capabilities methods walk such a list back into a fresh ticket: they find the
 * current label's position in the item and read the CDD option at that same position. Items are
 * identified by the integer ids registered in ITEMCLASS2ID, so every builder, reader and
 * visibility adjuster here must agree on them; setDefaultSetting and
 * refreshFaxTxAndPrintPdfConvertModeFunc write tickets into the app's function list.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrintSettingPageSize;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.CopyMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.CopyPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.ScanMainActivity;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.gcpprint.GcpPrintCapabilities;
import com.obvovan.sdk.gcpprint.GcpPrinter;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.google.protobuf.Descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *  The toXXCapabilities() and fromXXCapabilities() are used to convert between the Capabilities and CloudJobTicket.
 */
public class SettingUtility {
    /**
     * Returns the id registered for the given item class, or -1 for an unregistered class, because
     * ITEMCLASS2ID overrides get. The map holds Integer values and this method returns int, so the
     * -1 fallback is also what keeps the unboxing from meeting a null. For example,
     * CDD.Duplex.class gives 11 and String.class gives -1.
     */
    public static int getItemId(Class<?> c){
        return ITEMCLASS2ID.get(c);
    }

    /**
     * Maps each setting item class to the integer id carried by the Capabilities items built
     * below, for example CDD.MediaSize.class to 10 and CDD.Copies.class to 22. The anonymous
     * subclass makes get return -1 instead of null for an absent key. The map is filled only in
     * the static block and this class never writes to it afterwards.
     */
    private static final Map<Class<?>, Integer> ITEMCLASS2ID = new HashMap<Class<?>, Integer>() {
        @Override
        public Integer get(Object key) {
            return this.containsKey(key) ? super.get(key) : -1;
        }
    };
    // Excel page size for each media size name
    private static final Map<CDD.MediaSize.Name, ExcelPrintSettingPageSize> EXCEL_PAPERSIZE;

    static {
        // These ids are the same literal numbers that the builders, the from*Capabilities readers
        // and the visibility methods compare getId() against (10 paper size, 11 sides, 23 color,
        // 24 quality, 37 input tray and so on). Changing a number here means changing every one of
        // those comparisons too.
        ITEMCLASS2ID.put(CDD.MediaSize.class, 10);
        ITEMCLASS2ID.put(CDD.Duplex.class, 11);
        ITEMCLASS2ID.put(CDD.Copies.class, 22);
        ITEMCLASS2ID.put(CDD.Color.class, 23);
        ITEMCLASS2ID.put(ItemScanType.class, 12);
        ITEMCLASS2ID.put(ItemQuality.class, 24);
        ITEMCLASS2ID.put(ItemFaxQuality.class, 25);
        ITEMCLASS2ID.put(CDD.Margins.class, 27);
        ITEMCLASS2ID.put(VirtualPrinter.VpOption.class, 28);
        ITEMCLASS2ID.put(ItemMediaType.class, 26);

        ITEMCLASS2ID.put(ItemLayout.class, 29);
        ITEMCLASS2ID.put(ItemFeedMode.class, 30);
        ITEMCLASS2ID.put(ItemBorderLess.class, 31);
        ITEMCLASS2ID.put(ItemDensity.class, 32);

        ITEMCLASS2ID.put(CDD.PageOrientation.class, 33);
        ITEMCLASS2ID.put(CDD.FitToPage.class, 34);
        ITEMCLASS2ID.put(ItemXlsScaling.class, 35);
        ITEMCLASS2ID.put(ItemXlsOrientation.class, 36);
        ITEMCLASS2ID.put(ItemInputTrayUnit.class, 37);
        ITEMCLASS2ID.put(ItemOutputBinUnit.class, 38);
        ITEMCLASS2ID.put(ItemUseStdTrayWhenFull.class, 39);
        ITEMCLASS2ID.put(ItemRollPrinterCase.class, 40);
        ITEMCLASS2ID.put(ItemPdfConvertMode.class, 41);
        ITEMCLASS2ID.put(ItemCDLabelCopy.class, 42);
        ITEMCLASS2ID.put(ItemCDLabelPrintQuality.class, 43);

        // Only seven media names get an Excel page size. JIS B sizes, A5, A6, the index sizes and
        // CUSTOM have no entry, so a lookup for any of them returns null.
        EXCEL_PAPERSIZE = new HashMap<>();
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.NA_LETTER, ExcelPrintSettingPageSize.xlPaperLetter);
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.ISO_A4, ExcelPrintSettingPageSize.xlPaperA4);
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.NA_LEGAL, ExcelPrintSettingPageSize.xlPaperLegal);
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.ISO_A3, ExcelPrintSettingPageSize.xlPaperA3);
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.NA_LEDGER, ExcelPrintSettingPageSize.xlPaperTabloid);
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.ISO_B4, ExcelPrintSettingPageSize.xlPaperB4);
        EXCEL_PAPERSIZE.put(CDD.MediaSize.Name.ISO_B5, ExcelPrintSettingPageSize.xlPaperB5);
    }

    /**
     * Finds the first capability option whose width and height in microns both equal the ticket's
     * media size, and returns that option's label from the Option overload. With no match,
     * including an empty capability list, it returns the fixed "Unknown Size" text. For example, a
     * ticket of 210000 x 297000 picks the option with exactly those two numbers, whatever that
     * option's name is.
     */
    public static String getSizeString(Context context, CJT.MediaSizeTicketItem mediaSize, List<CDD.MediaSize.Option> mediaSizeCaps) {
        Pair mediaSize2 = new Pair<>(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons());

        for(CDD.MediaSize.Option cap : mediaSizeCaps) {
            if(((Integer)mediaSize2.first).intValue() == cap.getWidthMicrons() && ((Integer)mediaSize2.second).intValue() == cap.getHeightMicrons()) {
                return getSizeString(context, cap);
            }
        }

        return getUNKNOWSIZE();
    }

    /**
     * Same matching as the ticket overload, but the width and height in microns come as a Pair.
     * Both members are unboxed, so neither may be null.
     */
    public static String getDefaultSizeString(Context context, Pair<Integer, Integer> mediaSize, List<CDD.MediaSize.Option> mediaSizeCaps) {
        for(CDD.MediaSize.Option cap : mediaSizeCaps) {
            if(mediaSize.first.intValue() == cap.getWidthMicrons() && mediaSize.second.intValue() == cap.getHeightMicrons()) {
                return getSizeString(context, cap);
            }
        }

        return getUNKNOWSIZE();
    }

    /**
     * Builds a fresh name-to-label map on every call, with labels read from the context's
     * resources, and looks the option's name up in it. The overridden get returns the "Unknown
     * Size" text for any name without an entry. CUSTOM sizes are handled before the lookup and are
     * labeled by their dimensions instead.
     */
    public static String getSizeString(Context context, CDD.MediaSize.Option option) {
        Map<CDD.MediaSize.Name, String> name2Str = new EnumMap<CDD.MediaSize.Name, String>(CDD.MediaSize.Name.class) {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return getUNKNOWSIZE();
                }
            }
        };

        name2Str.put(CDD.MediaSize.Name.NA_LETTER, context.getString(R.string.mc_a4_paper_letter));
        name2Str.put(CDD.MediaSize.Name.ISO_A4, context.getString(R.string.mc_a4_paper_a4));
        name2Str.put(CDD.MediaSize.Name.NA_LEGAL, context.getString(R.string.mc_a4_paper_legal));
        name2Str.put(CDD.MediaSize.Name.ISO_A3, context.getString(R.string.mc_a4_paper_a3));
        name2Str.put(CDD.MediaSize.Name.NA_LEDGER, context.getString(R.string.mc_a4_paper_ledger));
        name2Str.put(CDD.MediaSize.Name.ISO_B4, context.getString(R.string.mc_a4_paper_b4));
        // ISO and JIS B4 share one label, and so do ISO and JIS B5 below. The readers match by
        // label, so a shared label resolves to whichever of the two options comes first in the
        // description's list.
        name2Str.put(CDD.MediaSize.Name.JIS_B4, context.getString(R.string.mc_a4_paper_b4));
        name2Str.put(CDD.MediaSize.Name.JPN_HAGAKI, context.getString(R.string.mc_a4_paper_hagaki));
        name2Str.put(CDD.MediaSize.Name.ISO_B5, context.getString(R.string.mc_a4_paper_b5));
        name2Str.put(CDD.MediaSize.Name.JIS_B5, context.getString(R.string.mc_a4_paper_b5));
        name2Str.put(CDD.MediaSize.Name.ISO_A5, context.getString(R.string.mc_a4_paper_a5));
        name2Str.put(CDD.MediaSize.Name.ISO_A6, context.getString(R.string.mc_a4_paper_a6));

        // A locale country of exactly "US" or "CA" selects the first set of labels for the three
        // North American index sizes. Any other country, including an empty one, selects the
        // second set.
        if(SettingUtility.isUSAorCANADA(context)) {
            name2Str.put(CDD.MediaSize.Name.NA_INDEX_4X6, context.getString(R.string.mc_a4_paper_4x6in));
            name2Str.put(CDD.MediaSize.Name.NA_INDEX_3X5, context.getString(R.string.mc_a4_paper_hagaki_jp));
            name2Str.put(CDD.MediaSize.Name.NA_5X7, context.getString(R.string.mc_a4_paper_5_7));
        } else {
            name2Str.put(CDD.MediaSize.Name.NA_INDEX_4X6, context.getString(R.string.mc_a4_paper_4x6cm));
            name2Str.put(CDD.MediaSize.Name.NA_INDEX_3X5, context.getString(R.string.mc_a4_paper_3x5cm));
            name2Str.put(CDD.MediaSize.Name.NA_5X7, context.getString(R.string.mc_a4_paper_5_7in));
        }

        // A CUSTOM option is labeled by exact micron sizes, width first. 120000 x 120000 and
        // 240000 x 120000 have labels of their own, 91000 x 55000 gets a label chosen by
        // isUSAorCANADA, and any other custom size gets the generic custom-size label. For
        // example, 120000 x 240000 does not match the 240000 x 120000 case and shows as the
        // generic custom size.
        if(option.getName().equals(CDD.MediaSize.Name.CUSTOM)) {
            if(option.getWidthMicrons() == 120000 && option.getHeightMicrons() == 120000) {
                return context.getString(R.string.mc_a4_paper_square12cm);
            } else if(option.getWidthMicrons() == 240000 && option.getHeightMicrons() == 120000) {
                return context.getString(R.string.mc_a4_paper_postcard12x6cm);
            } else {
                if (context instanceof ScanMainActivity) {
                    if (option.getWidthMicrons() == 91000 && option.getHeightMicrons() == 55000) {
                        if(SettingUtility.isUSAorCANADA(context)) {
                            return context.getString(R.string.hagaki_5_15_3_5_9_1_inch);
                        } else {
                            return context.getString(R.string.hagaki_5_15_3_5_9_1cm);
                        }
                    } else {
                        return context.getString(R.string.mc_a4_paper_customsize);
                    }
                } else {
                    if (option.getWidthMicrons() == 91000 && option.getHeightMicrons() == 55000) {
                        if(SettingUtility.isUSAorCANADA(context)) {
                            return context.getString(R.string.hagaki_5_15_3_5_9_1_inch);
                        } else {
                            return context.getString(R.string.hagaki_5_15_3_5_9_1cm);
                        }
                    } else {
                        return context.getString(R.string.mc_a4_paper_customsize);
                    }
                }
            }
        }

        // A non-custom name goes through the overridden get, so a name that no put above covers
        // yields the unknown-size text rather than null.
        return name2Str.get(option.getName());
    }

    /**
     * Maps the orientation type to the landscape or portrait label. Any other type returns the
     * fixed English text "Unknown PageOrientation", which is not read from resources.
     */
    public static String getPaperOrientationString(Context context, CDD.PageOrientation.Option option) {
        Map<CDD.PageOrientation.Type, String> type2Str = new EnumMap<CDD.PageOrientation.Type, String>(CDD.PageOrientation.Type.class) {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown PageOrientation";
                }
            }
        };
        type2Str.put(CDD.PageOrientation.Type.LANDSCAPE, context.getString(R.string.mc_a4_ls_landscape));
        type2Str.put(CDD.PageOrientation.Type.PORTRAIT, context.getString(R.string.mc_a4_ls_portrait));
        return type2Str.get(option.getType());
    }

    /**
     * Gives the same two labels as getPaperOrientationString, but keys on the vendor option's
     * string value. The value must be exactly "LANDSCAPE" or "PORTRAIT" (case-sensitive) to get a
     * localized label.
     */
    public static String getXlsPaperOrientationString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown PageOrientation";
                }
            }
        };
        type2Str.put("LANDSCAPE", context.getString(R.string.mc_a4_ls_landscape));
        type2Str.put("PORTRAIT", context.getString(R.string.mc_a4_ls_portrait));
        return type2Str.get(option.getValue());
    }

    /**
     * Labels the pdf_convert_mode values "Cloud" and "Local".
     * refreshFaxTxAndPrintPdfConvertModeFunc runs this in reverse, comparing these labels with a
     * selected name to recover the value, so the two labels must stay distinct.
     */
    public static String getPdfConvertModeString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown PageOrientation";
                }
            }
        };
        type2Str.put("Cloud", context.getString(R.string.pdf_convert_mode_cloud));
        type2Str.put("Local", context.getString(R.string.pdf_convert_mode_local));
        return type2Str.get(option.getValue());
    }

    /**
     * Covers NO_DUPLEX, LONG_EDGE and SHORT_EDGE; any other type gives the fixed "Unknown Duplex".
     * The scan, print and copy builders use these labels, and the readers map the chosen label
     * back to a duplex type by its position.
     */
    public static String getDuplexString(Context context, CDD.Duplex.Option option) {
        Map<CDD.Duplex.Type, String> type2Str = new EnumMap<CDD.Duplex.Type, String>(CDD.Duplex.Type.class) {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Duplex";
                }
            }
        };
        type2Str.put(CDD.Duplex.Type.NO_DUPLEX, context.getString(R.string.mc_a4_duplex_off));
        type2Str.put(CDD.Duplex.Type.LONG_EDGE, context.getString(R.string.mc_a4_duplex_longedge));
        type2Str.put(CDD.Duplex.Type.SHORT_EDGE, context.getString(R.string.mc_a4_duplex_shortedge));

        return type2Str.get(option.getType());
    }

    /**
     * Maps the vendor values "CDLabelMediaNormal" and "CDLabelMediaSlowDrying" to the high and
     * middle quality labels. Any other value gives a fixed English fallback text.
     */
    public static String getCDLabelPrintQualityString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown CDLabel Print Quality";
                }
            }
        };
        type2Str.put("CDLabelMediaNormal", context.getString(R.string.cd_label_quality_high));
        type2Str.put("CDLabelMediaSlowDrying", context.getString(R.string.cd_label_quality_middle));
        return type2Str.get(option.getValue());
    }

    /**
     * Maps an Input_Tray_unit value ("Auto", "MPTray", "Tray1" to "Tray5") to its label, and
     * anything else to the exact text "Unknown Input Tray". adjuctSettingsForSkipTray3BinModel
     * compares results against that exact text to drop unknown trays, so the two must stay the
     * same.
     */
    public static String getInputTrayString(Context context, String value) {

        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Input Tray";
                }
            }
        };
        type2Str.put("Auto", context.getString(R.string.mc_input_tray_auto));
        type2Str.put("MPTray", context.getString(R.string.mc_input_tray_mp_tray));
        type2Str.put("Tray1", context.getString(R.string.mc_input_tray_tray1));
        type2Str.put("Tray2", context.getString(R.string.mc_input_tray_tray2));
        type2Str.put("Tray3", context.getString(R.string.mc_input_tray_tray3));
        type2Str.put("Tray4", context.getString(R.string.mc_input_tray_tray4));
        type2Str.put("Tray5", context.getString(R.string.mc_input_tray_tray5));
        return type2Str.get(value);
    }

    /**
     * Labels a CDD select option by its value through the String overload.
     */
    public static String getInputTrayString(Context context, CDD.SelectCapability.Option option) {
        return getInputTrayString(context, option.getValue());
    }

    /**
     * Labels Output_Bin_unit values, falling back to "Unknown Output Bin". initTrayUnits builds
     * the Mailbox1 label from the same resource to decide whether the output bin stays for copy,
     * so the two must use the same string.
     */
    public static String getOutputBinString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Output Bin";
                }
            }
        };
        type2Str.put("Auto", context.getString(R.string.mc_output_bin_auto));
        type2Str.put("Tray1_Output", context.getString(R.string.mc_output_bin_output_tray));
        type2Str.put("Output_Mailbox1", context.getString(R.string.mc_output_bin_mailbox1));
        type2Str.put("Output_Mailbox2", context.getString(R.string.mc_output_bin_mailbox2));
        type2Str.put("Output_Mailbox3", context.getString(R.string.mc_output_bin_mailbox3));
        type2Str.put("Output_Mailbox4", context.getString(R.string.mc_output_bin_mailbox4));
        type2Str.put("Output_Sorter", context.getString(R.string.mc_output_bin_sorter));
        type2Str.put("Output_Stacker", context.getString(R.string.mc_output_bin_stacker));
        return type2Str.get(option.getValue());
    }

    /**
     * Labels print color by type, covering only STANDARD_MONOCHROME and STANDARD_COLOR. Other
     * types, CUSTOM_COLOR among them, fall back to "Unknown Color".
     */
    public static String getColorString(Context context, CDD.Color.Option option) {
        Map<CDD.Color.Type, String> type2Str = new EnumMap<CDD.Color.Type, String>(CDD.Color.Type.class) {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Color";
                }
            }
        };

        type2Str.put(CDD.Color.Type.STANDARD_MONOCHROME, context.getString(R.string.mc_a4_color_mono));
        type2Str.put(CDD.Color.Type.STANDARD_COLOR, context.getString(R.string.mc_a4_color_full));
        return type2Str.get(option.getType());
    }

    /**
     * Unlike getColorString, this keys on the option's vendor id rather than its type:
     * "Monochrome", "Color" and "FastColor". fromScanCapabilities maps the chosen label back by
     * comparing it with these same three resource strings, so they must stay distinct from each
     * other.
     */
    public static String getScanColorString(Context context, CDD.Color.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Color";
                }
            }
        };

        type2Str.put("Monochrome", context.getString(R.string.mc_black_white));
        type2Str.put("Color", context.getString(R.string.mc_full_color));
        type2Str.put("FastColor", context.getString(R.string.mc_fast_scan));
        return type2Str.get(option.getVendorId());
    }

    /**
     * Maps the five fit-to-page types to labels by type. toPrintCapabilities puts each label at
     * the same position as its CDD option.
     */
    public static String getFitToPageString(Context context, CDD.FitToPage.Option option) {
        Map<CDD.FitToPage.Type, String> type2Str = new EnumMap<CDD.FitToPage.Type, String>(CDD.FitToPage.Type.class) {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown fit page";
                }
            }
        };
        type2Str.put(CDD.FitToPage.Type.NO_FITTING, context.getString(R.string.mc_xls_original));
        type2Str.put(CDD.FitToPage.Type.FIT_TO_PAGE, context.getString(R.string.mc_xls_fit_to_page_one_page));
        type2Str.put(CDD.FitToPage.Type.GROW_TO_PAGE, context.getString(R.string.mc_xls_fit_to_page_one_page_wide));
        type2Str.put(CDD.FitToPage.Type.SHRINK_TO_PAGE, context.getString(R.string.mc_xls_fit_to_page_one_page_tall));
        type2Str.put(CDD.FitToPage.Type.FILL_PAGE, context.getString(R.string.mc_xls_fit_to_page_one_page_wide_tall));
        return type2Str.get(option.getType());
    }

    /**
     * Labels the five Xls_Fit_to_page vendor values using the same five resource strings as
     * getFitToPageString. Any other value gives "Unknown fit page".
     */
    public static String getXLSFitToPageString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown fit page";
                }
            }
        };
        type2Str.put("USE_ORIGINAL_SETTING", context.getString(R.string.mc_xls_original));
        type2Str.put("NO_SCALING", context.getString(R.string.mc_xls_fit_to_page_one_page));
        type2Str.put("FIT_TO_1_PAGE", context.getString(R.string.mc_xls_fit_to_page_one_page_wide));
        type2Str.put("FIT_TO_1_PAGE_WIDE", context.getString(R.string.mc_xls_fit_to_page_one_page_tall));
        type2Str.put("FIT_TO_1_PAGE_TALL", context.getString(R.string.mc_xls_fit_to_page_one_page_wide_tall));
        return type2Str.get(option.getValue());
    }

    /**
     * "Photographic" and "Web_Photographic" share one label. fromPrintCapabilities resolves that
     * label to whichever of the two comes first in the PageOutputQuality option list.
     */
    public static String getQualityString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Quality";
                }
            }
        };
        type2Str.put("Normal", context.getString(R.string.mc_a4_quality_normal));
        type2Str.put("Photographic", context.getString(R.string.mc_a4_quality_normal_photorealistic));
        type2Str.put("Web_Photographic", context.getString(R.string.mc_a4_quality_normal_photorealistic));

        return type2Str.get(option.getValue());
    }

    /**
     * Labels the PageMediaType vendor values Plain, Inkjet and PhotographicGlossy. Other values
     * get a fixed English fallback.
     */
    public static String getMediaTypeString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Quality";
                }
            }
        };
        type2Str.put("Plain", context.getString(R.string.mc_a4_media_type_plain_paper));
        type2Str.put("Inkjet", context.getString(R.string.mc_a4_media_type_inkjet_paper));
        type2Str.put("PhotographicGlossy", context.getString(R.string.mc_a4_media_type_photo_glossy));

        return type2Str.get(option.getValue());
    }

    /**
     * Here the fallback is a localized string: any type without an entry shows as the standard
     * label, and CUSTOM is mapped to that label too, so only BORDERLESS looks different. The
     * context is final because the anonymous map subclass reads it in get. Since several margin
     * options can share the standard label, fromPrintCapabilities resolves that label to the first
     * of them.
     */
    public static String getMarginString(final Context context, CDD.Margins.Option option) {
        Map<CDD.Margins.Type, String> type2Str = new EnumMap<CDD.Margins.Type, String>(CDD.Margins.Type.class) {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return context.getString(R.string.mc_standard);
                }
            }
        };
        type2Str.put(CDD.Margins.Type.BORDERLESS, context.getString(R.string.mc_a4_paper_borderless));
        type2Str.put(CDD.Margins.Type.STANDARD, context.getString(R.string.mc_standard));
        type2Str.put(CDD.Margins.Type.CUSTOM, context.getString(R.string.mc_standard));
        return type2Str.get(option.getType());
    }

    /**
     * Turns 1, 2 or 4 into the fixed strings "1in1", "2in1" and "4in1"; the context is not read.
     * Any other count returns "Unknown Nin1". The int is autoboxed to Integer for the lookup.
     */
    public static String getNin1String(Context context, int nin1) {
        Map<Integer, String> type2Str = new HashMap<Integer, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Nin1";
                }
            }
        };
        type2Str.put(1, "1in1");
        type2Str.put(2, "2in1");
        type2Str.put(4, "4in1");
        return type2Str.get(nin1);
    }

    /**
     * Labels fax resolution options by vendor id, "STD" or "FINE", reusing the print quality
     * labels. toFaxPrintCapabilities matches the ticket by the same vendor id.
     */
    public static String getFaxQualityString(Context context, CDD.Dpi.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Quality";
                }
            }
        };
        type2Str.put("STD", context.getString(R.string.mc_a4_quality_normal));
        type2Str.put("FINE", context.getString(R.string.mc_a4_quality_normal_photorealistic));

        return type2Str.get(option.getVendorId());
    }

    /**
     * Labels the PageLayout vendor values "1in1", "2in1" and "4in1" with localized strings, unlike
     * the fixed text from getNin1String.
     */
    public static String getPrintLayoutString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Layout";
                }
            }
        };
        type2Str.put("1in1", context.getString(R.string.mc_layout_1in1));
        type2Str.put("2in1", context.getString(R.string.mc_layout_2in1));
        type2Str.put("4in1", context.getString(R.string.mc_layout_4in1));

        return type2Str.get(option.getValue());
    }

    /**
     * Labels the four FeedMode vendor values for roll paper; other values get the fixed "Unknown
     * Feed Mode".
     */
    public static String getESFeedmodeString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Feed Mode";
                }
            }
        };
        type2Str.put("NoFeedRollPaper", context.getString(R.string.roll_paper_feed_one_column));
        type2Str.put("FixedPageSizeFeed", context.getString(R.string.roll_paper_feed_fixed_page_size));
        type2Str.put("PageFeedCutPaper", context.getString(R.string.roll_paper_feed_cut_sheet));
        type2Str.put("PageFeedRollPaperWithMark", context.getString(R.string.roll_paper_feed_multi_column_and_label_format));
        return type2Str.get(option.getValue());
    }

    /**
     * Labels the Roll_Printer_Case vendor values; a value is matched only by its exact spelling,
     * hyphens and underscores included.
     */
    public static String getESRollPrinterCaseString(Context context, CDD.SelectCapability.Option option) {
        Map<String, String> type2Str = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "Unknown Roll Printer Case ";
                }
            }
        };
        type2Str.put("None", context.getString(R.string.roll_printer_case_none));
        type2Str.put("PA-RC-001", context.getString(R.string.roll_printer_case_PA_RC_001));
        type2Str.put("PA-RC-001_Without_Anti", context.getString(R.string.roll_printer_case_PA_RC_001_without_anti));
        return type2Str.get(option.getValue());
    }

    /**
     * Works the other way from getInputTrayString: it turns an SDK PaperFeedingTray into its CDD
     * Input_Tray_unit value string. A tray with no entry gives an empty string, which
     * adjuctSettingsForSkipTray3BinModel skips with TextUtils.isEmpty.
     */
    public static String getCDDInputTrayValue(PaperFeedingTray paperFeedingTray) {
        Map<PaperFeedingTray, String> type2Str = new HashMap<PaperFeedingTray, String>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) {
                    return super.get(key);
                } else {
                    return "";
                }
            }
        };
        type2Str.put(PaperFeedingTray.AutoTray, "Auto");
        type2Str.put(PaperFeedingTray.MPTray, "MPTray");
        type2Str.put(PaperFeedingTray.Tray1, "Tray1");
        type2Str.put(PaperFeedingTray.Tray2, "Tray2");
        type2Str.put(PaperFeedingTray.Tray3, "Tray3");
        type2Str.put(PaperFeedingTray.Tray4, "Tray4");
        type2Str.put(PaperFeedingTray.Tray5, "Tray5");
        return type2Str.get(paperFeedingTray);
    }

    /**
     * Builds the scan settings list in this order: paper size (id 10), scan type (12), sides (11),
     * and CD label copy (42) only when a ticket is passed. Each select item lists the scanner
     * description's options in description order, so position i in the item is option i in the
     * CDD; fromScanCapabilities depends on that. A section with no options adds no item.
     */
    public static List<Capabilities> toScanCapabilities(Context context, CDD.ScannerDescriptionSection cloudDesc, CJT.CloudJobTicket cloudTicket) {
        List<Capabilities> settingList = new ArrayList();

        //step00. scan link
        SelectCaps linkSetting;

        //step01. MSIZE
        linkSetting = new SelectCaps();
        linkSetting.setId(10);
        linkSetting.setTitleName(context.getString(R.string.mc_a4_paper_size));
        linkSetting.setDialogTitle(context.getString(R.string.mc_a4_paper_size));

        List<Option> options = new ArrayList();
        for (CDD.MediaSize.Option cddOption : cloudDesc.getSize().getOptionList()) {
            Option option = new Option(SettingUtility.getSizeString(context, cddOption));
            options.add(option);
            // A size matches only when both height and width equal the ticket's. If several
            // options match, the last one stays current, because each match overwrites the
            // previous one.
            if (cloudTicket != null
                    && cloudTicket.getScan().getMediaSize().getHeightMicrons() == cddOption.getHeightMicrons()
                    && cloudTicket.getScan().getMediaSize().getWidthMicrons() == cddOption.getWidthMicrons()) {
                linkSetting.setCurrentOption(option);
            }
        }
        if (!options.isEmpty()) {
            // With no ticket, no option was marked current, so the first option becomes current.
            // Paper size has no default fallback. For example, options [A4, Letter] with no ticket
            // give A4.
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                linkSetting.setCurrentOption(options.get(0));
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

        //step02. COLOR(ScanColor)
        linkSetting = new SelectCaps();
        linkSetting.setId(12);
        // The copy screen reuses this list; only the row title changes with the context, and the
        // dialog title is the same for both.
        if (context instanceof CopyMainActivity) {
            linkSetting.setTitleName(context.getString(R.string.copy_main_item_type));
        } else {
            linkSetting.setTitleName(context.getString(R.string.scan_main_item_type));
        }
        linkSetting.setDialogTitle(context.getString(R.string.mc_a4_color));

        Option forDefaultOption = null;
        options = new ArrayList();
        for (CDD.Color.Option cddOption : cloudDesc.getColor().getOptionList()) {
            Option option = new Option(SettingUtility.getScanColorString(context, cddOption));
            options.add(option);
            // The scan type is matched on vendor id ("Monochrome", "Color", "FastColor"), the same
            // key getScanColorString labels by.
            if (cloudTicket != null && cloudTicket.getScan().getColor().getVendorId().equals(cddOption.getVendorId())) {
                linkSetting.setCurrentOption(option);
            }
            // If several options are flagged default, the last flagged one is kept. It is used
            // only when no ticket value matched.
            if (cddOption.getIsDefault()) {
                forDefaultOption = option;
            }
        }
        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                if (forDefaultOption != null) {
                    linkSetting.setCurrentOption(forDefaultOption);
                } else {
                    if (options.size() > 0)
                        linkSetting.setCurrentOption(options.get(0));
                }
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

        //step03. DUPLEX
        linkSetting = new SelectCaps();
        linkSetting.setId(11);
        if (context instanceof CopyMainActivity) {
            linkSetting.setTitleName(context.getString(R.string.copy_main_item_side));
        } else {
            linkSetting.setTitleName(context.getString(R.string.scan_main_item_side));
        }
        linkSetting.setDialogTitle(context.getString(R.string.scan_main_item_side));
        options = new ArrayList();

        Option forDefaultOption2 = null;
        for (CDD.Duplex.Option cddOption : cloudDesc.getDuplex().getOptionList()) {
            Option option = new Option(SettingUtility.getDuplexString(context, cddOption));
            options.add(option);
            // Sides are matched by the enum constant name of the duplex type, so only the type
            // counts.
            if (cloudTicket != null && cloudTicket.getScan().getDuplex().getType().name().equals(cddOption.getType().name())) {
                linkSetting.setCurrentOption(option);
            }
            if (cddOption.getIsDefault()) {
                forDefaultOption2 = option;
            }
        }
        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                if (forDefaultOption2 != null) {
                    linkSetting.setCurrentOption(forDefaultOption2);
                } else {
                    linkSetting.setCurrentOption(options.get(0));
                }
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }


        //step04. CDLABEL_COPY
        TypedValueCaps cdLabelCopyCaps = new TypedValueCaps();
        cdLabelCopyCaps.setId(42);
        cdLabelCopyCaps.setTitleName(context.getString(R.string.scan_main_item_cd_label_copy));

        // CD label copy is offered only when a ticket is passed. Its flag comes from the scan
        // section's CDLabelCopy vendor item through Boolean.valueOf, so "true" in any letter case
        // gives true, any other text gives false, and a missing item gives false.
        if (cloudTicket != null) {
            CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getScan().getVendorTicketItemList(), "CDLabelCopy");
            if (vendorTicketItem != null) {
                cdLabelCopyCaps.setMUseStdTrayWhenFull(Boolean.valueOf(vendorTicketItem.getValue()));
            } else {
                cdLabelCopyCaps.setMUseStdTrayWhenFull(false);
            }

            settingList.add(cdLabelCopyCaps);
        }
        return settingList;
    }

    /**
     * Starts from an empty ticket and writes the scan section item by item, keyed on the id. Size
     * and sides are set by position in the scanner description, the scan type by comparing the
     * current label with the three scan-type resource strings, and CD label copy as a vendor item.
     * Items with other ids are ignored. The list must have been built by toScanCapabilities
     * against the same cloudDesc, or the positions do not line up.
     */
    public static CJT.CloudJobTicket fromScanCapabilities(Context context, CDD.ScannerDescriptionSection cloudDesc, List<Capabilities> settingList) {
        CJT.CloudJobTicket.Builder cloudTicket = CJT.CloudJobTicket.getDefaultInstance().toBuilder();

        for (Capabilities menuSettingItem : settingList) {
            int index;
            if (menuSettingItem.getId() == 10) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                List<Option> options = item.getOptions();
                Option currentOption = item.getCurrentOption();
                // Finds the first option whose label equals the current one. index ends at that
                // position, or at options.size() when no label matches.
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // The CDD size option at the same position supplies both micron values. This
                // relies on the item's options having the same order and count as the
                // description's sizes.
                CDD.MediaSize.Option tmpCap = cloudDesc.getSize().getOption(index);
                cloudTicket.getScanBuilder().getMediaSizeBuilder()
                        .setWidthMicrons(tmpCap.getWidthMicrons())
                        .setHeightMicrons(tmpCap.getHeightMicrons());
            } else if (menuSettingItem.getId() == 11) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                List<Option> options = item.getOptions();
                Option currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // The duplex type is taken from the description option at the selected position,
                // not parsed from the label.
                CDD.Duplex.Option tmpCap = cloudDesc.getDuplex().getOption(index);
                cloudTicket.getScanBuilder().getDuplexBuilder()
                        .setType(tmpCap.getType());
            } else if (menuSettingItem.getId() == 12) {
                SelectCaps item = (SelectCaps) menuSettingItem;

                // the scan type is matched by its display name
                Option currentOption = item.getCurrentOption();
                // Black and white is written with vendor id Monochrome and 200 x 200 dpi. A label
                // matching none of the three scan-type strings writes no color and no dpi.
                if (currentOption.getName().equals(context.getString(R.string.mc_black_white))) {
                    cloudTicket.getScanBuilder().getColorBuilder()
                            .setType(CDD.Color.Type.STANDARD_MONOCHROME)
                            .setVendorId("Monochrome");
                    cloudTicket.getScanBuilder().getDpiBuilder()
                            .setHorizontalDpi(200)
                            .setVerticalDpi(200);
                } else if(currentOption.getName().equals(context.getString(R.string.mc_full_color))) {
                    cloudTicket.getScanBuilder().getColorBuilder()
                            .setType(CDD.Color.Type.STANDARD_COLOR)
                            .setVendorId("Color");
                    // Building a snapshot leaves the builder untouched. Its duplex type is
                    // whatever an earlier sides item wrote, or the default type if none did, and
                    // it serves only as the fallback passed below.
                    CJT.CloudJobTicket ticket = cloudTicket.build();
                    // The duplex type is read from the duplex item in settingList, wherever it
                    // stands in the list. Without a duplex item the ticket's duplex type is used.
                    if (getSelectedScanDuplexType(cloudDesc, settingList, ticket.getScan().getDuplex().getType()).equals(CDD.Duplex.Type.NO_DUPLEX)) {
                        // Full color is scanned at 300 x 300 dpi for one side and 200 x 200 dpi
                        // otherwise. For example, LONG_EDGE selected gives 200 x 200, and
                        // NO_DUPLEX gives 300 x 300.
                        cloudTicket.getScanBuilder().getColorBuilder()
                                .setType(CDD.Color.Type.STANDARD_COLOR);
                        cloudTicket.getScanBuilder().getDpiBuilder()
                                .setHorizontalDpi(300)
                                .setVerticalDpi(300);
                    } else {
                        cloudTicket.getScanBuilder().getColorBuilder()
                                .setType(CDD.Color.Type.STANDARD_COLOR);
                        cloudTicket.getScanBuilder().getDpiBuilder()
                                .setHorizontalDpi(200)
                                .setVerticalDpi(200);
                    }
                } else if(currentOption.getName().equals(context.getString(R.string.mc_fast_scan))) {
                    // Fast scan first sets CUSTOM_COLOR with vendor id FastColor. After the build
                    // and toBuilder round trip the type is overwritten with STANDARD_COLOR, so the
                    // final scan section holds STANDARD_COLOR, vendor id FastColor and 100 x 100
                    // dpi.
                    cloudTicket.getScanBuilder().getColorBuilder()
                            .setType(CDD.Color.Type.CUSTOM_COLOR)
                            .setVendorId("FastColor");
                    CJT.CloudJobTicket ticket = cloudTicket.build();

                    cloudTicket = ticket.toBuilder();
                    cloudTicket.getScanBuilder().getColorBuilder()
                            .setType(CDD.Color.Type.STANDARD_COLOR);
                    cloudTicket.getScanBuilder().getDpiBuilder()
                            .setHorizontalDpi(100)
                            .setVerticalDpi(100);
                }
            } else if (menuSettingItem.getId() == 42) {
                // CD label copy goes into the scan section as vendor item CDLabelCopy with the
                // text "true" or "false" from Boolean.toString.
                TypedValueCaps cdLabelCopyCaps = (TypedValueCaps) menuSettingItem;
                cloudTicket.getScanBuilder().addVendorTicketItemBuilder()
                        .setId("CDLabelCopy")
                        .setValue(Boolean.toString(cdLabelCopyCaps.isMUseStdTrayWhenFull()));
            }
        }

        return Preconditions.checkNotNull(cloudTicket.build());
    }

    /**
     * Finds the first sides item (id 11) anywhere in the list and returns the CDD duplex type at
     * the position of its current label. If that label matches none of its options, or the list
     * has no sides item, it returns fallback. Because the whole list is searched, the color dpi in
     * fromScanCapabilities does not depend on whether sides comes before or after scan type.
     */
    private static CDD.Duplex.Type getSelectedScanDuplexType(CDD.ScannerDescriptionSection cloudDesc, List<Capabilities> settingList, CDD.Duplex.Type fallback) {
        for (Capabilities cap : settingList) {
            if (cap.getId() == 11) {
                SelectCaps item = (SelectCaps) cap;
                List<Option> options = item.getOptions();
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).getName().equals(item.getCurrentOption().getName())) {
                        return cloudDesc.getDuplex().getOption(i).getType();
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Builds the full print list in this order: media type, paper size, margin, copies, density,
     * roll printer case, feed mode, layout, sides, color, quality, fit to page, xls scaling, xls
     * orientation, paper orientation, input tray, pdf convert mode, output bin, use standard tray
     * when full, CD label copy and CD label quality. Vendor items appear only if the description
     * has that capability with options; density, use-standard-tray and CD label copy also need a
     * ticket. Callers then trim the list with setVisibility and the adjust methods.
     */
    public static ArrayList<Capabilities> toPrintCapabilities(Context context, CDD.PrinterDescriptionSection cloudDesc, CJT.CloudJobTicket cloudTicket) {
        ArrayList<Capabilities> settingList = new ArrayList<>();
        //step00. print link
        SelectCaps linkSetting;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case media_type
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        //step 00 for Media Type
        linkSetting = new SelectCaps();
        linkSetting.setId(26);
        linkSetting.setTitleName(context.getString(R.string.print_main_last_select_type));
        linkSetting.setDialogTitle(context.getString(R.string.mc_a4_media_type));
        List<Option> options = new ArrayList<>();

        // A vendor capability is found by its id string. The same string finds the ticket's vendor
        // item here, and fromPrintCapabilities writes under it, so all three must match.
        CDD.VendorCapability vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "PageMediaType");
        if(vendorCapability != null) {
            Option forDefaultOption = null;
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getMediaTypeString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    // The ticket's PageMediaType item is looked up again for each option. The
                    // option whose value equals that item's value becomes current.
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "PageMediaType");
                    if(vendorTicketItem != null && Preconditions.checkNotNull(vendorTicketItem).getValue().equals(cddOption.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption = option;
                }
            }
            // Fallback order for the current option: the ticket's value, then the description's
            // default, then the first option. The item is added only if the capability listed at
            // least one option.
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption != null) {
                        linkSetting.setCurrentOption(forDefaultOption);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }

                linkSetting.setOptions(options);
                settingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case media_size
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        //step 01 for media_size
        linkSetting = new SelectCaps();
        linkSetting.setId(10);
        linkSetting.setTitleName(context.getString(R.string.print_main_item_paper_size));
        linkSetting.setDialogTitle(context.getString(R.string.print_dialog_paper_size));

        // Paper size uses the same micron matching as in the scan list. Without a ticket match,
        // the first size is current, since sizes carry no default fallback here.
        options = new ArrayList();
        for (CDD.MediaSize.Option cddOption : cloudDesc.getMediaSize().getOptionList()) {
            Option option = new Option(SettingUtility.getSizeString(context, cddOption));
            options.add(option);
            if (cloudTicket != null
                    && cloudTicket.getPrint().getMediaSize().getHeightMicrons() == cddOption.getHeightMicrons()
                    && cloudTicket.getPrint().getMediaSize().getWidthMicrons() == cddOption.getWidthMicrons()) {
                linkSetting.setCurrentOption(option);
            }
        }

        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                linkSetting.setCurrentOption(options.get(0));
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case margin
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        //step 02 for margin
        linkSetting = new SelectCaps();
        linkSetting.setId(27);
        linkSetting.setTitleName(context.getString(R.string.print_main_item_margin));
        linkSetting.setDialogTitle(context.getString(R.string.print_main_item_margin));

        options = new ArrayList();
        Option forDefaultOption = null;
        // A margin option matches the ticket only when all four edges in microns are equal; the
        // type is not compared. For example, a ticket with top, bottom, left and right of 0
        // matches any option whose four edges are 0, and the last such option stays current.
        for (CDD.Margins.Option cddOption : cloudDesc.getMargins().getOptionList()) {
            Option option = new Option(SettingUtility.getMarginString(context, cddOption));
            options.add(option);
            if (cloudTicket != null
                    && cloudTicket.getPrint().getMargins().getTopMicrons() == cddOption.getTopMicrons()
                    && cloudTicket.getPrint().getMargins().getBottomMicrons() == cddOption.getBottomMicrons()
                    && cloudTicket.getPrint().getMargins().getLeftMicrons() == cddOption.getLeftMicrons()
                    && cloudTicket.getPrint().getMargins().getRightMicrons() == cddOption.getRightMicrons()
            ) {
                linkSetting.setCurrentOption(option);
            }
            if (cddOption.getIsDefault()) {
                forDefaultOption = option;
            }
        }

        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                if (forDefaultOption != null) {
                    linkSetting.setCurrentOption(forDefaultOption);
                } else {
                    if (options.size() > 0)
                        linkSetting.setCurrentOption(options.get(0));
                }
            }
            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case copies
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 03 for num of copies
        NumberCaps numberCaps = new NumberCaps();
        numberCaps.setId(22);
        numberCaps.setTitleName(context.getString(R.string.print_main_item_copies));
        numberCaps.setDialogTitle(context.getString(R.string.print_dialog_copies));

        // Each step is guarded, so a missing ticket gives copies 0. That is outside the accepted
        // range of 1 to the description's max and falls back to the description's default. For
        // example, with max 99 a ticket value of 3 is kept, while 0 or 120 becomes the default.
        CJT.PrintTicketSection printStatus = cloudTicket != null ? cloudTicket.getPrint() : null;
        CJT.CopiesTicketItem printCopies = printStatus != null ? printStatus.getCopies() : null;
        int copiesValue = printCopies != null ? printCopies.getCopies() : 0;

        int copiesMax =  cloudDesc.getCopies().getMax();

        if(copiesValue >= 1 && copiesValue <= copiesMax)
            numberCaps.setCurrentValue(copiesValue);
        else
            numberCaps.setCurrentValue(cloudDesc.getCopies().getDefault());

        // The allowed range is 1 to the description's max. setVisibility hides this item when that
        // max is 1.
        numberCaps.setMinValue(1);
        numberCaps.setMaxValue(cloudDesc.getCopies().getMax());

        settingList.add(numberCaps);

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case density
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 04 for density setting
        SlideItemCaps slideItemCaps = new SlideItemCaps();
        slideItemCaps.setId(32);
        slideItemCaps.setTitleName(context.getString(R.string.array_dialog_mc_density));
        slideItemCaps.setDialogTitle(context.getString(R.string.array_dialog_mc_density));

        // Density is added only when both a ticket and a Density vendor capability exist, and only
        // if the capability's range has a default.
        CDD.VendorCapability capability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Density");
        if (cloudTicket != null) {
            CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Density");
            if(capability != null) {
                // With a ticket item, its value is parsed as an int, where a non-numeric value
                // throws NumberFormatException. The value is kept if it lies between 0 and the
                // range max, with a missing max counting as 10; otherwise the range default is
                // used. For example, max "8" with value "9" gives the default, and value "6" is
                // kept.
                if (vendorTicketItem != null ) {
                    int defaultKeep = 5;
                    if(vendorTicketItem.getValue() != null) {
                        defaultKeep = Integer.parseInt(vendorTicketItem.getValue());
                    }

                    int max = 10;
                    if(capability.getRangeCap().getMax() != null) {
                        max = Integer.parseInt(capability.getRangeCap().getMax());
                    }

                    if(defaultKeep >= 0 && defaultKeep <= max) {
                        slideItemCaps.setCurrentValue(defaultKeep);
                    } else {
                        slideItemCaps.setCurrentValue(Integer.parseInt(capability.getRangeCap().getDefault()));
                    }
                }

                // The range check is repeated on whatever value SlideItemCaps holds at this point.
                // This covers the case with no Density item in the ticket, where nothing above set
                // a value. The slider then runs from 0 to the max, 10 if the capability gives
                // none.
                if (capability.getRangeCap().getDefault() != null) {
                    int maxTmp = 10;
                    if (capability.getRangeCap().getMax() != null) {
                        maxTmp = Integer.parseInt(capability.getRangeCap().getMax());
                    }

                    if (slideItemCaps.getCurrentValue() < 0 || slideItemCaps.getCurrentValue() > maxTmp) {
                        slideItemCaps.setCurrentValue(Integer.parseInt(capability.getRangeCap().getDefault()));
                    }

                    slideItemCaps.setMaxValue(maxTmp);

                    slideItemCaps.setMinValue(0);

                    settingList.add(slideItemCaps);
                }
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case ROLL_PRINTER_CASE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 05 for ROLL_PRINTER_CASE
        linkSetting = new SelectCaps();
        linkSetting.setId(40);
        linkSetting.setTitleName(context.getString(R.string.array_dialog_mc_roll_printer_case));
        linkSetting.setDialogTitle(context.getString(R.string.array_dialog_mc_roll_printer_case));
        options = new ArrayList<>();

        // Roll printer case, feed mode and layout follow one pattern. The capability's select
        // options become labels; the option whose value equals the ticket's vendor item is
        // current, then the default, then the first. The item is added only when the capability
        // exists and has options.
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Roll_Printer_Case");
        if(vendorCapability != null) {
            Option forDefaultOption1 = null;
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getESRollPrinterCaseString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Roll_Printer_Case");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }

                linkSetting.setOptions(options);
                // These vendor items are explicitly marked visible, while the standard items are
                // not marked here. setVisibility later overwrites every item's flag from the
                // model's id list.
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case FEEDMODE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 06 for FEEDMODE
        linkSetting = new SelectCaps();
        linkSetting.setId(30);
        linkSetting.setTitleName(context.getString(R.string.array_dialog_mc_feed_mode));
        linkSetting.setDialogTitle(context.getString(R.string.array_dialog_mc_feed_mode));
        options = new ArrayList<>();

        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "FeedMode");
        if(vendorCapability != null) {
            Option forDefaultOption1 = null;
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getESFeedmodeString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "FeedMode");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }

                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }


//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case LAYOUT
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 07 for LAYOUT
        linkSetting = new SelectCaps();
        linkSetting.setId(29);
        linkSetting.setTitleName(context.getString(R.string.array_dialog_mc_print_layout));
        linkSetting.setDialogTitle(context.getString(R.string.print_dialog_layout));
        options = new ArrayList<>();

        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "PageLayout");
        if(vendorCapability != null) {
            Option forDefaultOption1 = null;
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getPrintLayoutString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "PageLayout");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }

                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }


//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case DUPLEX
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 08 for DUPLEX
        linkSetting = new SelectCaps();
        linkSetting.setId(11);
        // Copy preview titles this row as copy sides; every other context uses the print side
        // title.
        if (context instanceof CopyPreviewActivity) {
            linkSetting.setTitleName(context.getString(R.string.copy_side));
        } else {
            linkSetting.setTitleName(context.getString(R.string.array_dialog_mc_print_side));

        }
        linkSetting.setDialogTitle(context.getString(R.string.print_dialog_side));
        options = new ArrayList<>();
        forDefaultOption = null;
        for (CDD.Duplex.Option cddOption : cloudDesc.getDuplex().getOptionList()) {
            Option option = new Option(SettingUtility.getDuplexString(context, cddOption));
            options.add(option);
            // Sides are matched by the duplex type's constant name, as in the scan list.
            if (cloudTicket != null && cloudTicket.getPrint().getDuplex().getType().name().equals(cddOption.getType().name())) {
                linkSetting.setCurrentOption(option);
            }
            if (cddOption.getIsDefault()) {
                forDefaultOption = option;
            }
        }
        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                if (forDefaultOption != null) {
                    linkSetting.setCurrentOption(forDefaultOption);
                } else {
                    linkSetting.setCurrentOption(options.get(0));
                }
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case Color
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 09 for COLOR setting
        linkSetting = new SelectCaps();
        linkSetting.setId(23);
        linkSetting.setTitleName(context.getString(R.string.print_main_item_color));
        linkSetting.setDialogTitle(context.getString(R.string.array_dialog_mc_color));

        options = new ArrayList<>();
        forDefaultOption = null;
        for (CDD.Color.Option cddOption : cloudDesc.getColor().getOptionList()) {
            Option option = new Option(SettingUtility.getColorString(context, cddOption));
            options.add(option);
            // Color is matched by type name. If two description options share a type, both match
            // and the later one stays current.
            if (cloudTicket != null && cloudTicket.getPrint().getColor().getType().name().equals(cddOption.getType().name())) {
                linkSetting.setCurrentOption(option);
            }
            if (cddOption.getIsDefault()) {
                forDefaultOption = option;
            }
        }
        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                if (forDefaultOption != null) {
                    linkSetting.setCurrentOption(forDefaultOption);
                } else {
                    linkSetting.setCurrentOption(options.get(0));
                }
            }
            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case QUALITY setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 10 for quality
        linkSetting = new SelectCaps();
        linkSetting.setId(24);
        linkSetting.setTitleName(context.getString(R.string.print_main_item_quality));
        linkSetting.setDialogTitle(context.getString(R.string.print_dialog_quality));
        options = new ArrayList<>();

        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "PageOutputQuality");
        if(vendorCapability != null) {
            Option forDefaultOption1 = null;
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(SettingUtility.getQualityString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    // Quality reads the PageOutputQuality vendor item. Because two values share
                    // one label (see getQualityString), the current label alone can stand for
                    // either of them.
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "PageOutputQuality");
                    if(vendorTicketItem != null && vendorTicketItem.getValue().equals(cddOption.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                settingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case FIT_TO setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 11 for fit to page
        linkSetting = new SelectCaps();
        linkSetting.setId(34);
        linkSetting.setTitleName(context.getString(R.string.mc_xls_fit_to_page));
        linkSetting.setDialogTitle(context.getString(R.string.mc_xls_fit_to_page));
        options = new ArrayList<Option>();

        // Fit to page matches the ticket by type and has no default fallback: without a match, the
        // first option is current.
        for (CDD.FitToPage.Option cddOption : cloudDesc.getFitToPage().getOptionList()) {
            Option option = new Option(SettingUtility.getFitToPageString(context, cddOption));
            options.add(option);
            if (cloudTicket != null && cloudTicket.getPrint().getFitToPage().getType().equals(cddOption.getType())) {
                linkSetting.setCurrentOption(option);
            }
        }

        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                if(!options.isEmpty())
                    linkSetting.setCurrentOption(options.get(0));
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case Scaling setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 12 for xls scaling
        linkSetting = new SelectCaps();
        linkSetting.setId(35);
        linkSetting.setTitleName(context.getString(R.string.mc_xls_scaling));
        linkSetting.setDialogTitle(context.getString(R.string.mc_xls_scaling));
        options = new ArrayList<Option>();
        Option forDefaultOption1 = null;
        // forDefaultOption1 is declared once for the rest of the method and reset before each
        // later section. A default from one capability therefore cannot leak into the next.
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Xls_Fit_to_page");
        if(vendorCapability != null) {
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getXLSFitToPageString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Xls_Fit_to_page");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case XLS_ORIENTATION setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 13 for XLS Orientation
        linkSetting = new SelectCaps();
        linkSetting.setId(36);
        linkSetting.setTitleName(context.getString(R.string.mc_xls_orientation));
        linkSetting.setDialogTitle(context.getString(R.string.mc_xls_orientation));
        options = new ArrayList<Option>();
        forDefaultOption1 = null;
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Xls_Page_orientation");
        if(vendorCapability != null) {
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getXlsPaperOrientationString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Xls_Page_orientation");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case PAPER_ORIENTATION setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 14 for paper orientation
        linkSetting = new SelectCaps();
        linkSetting.setId(33);
        linkSetting.setTitleName(context.getString(R.string.mc_a4_ls));
        linkSetting.setDialogTitle(context.getString(R.string.mc_a4_ls));
        options = new ArrayList<Option>();

        // Paper orientation matches by type and, like fit to page, falls back straight to the
        // first option.
        for (CDD.PageOrientation.Option cddOption : cloudDesc.getPageOrientation().getOptionList()) {
            Option option = new Option(getPaperOrientationString(context, cddOption));
            options.add(option);
            if (cloudTicket != null && cloudTicket.getPrint().getPageOrientation().getType().equals(cddOption.getType())) {
                linkSetting.setCurrentOption(option);
            }
        }

        if (!options.isEmpty()) {
            if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                linkSetting.setCurrentOption(options.get(0));
            }

            linkSetting.setOptions(options);
            settingList.add(linkSetting);
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case INPUT_TRAY setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 15 for input tray
        linkSetting = new SelectCaps();
        linkSetting.setId(37);
        linkSetting.setTitleName(context.getString(R.string.mc_input_tray));
        linkSetting.setDialogTitle(context.getString(R.string.mc_input_tray));
        options = new ArrayList<Option>();
        forDefaultOption1 = null;
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Input_Tray_unit");
        if(vendorCapability != null) {
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getInputTrayString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Input_Tray_unit");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case PDF_CONVERT_MODE setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 16 for pdf convert mode
        ArrayList<Capabilities> fillSettingList = addPdfCapsList(context, cloudDesc, cloudTicket, settingList);

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case OUTPUT_BIN setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 17 for output bin
        linkSetting = new SelectCaps();
        linkSetting.setId(38);
        linkSetting.setTitleName(context.getString(R.string.mc_output_bin));
        linkSetting.setDialogTitle(context.getString(R.string.mc_output_bin));
        options = new ArrayList<Option>();
        forDefaultOption1 = null;
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Output_Bin_unit");
        if(vendorCapability != null) {
            for (CDD.SelectCapability.Option cddOption : Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getOutputBinString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Output_Bin_unit");
                    if(vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                fillSettingList.add(linkSetting);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case USE_STD_TRAY setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step 18 for use std tray when full
        TypedValueCaps useStdTrayWhenFullCaps = new TypedValueCaps();
        useStdTrayWhenFullCaps.setId(39);
        useStdTrayWhenFullCaps.setTitleName(context.getString(R.string.mc_use_std_tray));
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Use_StdTray_When_Full");
        // Use standard tray when full is added only when a ticket and the Use_StdTray_When_Full
        // capability both exist; its flag is read with Boolean.valueOf. initTrayUnits ties its
        // visibility to the output bin item, which is added just before it.
        if (cloudTicket != null) {
            CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "Use_StdTray_When_Full");
            if(vendorCapability != null) {
                if (vendorTicketItem != null) {
                    useStdTrayWhenFullCaps.setMUseStdTrayWhenFull(Boolean.valueOf(vendorTicketItem.getValue()));
                } else {
                    useStdTrayWhenFullCaps.setMUseStdTrayWhenFull(false);
                }

                fillSettingList.add(useStdTrayWhenFullCaps);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case CD_LABEL_COPY setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step for cd label copy, ticket item id CDLabelCopy
        TypedValueCaps cdLabelCopyCaps = new TypedValueCaps();
        cdLabelCopyCaps.setId(42);
        cdLabelCopyCaps.setTitleName(context.getString(R.string.scan_main_item_cd_label_copy));

        // CD label copy for print reads the CDLabelCopy item from the ticket's print section. The
        // scan list reads the same id from the scan section, and both use id 42.
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "CDLabelCopy");
        if (cloudTicket != null) {
            CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "CDLabelCopy");
            if(vendorCapability != null) {
                if (vendorTicketItem != null) {
                    cdLabelCopyCaps.setMUseStdTrayWhenFull(Boolean.valueOf(vendorTicketItem.getValue()));
                } else {
                    cdLabelCopyCaps.setMUseStdTrayWhenFull(false);
                }
                fillSettingList.add(cdLabelCopyCaps);
            }
        }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case CD_LABEL_QUALITY setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // step for cd label quality, ticket item id CDLabelPrintQuality
        linkSetting = new SelectCaps();
        linkSetting.setId(43);
        linkSetting.setTitleName(context.getString(R.string.cd_label_quality));
        linkSetting.setDialogTitle(context.getString(R.string.cd_label_quality));
        options = new ArrayList<Option>();

        forDefaultOption1 = null;
        vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "CDLabelPrintQuality");
        // CD label quality uses the same select pattern as the other vendor items. It is added
        // last, so it follows the tray and bin items.
        if(vendorCapability != null) {
            for(CDD.SelectCapability.Option cddOption: Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList()) {
                Option option = new Option(getCDLabelPrintQualityString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "CDLabelPrintQuality");
                    if (vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if(!options.isEmpty()) {
                if(cloudTicket == null || linkSetting.getCurrentOption() == null){
                    if(forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                fillSettingList.add(linkSetting);
            }
        }

        return fillSettingList;
    }

    /**
     * Builds a one-item list (id 28) for a virtual printer, offering 1, 2 and 4 pages per sheet.
     * The option equal to vpOption's current count is selected, or the first (1in1) when the count
     * is none of those. fromPrintCapabilitiesForVP maps a position back through the same 1, 2, 4
     * list, so both lists must stay in step.
     */
    public static ArrayList<Capabilities> toPrintCapabilitiesForVP(Context context, VirtualPrinter.VpOption vpOption) {
        ArrayList<Capabilities> settingList = new ArrayList<>();

        //step00. Nin1 setting
        SelectCaps linkSetting = new SelectCaps();
        linkSetting.setId(28);
        linkSetting.setTitleName("Nin1");
        linkSetting.setDialogTitle("Select Nin1");
        List<Option> options = new ArrayList<>();
        for (Integer cddOption : Arrays.asList(1, 2, 4)) {
            Option option = new Option(SettingUtility.getNin1String(context, cddOption.intValue()));
            options.add(option);
            if (vpOption.getNin1() == cddOption.intValue()) {
                linkSetting.setCurrentOption(option);
            }
        }
        if (linkSetting.getCurrentOption() == null && options.size() > 0) {
            linkSetting.setCurrentOption(options.get(0));
        }
        linkSetting.setOptions(options);
        settingList.add(linkSetting);
        return settingList;
    }

    /**
     * The print settings whose value in set differs from shown (the list the settings screen opened
     * with), put onto current; the settings the user left alone stay as they were.
     */
    public static CJT.CloudJobTicket applyChangedPrintCapabilities(CDD.PrinterDescriptionSection cloudDesc,
            List<Capabilities> shownList, List<Capabilities> setList, CJT.CloudJobTicket current) {
        // Both lists go through the same conversion. A setting the user left alone therefore
        // produces equal values in shown and set and is skipped, and only real differences reach
        // current.
        final CJT.PrintTicketSection shown = fromPrintCapabilities(cloudDesc, shownList).getPrint();
        final CJT.PrintTicketSection set = fromPrintCapabilities(cloudDesc, setList).getPrint();
        final CJT.PrintTicketSection.Builder print = current.getPrint().toBuilder();
        // Walks every field of the print section through the protobuf descriptor. Each singular
        // field is copied whole when set and shown differ, and repeated fields are left to the
        // loop below. For example, shown duplex NO_DUPLEX and set LONG_EDGE make current's duplex
        // LONG_EDGE while its media size stays as it was.
        for (Descriptors.FieldDescriptor field : CJT.PrintTicketSection.getDescriptor().getFields()) {
            if (!field.isRepeated() && !set.getField(field).equals(shown.getField(field))) {
                print.setField(field, set.getField(field));
            }
        }
        // A vendor item from set that appears identical, id and value, in shown is skipped.
        // Otherwise the last item in current with the same id is replaced, or the item is appended
        // if current has none. For example, shown PageMediaType=Plain and set PageMediaType=Inkjet
        // turn current's PageMediaType item into Inkjet and leave its other vendor items alone.
        for (CJT.VendorTicketItem item : set.getVendorTicketItemList()) {
            if (shown.getVendorTicketItemList().contains(item)) {
                continue;
            }
            int i = print.getVendorTicketItemCount() - 1;
            while (i >= 0 && !item.getId().equals(print.getVendorTicketItem(i).getId())) {
                i--;
            }
            if (i < 0) {
                print.addVendorTicketItem(item);
            } else {
                print.setVendorTicketItem(i, item);
            }
        }
        // Only the print section is replaced; every other part of current is kept as it is.
        return current.toBuilder().setPrint(print).build();
    }

    /**
     * Starts from an empty ticket and writes the print section item by item, switching on the id.
     * Select items map the current label to a position and read the description option at that
     * position, so the list must come from toPrintCapabilities with the same cloudDesc. Ids with
     * no branch, such as 34, are ignored, so fit to page reaches the ticket only through the
     * margin item. A list holding the same vendor id twice writes two vendor items.
     */
    public static CJT.CloudJobTicket fromPrintCapabilities(CDD.PrinterDescriptionSection cloudDesc, List<Capabilities> settingList) {
        CJT.CloudJobTicket.Builder cloudTicket = CJT.CloudJobTicket.getDefaultInstance().toBuilder();

        for (Capabilities menuSettingItem : settingList) {
            int index;
            List<Option> options;
            Option currentOption;
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case MEDIA_SIZE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            if (menuSettingItem.getId() == 10) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                // The first option whose label equals the current label gives index; with no equal
                // label, index ends at options.size(). A label shared by several options resolves
                // to the first of them.
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // An index outside the description's size list throws IndexOutOfBoundsException,
                // which is logged here, so media size stays unset while the other items are still
                // converted.
                try {
                    CDD.MediaSize.Option tmpCap = cloudDesc.getMediaSize().getOption(index);
                    cloudTicket.getPrintBuilder().getMediaSizeBuilder()
                            .setWidthMicrons(tmpCap.getWidthMicrons())
                            .setHeightMicrons(tmpCap.getHeightMicrons());
                } catch(IndexOutOfBoundsException e) {
                    Log.w("SettingUtility", "fromPrintCapabilities() ticket build failed with MediaSize!", e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case NUM OF COPIES
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 22) {
                // Copies are written exactly as the number item holds them, with no range check
                // here; the builder already limited the range to 1 to the max.
                NumberCaps item = (NumberCaps) menuSettingItem;
                cloudTicket.getPrintBuilder().getCopiesBuilder()
                        .setCopies(item.getCurrentValue());
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case DUPLEX
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if (menuSettingItem.getId() == 11) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // Sides follow the same position lookup; an index outside the description's duplex
                // list is logged and leaves duplex unset.
                try {
                    CDD.Duplex.Option tmpCap = cloudDesc.getDuplex().getOption(index);
                    cloudTicket.getPrintBuilder().getDuplexBuilder()
                            .setType(tmpCap.getType());
                } catch(IndexOutOfBoundsException e) {
                    Log.w("SettingUtility", "fromPrintCapabilities() ticket build failed with Duplex!", e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case COLOR
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if (menuSettingItem.getId() == 23 ) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Color is written by type only; no vendor id is set for print color.
                    CDD.Color.Option tmpCap = cloudDesc.getColor().getOption(index);
                    cloudTicket.getPrintBuilder().getColorBuilder()
                            .setType(tmpCap.getType());
                } catch(IndexOutOfBoundsException e) {
                    Log.w("SettingUtility", "fromPrintCapabilities() ticket build failed with Color!", e);
                }
            }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case QUALITY
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 24) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // Quality is stored as the PageOutputQuality vendor item. A null vendor capability
                // list is replaced by an empty one before the lookup.
                List<CDD.VendorCapability> vendorCapabilityList = cloudDesc.getVendorCapabilityList();
                if(vendorCapabilityList == null) {
                    Log.e("山田","山田殿＜＜飛ぶので仮対応、vendorCapabilityListないときにどうするか検討対応願います。そもそも通常NULLの可能性があるところで　checkNotNull　やって良い訳ないです。");
                    vendorCapabilityList = new ArrayList<>();
                }
                CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(vendorCapabilityList, Preconditions.checkNotNull("PageOutputQuality"))).getSelectCap().getOption(index);
                cloudTicket.getPrintBuilder()
                        .addVendorTicketItemBuilder()
                        .setId("PageOutputQuality")
                        .setValue(tmpCap.getValue());
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case Media_Type
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 26) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Media type is written as the PageMediaType vendor item. A
                    // NullPointerException raised in the lookup is logged and no media type item
                    // is written.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(Preconditions.checkNotNull(cloudDesc.getVendorCapabilityList()), Preconditions.checkNotNull("PageMediaType"))).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder()
                            .addVendorTicketItemBuilder()
                            .setId("PageMediaType")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.e("山田","山田殿＜＜飛ぶので仮対応(tryで仮ガード)、getVendorCapabilityの戻り値は Nullable なのに　checkNotNull　やって良い訳ないです。正しい対応したあと、try/catch除去願います。");
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "PageMediaType"), e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case ES_LAYOUT_TYPE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 29) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // Layout is written as the PageLayout vendor item with the value at the selected
                // position.
                CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "PageLayout")).getSelectCap().getOption(index);
                cloudTicket.getPrintBuilder()
                        .addVendorTicketItemBuilder()
                        .setId("PageLayout")
                        .setValue(tmpCap.getValue());
            }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case XLS_ORIENTATION
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 36) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Xls orientation, like most vendor branches below, catches a
                    // NullPointerException from the lookup, logs it and writes nothing for that
                    // item.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Xls_Page_orientation")).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder()
                            .addVendorTicketItemBuilder()
                            .setId("Xls_Page_orientation")
                            .setValue(tmpCap.getValue());
                }
                catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "Xls_Page_orientation"), e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case INPUT_TRAY_UINT
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 37) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                // Input tray and output bin first check for an empty option list, since
                // initTrayUnits empties the list when it hides these items. An emptied item writes
                // no vendor item.
                if(options.size() != 0) {
                    for (index = 0; index < options.size(); index++) {
                        if (!options.get(index).getName().equals(currentOption.getName()))
                            continue;

                        break;
                    }

                    try {
                        CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Input_Tray_unit")).getSelectCap().getOption(index);
                        cloudTicket.getPrintBuilder()
                                .addVendorTicketItemBuilder()
                                .setId("Input_Tray_unit")
                                .setValue(tmpCap.getValue());
                    } catch (NullPointerException e) {
                        Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "Input_Tray_unit"), e);
                    }
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case OUTPUT_BIN_UINT
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 38) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                if(options.size() != 0) {
                    for (index = 0; index < options.size(); index++) {
                        if (!options.get(index).getName().equals(currentOption.getName()))
                            continue;

                        break;
                    }

                    try {
                        // Output bin is written as the Output_Bin_unit vendor item, with the value
                        // taken from the description at the selected position.
                        CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Output_Bin_unit")).getSelectCap().getOption(index);
                        cloudTicket.getPrintBuilder()
                                .addVendorTicketItemBuilder()
                                .setId("Output_Bin_unit")
                                .setValue(tmpCap.getValue());
                    }
                    catch (NullPointerException e) {
                        Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "Output_Bin_unit"), e);
                    }
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case XLS_SCALING
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 35) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Xls scaling writes the Xls_Fit_to_page vendor item; it does not touch the
                    // standard fit-to-page field, which only the margin branch sets.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Xls_Fit_to_page")).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder()
                            .addVendorTicketItemBuilder()
                            .setId("Xls_Fit_to_page")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "Xls_Fit_to_page"), e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case ES_DENSITY
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 32) {
                // Density is written as a decimal string; for example, 7 becomes "7".
                SlideItemCaps item = (SlideItemCaps) menuSettingItem;
                cloudTicket.getPrintBuilder().addVendorTicketItemBuilder()
                        .setId("Density")
                        .setValue(Integer.toString(item.getCurrentValue()));
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case USE_STD_TRAY
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 39) {
                // Use-standard-tray is stored on TypedValueCaps through isMUseStdTrayWhenFull and
                // written as "true" or "false" from Boolean.toString.
                TypedValueCaps useStdTrayCaps = (TypedValueCaps) menuSettingItem;
                cloudTicket.getPrintBuilder().addVendorTicketItemBuilder()
                        .setId("Use_StdTray_When_Full")
                        .setValue(Boolean.toString(useStdTrayCaps.isMUseStdTrayWhenFull()));
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case CD_LABEL_COPY
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 42) {
                // CD label copy goes into the print section under CDLabelCopy, using the same flag
                // accessor as use-standard-tray.
                TypedValueCaps cdLabelCopyCaps = (TypedValueCaps) menuSettingItem;
                cloudTicket.getPrintBuilder().addVendorTicketItemBuilder()
                        .setId("CDLabelCopy")
                        .setValue(Boolean.toString(cdLabelCopyCaps.isMUseStdTrayWhenFull()));
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case CD_LABEL_QUALITY
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 43) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // CD label quality writes the CDLabelPrintQuality value at the selected
                    // position.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "CDLabelPrintQuality")).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder().addVendorTicketItemBuilder()
                            .setId("CDLabelPrintQuality")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "CDLabelPrintQuality"), e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case ROLL_PRINTER_CASE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 40) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Roll printer case writes the Roll_Printer_Case value at the selected
                    // position.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "Roll_Printer_Case")).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder().addVendorTicketItemBuilder()
                            .setId("Roll_Printer_Case")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "Roll_Printer_Case"), e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case ES_FEED_MODE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 30) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Feed mode writes the FeedMode value at the selected position.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "FeedMode")).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder().addVendorTicketItemBuilder()
                            .setId("FeedMode")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "FeedMode"), e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case PAPER_ORIENTATION
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if (menuSettingItem.getId() == 33) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                // If the description lists no orientations, PORTRAIT is written whatever the
                // selection; otherwise the option at the selected position supplies the type.
                if(!cloudDesc.getPageOrientation().getOptionList().isEmpty()) {
                    CDD.PageOrientation.Option tmpCap = cloudDesc.getPageOrientation().getOption(index);
                    cloudTicket.getPrintBuilder().getPageOrientationBuilder()
                            .setType(tmpCap.getType());
                } else {
                    cloudTicket.getPrintBuilder().getPageOrientationBuilder()
                            .setType(CDD.PageOrientation.Type.PORTRAIT);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case MARGIN
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if (menuSettingItem.getId() == 27) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Besides the four edges, margin also sets fit to page: all four edges 0 give
                    // FILL_PAGE and anything else gives FIT_TO_PAGE. For example, edges 0,0,0,0
                    // give FILL_PAGE, and 0,0,3000,0 give FIT_TO_PAGE. An index past the margin
                    // list is logged and writes neither field.
                    CDD.Margins.Option tmpCap = cloudDesc.getMargins().getOption(index);
                    cloudTicket.getPrintBuilder().getMarginsBuilder()
                            .setTopMicrons(tmpCap.getTopMicrons())
                            .setBottomMicrons(tmpCap.getBottomMicrons())
                            .setLeftMicrons(tmpCap.getLeftMicrons())
                            .setRightMicrons(tmpCap.getRightMicrons())
                    ;
                    if( (tmpCap.getTopMicrons() == 0) && (tmpCap.getBottomMicrons() == 0) && (tmpCap.getLeftMicrons() == 0) && (tmpCap.getRightMicrons() == 0) ) {
                        cloudTicket.getPrintBuilder().getFitToPageBuilder().setType(CDD.FitToPage.Type.FILL_PAGE);
                    } else {
                        cloudTicket.getPrintBuilder().getFitToPageBuilder().setType(CDD.FitToPage.Type.FIT_TO_PAGE);
                    }
                } catch(IndexOutOfBoundsException e) {
                    Log.w("SettingUtility", "fromPrintCapabilities() the ticked build failed with Margins !", e);
                }
            }
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case PDF_CONVERT_MODE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if(menuSettingItem.getId() == 41) {
                SelectCaps item = (SelectCaps) menuSettingItem;
                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                try {
                    // Pdf convert mode writes the pdf_convert_mode value at the selected position;
                    // refreshFaxTxAndPrintPdfConvertModeFunc later copies the same choice into the
                    // function tickets.
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "pdf_convert_mode")).getSelectCap().getOption(index);
                    cloudTicket.getPrintBuilder()
                            .addVendorTicketItemBuilder()
                            .setId("pdf_convert_mode")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "pdf_convert_mode"), e);
                }
            }
        }

        return Preconditions.checkNotNull(cloudTicket.build(), "fromPrintCapabilities build failed");
    }

    /**
     * Writes the pages-per-sheet count into the given vpOption and returns that same object; items
     * other than id 28 are ignored. The selected label's position indexes into 1, 2, 4; for
     * example, position 1 gives 2.
     */
    public static VirtualPrinter.VpOption fromPrintCapabilitiesForVP(List<Capabilities> settingList, VirtualPrinter.VpOption vpOption) {
        for (Capabilities menuSettingItem : settingList) {
            int index;
            List<Option> options;
            Option currentOption;

            if (menuSettingItem.getId() == 28) {
                SelectCaps item = (SelectCaps) menuSettingItem;

                options = item.getOptions();
                currentOption = item.getCurrentOption();
                for (index = 0; index < options.size(); index++) {
                    if (!options.get(index).getName().equals(currentOption.getName()))
                        continue;

                    break;
                }

                vpOption.setNin1(Arrays.asList(1, 2, 4).get(index));
            }
        }

        return Preconditions.checkNotNull(vpOption, "fromPrintCapabilitiesForVP build failed");
    }

    /**
     * Modify the toPrintCapabilities() return result in order to match the model specific supported feature
     * @param fullList the toPrintCapabilities() returned value which included all the functions
     * @param visibilityFilterInterface supplies the ids of the items to show
     */
    public static void setVisibility(List<Capabilities> fullList, VisibilityFilterInterface visibilityFilterInterface) {
        // Every item's flag is overwritten from the filter's id list, so visibility set earlier by
        // the builders does not survive. The copies item (22) is hidden when its max is 1, even if
        // the filter lists it, because a range of 1 to 1 leaves nothing to choose.
        List<Integer> visibilities = visibilityFilterInterface.getVisibleItemId();
        for (Capabilities capabilities : fullList) {
            boolean isVisible = visibilities.contains(capabilities.getId());
            capabilities.setIsVisible(isVisible);
            if(capabilities.getId() == 22) {
                NumberCaps copiesCaps = (NumberCaps) capabilities;
                if(copiesCaps.getMaxValue() == 1) {
                    capabilities.setIsVisible(false);
                }
            }
        }
    }

    /**
     * For a model that ModelUtility reports as a skip-tray-3 bin model, replaces the input tray
     * item's options with the trays from the device's skipTrayConstraint. The item is made visible
     * and the tray named by the ticket's Input_Tray_unit value is selected. Nothing changes if any
     * link from connector down to skipTrayConstraint is null, if the model check fails, or if the
     * tray list is empty.
     */
    public static void adjuctSettingsForSkipTray3BinModel(final List<Capabilities> settingList, IConnector connector, Context context, CJT.CloudJobTicket cloudTicket) {

        if (null == connector || null == connector.getDevice() || null == connector.getDevice().printer || null == connector.getDevice().printer.capabilities
                    || null == connector.getDevice().printer.capabilities.skipTrayConstraint) {
            return;
        }

        if (!ModelUtility.isSkipTray3BinModel(connector)) {
            return;
        }

        List<PaperFeedingTray> trayList = connector.getDevice().printer.capabilities.skipTrayConstraint.getFeedingTrays();
        if (trayList == null || trayList.size() == 0) {
            return;
        }

        // The current value comes from the ticket's first Input_Tray_unit item. No ticket, or a
        // ticket without vendor items, means "Auto". A ticket whose items lack Input_Tray_unit
        // leaves the value empty, which the next check also turns into "Auto".
        String currentSelectedValue = "";
        if (cloudTicket != null && cloudTicket.getPrint() != null && cloudTicket.getPrint().getVendorTicketItemList() != null && cloudTicket.getPrint().getVendorTicketItemList().size() != 0) {
            for (CJT.VendorTicketItem tempItem: cloudTicket.getPrint().getVendorTicketItemList()) {
                if ("Input_Tray_unit".equals(tempItem.getId())) {
                    currentSelectedValue = tempItem.getValue();
                    break;
                }
            }
        } else {
            currentSelectedValue = "Auto";
        }

        if (TextUtils.isEmpty(currentSelectedValue)) {
            currentSelectedValue = "Auto";
        }

        for (Capabilities tempItem : settingList) {

            // Only need do for input tray index in setting list
            if (! (37 == tempItem.getId())) {
                continue;
            }

            SelectCaps targetSet = (SelectCaps) tempItem;
            targetSet.setIsVisible(true);

            List<Option> newValue = new ArrayList<>();
            // Each SDK tray becomes its CDD value and then its label. Trays with no value, or with
            // no known label, are left out, so the new list can be shorter than the tray list. For
            // example, AutoTray and Tray2 give the labels for Auto and Tray2, and a ticket value
            // of "Tray2" selects the second.
            for (PaperFeedingTray tempTray: trayList) {
                String convertValue = getCDDInputTrayValue(tempTray);

                if (TextUtils.isEmpty(convertValue)) {
                    continue;
                }

                String trayName = getInputTrayString(context, convertValue);
                if (TextUtils.isEmpty(trayName) || "Unknown Input Tray".equals(trayName)) {
                    continue;
                }

                // An unknown current value is treated as the Auto label. If the selected label is
                // not among the new options, setCurrentOption is never called and the item keeps
                // its earlier current option.
                String currentName = getInputTrayString(context, currentSelectedValue);
                if (TextUtils.isEmpty(currentName) || "Unknown Input Tray".equals(currentName)) {
                    currentName = context.getString(R.string.mc_input_tray_auto);
                }
                Option tempSingleOption = new Option(trayName);
                newValue.add(tempSingleOption);
                if (currentName.equals(trayName)) {
                    targetSet.setCurrentOption(tempSingleOption);
                }

            }

            targetSet.setOptions(newValue);
            // Only the first input tray item in the list is changed.
            break;
        }

    }

    /**
     * Hides the print quality item (24) for models that ModelUtility reports as
     * BC4OrNewerLaserOneMode; only the first such item is touched, and other models are left
     * unchanged.
     */
    public static void adjustVisibilityForBC4OrNewer(List<Capabilities> settingList, IConnector connector) {
        if (! ModelUtility.isBC4OrNewerLaserOneMode(connector)) {
            return;
        }

        for (Capabilities cap : settingList) {
            if (! (24 == cap.getId())) {
                continue;
            }

            cap.setIsVisible(false);
            break;
        }
    }

    /**
     * Acts only for a GcpPrintConnector. It hides quality (24), media type (26) and color (23)
     * when the printer's capabilities list one value or none for that setting, since a single
     * value offers no choice. The connector's device is cast to GcpPrinter, and other items keep
     * their visibility.
     */
    public static void adjustVisibilityForGcp(List<Capabilities> settingList, IConnector connector) {
        if (!(connector instanceof GcpPrintConnector)) {
            return;
        }

        GcpPrinter printer = (GcpPrinter) connector.getDevice();
        GcpPrintCapabilities gcpPrintCapabilities = printer.capabilities;

        for (Capabilities cap : settingList) {
            int capId = cap.getId();
            if (24 == capId && (null == gcpPrintCapabilities.qualities || gcpPrintCapabilities.qualities.size() <= 1)) {
                cap.setIsVisible(false);
            } else if (26 == capId && (null == gcpPrintCapabilities.mediaTypes || gcpPrintCapabilities.mediaTypes.size() <= 1)) {
                cap.setIsVisible(false);
            } else if (23 == capId && (null == gcpPrintCapabilities.colorTypes || gcpPrintCapabilities.colorTypes.size() <= 1)) {
                cap.setIsVisible(false);
            }
        }
    }

    /**
     * For copy, input tray and output bin keep their visibility only if they offer the Tray2 and
     * Mailbox1 labels respectively; otherwise they are hidden. For any other action both are
     * hidden. A hidden tray or bin also gets an empty option list, so fromPrintCapabilities writes
     * nothing for it.
     */
    public static void initTrayUnits(List<Capabilities> settingList, Context context, boolean isCopyAction) {
        Capabilities outputBinItem = null;

        for (Capabilities item : settingList) {
            if (37 == item.getId()) {
                SelectCaps inputTraySet = (SelectCaps) item;
                List<Option> inputTrayOptions = inputTraySet.getOptions();

                Option tray2Option = new Option(context.getString(R.string.mc_input_tray_tray2));
                if (isCopyAction) {
                    // keep the input tray only when it offers Tray2
                    if (!containOptions(inputTrayOptions, tray2Option)) {
                        item.setIsVisible(false);
                        inputTraySet.setOptions(new ArrayList<Option>());
                    }
                } else {
                    item.setIsVisible(false);
                    inputTraySet.setOptions(new ArrayList<Option>());
                }
            } else if (38 == item.getId()) {
                SelectCaps outputBinSet = (SelectCaps) item;

                List<Option> outputBinOptions = outputBinSet.getOptions();

                Option mailBoxOption = new Option(context.getString(R.string.mc_output_bin_mailbox1));
                if (isCopyAction) {
                    // keep the output bin only when it offers Mailbox1
                    if (!containOptions(outputBinOptions, mailBoxOption)) {
                        item.setIsVisible(false);
                        outputBinSet.setOptions(new ArrayList<Option>());
                    }
                } else {
                    item.setIsVisible(false);
                    outputBinSet.setOptions(new ArrayList<Option>());
                }
                // Remembers the last output bin seen, which the use-standard-tray item that
                // follows reads.
                outputBinItem = item;
            } else if (39 == item.getId()) {
                // "use standard tray when full" follows the output bin visibility
                if (outputBinItem == null) {
                    item.setIsVisible(false);
                } else {
                    item.setIsVisible(outputBinItem.isVisible());
                }
            }
        }

    }

    /**
     * Compares labels only. Options with a null name are skipped, so a target with a null name
     * never matches.
     */
    private static boolean containOptions(List<Option> options, Option object) {
        for (Option item : options) {
            if (null == item.getName()) {
                continue;
            }
            if (item.getName().equals(object.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the fax-print list: paper size (10), fax quality by resolution (25), then pdf convert
     * mode through addPdfCapsList. The description must list at least one media size and one
     * resolution, because the first of each is read as the fallback selection.
     */
    public static ArrayList<Capabilities> toFaxPrintCapabilities(Context context, CDD.PrinterDescriptionSection cloudDesc, CJT.CloudJobTicket cloudTicket) {
        ArrayList<Capabilities> settingList = new ArrayList<>();
        //step00. print link
        SelectCaps linkSetting;

        //step 01 for media_size
        linkSetting = new SelectCaps();
        linkSetting.setId(10);
        linkSetting.setTitleName(context.getString(R.string.print_main_item_paper_size));
        linkSetting.setDialogTitle(context.getString(R.string.print_dialog_paper_size));

        List<Option> options = new ArrayList();
        for (CDD.MediaSize.Option cddOption : cloudDesc.getMediaSize().getOptionList()) {
            Option option = new Option(SettingUtility.getSizeString(context, cddOption));
            options.add(option);
            if (cloudTicket != null
                    && cloudTicket.getPrint().getMediaSize().getHeightMicrons() == cddOption.getHeightMicrons()
                    && cloudTicket.getPrint().getMediaSize().getWidthMicrons() == cddOption.getWidthMicrons()) {
                linkSetting.setCurrentOption(option);
            }
        }

        if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
            linkSetting.setCurrentOption(options.get(0));
        }

        linkSetting.setOptions(options);
        settingList.add(linkSetting);


        //step .2 for DPI
        linkSetting = new SelectCaps();
        linkSetting.setId(25);
        linkSetting.setTitleName(context.getString(R.string.print_main_item_quality));
        linkSetting.setDialogTitle(context.getString(R.string.print_dialog_quality));

        options = new ArrayList();

        // Resolutions are matched to the ticket by vendor id, the same key getFaxQualityString
        // labels them by. A ticket match wins, then the default, then the first option.
        List<CDD.Dpi.Option> cddPageOrientatios = cloudDesc.getDpi().getOptionList();
        Option forDefaultOption = null;
        for (CDD.Dpi.Option cddOption : cddPageOrientatios) {
            Option option = new Option(getFaxQualityString(context, cddOption));
            options.add(option);
            if (cloudTicket != null && cloudTicket.getPrint().getDpi().getVendorId().equals(cddOption.getVendorId())) {
                linkSetting.setCurrentOption(option);
            }
            if (cddOption.getIsDefault()) {
                forDefaultOption = option;
            }
        }

        if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
            if (forDefaultOption != null) {
                linkSetting.setCurrentOption(forDefaultOption);
            } else {
                linkSetting.setCurrentOption(options.get(0));
            }
        }

        linkSetting.setOptions(options);
        settingList.add(linkSetting);

        return addPdfCapsList(context, cloudDesc, cloudTicket, settingList);
    }

    /**
     * Appends a pdf convert mode item (41) to the given list when the description has a
     * pdf_convert_mode capability with options, and returns that same list object. The current
     * option is the one whose value equals the ticket's pdf_convert_mode vendor item, else the
     * default, else the first.
     */
    public static ArrayList<Capabilities> addPdfCapsList(Context context, CDD.PrinterDescriptionSection cloudDesc, CJT.CloudJobTicket cloudTicket, ArrayList<Capabilities> settingList) {
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case PDF_CONVERT_MODE setting
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// step 16 for pdf convert mode
        SelectCaps linkSetting = new SelectCaps();
        linkSetting.setId(41);
        linkSetting.setTitleName(context.getString(R.string.pdf_convert_mode_title));
        linkSetting.setDialogTitle(context.getString(R.string.pdf_convert_mode_title));
        List<Option> options = new ArrayList<>();
        CDD.VendorCapability vendorCapability = GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "pdf_convert_mode");
        if(vendorCapability != null) {
            List<CDD.SelectCapability.Option> optionList = Preconditions.checkNotNull(vendorCapability).getSelectCap().getOptionList();
            Option forDefaultOption1 = null;
            for (CDD.SelectCapability.Option cddOption : optionList) {
                Option option = new Option(getPdfConvertModeString(context, cddOption));
                options.add(option);
                if (cloudTicket != null) {
                    CJT.VendorTicketItem vendorTicketItem = GcpDescHelper.getVendorTicketItem(cloudTicket.getPrint().getVendorTicketItemList(), "pdf_convert_mode");
                    if (vendorTicketItem != null && cddOption.getValue().equals(vendorTicketItem.getValue())) {
                        linkSetting.setCurrentOption(option);
                    }
                }
                if (cddOption.getIsDefault()) {
                    forDefaultOption1 = option;
                }
            }
            if (!options.isEmpty()) {
                if (cloudTicket == null || linkSetting.getCurrentOption() == null) {
                    if (forDefaultOption1 != null) {
                        linkSetting.setCurrentOption(forDefaultOption1);
                    } else {
                        linkSetting.setCurrentOption(options.get(0));
                    }
                }
                linkSetting.setOptions(options);
                linkSetting.setIsVisible(true);
                settingList.add(linkSetting);
            }
        }
        return settingList;
    }

    /**
     * Reads a list from toFaxPrintCapabilities into a fresh ticket: size and resolution by
     * position in the description, and pdf convert mode as a vendor item. Other ids are ignored.
     */
    public static CJT.CloudJobTicket fromFaxPrintCapabilities(CDD.PrinterDescriptionSection cloudDesc, List<Capabilities> settingList) {
        CJT.CloudJobTicket.Builder cloudTicket = CJT.CloudJobTicket.getDefaultInstance().toBuilder();

        for (Capabilities menuSettingItem : settingList) {
            if (menuSettingItem.getId() == 10) {
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case MEDIA_SIZE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                int i;
                SelectCaps item = (SelectCaps) menuSettingItem;
                List<Option> options = item.getOptions();
                Option propulItem = item.getCurrentOption();
                for (i = 0; i < options.size(); i++) {
                    if (!options.get(i).getName().equals(propulItem.getName()))
                        continue;

                    break;
                }

                CDD.MediaSize.Option tmpCap = cloudDesc.getMediaSize().getOption(i);
                cloudTicket.getPrintBuilder().getMediaSizeBuilder()
                        .setWidthMicrons(tmpCap.getWidthMicrons())
                        .setHeightMicrons(tmpCap.getHeightMicrons());
            } else if (menuSettingItem.getId() == 25) {
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case DPI(QUALITY)
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                int i;

                SelectCaps item = (SelectCaps) menuSettingItem;
                List<Option> options = item.getOptions();
                Option propulItem = item.getCurrentOption();
                for (i = 0; i < options.size(); i++) {
                    if (!options.get(i).getName().equals(propulItem.getName()))
                        continue;

                    break;
                }

                // The resolution branch copies the horizontal dpi, the vertical dpi and the vendor
                // id of the chosen option, so the ticket keeps the "STD" or "FINE" key that
                // toFaxPrintCapabilities matches on.
                CDD.Dpi.Option tmpCap = cloudDesc.getDpi().getOption(i);
                cloudTicket.getPrintBuilder().getDpiBuilder()
                        .setHorizontalDpi(tmpCap.getHorizontalDpi())
                        .setVerticalDpi(tmpCap.getVerticalDpi())
                        .setVendorId(tmpCap.getVendorId());
            }
            else if (menuSettingItem.getId() == 41) {
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// case PDF_CONVERT_MODE
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                int i;

                SelectCaps item = (SelectCaps) menuSettingItem;
                List<Option> options = item.getOptions();
                Option propulItem = item.getCurrentOption();
                for (i = 0; i < options.size(); i++) {
                    if (!options.get(i).getName().equals(propulItem.getName()))
                        continue;

                    break;
                }

                try {
                    CDD.SelectCapability.Option tmpCap = Preconditions.checkNotNull(GcpDescHelper.getVendorCapability(cloudDesc.getVendorCapabilityList(), "pdf_convert_mode")).getSelectCap().getOption(i);
                    cloudTicket.getPrintBuilder()
                            .addVendorTicketItemBuilder()
                            .setId("pdf_convert_mode")
                            .setValue(tmpCap.getValue());
                } catch (NullPointerException e) {
                    Log.w("SettingUtility", String.format("fromPrintCapabilities() ticket build failed with %s !", "pdf_convert_mode"), e);
                }
            }
        }

        return Preconditions.checkNotNull(cloudTicket.build(), "fromFaxPrintCapabilities build failed");
    }

    /**
     * True only when the configured locale's country is exactly "US" or "CA"; the double negation
     * with the conditional operator reduces to that.
     */
    public static boolean isUSAorCANADA(Context context) {
        return !context.getResources().getConfiguration().locale.getCountry().equals("US") && !context.getResources().getConfiguration().locale.getCountry().equals("CA") ? false : true;
    }

    /**
     * Resets the six print tickets, one per TicketHelper.SourceType, of each PrintFunc in the
     * app's function list, using the default locale. EsDevice gets ES defaults. GcpDevice,
     * WifiDevice and USBDevice get ink defaults when their connector's printer model type is
     * PRINT_INKJET and laser defaults otherwise. NfcDevice gets laser defaults, and other device
     * types change nothing.
     */
    public static void setDefaultSetting(TheApp theApp, DeviceBase dev) {
        if (dev instanceof EsDevice) {
            IConnector connector = Preconditions.checkNotNull(((EsDevice) dev).getConnector());
            FuncList funcList = theApp.getFuncList();
            for (int i = 0; i < funcList.size(); i++) {
                FuncBase funcBase = funcList.get(i);
                if (funcBase instanceof PrintFunc) {
                    PrintFunc printFunc = (PrintFunc) funcBase;
                    printFunc.setCloudJobTicket(TicketHelper.createDefaultESPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                    printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultESPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                    printFunc.setWebCloudJobTicket(TicketHelper.createDefaultESPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                    printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultESPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                    printFunc.setMapCloudJobTicket(TicketHelper.createDefaultESPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                    printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultESPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                }
            }
        } else if (dev instanceof GcpDevice) {
            IConnector connector = Preconditions.checkNotNull(((GcpDevice) dev).getConnector());
            // A null printer or null model type counts as not inkjet and selects laser defaults.
            if (connector.getDevice().printer != null && connector.getDevice().printer.modelType != null
                    && connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)) {
                FuncList funcList = theApp.getFuncList();
                for (int i = 0; i < funcList.size(); i++) {
                    FuncBase funcBase = funcList.get(i);
                    if (funcBase instanceof PrintFunc) {
                        PrintFunc printFunc = (PrintFunc) funcBase;
                        printFunc.setCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                        printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                        printFunc.setWebCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                        printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                        printFunc.setMapCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                        printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                    }
                }
            } else {
                FuncList funcList = theApp.getFuncList();
                for (int i = 0; i < funcList.size(); i++) {
                    FuncBase funcBase = funcList.get(i);
                    if (funcBase instanceof PrintFunc) {
                        PrintFunc printFunc = (PrintFunc) funcBase;
                        printFunc.setCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                        printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                        printFunc.setWebCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                        printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                        printFunc.setMapCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                        printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                    }
                }
            }
        } else if (dev instanceof NfcDevice) {
            FuncList funcList = theApp.getFuncList();
            for (int i = 0; i < funcList.size(); i++) {
                FuncBase funcBase = funcList.get(i);
                if (funcBase instanceof PrintFunc) {
                    PrintFunc printFunc = (PrintFunc) funcBase;
                    printFunc.setCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                    printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                    printFunc.setWebCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                    printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                    printFunc.setMapCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                    printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                }
            }
        }

        else if(dev instanceof  WifiDevice) {
            IConnector connector = Preconditions.checkNotNull(((WifiDevice) dev).getConnector());
            if (connector.getDevice().printer != null && connector.getDevice().printer.modelType != null
                    && connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)) {
                FuncList funcList = theApp.getFuncList();
                for (int i = 0; i < funcList.size(); i++) {
                    FuncBase funcBase = funcList.get(i);
                    if (funcBase instanceof PrintFunc) {
                        PrintFunc printFunc = (PrintFunc) funcBase;
                        printFunc.setCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                        printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                        printFunc.setWebCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                        printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                        printFunc.setMapCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                        printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                    }
                }
            } else {
                FuncList funcList = theApp.getFuncList();
                for (int i = 0; i < funcList.size(); i++) {
                    FuncBase funcBase = funcList.get(i);
                    if (funcBase instanceof PrintFunc) {
                        PrintFunc printFunc = (PrintFunc) funcBase;
                        printFunc.setCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                        printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                        printFunc.setWebCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                        printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                        printFunc.setMapCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                        printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                    }
                }
            }
        }
        //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // case USBDevice
//--------------------------------------------------------------------------------------------------------------
        else if(dev instanceof USBDevice ) {
            IConnector connector = Preconditions.checkNotNull(((USBDevice)dev).getConnector());
            if (connector.getDevice().printer != null && connector.getDevice().printer.modelType != null
                    && connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)) {
                FuncList funcList = theApp.getFuncList();
                for (int i = 0; i < funcList.size(); i++) {
                    FuncBase funcBase = funcList.get(i);
                    if (funcBase instanceof PrintFunc) {
                        PrintFunc printFunc = (PrintFunc) funcBase;
                        printFunc.setCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                        printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                        printFunc.setWebCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                        printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                        printFunc.setMapCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                        printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                    }
                }
            } else {
                FuncList funcList = theApp.getFuncList();
                for (int i = 0; i < funcList.size(); i++) {
                    FuncBase funcBase = funcList.get(i);
                    if (funcBase instanceof PrintFunc) {
                        PrintFunc printFunc = (PrintFunc) funcBase;
                        printFunc.setCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Photo));
                        printFunc.setDocumentCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.PdfOffice));
                        printFunc.setWebCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Web));
                        printFunc.setEmailCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Txt));
                        printFunc.setMapCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Map));
                        printFunc.setPluginCloudJobTicket(TicketHelper.createDefaultLaserPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Plugin));
                    }
                }
            }
        }
    }

    /**
     * Reads the pdf convert mode chosen in item 41, turns its label back into "Cloud" or "Local",
     * and writes that value into the existing pdf_convert_mode vendor item of each PrintFunc's
     * document ticket and each FaxTxFunc's ticket. A ticket without that item is left unchanged,
     * since no item is added.
     */
    public static void refreshFaxTxAndPrintPdfConvertModeFunc(List<Capabilities> settings) {
        FuncList funcList = TheApp.getInstance().getFuncList();

        String inputFromAppMenuIntent = null;
        for (Capabilities setting : settings) {
            if (setting.getId() == 41) {
                SelectCaps selectCap = (SelectCaps) setting;
                // The current option's name is the shown label (getPdfConvertModeString); the mode
                // it stands for is what gets written into the ticket items below. A name that is no
                // mode's label skips the whole update.
                for (String mode : new String[]{"Cloud", "Local"}) {
                    if (getPdfConvertModeString(TheApp.getInstance(), CDD.SelectCapability.Option.newBuilder().setValue(mode).build())
                            .equals(selectCap.getCurrentOption().getName())) {
                        inputFromAppMenuIntent = mode;
                    }
                }
                // Only the first item with id 41 is read.
                break;
            }
        }

        if (null == inputFromAppMenuIntent) {
            return;
        }

        for (FuncBase func : funcList) {
            if (func instanceof PrintFunc) {
                PrintFunc printFunc = (PrintFunc) func;
                List<CJT.VendorTicketItem> vendorTicketItemList = printFunc.getDocumentCloudJobTicket().getPrint().getVendorTicketItemList();
                CJT.VendorTicketItem resultItem = null;
                // deleteIndex counts the items before the match, so it ends at the match's
                // position. The old item is removed and the updated copy inserted at that same
                // position, keeping the order of the other vendor items. For example, [Density,
                // pdf_convert_mode, PageLayout] gives index 1.
                int deleteIndex = 0;
                for (CJT.VendorTicketItem tempItem: vendorTicketItemList) {
                    if (tempItem.getId().equals("pdf_convert_mode")) {
                        resultItem = tempItem.toBuilder().setValue(inputFromAppMenuIntent).build();
                        break;
                    }
                    deleteIndex++;
                }

                if (resultItem != null) {
                    CJT.PrintTicketSection.Builder printMiddleSection = printFunc.getDocumentCloudJobTicket().getPrint().toBuilder().removeVendorTicketItem(deleteIndex);
                    CJT.PrintTicketSection printSectionResult =
                            Preconditions.checkNotNull(printMiddleSection.build()).toBuilder().addVendorTicketItem(deleteIndex, resultItem).build();

                    // Protobuf messages are immutable, so the new print section goes into a
                    // rebuilt ticket that is stored back on the function.
                    printFunc.setDocumentCloudJobTicket(Preconditions.checkNotNull(printFunc.getDocumentCloudJobTicket())
                            .toBuilder().setPrint(Preconditions.checkNotNull(printSectionResult)).build());
                }

            } else if (func instanceof FaxTxFunc) {
                FaxTxFunc faxTxFunc = (FaxTxFunc) func;
                List<CJT.VendorTicketItem> vendorTicketItemList = faxTxFunc.getCloudJobTicket().getPrint().getVendorTicketItemList();
                CJT.VendorTicketItem resultItem = null;
                int deleteIndex = 0;
                // The same position search as for PrintFunc, written with continue: every
                // non-matching item before the match adds one to deleteIndex.
                for (CJT.VendorTicketItem tempItem: vendorTicketItemList) {
                    if (! tempItem.getId().equals("pdf_convert_mode")) {
                        deleteIndex ++;
                        continue;
                    }

                    resultItem = tempItem.toBuilder().setValue(inputFromAppMenuIntent).build();
                    break;
                }

                if (resultItem != null) {
                    CJT.PrintTicketSection.Builder printMiddleSection = faxTxFunc.getCloudJobTicket().getPrint().toBuilder().removeVendorTicketItem(deleteIndex);
                    CJT.PrintTicketSection printSectionResult =
                            Preconditions.checkNotNull(printMiddleSection.build()).toBuilder().addVendorTicketItem(deleteIndex, resultItem).build();

                    faxTxFunc.setCloudJobTicket(Preconditions.checkNotNull(faxTxFunc.getCloudJobTicket())
                            .toBuilder().setPrint(printSectionResult).build());

                }
            }
        }
    }

    /**
     * Fixed English fallback shared by the size lookups; it is not read from resources, so it is
     * the same in every locale.
     */
    public static String getUNKNOWSIZE() {
        return "Unknown Size";
    }
}
