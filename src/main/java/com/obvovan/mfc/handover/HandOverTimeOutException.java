package com.obvovan.mfc.handover;

/**
 * <pre>
 * ハンドオーバー処理のタイムアウト例外を表す。
 * </pre>
 */
public class HandOverTimeOutException extends HandOverIOException {

    /**
     * <pre>
     * コンストラクタ
     * </pre>
     */
    public HandOverTimeOutException() {
        // As a HandOverIOException subtype, it is caught by any handler for that type unless
        // caught first.
        super();
    }

    /**
     * <pre>
     * コンストラクタ
     * </pre>
     *
     * @param detailMessage 任意の詳細メッセージ
     */
    public HandOverTimeOutException(String detailMessage) {
        super(detailMessage);
    }

}
