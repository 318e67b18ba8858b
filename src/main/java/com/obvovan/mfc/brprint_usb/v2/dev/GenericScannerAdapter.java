package com.obvovan.mfc.brprint_usb.v2.dev;

import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.dev.scan.BrScanException;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.SubmitParams;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.List;

/**
 * Scannerを操作するためのインタフェース
 *
 */
public interface GenericScannerAdapter {

    /**
     * スキャン処理の実行を開始します。
     *
     * @param submitparams スキャンコンフィグ設定保持
     * @param listener スキャン進捗状態リスナ
     * @return 画像リニア配列
     * @throws BrScanException スキャン処理エラー
     */
    List<Uri> scan(SubmitParams submitparams, GenericTaskProgressListener listener) throws InterruptedException, BrScanException;

    /**
     * スキャン実行の中止を開始します。
     */
    void cancel();

    /**
     * スキャンデバイス情報を取得します。
     *
     * @return スカナーデバイス情報
     */
    CDD.ScannerDescriptionSection getScannerDescriptionSection();

    /**
     * デュプレックスに対応したスキャンデバイス情報を取得します。
     *
     * @return 両面スキャン対応スキャンデバイス情報
     */
    CDD.ScannerDescriptionSection getDuplexScannerDescriptionSection();
}
