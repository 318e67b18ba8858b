package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class GoogleRedirectUriReceiverActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // forward the redirect Uri included in the Intent to GoogleOAuthActivity
        startActivity(
                GoogleOAuthActivity.createResponseHandlingIntent(this, getIntent().getData()));

        // close the transient activity
        finish();
    }
}
