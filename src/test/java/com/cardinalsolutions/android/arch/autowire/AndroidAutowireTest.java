/*
 * Runs under Robolectric and checks AndroidAutowire.autowireView on a view subclass. The test
 * expects the required field declared in the base class Panel to get the child view whose id is 1.
 * It expects the optional field in SubPanel to stay null, because no child has its id.
 */
package com.cardinalsolutions.android.arch.autowire;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidAutowireTest {

    static class Panel extends FrameLayout {
        /**
         * Required binding. The test adds a TextView with this id, so the lookup succeeds.
         */
        @AndroidView(1)
        TextView label;

        Panel(Context context) {
            super(context);
        }
    }

    static class SubPanel extends Panel {
        /**
         * No child with id 2 is added. With required = false, the test expects null instead of a
         * failure.
         */
        @AndroidView(value = 2, required = false)
        TextView optional;

        SubPanel(Context context) {
            super(context);
        }
    }

    @Test
    public void bindsViewsUpToBaseClassAndLeavesMissingOptionalNull() {
        Context context = RuntimeEnvironment.getApplication();
        SubPanel panel = new SubPanel(context);
        TextView label = new TextView(context);
        label.setId(1);
        panel.addView(label);

        // Panel.class is passed as the base class, so the fields of both SubPanel and Panel are in
        // the scan.
        AndroidAutowire.autowireView(panel, Panel.class, context);

        assertSame(label, panel.label);
        assertNull(panel.optional);
    }
}
