/*
 * A cloud-print device that always reports a printer. getPrinterAdapter builds a GCPPrintAdapter
 * from the connector on its first call and returns that same adapter afterward, and the thumbnail
 * always comes from the app's logo resource.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.print.GCPPrintAdapter;

import java.util.UUID;

public class GcpDevice extends DeviceBase {
    private static final String TAG = "" + GcpDevice.class.getSimpleName();

    private String connectorType;

    @Override
    public boolean hasPrinterAdapter() {
        return true;
    }

    public GenericPrinterAdapter getPrinterAdapter() throws NotHasCapabilityException {
        // hasPrinterAdapter is overridden to true in this class, so this check can only fail in a
        // subclass that overrides it again.
        if (!hasPrinterAdapter())
            throw new NotHasCapabilityException("hasPrinterAdapter=false");
        if(printerAdapter!=null)
            return printerAdapter;
        return printerAdapter = new GCPPrintAdapter(getContext(), Preconditions.checkNotNull(getConnector()));
    }
    
    private GenericPrinterAdapter printerAdapter;
    
    public GcpDevice(Context context, UUID uuid) {
        super(context, uuid);
        printerAdapter = null;
        connectorType = "GCPDevice";
    }
    
    @Override
    public Drawable getThumbnail() {
        // Ignores any thumbnail stored through setThumbnail and loads the drawable from resources
        // on every call.
        return getContext().getResources().getDrawable(R.drawable.ic_cloudprint_logo);
    }

    @Override
    public String toString() {
        return "GcpDevice(printerAdapter=" + printerAdapter + ", connectorType=" + connectorType + ")";
    }
}
