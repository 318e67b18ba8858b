/*
 * A compound view that shows a device's icon, name and optional location. Construction inflates a
 * layout into this view, fetches the three content views and a background image with null checks,
 * and mirrors the background's pressed state onto the content views. setDevice fills the views
 * from a DeviceBase, falling back to a default drawable and a default string. It shows the
 * location line only when the connector's device has a non-empty location, and changes the name's
 * gravity to match. Device change notifications go through onDeviceChanged to setDevice.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceChangedInterface;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.PressLinkedListener;

public class TopDeviceButton extends FrameLayout implements DeviceChangedInterface {

    private ImageView iconView;
    private TextView deviceNameView;
    private TextView locationNameView;

    public TopDeviceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Delegates with defStyle 0; the one-argument constructor calls init directly instead.
     */
    public TopDeviceButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopDeviceButton(Context context) {
        super(context);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout's views under this FrameLayout, which
     * lets the findViewById calls below find them.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(2131361982, this);

        iconView = Preconditions.checkNotNull(findViewById(R.id.icon), "not found R.id.icon");
        deviceNameView = Preconditions.checkNotNull(findViewById(R.id.device_name), "not found R.id.device_name");
        locationNameView = Preconditions.checkNotNull(findViewById(R.id.location_name), "not found R.id.location_name");

        PressLinkedImageView bgImageView = Preconditions.checkNotNull(findViewById(R.id.top_device_base), "not found R.id.top_device_base");
        // Copies the background's pressed state to the icon and both texts, so the whole button
        // looks pressed when any part is touched.
        bgImageView.setPressLinkedListener(new PressLinkedListener() {
            @Override
            public void onSetPressed(View view, boolean pressed) {
                iconView.setPressed(pressed);
                deviceNameView.setPressed(pressed);
                locationNameView.setPressed(pressed);
            }
        });
    }

    public void setIcon(Drawable icon) {
        this.iconView.setImageDrawable(icon);
    }

    /**
     * Null or empty text is replaced by a string resource before every occurrence of a fixed word
     * is removed. A name made only of that word ends up empty and is not replaced again.
     */
    public void setText(CharSequence text) {
        if (text == null || text.length() == 0) {
            text = getContext().getResources().getString(2131624780);
        }

        this.deviceNameView.setText(String.valueOf(text).replace("Brother", ""));
    }

    /**
     * Null becomes an empty string, so the view never receives null.
     */
    public void setLocationText(CharSequence text) {
        if (text == null || text.length() == 0) {
            text = "";
        }

        this.locationNameView.setText(String.valueOf(text));
    }

    /**
     * The device must be non-null because it is dereferenced at once; a missing thumbnail falls
     * back to a drawable resource.
     */
    public void setDevice(DeviceBase device) {
        Resources resources = Preconditions.checkNotNull(getContext().getResources());

        Drawable icon = device.getThumbnail();
        if (icon == null) {
            icon = Preconditions.checkNotNull(resources.getDrawable(2131165806));
        }
        setIcon(icon);
        setText(device.getFriendlyName());

        // The connector and its device are checked before the location is read. With a location,
        // the name sits bottom-right above it; without one, the location view is removed from
        // layout and the name is vertically centred.
        if (device.getConnector() != null
                && device.getConnector().getDevice() != null
                && hasLocation(device.getConnector().getDevice().location)) {
            locationNameView.setVisibility(View.VISIBLE);
            deviceNameView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            setLocationText(device.getConnector().getDevice().location);
        } else {
            locationNameView.setVisibility(View.GONE);
            deviceNameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            setLocationText("");
        }
    }

    /**
     * True only for a non-null, non-empty location.
     */
    public boolean hasLocation(String location){
        if (location != null && !location.equals("")){
            return true;
        }
        return false;
    }

    @Override
    public boolean onDeviceChanged(DeviceBase dev) {
        setDevice(dev);

        return true;
    }
}
