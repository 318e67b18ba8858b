/*
 * Cycles the image through a list of drawable resource IDs on a timer. updateImageResource shows
 * the image at the current index, advances the index with wraparound, and posts itself again
 * through the view's message queue. Each constructor makes the first call, so the loop starts when
 * the view is built, and it does nothing while the ID list is null. onDraw keeps the layout
 * parameters fixed to the ones found at the first draw.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AnimationImageView extends ImageView {

    /**
     * 順番に表示する画像のリソースIDの一覧
     */
    private int[] rcid = null;

    // 500ミリ秒ごとに画面を切り替える
    private int dispatchIntervalMs = 500;

    /**
     * 一度ぶんのアニメーションの中で、次に画像を取得すべきインデックス
     */
    private int rcidindex = 0;

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AnimationImageView(final Context context, final AttributeSet attrs,
                              final int defStyle) {
        super(context, attrs, defStyle);
        updateImageResource();
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public AnimationImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        updateImageResource();
    }

    /**
     * コンストラクタ
     *
     * @param context
     */
    public AnimationImageView(final Context context) {
        super(context);
        updateImageResource();
    }

    /**
     * この Runnable を実行することで updateImageResource が呼び出されるようになる
     */
    private final Runnable updateImageResourceRunnable = new Runnable() {
        @Override
        public void run() {
            updateImageResource();
        }
    };

    /**
     * 画像をセットする
     */
    private void updateImageResource() {
        if (rcid == null) {
            return;
        }

        // Post-increment reads the current index and then advances it. With three IDs the index
        // runs 0, 1, 2, and the modulo below turns 3 back into 0.
        final int index = rcidindex++;
        setImageResource(rcid[index]);

        rcidindex %= rcid.length;
        // Posting the same Runnable from inside the update forms the repeat loop, one image every
        // 500 ms.
        postDelayed(updateImageResourceRunnable, dispatchIntervalMs);
    }

    /**
     * 最初に取得したレイアウトを保存しておく
     *
     * @see #onDraw(Canvas)
     */
    private ViewGroup.LayoutParams maxLp;

    /**
     * onDrawされるたびに、保存しておいたレイアウトを設定し直す
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Captured only once, so every later draw puts back the first layout params and overwrites
        // any set since.
        if (maxLp == null) {
            maxLp = getLayoutParams();
        }

        setLayoutParams(maxLp);
    }
}
