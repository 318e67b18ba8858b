package com.obvovan.mfc.brprint_usb.v2.dev;

/**
 * Scanner の状態を監視するためのインタフェース
 *
 */
public interface GenericTaskProgressListener {

    /**
     * 次のスキャンが始まると、その開始時にTrigerされるメソッド
     *
     * @param pagenumber スキャン基盤から得られるページ番号
     */
    void onNextPageStarted(int pagenumber);

    /**
     * スキャンの進捗を更新します。
     * 「％」にアップデートする際に呼んでください。たとえば、10％の場合： onProgressChanged(10)
     *
     * @param value 0〜100
     */
    void onProgressChanged(int value);


    /**
     * スキャン中のエラーではなく、プロセッサが生きていることを確認するためだけに使用します。
     */
    void onNotifyProcessAlive();

    /**
     * 1頁のスキャンが正常に終了したら呼びます。
     */
    void onPageCompleted();

    /**
     * 全ページのスキャンが正常に終了したら呼びます。
     */
    void onAllOfPagesCompleted();

}
