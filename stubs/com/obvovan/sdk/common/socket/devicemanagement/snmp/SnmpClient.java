/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 * The SNMP encoding and decoding is handed to snmp4j; the bound ISocket carries the messages.
 */
package com.obvovan.sdk.common.socket.devicemanagement.snmp;

import com.obvovan.sdk.common.socket.ISocket;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk.AsnOctets;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk.Varbind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMPv1 client over one bound socket.
 */
public class SnmpClient {
    private ISocket socket;
    private int requestId = new Random().nextInt(0x7fff0000);

    public boolean bind(ISocket socket) {
        this.socket = socket;
        return socket != null;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Sends the request and waits timeoutMs for the answer, sending it again up to retry times.
     * Answers to other request ids are skipped.
     */
    public SnmpResult requestGet(SnmpRequest request, int timeoutMs, int retry) throws IOException {
        if (socket == null) {
            throw new IOException("not bound");
        }
        final int id = ++requestId;
        request.pdu.setRequestID(new Integer32(id));
        final byte[] message = encode(request);
        final byte[] buffer = new byte[65535];
        socket.setSoTimeout(timeoutMs);
        for (int attempt = 0; attempt <= retry; attempt++) {
            socket.write(message);
            try {
                while (true) {
                    int length = socket.read(buffer);
                    PDU response = decode(buffer, length);
                    if (response != null && response.getRequestID().getValue() == id) {
                        return toResult(response);
                    }
                }
            } catch (SocketTimeoutException e) {
                // next attempt
            }
        }
        return new SnmpResult(SnmpResult.SnmpState.Timeout);
    }

    private static byte[] encode(SnmpRequest request) throws IOException {
        Integer32 version = new Integer32(SnmpConstants.version1);
        OctetString community = new OctetString(request.community);
        int length = version.getBERLength() + community.getBERLength() + request.pdu.getBERLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BER.encodeHeader(out, BER.SEQUENCE, length);
        version.encodeBER(out);
        community.encodeBER(out);
        request.pdu.encodeBER(out);
        return out.toByteArray();
    }

    /** The PDU of an SNMP message, or null when the bytes are not one. */
    private static PDU decode(byte[] buffer, int length) {
        try {
            BERInputStream in = new BERInputStream(ByteBuffer.wrap(buffer, 0, length));
            BER.decodeHeader(in, new BER.MutableByte());
            new Integer32().decodeBER(in);
            new OctetString().decodeBER(in);
            PDU pdu = new PDU();
            pdu.decodeBER(in);
            return pdu;
        } catch (IOException e) {
            return null;
        }
    }

    private static SnmpResult toResult(PDU response) {
        if (response.getErrorStatus() != PDU.noError) {
            return new SnmpResult(SnmpResult.SnmpState.ErrorResponse);
        }
        List<Varbind> results = new ArrayList<Varbind>();
        for (VariableBinding vb : response.getVariableBindings()) {
            Variable v = vb.getVariable();
            if (v.isException()) {
                return new SnmpResult(SnmpResult.SnmpState.ErrorResponse);
            }
            Object value;
            if (v instanceof OctetString) {
                value = new AsnOctets(((OctetString) v).getValue());
            } else if (v instanceof Integer32) {
                value = Integer.valueOf(v.toInt());
            } else if (v instanceof UnsignedInteger32) {
                value = Long.valueOf(v.toLong());
            } else {
                value = v.toString();
            }
            results.add(new Varbind(vb.getOid().toDottedString(), value));
        }
        return new SnmpResult(SnmpResult.SnmpState.SuccessRequest, results);
    }
}
