package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

/**
 * FragmentManager wrapper that forwards each listed call to the wrapped manager. It also carries
 * the PauseHandler that DialogFragmentBase finds through an instanceof check. Only the overridden
 * methods are forwarded.
 */
public class DialogFragmentManager extends FragmentManager {

    private final FragmentManager fragmentManager;
    private final PauseHandler pauseHandler;

    public DialogFragmentManager(final FragmentManager fragmentManager, final PauseHandler pauseHandler) {
        this.fragmentManager = fragmentManager;
        this.pauseHandler = pauseHandler;
    }

    @Override
    public boolean executePendingTransactions() {
        return fragmentManager.executePendingTransactions();
    }

    @Override
    public Fragment findFragmentById(final int id) {
        return fragmentManager.findFragmentById(id);
    }

    @Override
    public Fragment findFragmentByTag(final String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public void popBackStack(final int id, final int flags) {
        fragmentManager.popBackStack(id, flags);
    }

    @Override
    public boolean popBackStackImmediate() {
        return fragmentManager.popBackStackImmediate();
    }

    @Override
    public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        fragmentManager.dump(prefix, fd, writer, args);
    }

    @Override
    public boolean isStateSaved() {
        return fragmentManager.isStateSaved();
    }

    @Override
    public List<Fragment> getFragments() {
        return fragmentManager.getFragments();
    }

    @Override
    public FragmentTransaction beginTransaction() {
        return fragmentManager.beginTransaction();
    }

    public PauseHandler getPauseHandler() {
        return pauseHandler;
    }

}
