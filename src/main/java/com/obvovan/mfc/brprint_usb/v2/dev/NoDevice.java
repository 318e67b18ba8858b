/*
 * Placeholder device used when nothing is connected, so callers always have a device to work with.
 * It has a fixed UUID and a MIB adapter made for this case, and its printer and scanner stubs
 * share the given connector. It also has a fax stub and a PhoenixControl aimed at localhost whose
 * HTTP transport reads the app's resources. Every has*Adapter method returns true, so callers get
 * stub adapters rather than a NotHasCapabilityException.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.StubFaxTxAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.NoDeviceMibAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.NoDevicePhoenixHttpTransport;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubScannerAdapter;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.sdk.common.IConnector;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 接続されているデバイスがない場合に使用されるダミーのDevice。
 *
 */
public class NoDevice extends DeviceBase {

    /**
     * Every NoDevice shares this identifier, which is handed to DeviceBase as the device UUID.
     */
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("86cf6140-53c3-4516-a3b5-05ec76658aee"));

    // ----------

    private final StubPrinterAdapter printerAdapter;
    @Override
    public StubPrinterAdapter getPrinterAdapter() {
        return printerAdapter;
    }

    private final StubScannerAdapter scannerAdapter;
    @Override
    public StubScannerAdapter getScannerAdapter() {
        return scannerAdapter;
    }

    private final StubFaxTxAdapter faxTxAdapter;
    @Override
    public StubFaxTxAdapter getFaxTxAdapter() {
        return faxTxAdapter;
    }

    private final PhoenixControl phoenixAdapter;
    @Override
    public PhoenixControl getPhoenixAdapter() {
        return phoenixAdapter;
    }

    /**
     * The MIB adapter is set first; the adapter fields are final and are all assigned here.
     */
    public NoDevice(Context context, IConnector connector) {
        super(context, NoDevice.UUID_SELF);
        super.setMibPortAdapter(new NoDeviceMibAdapter());
        this.printerAdapter = new StubPrinterAdapter(connector);
        this.scannerAdapter = new StubScannerAdapter(connector);
        this.faxTxAdapter   = new StubFaxTxAdapter(context);
        // The checked XmlPullParserException from building PhoenixControl is turned into an
        // unchecked IllegalArgumentException, so the constructor declares no checked exception.
        try {
            this.phoenixAdapter = new PhoenixControl(
                    "localhost",
                    "ips2",
                    null,
                    new NoDevicePhoenixHttpTransport(
                            Preconditions.checkNotNull(context.getResources(),
                                    "can't get Resources"))
            );
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("impossible StubPhoenixHttpTransport create error. maybe not enough asset files.");
        }
    }

    @Override
    public String getFriendlyName() {
        return super.getContext().getString(R.string.name_no_device);
    }

    /**
     * All four capability checks return true because each matching stub field is set in the
     * constructor.
     */
    @Override
    public boolean hasPrinterAdapter() {
        return true;
    }

    /**
     * @return true
     */
    @Override
    public boolean hasScannerAdapter() {
        return true;
    }

    @Override
    public boolean hasFaxTxAdapter() {
        return true;
    }

    @Override
    public boolean hasPhoenixAdapter() {
        return true;
    }

    // ----------

    private Drawable refThumbDrawable = null;

    @Override
    public Drawable getThumbnail() {
        return (refThumbDrawable == null)
                ? getContext().getResources().getDrawable(R.drawable.select_printer_bitmap)
                : refThumbDrawable;
    }
}
