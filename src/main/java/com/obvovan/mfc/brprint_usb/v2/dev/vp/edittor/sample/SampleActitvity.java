/*
 * An empty deprecated activity that adds nothing to AppCompatActivity.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.sample;

import android.support.v7.app.AppCompatActivity;

@Deprecated
public class SampleActitvity extends AppCompatActivity {
}
