package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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

    /** The activity's fragment manager (ActivityBase's pausing one); null while detached. */
    public FragmentManager getSupportFragmentManager() {
        final FragmentActivity activity = getActivity();
        return activity == null ? null : activity.getSupportFragmentManager();
    }

    /** The application context of the activity; null while detached. */
    public Context getApplicationContext() {
        final FragmentActivity activity = getActivity();
        return activity == null ? null : activity.getApplicationContext();
    }
}
