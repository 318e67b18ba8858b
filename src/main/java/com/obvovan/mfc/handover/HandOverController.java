package com.obvovan.mfc.handover;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Build;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamLogLevel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * <pre>
 * ハンドオーバーのプロセスを提供する。
 * </pre>
 */
public class HandOverController {

    private static final Logger log = Logger.getLogger(HandOverController.class.getName());

    /** ログ用タグ */
    private static final String TAG = HandOverController.class.getSimpleName() + "";

    /**
     * Stays null until set; getWifiP2pControl() then throws in strict mode.
     */
    private WifiP2PForegroundControl wifiP2pControl = null;

    private WifiLocalForegroundControl wifiLocalControl = null;

    public interface HoCheckAdapter {
        /**
         * ハンドオーバ ping check のために nodeName の検索を行う
         *
         * @param nodeName
         *            検索するネットワーク識別名
         * @return 検索されたアドレス情報
         * @throws UnknownHostException
         *             未解決状態のままである場合
         *
         */
        public InetAddress getInetAddressByNode(String nodeName)
                throws UnknownHostException;
    }

    /**
     * Required for node-name handovers; without it getInetAddressByNode always throws.
     */
    private HoCheckAdapter hoCheckAdapter = null;

    private HoEvent hoEvent = null;

    // true の時には Controller の状態により即時 例外を投げる。
    private boolean strict = true;

    // PingCheck時の リトライ最大数
    private int pingRetryMax = 5;

    // PingCheck時の タイムアウト
    private int pingTimeoutMs = 1000;

    // ｈｏ時のタイムアウト
    private int wifiHoTimeoutMs = 1000 * 30;

    /**
     * Null until handover() completes; restore() sets it back to null.
     */
    private HoEvent.Result hoResult = null;

    private HoConfig hoConfig = new HoConfig();

    /**
     * <pre>
     * WifiP2PForegroundControlを指定する。
     * </pre>
     *
     * @param wifiP2pControl WiFiP2P制御クラス
     * @return 自分自身
     */
    public HandOverController setWifiP2pControl(WifiP2PForegroundControl wifiP2pControl) {
        this.wifiP2pControl = wifiP2pControl;
        return this;
    }

    /**
     * <pre>
     * WifiLocalForegroundControlを指定する。
     * </pre>
     *
     * @param wifiLocalControl WiFi Local制御クラス
     * @return 自分自身
     */
    public HandOverController setWifiLocalControl(WifiLocalForegroundControl wifiLocalControl) {
        this.wifiLocalControl = wifiLocalControl;
        return this;
    }

    /**
     * <pre>
     * ConnNode接続後に DNS解決を行うためのAdapterを指定する。
     * ConnNode指定のハンドオーバー時に必須。
     * </pre>
     *
     * @param hoCheckAdapter DNS解決を行うためのAdapterクラス
     * @return 自分自身
     */
    public HandOverController setHoCheckAdapter(HoCheckAdapter hoCheckAdapter) {
        this.hoCheckAdapter = hoCheckAdapter;
        return this;
    }

    /**
     * <pre>
     * ハンドオーバー実行の制御命令を指定する。必須。
     * </pre>
     *
     * @param hoEvent ハンドオーバー制御命令
     * @return 自分自身
     */
    public HandOverController setHoEvent(HoEvent hoEvent) {
        this.hoEvent = hoEvent;
        return this;
    }

    /**
     * <pre>
     * 内部実行メソッドの厳格処理状態を示す。
     * </pre>
     *
     * @return true :厳格処理
     */
    public boolean isStrict() {
        return strict;
    }

    /**
     * <pre>
     * WiFiハンドオーバー時の接続待機タイム(ms)を返す。
     * </pre>
     *
     * @return 接続待機タイム(ms)
     */
    public int getWifiHoTimeoutMs() {
        return wifiHoTimeoutMs;
    }

    /**
     * <pre>
     * ハンドオーバ結果を返す。
     * </pre>
     *
     * @return 実行済みのハンドオーバ結果
     */
    public HoEvent.Result getHoResult() {
        return hoResult;
    }

    /**
     * <pre>
     * ハンドオーバ設定を返す。
     * </pre>
     *
     * @return 実行済みのハンドオーバ設定情報
     */
    public HoConfig getHoConfig() {
        return hoConfig;
    }

