/*
 * Decodes an "Ni" auxiliary record into a version pair, an IP address, a subnet mask, a MAC
 * address and a UUID, and renders them as JSON. parse reads two version bytes and then id-value
 * entries until the payload runs out, filling the fields through private setters. The address,
 * mask, MAC and UUID fields stay null when their id never appears.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NdefNiRecord extends NdefADR {
    private static final String TAG = NdefNiRecord.class.getSimpleName();

    private byte majorVersion;

    private byte minorVersion;

    private byte[] macAddress;

    private InetAddress inetAddress;

    private InetAddress subnetMask;

    private UUID uuid;

    public byte getMajorVersion() {
        return majorVersion;
    }

    private NdefNiRecord setMajorVersion(byte majorVersion) {
        this.majorVersion = majorVersion;
        return this;
    }

    public byte getMinorVersion() {
        return minorVersion;
    }

    private NdefNiRecord setMinorVersion(byte minorVersion) {
        this.minorVersion = minorVersion;
        return this;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    private NdefNiRecord setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
        return this;
    }

    public InetAddress getSubnetMask() {
        return subnetMask;
    }

    private NdefNiRecord setSubnetMask(InetAddress subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public UUID getUuid() {
        return uuid;
    }

    private NdefNiRecord setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getVersionString() {
        return (getMajorVersion()) + "." + (getMinorVersion());
    }

    public String getMacAddressString() {
        return MyUty.byteMacToString(getMacAddress());
    }

    public byte[] getMacAddress() {
        // The MAC array is copied on the way out and on the way in, so neither the caller's array
        // nor the returned one shares storage with this record.
        return macAddress != null ? macAddress.clone() : null;
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress != null ? macAddress.clone() : null;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject(super.toString());
            jsonObject.put("version", getVersionString());
            jsonObject.put("macAddress", getMacAddressString());
            // Missing addresses, and a missing UUID below, are passed as null, which org.json
            // treats as removing the key, so absent fields do not appear in the output.
            jsonObject.put("inetAddress", getInetAddress() != null ? getInetAddress().getHostAddress() : null);
            jsonObject.put("subnetMask", getSubnetMask() != null ? getSubnetMask().getHostAddress() : null);
            jsonObject.put("UUID", getUuid());
            return jsonObject.toString(2);
        } catch (JSONException e) {
        }
        return "{ \"" + getClass().getSimpleName() + "\" : \"" + super.toString() + "\" }";
    }

    /**
     * convert NdefRecord to NdefNiRecord
     *
     * @param record NdefRecord of Ni tag
     * @return NdefNiRecord
     */
    public static NdefNiRecord parse(NdefRecord record) throws FormatException {
        Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));
        NdefNiRecord ndef = new NdefNiRecord();
        ndef.setId(record.getId());
        final ByteBuffer buffer = ByteBuffer.wrap(record.getPayload()).order(ByteOrder.BIG_ENDIAN);
        ndef.setMajorVersion(buffer.get());
        ndef.setMinorVersion(buffer.get());
        // Entries repeat until the buffer is empty. Each is an id byte and a value, and the value
        // is read for every id, so unknown ids are dropped and a repeated id overwrites the
        // earlier field.
        while (buffer.hasRemaining()) {
            final byte iD = buffer.get();
            final byte[] value = MyUty.getBLV(buffer);
            switch (iD) {
                case 0x03:  // IP address
                    try {
                        // getByAddress accepts a 4-byte or 16-byte value, giving an IPv4 or IPv6
                        // address; any other length raises UnknownHostException, which is rethrown
                        // as FormatException.
                        ndef.setInetAddress(Inet4Address.getByAddress(value));
                    } catch (UnknownHostException e) {
                        throw new FormatException("Ni IPV4 UnknownHostException " + e.getMessage());
                    }
                    break;
                case 0x04:
                    try {
                        // The subnet mask is stored as an address object built the same way, so
                        // the same length rule applies.
                        ndef.setSubnetMask(Inet4Address.getByAddress(value));
                    } catch (UnknownHostException e) {
                        throw new FormatException("Ni IPv4 SUBNET-MASK UnknownHostException " + e.getMessage());
                    }
                    break;
                case 0x05:  // MAC addresses
                    ndef.setMacAddress(value);
                    break;
                case 0x07:  // SSDP UUID
                    // nameUUIDFromBytes hashes the value into a name-based UUID, so the stored
                    // UUID is derived from the bytes rather than made of them; equal bytes always
                    // give the same UUID.
                    ndef.setUuid(UUID.nameUUIDFromBytes(value));
                    break;
            }
        }
        return ndef;
    }

}
