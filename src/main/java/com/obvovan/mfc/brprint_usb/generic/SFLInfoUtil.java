/*
 * Reads a networked device's management values through a MIB port adapter to learn whether
 * function restrictions are on and which of print, scan, copy, fax send and fax receive are
 * allowed. The constructor captures the adapter and the connector's address. getSFLInfo resets the
 * shared SFLInfo singleton to its all-allowed defaults and fills it only when the device reports
 * restrictions.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.util.Log;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.NullMibAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;

import java.io.IOException;
import java.net.InetAddress;

public class SFLInfoUtil {
	private String mIpAddress = null;
	private MibPortAdapter mibPortAdapter = NullMibAdapter.SELF;
	
	public SFLInfoUtil(DeviceBase device) {
		// Without a device or connector, the address stays null and the adapter stays the null
		// stub, so getSFLInfo returns the defaults.
		if (device == null || device.getConnector() == null) {
			return;
		}
		this.mibPortAdapter = device.getMibPortAdapter();
		this.mIpAddress = (String) Preconditions.checkNotNull(device.getConnector()).getConnectorIdentifier();
	}

	public SFLInfo getSFLInfo() throws IOException {
		
		SFLInfo sflInfo = SFLInfo.getInstance();
		// The returned object is the shared singleton, so each call wipes what the previous call
		// stored.
		sflInfo.init();
		
		if(mIpAddress == null){
			return sflInfo;
		}

		// An unresolvable host throws UnknownHostException, an IOException that is passed to the
		// caller.
		InetAddress ip = InetAddress.getByName(mIpAddress);
		if(ip != null && !ip.equals(TheApp.createNullInet())){
			final MibPortAdapter adapter = mibPortAdapter;
			// The adapter is matched by simple class name, and the null stub leaves the defaults
			// in place.
			if(adapter.getClass().getSimpleName().equals(NullMibAdapter.class.getSimpleName())) {
				return sflInfo;
			}
			
			Integer is_SFL;
			Integer is_SFL_PC_PRINT_ALLOWED;
			Integer is_SFL_SCAN_ALLOWED;
			Integer is_SFL_PC_COPY_ALLOWED;
			Integer is_SFL_TX_FAX_ALLOWED;
			Integer is_SFL_RX_FAX_ALLOWED;
			
			is_SFL =  adapter.getValue(ip, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.3.0", MibPortAdapter.MibType.Integer32, Integer.class);
			Log.d("SFL", "isSFL=" + is_SFL);
			
			// Only the value 2 turns restrictions on; any other value keeps the defaults and skips
			// the five reads below.
			if (is_SFL == 2) {
				is_SFL_PC_PRINT_ALLOWED =  adapter.getValue(ip, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.5.1.4.11", MibPortAdapter.MibType.Integer32, Integer.class);
				Log.d("SFL", "isPcprint=" + is_SFL_PC_PRINT_ALLOWED);

				is_SFL_SCAN_ALLOWED =  adapter.getValue(ip, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.5.1.4.5", MibPortAdapter.MibType.Integer32, Integer.class);
				Log.d("SFL", "isScan=" + is_SFL_SCAN_ALLOWED);

				is_SFL_PC_COPY_ALLOWED =  adapter.getValue(ip, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.5.1.4.10", MibPortAdapter.MibType.Integer32, Integer.class);
				Log.d("SFL", "isCopy=" + is_SFL_PC_COPY_ALLOWED);

				is_SFL_TX_FAX_ALLOWED =  adapter.getValue(ip, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.5.1.4.3", MibPortAdapter.MibType.Integer32, Integer.class);
				Log.d("SFL", "isFaxtx=" + is_SFL_TX_FAX_ALLOWED);

				is_SFL_RX_FAX_ALLOWED =  adapter.getValue(ip, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.5.1.4.4", MibPortAdapter.MibType.Integer32, Integer.class);
				Log.d("SFL", "isFaxrx=" + is_SFL_RX_FAX_ALLOWED);

				sflInfo.setSfl(true);
				// Each permission is true only for the value 1; for example, print 1 and scan 0
				// give printable true and scannable false.
				sflInfo.setPrintable(is_SFL_PC_PRINT_ALLOWED == 1);
				sflInfo.setScannable(is_SFL_SCAN_ALLOWED == 1);
				sflInfo.setCopiable(is_SFL_PC_COPY_ALLOWED == 1);
				sflInfo.setFaxtxable(is_SFL_TX_FAX_ALLOWED == 1);
				sflInfo.setFaxrxable(is_SFL_RX_FAX_ALLOWED == 1);
			}
		}
		
		return sflInfo;
	}
	
}
