package com.obvovan.mfc.firmupdate;

import com.obvovan.sdk.common.socket.ISocket;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.SnmpClient;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.SnmpRequest;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.SnmpResult;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk.Varbind;
import com.obvovan.sdk.network.BrDatagramSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads firmware info lines from a device over SNMP, in the order they arrive. Call open() before
 * check().
 */
public class MibCheckClient {

    String mIpAddress;
    SnmpClient mClient;
    List<String> mResponseList;

    public MibCheckClient(String ipAddress) {
        mResponseList = new ArrayList<String>();
        mIpAddress = ipAddress;
    }

    /**
     * Returns the live list. Each check() call appends to it without clearing.
     */
    public List<String> getResponseList() {
        return mResponseList;
    }

    public void open() throws MibCheckException {
        try {
            mClient = new SnmpClient();
            boolean bind = mClient.bind(createConnectionSocket());
            if (!bind)
                throw new MibCheckException(MibCheckException.ID.EXP_OPEN);
        } catch (IOException e) {
            throw new MibCheckException(MibCheckException.ID.EXP_OPEN);
        }
    }

    private ISocket createConnectionSocket() throws IOException {
        InetAddress address = InetAddress.getByName(mIpAddress);
        // 161 is the standard SNMP agent port; the mfc.snmp.port system property overrides it.
        BrDatagramSocket datagramSocket = new BrDatagramSocket(address, Integer.getInteger("mfc.snmp.port", 161));
        datagramSocket.setSoTimeout(10000);
        return datagramSocket;
    }

    /**
     * A second call does nothing, because mClient is set to null.
     */
    public void close() throws MibCheckException {
        try {
            if (mClient != null) {
                mClient.close();
                mClient = null;
            }
        } catch (IOException e) {
            throw new MibCheckException(MibCheckException.ID.EXP_IO);
        }
    }

    public void check() throws MibCheckException {
        // Sends one GET per indexed OID, up to 32. It stops at the first request that does not
        // succeed.
        for (int i = 1; i <= 32; i++) {
            String oid = "1.3.6.1.4.1.2435.2.4.3.99.3.1.6.1.2." + i;
            SnmpRequest request = new SnmpRequest();
            request.addVarbind(oid);

            SnmpResult result = null;
            try {
                result = mClient.requestGet(request, 3000, 5);
            } catch (IOException e) {
                throw new MibCheckException(MibCheckException.ID.EXP_IO);
            }
            if (result.state != SnmpResult.SnmpState.SuccessRequest) break;

            for (Varbind varbind : result.results) {
                String res = varbind.getValue().toString();

                if (res.equals("\f")) {
                    // end of mib
                    break;
                }
                mResponseList.add(varbind.getValue().toString());
            }
        }
    }
}
