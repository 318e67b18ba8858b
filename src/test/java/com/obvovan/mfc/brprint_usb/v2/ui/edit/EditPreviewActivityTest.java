package com.obvovan.mfc.brprint_usb.v2.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.EdittorItem;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.EdittorItemUtil;
import com.obvovan.mfc.edittor.edit.paper.EdittorImageMode;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PointFF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The editor list: a page rotated in EditActivity comes back in the list, rendered. */
@RunWith(RobolectricTestRunner.class)
public class EditPreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @SuppressWarnings("unchecked")
    public void returnsTheEditedItemList() throws Exception {
        final TheApp app = TheApp.getInstance();
        app.waitForReady();
        final File src = tmp.newFile("scan.jpg");
        try (OutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final Uri uri = Uri.fromFile(src);
        final ArrayList<EdittorItem> items = new ArrayList<>();
        items.add(new EdittorItem(UUID.randomUUID(), uri, uri, new PaperViewParam()));
        EdittorItemUtil.setToPrintableBitmapFileUri(app, new PointFF(100, 100), items, tmp.getRoot(), "scanimage", "editted");
        items.get(0).getPaperViewParam().setCropMode(true);
        final Uri before = items.get(0).getPrintableBitmapUri();

        final Intent intent = new Intent(app, EditPreviewActivity.class)
                .putExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST, items)
                .putExtra(EditPreviewActivity.EXTRA_O_DISABLE_ZOOMFUNC, true)
                .putExtra(EditPreviewActivity.EXTRA_O_BOOLEAN_FROM_SCAN, true);
        final ActivityController<EditPreviewActivity> controller = Robolectric.buildActivity(EditPreviewActivity.class, intent).setup();
        final EditPreviewActivity activity = controller.get();

        activity.findViewById(R.id.edit_preview_rotate_button).performClick();
        final Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(EdittorImageMode.Rotate, edit.getSerializableExtra(EditActivity.EXTRA_EDIT_IMAGE_MODE));

        final PaperViewParam rotated = new PaperViewParam((PaperViewParam) edit.getSerializableExtra(EditActivity.EXTRA_PAPERVIEW_INFO));
        rotated.setRotateR90();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent()
                .putExtra(EditActivity.EXTRA_PAPERVIEW_INFO_POS, 0)
                .putExtra(EditActivity.EXTRA_PAPERVIEW_INFO, rotated));
        for (int i = 0; i < 200 && before.equals(((ArrayList<EdittorItem>) activity.getIntent()
                .getSerializableExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST)).get(0).getPrintableBitmapUri()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        activity.onDoneClicked();
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(result.getBooleanExtra(EditPreviewActivity.EXTRA_M_BOOLEAN_UPDATED, false));
        final EdittorItem edited = ((ArrayList<EdittorItem>) result.getSerializableExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST)).get(0);
        assertNotEquals(before, edited.getPrintableBitmapUri());
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(edited.getPrintableBitmapUri().getPath(), o);
        assertEquals(100, o.outWidth);
        assertEquals(200, o.outHeight);
    }
}
