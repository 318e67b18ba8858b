package com.obvovan.mfc.brprint_usb.v2.ui.status;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

/**
 * インク残量、残りページ数画面のフラグメントアダプタ。
 */
public class SimpleCartridgePagerAdapter extends FragmentPagerAdapter {

    /**
     * Fixed keys: 0 is the ink-level page and 1 is the remaining-pages page. Adding the same kind
     * again replaces the earlier fragment.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();

    public SimpleCartridgePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addPage(Fragment fragment) {
        synchronized (this) {
            if (fragment instanceof SimpleCartridgeInkLevelFragment) {
                pages.put(0,
                        fragment);
            }
            if (fragment instanceof SimpleCartridgeRempageFragment ) {
                pages.put(1,
                        fragment);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions follow the order of the fixed keys, not insertion order. With only the
        // remaining-pages page added, the size is 1 and position 0 is that page.
        if (position >= pages.size()) {
            return null;
        }

        return pages.valueAt(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

}
