/*
 * Holds the horizontal and vertical resolution and derives scale factors relative to 150 dpi: 300
 * by 150 dpi gives width 2.0, height 1.0 and text size 1.5.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Dpi implements Serializable {
    private float widthDpi = 150;
    private float heightDpi = 150;

    public float getWidthMagnification() {
        return this.widthDpi / 150;
    }

    public float getHeightMagnification() {
        return this.heightDpi / 150;
    }

    public float getTextSizeMagnification() {
        return ( this.widthDpi + this.heightDpi ) / 2f / 150;
    }
}
