/*
 * Serializable holder for one option name; the no-argument constructor leaves the name null and
 * the class has no setter.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import java.io.Serializable;

public class Option implements Serializable {

    private static final long serialVersionUID = 6798233334991600420L;
    String mName;

    public Option() {
    }

    public Option(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

}
