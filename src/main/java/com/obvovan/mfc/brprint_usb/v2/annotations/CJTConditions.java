/*
 * Validates cloud job ticket items before use: a media size item must be non-null with positive
 * height and width in microns, and a DPI item must be non-null with positive horizontal and
 * vertical DPI.
 */
package com.obvovan.mfc.brprint_usb.v2.annotations;

import com.obvovan.mfc.gcp.descriptor.CJT;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class CJTConditions {
    public static void checkArgument(CJT.MediaSizeTicketItemOrBuilder msto, String errMsg) {
        Preconditions.checkNotNull(msto, errMsg);
        Preconditions.checkArgument(msto.getHeightMicrons() > 0, errMsg);
        Preconditions.checkArgument(msto.getWidthMicrons() > 0, errMsg);
    }

    public static void checkArgument(CJT.DpiTicketItemOrBuilder dto, String errMsg) {
        Preconditions.checkNotNull(dto, errMsg);
        Preconditions.checkArgument(dto.getHorizontalDpi() > 0, errMsg);
        Preconditions.checkArgument(dto.getVerticalDpi() > 0, errMsg);
    }
}