    /**
     * <pre>
     * WiFiハンドオーバー制御用の設定を指定する。
     *  参考：
     *   > 指定しなければ、NORMALのみ動作する。
     * </pre>
     *
     * @param hoConfig WiFiハンドオーバー制御用の設定
     * @return 自分自身
     */
    public HandOverController setHoConfig(HoConfig hoConfig) {
        // Rejecting null keeps hoConfig non-null, which the SNMP checks rely on when they read
        // getEasySetupParam().
        if (hoConfig == null) {
            throw new NullPointerException("hoConfig");
        }
        this.hoConfig = hoConfig;
        return this;
    }

    /**
     * <pre>
     * wifiP2pControl を取得する。
     * strictモード時には null の場合は例外発生
     * しない場合は null返却
     * </pre>
     *
     * @throws HandOverIOException
     *             null または取得エラーが発生した場合
     * @return 現在のWiFiP2P制御状態
     */
    public WifiP2PForegroundControl getWifiP2pControl() throws HandOverIOException {

        WifiP2PForegroundControl res = strictCheckNotNull(wifiP2pControl,
                "wifiP2pControl=null please set HandOverController#setWifiP2pControl().");
        return res;
    }

    /**
     * <pre>
     * wifiLocalControl を取得する。
     * strictモード時には null の場合は例外発生
     * 非 strict時は null の場合返却
     * </pre>
     *
     * @return 現在のWiFi Local制御状態
     * @throws HandOverIOException
     *             null の場合または取得エラーが発生
     */
    public WifiLocalForegroundControl getWifiLocalControl() throws HandOverIOException {

        WifiLocalForegroundControl res = strictCheckNotNull(wifiLocalControl,
                "wifiLocalControl=null please set HandOverController#setWifiLocalControl().");
        return res;
    }

    /**
     * <pre>
     * strict モード時NULL チェックを行い、null の場合は例外を発生する。
     * </pre>
     *
     * @param t
     *            任意のオブジェクト型
     * @param errData
     *            null の場合のエラーデータ
     * @return NULL でないオブジェクト
     * @throws HandOverIOException
     *             NULL で strictモードの場合
     */
    private <T> T strictCheckNotNull(T t, String errData) throws HandOverIOException {

        // In non-strict mode a null passes through, so callers must handle null. No setter for
        // strict is shown in this class, so it stays true.
        if (t == null && strict == true) {
            throw new HandOverIOException(errData);
        }

        return t;
    }

    /**
     * <pre>
     * ハンドオーバー実行処理
     * hoEvent のプロセスを実行する。
     * </pre>
     *
     * @throws HandOverIOException
     *             ハンドオーバー処理が失敗-タイムアウトを含む、呼び出しもとキャンセル
     */
    public HoEvent.Result handover() throws HandOverIOException, InterruptedException {
        return handover(null);
    }

    /**
     * <pre>
     * ハンドオーバー実行処理
     * hoEvent のプロセスを実行する。
     * </pre>
     *
     * @param publishListener
     *            ハンドオーバー処理の進捗を通知する Listener
     * @throws HandOverIOException
     *             ハンドオーバー処理が失敗-タイムアウトを含む、呼び出しもとキャンセル
     */
    public HoEvent.Result handover(OnPublishProgressListener publishListener)
            throws HandOverIOException, InterruptedException {

        // Reads the field once so a null check and the call below use the same event.
        HoEvent hoEvent = this.hoEvent;
        if (hoEvent == null) {
            throw new HandOverIOException(
                    "hoEvent=null please set HandOverController#setHoEvent");
        }

        try {

            // The listener is attached only while executeHandover runs. The finally clears it even
            // when that throws, so publishProgress outside a handover does nothing.
            this.onPublishProgressListener = publishListener;
            hoResult = hoEvent.executeHandover(this);
            return hoResult;

        } finally {
            this.onPublishProgressListener = null;
        }
    }

    /**
     * <pre>
     * 内部記録している各種ステートを開始状態へリストアする
     * ・WiFiデバイスの有効化等
     * 本メソッドを複数回呼び出すことによる各種動作保障は行わない。
     * </pre>
     *
     */
    public void restore() {

        if (wifiLocalControl != null) {
            wifiLocalControl.restore();
        }

        // P2P state is rolled back only for an EasySetup MBeamHoEvent whose P2P setup has
        // completed. A restore IOException is swallowed so hoResult is still cleared.
        if (wifiP2pControl != null && isEasySetupHandover()) {

            // EasySetup用のP2P接続がまだ完了していない場合、リストア処理をスキップ
            if (hoEvent instanceof MBeamHoEvent && ((MBeamHoEvent) hoEvent).isDidP2pSetup()) {
                try {
                    wifiP2pControl.restore();
                } catch (IOException e) {
                    // リストア失敗は無視して処理を続行する
                }
            }
        }

        this.hoResult = null;
    }

