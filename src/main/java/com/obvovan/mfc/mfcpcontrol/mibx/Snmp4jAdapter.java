/*
 * Reads single SNMP values over UDP through SNMP4J. getValue validates its arguments and consults
 * a remembered reachability guess. It then builds a one-binding GET PDU and sends it through
 * trySnmpGet to a CommunityTarget cached per address. getLocalVariable unwraps the response, the
 * variable's class is checked against the requested MibType, and the value is converted to
 * Integer, Long, String or ByteBuffer. The reachability fields are state shared by
 * isReachableMaybe and trySnmpGet across calls.
 */
package com.obvovan.mfc.mfcpcontrol.mibx;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlUnsupportedOperationException;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Snmp4jAdapter implements MibPortAdapter {

    /**
     * Caches one target per address. The overridden get creates and stores a target on a miss, so
     * a lookup through get does not return null. Weak keys let an entry disappear once its
     * InetAddress is no longer strongly referenced, and the next get then builds a fresh target.
     */
    private Map<InetAddress, CommunityTarget> targetMap = new WeakHashMap<InetAddress, CommunityTarget>() {
        @Override
        public CommunityTarget get(Object address) {
            InetAddress key = (InetAddress) address;
            CommunityTarget val = super.get(key);
            if (val == null) {
                val = createTarget0(key);
                super.put(key, val);
            }
            return val;
        }
    };

    /**
     * The retry count and per-attempt timeout are read into each target only when that target is
     * created.
     */
    private int retries = 6;
    private int timeoutMs = 100;
    /**
     * Remembers the last address checked, whether it was judged reachable, and when it was last
     * pinged.
     */
    private long checkLastTimeMs = 0;
    private boolean checkLastIsReachable = false;
    private InetAddress checkLastInetAddress = null;

    private final Snmp snmp;

    /**
     * Starts listening on the UDP transport before wrapping it, because SNMP4J needs an active
     * listener to receive responses to synchronous requests.
     */
    public Snmp4jAdapter() throws IOException {
        TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
        transport.listen();
        snmp = new Snmp(transport);
    }

    private CommunityTarget createTarget0(InetAddress host) {
        // Port 161 is the standard SNMP agent port (the mfc.snmp.port system property overrides
        // it); every target uses SNMPv1 with the community "public".
        UdpAddress targetAddress = new UdpAddress(host, Integer.getInteger("mfc.snmp.port", 161));
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString("public"));
        target.setAddress(targetAddress);
        // Version: SNMP1(int 0)/SNMP2c(int 1)
        target.setVersion(org.snmp4j.mp.SnmpConstants.version1);
        target.setRetries(retries);
        target.setTimeout(timeoutMs);
        return target;
    }

    /**
     * Turns a response event into the variable bound to the requested OID. Each failure raises a
     * MibControlException tagged with the OID: no event, no response PDU (SNMP4J gives a null
     * response on timeout), a non-zero error status, no binding for the OID, or an exception value
     * such as noSuchObject.
     */
    private Variable getLocalVariable(ResponseEvent res, OID requestOid) throws MibControlException {
        if (res == null) {
            MibControlException e = new MibControlException("no response event.");
            e.setOidString(requestOid.toDottedString());
            throw e;
        }
        PDU pdu = res.getResponse();
        if (pdu == null) {
            MibControlException e = new MibControlException("no response value, maybe timeout.");
            e.setOidString(requestOid.toDottedString());
            throw e;
        }

        if (pdu.getErrorStatus() != 0) {
            MibControlException e = new MibControlException(pdu.getErrorStatusText());
            e.setOidString(requestOid.toDottedString());
            throw e;
        }
        Variable res2 = pdu.getVariable(requestOid);
        if (res2 == null) {
            MibControlException e = new MibControlException("response null");
            e.setOidString(requestOid.toDottedString());
            throw e;
        }
        if (res2.isException()) {
            MibControlException e = new MibControlException("mib exception");
            e.setOidString(requestOid.toDottedString());
            throw e;
        }

        return res2;
    }

    /**
     * Checks that the returned variable's SNMP class matches the expected MibType. MibType values
     * not listed here pass without any check.
     */
    private void assertEqualMibValueType(MibType mibType, Variable res2, String oidStr) throws MibControlUnsupportedOperationException {

        if (MibType.OID.equals(mibType)) {
            if (res2 instanceof OID) {
                // ok
            } else throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "):not found OID this is " + res2.getClass().getSimpleName());
        } else if (MibType.OctetString.equals(mibType)) {
            if (res2 instanceof OctetString) {
                // ok
            } else throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "):not found OctetString this is " + res2.getClass().getSimpleName());
        } else if (MibType.Counter32.equals(mibType)) {
            if (res2 instanceof Counter32) {
                // ok
            } else throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "):not found Counter32 this is " + res2.getClass().getSimpleName());
        } else if (MibType.Gauge32.equals(mibType)) {
            if (res2 instanceof Gauge32) {
                // ok
            } else throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "):not found Gauge32 this is " + res2.getClass().getSimpleName());
        } else if (MibType.TimeTicks.equals(mibType)) {
            if (res2 instanceof TimeTicks) {
                // ok
            } else throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "):not found TimeTicks this is " + res2.getClass().getSimpleName());
        }
    }

    // Snmp4j例外処理が絡む
    private ResponseEvent trySnmpGet(PDU pdu, InetAddress inetAddress) throws MibControlException {
        // The target comes from the self-populating map. A transport IOException marks the address
        // as unreachable, so the next call for the same address is either refused at once or
        // triggers a ping, depending on how long ago the last ping ran.
        try {
            CommunityTarget t = targetMap.get(inetAddress);
            return snmp.get(pdu, t);
        } catch (IOException e) {
            checkLastIsReachable = false;
            throw new MibControlException("SNMP4J ERROR", e);
        }
    }

    /**
     * Guesses reachability cheaply and pings in only one case: the address equals the last one
     * checked and that address was last judged unreachable. A new address, or one last judged
     * reachable, is taken as reachable with no network traffic.
     */
    private boolean isReachableMaybe(InetAddress inetAddress) {
        long now = System.currentTimeMillis();
        if ((checkLastInetAddress == null) || !checkLastInetAddress.equals(inetAddress) || checkLastIsReachable) {
            checkLastIsReachable = true;
        } else {
            // Pings at most once every 2000 ms, with a 500 ms timeout. Between pings the stored
            // false is returned. Example: a ping at 10000 ms fails; a call at 11000 ms (diff 1000)
            // returns false at once, and a call at 12000 ms (diff 2000) pings again.
            long diff = now - checkLastTimeMs;
            if (diff >= 2000) {
                try {
                    checkLastIsReachable = inetAddress.isReachable(500);
                } catch (IOException e) {
                    // A ping that throws counts as reachable, so only a plain negative answer
                    // blocks requests.
                    checkLastIsReachable = true;
                }
                checkLastTimeMs = now;
            }
        }

        // The address is recorded even when no ping ran. Switching to another address therefore
        // clears the unreachable state of the previous one, because returning to it later starts
        // from true.
        checkLastInetAddress = inetAddress;
        return checkLastIsReachable;
    }

    /**
     * Checks run in this order: null address, reachability guess, null type or class, null OID,
     * and then returnClazz must equal the MibType's value class. The reachability check comes
     * before the null-argument checks, so an unreachable address yields a MibControlException even
     * when other arguments are invalid.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T>T getValue(InetAddress inetAddress, String oidStr, MibType mibType,
            Class<T> returnClazz) throws MibControlException {
System.out.println(">>>>>> OID: " + oidStr);
        if (inetAddress == null) {
            throw new MibControlException(Snmp4jAdapter.class.getSimpleName() + ": inetAddress=null");
        }
        if (!isReachableMaybe(inetAddress)) {
            MibControlException e = new MibControlException(Snmp4jAdapter.class.getSimpleName() + ": maybe unreachable");
            e.setInetAddress(inetAddress);
            throw e;
        }
        if ((mibType == null) || (returnClazz == null)) {
            throw new IllegalArgumentException(Snmp4jAdapter.class.getSimpleName() + ": mibType or returnClazz=null");
        }
        if (oidStr == null) {
            throw new IllegalArgumentException("Snmp4jAdapter((null))params maybe null");
        }
        if (!mibType.getValueClass().equals(returnClazz)) {
            throw new IllegalArgumentException("not support returnClazz");
        }

        // A RuntimeException from parsing the OID string becomes an unsupported-operation
        // exception that carries the string.
        final OID oid;
        try {
            oid = new OID(oidStr);
        } catch(RuntimeException e) {
            throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "): maybe wrong OID", e);
        }
        // A GET PDU with a single binding and no value asks the agent for exactly this OID. The
        // response variable is later looked up by the same OID.
        final PDU req = new PDU();
        VariableBinding vb = new VariableBinding(oid);
        req.add(vb);
        req.setType(PDU.GET);

        ResponseEvent res = trySnmpGet(req, inetAddress);
        Variable res2 = getLocalVariable(res, oid);

        assertEqualMibValueType(mibType, res2, oidStr);

        // The conversion branch depends only on returnClazz: Integer uses toInt, Long uses toLong,
        // String uses toString and ByteBuffer uses the raw octets. A runtime error from these
        // SNMP4J calls, such as toInt on a variable with no numeric value, becomes an
        // unsupported-operation exception tagged with the OID.
        try {
            if (Integer.class.equals(returnClazz)) {
                int val = res2.toInt();
                return (T)Integer.valueOf(val);
            }
            if (Long.class.equals(returnClazz)) {
                long val = res2.toLong();
                return (T)Long.valueOf(val);
            }
            if (String.class.equals(returnClazz)) {
                String val = res2.toString();
                return (T)val;
            }
            if (ByteBuffer.class.equals(returnClazz)) {
                // Only an octet string can become a ByteBuffer. The buffer wraps a byte array
                // taken from the variable, with position 0 and limit equal to its length.
                if (res2 instanceof OctetString) {
                    OctetString val = (OctetString) res2;
                    byte[] bs = val.toByteArray();
                    return (T)ByteBuffer.wrap(bs);
                } else throw new MibControlUnsupportedOperationException("can't convert this is " + res2.getClass().getSimpleName());
            }
        } catch (MibControlUnsupportedOperationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new MibControlUnsupportedOperationException("Snmp4jAdapter(" + oidStr + "): error when value convert", e);
        }

        // Reached only when returnClazz is none of the four handled classes.
        return null;
    }
}
