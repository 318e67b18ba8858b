/*
 * Lets dialog code reach a PauseHandler while holding an ordinary FragmentManager reference. Every
 * override calls the same method on the wrapped manager with the same arguments and returns its
 * result. Because beginTransaction forwards too, anything shown through this wrapper is added on
 * the wrapped manager. getPauseHandler hands out the handler passed to the constructor.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

/**
 * FragmentManager wrapper that forwards each listed call to the wrapped manager. It also carries
 * the PauseHandler that DialogFragmentBase finds through an instanceof check.
 */
public class DialogFragmentManager extends FragmentManager {

    /**
     * The manager that does all the real work; this object keeps no fragment state of its own.
     */
    private final FragmentManager fragmentManager;
    /**
     * Shared by every DialogFragmentBase shown through this wrapper, so one pause or resume
     * affects all their queued show and dismiss calls.
     */
    private final PauseHandler pauseHandler;

    /**
     * Neither argument is checked; a null manager fails with a NullPointerException on the first
     * forwarded call.
     */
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

    /**
     * Reports the wrapped manager's state, so state-loss checks made against the wrapper get the
     * same answer.
     */
    @Override
    public boolean isStateSaved() {
        return fragmentManager.isStateSaved();
    }

    @Override
    public List<Fragment> getFragments() {
        // Returns whatever list the wrapped manager returns; no copy is made here.
        return fragmentManager.getFragments();
    }

    @Override
    public FragmentTransaction beginTransaction() {
        // DialogFragment.show begins its transaction here, so the dialog is added to and committed
        // on the wrapped manager.
        return fragmentManager.beginTransaction();
    }

    @Override
    public void popBackStack() {
        fragmentManager.popBackStack();
    }

    @Override
    public void popBackStack(final String name, final int flags) {
        fragmentManager.popBackStack(name, flags);
    }

    @Override
    public boolean popBackStackImmediate(final String name, final int flags) {
        return fragmentManager.popBackStackImmediate(name, flags);
    }

    @Override
    public boolean popBackStackImmediate(final int id, final int flags) {
        return fragmentManager.popBackStackImmediate(id, flags);
    }

    @Override
    public int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }

    @Override
    public BackStackEntry getBackStackEntryAt(final int index) {
        return fragmentManager.getBackStackEntryAt(index);
    }

    @Override
    public void addOnBackStackChangedListener(final OnBackStackChangedListener listener) {
        fragmentManager.addOnBackStackChangedListener(listener);
    }

    @Override
    public void removeOnBackStackChangedListener(final OnBackStackChangedListener listener) {
        fragmentManager.removeOnBackStackChangedListener(listener);
    }

    @Override
    public void putFragment(final Bundle bundle, final String key, final Fragment fragment) {
        fragmentManager.putFragment(bundle, key, fragment);
    }

    @Override
    public Fragment getFragment(final Bundle bundle, final String key) {
        return fragmentManager.getFragment(bundle, key);
    }

    @Override
    public Fragment.SavedState saveFragmentInstanceState(final Fragment fragment) {
        return fragmentManager.saveFragmentInstanceState(fragment);
    }

    @Override
    public boolean isDestroyed() {
        return fragmentManager.isDestroyed();
    }

    @Override
    public void registerFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks cb, final boolean recursive) {
        fragmentManager.registerFragmentLifecycleCallbacks(cb, recursive);
    }

    @Override
    public void unregisterFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks cb) {
        fragmentManager.unregisterFragmentLifecycleCallbacks(cb);
    }

    @Override
    public Fragment getPrimaryNavigationFragment() {
        return fragmentManager.getPrimaryNavigationFragment();
    }

    /**
     * DialogFragmentBase reads this in show and dismiss to queue its runnable; it is the same
     * instance on every call.
     */
    public PauseHandler getPauseHandler() {
        return pauseHandler;
    }

}
