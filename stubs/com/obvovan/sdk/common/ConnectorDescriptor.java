/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common;

import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk.AsnOctets;

import java.util.HashMap;
import java.util.Map;

/**
 * A device found by a discovery, before a connector is made for it: its identifier and the values
 * it answered, by key (DeviceQueryKey).
 */
public abstract class ConnectorDescriptor {

    /** What a device can be used for. */
    public enum Function {
        Print,
        Scan,
        Fax
    }

    /** Keys of the values a discovery reads from a device. */
    public static class DeviceQueryKey {
        public static final String ModelName = "ModelName";
        public static final String VendorName = "VendorName";
        public static final String NodeName = "NodeName";
        public static final String MacAddress = "MacAddress";
        public static final String Location = "Location";
        public static final String WidiMac = "WidiMac";
        public static final String FuncLock = "FuncLock";

        public static class Print {
            public static final String PrintFuncLock = "PrintFuncLock";
        }
    }

    protected final Map<String, Object> values = new HashMap<>();

    public abstract String getDescriptorIdentifier();

    /** A connector for this device, or null when it cannot be reached or does not validate. */
    public abstract IConnector createConnector(CountrySpec countrySpec);

    public abstract boolean support(Function function);

    public String getModelName() {
        return getStringValue(DeviceQueryKey.ModelName);
    }

    public String getVendorName() {
        return getStringValue(DeviceQueryKey.VendorName);
    }

    /** Sets a value by hand (e.g. the model the user picked), as if the device had answered it. */
    public void setConnectorValue(String key, AsnOctets value) {
        values.put(key, value.getBytes());
    }

    /** The value of a key as text; "" when the device gave none. */
    public String getStringValue(String key) {
        Object v = values.get(key);
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        return v == null ? "" : v.toString();
    }

    /** The value of a key decoded as UTF-8 text; "" when the device gave none. */
    public String getMultiByteStringValue(String key) {
        Object v = values.get(key);
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        return v == null ? "" : v.toString();
    }

    /** The value of a key as a number; null when the device gave none or not a number. */
    public Integer getIntegerValue(String key) {
        Object v = values.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return Integer.valueOf(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
