/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device;

import java.io.Serializable;

/** A resolution in dots per inch, horizontal by vertical. Equal when both values are equal. */
public class Resolution implements Serializable {
    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Resolution)) {
            return false;
        }
        Resolution r = (Resolution) o;
        return r.width == width && r.height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
