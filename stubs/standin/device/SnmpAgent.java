/*
 * Stand-in for a real printer/scanner/fax device (not rebuilt): its SNMP v1 agent (snmp4j), UDP on
 * 127.0.0.1. Reads with community "public" (GET, GETNEXT), writes with community "internal" (SET).
 */
package standin.device;

import com.obvovan.mfc.mfcpcontrol.mib.CharsetRoman8;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class SnmpAgent implements CommandResponder {
    private static final String BR = "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.";
    private static final String SVC = "1.3.6.1.4.1.2435.2.4.3.2435.5.";
    private static final String FIRMWARE_LINES = "1.3.6.1.4.1.2435.2.4.3.99.3.1.6.1.2.";
    private static final String SFL = "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.1.2.63.";

    /** Values the device lets a SET change, by OID, to the data key they are kept under. */
    private static final Map<String, String> WRITABLE = new TreeMap<>();

    static {
        WRITABLE.put(SVC + "44.3.1.5.1", "service.boc.enabled");
        WRITABLE.put(SVC + "36.32.0", "service.client.enabled");
        WRITABLE.put(BR + "61.7.0", "fax.receive.mode");
    }

    private final StandinDevice device;
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    SnmpAgent(StandinDevice device, InetAddress address, int port) throws IOException {
        this.device = device;
        transport = new DefaultUdpTransportMapping(new UdpAddress(address, port));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
        transport.listen();
    }

    int port() {
        return transport.getListenAddress().getPort();
    }

    void close() {
        try {
            snmp.close();
        } catch (IOException ignored) {
            // closing
        }
    }

    @Override
    public synchronized <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null) {
            return;
        }
        String community = new String(event.getSecurityName(), StandardCharsets.ISO_8859_1);
        int type = request.getType();
        boolean read = type == PDU.GET || type == PDU.GETNEXT;
        // An agent drops a request whose community it does not know (v1 has no error for it).
        if (!(read && (community.equals("public") || community.equals("internal"))
                || type == PDU.SET && community.equals("internal"))) {
            return;
        }
        TreeMap<OID, Variable> mib = values();
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding vb = response.get(i);
            Variable value = null;
            OID oid = vb.getOid();
            if (type == PDU.GET) {
                value = mib.get(oid);
            } else if (type == PDU.GETNEXT) {
                Map.Entry<OID, Variable> next = mib.higherEntry(oid);
                if (next != null) {
                    oid = next.getKey();
                    value = next.getValue();
                }
            } else {
                String key = WRITABLE.get(oid.toDottedString());
                if (key == null) {
                    setError(response, mib.containsKey(oid) ? PDU.readOnly : PDU.noSuchName, i, request);
                    break;
                }
                if (!(vb.getVariable() instanceof Integer32)) {
                    setError(response, PDU.badValue, i, request);
                    break;
                }
                device.data.setProperty(key, String.valueOf(vb.getVariable().toInt()));
                StandinDevice.log("snmp set " + oid + " = " + vb.getVariable());
                value = vb.getVariable();
            }
            if (value == null) {
                setError(response, PDU.noSuchName, i, request);
                break;
            }
            response.set(i, new VariableBinding(oid, value));
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            StandinDevice.log("snmp answer failed: " + e);
        }
        event.setProcessed(true);
    }

    /** In v1 an error answer carries the request's bindings unchanged. */
    private static void setError(PDU response, int status, int index, PDU request) {
        for (int j = 0; j < request.size(); j++) {
            response.set(j, request.get(j));
        }
        response.setErrorStatus(status);
        response.setErrorIndex(index + 1);
    }

    /** The device's MIB as it stands now. */
    private TreeMap<OID, Variable> values() {
        StandinDevice d = device;
        StandinDevice.Status st = d.effectiveStatus();
        Charset cs = charset();
        TreeMap<OID, Variable> m = new TreeMap<>();

        // MIB-II system, interfaces; host resources; printer MIB
        put(m, "1.3.6.1.2.1.1.1.0", str("Stand-in " + d.model() + " firmware " + d.get("firmware.main.version", "")));
        put(m, "1.3.6.1.2.1.1.3.0", new TimeTicks((System.currentTimeMillis() - d.startMillis) / 10));
        put(m, "1.3.6.1.2.1.1.5.0", str(d.get("node.name", "")));
        put(m, "1.3.6.1.2.1.1.6.0", str(d.get("location", "")));
        put(m, "1.3.6.1.2.1.2.2.1.6.1", new OctetString(mac()));
        put(m, "1.3.6.1.2.1.25.3.2.1.3.1", str(d.model()));
        put(m, "1.3.6.1.2.1.25.3.2.1.5.1", new Integer32(st.hrDeviceStatus));
        put(m, "1.3.6.1.2.1.43.5.1.1.2.1", new Integer32(1));
        put(m, "1.3.6.1.2.1.43.5.1.1.17.1", str(d.get("serial", "")));
        put(m, "1.3.6.1.2.1.43.7.1.1.4.1.1", new Integer32(d.getInt("charset", 106)));
        put(m, "1.3.6.1.2.1.43.10.2.1.4.1.1", new Integer32(d.pageCount()));
        put(m, "1.3.6.1.2.1.43.15.1.1.2.1.1", new Integer32("PostScript".equalsIgnoreCase(d.get("pdl", "PCL")) ? 6 : 3));
        put(m, "1.3.6.1.2.1.43.18.1.1.6.1.1", new Integer32(st.alertCode));
        put(m, "1.3.6.1.2.1.43.18.1.1.8.1.1", new OctetString(d.get("status.text." + st.key, st.text).getBytes(cs)));
        List<String> colorants = d.colorants();
        for (int i = 0; i < colorants.size(); i++) {
            String c = colorants.get(i);
            put(m, "1.3.6.1.2.1.43.11.1.1.3.1." + (i + 1), new Integer32(i + 1));
            put(m, "1.3.6.1.2.1.43.11.1.1.9.1." + (i + 1), new Integer32(d.getInt("ink." + c, 0)));
            put(m, "1.3.6.1.2.1.43.12.1.1.4.1." + (i + 1), str(c));
            put(m, BR + "70.1.1.2." + (i + 1), new Integer32(cartridgeColor(c)));
            put(m, BR + "70.1.1.3." + (i + 1), str(d.get("cartridge." + c, "")));
        }

        // network interface
        put(m, "1.3.6.1.4.1.1240.2.3.4.1.1.0", str(d.get("node.name", "")));
        put(m, "1.3.6.1.4.1.1240.2.3.4.1.4.0", str(d.get("firmware.main.version", "")));
        put(m, "1.3.6.1.4.1.1240.2.3.4.5.2.3.0", str("127.0.0.1"));

        // device information
        put(m, BR + "1.0", str(d.get("serial", "")));
        put(m, BR + "6.0", new Integer32(st.alertCode));
        put(m, BR + "8.0", new OctetString(maintenance(false)));
        put(m, BR + "78.0", new OctetString(maintenance(true)));
        put(m, BR + "70.3.0", new Integer32(d.getBool("life.pagecount.visible") ? 1 : 0));
        put(m, BR + "70.4.0", new Integer32(supplyType()));

        // icons on the device's web server; a port other than 80 is part of the path the app
        // appends to http://<address>
        String[] sizes = {"48", "128", "512"};
        put(m, BR + "59.1.0", new Integer32(sizes.length));
        String portPart = d.httpPort() == 80 ? "" : ":" + d.httpPort();
        for (int i = 0; i < sizes.length; i++) {
            put(m, BR + "59.2.1.2." + (i + 1), new Integer32(i + 1));
            put(m, BR + "59.2.1.3." + (i + 1), str(portPart + "/icons/device-icons-" + sizes[i] + ".png"));
        }

        // fax
        boolean fax = d.getBool("fax.supported");
        put(m, "1.3.6.1.4.1.2435.2.3.9.2.101.2.1.1.0", new Integer32(fax ? 1 : 0));
        if (fax) {
            int count = d.faxes.size();
            int max = d.getInt("fax.memory.max", 100);
            put(m, BR + "61.1.0", new Integer32(max));
            put(m, BR + "61.2.0", new Integer32(count));
            put(m, BR + "61.3.0", new Integer32(d.getInt("fax.memory.nearfull", max)));
            put(m, BR + "61.4.0", new Integer32(count >= max ? 1 : 0));
            put(m, BR + "61.5.0", new Integer32(d.unreadFaxes()));
            String[] modes = d.get("fax.receive.modes", "").split(",");
            for (int i = 0; i < modes.length; i++) {
                if (!modes[i].trim().isEmpty()) {
                    put(m, BR + "61.6.1.2." + (i + 1), new Integer32(Integer.parseInt(modes[i].trim())));
                }
            }
            put(m, BR + "61.7.0", new Integer32(d.getInt("fax.receive.mode", 1)));
            put(m, BR + "67.1.0", new Integer32(d.getInt("dial.prefix", 0)));
            put(m, BR + "67.2.0", new OctetString(d.get("dial.prefix.number", "").getBytes(cs)));
            String[] stations = {"fax", "tel", "name"};
            for (int i = 0; i < stations.length; i++) {
                put(m, BR + "68.1.1.2." + (i + 1), new Integer32(i + 1));
                put(m, BR + "68.1.1.3." + (i + 1), new OctetString(d.get("station." + stations[i], "").getBytes(cs)));
            }
        }
        put(m, BR + "65.1.0", new Integer32(d.getBool("copy.quality.scan") ? 1 : 0));
        put(m, BR + "65.2.0", new Integer32(d.getBool("copy.quality.print") ? 1 : 0));

        // device web API gate
        put(m, SVC + "39.1.0", new Integer32(d.getBool("phoenix.supported") ? 1 : 0));
        put(m, SVC + "39.2.0", new Integer32(d.getBool("phoenix.enabled") ? 1 : 0));
        put(m, SVC + "39.3.0", new Integer32(d.getInt("phoenix.version", 0)));

        // companion service
        put(m, SVC + "36.33.0", new Integer32(d.getInt("service.client.status", 1)));
        put(m, SVC + "36.32.0", new Integer32(d.getInt("service.client.enabled", 0)));
        put(m, SVC + "44.3.1.4.1", new Integer32(d.getInt("service.boc.available", 0)));
        put(m, SVC + "44.3.1.5.1", new Integer32(d.getInt("service.boc.enabled", 0)));

        // secure function lock: 2 on, 1 off; per function 1 allowed, 0 not
        put(m, SFL + "3.0", new Integer32(d.getBool("sfl") ? 2 : 1));
        String[][] sfl = {{"3", "faxtx"}, {"4", "faxrx"}, {"5", "scan"}, {"10", "copy"}, {"11", "print"}};
        for (String[] f : sfl) {
            put(m, SFL + "5.1.4." + f[0], new Integer32(d.getInt("sfl." + f[1], 1)));
        }

        // firmware lines, then a form feed that ends them
        List<String> lines = firmwareLines();
        for (int i = 0; i < lines.size(); i++) {
            put(m, FIRMWARE_LINES + (i + 1), str(lines.get(i)));
        }
        put(m, FIRMWARE_LINES + (lines.size() + 1), str("\f"));
        return m;
    }

    private List<String> firmwareLines() {
        StandinDevice d = device;
        List<String> lines = new java.util.ArrayList<>();
        lines.add("MODEL=\"" + d.model() + "\"");
        lines.add("CTYPE=\"" + d.get("firmware.ctype", "0") + "\"");
        lines.add("SERIAL=\"" + d.get("serial", "") + "\"");
        lines.add("SPEC=\"" + d.get("firmware.spec", "") + "\"");
        for (String part : d.get("firmware.parts", "").split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                lines.add("FIRMID=\"" + part.substring(0, eq).trim() + "\"");
                lines.add("FIRMVER=\"" + part.substring(eq + 1).trim() + "\"");
            }
        }
        return lines;
    }

    /**
     * The maintenance octet string: records of id (u8), display flag (u8), length (u8) and data,
     * ended by 0xFF. The first one (5.5.8.0) carries the page counter and per colorant the ink
     * state and remaining percentage; the second (5.5.78.0) the simple-cartridge values.
     */
    private byte[] maintenance(boolean second) {
        StandinDevice d = device;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int low = d.getInt("ink.low", 10);
        if (!second) {
            record(out, 0x00, true, d.pageCount());
        }
        for (String c : d.colorants()) {
            int k = colorIndex(c);
            if (k < 0) {
                continue;
            }
            int level = d.getInt("ink." + c, 0);
            if (!second) {
                // ink state: 0 full, 1 near its end, 2 empty
                record(out, 0x31 + k, true, level <= 0 ? 2 : level <= low ? 1 : 0);
                record(out, 0x81 + k, true, level);
            } else {
                int maxPages = d.getInt("cartridge.pages", 400);
                record(out, 0x31 + k, true, level <= 0 ? 2 : level <= low ? 1 : 0);
                record(out, 0xa5 + k, true, level);
                record(out, 0xa9 + k, true, level);
                record(out, 0xb0 + k, true, maxPages * level / 100);
                record(out, 0xb4 + k, true, maxPages * level / 100);
                record(out, 0xb8 + k, true, maxPages);
                record(out, 0xbc + k, true, maxPages);
            }
        }
        out.write(0xff);
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int id, boolean display, int value) {
        out.write(id);
        out.write(display ? 1 : 0);
        out.write(4);
        byte[] v = ByteBuffer.allocate(4).putInt(value).array();
        out.write(v, 0, 4);
    }

    /** Black, cyan, magenta, yellow as 0..3 (the order of the maintenance ids). */
    private static int colorIndex(String colorant) {
        switch (colorant) {
            case "black": return 0;
            case "cyan": return 1;
            case "magenta": return 2;
            case "yellow": return 3;
            default: return -1;
        }
    }

    private static int cartridgeColor(String colorant) {
        switch (colorant) {
            case "black": return 1;
            case "yellow": return 2;
            case "cyan": return 3;
            case "magenta": return 4;
            default: return 0;
        }
    }

    private int supplyType() {
        switch (device.get("supply.type", "cartridge").toLowerCase(Locale.ROOT)) {
            case "simple_cartridge": return 1;
            case "tank": return 2;
            default: return 0;
        }
    }

    private byte[] mac() {
        String[] parts = device.get("mac", "02:00:00:00:00:01").split("[:-]");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    private Charset charset() {
        switch (device.getInt("charset", 106)) {
            case 17: return Charset.forName("Shift_JIS");
            case 2004: return new CharsetRoman8();
            case 4: return StandardCharsets.ISO_8859_1;
            default: return StandardCharsets.UTF_8;
        }
    }

    private static OctetString str(String s) {
        return new OctetString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(TreeMap<OID, Variable> m, String oid, Variable v) {
        m.put(new OID(oid), v);
    }
}
