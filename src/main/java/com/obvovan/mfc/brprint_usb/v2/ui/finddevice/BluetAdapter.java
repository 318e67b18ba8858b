/*
 * Draws each discovered connector as one row of the device list, reusing recycled rows through a
 * holder kept in the row's tag. The row shows the model name with a fixed leading prefix removed.
 * Rows that the parent's isEnabled rejects show a not-supported message and an overlay. The row
 * whose name and identifier both equal the parent's current values gets a checkmark.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.sdk.common.ConnectorDescriptor;

public class BluetAdapter extends DeviceAdapter {
    private static class ViewHolder {
        ImageView device_image;
        TextView device_name;
        TextView device_ip;
        ImageView check_image;
        TextView device_overlay;
    }

    public BluetAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConnectorDescriptor descriptor = mResults.get(position);
        ViewHolder holder;
        View view;
        // A recycled row already carries the holder set with setTag below, so view lookups by id
        // happen once per inflated row, not once per bind.
        if(convertView == null){
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.finddevice_list_device_layout, parent, false);
            holder.device_image = view.findViewById(R.id.finddevice_list_device_image);
            holder.device_name = view.findViewById(R.id.finddevice_list_device_name);
            holder.device_ip = view.findViewById(R.id.finddevice_list_device_IP);
            holder.check_image = view.findViewById(R.id.finddevice_list_device_check);
            holder.device_overlay = view.findViewById(R.id.finddevice_list_disabled_overlay);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        String serial = descriptor.getModelName();
        String mDeviceIdentifier = descriptor.getDescriptorIdentifier();
        // A null model name or identifier becomes empty, so the replace and equals calls below
        // cannot throw.
        serial = (serial == null) ? "" : serial;
        mDeviceIdentifier = (mDeviceIdentifier == null) ? "" : mDeviceIdentifier;
        String name = serial.replace("Brother ", "");
        holder.device_image.setImageResource(R.drawable.pj_ui_icn_printer_2_64dp);
        holder.device_name.setText(name);
        if(isEnabled(position)){
            holder.device_ip.setText(mDeviceIdentifier);
            // For supported rows the identifier is written but hidden; the field is shown only to
            // carry the not-supported message.
            holder.device_ip.setVisibility(View.GONE);
            holder.device_overlay.setVisibility(View.GONE);
        } else {
            holder.device_ip.setText(mContext.getText(R.string.finddevice_device_not_supported));
            holder.device_ip.setVisibility(View.VISIBLE);
            holder.device_overlay.setVisibility(View.VISIBLE);
        }
        // Both values must match. mCurrentName and mCurrentIdentifier start as the parent's
        // placeholder, so a row is normally checked only after a current connector has been set.
        if(mCurrentName.equals(name) && mCurrentIdentifier.equals(mDeviceIdentifier)){
            holder.check_image.setImageResource(R.drawable.pj_ui_btn_checkmark_1_24dp);
        } else {
            holder.check_image.setImageDrawable(null);
        }
        return view;
    }
}