    // Easy Setup を使用したハンドオーバか判定する。
    private boolean isEasySetupHandover() {
        return (hoEvent != null //
                && hoEvent instanceof MBeamHoEvent && ((MBeamHoEvent) hoEvent).isEasySetupSupported());
    }

    /**
     * <pre>
     * リストで任意のデバイスが P2P接続中かを判定する。
     * </pre>
     *
     * @param deviceList
     *            抽出 eviceリスト
     * @return true:いずれかのデバイスが
     *         {@link #isUsingP2p(android.net.wifi.p2p.WifiP2pDevice)}が True
     */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isUsingP2p(WifiP2pDeviceList deviceList) {

		// A null list or a null device collection means no P2P device is in use.
		Collection<WifiP2pDevice> devicePeels = (deviceList != null) ? deviceList
				.getDeviceList() : null;

		if (devicePeels == null) {
			return false;
		}

		for (WifiP2pDevice device : devicePeels) {
			if (isUsingP2p(device) == true) {
				return true;
			}
		}

		return false;
	}

    /**
     * <pre>
     * 指定のデバイスの状態から P2P接続中かを判定する。
     * 本クラスの utilityとして公開
     * 下記の状態にある場合 Trueを返却する。
     * WifiP2pDevice.CONNECTED:0 | WifiP2pDevice.INVITED:1
     * </pre>
     *
     * @param peer
     *            P2P
     * @return true:接続中
     */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isUsingP2p(WifiP2pDevice peer) {

		if (peer == null) {
			return false;
		}

		// デバイスの接続状態
		int status = peer.status;

		// CONNECTED and INVITED both count as in use; every other status returns false.
		if (status == WifiP2pDevice.CONNECTED) {
			// 取得した時点で接続中
			return true;
		} else if (status == WifiP2pDevice.INVITED) {
			// 招待中も接続中とみなす
			return true;
		}

		return false;
	}

    /**
     * <pre>
     * PINGチェックを実行するためのデフォルトリトライ回数で PINGチェック実行。
     * </pre>
     *
     * @param inetAddress
     *            PigCheckを実行するInetAddress
     * @return true:接続中
     */
    public boolean pingCheck(InetAddress inetAddress) throws InterruptedException {
        return pingCheck(inetAddress, pingRetryMax, pingTimeoutMs);
    }

    /**
     * <pre>
     * PingCheck 実際のPingチェック実行 、及びリトライを行う。
     * </pre>
     *
     * @param inetAddress
     *            PigCheckを実行するInetAddress
     * @param retryMax
     *            リトライ回数
     * @param checkTimeoutMs
     *            各リトライに対するタイムアウト(ms)
     * @return true:接続中
     * @throws InterruptedException 
     */
    private boolean pingCheck(InetAddress inetAddress, int retryMax, int checkTimeoutMs) throws InterruptedException {

    	// The SNMP query runs first, and isReachable is tried only if it fails. With the defaults
    	// the SNMP step alone can send up to 11 requests of 1000 ms (one plus 10 library retries),
    	// about 11 s, before the 5 isReachable attempts of 1000 ms.
    	if(pingCheckWithMib(inetAddress)){
    		return true;
    	}
        
        // retryMax is the total number of isReachable attempts, so 0 skips them and leaves only
        // the SNMP result.
        for (int cnt = 0; cnt < retryMax; cnt++) {

            if (doPingCheck(inetAddress, checkTimeoutMs)) {
                return true;
            }
        }

        return false;
    }

