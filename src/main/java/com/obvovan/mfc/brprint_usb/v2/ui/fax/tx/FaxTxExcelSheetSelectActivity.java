/*
 * Opens the spreadsheet sheet picker for a fax send. It checks that the app is ready and finds the
 * fax send function from the intent's uuid. On a first launch with a spreadsheet MIME type, it
 * adds ExcelIndexFragment with the uuid, the type, the data Uri and a flag that marks the fax send
 * screen as the origin. Each failed check ends the activity through failIntentArgument or finish.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.print.ExcelIndexFragment;

import java.util.UUID;

public class FaxTxExcelSheetSelectActivity extends ActivityBase {
    private UUID extraUuid;
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        // Single-pane screens are locked to portrait; multi-pane layouts keep free rotation.
        if (!getResources().getBoolean(R.bool.is_multi_pane)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Intent intent = getIntent();
        if (intent == null) {
            failIntentArgument("no intent");
            return;
        }

        if (!init(intent, savedInstanceState)) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        returnTopActivity(this, false);
    }

    /**
     * Initializes the instance.
     *
     * @param intent The intent which is associated with the instance.
     * @return {@code true} if the initialization is completed. Otherwise {@code false}.
     */
    private boolean init(Intent intent, Bundle savedInstanceState) {
        fm = getSupportFragmentManager();
        TheApp app = getApplicationContext();

        if (!TheApp.getInstance().isReady()) {
            finish();
            return false;
        }
        extraUuid = (UUID) intent.getSerializableExtra("extra.uuid");

        if (extraUuid == null) {
            // extra がnullが来た場合は、FaxTxFunc固定
            extraUuid = FaxTxFunc.UUID_SELF;
        }

        UUID uuid = extraUuid;
        if (uuid == null) {
            failIntentArgument("no uuid");
            return false;
        }
        // The uuid must map to a FaxTxFunc in the app's function list. A missing entry comes back
        // null and also fails the instanceof test below.
        FuncBase func = app.getFuncList().get(uuid);

        if (!(func instanceof FaxTxFunc)) {
            failIntentArgument("not fax tx func");
            return false;
        }

        // On recreation the fragment manager restores the fragment added earlier, so it is not
        // added a second time.
        if (savedInstanceState != null) {
            return true;
        }

        // A missing type defaults to image/jpeg before the spreadsheet check.
        final String type = intent.getType() != null ? intent.getType() : "image/jpeg";
        final Uri data = intent.getData();

        // Only spreadsheet MIME types go on to the sheet picker; any other type ends the activity
        // through failIntentArgument.
        if (CloudBase.EXCELMIMES.contains(type)) {
            Bundle args = new Bundle();
            // for sheet select activity
            args.putSerializable("extra.uuid", extraUuid);

            // for sheet select fragment
            args.putString(ExcelIndexFragment.EXTRA_M_TYPE, type);
            args.putParcelable(ExcelIndexFragment.EXTRA_M_DATA, data);
            // ファクス送信画面からの遷移判断フラグ
            args.putBoolean("isFromFaxSendActivity", true);

            FragmentBase fragment = new ExcelIndexFragment();
            fragment.setArguments(args);
            // The fragment fills the window's content area, since this activity sets no layout of
            // its own.
            Preconditions.checkNotNull(fm).beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            failIntentArgument("not excel");
            return false;
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
