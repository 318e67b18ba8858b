/*
 * Stores page margins in micrometres and converts each edge to pixels at a given resolution
 * through SizeMicrons.getPixels.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class RectMicrons implements Serializable {
    public int bottomMicrons = 0;
    public int leftMicrons = 0;
    public int rightMicrons = 0;
    public int topMicrons = 0;

    /**
     * Arguments run left, top, right, bottom, which differs from the field order; TextJobTicket
     * passes them in this order.
     */
    public RectMicrons(int leftMicrons, int topMicrons, int rightMicrons, int bottomMicrons) {
        this.bottomMicrons = bottomMicrons;
        this.leftMicrons = leftMicrons;
        this.rightMicrons = rightMicrons;
        this.topMicrons = topMicrons;
    }

    /**
     * The result is rounded to the nearest pixel, so a 10,000 micron edge at 300 dpi gives 118
     * pixels.
     */
    public int getBottomPixels(float dpi) {
        return SizeMicrons.getPixels(this.bottomMicrons, dpi);
    }

    public int getLeftPixcels(float dpi) {
        return SizeMicrons.getPixels(this.leftMicrons, dpi);
    }

    public int getRightPixcels(float dpi) {
        return SizeMicrons.getPixels(this.rightMicrons, dpi);
    }

    public int getTopPixcels(float dpi) {
        return SizeMicrons.getPixels(this.topMicrons, dpi);
    }
}
