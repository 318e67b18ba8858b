package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cardinalsolutions.android.arch.autowire.AndroidAutowire;

/**
 * Base for fragments. onCreateView inflates the layout named by the subclass's @AndroidLayout,
 * binds its @AndroidView fields, then calls onCreateViewAfterAutowire.
 */
public abstract class FragmentBase extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layout = AndroidAutowire.getLayoutResourceByAnnotation(this, getActivity(), FragmentBase.class);
        // Without a layout annotation there is no view to wire.
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        final View view = inflater.inflate(layout, container, false);
        AndroidAutowire.autowireFragment(this, FragmentBase.class, view, getActivity());
        onCreateViewAfterAutowire(savedInstanceState);
        return view;
    }

    protected abstract void onCreateViewAfterAutowire(Bundle savedInstanceState);
}
