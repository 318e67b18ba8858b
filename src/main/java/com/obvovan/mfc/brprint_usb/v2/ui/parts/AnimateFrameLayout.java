/*
 * A FrameLayout that can fade itself in and out. Every constructor loads the fade_in and fade_out
 * animations once through initAnimations. show, hide and toggle start the matching animation only
 * when passed true and then set the visibility. toggle with no argument always animates.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

public class AnimateFrameLayout  extends FrameLayout {
    private Context context;
    private Animation inAnimation;
    private Animation outAnimation;

    public AnimateFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimations();
    }

    public AnimateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
    }

    public AnimateFrameLayout(Context context) {
        super(context);
        initAnimations();
    }

    /**
     * getContext is used because the constructors pass only to super, and the animations are
     * loaded once per view and reused on every show or hide.
     */
    private void initAnimations() {
        context = getContext();
        inAnimation = AnimationUtils.loadAnimation(context, com.obvovan.mfc.brprint_usb.R.anim.fade_in);
        outAnimation = AnimationUtils.loadAnimation(context, com.obvovan.mfc.brprint_usb.R.anim.fade_out);
    }

    /**
     * アニメーション有無を指定して表示するメソッド
     * @param _animationFlg
     */
    public void show(boolean _animationFlg){
        // With false the visibility changes with no animation, so the view appears at once.
        if(_animationFlg) {
            startAnimation(inAnimation);
        }
        setVisibility(View.VISIBLE);
    }

    /**
     * アニメーション有無を指定して非表示にするメソッド
     * @param _animationFlg
     */
    public void hide(boolean _animationFlg) {
        if(_animationFlg) {
            startAnimation(outAnimation);
        }
        // GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
        setVisibility(View.GONE);
    }

    /**
     * 表示、非表示を切り替える。
     */
    public void toggle(){
        toggle(true);
    }

    /**
     * 表示、非表示を切り替える。
     */
    public void toggle(boolean flg){
        //表示状態か判定
        if(getVisibility() == View.VISIBLE){
            // Any state other than VISIBLE, INVISIBLE included, counts as hidden and leads to
            // show.
            hide(flg);
        } else {
            show(flg);
        }
    }

    /**
     * 自分が表示されているかを判定する
     *
     */
    public boolean isVisible(){
        return getVisibility() == View.VISIBLE;
    }

}