    /**
     * <pre>
     * PINGチェックを実行する。
     * </pre>
     *
     * @param inetAddress
     *            PigCheckを実行するInetAddress
     * @param checkTimeoutMs
     *            各リトライに対するタイムアウト(ms)
     * @return true:成功
     */
    private boolean doPingCheck(InetAddress inetAddress, int checkTimeoutMs) {
        try {

            boolean res = inetAddress.isReachable(checkTimeoutMs);

            String logMsg = "pingCheck " + inetAddress.getHostAddress() + "-->" + res;
            log.log(BBeamLogLevel.INFO, logMsg);
            return res;

        } catch (IOException e) {
            String logMsg = "pingCheck " + inetAddress.getHostAddress() + "--> IOException";
            log.log(BBeamLogLevel.WARNING, logMsg, e);
            return false;
        } catch (Exception e) {
            // Any other failure, such as a null address, is logged and reported as unreachable
            // instead of propagating.
            log.log(BBeamLogLevel.WARNING, "", e);
            return false;
        }
    }
    
    /**
     * PINGチェックを実行する。
     * @param inetAddress PigCheckを実行するInetAddress
     * @return true:成功
     */
    private boolean pingCheckWithMib(InetAddress inetAddress) {
        
    	// The EasySetup SNMP timeout and retry are used whatever HoMode is set.
    	return doPingCheckWithMib(inetAddress,hoConfig.getEasySetupParam().getSnmpTimeoutMs(),hoConfig.getEasySetupParam().getSnmpRetry());
        
    }
    
    private boolean doPingCheckWithMib(InetAddress inetAddress, int checkTimeoutMs , int retry) {
    	// Returns false for a null address without touching the network.
    	if(inetAddress == null || inetAddress.getHostAddress() == null){
    		return false;
    	}
    	
    	
    	// Removes any '/' so the host does not break the "udp:host/port" address syntax below.
    	String ip = inetAddress.getHostAddress().replace("/", "");
    	
    	Address targetAddress;
		try {
			// Queries the SNMP agent port 161 over UDP, using SNMPv1 with the "public" community.
			targetAddress = GenericAddress.parse(String.format("udp:%s/161",ip));
    	    TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
    	    Snmp snmp = new Snmp(transport);
    	    try {
    	    transport.listen();

    	    // Create Target
    	    CommunityTarget target = new CommunityTarget();
    	    target.setCommunity(new OctetString("public"));
    	    target.setAddress(targetAddress);
    	    // Retries happen inside the single send below, so retry=10 means up to 11 requests.
    	    target.setRetries(retry);
    	    target.setTimeout(checkTimeoutMs);
    	    target.setVersion(SnmpConstants.version1);

    	    // Create PDU for V1
    	    PDU pdu = new PDU();
    	    pdu.add(new VariableBinding(new OID(new int[]{1,3,6,1,4,1,2435,2,3,9,4,2,1,5,5,1,0})));
    	    pdu.setType(PDU.GET);

    	    // Send request and wait for response
    	    ResponseEvent response = snmp.send(pdu, target);

    	    // A null response means the request timed out after all retries. Any response counts
    	    // as success; its value and error status are not checked.
    	    if(response == null || response.getResponse() == null) {
    	    	return false;
    	    }
    	    
    	    return true;
    	    } finally {
    	        snmp.close();
    	    }
    	} catch (Exception e) {
			return false;
		}
    	
    }
    
    

    /**
     * <pre>
     * PINGチェックを実行（キャンセルチェック付き）するためのデフォルトリトライ回数で PINGチェック実行。
     * </pre>
     *
     * @param inetAddress
     *            PigCheckを実行するInetAddress
     * @return true:接続中
     */
    public boolean pingCheck2(InetAddress inetAddress) throws InterruptedException {
        return pingCheck2(inetAddress, pingRetryMax, pingTimeoutMs);
    }

    /**
     * <pre>
     * PingCheck 実際のPingチェック実行 、及びリトライを行う。
     * </pre>
     *
     * @param inetAddress
     *            PigCheckを実行するInetAddress
     * @param retryMax
     *            リトライ回数
     * @param checkTimeoutMs
     *            各リトライに対するタイムアウト(ms)
     * @return true:接続中
     * @throws InterruptedException 
     */
    private boolean pingCheck2(InetAddress inetAddress, int retryMax, int checkTimeoutMs) throws InterruptedException {

    	if(pingCheckWithMib2(inetAddress)){
    		return true;
    	}
    	
        for (int cnt = 0; cnt < retryMax; cnt++) {

            if (doPingCheck2(inetAddress, checkTimeoutMs)) {
                return true;
            }
            // Waits 1 s after every failed attempt, including the last. With the defaults that is
            // 5 × (1000 ms timeout + 1000 ms wait), about 10 s. Waiting on this object lets a
            // notify end the pause early, and an interrupt surfaces as InterruptedException to the
            // caller.
            synchronized (this) {
            	this.wait(1000);
	        }
        }

        return false;
    }

