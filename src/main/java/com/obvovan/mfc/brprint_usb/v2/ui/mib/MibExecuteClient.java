package com.obvovan.mfc.brprint_usb.v2.ui.mib;

import com.obvovan.mfc.firmupdate.MibCheckException;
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
 * Wraps SNMP exchanges with one device over UDP port 161. Call open first, then query or
 * adjustMib, then close.
 */
public class MibExecuteClient {

    private String mIpAddress = "";
    private String mMibOID = "";
    /**
     * This value is used both as the socket read timeout and as the per-request wait passed to
     * requestGet in query.
     */
    private int snmpTimeout = 3000; // msec
    private int getSnmpRetryCount = 5;
    private SnmpClient mClient;
    private int mMibValue = 0;

    /**
     * query appends to this list without clearing it, so a client that is reused collects
     * responses from every call.
     */
    List<String> mResponseList = new ArrayList<>();

    public MibExecuteClient(String ipAddress, String mibOid){
        mIpAddress = ipAddress;
        mMibOID    = mibOid;
    }

    public MibExecuteClient(String ipAddress, String mibOid, int mibValue){
        mIpAddress = ipAddress;
        mMibOID    = mibOid;
        mMibValue  = mibValue;
    }

    public void setSnmpTimeout( int timeout ){
        snmpTimeout = timeout;
    }

    public void setGetSnmpRetryCount( int count ) {
        getSnmpRetryCount = count;
    }

    public List<String> getResponseList(){
        return mResponseList;
    }

    public void open() throws MibCheckException {
        try {
            mClient = new SnmpClient();
            // A failed bind and a host that cannot be resolved both surface as EXP_OPEN.
            if (!mClient.bind(createConnectionSocket())) {
                throw new MibCheckException( MibCheckException.ID.EXP_OPEN );
            }

        } catch ( IOException exp ){
            throw new MibCheckException( MibCheckException.ID.EXP_OPEN );
        }
    }

    private ISocket createConnectionSocket() throws IOException {
        int timeout = this.snmpTimeout;
        BrDatagramSocket socket = null;

        // getByName may block on a DNS lookup when given a host name rather than an IP literal.
        InetAddress addr = InetAddress.getByName(mIpAddress);
        // The mfc.snmp.port system property overrides the standard port 161.
        socket = new BrDatagramSocket(addr, Integer.getInteger("mfc.snmp.port", 161));
        socket.setSoTimeout(timeout);

        return socket;
    }

    public void close() throws MibCheckException  {
        try {
            if (mClient != null) {
                mClient.close();
                // Clearing the field makes a second close do nothing.
                mClient = null;
            }
        } catch( IOException e ){
            throw new MibCheckException( MibCheckException.ID.EXP_IO );
        }
    }

    public void query() throws MibCheckException {

        SnmpRequest request;
        SnmpResult snmpResult;

        request = new SnmpRequest();
        request.addVarbind(mMibOID);

        try {
            snmpResult = mClient.requestGet( request, snmpTimeout, getSnmpRetryCount );

        } catch ( IOException e ){
            throw new MibCheckException( MibCheckException.ID.EXP_IO );
        }

        // Any other state leaves the response list unchanged instead of throwing, so callers see
        // an empty list.
        if( snmpResult.state != SnmpResult.SnmpState.SuccessRequest ){
            return;
        }
        // Values are stored as strings in varbind order.
        for( Varbind var : snmpResult.results ) {
            // 改ページ(\f)のみは終了
            if(var.getValue().toString().equals("\f")){
                return;
            }
            mResponseList.add( var.getValue().toString() );
        }
    }

    public void adjustMib() throws MibCheckException {

        SnmpRequest request = null;

        // 0xa3 is the SNMP SetRequest PDU tag, so this request is sent as a set even though
        // requestGet is called.
        request = new SnmpRequest((byte)0xa3,"internal");
        request.addVarbind(mMibOID, mMibValue);

        try {
            // snmp set
            mClient.requestGet( request, 3000, 5 );

        } catch ( IOException e ){
            throw new MibCheckException( MibCheckException.ID.EXP_IO );
        }

    }
}
