/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.presets;

import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintMediaType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Which media types and sizes each input tray of a skip-tray model takes. Skip-tray models are
 * the laser models whose name ends in a tray suffix T (one added tray) or TT (two added trays).
 */
public class SkipTrayConstraint implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern SKIP_TRAY_MODEL = Pattern.compile("-L\\d+[A-Z]*?T{1,2}$");

    /** The sizes each media type may have in one tray. */
    public static class MediaTypeSizeConstraint implements Serializable {
        private static final long serialVersionUID = 1L;
        private final List<MediaSize> mediaSizes;

        MediaTypeSizeConstraint(List<MediaSize> mediaSizes) {
            this.mediaSizes = mediaSizes;
        }

        public List<MediaSize> getMediaSizes() {
            return mediaSizes;
        }
    }

    /** The media types one tray takes, each with its sizes. */
    public static class FeedingTrayMediaTypeSizeConstraint implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<PrintMediaType, MediaTypeSizeConstraint> byType = new LinkedHashMap<>();

        public List<PrintMediaType> getMediaTypes() {
            return new ArrayList<>(byType.keySet());
        }

        /** Null when the tray does not take this media type. */
        public MediaTypeSizeConstraint getMediaTypeSizeConstraint(PrintMediaType type) {
            return byType.get(type);
        }
    }

    private final Map<PaperFeedingTray, FeedingTrayMediaTypeSizeConstraint> byTray = new LinkedHashMap<>();

    public static boolean isSkipTray3BinModel(String modelName) {
        return modelName != null && SKIP_TRAY_MODEL.matcher(modelName.trim().toUpperCase(Locale.ROOT)).find();
    }

    /**
     * The constraint of a model in a region; null for a model that is not a skip-tray model. The
     * cassettes take plain paper in the region's sheet sizes; the multipurpose tray takes plain
     * and inkjet paper and, for plain paper, the small sizes too.
     */
    public static SkipTrayConstraint createSkipTrayConstraint(String modelName, CountrySpec countrySpec) {
        if (!isSkipTray3BinModel(modelName)) {
            return null;
        }
        String name = modelName.trim().toUpperCase(Locale.ROOT);
        int addedTrays = name.endsWith("TT") ? 2 : 1;
        List<MediaSize> sheets = (countrySpec == CountrySpec.Others)
                ? Arrays.asList(MediaSize.A4, MediaSize.Letter, MediaSize.Legal, MediaSize.Executive, MediaSize.A5)
                : Arrays.asList(MediaSize.A4, MediaSize.B5, MediaSize.JISB5, MediaSize.A5, MediaSize.Letter);
        List<MediaSize> mpSizes = new ArrayList<>(sheets);
        mpSizes.addAll(Arrays.asList(MediaSize.A6, MediaSize.Index4x6));
        if (countrySpec == CountrySpec.Japan) {
            mpSizes.add(MediaSize.Hagaki);
        }

        SkipTrayConstraint constraint = new SkipTrayConstraint();
        constraint.put(PaperFeedingTray.AutoTray, PrintMediaType.Plain, sheets);
        constraint.put(PaperFeedingTray.Tray1, PrintMediaType.Plain, sheets);
        constraint.put(PaperFeedingTray.Tray2, PrintMediaType.Plain, sheets);
        if (addedTrays == 2) {
            constraint.put(PaperFeedingTray.Tray3, PrintMediaType.Plain, sheets);
        }
        constraint.put(PaperFeedingTray.MPTray, PrintMediaType.Plain, mpSizes);
        constraint.put(PaperFeedingTray.MPTray, PrintMediaType.InkjetPaper, sheets);
        return constraint;
    }

    private void put(PaperFeedingTray tray, PrintMediaType type, List<MediaSize> sizes) {
        FeedingTrayMediaTypeSizeConstraint c = byTray.get(tray);
        if (c == null) {
            c = new FeedingTrayMediaTypeSizeConstraint();
            byTray.put(tray, c);
        }
        c.byType.put(type, new MediaTypeSizeConstraint(new ArrayList<>(sizes)));
    }

    /** The trays the model has, in order. */
    public List<PaperFeedingTray> getFeedingTrays() {
        return new ArrayList<>(byTray.keySet());
    }

    /** Null for a tray the model does not have. */
    public FeedingTrayMediaTypeSizeConstraint getFeedingTrayMediaTypeSizeConstraint(PaperFeedingTray tray) {
        return byTray.get(tray);
    }
}