    /**
     * <pre>
     * PINGチェックを実行する。
     * </pre>
     *
     * @param inetAddress
     *            PigCheckを実行するInetAddress
     * @param checkTimeoutMs
     *            各リトライに対するタイムアウト(ms)
     * @return true:成功
     */
    private boolean doPingCheck2(InetAddress inetAddress, int checkTimeoutMs) {
        try {

            boolean res = inetAddress.isReachable(checkTimeoutMs);

            String logMsg = "pingCheck " + inetAddress.getHostAddress() + "-->" + res;
            log.log(BBeamLogLevel.INFO, logMsg);
            return res;

        } catch (IOException e) {
            String logMsg = "pingCheck " + inetAddress.getHostAddress() + "--> IOException";
            log.log(BBeamLogLevel.WARNING, logMsg, e);
            return false;
        } catch (Exception e) {
            log.log(BBeamLogLevel.WARNING, "", e);
            return false;
        }
    }
    
    /**
     * PINGチェックを実行する。
     * @param inetAddress PigCheckを実行するInetAddress
     * @return true:成功
     */
    private boolean pingCheckWithMib2(InetAddress inetAddress) throws InterruptedException {
        
    	return doPingCheckWithMib2(inetAddress,hoConfig.getEasySetupParam().getSnmpTimeoutMs(),hoConfig.getEasySetupParam().getSnmpRetry());
        
    }
    
    private boolean doPingCheckWithMib2(InetAddress inetAddress, int checkTimeoutMs , int retry) throws InterruptedException {
    	if(inetAddress == null || inetAddress.getHostAddress() == null){
    		return false;
    	}
    	
    	String ip = inetAddress.getHostAddress().replace("/", "");
    	
    	// Each pass opens a new session with zero library retries, so retry is the total number of
    	// requests here, not one less. A missing response returns false at once. Only an exception
    	// leads to another pass, after a 1 s wait.
    	for(int i = 0 ; i < retry ; i++){
	    	Address targetAddress;
			try {
				targetAddress = GenericAddress.parse(String.format("udp:%s/161",ip));
	    	    TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
	    	    Snmp snmp = new Snmp(transport);
	    	    try {
	    	    transport.listen();
	
	    	    // Create Target
	    	    CommunityTarget target = new CommunityTarget();
	    	    target.setCommunity(new OctetString("public"));
	    	    target.setAddress(targetAddress);
	    	    target.setRetries(0);
	    	    target.setTimeout(checkTimeoutMs);
	    	    target.setVersion(SnmpConstants.version1);
	
	    	    // Create PDU for V1
	    	    PDU pdu = new PDU();
	    	    pdu.add(new VariableBinding(new OID(new int[]{1,3,6,1,4,1,2435,2,3,9,4,2,1,5,5,1,0})));
	    	    pdu.setType(PDU.GET);
	
	    	    // Send request and wait for response
	    	    ResponseEvent response = snmp.send(pdu, target);
	
	    	    if(response == null || response.getResponse() == null) {
	    	    	return false;
	    	    }
	    	    
	    	    return true;
	    	    } finally {
	    	        snmp.close();
	    	    }
	    	} catch (Exception e) {
				// The 1 s pause before the next pass propagates an interrupt as
				// InterruptedException.
				synchronized (this) {
	            	this.wait(1000);
		        }
			}
    	}
    	
    	return false;
    	
    	
    }
    
    
    
    /**
     * PublishProgressのListener
     *
     */
    private OnPublishProgressListener onPublishProgressListener = null;

    /**
     * PublishProgress
     * @param msg
     */
    public void publishProgress(String msg) {
        // Non-null only while handover() is running.
        if (onPublishProgressListener != null) {
            onPublishProgressListener.onPublishProgress(msg);
        }
    }

    /* HoCheckAdapter のDNS解決 委譲メソッド*/
    public InetAddress getInetAddressByNode(String nodeName) throws UnknownHostException {

        // A missing adapter is reported as UnknownHostException, the same type as an unresolved
        // name, so callers need only one catch.
        if (hoCheckAdapter == null) {
            throw new UnknownHostException("can't get because HandOverController#hoCheckAdapter=null.");
        }

        return hoCheckAdapter.getInetAddressByNode(nodeName);
    }

}
