/*
 * Builds the NFC guidance dialog: one page with an image and explanatory text, a fixed header, the
 * caller's dismiss listener, and the two click listeners that switch it to NFC style. The caller
 * still has to show the returned fragment.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuidanceTipsDialogUtility {
    public static GuidanceDialogFragment createNfcGuidanceInstance
            (Context context, GuidanceDialogFragment.OnDismissListener listener, View.OnClickListener detailListener, View.OnClickListener footerListener)
    {
        final List<PagerInfoBase> data = new ArrayList<>();
        // A single page, which fits NFC style, where the dot row is hidden.
        data.add(new GuidancePagerInfo(2131165614, "この画面、もしくはホーム画面を表示した状態で製品のNFCマークにスマホをかざすことで、製品との接続を簡単に行うことがでいます。（端末と製品本体のNFC機能がオンになっていることを確認してください）"));

        final GuidanceDialogFragment dialog = new GuidanceDialogFragment();
        dialog.setTextHeader("かざして無線LAN接続について");
        dialog.setPagerList(data);
        dialog.setOnDismissListener(listener);
        dialog.changeStyleToNfcGuidance(detailListener, footerListener);
        return dialog;
    }
}
