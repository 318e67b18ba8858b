/*
 * Stores a paper size in micrometres, defaulting to 210 by 297 mm, and converts each side to
 * pixels at a given resolution.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SizeMicrons implements Serializable {
    private int widthMicrons = 210_000;
    private int heightMicrons = 297_000;

    public int getWidthPixcels(float dpi) {
        return getPixels(this.widthMicrons, dpi);
    }

    public int getHeightPixcels(float dpi) {
        return getPixels(this.heightMicrons, dpi);
    }

    /**
     * Converts micrometres to millimetres, then to inches, then to dots, and rounds the result:
     * 210,000 at 150 dpi gives 1240.
     */
    static int getPixels(float microns, float dpi) {
        return Math.round(microns / 1000 / 25.4f * dpi);
    }
}
