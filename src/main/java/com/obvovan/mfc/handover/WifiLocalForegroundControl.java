/*
 * Switches the device's Wi-Fi to a given access point and blocks until it is connected, and
 * remembers what it changed so that restore() can undo it. The public handover overloads each
 * build a WifiConfiguration with a quoted SSID and key, then pass it to
 * handover(WifiConfiguration, long). That method turns Wi-Fi on, finds a matching stored
 * configuration, waits for the SSID to appear in scan results, adds or enables the network, and
 * waits for a connected WifiInfo. Both waits poll in 1.5 s steps, woken early by a temporarily
 * registered broadcast receiver. The fields addWifiConfiguration, prefWifiConfiguration,
 * preWifiEnabled and dispatched carry state between handover and a later restore().
 */
package com.obvovan.mfc.handover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obvovan.mfc.bbeam.nfc.Mac;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamLogLevel;
import com.obvovan.mfc.mbeam.nfc.NdefWscRecord;
import com.obvovan.mfc.mbeam.uty.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wi-Fi接続操作サポートクラス（フォアグラウンド動作用）.
 *
 */
public class WifiLocalForegroundControl {
	/** ロガー. */
	final static Logger log = Logger.getLogger(WifiLocalForegroundControl.class.getName());

	/** {@link WifiManager}のブロードキャストを受け取るブロードキャストレシーバのインテントフィルター. */
	private final static IntentFilter WIFIMANAGER_INTENT_FILTERS;

	static {
		// Built once for the class; onReceive ignores which of these four actions fired, so any of
		// them wakes a waiting loop.
		WIFIMANAGER_INTENT_FILTERS = new IntentFilter();
		WIFIMANAGER_INTENT_FILTERS.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		WIFIMANAGER_INTENT_FILTERS.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		WIFIMANAGER_INTENT_FILTERS.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		WIFIMANAGER_INTENT_FILTERS.addAction(WifiManager.RSSI_CHANGED_ACTION);
	}

	/** nullのリスト. */
	private final static List<WifiConfiguration> NULL_CONFIG_LIST = new ArrayList<>();

	/** コンテキスト. */
	private final Context context;

	/** Wi-Fi管理. */
	private final WifiManager wifiManager;

	/**
	 * 新規作成したWi-Fi設定.<br>
	 * <br>
	 * Wi-Fi設定状態復元時にこの設定が存在すれば削除するのに使用する.<br>
	 */
	private WifiConfiguration addWifiConfiguration = null;

	/** 復元時に設定に戻すはずのWi-Fi設定. */
	private WifiConfiguration prefWifiConfiguration = null;

	/**
	 * 新規Wi-Fi設定復元用
	 * @param prefWifiConfiguration 折衝前に接続していたAPの設定
	 */
	public void setPrefWifiConfiguration(WifiConfiguration prefWifiConfiguration) {
		// A null configuration is still stored, and restore() then skips re-enabling a previous
		// network.
		if ((prefWifiConfiguration != null) && (prefWifiConfiguration.SSID != null)) {
			log.log(BBeamLogLevel.DEBUG, "setPrefWifiConfiguration(forRestore)=" + prefWifiConfiguration.SSID);
		}
		this.prefWifiConfiguration = prefWifiConfiguration;
	}

	/**
	 * ディスパッチ成功（{@link #waitingForConnection(WifiConfiguration, long)}結果true）でtrue.
	 */
	private boolean dispatched = false;

	/**
	 * 接続時Wi-Fi ON/OFF状態.
	 */
	private enum WifiEnabled {
		/** 不明（復元済み）. */
		UNKNOWN,
		/** 折衝前はOFF. */
		Disabled,
		/** 折衝前はON. */
		Enabled
	}

	/**
	 * 折衝前のWi-Fi ON状態.
	 */
	private WifiEnabled preWifiEnabled = WifiEnabled.UNKNOWN;

