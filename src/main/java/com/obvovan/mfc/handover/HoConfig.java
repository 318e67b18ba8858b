package com.obvovan.mfc.handover;

/**
 * Starts in Normal mode with default EasySetupParam values. HandOverController reads the SNMP
 * values from here in every mode.
 */
public class HoConfig {

	/**
	 * 初期化コンストラクタ
	 */
	public HoConfig() {
		super();
	}

	/**
	 * EasySetup 用 ｐａｒａｍ情報を保持する。
	 */
	public static class EasySetupParam {

		// SNMPタイムアウト(ms)
		private int snmpTimeoutMs = 1000;

		// SNMP リトライ回数
		private int snmpRetry = 10;

		// P2P 接続時のデバイス検索タイムアウト(ms)
		private int p2pDiscoverTimeouMs = 15000;

		// P2P 接続時のデバイス検索リトライ数
		private int p2pDiscoverRetry = 2;

		// P2P 接続時のタイムアウト(ms)
		private int p2pConnectTimeoutMs = 40000;

		// P2P 接続時のリトライ回数
		private int p2pConnectRetry = 1;

		/**
		 * @return snmpTimeoutMs
		 */
		public int getSnmpTimeoutMs() {
			return snmpTimeoutMs;
		}

		/**
		 * @return snmpRetry
		 */
		public int getSnmpRetry() {
			return snmpRetry;
		}

		/**
		 * @return p2pDiscoverTimeouMs
		 */
		public int getP2pDiscoverTimeouMs() {
			return p2pDiscoverTimeouMs;
		}

		/**
		 * @return p2pDiscoverRetry
		 */
		public int getP2pDiscoverRetry() {
			return p2pDiscoverRetry;
		}

		/**
		 * @return p2pConnectTimeoutMs
		 */
		public int getP2pConnectTimeoutMs() {
			return p2pConnectTimeoutMs;
		}

		/**
		 * @return p2pConnectRetry
		 */
		public int getP2pConnectRetry() {
			return p2pConnectRetry;
		}

	}

	// ハンドオーバのモード
	private HoMode mode = HoMode.Normal;

	// EasySetup用の パラメータ
	private EasySetupParam easySetupParam = new EasySetupParam();

	/**
	 * ハンドオーバのモードを取得する。
	 * 
	 * @return ハンドオーバのモード
	 */
	public HoMode getMode() {
		return mode;
	}

	/**
	 * ハンドオーバのモードを指定する。
	 * 
	 * @param mode
	 * @return 自分自身.
	 */
	public HoConfig setMode(HoMode mode) {
		// No null check is made, so getMode() can return null after setMode(null).
		this.mode = mode;
		return this;
	}

	/**
	 * @return easySetupParam
	 */
	public EasySetupParam getEasySetupParam() {
		// Returns the held instance. EasySetupParam has no setters, so its values always stay at
		// their defaults.
		return easySetupParam;
	}

	/**
	 * ハンドオーバモードを表す
	 */
	public static enum HoMode {

		/** EasySetupモード */
		EasySetup,
		/**
		 * アクセスポイントからの接続モード * 例： 既存のハンドオーバの流れ WiFiP2P|| Access
		 * Point-Enterprise-Ad-Hock
		 */
		Normal

	}
}
