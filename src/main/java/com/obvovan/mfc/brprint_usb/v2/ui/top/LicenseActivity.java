/*
 * Builds a page of bundled license texts from the app's assets in the license folder.
 * getLicensesInAsset makes one entry per file ending in .license, titled by the name without its
 * extension, and attaches every other asset in that folder whose name contains that title as extra
 * text. onCreate numbers the entries from 1 and adds one TextView per entry to the base layout,
 * each holding the title, the main file and any extra files, separated by blank lines.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.TrackedActivityBase;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

@AndroidLayout(R.layout.activity_license)
public class LicenseActivity extends TrackedActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.auto_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AssetManager am = getResources().getAssets();

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_license_base);
        // Numbering counts every entry in listing order, because createLicenseView never returns
        // null.
        int num = 1;
        for (LicenseFile file : getLicensesInAsset(am)) {
            final TextView textLicence = createLicenseView(am, file, num++);
            if (textLicence != null) {
                layout.addView(textLicence);
            }
        }
    }

    private List<LicenseFile> getLicensesInAsset(AssetManager am) {
        List<LicenseFile> fileList = new ArrayList<LicenseFile>();
        try {
            List<String> assetList = new ArrayList<String>();
            // A failure while listing is only printed, and the entries built so far are still
            // returned.
            String [] licenseFiles = am.list("license");
            for(String assetFileName: licenseFiles) {
                // The suffix test ignores case, while the title keeps the original case:
                // "Foo.License" gives the title "Foo".
                if(assetFileName.toLowerCase(Locale.ENGLISH).endsWith(".license")) {
                    String titleStr = assetFileName.substring(0, assetFileName.lastIndexOf("."));
                    LicenseFile licenseFile = new LicenseFile();
                    licenseFile.mTitle = titleStr;
                    licenseFile.mLicenseFilePath = "license/" + assetFileName;
                    fileList.add(licenseFile);
                } else {
                    assetList.add(assetFileName);
                }
            }

            for (LicenseFile licenseFile : fileList) {
                for (String assetFile : assetList) {
                    // Matching is a plain substring test, so one extra file can attach to several
                    // entries: with titles "lib" and "libx", an asset "libx.notice" joins both.
                    if (assetFile.contains((Preconditions.checkNotNull(licenseFile.mTitle)))) {
                        if (licenseFile.mExtraPath == null) {
                            licenseFile.mExtraPath = new ArrayList<String>();
                        }
                        licenseFile.mExtraPath.add("license/" + assetFile);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return fileList;
    }

    private String getFileContents(AssetManager am, String fileName) throws IOException {
        InputStream inputstream = null;
        String contents = null;
        try {
            // Bytes are collected whole and decoded once as UTF-8 afterwards, so a multi-byte
            // character split across two 4096-byte reads still decodes correctly.
            ByteArrayBuffer baos = new ByteArrayBuffer(4096);
            inputstream = am.open(fileName);
            final byte[] chunk = new byte[4096];
            int readCount;
            // The loop stops at the first read that returns 0 or -1.
            while (0 < (readCount = inputstream.read(chunk, 0, chunk.length))) {
                baos.append(chunk, 0, readCount);
            }
            int length = baos.length();
            contents = new String(baos.buffer(), 0, length, "UTF-8");
        } finally {
            // The stream is closed even when reading throws, and the exception still reaches the
            // caller.
            if (inputstream != null) {
                inputstream.close();
            }
        }
        return contents;
    }

    private TextView createLicenseView(AssetManager am, LicenseFile file, int num){
        StringBuffer contents = new StringBuffer();
        contents.append(Integer.toString(num));
        contents.append(". ");
        contents.append(file.mTitle);
        contents.append("\n\n");
        // A read failure keeps what was appended so far: if the second extra file fails, the
        // title, main text and first extra file still show.
        try {
            contents.append(getFileContents(am, file.mLicenseFilePath));
            contents.append("\n\n");
            if (file.mExtraPath != null) {
                for (String path : file.mExtraPath) {
                    contents.append(getFileContents(am, path));
                    contents.append("\n\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView textView = (TextView) getLayoutInflater().inflate(R.layout.widget_license, null);
        textView.setText(contents);

        return textView;
    }

    private static class LicenseFile{
        public String mTitle = null;
        public String mLicenseFilePath = null;
        public List<String> mExtraPath = null;
    }
}
