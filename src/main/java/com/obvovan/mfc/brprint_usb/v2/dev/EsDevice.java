/*
 * A device whose print support is decided outside it: the factory sets the hasPrinterAdapter flag,
 * which Gson persists. getPrinterAdapter then builds one ESPrinterAdapter over the connector on
 * its first call and reuses it afterward.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ESPrinterAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class EsDevice extends DeviceBase {
    private static final String TAG = "" + EsDevice.class.getSimpleName();
    
    @Override
    public boolean hasPrinterAdapter() {
        return hasPrinterAdapter;
    }

    public void setHasPrinterAdapter(boolean v) {
        hasPrinterAdapter = v;
    }
    
    @SerializedName("hasPrinterAdapter")
    @Expose
    private boolean hasPrinterAdapter;

    private String connectorType;

    /**
     * Throws NotHasCapabilityException while the flag is false. Neither setConnector nor
     * setHasPrinterAdapter resets the cache, so the first adapter built stays in use.
     */
    public GenericPrinterAdapter getPrinterAdapter() throws NotHasCapabilityException {
        if (!hasPrinterAdapter)
            throw new NotHasCapabilityException("hasPrinterAdapter=false");
        if (printerAdapter != null)
            return printerAdapter;
        return printerAdapter = new ESPrinterAdapter(getContext(), Preconditions.checkNotNull(getConnector()));
    }
    
    private GenericPrinterAdapter printerAdapter;
    
    public EsDevice(Context context, UUID uuid) {
        super(context, uuid);
        hasPrinterAdapter = false;
        printerAdapter = null;
        connectorType = "ESDevice";
    }

    @Override
    public String toString() {
        return "EsDevice(hasPrinterAdapter=" + hasPrinterAdapter + ", printerAdapter=" + printerAdapter + ", connectorType=" + connectorType + ")";
    }
}
