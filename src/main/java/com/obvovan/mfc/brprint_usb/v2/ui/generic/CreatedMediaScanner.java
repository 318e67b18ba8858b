/*
 * Asks the media scanner to index one file. scanFile stores the path and connects,
 * onMediaScannerConnected starts the scan of the stored path, and onScanCompleted disconnects.
 * Because the path is a field, calling scanFile again before the callback changes which path gets
 * scanned.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;

public class CreatedMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection msc;
	private String path;

	public CreatedMediaScanner(Context context) {
		msc = new MediaScannerConnection(context, this);
	}
	
	public void scanFile(String path) {
		this.path = path;
		msc.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		if (msc.isConnected()) {
			msc.scanFile(path, null);
		} else {
			Log.w("create media scanner", "msc is not connected");
		}	
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		msc.disconnect();
		Log.w("on scan completed", "scan is completed");
	}
}