    /**
     * WifiManagerのブロードキャスト（状態変化）を受け取るためのブロードキャストレシーバ.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		// Inside this anonymous class, this is the receiver itself, the same monitor that
		// waitingForFoundSSID and waitingForConnection wait on, so each broadcast ends their 1.5 s
		// wait early.
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiLocalForegroundControl.log.log(BBeamLogLevel.DEBUG, "BroadcastReceiver::onReceive " + intent.getAction());

			// 待機中のスレッドを起こす
			synchronized (this) {
				notifyAll();
			}
		}
	};

	/**
	 * 構築.
	 * @param context コンテキスト (not null)
	 * @param wifiManager Wi-Fi管理(not null)
	 */
	public WifiLocalForegroundControl(Context context, WifiManager wifiManager) {
		this.context = context;
		this.wifiManager = wifiManager;
	}

	/**
	 * ディスパッチ成功（{@link #waitingForConnection(WifiConfiguration, long)}結果true）.
	 * @param dispatched ディスパッチ成功（{@link #waitingForConnection(WifiConfiguration, long)}結果true）でtrue
	 */
	public void setDispatched(boolean dispatched) {
		this.dispatched = dispatched;
	}

	/**
	 * 構築.
	 * @param context コンテキスト (not null)
	 */
	public WifiLocalForegroundControl(Context context) {
		// The Wi-Fi system service is passed through Preconditions.checkNotNull with a message
		// naming getSystemService before the main constructor stores it.
		this(
				context,
				Preconditions.checkNotNull(
						(WifiManager)context.getSystemService(Context.WIFI_SERVICE),
						"getSystemService(Context.WIFI_SERVICE)=null"));
	}

	/**
	 * {@link NdefWscRecord.Credential}を{@link WifiConfiguration}に設定.
	 * @param ssidAndKEy Credenial (not null)
	 * @param wifiConf wifiConfiguration (not null)
	 */
	private void setToWifiConfiguration(WifiConfiguration wifiConf, NdefWscRecord.Credential ssidAndKEy) {

		// A networkId of -1 acts as a wildcard in WifiConfigurationComparator, so a stored entry
		// with any id but the same SSID and BSSID counts as a match.
		wifiConf.networkId = -1;
		wifiConf.BSSID = ssidAndKEy.getMacAddressString();
		// withDqString strips every quote, trims and re-wraps, so " My AP " becomes "My AP" in
		// quotes; the key is quoted the same way.
		wifiConf.SSID = withDqString(ssidAndKEy.getSSID());
		wifiConf.preSharedKey = withDqString(ssidAndKEy.getNetworkKey());

		// isConnected treats only null or "any" as no BSSID, so an empty string would otherwise be
		// compared against the connected BSSID and never match.
		if ("".equals(wifiConf.BSSID)) {
			wifiConf.BSSID = null; // ALL Clear
		}
	}

	/**
	 * Credential指示でWi-Fi接続.
	 * <p>
	 * コネクション確立まで返らない。<br>
	 * <br>
	 *
	 * @param ssidAndKey Wi-Fiアクセスポイント指示 (not null)
	 * @param timeOutMillis SSIDまたはWi-Fi接続での待ち時間（ミリ秒）
	 * @throws InterruptedException 待ち状態で中断された
	 * @throws HandOverIOException Wi-Fi接続切り替え失敗
	 * @throws HandOverTimeOutException Wi-Fi接続失敗
	 */
	public void handover(NdefWscRecord.Credential ssidAndKey, /* milliseconds */int timeOutMillis) throws InterruptedException, HandOverIOException {

		WifiConfiguration wifiConf = new WifiConfiguration();
		setToWifiConfiguration(wifiConf, ssidAndKey);

		handover(wifiConf, timeOutMillis);
	}

