package com.obvovan.mfc.gcp.descriptor;

import android.annotation.SuppressLint;
import android.util.Pair;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrintSettingPageSize;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/*
 * Static lookup tables that map values from the cloud device description to Brother SDK color,
 * media size, duplex and micron-dimension values, together with the static initializers that fill them.
 */
public class GcpDescHelper {

    /**
     * Only get is overridden. A missing key yields the FullColor ordinal instead of null, but
     * getOrDefault, entrySet and the like still see only the two entries put below. Values are
     * ordinals, so they follow the declaration order of ColorProcessing.
     */
    private static final Map<CDD.Color.Type, Integer> CDD2BR_COLOR = new EnumMap<CDD.Color.Type, Integer>((CDD.Color.Type.class)) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : ColorProcessing.FullColor.ordinal();
        }
    };

    static {
        CDD2BR_COLOR.put(CDD.Color.Type.STANDARD_COLOR, ColorProcessing.FullColor.ordinal());
        CDD2BR_COLOR.put(CDD.Color.Type.STANDARD_MONOCHROME, ColorProcessing.BlackAndWhite.ordinal());

    }

    /**
     * Any name without an entry falls back to the A4 ordinal, so get never returns null for a
     * missing key.
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE = new EnumMap<CDD.MediaSize.Name, Integer>(CDD.MediaSize.Name.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : MediaSize.A4.ordinal();
        }
    };

    static {
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_4X6, MediaSize.Index4x6.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_3X5, MediaSize.PhotoL.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_5X7, MediaSize.Photo2L.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_LETTER, MediaSize.Letter.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A4, MediaSize.A4.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_LEGAL, MediaSize.Legal.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A3, MediaSize.A3.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_LEDGER, MediaSize.Ledger.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_B4, MediaSize.B4.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.JPN_HAGAKI, MediaSize.Hagaki.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_B5, MediaSize.B5.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.JIS_B4, MediaSize.JISB4.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.JIS_B5, MediaSize.JISB5.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A5, MediaSize.A5.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A6, MediaSize.A6.ordinal());
        // NA_5X7 was already put above with the same value. This put replaces it, and the map's
        // contents do not change.
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_5X7, MediaSize.Photo2L.ordinal());
        // For printing, CUSTOM maps to CDLabel, while CDD2BR_SCANMEDIASIZE maps it to
        // BusinessCard. The two tables give different results for the same name.
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.CUSTOM, MediaSize.CDLabel.ordinal());
    }

    /**
     * The scan table has no ISO_A5 or ISO_A6 entry. Those names give the A4 ordinal here, although
     * the print table maps them to A5 and A6.
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_SCANMEDIASIZE = new EnumMap<CDD.MediaSize.Name, Integer>(CDD.MediaSize.Name.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : MediaSize.A4.ordinal();
        }
    };

    static {
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_A3, MediaSize.A3.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_A4, MediaSize.A4.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_B4, MediaSize.B4.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_B5, MediaSize.B5.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.JIS_B4, MediaSize.JISB4.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.JIS_B5, MediaSize.JISB5.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.JPN_HAGAKI, MediaSize.Hagaki.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.CUSTOM, MediaSize.BusinessCard.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_4X6, MediaSize.Index4x6.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_3X5, MediaSize.PhotoL.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_LEDGER, MediaSize.Ledger.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_LEGAL, MediaSize.Legal.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_LETTER, MediaSize.Letter.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_5X7, MediaSize.Photo2L.ordinal());
    }

    /**
     * This stays a Map so that get can be overridden with a default. Keys are MediaSize ordinals,
     * and an unknown ordinal gives ISO_A4.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, CDD.MediaSize.Name> BR_SCANMEDIASIZE2CDDSIZE = new HashMap<Integer, CDD.MediaSize.Name>() {
        @Override
        public CDD.MediaSize.Name get(Object key) {
            return containsKey(key) ? super.get(key) : CDD.MediaSize.Name.ISO_A4;
        }
    };

    static {
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.A3.ordinal(), CDD.MediaSize.Name.ISO_A3);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.A4.ordinal(), CDD.MediaSize.Name.ISO_A4);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.B4.ordinal(), CDD.MediaSize.Name.ISO_B4);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.B5.ordinal(), CDD.MediaSize.Name.ISO_B5);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.JISB4.ordinal(), CDD.MediaSize.Name.JIS_B4);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.JISB5.ordinal(), CDD.MediaSize.Name.JIS_B5);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Hagaki.ordinal(), CDD.MediaSize.Name.JPN_HAGAKI);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.BusinessCard.ordinal(), CDD.MediaSize.Name.CUSTOM);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Index4x6.ordinal(), CDD.MediaSize.Name.NA_INDEX_4X6);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.PhotoL.ordinal(), CDD.MediaSize.Name.NA_INDEX_3X5);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Ledger.ordinal(), CDD.MediaSize.Name.NA_LEDGER);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Letter.ordinal(), CDD.MediaSize.Name.NA_LETTER);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Photo2L.ordinal(), CDD.MediaSize.Name.NA_5X7);

    }

    /**
     * Holds the same entries as CDD2BR_PRINTDUPLEX, but editing one table does not affect the
     * other. Types without an entry give the Simplex ordinal.
     */
    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_SCANDUPLEX = new EnumMap<CDD.Duplex.Type, Integer>(CDD.Duplex.Type.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : Duplex.Simplex.ordinal();
        }
    };

    static {
        CDD2BR_SCANDUPLEX.put(CDD.Duplex.Type.NO_DUPLEX, Duplex.Simplex.ordinal());
        CDD2BR_SCANDUPLEX.put(CDD.Duplex.Type.SHORT_EDGE, Duplex.FlipOnShortEdge.ordinal());
        CDD2BR_SCANDUPLEX.put(CDD.Duplex.Type.LONG_EDGE, Duplex.FlipOnLongEdge.ordinal());

    }

    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_PRINTDUPLEX = new EnumMap<CDD.Duplex.Type, Integer>(CDD.Duplex.Type.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : Duplex.Simplex.ordinal();
        }
    };

    static {
        CDD2BR_PRINTDUPLEX.put(CDD.Duplex.Type.NO_DUPLEX, Duplex.Simplex.ordinal());
        CDD2BR_PRINTDUPLEX.put(CDD.Duplex.Type.SHORT_EDGE, Duplex.FlipOnShortEdge.ordinal());
        CDD2BR_PRINTDUPLEX.put(CDD.Duplex.Type.LONG_EDGE, Duplex.FlipOnLongEdge.ordinal());
    }


    /**
     * Sizes are in micrometres as (first, second). ISO A4, 210 mm by 297 mm, is (210000, 297000).
     * NA_LETTER, 8.5 in by 11 in, is 8.5 x 25400 = 215900 by 11 x 25400 = 279400. Names without an
     * entry give the A4 pair.
     */
    private static final Map<CDD.MediaSize.Name, Pair<Integer, Integer>> CDDMEDIASIZE2MICRONS = new EnumMap<CDD.MediaSize.Name, Pair<Integer, Integer>>(CDD.MediaSize.Name.class) {
        @Override
        public Pair<Integer, Integer> get(Object key) {
            return containsKey(key) ? super.get(key) : Pair.create(210000, 297000);

        }
    };

    static {
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A3, Pair.create(297000, 420000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A4, Pair.create(210000, 297000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A5, Pair.create(148000, 210000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A6, Pair.create(105000, 148000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_B4, Pair.create(250000, 353000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_B5, Pair.create(176000, 250000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.JIS_B4, Pair.create(257000, 364000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.JIS_B5, Pair.create(182000, 257000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.JPN_HAGAKI, Pair.create(100000, 148000));
        // Unlike the other entries, the first value here is larger than the second.
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.CUSTOM, Pair.create(91000, 55000));
        // 4 in by 6 in works out as 4 x 25400 = 101600 and 6 x 25400 = 152400.
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_INDEX_4X6, Pair.create(101600, 152400));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_INDEX_3X5, Pair.create(89000, 127000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_LEDGER, Pair.create(279000, 432000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_LEGAL, Pair.create(215900, 355600));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_LETTER, Pair.create(215900, 279400));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_5X7, Pair.create(127000, 178000));
    }

    /**
     * Keyed by custom-size name. Matching uses String equals, so it is exact and case-sensitive.
     * An unknown or null name gives the A4 pair.
     */
    private static final Map<String, Pair<Integer, Integer>> CDDCUSTOMSIZE2MICRONS = new HashMap<String, Pair<Integer, Integer>>() {
        @Override
        public Pair<Integer, Integer> get(Object key) {
            return containsKey(key) ?super.get(key) : Pair.create(210000, 297000);
        }
    };

    static {
        CDDCUSTOMSIZE2MICRONS.put("BusinessCard", Pair.create(91000, 55000));
        // Auto has zero dimensions. There is no (0, 0) key in MICRONS2MEDIASIZE or
        // CDDMICRONS2BR_SCANMEDIASIZE, so passing this pair on yields ISO_A4 or the A4 ordinal.
        CDDCUSTOMSIZE2MICRONS.put("Auto", Pair.create(0,0));
        CDDCUSTOMSIZE2MICRONS.put("CDLabel", Pair.create(120000, 120000));
        CDDCUSTOMSIZE2MICRONS.put("CDJacket", Pair.create(240000, 120000));
    }

    private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name> MICRONS2MEDIASIZE = new HashMap<Pair<Integer, Integer>, CDD.MediaSize.Name>() {
        @Override
        public CDD.MediaSize.Name get(Object point) {
            if (point != null) {
                try {
                    // A key that is not a Pair, or whose elements are not Integers, throws
                    // ClassCastException here or in the comparison below. The catch swallows it,
                    // and the lookup then yields ISO_A4.
                    Pair<Integer, Integer> key = (Pair<Integer, Integer>) Preconditions.checkNotNull(point);
                    // Keys are compared element by element as int values, so any Pair holding the
                    // same two numbers matches. Order counts: (55000, 91000) does not match the
                    // (91000, 55000) entry. Each get scans all eighteen keys.
                    for (Pair<Integer, Integer> entry: keySet()) {
                        if (entry.first.intValue() == key.first.intValue() && entry.second.intValue() == key.second.intValue()) {
                            CDD.MediaSize.Name result = super.get(entry);
                            if (result != null) {
                                return result;
                            }
                            // A match with a null value ends the scan and falls through to ISO_A4.
                            // No other key is tried.
                            break;
                        }
                    }
                } catch (ClassCastException e) {
                    // nothing to do.
                }
            }
            return CDD.MediaSize.Name.ISO_A4;
        }
    };

    static {
        MICRONS2MEDIASIZE.put(Pair.create(297000, 420000), CDD.MediaSize.Name.ISO_A3);
        MICRONS2MEDIASIZE.put(Pair.create(210000, 297000), CDD.MediaSize.Name.ISO_A4);
        MICRONS2MEDIASIZE.put(Pair.create(148000, 210000), CDD.MediaSize.Name.ISO_A5);
        MICRONS2MEDIASIZE.put(Pair.create(105000, 148000), CDD.MediaSize.Name.ISO_A6);
        MICRONS2MEDIASIZE.put(Pair.create(250000, 353000), CDD.MediaSize.Name.ISO_B4);
        MICRONS2MEDIASIZE.put(Pair.create(176000, 250000), CDD.MediaSize.Name.ISO_B5);
        MICRONS2MEDIASIZE.put(Pair.create(182000, 257000), CDD.MediaSize.Name.JIS_B5);
        MICRONS2MEDIASIZE.put(Pair.create(257000, 364000), CDD.MediaSize.Name.JIS_B4);
        MICRONS2MEDIASIZE.put(Pair.create(100000, 148000), CDD.MediaSize.Name.JPN_HAGAKI);
        // Three size pairs map to CUSTOM. Going back through CDDMEDIASIZE2MICRONS, CUSTOM only
        // gives the business-card pair (91000, 55000), never the label or jacket size.
        MICRONS2MEDIASIZE.put(Pair.create(91000, 55000), CDD.MediaSize.Name.CUSTOM);
        MICRONS2MEDIASIZE.put(Pair.create(120000, 120000), CDD.MediaSize.Name.CUSTOM); // Label
        MICRONS2MEDIASIZE.put(Pair.create(240000, 120000), CDD.MediaSize.Name.CUSTOM); // Jacket
        MICRONS2MEDIASIZE.put(Pair.create(101600, 152400), CDD.MediaSize.Name.NA_INDEX_4X6);
        MICRONS2MEDIASIZE.put(Pair.create(89000, 127000),  CDD.MediaSize.Name.NA_INDEX_3X5);
        MICRONS2MEDIASIZE.put(Pair.create(279000, 432000), CDD.MediaSize.Name.NA_LEDGER);
        MICRONS2MEDIASIZE.put(Pair.create(215900, 355600), CDD.MediaSize.Name.NA_LEGAL);
        MICRONS2MEDIASIZE.put(Pair.create(215900, 279400), CDD.MediaSize.Name.NA_LETTER);
        MICRONS2MEDIASIZE.put(Pair.create(127000, 178000), CDD.MediaSize.Name.NA_5X7);
    }

    /**
     * Uses the same numeric scan as MICRONS2MEDIASIZE, but returns the first matching value
     * directly. Every value put here is non-null, and anything unmatched gives the A4 ordinal.
     */
    private static final Map<Pair<Integer, Integer>, Integer> CDDMICRONS2BR_SCANMEDIASIZE = new HashMap<Pair<Integer, Integer>, Integer>() {
        @Override
        public Integer get(Object point) {
            if (point != null) {
                try {
                    Pair<Integer, Integer> key = (Pair<Integer, Integer>)point;
                    for (Pair<Integer, Integer> entry: keySet()) {
                        if (entry.first.intValue() == key.first.intValue() && entry.second.intValue() == key.second.intValue()) {
                            return super.get(entry);
                        }
                    }
                } catch (ClassCastException e) {
                    // nothing to do.
                }
            }
            return MediaSize.A4.ordinal();
        }
    };

    static {
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(297000, 420000), MediaSize.A3.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(210000, 297000), MediaSize.A4.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(250000, 353000), MediaSize.B4.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(176000, 250000), MediaSize.B5.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(182000, 257000), MediaSize.JISB5.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(257000, 364000), MediaSize.JISB4.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(100000, 148000), MediaSize.Hagaki.ordinal());
        // The business-card pair maps to BusinessCardLandscape here. BR_SCANMEDIASIZE2CDDSIZE has
        // no entry for that ordinal.
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(91000, 55000), MediaSize.BusinessCardLandscape.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(101600, 152400), MediaSize.Index4x6.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(89000, 127000), MediaSize.PhotoL.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(279000, 432000), MediaSize.Ledger.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(215900, 355600), MediaSize.Legal.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(215900, 279400), MediaSize.Letter.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(127000, 178000), MediaSize.Photo2L.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(120000, 120000), MediaSize.CDLabel.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(240000, 120000), MediaSize.CDJacket.ordinal());
    }

    /**
     * Entries exist only for the nine sizes below. Every other ExcelPrintSettingPageSize gives the
     * A4 pair.
     */
    private static final Map<ExcelPrintSettingPageSize, Pair<Integer, Integer>> EXCELMEDIASIZE2MICRONS = new EnumMap<ExcelPrintSettingPageSize, Pair<Integer, Integer>>(ExcelPrintSettingPageSize.class) {
        @Override
        public Pair<Integer, Integer> get(Object key) {
            return containsKey(key) ? super.get(key) : Pair.create(210000, 297000);
        }
    };

    static {
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA3, Pair.create(297000, 420000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA4, Pair.create(210000, 297000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA5, Pair.create(148000, 210000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA6, Pair.create(105000, 148000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperB4, Pair.create(250000, 353000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperB5, Pair.create(176000, 250000));
        // Tabloid uses the same pair as NA_LEDGER, (279000, 432000).
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperTabloid, Pair.create(279000, 432000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperLegal, Pair.create(215900, 355600));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperLetter, Pair.create(215900, 279400));
    }

}
