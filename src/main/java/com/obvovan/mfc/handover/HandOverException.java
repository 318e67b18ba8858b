/*
 * Checked exception for handover events that fail because of the device's answer or state; each
 * constructor only forwards to Exception.
 */
package com.obvovan.mfc.handover;

/**
 * <pre>
 * ハンドオーバーイベントのエラー(機器の応答・状態による失敗)を表す。
 * </pre>
 */
public class HandOverException extends Exception {

    public HandOverException() {
        super();
    }

    public HandOverException(String detailMessage) {
        super(detailMessage);
    }

    public HandOverException(Throwable throwable) {
        super(throwable);
    }
}
