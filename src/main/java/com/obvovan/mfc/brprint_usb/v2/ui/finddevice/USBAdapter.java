/*
 * Renders the USB entries of the device list. Descriptors are drawn from the inherited mResults
 * and mInflater, and each row is cached in a ViewHolder attached to the recycled row view. A row
 * is marked as current, with the check mark and layout_device visible, only when the inherited
 * current connector's identifier is a BrUsbDevice whose serial number matches the descriptor
 * identifier and whose model name matches mCurrentName.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.usb.BrUsbDevice;

public class USBAdapter extends DeviceAdapter {

    public USBAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // ViewHolder lookups are done only when a row is first inflated; recycled rows reuse the
        // cached views through the tag.
        ConnectorDescriptor connectorDescriptor = mResults.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_item_devicelist, parent, false);
            viewHolder.device_image = (ImageView) convertView.findViewById(R.id.device_image);
            viewHolder.device_name = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.device_ip = (TextView) convertView.findViewById(R.id.device_ip);
            viewHolder.check_image = (ImageView) convertView.findViewById(R.id.device_check_image);
            viewHolder.device_locked = (ImageView) convertView.findViewById(R.id.ll_device_locked);

            viewHolder.layout_device = (LinearLayout) convertView.findViewById(R.id.layout_device);
            viewHolder.device_overlay = (TextView)convertView.findViewById(R.id.device_overlay);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.device_image.setImageResource(R.drawable.ic_list_usb);

        String deviceName = connectorDescriptor.getModelName();
        // This identifier is compared against the USB serial number below.
        String deviceIP = connectorDescriptor.getDescriptorIdentifier();

        // TextUtils.equals treats two nulls as equal, so a descriptor with no identifier matches a
        // connector with no serial number.
        if (mCurrentConnector != null
                && mCurrentConnector.getConnectorIdentifier() instanceof BrUsbDevice
                && TextUtils.equals(deviceIP, ((BrUsbDevice) mCurrentConnector.getConnectorIdentifier()).mSerialNumber)
                && TextUtils.equals(deviceName, mCurrentName)) {
            viewHolder.check_image.setImageResource(R.drawable.list_bt_ok);
            viewHolder.check_image.setVisibility(View.VISIBLE);
            viewHolder.layout_device.setVisibility(View.VISIBLE);
        } else {
            // Every visibility is set in both branches because a recycled row may still show the
            // state of a previously selected device.
            viewHolder.check_image.setImageDrawable(null);
            viewHolder.check_image.setVisibility(View.GONE);
            viewHolder.layout_device.setVisibility(View.GONE);
        }
        viewHolder.device_name.setText(deviceName);
        // Lock and overlay indicators are always hidden for USB rows.
        viewHolder.device_locked.setVisibility(View.GONE);
        viewHolder.device_overlay.setVisibility(View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        ImageView device_image;
        TextView device_name;
        TextView device_ip;
        ImageView check_image;
        ImageView device_locked;
        LinearLayout layout_device;
        TextView device_overlay;
    }

}
