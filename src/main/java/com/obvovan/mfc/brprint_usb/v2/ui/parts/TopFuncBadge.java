/*
 * Value types for the badge on a function button, holding either a drawable resource id or a text
 * string. The base class carries no data and serves as the "no badge" marker in
 * TopFuncButtonAdapter. The constants are shared drawable badge instances; with no equals
 * override, they compare by identity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

public class TopFuncBadge {

    /**
     * TopFuncButton shows this resource as an image in its warning view and hides the text badge.
     */
    public static class DrawableBadge extends TopFuncBadge {
        private final int resId;

        public int getResId() {
            return resId;
        }

        public DrawableBadge(int resId) {
            this.resId = resId;
        }
    }

    /**
     * TopFuncButton shows a non-empty string as badge text; an empty string hides the badge.
     */
    public static class StringBadge extends TopFuncBadge {
        private final String string;

        public String getString() {
            return string;
        }

        public StringBadge(String string) {
            this.string = string;
        }
    }

    public static final DrawableBadge ERROR = new DrawableBadge(2131165843);
    public static final DrawableBadge WARNING = new DrawableBadge(2131165861);
    public static final DrawableBadge OFFLINE = new DrawableBadge(2131165855);
    public static final DrawableBadge LOCKED_LARGE = new DrawableBadge(2131165851);
    public static final DrawableBadge LOCKED_NORMAL = new DrawableBadge(2131165850);
    public static final DrawableBadge LOCKED_SMALL = new DrawableBadge(2131165597);
    public static final DrawableBadge FIRMWARE_UPDATE = new DrawableBadge(2131165858);
}
