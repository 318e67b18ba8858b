/*
 * Creates device objects for each kind of connection. A WifiDevice is fully set up from its
 * connector: address, SNMP-read serial number, icon and web-server check. The factory keeps one
 * NoDevice and one StubDevice for its whole life, and NoDevice is the default handed to lists. One
 * Snmp4jAdapter, created on first need, is shared by the devices built here. Icons are cached as
 * files in the settings directory, named after the node name or the MAC address. Failures to save
 * or fetch an icon are swallowed, so a device can end up with a null thumbnail.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlNoSuchMethodException;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.OidStructArrayReadOnly;
import com.obvovan.mfc.mfcpcontrol.mibx.Snmp4jAdapter;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.google.api.client.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class DeviceFactory {
    private static final String TAG = "" + DeviceFactory.class.getSimpleName();
    private final Context context;
    private final Handler handler;

    /**
     * Created on first need and then reused by every WifiDevice and NfcDevice this factory makes,
     * and by the OidFactory that createWifiDevice builds.
     */
    private Snmp4jAdapter snmp4jAdapter = null;

    private Snmp4jAdapter getSnmp4jAdapter() throws IOException {
        if (snmp4jAdapter == null)
            snmp4jAdapter = new Snmp4jAdapter();
        return snmp4jAdapter;
    }

    /**
     * Builds the shared NoDevice and StubDevice, each with its own StubConnector. NoDevice also
     * becomes the default device that initToList puts into lists.
     */
    public DeviceFactory(Context context, Handler handler) throws IOException {
        this.context = context;
        this.handler = handler;
        noDevice = new NoDevice(context, new StubConnector());
        stubDevice = new StubDevice(context, new StubConnector());
        defaultDevice = noDevice;
    }

    private final DeviceBase stubDevice;

    public DeviceBase getStubDevice() {
        return stubDevice;
    }

    private final DeviceBase noDevice;

    public DeviceBase getNoDevice() {
        return noDevice;
    }

    public WifiDevice createWifiDevice(IConnector connector, Bitmap thumbnail, String printerType)
            throws IOException {
        final String nodeName = connector.getDevice().nodeName;
        if(nodeName == null)
            throw new MibControlNoSuchMethodException("can't get node name");
        // The connector identifier is cast to a String host name or address, and getByName
        // resolves it, which may involve a name lookup.
        final InetAddress inetAddress = InetAddress.getByName((String) connector
                .getConnectorIdentifier());
        if(inetAddress == null)
            throw new MibControlNoSuchMethodException("can't get IP Address");
        // Printer and scanner support depend only on whether the connector's device reports those
        // parts.
        final boolean hasPrinterAdapter = connector.getDevice().printer != null;
        final boolean hasScannerAdapter = connector.getDevice().scanner != null;
        Snmp4jAdapter snmp = getSnmp4jAdapter();
        final OidFactory oid = Preconditions.checkNotNull(new OidFactory(snmp).setInetAddress(inetAddress));
        BitmapDrawable icon = null;
        // A supplied thumbnail is cached under the node name; otherwise getIcon reads the cache or
        // downloads an icon. Any IOException is ignored. The icon is assigned before saveIcon
        // runs, so a failed save still keeps the supplied bitmap, while a failed fetch leaves the
        // icon null.
        try {
            if (thumbnail != null)
                saveIcon(icon = new BitmapDrawable(thumbnail), nodeName);
            else
                icon = getIcon(context, oid, inetAddress, nodeName);
        } catch (IOException e) {
            // ignore
        }
        // Each call draws a new random UUID, so the same printer discovered twice yields two
        // devices with different identities.
        final UUID uuid = Preconditions.checkNotNull(UUID.randomUUID());
        final WifiDevice result = new WifiDevice(context, uuid, handler, snmp);
        result.setInetAddress(inetAddress);
        result.setNodeName(nodeName);
        result.setFriendlyName(Preconditions.checkNotNull(connector.getDevice().modelName));
        result.setThumbnail(icon);
        result.setHasPrinterAdapter(hasPrinterAdapter);
        result.setHasScannerAdapter(hasScannerAdapter);
        result.setConnector(connector);
        result.setSelectPrinterType(printerType);
        // Reads the serial number over SNMP through the OID factory built above, and uses an empty
        // string when the read yields no value.
        result.setSerialNo(oid.brInfoSerialNumber().getValueOrDefault(""));
        result.setHasEWS(checkEWSSupport(inetAddress));
        // onRestore runs after every setter, so the hook sees a fully configured device.
        result.onRestore();
        return result;
    }

    @SuppressWarnings({ "unchecked" })
    public static BitmapDrawableUri getIcon(Context context, OidFactory oid, InetAddress inetAddress, String nodeName) throws IOException {
        if(inetAddress == null || nodeName == null)
            throw new IOException("enough args=null");
        final File inFile = iconFile(nodeName);
        if (inFile.exists())
            try {
                return new BitmapDrawableUri(context, Uri.fromFile(inFile));
            } catch(IOException e) {
                // ignore
            }
        // The MIB lists icon paths by icon type. A null or empty map means the printer offers no
        // icon, and FileNotFoundException is thrown.
        Map<OidFactory.BrPrinterIconsType, String> icons = ((OidStructArrayReadOnly) oid
                .brPrinterIcons().setInetAddress(inetAddress)).getValueMapOrDefault(null);
        if(icons==null || icons.isEmpty())
            throw new FileNotFoundException("can't get icon from Oid.brPrinterIcons.size()=0");
        IOException exception = null;
        for (OidFactory.BrPrinterIconsType iconsType : OidFactory.BrPrinterIconsType.valueOfSortedLarge()){
            final String path = icons.get(iconsType);
            if(path==null)
                continue;
            final String uriAbs = "http://"+inetAddress.getHostAddress()+path;
            try {
                downloadIcon(new URL(uriAbs), inFile);
                return new BitmapDrawableUri(context, Uri.fromFile(inFile));
            } catch (MalformedURLException e) {
                exception = new IOException("wrong url ="+uriAbs);
                continue;
            } catch (IOException e) {
                exception = e;
                continue;
            }
        }
        // If at least one download was attempted, the last failure is rethrown; if no type had a
        // path, a generic IOException is thrown.
        throw (exception==null ? new IOException("getIcon failed") : exception);
    }
    
    /**
     * Copies the HTTP body into the file. The file stream is closed before the network stream, and
     * both closes run even when the copy throws.
     */
    private static void downloadIcon(URL url, File output) throws IOException {
        BufferedInputStream bs = new BufferedInputStream(url.openConnection()
                .getInputStream());
        try {
            OutputStream os = new FileOutputStream(output);
            try {
                IOUtils.copy(bs, os);
            } finally {
                for(Closeable v : Collections.singletonList(os))
                    if(v != null)
                        v.close();
            }
        } finally {
            for (Closeable v : Collections.singletonList(bs))
                if (v != null)
                    v.close();
        }
    }

    /**
     * Keeps icon files inside the settings directory. Both paths are made canonical, and the file
     * path must start with the directory path plus a separator. A name such as ../x resolves
     * outside and is rejected, and the added separator stops a sibling directory such as dir2 from
     * matching dir.
     */
    private static File iconFile(String name) throws IOException {
        final File base = new File(TheDir.Settings.getDir(), ".");
        final File file = new File(TheDir.Settings.getDir(), name + ".ico");
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!file.getCanonicalPath().startsWith(basePath))
            throw new IOException("invalid icon name: " + name);
        return file;
    }

    /**
     * Writes PNG data despite the .ico name. The name only serves as the cache key, and
     * BitmapDrawableUri decodes the content when getIcon later finds the file.
     */
    private static void saveIcon(BitmapDrawable icon, String nodeName) throws IOException {
        File saveIconFile = iconFile(nodeName);
        OutputStream outputStream = new FileOutputStream(saveIconFile);
        try {
            Bitmap bitmap = icon.getBitmap();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } finally {
            outputStream.close();
        }
    }

    private static boolean checkEWSSupport(InetAddress inetAddress) {
        try {
            // The setting mfc.device.http.port, when set, names the web server's port.
            final String port = System.getProperty("mfc.device.http.port");
            String urlStr = String.format("http://%s%s/", inetAddress.getHostAddress(), port == null ? "" : ":" + port);
            URL url = new URL(urlStr);
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(500);
            urlConn.connect();
            if (urlConn instanceof HttpURLConnection)
                ((HttpURLConnection) urlConn).disconnect();
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Empties the given list and sets its default to the factory's default device, then returns
     * the same list so calls can be chained.
     */
    public DeviceList initToList(DeviceList devices) {
        devices.clear();
        devices.setDefault(defaultDevice);
        return devices;
    }

    private final DeviceBase defaultDevice;

    public DeviceBase getDefaultDevice() {
        return defaultDevice;
    }

    /**
     * Maps a class token to a device. StubDevice and NoDevice return the shared instances built in
     * the constructor, while the other supported kinds get a new object with a random UUID. Any
     * other type raises ClassNotFoundException, and every call is logged at warning level.
     */
    public DeviceBase createDevice(Type t) throws IOException, ClassNotFoundException {
        Log.w(TAG, "createDevice " + t);
        if (StubDevice.class.equals(t))
            return stubDevice;
        if (NoDevice.class.equals(t))
            return noDevice;
        if (WifiDevice.class.equals(t)) {
            UUID uuid = Preconditions.checkNotNull(UUID.randomUUID());
            return new WifiDevice(context, uuid, handler, getSnmp4jAdapter());
        }
        if (GcpDevice.class.equals(t)) {
            UUID uuid = Preconditions.checkNotNull(UUID.randomUUID());
            GcpDevice result = new GcpDevice(context, uuid);
            // GCP, NFC and ES devices receive fixed names here; createGcpDevice and createEsDevice
            // overwrite the names of theirs.
            result.setFriendlyName("GCP hoge");
            return result;
        }
        if (NfcDevice.class.equals(t)) {
            UUID uuid = Preconditions.checkNotNull(UUID.randomUUID());
            NfcDevice result = new NfcDevice(context, uuid, handler, getSnmp4jAdapter());
            result.setFriendlyName("NFC hoge");
            return result;
        }
        if (EsDevice.class.equals(t)) {
            UUID uuid = Preconditions.checkNotNull(UUID.randomUUID());
            EsDevice result = new EsDevice(context, uuid);
            result.setFriendlyName("ES hoge");
            return result;
        }
        if(USBDevice.class.equals(t)) {
            return new USBDevice(context, Preconditions.checkNotNull(UUID.randomUUID()));
        }
        throw new ClassNotFoundException("unsupport class "+t);
    }
    
    public EsDevice createEsDevice(IConnector connector, Bitmap thumbnail) throws IOException {
        try {
            final EsDevice result = (EsDevice) createDevice(EsDevice.class);
            Device conDev = connector.getDevice();
            result.setFriendlyName(conDev != null ? conDev.modelName : "");
            
            // Printing is enabled only for the two PJ-series connector types, and only when their
            // PJ printer reports a model; every other connector gives false.
            final boolean pjPrinter = ((connector instanceof PJSeriesNetConnector) ?
                    (((PJSeriesNetConnector) connector).getPJPrinter().model != null)
                    : (connector instanceof PJSeriesConnector) ?
                        (((PJSeriesConnector) connector).getPJPrinter().model != null)
                        : false);
            // The MAC address names the cached icon file.
            final String macaddress = conDev != null ? conDev.macaddress : null;
            
            BitmapDrawable icon = null;
            try {
                // Without a thumbnail, no icon is fetched and the device's thumbnail stays null.
                if (thumbnail != null)
                    saveIcon(icon = new BitmapDrawable(thumbnail), macaddress);
            } catch (IOException e) {
                // ignore
            }
            result.setThumbnail(icon);
            
            result.setConnector(connector);
            result.setHasPrinterAdapter(pjPrinter);
            return result;
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString());
        }
    }

    public GcpDevice createGcpDevice(IConnector connector) throws IOException {
        try {
            final GcpDevice result = (GcpDevice) createDevice(GcpDevice.class);
            result.setFriendlyName("" + connector.getDevice().modelName);
            result.setConnector(connector);
            return result;
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString());
        }
    }
    public USBDevice createUSBDevice(IConnector connector) throws IOException {
        try {
            final USBDevice result = (USBDevice) createDevice(USBDevice.class);
            result.setFriendlyName("" + connector.getDevice().modelName);
            result.setConnector(connector);
            // USB devices are always marked as having a printer.
            result.setHasPrinterAdapter(true);
            return result;
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString());
        }
    }
}
