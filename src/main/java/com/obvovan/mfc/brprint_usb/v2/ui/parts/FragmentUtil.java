/*
 * Applies one callback to each non-null fragment that the activity's support FragmentManager
 * currently lists. A missing manager or list ends the call without invoking the callback. Only
 * that manager's list is visited, not any child fragments.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class FragmentUtil {

    public static void foreach(FragmentActivity activity, FragmentRunnable runnable) {

        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager == null) {
            return;
        }

        List<Fragment> list = manager.getFragments();
        if (list == null) {
            return;
        }

        for(Fragment fragment : list) {
            if (fragment == null) {
                continue;
            }
            runnable.run(fragment);
        }
    }

    public interface FragmentRunnable {
        void run(Fragment fragment);
    }
}
