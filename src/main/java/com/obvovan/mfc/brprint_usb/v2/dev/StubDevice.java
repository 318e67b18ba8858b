/*
 * Test device with the same shape as NoDevice, but built from StubMibAdapter and
 * StubPhoenixHttpTransport. The constructor sets the MIB adapter, makes printer and scanner stubs
 * that share the given connector, makes a fax stub and a localhost PhoenixControl, and sets the
 * friendly name. Every capability check returns true. Unlike NoDevice, its adapter fields are not
 * final.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.StubFaxTxAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubMibAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubPhoenixHttpTransport;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.StubScannerAdapter;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.sdk.common.IConnector;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Stubデバイス。
 *
 */
public class StubDevice extends DeviceBase {

    /**
     * Fixed identifier passed to DeviceBase and shared by every StubDevice.
     */
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("00000000-0000-0000-0000-000000000001"));

    // ----------

    private StubPrinterAdapter printerAdapter;
    @Override
    public StubPrinterAdapter getPrinterAdapter() {
        return printerAdapter;
    }

    private StubScannerAdapter scannerAdapter;
    @Override
    public StubScannerAdapter getScannerAdapter() {
        return scannerAdapter;
    }

    private StubFaxTxAdapter faxTxAdapter;
    @Override
    public StubFaxTxAdapter getFaxTxAdapter() {
        return faxTxAdapter;
    }

    private PhoenixControl phoenixAdapter;
    @Override
    public PhoenixControl getPhoenixAdapter() {
        return phoenixAdapter;
    }

    /**
     * The adapters are built in the same order as in NoDevice; only the MIB adapter and HTTP
     * transport classes differ.
     */
    public StubDevice(Context context, IConnector connector) {
        super(context, StubDevice.UUID_SELF);
        super.setMibPortAdapter(new StubMibAdapter());
        this.printerAdapter = new StubPrinterAdapter(connector);
        this.scannerAdapter = new StubScannerAdapter(connector);
        this.faxTxAdapter   = new StubFaxTxAdapter(context);
        // An XmlPullParserException from building PhoenixControl becomes an unchecked
        // IllegalArgumentException, so a failed stub construction fails fast.
        try {
            this.phoenixAdapter = new PhoenixControl(
                    "localhost",
                    "ips2",
                    null,
                    new StubPhoenixHttpTransport(Preconditions.checkNotNull(context.getResources(), "can't get Resources"))
            );
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("impossible StubPhoenixHttpTransport create error. maybe not enough asset files.");
        }

        // Gives the friendly name "@StubDevice", made from the class's simple name.
        super.setFriendlyName("@"+StubDevice.class.getSimpleName());
    }


    /**
     * Each check returns true; the matching fields are all set in the constructor.
     */
    @Override
    public boolean hasPrinterAdapter() { return true; }

    /**
     * @return true
     */
    @Override
    public boolean hasScannerAdapter() { return true; }

    @Override
    public boolean hasFaxTxAdapter() { return true; }

    @Override
    public boolean hasPhoenixAdapter() { return true; }

}
