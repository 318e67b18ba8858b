/*
 * Preference fragment that inflates its own layout, by resource id, in place of the default one
 * and sets all padding of the android.R.id.list view inside it to zero.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class OverridePreferenceFragment extends PreferenceFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned unattached and the fragment system adds
        // it to container.
        final View view = inflater.inflate(2131361882, container, false);

        if (view != null) {
            final ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setPadding(0, 0, 0, 0);
        }

        return view;
    }
}
