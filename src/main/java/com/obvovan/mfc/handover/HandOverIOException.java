/*
 * An IOException for handover steps that fail while switching connection or checking reachability,
 * so callers that catch IOException also catch it.
 */
package com.obvovan.mfc.handover;

import java.io.IOException;

/**
 * <pre>
 * ハンドオーバー処理(接続切り替え・到達確認)の失敗を表す。
 * </pre>
 */
public class HandOverIOException extends IOException {

    public HandOverIOException() {
        super();
    }

    public HandOverIOException(String detailMessage) {
        super(detailMessage);
    }

    public HandOverIOException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
