/*
 * Inflates a status box that shows the machine's firmware version and an optional update notice.
 * Both setFirmVer overloads switch the box between an online look (status_box background, enabled)
 * and an offline look (gray background, disabled). A machine status object or a non-empty version
 * string gives the online look. setFirmVerAvaliable shows or hides the update row and toggles
 * clickability. setOnClickListenerToFirmwareUpdate attaches its listener only while the box is
 * enabled, so it has to run after the online or offline state is set.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.mfcpcontrol.func.MfcFuncMachineStatus;

public class FirmVerBox extends LinearLayout {
	
	private Context mContext;
	private LinearLayout firmVerNewLayout;
	private ImageView firmVerUpdateRight;
	private TextView firmVerAvaliable;

	TextView firmVer;
	public FirmVerBox(Context context) {
		super(context);
		initBox(context);
	}
	
	public FirmVerBox(Context context,AttributeSet attr) {
		super(context,attr);
		initBox(context);
	}
	
	private void initBox(Context context){
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the layout to the box, so the child lookups below
		// search this box's own views.
		View view = inflater.inflate(R.layout.status_box_firmver, this);
		firmVer = (TextView)view.findViewById(R.id.status_firm_ver);
		firmVerAvaliable = (TextView)view.findViewById(R.id.status_new_firm_ver);
		firmVerNewLayout = (LinearLayout)view.findViewById(R.id.layout_firmware_new);
		firmVerUpdateRight = (ImageView)view.findViewById(R.id.status_firmware_update);
		// This plain gray stays until setOnlineView or setOfflineView replaces it with a drawable.
		setBackgroundColor(Color.LTGRAY);
	}
	
	public void setFirmVer(MfcFuncMachineStatus mfcMachine){
		if(mfcMachine!=null){
			setOnlineView();
			if(firmVer!=null){
				firmVer.setText("Ver. "+ mfcMachine.getRomVer());
			}
		}
		else{
			setOfflineView();
		}
	}
	
	public void setFirmVer(String value){
		// A null or empty string takes the offline path and leaves the previous version text
		// unchanged.
		if(value!=null && !value.equals("")){
			setOnlineView();
			if(firmVer!=null){
				firmVer.setText("Ver. "+value);
			}
		}
		else{
			setOfflineView();
		}
	}
	
	public void setFirmVerAvaliable(boolean isFirmVerAvail){
		if(isFirmVerAvail){
			firmVerNewLayout.setVisibility(LinearLayout.VISIBLE);
			firmVerUpdateRight.setVisibility(LinearLayout.VISIBLE);
			// The update label text is written only when showing, and hiding leaves the old text
			// in place.
			firmVerAvaliable.setText(mContext.getResources().getString(R.string.str_update_available));
			setClickable(true);
			
		}else{
			firmVerNewLayout.setVisibility(LinearLayout.GONE);
			firmVerUpdateRight.setVisibility(LinearLayout.GONE);
			setClickable(false);
		}
	}
	
	public void setOnlineView(){
		setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.status_box));
		setEnabled(true);
	}
	
	public void setOfflineView(){
		setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.status_box_gray));
		setEnabled(false);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundHelper(Drawable drawable){
		// setBackground exists only from API 16, so older releases use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			setBackgroundDrawable(drawable);
		}
		else{
			setBackground(drawable);
		}
	}

	public void setOnClickListenerToFirmwareUpdate(OnClickListener onClickListener){
		// A disabled (offline) box gets a null listener, which removes any listener attached
		// earlier.
		if(isEnabled()){
			setOnClickListener(onClickListener);
		}
		else{
			setOnClickListener(null);
		}
	}
}
