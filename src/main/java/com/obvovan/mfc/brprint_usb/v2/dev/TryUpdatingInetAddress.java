/*
 * Finds a current address for a device that may have moved. getUpdatedInetAddress keeps the stored
 * address when it is real and answers within 1000 ms. Otherwise it looks up the device by node
 * name over every broadcast address, up to retryCount tries, and resolves the first match. A found
 * address replaces the stored one and is reused by later calls. stopUpdateInetAddress, called from
 * another thread, ends the search loop before its next try.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.network.discovery.mfc.BrotherMFCNetworkNodeNameDiscovery;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class TryUpdatingInetAddress {

    public TryUpdatingInetAddress(Context context, InetAddress inetAddress, String nodeName) {
        this.context = context;
        this.inetAddress = inetAddress;
        this.nodeName = nodeName;
        NULL_INET = TheApp.createNullInet();
    }

    private static final String TAG = "tag" + TryUpdatingInetAddress.class.getSimpleName();

    /** for initialize trick */
    private final InetAddress NULL_INET;

    /**
     * Volatile so a stop written on another thread is seen by the search loop.
     */
    private volatile boolean isContinue = true;

    private Context context;

    private String nodeName = null;

    private InetAddress inetAddress = null;

    // ---------- AutoPosition

    /**
     * @param retryCount ノード名による探索の試行回数
     * @return 更新後のアドレス。取得できなかった場合は null のこともある
     */
    public InetAddress getUpdatedInetAddress(final int retryCount) throws IOException {
        // Cases: the placeholder, null, or no answer within 1000 ms all trigger a search;
        // otherwise the address is returned unchanged. If a search finds nothing, the old value,
        // possibly null or the placeholder, is returned.
        final InetAddress updatedInetAddress = this.inetAddress;
        if (NULL_INET.equals(updatedInetAddress)) {
            getInetAddressByNodeName(retryCount);
        } else if ((updatedInetAddress == null) || !updatedInetAddress.isReachable(1000)) {
            getInetAddressByNodeName(retryCount);
        }
        return this.inetAddress;
    }

    /**
     * NodeNameによるNetwork探索を行います。
     *
     * @throws IOException
     */
    private void getInetAddressByNodeName(int retryCount) throws IOException {
        // Reset at the start of each search, so a stop only affects a search that is running.
        isContinue = true;

        // Checked before any network work starts.
        if (nodeName == null) {
            throw new IOException("node name is null!");
        }

        String _nodeName = null;
        BrotherMFCNetworkNodeNameDiscovery discovery;
        discovery = new BrotherMFCNetworkNodeNameDiscovery(
                nodeName,
                InetUtil.getAllOfBroadcastAddresses());

        // Example: retryCount 3 makes at most three discover calls and stops at the first
        // non-empty result; zero or less makes none and leaves the address as it was.
        for (int i = 0; i < retryCount; i++) {
            if (!isContinue){
                break;
            }
            List<ConnectorDescriptor> descriptors = discovery.discover();
            if (descriptors.size() > 0) {
                // Only the first descriptor is used; its identifier is resolved as a host name
                // below.
                _nodeName = descriptors.get(0).getDescriptorIdentifier();
                break;
            }
        }
        if (_nodeName != null) {
            // If the name cannot be resolved, getByName throws UnknownHostException, an
            // IOException, out of getUpdatedInetAddress.
            InetAddress inetAddress3 =InetAddress.getByName(_nodeName);
            if (inetAddress3 != null){
                this.inetAddress = inetAddress3;
            }else {
                throw new IOException("InetAddress = InetAddress.getByName(String) is null");
            }
        }
    }

    public void stopUpdateInetAddress(){
        isContinue = false;
    }

}