	/**
	 * Credential指示でWi-Fi接続.
	 * <p>
	 * コネクション確立まで返らない。<br>
	 * <br>
	 *
	 * @param ssid SSID (not null)
	 * @param bssidMac BSSID (null allow)
	 * @param key 認証キー (null allow)
	 * @param timeoutMillis SSIDまたはWi-Fi接続での待ち時間（ミリ秒）
	 * @throws InterruptedException 待ち状態で中断された
	 * @throws HandOverIOException Wi-Fi接続切り替え失敗
	 * @throws HandOverTimeOutException Wi-Fi接続失敗
	 */
	public void handover(String ssid, Mac bssidMac, String key, long timeoutMillis) throws InterruptedException, HandOverIOException {

		WifiConfiguration wifiConf = new WifiConfiguration();
		// A null key stays null because withDqString returns null for null input.
		wifiConf.networkId = WifiConfiguration.INVALID_NETWORK_ID;
		wifiConf.BSSID = (bssidMac != null ? bssidMac.toString() : null);
		wifiConf.SSID = withDqString(ssid);
		wifiConf.preSharedKey = withDqString(key);

		handover(wifiConf, timeoutMillis);
	}

	/**
	 * 引数の中で最初のnullでない値を返す.
	 * @param values 候補 (null allow)
	 * @return 最初のnullでない値、すべてnullの場合null
	 */
	@SafeVarargs
	private static <T> T nullOr(T... values) {
		// values is null only when a caller passes an explicit null array instead of separate
		// arguments.
		if (values == null) {
			return null;
		}
		for (T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * WifiConfiguration指示でWi-Fi接続.
	 * <p>
	 * コネクション確立まで返らない。<br>
	 * <br>
	 *
	 * @param wifiConf Wi-Fiアクセスポイント指示（入力、変更あり）
	 * @param timeoutMillis SSIDまたはWi-Fi接続での待ち時間（ミリ秒）
	 * @throws InterruptedException 待ち状態で中断された
	 * @throws HandOverIOException Wi-Fi接続切り替え失敗
	 * @throws HandOverTimeOutException Wi-Fi接続失敗
	 */
	public void handover(WifiConfiguration wifiConf, long timeoutMillis) throws InterruptedException, HandOverIOException {

		// The scan search, the stored-configuration lookup and the connection check all compare by
		// SSID, so there is nothing to search for without one.
		if (wifiConf.SSID == null) {
			throw new HandOverIOException("WifiConfiguration#SSID=null");
		}

		log.log(BBeamLogLevel.DEBUG, "handover(" + wifiConf.SSID + ")");

		// ON
		if (wifiManager.isWifiEnabled()) {
			// Recording the prior power state lets restore() switch Wi-Fi back off if this call
			// turned it on.
			preWifiEnabled = WifiEnabled.Enabled;
		} else {
			preWifiEnabled = WifiEnabled.Disabled;
			wifiManager.setWifiEnabled(true);

			// This waits on the outer object, which the receiver never notifies and which is not
			// registered at this point, so it is in effect a fixed 2 s pause; an interrupt here
			// propagates directly, but preWifiEnabled is already recorded for a later restore().
			synchronized (this) {
				// Wi-Fi ON後、2秒待つ
				wait(2000);
			}
		}

		// A null list becomes the shared empty list, so the searches find nothing. The
		// configuration saved for restore is the CURRENT entry, else the first ENABLED one. The
		// comparator is passed to indexOf to find an existing entry. If that entry is already
		// CURRENT, nothing else happens and dispatched is left unchanged.
		List<WifiConfiguration> configuredNetworks = notNull(wifiManager.getConfiguredNetworks(), NULL_CONFIG_LIST);

		// 復元用に現状を保存
		WifiConfiguration currentWifiConfiguration = nullOr(
				getWifiConfigurationByStatus(configuredNetworks, WifiConfiguration.Status.CURRENT),
				getWifiConfigurationByStatus(configuredNetworks, WifiConfiguration.Status.ENABLED)
		);

		/*
		 * 指定設定とネットワークID・SSID・BSSIDが合致するWi-Fi設定が存在するか確認
		 * 存在すれば、それを返す
		 */
		WifiConfiguration have = getWifiConfiguration(configuredNetworks, new WifiConfigurationComparator(wifiConf));

		// 復元用のwifi設定データ保存
		setPrefWifiConfiguration(currentWifiConfiguration);

		// 接続済み
		if ((have != null) && (have.status == WifiConfiguration.Status.CURRENT)) {
			// 接続済み
			log.log(BBeamLogLevel.DEBUG, "already connected.");
		} else {
			// 接続されていないので接続する

			// SSIDを探す
			try {
				// Reached only when no matching stored configuration is CURRENT; on interrupt or
				// scan timeout, restore() re-enables the saved network and restores the power
				// state before the exception is rethrown.
				waitingForFoundSSID(wifiConf, timeoutMillis);
			}
			catch (InterruptedException ex) {
				restore();
				setDispatched(false);
				throw ex;
			}
			catch (HandOverTimeOutException ex) {
				restore();
				setDispatched(false);
				throw ex;
			}

			// 現状のWifi設定を無効化
			if (currentWifiConfiguration != null) {

				log.log(BBeamLogLevel.DEBUG, "WifiManager#disableNetwork(cur id=" + currentWifiConfiguration.networkId);

				// Disabling the previous network keeps it from competing with the target;
				// restore() re-enables it through prefWifiConfiguration.
				wifiManager.disableNetwork(currentWifiConfiguration.networkId);
			}

			if (have == null) {//既存設定がないので新規登録する

				// addNetworkが-1を返した場合は現在の設定以外を1件削除して再試行
				for (int retryCnt = 0; retryCnt < 3; retryCnt++) {
					// addNetwork returns -1 on failure; there are three attempts, and after each
					// failure one other stored configuration is removed. Example: failures on
					// attempts 1 and 2, then success, remove two entries, and restore() does not
					// bring them back.
					wifiConf.networkId = wifiManager.addNetwork(wifiConf);
					if (wifiConf.networkId != -1) {
						break;
					}

					// With no current configuration, -1 matches no real id, so the first stored
					// entry is removed.
					removeNetworkOne((currentWifiConfiguration != null) ? currentWifiConfiguration.networkId : -1);
				}

				if (wifiConf.networkId == -1) {
					restore();
					setDispatched(false);
					throw new HandOverIOException("failure WifiManager#addNetwork() networkId=-1");
				}
				else {
					// Remembered so that restore() deletes exactly this newly added entry.
					addWifiConfiguration = wifiConf;
				}
				wifiManager.saveConfiguration();

				wifiManager.updateNetwork(wifiConf);
				// Passing true to enableNetwork disables every other configured network, so the
				// device attaches only to the target.
				wifiManager.enableNetwork(wifiConf.networkId, true);

				log.log(BBeamLogLevel.DEBUG, "WifiManager#enableNetwork(new id=" + wifiConf.networkId);

			} else {//既存設定から接続する
				// addWifiConfiguration stays null on this path, so restore() never deletes the
				// user's existing entry.
				wifiManager.enableNetwork(have.networkId, true);

				log.log(BBeamLogLevel.DEBUG, "WifiManager#enableNetwork(exist id=" + have.networkId);
			}

			//接続系
			wifiManager.reassociate();
			// reassociate and reconnect push the supplicant to act on the enabled network now
			// instead of on its next scan.
			wifiManager.reconnect();

			// ------------------------------------------------------------------------
			// 接続が行われるまで待機
			// ------------------------------------------------------------------------
			try {
				// isConnected ignores networkId and matches by SSID, BSSID and IP address, so the
				// same wifiConf works for both the added and the existing path.
				boolean isConnected = waitingForConnection(wifiConf, timeoutMillis);

				if (isConnected) {
					// This is the only place dispatched becomes true; restore() and every failure
					// path set it back to false.
					setDispatched(true);
				}
				else {
					restore();
					setDispatched(false);
					throw new HandOverTimeOutException("timeout=" + timeoutMillis);
				}
			}
			catch (InterruptedException ex) {
				restore();
				setDispatched(false);
				throw ex;
			}
		}
	}

	/**
	 * 現在のもの以外のWi-Fi設定を1件削除.
	 * @param currentNetworkId 削除してはいけない現在のWi-Fi設定ネットワークID
	 */
	private void removeNetworkOne(int currentNetworkId) {

		// A fresh list is read because addNetwork may have changed the stored set since handover
		// read it.
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		if ((configuredNetworks == null) || configuredNetworks.isEmpty()) {
			return;
		}

		for (WifiConfiguration wc : configuredNetworks) {
			// Only the first entry that differs from the protected id is removed, and the change
			// is saved at once, so each call frees one slot.
			if (currentNetworkId != wc.networkId) {
				wifiManager.removeNetwork(wc.networkId);
				wifiManager.saveConfiguration();
				break;
			}
		}
	}

	/**
	 * Wi-Fi設定の検索.
	 * @param wifiConfigurations 設定リスト
	 * @param target 検索設定
	 * @return Wi-Fi設定もしくはnull
	 */
	private WifiConfiguration getWifiConfiguration(List<WifiConfiguration> wifiConfigurations, Object target) {

		// indexOf calls target.equals(element), so the comparator's custom equals decides the
		// match, and the first matching element wins.
		int indexOf = wifiConfigurations.indexOf(target);

		return (indexOf >= 0 ? wifiConfigurations.get(indexOf) : null);
	}

	/**
	 * Wi-Fi設定の検索。ステータス指定.
	 *
	 * @param wifiConfigurations 設定リスト
	 * @param targetStatus 検索ステータス
	 * @return 該当Wi-Fi設定もしくはnull
	 */
	private WifiConfiguration getWifiConfigurationByStatus(List<WifiConfiguration> wifiConfigurations, int targetStatus) {

		// List order decides ties: the first entry with the status is returned even if several
		// have it.
		for (WifiConfiguration wc : wifiConfigurations) {
			if (wc.status == targetStatus) {
				return wc;
			}
		}
		return null;
	}

	/**
	 * Wi-Fiスキャンの結果に指定APが出てくるまで待つ.<br>
	 * @param wantWifiConfiguration 目的Wi-Fi設定
	 * @param timeoutMillis 最大待ち時間（ミリ秒）
	 * @throws InterruptedException 待ち状態で中断された
	 * @throws HandOverTimeOutException Wi-Fi接続失敗(タイムアウト)
	 */
	private void waitingForFoundSSID(WifiConfiguration wantWifiConfiguration, long timeoutMillis) throws InterruptedException, HandOverTimeOutException {

		log.log(Level.INFO, "waitingForFoundSSID(timeout=" + timeoutMillis);

		// Elapsed time is measured by the wall clock from this moment.
		long enterTimeMillis = new Date().getTime();

		// The receiver is registered only for the length of the wait; the outer finally
		// unregisters it on every exit, including exceptions.
		context.registerReceiver(broadcastReceiver, WIFIMANAGER_INTENT_FILTERS);

		try {
			// The outer networkId is put back in the inner finally, whether the search ends by
			// success, timeout or interrupt.
			int saveNetworkId = wantWifiConfiguration.networkId;
			wantWifiConfiguration.networkId = -1;// 検索中は一時的に-1にする（終了時に戻す）
			ScanResultSSIDComparator wifiEqualsWantSSID = new ScanResultSSIDComparator(wantWifiConfiguration.SSID);
			try {
				do {
					wifiManager.startScan();

					// The timeout is checked before each wait, so time can overrun. Example: with
					// a 10000 ms timeout, a check at 9900 ms passes and the wait ends at 11400 ms;
					// the SSID is still accepted if found, and the next check would throw.
					if ((new Date().getTime() - enterTimeMillis) > timeoutMillis) {
						log.log(Level.WARNING, "Wifi dispatch timeout " + timeoutMillis);
						throw new HandOverTimeOutException("waitingForFoundSSID timeout=" + timeoutMillis);
					}

					// 待ち
					synchronized (broadcastReceiver) {
						// The wait ends after 1.5 s even without a broadcast, so scan results are
						// polled regularly.
						broadcastReceiver.wait(1500L);
					}

					// When there are no results, continue goes on to the next scan in the do-while
					// loop.
					List<ScanResult> scanResults = wifiManager.getScanResults();
					if (scanResults == null) {
						continue;
					}

					// Passing the comparator to indexOf makes each ScanResult be tested by
					// ScanResultSSIDComparator.equals.
					int indexOfWantWifi = scanResults.indexOf(wifiEqualsWantSSID);
					log.log(Level.INFO, "waitingForFoundSSID(" + wantWifiConfiguration.SSID + ") indexOf=" + indexOfWantWifi);

					if (indexOfWantWifi >= 0) {
						break;// Find Target!
					}
				}
				while (true);
			}
			finally {
				wantWifiConfiguration.networkId = saveNetworkId;
			}
		}
		finally {
			context.unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Wi-Fiの指定設定での接続を待つ.
	 * @param wifiConf 接続用Wi-Fi設定
	 * @param timeoutMillis 最大待ち時間（ミリ秒）
	 * @return 接続成功trueもしくは、タイムアウトfalse
	 * @throws InterruptedException 待ち状態で中断された
	 */
	private boolean waitingForConnection(WifiConfiguration wifiConf, long timeoutMillis) throws InterruptedException {

		log.log(Level.INFO, "waitingForConnection(timeout=" + timeoutMillis);

		long enterTimeMillis = new Date().getTime();

		context.registerReceiver(broadcastReceiver, WIFIMANAGER_INTENT_FILTERS);

		try {
			do {
				// Unlike the scan wait, a timeout here returns false; handover turns that into
				// HandOverTimeOutException after calling restore().
				if ((new Date().getTime() - enterTimeMillis) > timeoutMillis) {
					log.log(Level.WARNING, "Wifi dispatch timeout " + timeoutMillis);
					return false;
				}

				// Each new scan causes more broadcasts, which keep waking the loop while the
				// connection comes up.
				wifiManager.startScan();

				synchronized (broadcastReceiver) {
					broadcastReceiver.wait(1500L);
				}

				// The connection is judged after each wake or 1.5 s pause, using the latest
				// WifiInfo.
				if (isConnected(wifiConf, wifiManager.getConnectionInfo())) {
					break;
				}
			} while (true);
		}
		finally {
			context.unregisterReceiver(broadcastReceiver);
		}

		return true;
	}

	/**
	 * WifiConfigulationの表示.
	 * @param wifiConf Wi-Fi設定
	 * @return Wi-Fi設定文字列
	 */
	private static String printWifiConfiguration(WifiConfiguration wifiConf) {

		if (wifiConf == null) {
			return "(null)";
		}

		// String concatenation turns a null SSID or BSSID into the text null, so formatting never
		// fails on a partly filled configuration.
		return String.format("[SSID=%s, BSSID=%s, networkId=%d]"
				,"" + wifiConf.SSID
				,"" + wifiConf.BSSID
				,wifiConf.networkId
				);
	}

	/**
	 * 接続時のWifiInfo監視.
	 * <p>
	 * SSIDが"any"もしくはnullの場合はSSIDチェックから除外。<br>
	 * 指定BSSIDが"any"もしくはnull、または接続中BSSIDが"any"の場合はBSSIDチェックから除外。<br>
	 * IPアドレスが取得済み(0以外)であれば接続済みとみなす。<br>
	 *
	 * @param wifiConf Wi-Fi設定
	 * @param info 接続情報
	 * @return 指定Wi-Fi設定と接続SSID/BSSIDが一致し、IPアドレス取得済みの場合true
	 */
	private boolean isConnected(WifiConfiguration wifiConf, WifiInfo info) {
		if (info == null) {
			log.log(BBeamLogLevel.DEBUG, "WifiInfo == null ");
			return false;// 準備中なら含む
		}
		else {
			// Both sides are quoted before a case-sensitive compare, so a requested SSID Lab in
			// quotes matches a reported Lab whether or not the platform quotes it.
			if ((!isAnyOrNull(wifiConf.SSID)) && !isAny(wifiConf.SSID)) {
				String workSSIS = notNull(withDqString(wifiConf.SSID), "#1");
				String infoSSID = notNull(withDqString(info.getSSID()), "#2");

				if (!workSSIS.equals(infoSSID)) {
					log.log(BBeamLogLevel.DEBUG, "isConnected() wrong SSID rq != cur  " + workSSIS + " != " + infoSSID);
					return false;
				}
			}

			// The check is skipped when the requested BSSID is null or "any", or when the reported
			// BSSID is "any". Case is folded, so aa:bb:... matches AA:BB:...; a null reported
			// BSSID never matches.
			if ((!isAnyOrNull(wifiConf.BSSID)) && !isAny(info.getBSSID())) {
				String workBSSID = notNull(wifiConf.BSSID, "#1").toUpperCase();
				String infoBSSID = notNull(info.getBSSID(), "#2").toUpperCase();

				if (!workBSSID.equals(infoBSSID)) {
					log.log(BBeamLogLevel.DEBUG, "isConnected(" + info.getSSID() + ") wrong BSSID rq != cur  " + workBSSID + " != " + infoBSSID + " (" + info.getBSSID() + ")");
					return false;
				}
			}

			// The supplicant state is only logged; it does not decide the result.
			SupplicantState supplicantState = info.getSupplicantState();
			NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
			if (supplicantState != SupplicantState.COMPLETED) {
				log.log(BBeamLogLevel.DEBUG, "isConnected(" + info.getSSID() + ") supplicantState=" + supplicantState + " detailedState=" + detailedState);
			}

			// The final test is a nonzero IP address, so a link that is associated but still
			// waiting for an address counts as not connected.
			if (info.getIpAddress() == 0) {//IPアドレス未取得
				log.log(BBeamLogLevel.DEBUG, "isConnected(" + info.getSSID() + ") getIpAddress()=0");
				return false;
			}
		}

		return true;
	}

	/**
	 * isAnyかnullチェック.
	 * @param ssidOrBssid 判定文字列
	 * @return nullもしくは"any"の場合true
	 */
	private static boolean isAnyOrNull(String ssidOrBssid) {
		return ((ssidOrBssid == null) || isAny(ssidOrBssid));
	}

	/**
	 * SSIDもしくはBSSIDが```"any"```でtrue.
	 * @param ssidOrBssid SSIDもしくはBSSID
	 * @return any指定の場合true
	 */
	private static boolean isAny(final String ssidOrBssid) {
		// Quotes are stripped and whitespace trimmed before a case-insensitive compare, so ANY in
		// quotes and " any " both count.
		return (ssidOrBssid != null) && "any".equalsIgnoreCase(ssidOrBssid.replace("\"", "").trim());
	}

	/**
	 * 対象文字列からダブルクォーテーション(")を除去・トリムしてから(")で囲う
	 * <p>
	 * null＝＞null<br>
	 * 未対応：改行、ＣＲ対策<br>
	 *
	 * @param target 対象文字列 (null allow)
	 * @return (")付き文字列、もしくはnull
	 */
	private static String withDqString(String target) {

		if (target == null) {
			return null;
		}
		// Quotes are removed anywhere in the string, not only at the ends, so a"b becomes ab
		// wrapped in quotes.
		return "\"" + target.replace("\"", "") .trim() + "\"";
	}

	/**
	 * 記録しておいたWi-Fi設定でWi-Fiを元に戻す.
	 */
	public void restore() {

		// Each step clears what it used, so a second restore() finds nothing recorded and only
		// resets dispatched.
		log.log(BBeamLogLevel.DEBUG, "restore()");

		if (addWifiConfiguration != null) {
			wifiManager.removeNetwork(addWifiConfiguration.networkId);
			wifiManager.saveConfiguration();
			addWifiConfiguration = null;
		}

		if (prefWifiConfiguration != null) {
			// Enabling with true makes the previous network the only enabled one again before its
			// configuration is saved and updated.
			wifiManager.enableNetwork(prefWifiConfiguration.networkId, true);
			wifiManager.saveConfiguration();
			wifiManager.updateNetwork(prefWifiConfiguration);
			prefWifiConfiguration = null;
		}

		// UNKNOWN means no handover recorded a power state, or an earlier restore already used it.
		if (!WifiEnabled.UNKNOWN.equals(preWifiEnabled)) {
			boolean isEnable = WifiEnabled.Enabled.equals(preWifiEnabled);
			// Wi-Fi power is changed only when it differs from the recorded state, which avoids a
			// needless toggle.
			if (wifiManager.isWifiEnabled() != isEnable) {
				wifiManager.setWifiEnabled(isEnable);
			}
			preWifiEnabled = WifiEnabled.UNKNOWN;
		}

		setDispatched(false);
	}

	/**
	 * {@link WifiConfiguration}の比較専用クラス.
	 *
	 */
	private static class WifiConfigurationComparator {
		/** 優先したい指定Wi-Fi設定. */
		private final WifiConfiguration my;

		/** 指定Wifi設定のBSSID（存在すれば）のMac. */
		private final Mac myBSSID;

		/**
		 * 構築.
		 * @param wc 優先したい指定Wi-Fi設定 (not null)
		 */
		WifiConfigurationComparator(WifiConfiguration wc) {
			this.my = wc;
			// The BSSID is parsed once here and then compared with each candidate.
			this.myBSSID = Mac.fromString(wc.BSSID);
		}

		@SuppressFBWarnings(value="EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS"
				,justification="this is a compatator"
				)
		@Override
		public boolean equals(Object object) {

			// This equals compares against a WifiConfiguration, not a comparator, so it works only
			// as the argument of List.indexOf.
			if (!(object instanceof WifiConfiguration)) {
				return false;
			}

			WifiConfiguration target = (WifiConfiguration)object;

			// ネットワークIDチェック -1はすべて排斥せず
			if ((my.networkId != -1) && (my.networkId != target.networkId)) {
				return false;
			}

			// SSIDチェック 指定なしは排除しない
			String mySSID = my.SSID;
			// Unlike isConnected, this SSID match ignores case: quoted Lab matches a stored quoted
			// lab.
			if ((mySSID != null)
					&& (mySSID.length() > 0)
					&& !mySSID.equalsIgnoreCase(withDqString(target.SSID))) {
				return false;
			}

			// BSSIDチェック
			Mac targetBSSID = Mac.fromString(target.BSSID);
			// Both BSSIDs go through Mac.fromString, so the match follows Mac.equals rather than
			// the raw string form.
			if (!myBSSID.equals(targetBSSID)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return printWifiConfiguration(my);
		}

		@Override
		public int hashCode() {
			// A constant hash keeps every comparator consistent with any equals result.
			return 42;
		}
	}

	/**
	 * nullの場合にデフォルト値を返す.
	 * @param t 値 (null allow)
	 * @param defaultValue nullの場合の値
	 * @return tがnullでなければt、nullならdefaultValue
	 */
	private static <T> T notNull(T t, T defaultValue) {
		// Returns t when it is non-null, otherwise defaultValue.
		return (t == null) ? defaultValue : t;
	}

	/**
	 * 目的SSIDとScanResultのSSIDが同じかチェック.
	 */
	private static class ScanResultSSIDComparator {
		/** 判定SSID. */
		private final String ssid1;

		/**
		 * 構築.
		 * @param ssid 判定SSID(not null)
		 */
		private ScanResultSSIDComparator(String ssid) {
			// The target SSID is quoted once here, so each scan result needs only its own SSID
			// quoted.
			this.ssid1 = notNull(withDqString(ssid), "#1");
		}

		@SuppressFBWarnings(value="EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS"
				,justification="this is a compatator"
				)
		@Override
		public boolean equals(Object object) {

			if (!(object instanceof ScanResult)) {
				return false;
			}

			ScanResult target = (ScanResult)object;

			// SSIDチェック
			log.log(Level.INFO, target.SSID + "(" + target.BSSID + ")");
			// Scan results usually report the SSID without quotes, so it is quoted before the
			// exact, case-sensitive compare.
			String ssid2 = notNull(withDqString(target.SSID), "#2");
			if (ssid1.equals(ssid2)) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return 42;
		}
	}
}
