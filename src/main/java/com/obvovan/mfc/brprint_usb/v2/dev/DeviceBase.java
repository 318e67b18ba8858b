/*
 * Holds the state that every device kind shares: a fixed UUID identity, the connector, the display
 * name, the thumbnail, the serial number and the MIB port adapter from which an OidFactory is
 * built on demand. Capabilities come in pairs: hasXxxAdapter reports support and getXxxAdapter
 * returns the adapter. Here the four no-argument adapter getters throw NotHasCapabilityException,
 * and every has-check except hasMibPortAdapter answers false, so subclasses override each pair
 * together. Gson persists the fields marked @Expose, while the context, the MIB adapter and the
 * OID cache carry no such mark.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obvovan.mfc.brprint_usb.v2.dev.stub.NullMibAdapter;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.sdk.common.IConnector;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/*
 * ベースクラス
 */
public class DeviceBase extends WeakReferenceObservable implements UUIDInterface {
    @SerializedName("uuid")
    @Expose
    private final UUID uuid;
    public UUID getUuid() {
        return uuid;
    }
    
    @SerializedName("Iconnector")
    @Expose
    private IConnector connector;
    public IConnector getConnector() {
        return connector;
    }
    public DeviceBase setConnector(IConnector v) {
        connector = v;
        return this;
    }
    
    @SerializedName("friendlyName")
    @Expose
    private String friendlyName = "";
    
    @SerializedName("thumbnail")
    @Expose
    private Drawable thumbnail;
    
    public Drawable getThumbnail() {
        return thumbnail;
    }
    
    public DeviceBase setThumbnail(Drawable v) {
        thumbnail = v;
        return this;
    }

    @SerializedName("serialNo")
    @Expose
    private String serialNo = "";
    
    public DeviceBase setSerialNo(String v) {
        if(v == null)
            throw new NullPointerException("serialNo");
        serialNo = v;
        return this;
    }
    
    public String getSerialNo() {
        return serialNo;
    }
    
    /**
     * Starts as the shared NullMibAdapter.SELF instance, so a new device already has an adapter
     * before setMibPortAdapter is called.
     */
    protected MibPortAdapter mibPortAdapter = NullMibAdapter.SELF;
    
    public MibPortAdapter getMibPortAdapter() {
        return mibPortAdapter;
    }
    
    protected OidFactory refOid = null;
    /**
     * Builds the OidFactory from the current MIB adapter on first use and caches it in refOid.
     * setMibPortAdapter clears that cache, so the next call rebuilds the factory against the new
     * adapter.
     */
    public OidFactory getOid() {
        if(refOid !=null)
            return refOid;
        return refOid = new OidFactory(getMibPortAdapter());
    }
    
    public GenericPrinterAdapter getPrinterAdapter()
            throws NotHasCapabilityException {
        throw new NotHasCapabilityException("please override from "
                + DeviceBase.class.getSimpleName());
    }
    
    /**
     * Turns a missing capability into the supplied fallback, which may be null.
     */
    public GenericPrinterAdapter getPrinterAdapter(GenericPrinterAdapter default_) {
        try {
            return getPrinterAdapter();
        } catch(NotHasCapabilityException e) {
            return default_;
        }
    }
    
    public GenericScannerAdapter getScannerAdapter()
            throws NotHasCapabilityException {
        throw new NotHasCapabilityException("please override from "
                + DeviceBase.class.getSimpleName());
    }
    
    public PhoenixControl getPhoenixAdapter()
            throws NotHasCapabilityException {
        throw new NotHasCapabilityException("please override from "
                + DeviceBase.class.getSimpleName());
    }
    
    public GenericPrinterAdapter getFaxTxAdapter()
            throws NotHasCapabilityException {
        throw new NotHasCapabilityException("please override from "
                + DeviceBase.class.getSimpleName());
    }
    
    public boolean hasPrinterAdapter() {
        return false;
    }
    public boolean hasScannerAdapter() {
        return false;
    }
    public boolean hasPhoenixAdapter() {
        return false;
    }
    public boolean hasFaxTxAdapter() {
        return false;
    }
    public boolean hasMibPortAdapter() {
        return true;
    }
    
    public void setMibPortAdapter(MibPortAdapter v) {
        mibPortAdapter = v;
        refOid = null;
    }
    
    /**
     * An empty hook that DeviceList.onRestore and DeviceFactory.createWifiDevice call once a
     * device's fields are set.
     */
    public void onRestore() {
    }
    
    public final String getNativeFriendlyName() {
        return friendlyName;
    }
    
    public String getFriendlyName() {
        return replaceFriendlyNameForDisplay(friendlyName);
    }
    
    /**
     * replaceAll reads its first argument as a regular expression, but the fixed word has no
     * special characters, so each literal occurrence, including its trailing space, is removed.
     * getNativeFriendlyName still returns the stored name unchanged.
     */
    protected static String replaceFriendlyNameForDisplay(String v) {
        return v.replaceAll("Brother ", "");
    }

    private final Context context;
    public Context getContext() {
        return context;
    }
    public DeviceBase(Context context, UUID uuid) {
        this.context = context;
        this.uuid = uuid;
    }
    
    /**
     * Rejects null with NullPointerException, which keeps the name usable by
     * replaceFriendlyNameForDisplay; setSerialNo applies the same rule.
     */
    public DeviceBase setFriendlyName(String x) {
        if(x == null)
            throw new NullPointerException("friendlyName");
        friendlyName = x;
        return this;
    }
}
