/*
 * Builds one list row per discovered device, reusing row views through a ViewHolder kept in each
 * view's tag. A row's title is the model name, and its subtitle is either the Wi-Fi Direct device
 * name or the network location, falling back to the descriptor identifier. Icons load
 * asynchronously through the shared DeviceIconLoader, which tries a second URL when the first
 * fails. The selected radio mark and lock icon come from state inherited from DeviceAdapter: the
 * current identifier and name, and the locked-device map.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.network.discovery.PJSeriesNetConnectorDescriptor;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

public class WifiAdapter extends DeviceAdapter
{
    private DeviceIconLoader mImageLoader = DeviceIconLoader.getInstance();
    /**
     * Maps a row's display identifier to the primary icon URL requested for it; an entry is
     * written only when a new load starts, and a later row with the same display identifier
     * overwrites the earlier one.
     */
    public HashMap<String,String> mImageUrlMap = new HashMap<>();

    public WifiAdapter(Context context)
    {
        super(context);
    }


    /**
     * Caches the child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        ImageView device_image;
        TextView device_name;
        TextView device_ip;
        ImageView check_image;
        ImageView device_locked;
        LinearLayout layout_device;
        TextView device_overlay;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ConnectorDescriptor connDesc = mResults.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_row_wifi, parent, false);
            holder.device_image = (ImageView) convertView
                    .findViewById(R.id.image);
            holder.device_name = (TextView) convertView

                    .findViewById(R.id.text_name);
            holder.device_ip = (TextView) convertView.findViewById(R.id.text_ip);
            holder.check_image = (ImageView) convertView
                    .findViewById(R.id.img_select);
            holder.device_locked = (ImageView) convertView.findViewById(R.id.img_locked);
            holder.layout_device = (LinearLayout) convertView.findViewById(R.id.layout_device);
            holder.device_overlay = (TextView) convertView.findViewById(R.id.text_overlay);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //Get Model Name
        String modelName = connDesc.getModelName();
        String identifier = connDesc.getDescriptorIdentifier();
        boolean enabled = isEnabled(position);
        // Wi-Fi Direct rows are matched against mCurrentMac and use the device name both for
        // display and in icon URLs; other rows are matched against mCurrentIdentifier.
        boolean isWifiDirect = connDesc instanceof WifiFragment.WiFiDirectConnectorDescriptor;
        String displayIdentifier;
        String currentIdentifier;
        String connectedConnectorIdentifier;

        if (isWifiDirect) {
            WifiFragment.WiFiDirectConnectorDescriptor wifiDirectConnectorDescriptor = (WifiFragment.WiFiDirectConnectorDescriptor) connDesc;
            displayIdentifier = wifiDirectConnectorDescriptor.getWifiDirectDeviceName();
            currentIdentifier = mCurrentMac;
            connectedConnectorIdentifier = wifiDirectConnectorDescriptor.getWifiDirectDeviceName();
        } else {
            //Get device location as display name
            String location = null;
            // PJ series descriptors read the location with getStringValue; all other descriptors
            // use the multibyte reader.
            if (connDesc instanceof PJSeriesNetConnectorDescriptor){
                PJSeriesNetConnectorDescriptor pJSeriesNetConnectorDescriptor = (PJSeriesNetConnectorDescriptor)connDesc;
                location = pJSeriesNetConnectorDescriptor.getStringValue(ConnectorDescriptor.DeviceQueryKey.Location);
            } else {
                location = connDesc.getMultiByteStringValue(ConnectorDescriptor.DeviceQueryKey.Location);

            }
            // A null or empty location falls back to the descriptor identifier as the subtitle.
            if (location != null && !location.equals("")) {
                displayIdentifier = location;
                currentIdentifier = mCurrentIdentifier;
            } else {
                // No location: fall back to the descriptor identifier
                displayIdentifier = connDesc.getDescriptorIdentifier();
                currentIdentifier = mCurrentIdentifier;
            }
            connectedConnectorIdentifier = connDesc.getDescriptorIdentifier();
        }

        // instanceof is false for null, so a null model name becomes an empty string.
        if (!(modelName instanceof String)) {
            modelName = "";
        }
        if (!(displayIdentifier instanceof String)) {
            displayIdentifier = "";
        }
        // Removes a fixed brand prefix, followed by a space, from the model name before display.
        String displayName = modelName.replace("Brother ","");
        String iconUrl1;
        String iconUrl2 = "";
        if (isWifiDirect) {
            iconUrl1 = String.format("drawable://%d", R.drawable.ic_list_wifi_p2p);
        } else if (!connDesc.support(ConnectorDescriptor.Function.Print)) {
            iconUrl1 = String.format("http://%s/icons/%s", connectedConnectorIdentifier, "device-icons-128.png");
            iconUrl2 = String.format("http://%s/ipp/%s", connectedConnectorIdentifier, "printer-icons-128.png");
        } else {
            iconUrl1 = String.format("http://%s/ipp/%s", connectedConnectorIdentifier, "printer-icons-128.png");
            iconUrl2 = String.format("http://%s/icons/%s", connectedConnectorIdentifier, "device-icons-128.png");
        }
        // The tag holds the last URL requested for this view, so a recycled view showing the same
        // URL is not reloaded, while a different URL starts a new load.
        if (holder.device_image.getTag() == null || !holder.device_image.getTag().equals(iconUrl1)) {
            // The shared loader is initialised lazily, on first use.
            if (!mImageLoader.isInited()) {
                mImageLoader.initDeviceIconLoader(mContext);
            }

            // Copied into a final local so the anonymous listener can read it.
            final String fallbackIconUrl = iconUrl2;

            mImageLoader.displayImage(iconUrl1, holder.device_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (mImageLoader.isInited() && view instanceof ImageView) {
                        if (fallbackIconUrl != "") {
                            mImageLoader.displayImage(fallbackIconUrl, (ImageView) view);
                        }
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
            holder.device_image.setTag(iconUrl1);
            mImageUrlMap.put(displayIdentifier, iconUrl1);
        }
        holder.device_name.setText(displayName);
        holder.device_ip.setVisibility(View.VISIBLE);
        // Disabled rows show a notice instead of the identifier, and also show the overlay.
        if (!enabled) {
            holder.device_ip.setText(mContext.getText(R.string.S0554_NOTICE));
        } else {
            holder.device_ip.setText(displayIdentifier);
        }
        holder.device_overlay.setVisibility(enabled ? View.GONE : View.VISIBLE);

        // " series" is removed from both names before they are compared, so "X series" matches
        // "X". A row is marked only when its descriptor identifier equals currentIdentifier and
        // the names match.
        displayName = displayName.replace(" series","");
        String currentName = mCurrentName.replace(" series","");
        if (identifier.equals(currentIdentifier) && displayName.equals(currentName)) {
            holder.check_image.setImageResource(R.drawable.radio_button_on);
        } else {
            holder.check_image.setImageDrawable(null);
        }

        // Set lock icon
        boolean status = false;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.layout_device.getLayoutParams();
        // A device missing from the map counts as unlocked; a locked row widens its right margin
        // to the lockIcon dimension to leave room for the icon.
        if (mDeviceLockedInfo.get(identifier) != null) {
            status = (boolean)mDeviceLockedInfo.get(identifier);
        }
        if (status) {
            holder.device_locked.setVisibility(View.VISIBLE);
            layoutParams.rightMargin = (int) mContext.getResources().getDimension(R.dimen.lockIcon);
        } else {
            holder.device_locked.setVisibility(View.GONE);
            layoutParams.rightMargin = (int) mContext.getResources().getDimension(R.dimen.defaultIcon);
        }
        // Setting the layout params again applies the changed margin.
        holder.layout_device.setLayoutParams(layoutParams);

        return convertView;
    }
}
