/*
 * Device reached over USB, whose capabilities come from two Gson-exposed flags. Only the printer
 * flag has a setter. getPrinterAdapter checks that flag, then builds a USBPrinterAdapter from the
 * device's connector on first use and caches it. getScannerAdapter returns the scannerAdapter
 * field as it stands.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.print.USBPrinterAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * USB接続のデバイス
 */
public class USBDevice extends DeviceBase {
    /**
     * Exposed to Gson under these names, so the flags survive serialization of the device.
     */
    @Expose
    @SerializedName("hasPrinterAdapter")
    private boolean hasPrinterAdapter;

    public void setHasPrinterAdapter(boolean hasPrinterAdapter) {
        this.hasPrinterAdapter = hasPrinterAdapter;
    }

    @Expose
    @SerializedName("hasScannerAdapter")
    private boolean hasScannerAdapter;

    private String connectorType = "USBDevice";

    public USBDevice(Context context, UUID uuid)  {
        super(context, uuid);
    }

    /**
     * @return true/false
     */
    @Override
    public boolean hasPrinterAdapter() { return hasPrinterAdapter; }

    /**
     * @return true/false
     */
    @Override
    public boolean hasScannerAdapter() { return hasScannerAdapter; }

    // ----------


    private GenericPrinterAdapter printerAdapter;
    /** @throw NotHasCapabilityException if hasPrinter=false */
    @Override
    public GenericPrinterAdapter getPrinterAdapter() throws NotHasCapabilityException {
        // The flag is checked before the cache, so setting it to false blocks even an adapter that
        // was already created.
        if (!hasPrinterAdapter) throw new NotHasCapabilityException("hasPrinterAdapter=false");
        if (printerAdapter != null) return printerAdapter;

        // The connector must be non-null when the adapter is first created; the same adapter is
        // returned from then on.
        return printerAdapter = new USBPrinterAdapter(
                getContext(),
                Preconditions.checkNotNull(getConnector()));
    }

    private GenericScannerAdapter scannerAdapter;
    @Override
    public GenericScannerAdapter getScannerAdapter() {
        return scannerAdapter;
    }


}
