/*
 * Declares how one MIB value is fetched from a device address by OID string. MibType names the
 * wire type and the Java class that value comes back as.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public interface MibPortAdapter {
    enum MibType {
        Integer32(Integer.class),
        UnisgnedInteger(Long.class),
        Counter32(Long.class),
        Gauge32(Long.class),
        TimeTicks(Long.class),
        OctetString(ByteBuffer.class),
        PhysicalAddress(ByteBuffer.class),
        DisplayString(String.class),
        OID(String.class),
        NetworkAddress(InetAddress.class),
        Null(Object.class);

        /**
         * The class getValue returns for this type: for example, Counter32 comes back as Long and
         * OctetString as ByteBuffer.
         */
        private Class<?> valueClazz;

        private MibType(Class<?> valueClazz) {
            this.valueClazz = valueClazz;
        }

        public Class<?> getValueClass() {
            return valueClazz;
        };
    };

    <T> T getValue(InetAddress address, String oid, MibType type, Class<T> valueClazz) throws MibControlException;
}
