/*
 * Checks that TouchPagerAdapter makes one page view per item in its TouchPreviewParams and, after
 * setParams with a shorter list, keeps the pages still in range and reports the others as gone. A
 * plain FrameLayout serves as the pager, and Item is a minimal preview item that starts checked
 * and returns an 8x8 bitmap.
 */
package com.obvovan.mfc.edittor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.widget.FrameLayout;

import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchPagerAdapterTest {

    @Test
    public void pagesFollowTheItemList() {
        Context context = RuntimeEnvironment.getApplication();
        // A modifiable list, so subList can later give a one-item view of it.
        List<Item> items = new ArrayList<>(Arrays.asList(new Item(), new Item(), new Item()));
        TouchPagerAdapter adapter = new TouchPagerAdapter(context, new TouchPreviewParams(items));
        FrameLayout pager = new FrameLayout(context);

        assertEquals(3, adapter.getCount());
        // Each instantiateItem adds its page view to the pager, so first becomes child 0 and last
        // becomes child 1.
        Object first = adapter.instantiateItem(pager, 0);
        Object last = adapter.instantiateItem(pager, 2);
        // The page number equals the position, 2.
        assertEquals(2, ((TouchPagerItemView) last).getPageno());
        // last is child 1 because page 1 was never instantiated.
        assertTrue(adapter.isViewFromObject(pager.getChildAt(1), last));

        // After the list shrinks, the first page stays and the last one is dropped.
        adapter.setParams(new TouchPreviewParams(items.subList(0, 1)));
        assertEquals(1, adapter.getCount());
        // Page 0 is still in range of the one-item list; page 2 is not, and is reported as
        // POSITION_NONE.
        assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(first));
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(last));
        // Removing page 2 leaves only page 0 in the pager.
        adapter.destroyItem(pager, 2, last);
        assertEquals(1, pager.getChildCount());
        assertSame(first, pager.getChildAt(0));
    }

    private static class Item implements PreviewItemInterface {
        private boolean checked = true;

        @Override public boolean isChecked() { return checked; }
        @Override public void setChecked(boolean checked) { this.checked = checked; }
        @Override public boolean isCdLabelImage() { return false; }
        @Override public Uri getPrintableBitmapUri() { return null; }
        /**
         * The size is ignored, and the bitmap is always 8x8.
         */
        @Override public Bitmap getPrintableBitmap(Context context) { return getPrintableBitmap(context, 8, 8); }
        @Override public Bitmap getPrintableBitmap(Context context, int w, int h) {
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
    }
}
