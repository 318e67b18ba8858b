/*
 * Base for one pager page: subclasses build its view, and being Serializable lets lists of pages
 * go into saved state.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public abstract class PagerInfoBase implements Serializable {
    abstract View createView(final LayoutInflater inflater, final ViewGroup container, final int position);
}
