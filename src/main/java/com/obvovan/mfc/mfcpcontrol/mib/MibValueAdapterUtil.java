/*
 * Adapters that turn a raw MibPortAdapter read into a typed value, each taking the address and OID
 * from MibValueAdapterArgs. The integer, display-string and octet-string adapters call
 * mibPort.getValue with a fixed MibType. The others wrap one of these and convert its result:
 * bytes decoded to text, values mapped back to map keys or enum constants, or an integer folded
 * into one of two constants. Shared instances of the base adapters sit at the end.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;

public class MibValueAdapterUtil {
    public static class IntegerAdapter implements MibValueAdapter<Integer> {

        @Override
        public Integer getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            return mibPort.getValue(oa.getInetAddress(), oa.getOidString(), MibPortAdapter.MibType.Integer32, Integer.class);
        }
    }

    public static class DisplayStringAdapter implements MibValueAdapter<String> {
        @Override
        public String getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            return mibPort.getValue(oa.getInetAddress(), oa.getOidString(), MibPortAdapter.MibType.DisplayString, String.class);
        }
    }

    public static class OctetStringAdapter implements MibValueAdapter<byte[]> {
        @Override
        public byte[] getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            ByteBuffer bb = mibPort.getValue(oa.getInetAddress(), oa.getOidString(), MibPortAdapter.MibType.OctetString, ByteBuffer.class);
            // A null read passes through as null; otherwise the buffer's whole backing array is
            // returned, regardless of its position or limit.
            return (bb != null) ? bb.array() : null;
        }
    }

    public static class Utf8StringAdapter implements MibValueAdapter<String> {
        private OctetStringAdapter octetAdap = new OctetStringAdapter();
        @Override
        public String getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            byte[] octs = octetAdap.getValue(mibPort, oa);

            try {
                // Null bytes stay null. The checked exception for an unknown charset name is
                // rethrown unchecked, so getValue's signature keeps only MibControlException.
                return (octs != null) ? new String(octs, "UTF8") : null;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reverse lookup from value to key: with a map {ON->1, OFF->0}, a read of 1 becomes ON.
     */
    public static class TypedAdapter<TV, V> implements MibValueAdapter<TV> {
        private final MibValueAdapter<V> parentAdapter;
        private final Map<TV, V> typedMap;
        private final TV defaultType;

        public TypedAdapter(MibValueAdapter<V> parentAdapter, Map<TV, V> typedMap, TV defaultType) {
            this.parentAdapter = parentAdapter;
            this.typedMap = typedMap;
            this.defaultType = defaultType;
        }

        @Override
        public TV getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            V pv = parentAdapter.getValue(mibPort, oa);
            // If no entry holds the parent's value, the scan is skipped and getDefaultType
            // decides. If several keys share a value, the first key met in the map's iteration
            // order wins.
            if (typedMap.containsValue(pv)) {
                for (Map.Entry<TV, V> en : typedMap.entrySet()) {
                    if (en.getValue().equals(pv)) {
                        return en.getKey();
                    }
                }
            }

            return getDefaultType(pv);
        }

        /**
         * Subclasses can override this to choose a fallback from the unmatched value; by default
         * it ignores pv and returns the constructor's defaultType.
         */
        protected TV getDefaultType(V pv) {
            return defaultType;
        }
    }

    public static class EnumAdapter<EV extends Enum<EV>, V> implements MibValueAdapter<EV> {
        private final MibValueAdapter<V> parentAdapter;
        private final EnumMapEx<EV, V> enumMap;
        /**
         * Taken from enumMap when the adapter is built, and returned whenever enumMap.valueOf
         * finds no constant for the value read.
         */
        private final EV EVAL_UNKNOWN;

        public EnumAdapter(MibValueAdapter<V> parentAdapter, EnumMapEx<EV, V> enumMap) {
            this.parentAdapter = parentAdapter;
            this.enumMap = enumMap;
            this.EVAL_UNKNOWN = enumMap.getUNKNOWN();
        }

        /**
         * Adds a mapping to this adapter's enumMap and returns this, so calls can be chained after
         * construction.
         */
        public EnumAdapter<EV, V> putMap(EV ev, V v) {
            enumMap.put(ev, v);
            return this;
        }

        /**
         * Builds an empty EnumMapEx for evClass with eValUnknown as its fallback; mappings are
         * then added through putMap.
         */
        public EnumAdapter(MibValueAdapter<V> parentAdapter, Class<EV> evClass, EV eValUnknown) {
            this(parentAdapter, new EnumMapEx<EV, V>(evClass, eValUnknown));
        }

        @Override
        public EV getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            V v = parentAdapter.getValue(mibPort, oa);
            EV ev = enumMap.valueOf(v);
            if (ev != null) {
                return ev;
            }


            // With no match, the result is the map's unknown constant, or null if none was given.
            if (EVAL_UNKNOWN != null) {
                return EVAL_UNKNOWN;
            } else {
                return null;
            }
        }
    }

    public static class EnumBooleanAdapter<EV extends Enum<EV>> implements MibValueAdapter<EV> {
        private final MibValueAdapter<Integer> parentAdapter;
        private final EV enumIfNotZero;
        private final EV enumIfZero;

        public EnumBooleanAdapter(MibValueAdapter<Integer> parentAdapter, EV enumIfNotZero, EV enumIfZero) {
            this.parentAdapter = parentAdapter;
            this.enumIfNotZero = enumIfNotZero;
            this.enumIfZero = enumIfZero;
        }

        @Override
        public EV getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            // Any nonzero value, such as 2 or -1, maps to enumIfNotZero, and only 0 maps to
            // enumIfZero. Unlike the other adapters, a null read raises MibControlException
            // instead of returning null.
            Integer v = parentAdapter.getValue(mibPort, oa);
            if (v != null) {
                return (v != 0) ? enumIfNotZero : enumIfZero;
            } else {
                throw new MibControlException("the value is null.");
            }
        }
    }

    public static class CharsetStringAdapter implements MibValueAdapter<String> {
        private final OctetStringAdapter parentAdapter = new OctetStringAdapter();
        private final Charset sourceCharset;

        public CharsetStringAdapter(Charset sourceCharset) {
            this.sourceCharset = sourceCharset;
        }

        @Override
        public String getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException {
            byte[] pv = parentAdapter.getValue(mibPort, oa);
            // new String(byte[], Charset) replaces malformed input instead of throwing, so no
            // catch is needed here.
            return (pv != null) ? new String(pv, sourceCharset) : null;
        }
    }

    /**
     * These adapters keep no per-call state, so one instance can serve every OID.
     */
    public final static IntegerAdapter INTEGER = new IntegerAdapter();
    public final static DisplayStringAdapter STRING =new DisplayStringAdapter();
    public final static OctetStringAdapter OCTET_STRING = new OctetStringAdapter();
    @Deprecated public final static Utf8StringAdapter UTF8STRING = new Utf8StringAdapter();
}
