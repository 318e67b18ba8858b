package com.obvovan.mfc.mfcpcontrol.func;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.mib.CharsetRoman8;
import com.obvovan.mfc.mfcpcontrol.mib.CharsetUnknown;
import com.obvovan.mfc.mfcpcontrol.mib.EnumMapEx;
import com.obvovan.mfc.mfcpcontrol.mib.HashMapEx;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.CharsetStringAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.EnumAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.EnumBooleanAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.TypedAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.OidArrayReadOnly;
import com.obvovan.mfc.mfcpcontrol.mib.OidStructArrayReadOnly;
import com.obvovan.mfc.mfcpcontrol.mib.OidValue;
import com.obvovan.mfc.mfcpcontrol.mib.OidValueBase;
import com.obvovan.mfc.mfcpcontrol.mib.OidValueReadOnly;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueList;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Map;

import static com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.INTEGER;
import static com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.OCTET_STRING;
import static com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.STRING;
import static com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil.UTF8STRING;

@SuppressWarnings("unused")
public class OidFactory {
    /**
     * Declared in ascending size; valueOfSortedLarge gives the descending order.
     */
    public enum BrPrinterIconsType {
        UNKNOWN,
        Px48,
        Px128,
        Px512,
        ;

        /**
         * Largest first, without UNKNOWN.
         */
        public static BrPrinterIconsType[] valueOfSortedLarge() {
            return valueOfSortedLarge(false);
        }

        /**
         * A new array is returned on each call, so a caller may reorder it. UNKNOWN comes last,
         * and only when withUnknown is true.
         */
        public static BrPrinterIconsType[] valueOfSortedLarge(boolean withUnknown) {
            if(withUnknown) {
                return new BrPrinterIconsType[] { Px512, Px128, Px48, UNKNOWN };
            }
            return new BrPrinterIconsType[] { Px512, Px128, Px48 };
        }
    }
    public static final Integer MIB_VAL_BR_PRINTER_ICONS_48X48 = 1;
    public static final Integer MIB_VAL_BR_PRINTER_ICONS_128X128 = 2;
    public static final Integer MIB_VAL_BR_PRINTER_ICONS_512X512 = 3;
    /**
     * UNKNOWN is given to the map as its unknown value; the three sizes map to codes 1 to 3.
     */
    private static final EnumMapEx<BrPrinterIconsType, Integer> BR_PRINTER_ICONS_TYPE_MAP =
            new EnumMapEx<>(BrPrinterIconsType.class, BrPrinterIconsType.UNKNOWN)
                    .putMap(BrPrinterIconsType.Px48, MIB_VAL_BR_PRINTER_ICONS_48X48)
                    .putMap(BrPrinterIconsType.Px128, MIB_VAL_BR_PRINTER_ICONS_128X128)
                    .putMap(BrPrinterIconsType.Px512, MIB_VAL_BR_PRINTER_ICONS_512X512);

    public enum HeadCleaningMode {
        UNKNOWN,
        Normal,
        Power,
        SuperPower
    }
    public enum HeadCleaningColor {
        UNKNOWN,
        All,
        ColorOnly,
        BlackOnly
    }

    public static class BrHeadCleaningType {
        public final HeadCleaningMode MODE;
        public final HeadCleaningColor COLOR;

        public static final BrHeadCleaningType UNKNOWN = new BrHeadCleaningType(
                HeadCleaningMode.UNKNOWN, HeadCleaningColor.UNKNOWN);

        /**
         * Package-private, so outside code gets instances only from this package or through
         * UNKNOWN.
         */
        BrHeadCleaningType(HeadCleaningMode mode, HeadCleaningColor color) {
            this.MODE = mode;
            this.COLOR = color;
        }

        /**
         * A subclass that adds state should override this so that its instances and plain
         * BrHeadCleaningType never compare equal.
         */
        protected boolean canEqual(Object other) {
            return other instanceof BrHeadCleaningType;
        }

