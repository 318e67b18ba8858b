/*
 * Checks crop geometry against a 200x100 image: RectUtil's scaling, rounding and moving a rect
 * inside bounds, the clamping of Handle drags by image border, minimum size and aspect ratio, and
 * how CropOverlayView turns a touch sequence into onActionMove reports and a final crop rect.
 * touch builds each MotionEvent at the current uptime, hands it to the view and recycles it
 * afterwards.
 */
package com.obvovan.mfc.edittor.edit.cropwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvovan.mfc.edittor.edit.cropwindow.handle.Handle;
import com.obvovan.mfc.edittor.edit.paper.RectFF;
import com.obvovan.mfc.edittor.edit.paper.RectUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropFrameTest {

    private static final RectF IMAGE = new RectF(0, 0, 200, 100);

    @Test
    public void rectUtilScalesAndRounds() {
        // x is scaled by 0.5 and y by 2: 10 gives 5, 30 gives 15, 20 gives 40, 40 gives 80.
        assertEquals(new RectFF(5, 40, 15, 80), RectUtil.scale(new RectF(10, 20, 30, 40), 0.5, 2));
        // Each side is rounded: 0.4 gives 0, 0.5 gives 1, 10.6 gives 11, -0.5 gives 0.
        assertEquals(new Rect(0, 1, 11, 0), RectUtil.valueOf(new RectF(0.4f, 0.5f, 10.6f, -0.5f)));
        // The 40x40 box sticks out 20 on the right and 10 at the top, so it is shifted 20 left and
        // 10 down.
        RectFF inside = RectUtil.moveInside(new RectF(180, -10, 220, 30), IMAGE);
        assertEquals(new RectFF(160, 0, 200, 40), inside);
    }

    @Test
    public void dragsStayInsideTheImage() {
        // A 100x60 frame; every drag passes 10 as the minimum size, and 0 where no ratio is kept.
        RectF start = new RectF(50, 20, 150, 80);
        // An edge dragged past the image stops at its border.
        assertEquals(new RectFF(50, 20, 200, 80), Handle.RIGHT.drag(start, 500, 0, IMAGE, 10, 0));
        // An edge dragged past the opposite edge stops minSize before it.
        assertEquals(new RectFF(140, 20, 150, 80), Handle.LEFT.drag(start, 300, 0, IMAGE, 10, 0));
        // The whole frame keeps its size and is pushed back inside.
        assertEquals(new RectFF(100, 0, 200, 60), Handle.CENTER.drag(start, 100, -50, IMAGE, 10, 0));
        // A fixed 2:1 corner drag keeps the ratio, the opposite corner, and the image bounds.
        assertEquals(new RectFF(50, 20, 200, 95), Handle.BOTTOM_RIGHT.drag(start, 300, 0, IMAGE, 10, 2f));
        // ... and shrinks when the ratio would leave the image.
        assertEquals(new RectFF(0, 20, 200, 70), Handle.BOTTOM.drag(start, 0, 300, IMAGE, 10, 4f));
    }

    @Test
    public void overlayReportsEachStepOfADrag() {
        CropOverlayView view = new CropOverlayView(RuntimeEnvironment.getApplication());
        view.setCropMaxRect(new Rect(0, 0, 200, 100));
        // The crop starts at 50,20 to 150,80 inside 0,0 to 200,100.
        view.setCropRect(new Rect(50, 20, 150, 80));
        final List<RectFF[]> steps = new ArrayList<>();
        view.setCoListener(new CropOverlayViewListener() {
            @Override
            public void onActionMove(Handle handle, RectFF rect_start, RectFF rect_end) {
                // The down event lands exactly on the top-left corner, so every reported move must
                // name that handle.
                assertEquals(Handle.TOP_LEFT, handle);
                steps.add(new RectFF[]{rect_start, rect_end});
            }
        });

        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 50, 20));
        // The first move sets the corner to 40,15.
        touch(view, MotionEvent.ACTION_MOVE, 40, 15);
        // The second move goes far outside the image, and the corner stops at 0,0.
        touch(view, MotionEvent.ACTION_MOVE, -100, -100);
        // The up event reports no step, so there are two steps in all.
        touch(view, MotionEvent.ACTION_UP, -100, -100);

        assertEquals(2, steps.size());
        assertEquals(new RectFF(40, 15, 150, 80), steps.get(0)[1]);
        // Each step starts where the previous one ended.
        assertEquals(steps.get(0)[1], steps.get(1)[0]);
        assertEquals(new RectFF(0, 0, 150, 80), view.getCropRect());
    }

    private static boolean touch(CropOverlayView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        try {
            return view.onTouchEvent(e);
        } finally {
            // Recycles the event even when onTouchEvent throws.
            e.recycle();
        }
    }
}
