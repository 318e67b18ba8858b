/*
 * Entry activity for printing an Excel document. It checks that the app is initialised, resolves a
 * function UUID that must map to a registered PrintFunc, and hosts an ExcelIndexFragment. The MIME
 * type, document Uri, share flag and service id are passed to that fragment as arguments. Any
 * failed check ends the activity, either directly or through failIntentArgument.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;

import java.util.UUID;

public class ExcelSheetSelectActivity extends ActivityBase {

    private FragmentManager fm;
    private UUID extraUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期化済みでない場合は終了する
        TheApp app = TheApp.getInstance();
        if (!app.isReady()) {
            finish();
            return;
        }

        // Orientation is locked to portrait when this boolean resource is false.
        if (!getResources().getBoolean(2130968584)) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // Intentがない場合は終了する
        Intent intent = getIntent();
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
        super.returnTopActivity(this, false);
    }

    // このアクティビティを初期化する
    // 正常に初期化した場合はtrueを返す
    private boolean init(Intent intent, Bundle instance) {
        fm = super.getSupportFragmentManager();
        TheApp app = super.getApplicationContext();

        // UUID

        Bundle data = intent.getBundleExtra("passData");
        // The UUID is read from the "passData" bundle when one is present, otherwise from the
        // intent extras directly; a value that is not a UUID fails the cast.
        extraUuid = data == null
        		? (UUID) intent.getSerializableExtra("extra.uuid")
        		: (UUID) data.getSerializable("extra.uuid");

        boolean isFromShare = intent.getBooleanExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, false);

        // Without a UUID, the print function's own UUID is used.
        if (extraUuid == null) {
            extraUuid = PrintFunc.UUID_SELF;
        }
        if (extraUuid == null) {
            failIntentArgument("no uuid");
            return false;
        }
        // The function registered under the UUID must be a PrintFunc; an unregistered UUID also
        // fails this check.
        if (!(app.getFuncList().get(extraUuid) instanceof PrintFunc)) {
            failIntentArgument("not fax tx func");
            return false;
        }

        // savedInstanceStateが存在する場合は、既に初期化済みと判断する
        if (instance != null) {
            // On recreation the fragment manager restores the existing fragment, so adding another
            // one here would duplicate it.
            return true;
        }

        // A missing type defaults to "image/jpeg", which is then rejected as "not excel" unless
        // EXCELMIMES contains it.
        String mime = intent.getType() != null
                ? intent.getType()
                : "image/jpeg";

        Uri documentUri = intent.getData();

        if (CloudBase.EXCELMIMES.contains(mime)) {

            Bundle args = new Bundle();
            args.putSerializable("extra.uuid", extraUuid);
            args.putString(ExcelIndexFragment.EXTRA_M_TYPE, mime);
            args.putParcelable(ExcelIndexFragment.EXTRA_M_DATA, documentUri);
            args.putBoolean(PrintPreviewActivity.EXTRA_O_FROM_SHARE, isFromShare);
            args.putInt(PrintPreviewActivity.EXTRA_O_SERVICE_ID,intent.getIntExtra(PrintPreviewActivity.EXTRA_O_SERVICE_ID,-1));
            final FragmentBase fragment = new ExcelIndexFragment();
            fragment.setArguments(args);

            Preconditions.checkNotNull(fm).beginTransaction().add(android.R.id.content, fragment).commit();

            return true;
        }
        failIntentArgument("not excel");
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
