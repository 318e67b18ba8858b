/*
 * Holds the network details that a B-Beam NFC record carries and converts them to and from a TLV
 * byte form. Instances come from the current infrastructure Wi-Fi connection (fromInfrastructure),
 * from a Wi-Fi Direct group (fromWifiP2p), or from a received TLV (parse). toTLV wraps
 * toByteValue's nested entries in an outer TLV whose type is the network type. parse walks those
 * entries back into the fields. The encoder and decoder must agree on entry types 1–5, the byte
 * order in NdefBBeam.BBEAM_ENDIAN and the default charset.
 */
package com.obvovan.mfc.bbeam.nfc;

import android.annotation.TargetApi;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Build;
import android.util.Log;

import com.obvovan.mfc.bbeam.nfc.NdefBBeam.NwType;
import com.obvovan.mfc.bbeam.nfc.exception.NdefParseException;
import com.obvovan.mfc.mbeam.uty.Preconditions;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Data structure of network for B-Beam.
 *
 * <dl>
 * <dt>svcNwType</dt>
 *   <dd>Type of the network.<br />
 *       (UNKNOWN is used when no type is set)</dd>
 * <dt>apSSID</dt>
 *   <dd>The SSID of the access point.<br />
 *       (Written as a null-terminated string)</dd>
 * <dt>apBSSID</dt>
 *   <dd>The BSSID of the access point</dd>
 * <dt>apPass</dt>
 *   <dd>The encryption key (passphrase) for connecting to the network<br />
 *       (Written as a null-terminated string)</dd>
 * <dt>ipAddr</dt>
 *   <dd>IP address of the device on the wireless network</dd>
 * <dt>nodeName</dt>
 *   <dd>Node name of the device.<br />
 *       (Written as a null-terminated string)</dd>
 * </dl>
 */
