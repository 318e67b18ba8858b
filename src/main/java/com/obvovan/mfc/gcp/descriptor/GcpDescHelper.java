package com.obvovan.mfc.gcp.descriptor;

import android.annotation.SuppressLint;
import android.util.Pair;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrintSettingPageSize;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import java.util.EnumMap;
import java.util.Map;

/*
 * Constants, the cloud device description holder and the lookup tables that map cloud print
 * description values (colour, media size, duplex) to Brother device values and paper
 * dimensions in microns.
 */
public class GcpDescHelper {

    private static final String TAG = GcpDescHelper.class.getSimpleName() + "";

    /**
     * One static description shared by every caller.
     */
    private static CDD.CloudDeviceDescription cddFullSpec;

    private static final String LOCALE_ZH_CN = "zh_cn";
    private static final String LOCALE_ZH_TW = "zh_tw";

    private static final int SDK_VERSION_NOUGAT = 24;

    public static final double PAPER_MARGIN_TRUE_LASER = 0.3;
    public static final double PAPER_MARGIN_TRUE_INK = 0.2;
    /**
     * Each false margin is the matching true margin negated minus 0.03622, e.g. -0.3 - 0.03622 =
     * -0.33622.
     */
    public static final double PAPER_MARGIN_FALSE_LASER = -0.33622;
    public static final double PAPER_MARGIN_FALSE_INK = -0.23622;

    // Colour types without a mapping fall back to full colour.
    private static final Map<CDD.Color.Type, Integer> CDD2BR_COLOR = new EnumMap<CDD.Color.Type, Integer>(CDD.Color.Type.class) {
        // Only get applies the fallback, so any absent key, null included, reads as FullColor
        // rather than null.
        @Override
        public Integer get(Object key) {

            if (super.containsKey(key)) {
                return super.get(key);
            }

            // Stores an ordinal, so reordering the ColorProcessing constants changes the value
            // returned.
            return ColorProcessing.FullColor.ordinal();
        }
    };

    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE;
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_SCANMEDIASIZE;
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, CDD.MediaSize.Name> BR_SCANMEDIASIZE2CDDSIZE;

    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_SCANDUPLEX;
    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_PRINTDUPLEX;

    private static final Map<CDD.MediaSize.Name, Pair<Integer, Integer>> CDDMEDIASIZE2MICRONS;
    private static final Map<String, Pair<Integer, Integer>> CDDCUSTOMSIZE2MICRONS;

    /**
     * Pair keys compare both elements by equality, so a lookup finds an entry only when both
     * micron values match exactly.
     */
    private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name> MICRONS2MEDIASIZE;
    private static final Map<Pair<Integer, Integer>, Integer> CDDMICRONS2BR_SCANMEDIASIZE;

    private static final Map<ExcelPrintSettingPageSize, Pair<Integer, Integer>> EXCELMEDIASIZE2MICRONS;

}
