/*
 * Shows the activity_set_boot layout and, when its onclick handler runs, opens EmailListActivity;
 * it keeps no state.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;

public class Mainactivity extends Activity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_boot);
    }

    public void onclick(View view) {
        Intent intent = new Intent(this,EmailListActivity.class);
        startActivity(intent);
    }
}