public class NwInfo
{
    /**
     * Starts as UNKNOWN and is replaced in parse from the outer TLV type; toTLV calls getValue on
     * it, so it must not be null when encoding.
     */
    private NwType svcNwType = NwType.UNKNOWN;
    /**
     * A null string field means "absent": toByteValue skips it. An empty string is still written
     * as an entry of length 1 (just the NUL), which parse turns back into "".
     */
    private String apSSID = null;
    private Mac apBSSID = null;
    private String apPass = null;
    private Inet4Address ipAddr = null;
    private String nodeName = null;
    /**
     * Lets a subclass that overrides this refuse equality with plain NwInfo, so equals stays
     * symmetric in both directions.
     */
    protected boolean canEqual(Object other) {return other instanceof NwInfo;}
    /**
     * Compares all six fields through their getters; two nulls count as equal, and apPass takes
     * part in the comparison.
     */
    @Override public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NwInfo)) return false;
        NwInfo other = (NwInfo) o;
        if (!other.canEqual(this)) return false;
        Object this$svcNwType = getSvcNwType();
        Object other$svcNwType = other.getSvcNwType();
        if (this$svcNwType == null ? other$svcNwType != null : !this$svcNwType.equals(other$svcNwType)) return false;
        Object this$apSSID = getApSSID();
        Object other$apSSID = other.getApSSID();
        if (this$apSSID == null ? other$apSSID != null : !this$apSSID.equals(other$apSSID)) return false;
        Object this$apBSSID = getApBSSID();
        Object other$apBSSID = other.getApBSSID();
        if (this$apBSSID == null ? other$apBSSID != null : !this$apBSSID.equals(other$apBSSID)) return false;
        Object this$apPass = getApPass();
        Object other$apPass = other.getApPass();
        if (this$apPass == null ? other$apPass != null : !this$apPass.equals(other$apPass)) return false;
        Object this$ipAddr = getIpAddr();
        Object other$ipAddr = other.getIpAddr();
        if (this$ipAddr == null ? other$ipAddr != null : !this$ipAddr.equals(other$ipAddr)) return false;
        Object this$nodeName = getNodeName();Object other$nodeName = other.getNodeName();
        if (this$nodeName == null ? other$nodeName != null : !this$nodeName.equals(other$nodeName)) return false;return true;
    }
    /**
     * Folds each field as result*59 + hash, using 43 for null; for example, a null first field
     * turns the starting 1 into 1*59+43 = 102.
     */
    @Override public int hashCode() {
        int result = 1;Object $svcNwType = getSvcNwType();result = result * 59 + ($svcNwType == null ? 43 : $svcNwType.hashCode());Object $apSSID = getApSSID();result = result * 59 + ($apSSID == null ? 43 : $apSSID.hashCode());Object $apBSSID = getApBSSID();result = result * 59 + ($apBSSID == null ? 43 : $apBSSID.hashCode());Object $apPass = getApPass();result = result * 59 + ($apPass == null ? 43 : $apPass.hashCode());Object $ipAddr = getIpAddr();result = result * 59 + ($ipAddr == null ? 43 : $ipAddr.hashCode());Object $nodeName = getNodeName();result = result * 59 + ($nodeName == null ? 43 : $nodeName.hashCode());return result;
    }
    public void setApBSSID(Mac apBSSID) {this.apBSSID = apBSSID;}
    public void setApPass(String apPass) {this.apPass = apPass;}
    public void setApSSID(String apSSID) {this.apSSID = apSSID;}
    public void setIpAddr(java.net.Inet4Address ipAddr) {this.ipAddr = ipAddr;}
    public void setSvcNwType(NdefBBeam.NwType svcNwType) {this.svcNwType = svcNwType;}
    public String toString() {return "NwInfo(svcNwType=" + getSvcNwType() + ", apSSID=" + getApSSID() + ", apBSSID=" + getApBSSID() + ", apPass=" + getApPass() + ", ipAddr=" + getIpAddr() + ", nodeName=" + getNodeName() + ")";}public NdefBBeam.NwType getSvcNwType() {return this.svcNwType;}public String getApSSID() {return this.apSSID;}public Mac getApBSSID() {return this.apBSSID;}public String getApPass() {return this.apPass;}public java.net.Inet4Address getIpAddr() {return this.ipAddr;}public String getNodeName() {return this.nodeName;}


    /**
     * Get the NwInfo object from WifiInfo provided from {@link android.net.wifi.WifiManager#getConnectionInfo()}.
     */
    public static NwInfo fromInfrastructure(WifiInfo wifiInfo) {
        NwInfo dst = new NwInfo();

        // Only the BSSID, SSID and type are filled, so the encoded form carries entries 1 and 2
        // only, with no passphrase, IP address or node name.
        Mac bssid = Mac.fromString(wifiInfo.getBSSID());
        String ssid = wifiInfo.getSSID();

        dst.setApBSSID(bssid);
        dst.setApSSID(ssid);
        dst.setSvcNwType(NwType.INFRASTRUCTURE);
        
        return dst;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static NwInfo fromWifiP2p(WifiP2pGroup group, InetAddress ipAddr) {
        // A null group is tolerated: owner, passphrase and SSID all stay null, and their entries
        // are later omitted.
        WifiP2pDevice owner = (group != null) ? group.getOwner() : null;
        String passphrase = (group != null) ? group.getPassphrase() : null;
        if (passphrase != null) {
            // Removes every double quote anywhere in the passphrase, not only the surrounding
            // ones.
            passphrase = passphrase.replace("\"", "");
        }
        NwInfo dst = new NwInfo();
        dst.setApBSSID((owner != null) ? Mac.fromString(owner.deviceAddress) : null);
        dst.setApPass(passphrase);
        dst.setApSSID((group != null) ? group.getNetworkName() : null);
        // An IPv6 or null address leaves ipAddr null, so entry 4 is not written.
        dst.setIpAddr((ipAddr instanceof Inet4Address) ? ((Inet4Address) ipAddr) : null);
        dst.setSvcNwType(NwType.WIFIDIRECT);

        return dst;
    }

    /**
     * Create structure from the TLV object of svcNwTypeBuf.
     */
    static NwInfo parse(TLV tlv) throws NdefParseException {
        NwInfo dst = new NwInfo();
        // The outer TLV type selects the network type, with UNKNOWN passed as the fallback for
        // values that match no constant.
        dst.svcNwType = NdefBBeam.enumValueOf(NwType.VALUES,
                NwType.UNKNOWN,
                Cast.unsignedShort(tlv.type));

        // The value holds a run of nested TLVs read in the same byte order toByteValue writes
        // them.
        ByteBuffer bb = ByteBuffer.wrap(tlv.value).order(NdefBBeam.BBEAM_ENDIAN);
        // Consumes entries until the value is exhausted. A truncated entry makes TLV.parse throw.
        // A repeated type overwrites the earlier value.
        while (bb.position() < bb.limit())
        {
            TLV svcBuffTlv = TLV.parse(bb);
            switch (svcBuffTlv.type)
            {
                case 1: // SSID
                {
                    // Decoded with the default charset, matching the encoder; the two devices must
                    // share a charset for non-ASCII SSIDs.
                    String ssid = new String(svcBuffTlv.value, Charset.defaultCharset());
                    // Drops the trailing NUL that toByteValue appends. The last character is
                    // removed whether or not it is NUL, so a lone NUL becomes an empty string.
                    if(ssid.length() >= 1) ssid = ssid.substring(0, ssid.length() - 1);

                    dst.apSSID = ssid;
                    break; 
                }
                case 2: // BSSID
                    dst.apBSSID = new Mac(Preconditions.<byte[]>checkNotNull(
                            svcBuffTlv.value,
                            "TLV SVCTYPE_BSSID mac=null"));
                    break;

                case 3: // passphrase
                {
                    String apPass = new String(svcBuffTlv.value, Charset.defaultCharset());
                    // The same trailing-byte trim as the SSID, undoing the NUL written by
                    // toByteValue.
                    if(apPass.length() >= 1) apPass = apPass.substring(0, apPass.length() - 1);
                    dst.apPass = apPass;
                    break; 
                }
                case 4: // IP address
                    try
                    {
                        // Four bytes give an address; for example, 192,168,49,1 becomes
                        // 192.168.49.1. Lengths other than 4 or 16 raise UnknownHostException. A
                        // 16-byte value that resolves to an IPv6 address fails the cast and lands
                        // in the generic catch.
                        dst.ipAddr = (Inet4Address) Inet4Address.getByAddress(svcBuffTlv.value);
                    }
                    catch (UnknownHostException e){
                        throw new NdefParseException("Invalid ipaddress");
                    }
                    catch (Exception e){
                        // Logs each raw byte before rejecting the record, so the bad value can be
                        // seen.
                        for(int j = 0; j < svcBuffTlv.value.length; j++){ Log.d("NdefBBeam", "" + svcBuffTlv.value[j]); }
                        throw new NdefParseException("Invalid ipaddress");
                    }
                    break;

                case 5: { // node name
                    String nodeName = new String(svcBuffTlv.value, Charset.defaultCharset());
                    if (nodeName.length() >= 1)
                        nodeName = nodeName.substring(0, nodeName.length() - 1);
                    dst.nodeName = nodeName;
                    break;
                }
                // Any nested type outside 1–5 rejects the whole record instead of being skipped.
                default:
                    throw new NdefParseException(
                            "Invalid Svctype=" + svcBuffTlv.type);
            }
        }

        return dst;
    }

    /**
     * Divide the bytes array required to make the svcNwTypeBuf by using TLV.
     */
    TLV toTLV() {
        byte[] svcBuff = toByteValue();
        TLV svcNwTlv = new TLV();
        // The outer type is the network type and the length mirrors the nested byte array, so
        // parse can rebuild both.
        svcNwTlv.type = svcNwType.getValue().shortValue();
        svcNwTlv.length = svcBuff.length;
        svcNwTlv.value = svcBuff;
        
        return svcNwTlv;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private byte[] toByteValue() {
        // Every entry written below must fit in these 128 bytes; a put beyond that throws
        // BufferOverflowException.
        ByteBuffer bb = ByteBuffer.wrap(new byte[128]).order(NdefBBeam.BBEAM_ENDIAN); // FIXME : size

        // Entries are written in fixed type order 1 to 5. For example, SSID "ab" becomes type 1,
        // length 3, then 'a','b',0, which is 7 bytes in all.
        if (apSSID != null)
        {
            byte[] value = apSSID.getBytes(Charset.defaultCharset());
            bb.putShort((short) 1); // u16 type (SSID)
            bb.putShort((short) (value.length + 1)); // u16 length
            bb.put(value);   // u8[n] value
            bb.put((byte) 0);    // u8 value(null文字)
        }

        if (apBSSID != null)
        {
            bb.putShort((short) 2); // BSSID
            // The BSSID carries no NUL, so its length is exactly the Mac array length.
            bb.putShort((short) apBSSID.toArray().length);
            bb.put(apBSSID.toArray());
        }
        
        if (apPass != null)
        {
            byte[] param1 = apPass.getBytes(Charset.defaultCharset());
            bb.putShort((short) 3); // passphrase
            bb.putShort((short) (param1.length + 1));
            bb.put(param1);
            bb.put((byte) 0);    // (null文字)
        }
        
        if (ipAddr != null)
        {
            // An Inet4Address yields 4 bytes, giving an entry of length 4.
            byte[] param3 = ipAddr.getAddress();
            bb.putShort((short) 4); // IP address
            bb.putShort((short) param3.length);
            bb.put(param3);
        }
        
        if (nodeName != null)
        {
            byte[] param2 = nodeName.getBytes(Charset.defaultCharset());
            bb.putShort((short) 5); // node name
            bb.putShort((short)(param2.length + 1));
            bb.put(param2);
            bb.put((byte) 0);    // (null文字)
        }

        // Trims the buffer to the bytes actually written; with every field null this is an empty
        // array, and toTLV then reports length 0.
        return Arrays.copyOf(bb.array(), bb.position());
    }

    // NodeNameかIpAddrが取得できない場合、NDEFを不正とみなす
    boolean isValidateRecivedData() {
        // Example: an IP address alone passes. With no IP, a node name received as a lone NUL
        // parses to "" and the record fails.
        boolean areVlidData = (ipAddr != null);
        if (!areVlidData) areVlidData = (nodeName != null && nodeName.length() != 0);
        return areVlidData;
    }
}