        @Override
        public boolean equals(Object other) {
            if(other == this) {
                return true;
            }
            if(!(other instanceof BrHeadCleaningType)) {
                return false;
            }
            BrHeadCleaningType that = (BrHeadCleaningType) other;
            // Also asking the other side keeps equals symmetric if a subclass narrows canEqual.
            if(!that.canEqual(this)) {
                return false;
            }
            if(this.MODE == null ? that.MODE != null : !this.MODE.equals(that.MODE)) {
                return false;
            }
            if(this.COLOR == null ? that.COLOR != null : !this.COLOR.equals(that.COLOR)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Must stay consistent with equals. A null field counts as 43. With both fields null
            // the result is (43 + 59) * 59 + 43 = 6061.
            int result = (this.MODE == null ? 43 : this.MODE.hashCode()) + 59;
            return result * 59 + (this.COLOR == null ? 43 : this.COLOR.hashCode());
        }

        @Override
        public String toString() {
            // Prints mode and colour separated by a comma, for example "Power,BlackOnly".
            return String.format("%s,%s", this.MODE, this.COLOR);
        }
    }
    /**
     * The tens digit encodes the mode (0 Normal, 1 Power, 2 SuperPower) and the units digit the
     * colour (1 All, 2 ColorOnly, 3 BlackOnly). For example, Power with BlackOnly is 13. Pairs
     * with an UNKNOWN part have no code. Lookups depend on the value-based equals and hashCode,
     * since the keys are fresh instances.
     */
    private static final Map<BrHeadCleaningType, Integer> BR_HEAD_CLEANING_TYPE_MAP =
            new HashMapEx<BrHeadCleaningType, Integer>()
            .putMap(new BrHeadCleaningType(HeadCleaningMode.Normal, HeadCleaningColor.All), 1)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.Normal, HeadCleaningColor.ColorOnly), 2)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.Normal, HeadCleaningColor.BlackOnly), 3)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.Power, HeadCleaningColor.All), 11)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.Power, HeadCleaningColor.ColorOnly), 12)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.Power, HeadCleaningColor.BlackOnly), 13)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.SuperPower, HeadCleaningColor.All), 21)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.SuperPower, HeadCleaningColor.ColorOnly), 22)
            .putMap(new BrHeadCleaningType(HeadCleaningMode.SuperPower, HeadCleaningColor.BlackOnly), 23);
    /**
     * Equal by value to BrHeadCleaningType.UNKNOWN, though it is a separate instance.
     */
    private static final BrHeadCleaningType BR_HEAD_CLEANING_TYPE_UNKNOWN =
            new BrHeadCleaningType(HeadCleaningMode.UNKNOWN, HeadCleaningColor.UNKNOWN);

    public enum BrFaxStorageMemory {
        INVALID,
        NotFull,
        Full
    }

    public static final Integer MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_PRINT = 1;
    public static final Integer MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_STORAGE = 2;
    public static final Integer MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_STORAGE_PRINT = 3;
    public static final Integer MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_CACHE = 4;
    public static final Integer MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_CACHE_PRINT = 5;

    public enum BrSupportedFaxMemoryReceiveMode {
        UNKNOWN,
        Print,
        Storage,
        StoragePrint,
        Cache,
        CachePrint
    }
    /**
     * Shared by brSupportedFaxMemoryReceiveMode and brCurrentFaxMemoryReceiveMode, so both decode
     * codes 1 to 5 the same way.
     */
    private static final Map<BrSupportedFaxMemoryReceiveMode, Integer> BR_SUPPORTED_FAX_MEMORY_RECEIVE_MODE_MAP =
            new HashMapEx<BrSupportedFaxMemoryReceiveMode, Integer>()
            .putMap(BrSupportedFaxMemoryReceiveMode.Print, MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_PRINT)
            .putMap(BrSupportedFaxMemoryReceiveMode.Storage, MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_STORAGE)
            .putMap(BrSupportedFaxMemoryReceiveMode.StoragePrint, MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_STORAGE_PRINT)
            .putMap(BrSupportedFaxMemoryReceiveMode.Cache, MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_CACHE)
            .putMap(BrSupportedFaxMemoryReceiveMode.CachePrint, MIB_VAL_BR_FAX_MEMORY_RECEIVE_MODE_CACHE_PRINT);

    public static final Integer MIB_VAL_BR_LABEL_PRINT_FORMAT_BRJPC = 1;
    public static final Integer MIB_VAL_BR_LABEL_PRINT_FORMAT_HBP = 2;

    /**
     * This range starts at 0, unlike the cartridge and fax codes.
     */
    public static final Integer MIB_VAL_BR_DIAL_PREFIX_OFF = 0;
    public static final Integer MIB_VAL_BR_DIAL_PREFIX_ON = 1;
    public static final Integer MIB_VAL_BR_DIAL_PREFIX_ALWAYS = 2;

    public static final Integer MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_BLACK = 1;
    public static final Integer MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_YELLOW = 2;
    public static final Integer MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_CYAN= 3;
    public static final Integer MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_MAGENTA= 4;

    public enum LangFamily implements MibvalInterface<Integer> {
        UNKNOWN(0),
        other(1),
        Automatic(2),
        PCL(3),
        HPGL(4),
        PJL(5),
        PS(6),
        IPDS(7),
        EPSON(8),
        PCLXL(9),
        MODE1030(10),
        XL2HB(11),
        PDF(12),
        XPS(13),
        JPEG(14),
        PWG(15),
        BVR(16),
        BRJPC(17),
        HBP(18),
        ;

        private final Integer mibval;
        public Integer getMibval() {
            return this.mibval;
        }
        LangFamily(int i) {
            this.mibval = i;
        }
    }

    public enum DeviceStatus {
        Unknown,
        Running,
        Warning,
        Testing,
        Down
    }

    public enum BrEnable {
        Disable,
        Enable
    }

    public enum BrSupported {
        NotSupported,
        Supported
    }

    public enum BrStationIDType {
        UNKNOWN,
        Fax,
        Tel,
        Name
    }

    public enum BrDialPrefix {
        UNKNOWN,
        Off,
        On,
        Always
    }

    public enum BrSupplyType {
        Unknown,
        Cartridge,
        SimpleCartridge,
        Tank
    }

    public enum BrMySoraClientStatus implements MibvalInterface<Integer> {
        Initializing(0),
        Unregistered(1),
        Registered(2),
        ConnectErrorOnUnregistered(3),
        ConnectErrorOnRegistered(4),
        ClockError(5),
        ExpirationError(6),
        InternalErrorOnUnregistered(7),
        InternalErrorOnRegistered(8),
        DnsErrorA(9),
        DnsErrorB(10),
        ;

        /**
         * Not final, and boxed to Integer by getMibval on each call.
         */
        private int mibValue;

        BrMySoraClientStatus(int mibValue) {
            this.mibValue = mibValue;
        }

        @Override
        public Integer getMibval() {
            return this.mibValue;
        }
    }

    /**
     * Placeholder default handed to the adapter in prtLocalizationCharacterSet. Its -1 is not one
     * of the codes in the map.
     */
    private static final Charset CHARSET_UNKNOWN_DUMMY = new CharsetUnknown(-1);
    /**
     * Keys are charsets and values are the numeric codes. Every key comes from createCharset, so a
     * charset the platform lacks still has an entry.
     */
    private static final Map<Charset, Integer> MIBLANGCODE2CHARSET_MAP = new HashMapEx<Charset, Integer>()
            .putMap(createCharset("hp-roman8", 2004), 2004)
            .putMap(createCharset("ISO-8859-2", 5), 5)
            .putMap(createCharset("ISO-8859-9", 12), 12)
            .putMap(createCharset("ISO-8859-5", 8), 8)
            .putMap(createCharset("Shift_JIS", 17), 17)
            .putMap(createCharset("UTF-8", 106), 106)
            ;
    /**
     * Built from every constant's own code, UNKNOWN(0) included. A new constant joins the map
     * through its constructor argument alone.
     */
    private static final EnumMapEx<LangFamily, Integer> LANG_FAMILY_MAP =
            createEnumMap(LangFamily.values(), LangFamily.class, LangFamily.UNKNOWN);
    /**
     * Unknown is both code 1 and the fallback in hrDeviceStatus, so a real 1 and any unmapped code
     * both read as Unknown.
     */
    private static final Map<DeviceStatus, Integer> DEVICE_STATUS_MAP = new HashMapEx<DeviceStatus, Integer>()
            .putMap(DeviceStatus.Unknown, 1)
            .putMap(DeviceStatus.Running, 2)
            .putMap(DeviceStatus.Warning, 3)
            .putMap(DeviceStatus.Testing, 4)
            .putMap(DeviceStatus.Down, 5)
            ;

    /**
     * Supply type codes start at 0, so a 0 read from the device means Cartridge, not an unset
     * value.
     */
    public static final Integer MIB_VAL_BR_INFO_SUPPLYTYPE_CARTRIDGE = 0;
    public static final Integer MIB_VAL_BR_INFO_SUPPLYTYPE_SIMPLE_CARTRIDGE = 1;
    public static final Integer MIB_VAL_BR_INFO_SUPPLYTYPE_TANK = 2;
    private static final Map<BrSupplyType, Integer> BR_INFO_SUPPLYTYPE_MAP = new HashMapEx<BrSupplyType, Integer>()
            .putMap(BrSupplyType.Cartridge, MIB_VAL_BR_INFO_SUPPLYTYPE_CARTRIDGE)
            .putMap(BrSupplyType.SimpleCartridge, MIB_VAL_BR_INFO_SUPPLYTYPE_SIMPLE_CARTRIDGE)
            .putMap(BrSupplyType.Tank, MIB_VAL_BR_INFO_SUPPLYTYPE_TANK)
            ;

    /**
     * The fallback is Unregistered, not a separate unknown constant. An unmapped code therefore
     * reads the same as a real Unregistered(1).
     */
    private static final EnumMapEx<BrMySoraClientStatus, Integer> BR_MY_SORA_CLIENT_STATUS_MAP =
            createEnumMap(BrMySoraClientStatus.values(), BrMySoraClientStatus.class, BrMySoraClientStatus.Unregistered);

    public enum BrVisible {
        Invisible,
        Visible
    }

    protected static class EmptyPortAdapter implements MibPortAdapter {
        @Override
        public <T> T getValue(InetAddress inetAddress, String mib, MibType mibType, Class<T> entityClass)
                throws MibControlException {
            // Thrown for every read, whatever the address, oid or type asked for.
            throw new MibControlException("No Port Adaper set");
        }
    }

    private final MibPortAdapter mibPortAdapter;

    /**
     * Create MibPort factory. Value of returned mib connection oid via this factory will be directly by
     * given mibPortAdapter.
     */
    public OidFactory(MibPortAdapter mibPortAdapter) {
        this.mibPortAdapter = mibPortAdapter;
    }

    /**
     * Create MibPort factory. Value of returned mib connection oid via this factory will throw MibControlException
     * because of {@link EmptyPortAdapter}.
     */
    public OidFactory() {
        // Oids from this factory can still be built and addressed, but any read fails until a real
        // adapter is used.
        this(new EmptyPortAdapter());
    }

    /**
     * Set {@link MibPortAdapter} or inetAddress if oid connection type to any if this factory.
     * @param port Connection-type to precondition for
     * @param <T> Connection-type
     * @return passed port
     */
    protected <T extends MibConnectionInterface<T>> T precondition(T port) {
        // The address is read once, when the oid is built. A later setInetAddress on this factory
        // does not reach oids already returned. A null address leaves the port's own address
        // untouched, and only OidValueBase ports take one at all.
        InetAddress address = getInetAddress();
        if(address != null && port instanceof OidValueBase) {
            ((OidValueBase) port).setInetAddress(address);
        }
        // Always set, even when no address is known. With the no-argument constructor this is an
        // EmptyPortAdapter, so every read from the port throws MibControlException.
        port.setMibPortAdapter(mibPortAdapter);
        return port;
    }

    /**
     * Null until setInetAddress is called. precondition then leaves the port's address as it is.
     */
    private InetAddress inetAddress;

    protected InetAddress getInetAddress() {
        return this.inetAddress;
    }

    /**
     * Set InetAddress to represent target of Oid connection.
     * @param inetAddress InetAddress to connect to.
     * @return this (method chain)
     */
    public OidFactory setInetAddress(InetAddress inetAddress) {
        // Returns this for chaining. Passing null stops later oids from being given an address.
        this.inetAddress = inetAddress;
        return this;
    }

    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.1
     *   <p>Fax Memory Receive Max count.</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.1.0
     */
    public OidValueReadOnly<Integer> brFaxMemoryReceiveMaxCount() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.1.0", INTEGER));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.2
     *   <p>Fax Memory Receive Count.</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.2.0
     */
    public OidValueReadOnly<Integer> brFaxMemoryReceiveCount() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.2.0", INTEGER));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.3
     *   <p>Fax Memory Receive Near Full Count.</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.3.0
     */
    public OidValueReadOnly<Integer> brFaxMemoryReceiveNearFullCount() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.3.0", INTEGER));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.4
     *   <p>Fax Memory Receive Memory Full.</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.4.0
     */
    public OidValueReadOnly<BrFaxStorageMemory> brFaxMemoryReceiveMemoryFull() {
        // In every EnumBooleanAdapter here the positive constant comes first and the negative
        // second. Swapping them inverts the reading.
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.4.0",
                new EnumBooleanAdapter<>(INTEGER, BrFaxStorageMemory.Full, BrFaxStorageMemory.NotFull)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.5
     *   <p>New Fax Memory Receive Count. (Number of unread fax data)</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.5.0
     */
    public OidValueReadOnly<Integer> brNewFaxMemoryReceiveCount() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.5.0", INTEGER));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.2.101.2.1.1.0
     *   <p>Fax Supported</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.2.101.2.1.1.0
     */
    public OidValueReadOnly<BrSupported> brFaxSupported() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.2.101.2.1.1.0",
                new EnumBooleanAdapter<>(INTEGER, BrSupported.Supported, BrSupported.NotSupported)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.65.1
     *   <p>Copy Quality Scan</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.65.1.0
     */
    public OidValueReadOnly<BrSupported> brCopyQualityScanSupported() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.65.1.0",
                new EnumBooleanAdapter<>(INTEGER, BrSupported.Supported, BrSupported.NotSupported)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.65.2
     *   <p>Copy Quality Print</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.65.2.0
     */
    public OidValueReadOnly<BrSupported> brCopyQualityPrintSupported() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.65.2.0",
                new EnumBooleanAdapter<>(INTEGER, BrSupported.Supported, BrSupported.NotSupported)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.1.0
     *   <p>Printer Icons Count</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.1.0
     */
    public OidValueReadOnly<Integer> brPrinterIconsCount() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.1.0", INTEGER));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.{1}index{2}
     *   <p>Printer Icons Type</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.2.{index}
     */
    public OidArrayReadOnly<BrPrinterIconsType> brPrinterIconsType() {
        // The base oid has no trailing index; each element's index is appended to it. Column 2
        // holds the icon type and column 3 its URL.
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.2",
                new EnumAdapter<>(INTEGER, BR_PRINTER_ICONS_TYPE_MAP)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.{1}index{3}
     *   <p>Printer Icons URL</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.3.{index}
     */
    public OidArrayReadOnly<String> brPrinterIconsURL() {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.3", STRING));
    }
    /**
     * <p>Array Element of 'BrPrinterIconsType' and 'BrPrinterIconsURL'</p>
     * @return Oid Array-structure consist of oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.1.0,
     *         1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.2.{index} and 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.59.2.1.3.{index}
     */
    public OidStructArrayReadOnly<BrPrinterIconsType, String> brPrinterIcons() {
        // The count, type and URL oids are each built through precondition before the struct wraps
        // them, so all three share this factory's address and adapter. Only this struct gets a
        // count oid; the other structs here pass null.
        return precondition(new OidStructArrayReadOnly<>(brPrinterIconsCount(), brPrinterIconsType(), brPrinterIconsURL()));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.6.1.2.{index}
     *   <p>Supported Fax Memory Receive Mode</p>
     *   <p>Possible Value: Print(1), Storage(2), StoragePrint(3), Cache(4), CachePrint(5)</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.6.1.2.{index}
     */
    public OidArrayReadOnly<BrSupportedFaxMemoryReceiveMode> brSupportedFaxMemoryReceiveMode() {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.6.1.2",
                new TypedAdapter<>(INTEGER, BR_SUPPORTED_FAX_MEMORY_RECEIVE_MODE_MAP, BrSupportedFaxMemoryReceiveMode.UNKNOWN)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.7.0
     *   <p>Current Fax Memory Receive Mode</p>
     *   <p>Possible Value: Print(1), Storage(2), StoragePrint(3), Cache(4), CachePrint(5)</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.7.0
     */
    public OidValue<BrSupportedFaxMemoryReceiveMode> brCurrentFaxMemoryReceiveMode() {
        // The only writable oid in this factory. It shares the code map and UNKNOWN fallback with
        // the read-only supported-modes array.
        return precondition(new OidValue<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.61.7.0",
                new TypedAdapter<>(INTEGER, BR_SUPPORTED_FAX_MEMORY_RECEIVE_MODE_MAP, BrSupportedFaxMemoryReceiveMode.UNKNOWN)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.67.1.0
     *   <p>Dial Prefix</p>
     *   <p>Possible Value: Off(0), On(1), Always(2)</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.67.1.0
     */
    public OidValueReadOnly<BrDialPrefix> brDialPrefix() {
        // The code map is built anew on each call. Off is 0 here, whereas most other codes in this
        // file start at 1.
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.67.1.0",
                new EnumAdapter<>(INTEGER, BrDialPrefix.class, BrDialPrefix.UNKNOWN)
                        .putMap(BrDialPrefix.Off, MIB_VAL_BR_DIAL_PREFIX_OFF)
                        .putMap(BrDialPrefix.On, MIB_VAL_BR_DIAL_PREFIX_ON)
                        .putMap(BrDialPrefix.Always, MIB_VAL_BR_DIAL_PREFIX_ALWAYS))
        );
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.67.2.0
     *   <p>Dial Prefix Number</p>
     *   <p>Possible Value: Octet String</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.67.2.0
     */
    public OidValueReadOnly<String> brDialPrefixNumber(Charset charset) {
        // The caller picks the decoding, for example a charset read through
        // prtLocalizationCharacterSet.
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.67.2.0", new CharsetStringAdapter(charset)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.{1}index{2}
     *   <p>Supply Cartridge Color(Position Number)</p>
     *   <p>Possible Value: 1-Black, 2-Yellow, 3-Cyan, 4-Magenta.</p>
     * @return Oid-Array describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.2.{pos}
     */
    public OidArrayReadOnly<CMYK> brSupplyCartridgeColor() {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.2",
                new EnumAdapter<>(INTEGER, CMYK.class, CMYK.UNKNOWN)
                        .putMap(CMYK.Black, MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_BLACK)
                        .putMap(CMYK.Yellow, MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_YELLOW)
                        .putMap(CMYK.Cyan, MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_CYAN)
                        .putMap(CMYK.Magenta, MIB_VAL_BR_SUPPLY_CARTRIDGE_COLOR_MAGENTA)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.{1}index{3}
     *   <p>Supply Cartridge Number</p>
     *   <p>Possible Value: (Cartridge Number)</p>
     * @return Oid-Array describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.3.{pos}
     */
    public OidArrayReadOnly<String> brSupplyCartridgeNumber() {
        // Decoded as UTF-8, while the other plain string oids here use STRING.
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.3", UTF8STRING));
    }
    /**
     * <p>Array Element of 'BrSupplyCartridgeColor' and 'BrSupplyCartridgeNumber'</p>
     * @return Oid Array-structure consist of oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.2.{index} and 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.3.{index} with same index
     */
    public OidStructArrayReadOnly<CMYK, String> brSupplyCartridge() {
        // No count oid is given. The pairing relies on colour and number using the same index
        // under columns 2 and 3.
        return precondition(new OidStructArrayReadOnly<>(null, brSupplyCartridgeColor(), brSupplyCartridgeNumber()));
    }
    /**
     * 1.3.6.1.4.1.2435.2.4.3.2435.5.39.1.0
     *   <p>Brscan Brpho Supported</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.4.3.2435.5.39.1.0
     */
    public OidValueReadOnly<BrSupported> brPhoenixSupported() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.4.3.2435.5.39.1.0",
                new EnumBooleanAdapter<>(INTEGER, BrSupported.Supported, BrSupported.NotSupported)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.4.3.2435.5.39.2.0
     *   <p>Brscan Brpho Enable</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.4.3.2435.5.39.2.0
     */
    public OidValueReadOnly<BrEnable> brPhoenixEnable() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.4.3.2435.5.39.2.0",
                new EnumBooleanAdapter<>(INTEGER, BrEnable.Enable, BrEnable.Disable)));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.{1}index{2}
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.2.{index}
     */
    public OidArrayReadOnly<BrStationIDType> brStationIDType() {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.2",
                new EnumAdapter<>(INTEGER, BrStationIDType.class, BrStationIDType.UNKNOWN)
                    .putMap(BrStationIDType.Fax, 1)
                    .putMap(BrStationIDType.Tel, 2)
                    .putMap(BrStationIDType.Name, 3)
                ));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.{1}index{3}
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.3.{index}
     */
    public OidArrayReadOnly<String> brStationID(Charset charset) {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.3", new CharsetStringAdapter(charset)));
    }
    /**
     * <p>Array Element of 'BrStationIDType' and 'BrStationID'</p>
     * @return Oid Array-structure consist of oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.2.{index} and 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.68.1.1.3.{index}
     */
    public OidStructArrayReadOnly<BrStationIDType, String> brStations(Charset charset) {
        // The charset applies only to the station strings; the type column is read as an integer.
        return precondition(new OidStructArrayReadOnly<BrStationIDType, String>(null, brStationIDType(), brStationID(charset)));
    }

    /**
     * 1.3.6.1.4.1.2435.2.4.3.2435.5.36.33.0
     * <p>Brscan MySoraClientStatus</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.4.3.2435.5.36.33.0
     */
    public OidValueReadOnly<BrMySoraClientStatus> brMySoraClientStatus() {
        // Uses the same Unregistered fallback as the map, so an unexpected code cannot be told
        // apart from Unregistered.
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.4.3.2435.5.36.33.0",
                new TypedAdapter<>(
                        INTEGER,
                        BR_MY_SORA_CLIENT_STATUS_MAP,
                        BrMySoraClientStatus.Unregistered)));
    }

    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.1.0
     * <p>Brother Serial Number</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.1.0
     */
    public OidValueReadOnly<String> brInfoSerialNumber() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.1.0", STRING));
    }

    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.6.0
     *  <p>Printer U Status</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.6.0
     */
    public OidValueReadOnly<Integer> brInfoPrinterUStatus() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.6.0", INTEGER));
    }

    /**
     * 1.3.6.1.2.1.43.18.1.1.6.1.1
     *  <p>Most serious Alert Location</p>
     * @return Oid value describe value of mib oid 1.3.6.1.2.1.43.18.1.1.6.1.1
     */
    public OidValueReadOnly<Integer> prtAlertLocationMostSerious() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.2.1.43.18.1.1.6.1.1", INTEGER));
    }

    /**
     * 1.3.6.1.2.1.43.18.1.1.8.1.1
     *  <p>Most Serious Alert Description</p>
     * @param charset {@link Charset} to convert as string
     * @return Oid value describe value of mib oid 1.3.6.1.2.1.43.18.1.1.8.1.1
     */
    public OidValueReadOnly<String> prtAlertDescriptionMostSerious(Charset charset) {
        // The trailing .1.1 fixes this to a single alert row instead of walking the table.
        return precondition(new OidValueReadOnly<>("1.3.6.1.2.1.43.18.1.1.8.1.1", new CharsetStringAdapter(charset)));
    }

    /**
     * 1.3.6.1.2.1.43.12.1.1.4.1.{1}index
     *  <p>Printer Marker Color(Color Value, Position Number)</p>
     * @return Oid-Array describe value of mib oid 1.3.6.1.2.1.43.12.1.1.4.1.{index}
     */
    public OidArrayReadOnly<String> prtMarkerColorantValue() {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.2.1.43.12.1.1.4.1", STRING));
    }
    /**
     * 1.3.6.1.2.1.43.11.1.1.3.1.{1}index
     *  <p>Printer Marker Supplies Color Index, index number for marker color</p>
     * @return Oid-Array describe value of mib oid 1.3.6.1.2.1.43.11.1.1.3.1.{index}
     */
    public OidArrayReadOnly<Integer> prtMarkerSuppliesColorantIndex() {
        return precondition(new OidArrayReadOnly<>("1.3.6.1.2.1.43.11.1.1.3.1", INTEGER));
    }
    /**
     * <p>Array Element of 'prtMarkerColorantValue' and 'prtMarkerSuppliesColorantIndex'</p>
     * @return Oid Array-structure consist of oid 1.3.6.1.2.1.43.12.1.1.4.1.{index} and 1.3.6.1.2.1.43.11.1.1.3.1.{index}
     */
    public OidStructArrayReadOnly<String, Integer> prtMarkerSuppliesColorant() {
        // Two different tables are combined here, one under 43.12 and one under 43.11, paired by
        // matching index.
        return precondition(new OidStructArrayReadOnly<>(null, prtMarkerColorantValue(), prtMarkerSuppliesColorantIndex()));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.78.0
     *  <p>Another brother Machine Status via Maintenance Register</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.78.0
     */
    public OidValueReadOnly<BrIMValueList> brInfoMaintenance2() {
        // The raw octet string is handed to BrIMValueAdapter, which turns it into a BrIMValueList.
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.78.0",
                new BrIMValueAdapter(OCTET_STRING)));
    }
    /**
     * 1.3.6.1.4.1.1240.2.3.4.1.4.0
     *  <p>Main Interface Version</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.1240.2.3.4.1.4.0
     */
    public OidValueReadOnly<String> psMainVersion() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.1240.2.3.4.1.4.0", STRING));
    }
    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.8.0
     *  <p>Another brother Machine Status via Information Maintenance</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.8.0
     */
    public OidValueReadOnly<BrIMValueList> brInfoMaintenance() {
        // Same adapter as brInfoMaintenance2, but a different oid.
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.8.0",
                new BrIMValueAdapter(OCTET_STRING)));
    }
    /**
     * <p>ipAddress</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.1240.2.3.4.5.2.3.0
     */
    public OidValueReadOnly<String> ipAddress() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.1240.2.3.4.5.2.3.0", STRING));
    }
    /**
     * 1.3.6.1.2.1.43.5.1.1.2.1
     *  <p>Current Printer Language</p>
     * @return Oid value describe value of mib oid 1.3.6.1.2.1.43.5.1.1.2.1
     */
    public OidValueReadOnly<Integer> prtGeneralCurrentLocalization() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.2.1.43.5.1.1.2.1", INTEGER));
    }
    /**
     * 1.3.6.1.2.1.43.7.1.1.4.1.{1}index
     *  <p>Language Index and Current Character Set</p>
     * @return Oid-Array describe value of mib oid 1.3.6.1.2.1.43.7.1.1.4.1.{index}
     */
    public OidArrayReadOnly<Charset> prtLocalizationCharacterSet() {
        // Each element becomes a Charset. A known code maps to the charset found in
        // MIBLANGCODE2CHARSET_MAP, and any other code maps to a CharsetUnknown holding that code.
        return precondition(new OidArrayReadOnly<>("1.3.6.1.2.1.43.7.1.1.4.1",
                new TypedAdapter<Charset, Integer>(INTEGER, MIBLANGCODE2CHARSET_MAP, CHARSET_UNKNOWN_DUMMY) {
                    // Overridden so that a code missing from the map gives a CharsetUnknown
                    // carrying the code that was read, not the -1 placeholder.
                    @Override
                    protected Charset getDefaultType(Integer value) {
                        return new CharsetUnknown(value);
                    }
                }));
    }
    /**
     * Order matters. A charset the platform supports wins; hp-roman8 falls back to the bundled
     * CharsetRoman8; anything else becomes a CharsetUnknown tagged with its code, so each map key
     * still stays distinct.
     */
    private static Charset createCharset(String encoding, Integer mibLangCode) {
        if(Charset.isSupported(encoding)) {
            return Charset.forName(encoding);
        }
        if("hp-roman8".equals(encoding)) {
            return new CharsetRoman8();
        }
        return new CharsetUnknown(mibLangCode);
    }

    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.4.0
     *  <p>Supply Type</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.4.0
     */
    public OidValueReadOnly<BrSupplyType> brInfoSupplyType() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.4.0",
                new TypedAdapter<>(
                        INTEGER,
                        BR_INFO_SUPPLYTYPE_MAP,
                        BrSupplyType.Unknown)));
    }

    /**
     * 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.3.0
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.3.0
     */
    public OidValueReadOnly<BrVisible> brLifePagecntFunction() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.3.0",
                new EnumBooleanAdapter<>(INTEGER, BrVisible.Visible, BrVisible.Invisible)));
    }

    /**
     * 1.3.6.1.2.1.25.3.2.1.5.1
     *   <p>Device Status</p>
     *   <p>Possible Value: Unknown(1), Running(2), Warning(3), Testing(4), Down(5)</p>
     * @return Oid value describe value of mib oid 1.3.6.1.2.1.25.3.2.1.5.1
     */
    public OidValueReadOnly<DeviceStatus> hrDeviceStatus() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.2.1.25.3.2.1.5.1",
                new TypedAdapter<>(INTEGER, DEVICE_STATUS_MAP, DeviceStatus.Unknown)));
    }

    /**
     * <p>phoenixVersion</p>
     * @return Oid value describe value of mib oid 1.3.6.1.4.1.2435.2.4.3.2435.5.39.3.0
     */
    public OidValueReadOnly<Integer> brPhoenixVersion() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.2435.2.4.3.2435.5.39.3.0", INTEGER));
    }

    /* helper */
    private static <E extends Enum<E> & MibvalInterface<V>, V> EnumMapEx<E, V> createEnumMap(E[] values, Class<E> enumType, E unknownValue) {
        // Every constant in values is mapped, including the one passed as unknownValue. If two
        // constants share a code, both keys map to it.
        EnumMapEx<E, V> map = new EnumMapEx<>(enumType, unknownValue);
        for(E value : values) {
            map.put(value, value.getMibval());
        }
        return map;
    }

    /**
     * Private, yet the enums that implement it are public. Callers outside still reach getMibval
     * through the enums' own public method.
     */
    private interface MibvalInterface<MIBVAL_V> {
        MIBVAL_V getMibval();
    }

    /**
     * <p>1.3.6.1.4.1.1240.2.3.4.1.1.0</p>
     * <p>Node</p>
     */
    public OidValueReadOnly<String> node() {
        return precondition(new OidValueReadOnly<>("1.3.6.1.4.1.1240.2.3.4.1.1.0", STRING));
    }
}
