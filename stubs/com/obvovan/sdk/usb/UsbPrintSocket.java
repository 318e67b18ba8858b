/*
 * Part of the stand-in for the device SDK (see README, "Stand-ins in stubs/"): the print port a
 * UsbConnector hands out through queryInterface.
 */
package com.obvovan.sdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obvovan.sdk.common.socket.ISocket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The printer-class interface of a USB printer, claimed on an open connection: send is a bulk
 * transfer to its OUT endpoint (in blocks), receive a bulk transfer from its IN endpoint.
 */
class UsbPrintSocket implements ISocket {
    /**
     * Wraps a USB printer's printer-class interface as an ISocket: open finds that interface and
     * its first bulk OUT and IN endpoints, gets permission, claims the interface and registers the
     * socket with the app's UsbController, whose detach handling calls close. send splits data
     * into 16 KiB bulk transfers and throws on a failed transfer or once closed; receive gives -1
     * without an IN endpoint or after close, and 0 when a transfer fails.
     */
    private static final int BLOCK = 16 * 1024;
    private final String deviceName;
    private final UsbDeviceConnection connection;
    private final UsbInterface intf;
    private final UsbEndpoint out;
    private final UsbEndpoint in;
    private int timeout = 10000;
    private volatile boolean closed;

    private UsbPrintSocket(String deviceName, UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint out,
                           UsbEndpoint in) {
        this.deviceName = deviceName;
        this.connection = connection;
        this.intf = intf;
        this.out = out;
        this.in = in;
    }

    /** Opens the device and claims its printer interface; null when that cannot be done. */
    static UsbPrintSocket open(UsbManager manager, UsbDevice device) {
        UsbInterface intf = printerInterface(device);
        if (intf == null || !UsbConnector.permitted(manager, device)) {
            return null;
        }
        UsbEndpoint out = null;
        UsbEndpoint in = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (e.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                out = e;
            } else if (e.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                in = e;
            }
        }
        if (out == null) {
            return null;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return null;
        }
        if (!connection.claimInterface(intf, true)) {
            connection.close();
            return null;
        }
        UsbPrintSocket s = new UsbPrintSocket(device.getDeviceName(), connection, intf, out, in);
        UsbControllerManager.getUsbController().opened(s);
        return s;
    }

    /** The device's printer-class interface (class 7), or null. */
    static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return intf;
            }
        }
        return null;
    }

    String deviceName() {
        return deviceName;
    }

    @Override
    public InetAddress getInetAddress() {
        return null;
    }

    @Override
    public int getPort() {
        return out.getEndpointNumber();
    }

    @Override
    public void setSoTimeout(int timeoutMillis) {
        timeout = timeoutMillis;
    }

    @Override
    public int getSoTimeout() {
        return timeout;
    }

    @Override
    public void send(byte[] data, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            if (closed) {
                throw new IOException("USB connection closed");
            }
            int n = Math.min(BLOCK, length - done);
            int sent = connection.bulkTransfer(out, data, offset + done, n, timeout);
            if (sent <= 0) {
                throw new IOException("USB bulk transfer failed");
            }
            done += sent;
        }
    }

    @Override
    public int receive(byte[] buf, int offset, int length) throws IOException {
        if (in == null || closed) {
            return -1;
        }
        int n = connection.bulkTransfer(in, buf, offset, length, timeout);
        return n < 0 ? 0 : n;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        connection.releaseInterface(intf);
        connection.close();
        UsbControllerManager.getUsbController().closed(this);
    }
}
