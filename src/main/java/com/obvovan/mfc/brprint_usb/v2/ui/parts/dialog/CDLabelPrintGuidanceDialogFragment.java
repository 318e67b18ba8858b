package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvovan.mfc.brprint_usb.R;

/**
 * Shown after a CD label has been printed: how to take the disc out. A guidance dialog with the
 * CD placement picture and a close button.
 */
public class CDLabelPrintGuidanceDialogFragment extends GuidanceCommonDialogFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setTextHeader(getString(R.string.cdlabel_print_guidance_title));
        setTextContext(getString(R.string.cdlabel_print_guidance_message));
        setContentImage(R.drawable.cdlabel_place);
        setPositiveButton(getString(R.string.global_close_button));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
