/*
 * Shows a progress dialog fragment while a background task runs, and removes it when the task
 * ends. onPreExecute shows the supplied dialog under dialogTag through fragmentManager, which must
 * be set by then. Published progress values reach doOnProgressUpdate: the first value that finds
 * an attached dialog switches it to horizontal style with progressMax, and later values only set
 * the progress. A subclass can make that switch earlier with showHorizontalProgressDialog, which
 * polls until the dialog is attached. Both paths share the changeDialog flag, so the style change
 * happens at most once per task.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;

import java.util.List;

public abstract class ProgressDialogTaskBase<Params, Result>
        extends AsyncTaskWithTPE<Params, Integer, Result> {
    private static final String TAG = "" + ProgressDialogTaskBase.class.getSimpleName();


    /**
     * The default tag is built from the runtime subclass name, so each task class looks up its own
     * dialog unless setDialogTag overrides it.
     */
    private String dialogTag = "dialog." + getClass().getName();
    protected ProgressDialogFragment dialogFragment = null;
    protected FragmentManager fragmentManager = null;
    /**
     * Used as the maximum when the dialog switches to horizontal style; set it before that switch
     * happens, because later changes are not passed on.
     */
    private int progressMax = 0;
    /**
     * Never reset, so once the style switch is done, later updates only call setProgress.
     */
    private boolean changeDialog = false;
    /**
     * Milliseconds already spent waiting in showHorizontalProgressDialog; it is not reset between
     * calls, so repeated calls share one total wait budget.
     */
    private int mCount = 0;

    public ProgressDialogTaskBase() {
    }

    public ProgressDialogTaskBase(ProgressDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    public ProgressDialogTaskBase(ProgressDialogFragment dialogFragment, FragmentManager fragmentManager) {
        this.dialogFragment = dialogFragment;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Null is rejected because the tag is used both to show the dialog and to find it again; call
     * this before execution so both use the same tag.
     */
    public ProgressDialogTaskBase<Params, Result> setDialogTag(String dialogTag) {
        if (dialogTag == null) {
            throw new NullPointerException("dialogTag");
        }
        this.dialogTag = dialogTag;
        return this;
    }

    public String getDialogTag() {
        return dialogTag;
    }

    public ProgressDialogFragment getDialogFragment() {
        return dialogFragment;
    }

    public ProgressDialogTaskBase<Params, Result> setDialogFragment(ProgressDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
        return this;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /**
     * Must be set before execution whenever a dialog fragment is set, or onPreExecute fails its
     * null check.
     */
    public ProgressDialogTaskBase<Params, Result> setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public int getProgressMax() {
        return progressMax;
    }

    public ProgressDialogTaskBase<Params, Result> setProgressMax(int progressMax) {
        this.progressMax = progressMax;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialogFragment != null) {
            // The manager is checked with a message naming setFragmentManager, so a missing
            // manager fails here instead of inside show.
            dialogFragment.show(
                    Preconditions.checkNotNull(fragmentManager,
                            "fragmentManager=null. " + ProgressDialogTaskBase.class.getSimpleName() + "#setFragmentManager() please."),
                    dialogTag);
        }
    }

    /**
     * Blocks the calling thread in 100 ms sleeps until the dialog is attached, because a dialog
     * shown in onPreExecute may not be findable yet. If it is found, the dialog switches to
     * horizontal style starting at 0. If the wait gives up, changeDialog stays false and the first
     * progress update does the switch instead.
     */
    protected void showHorizontalProgressDialog() {
        if (!changeDialog) {
            ProgressDialogFragment dialogFragment = getProgressDialogFragmentByTag();
            // poll until the dialog fragment is attached, giving up after about 10 seconds in total
            while (dialogFragment == null) {
                // The check runs before each sleep and mCount grows by 100 after it, so from 0 the
                // loop sleeps 101 times (10100 ms) before breaking.
                if (mCount > 10000) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after the loop stops.
                    Thread.currentThread().interrupt();
                    break;
                }
                dialogFragment = getProgressDialogFragmentByTag();
                mCount += 100;
            }
            if (dialogFragment != null) {
                if (fragmentManager != null) {
                    dialogFragment.changeHorizontalStyle(fragmentManager, 0, getProgressMax());
                } else {
                    Log.w(TAG, ProgressDialogTaskBase.class.getSimpleName() + "#" + "doOnProgressUpdate fragmentManager=null");
                }
                // Set even when the manager is null and no style change happened, so later updates
                // go straight to setProgress.
                changeDialog = true;
            }
        }
    }

    /**
     * Looks the dialog up by dialogTag first, then falls back to the first ProgressDialogFragment
     * in the manager's fragment list. Returns null when there is no manager or no such fragment.
     */
    private ProgressDialogFragment getProgressDialogFragmentByTag() {
        List<Fragment> ff = null;
        if (fragmentManager != null) {
            ff = fragmentManager.getFragments();
        }
        Fragment fragment = null;
        if (fragmentManager != null) {
            fragment = fragmentManager.findFragmentByTag(dialogTag);
        }
        if (fragment == null && ff != null) {
            for (Fragment f : ff) {
                if (f instanceof ProgressDialogFragment) {
                    fragment = f;
                    break;
                }
            }
        }
        ProgressDialogFragment dialogFragment = null;
        if (fragment instanceof ProgressDialogFragment) {
            dialogFragment = (ProgressDialogFragment) fragment;
        }
        return dialogFragment;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Null or empty varargs are ignored.
        if (values == null || values.length < 1) {
            return;
        }
        for (Integer i : values) {
            doOnProgressUpdate(i);
        }
    }

    /**
     * A value that arrives while no dialog is found is dropped, and the switch waits for a later
     * value. The first value that finds a dialog becomes the initial progress of the switch:
     * values 5 then 7 switch the style at 5 and then call setProgress(7).
     */
    protected void doOnProgressUpdate(Integer i) {
        ProgressDialogFragment dialogFragment = getProgressDialogFragmentByTag();
        if (dialogFragment != null) {
            if (!changeDialog) {
                if (fragmentManager != null) {
                    dialogFragment.changeHorizontalStyle(fragmentManager, i, getProgressMax());
                } else {
                    Log.w(TAG, ProgressDialogTaskBase.class.getSimpleName() + "#" + "doOnProgressUpdate fragmentManager=null");
                }
                changeDialog = true;
            } else {
                dialogFragment.setProgress(i);
            }
        }
    }

    @Override
    protected void onPostExecute(Result aBoolean) {
        super.onPostExecute(aBoolean);
        // Prefers the attached fragment found by lookup and falls back to the field, so a dialog
        // is dismissed even if only one of the two is available.
        ProgressDialogFragment fragment = or(getProgressDialogFragmentByTag(), dialogFragment);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Unlike onPostExecute, only the field instance is dismissed; no lookup by tag happens
        // here.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Returns a when it is non-null, otherwise b, which may itself be null.
     */
    private <T> T or(T a, T b) {
        return (a == null) ? b : a;
    }

}
