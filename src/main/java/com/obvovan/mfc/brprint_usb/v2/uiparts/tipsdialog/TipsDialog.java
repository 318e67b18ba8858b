/*
 * Shows a tips dialog whose pages come from a list of PagerInfoBase items in a ViewPager, with a
 * CirclePageIndicator, a header, left and right arrow buttons, and automatic advance. setPagerList
 * must be called before show, which throws otherwise. Each page selection updates which arrows are
 * visible. A self-reposting timer moves one page forward every 5 seconds, and leaving the idle
 * scroll state removes it. The list, header and current page survive state saves, with setter
 * values taking priority on restore.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.Serializable;
import java.util.List;

public class TipsDialog extends DialogFragment {

    private List<PagerInfoBase> pagerList;
    private String textHeaderString;
    private ImageButton btnCancel;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private MyPagerAdapter adapter;
    private ViewPager pager;
    private CirclePageIndicator mIndicator;

    /**
     * Bound to the Looper of the thread that builds the fragment, so the auto-advance runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable autoNextPageRunnable = new Runnable() {
        @Override
        public void run() {
            onClickRight(null);
            // Reposts itself every 5 seconds; on the last page onClickRight does nothing, so the
            // timer keeps running without moving.
            handler.postDelayed(this, 5000);
        }
    };

    private final ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updateDialog();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Intentionally empty
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once the pager leaves the idle state, as when the user drags, the pending
            // auto-advance is removed.
            if(state != ViewPager.SCROLL_STATE_IDLE)
                handler.removeCallbacks(autoNextPageRunnable);
        }
    };

    private Handler mHandler = null;

    /** 項目のリスト、ヘッダ文字列、現在のページ番号を保存する */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(EXTRA_PAGER_LIST, (Serializable)pagerList);
        savedInstanceState.putString(EXTRA_TEXT_HEADER, textHeaderString);

        if (pager != null) {
            int pageno = pager.getCurrentItem();
            savedInstanceState.putInt(EXTRA_CUR_PAGENO, pageno);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the 92% by 90% window size from the new screen metrics, for example after
        // rotation.
        resize();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Fails on the caller's thread before the show transaction is committed if setPagerList
        // was not called.
        assertArgumentNotNull();
        super.show(manager, tag);
    }

    public void setPagerList(List<PagerInfoBase> pagerList) {
        this.pagerList = pagerList;
    }

    private void assertArgumentNotNull() {
        if(pagerList == null) {
            throw new IllegalArgumentException("pagerList is null. before call setPagerList()");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // Window features must be requested before content is added, so this is done while the
        // dialog is still empty.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            textHeaderString = (textHeaderString != null ? textHeaderString : savedInstanceState.getString(EXTRA_TEXT_HEADER));
            pagerList = (pagerList != null ? pagerList : (List<PagerInfoBase>)savedInstanceState.getSerializable(EXTRA_PAGER_LIST));
        }

        final View view = inflater.inflate(2131361864, container, true);
        pager = (ViewPager)view.findViewById(R.id.tips_pager);

        if (adapter == null) {
            // A null list here would give a zero-page adapter through getCount rather than an
            // exception.
            adapter = new MyPagerAdapter(inflater, pagerList);
        }

        this.pager.setAdapter(adapter);

        mIndicator = (CirclePageIndicator) view.findViewById(R.id.tips_pagerIndicator);
        mIndicator.setViewPager(pager);

        if (savedInstanceState != null) {
            final int pageno = savedInstanceState.getInt(EXTRA_CUR_PAGENO);
            // Page 0 is the default, and getInt returns 0 when no page was saved, so only later
            // pages are set.
            if (pageno > 0) {
                pager.setCurrentItem(pageno);
            }
        }

        if (textHeaderString != null) {
            final TextView header = (TextView)view.findViewById(R.id.tips_header_text);
            header.setText(textHeaderString);
        }

        btnCancel = (ImageButton) view.findViewById(R.id.tips_btnCancel);
        btnLeft = (ImageButton) view.findViewById(R.id.btnLeft);
        btnRight = (ImageButton) view.findViewById(R.id.btnRight);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Allows dismissing even after the activity has saved its state, where plain
                // dismiss would throw.
                dismissAllowingStateLoss();
                if(mHandler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickLeft(v);
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickRight(v);
            }
        });

        // Set on the indicator, which took the pager's listener slot in setViewPager and passes
        // page events on.
        mIndicator.setOnPageChangeListener(changeListener);

        // The first automatic page turn comes 5 seconds after the view is built.
        startDelayedNext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the buttons exist. updateDialog sets the arrows for the
        // starting page, which was chosen before the listener was attached.
        resize();
        updateDialog();
    }

    private void resize(){
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // At 1080 × 1920 pixels this gives 993 × 1728: 1080 × 0.92 = 993.6 and 1920 × 0.90 = 1728,
        // truncated by the cast.
        params.width = (int)(dm.widthPixels * 0.92);
        params.height = (int)(dm.heightPixels * 0.90);

        dialog.getWindow().setAttributes(params);
    }

    public void onClickLeft(View v){
        if(pager == null){
            return;
        }

        int cur = pager.getCurrentItem();
        if(cur > 0){
            pager.setCurrentItem(cur-1);
        }
    }

    public void onClickRight(View v){
        if(pager == null){
            return;
        }

        int cur = pager.getCurrentItem();
        // With three pages the last index is 2, so only pages 0 and 1 move forward and there is no
        // wraparound.
        if(cur < pager.getAdapter().getCount() - 1){
            pager.setCurrentItem(cur + 1);
        }
    }

    private void startDelayedNext()
    {
        // 既存のコールバックをクリアした上で、時間を置いて実行する
        handler.removeCallbacks(autoNextPageRunnable);
        // Removing first keeps at most one pending auto-advance, even if the view is created
        // again.
        handler.postDelayed(autoNextPageRunnable, 5000);
    }

    @Override
    public void onDestroyView()
    {
        // Stops the self-reposting timer along with the view; otherwise it would keep firing after
        // the view is gone.
        handler.removeCallbacks(autoNextPageRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if(mHandler != null){
            Message msg = new Message();
            msg.what = 0;

            mHandler.sendMessage(msg);
        }
    }

    private void updateDialog(){
        if(pagerList == null || pager == null){
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            return;
        }
        // With three pages the max index is 2: page 0 hides the left arrow, page 2 hides the right
        // arrow, and page 1 shows both.
        int nMaxIndex = pager.getAdapter().getCount() - 1;
        int nCurIndex = pager.getCurrentItem();

        if(nCurIndex <= 0){
            // INVISIBLE keeps the button's space, so the layout does not shift as arrows hide.
            btnLeft.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.VISIBLE);
        }
        else if(nCurIndex >= nMaxIndex){
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.INVISIBLE);
        }
        else{
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Keys carry the class name, so they differ from GuidanceDialogFragment's keys even with the
     * same suffixes.
     */
    private static final String EXTRA_CUR_PAGENO = new StringBuilder().append("local.").append(TipsDialog.class).append(".pageno").toString();
    private static final String EXTRA_TEXT_HEADER = new StringBuilder().append("local.").append(TipsDialog.class).append(".textheader").toString();
    private static final String EXTRA_PAGER_LIST = new StringBuilder().append("local.").append(TipsDialog.class).append(".pagerlist").toString();
}
