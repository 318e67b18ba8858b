/*
 * Shows a paged guidance dialog: a ViewPager filled through MyPagerAdapter from a list of
 * PagerInfoBase items, with a header and a row of dots that follows the selected page. Callers set
 * the list, header, dismiss listener and optionally NFC style before showing. onCreateView
 * restores the list and header from saved state when they were not set directly, builds the
 * adapter, restores the page, and wires the cancel button and back key. In NFC style the dots are
 * hidden and a footer shows instead. On dismiss a listener is notified, falling back to the
 * activity when it implements OnDismissListener.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.FragmentUtil;

import java.io.Serializable;
import java.util.List;

public class GuidanceDialogFragment extends DialogFragment {
    /**
     * 終了時にコールバックするためのリスナ
     */
    public interface OnDismissListener {
        void onDismiss(GuidanceDialogFragment dialog);
    }

    public enum GuidanceStyle{
        Feature,
        Nfc
    }

    /**
     * 終了時にコールバックするリスナ。
     */
    private OnDismissListener mListener;

    /**
     * Dialogのタイトル部分に表示する文字列
     */
    private String textHeaderString;

    /**
     * {@link MyPagerAdapter}へと送られる、画像と文章からなる項目のリスト
     */
    private List<PagerInfoBase> pagerList;

    /**
     * 表示したページを追跡するための一覧。最初は1ページ目が表示されるため、"1"で初期化している
     */
    private String mDisplayedPages;

    /**
     * 複数画像を表示するためのパネル用
     */
    private ViewPager pager;

    /**
     * {@link #pager}へと貼り付けるAdapter
     */
    private MyPagerAdapter adapter;

    /**
     * ページのインデックスを表す円形のパネル
     */
    private LinearLayout pagerIndicator;

    /**
     * NFC用ガイダンスにのみ表示される、Footerの表示領域
     */
    private LinearLayout footerView;

    /**
     * ページのインデックスを表す円形の画像。ページの数だけ用意される
     */
    private ImageView[] imageViews;

    /**
     * NFC用ガイダンスでクリックを受け付ける詳細テキスト。
     */
    private TextView detailText;

    /**
     * NFC用ガイダンスにのみ表示される、Footer。
     */
    private TextView footerText;

    /**
     * 項目のリスト、ヘッダ文字列、現在のページ番号を保存する
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The cast needs the list object itself to be Serializable, as the ArrayList built in
        // GuidanceTipsDialogUtility is; the items are Serializable through PagerInfoBase.
        savedInstanceState.putSerializable(EXTRA_PAGER_LIST, (Serializable)pagerList);
        savedInstanceState.putString(EXTRA_TEXT_HEADER, textHeaderString);

        // Before the view exists pager is null and no page is stored; on restore getInt then
        // yields 0, which the page check skips.
        if (pager != null) {
            int pageno = pager.getCurrentItem();
            savedInstanceState.putInt(EXTRA_CUR_PAGENO, pageno);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 2131689649);
        // Reset on every create; onPageSelected appends 1-based page numbers, so swiping to the
        // second and then the third page gives "1,2,3".
        mDisplayedPages = "1";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Values set through the setters take priority; saved state only fills fields that are
            // still null, as in an instance recreated by the framework.
            textHeaderString = textHeaderString != null ? textHeaderString : savedInstanceState.getString(EXTRA_TEXT_HEADER);
            pagerList = (pagerList != null ? pagerList : (List<PagerInfoBase>)savedInstanceState.getSerializable(EXTRA_PAGER_LIST));
        }

        final View view = inflater.inflate(2131361855, container, true);
        pager = (ViewPager)view.findViewById(R.id.pager);
        detailText = (TextView)view.findViewById(R.id.textDetail);
        footerView = (LinearLayout)view.findViewById(R.id.dialogFooter);
        footerText = (TextView)view.findViewById(R.id.textFooter);
        pagerIndicator = (LinearLayout)view.findViewById(R.id.pagerIndicator);

        // NFC style swaps the dot row for the footer and attaches the two listeners given to
        // changeStyleToNfcGuidance, so the style must be set before the view is created.
        if(style == GuidanceStyle.Nfc)
        {
            pagerIndicator.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
            detailText.setOnClickListener(detailClickListener);
            footerText.setOnClickListener(footerClickListener);
        }

        // The adapter is kept for the fragment's life and reused when the view is rebuilt;
        // checkNotNull fails here if no list was set or restored.
        if (adapter == null) {
            adapter = new MyPagerAdapter(inflater, Preconditions.checkNotNull(pagerList));
        }
        Preconditions.checkNotNull(pager).setAdapter(adapter);
        Preconditions.checkNotNull(pager).setOnPageChangeListener(new GuidancePageChangeListener());

        if (savedInstanceState != null) {
            final int pageno = savedInstanceState.getInt(EXTRA_CUR_PAGENO);
            if (pageno > 0) {
                Preconditions.checkNotNull(pager).setCurrentItem(pageno);
            }
        }

        if (textHeaderString != null) {
            final TextView header = (TextView) view.findViewById(R.id.dialog_header_text);
            header.setText(textHeaderString);
        }

        final ImageButton cancel = (ImageButton) view.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        // getDialog() must be non-null here, which holds when the fragment is shown as a dialog.
        onBackKeyListener();

        // Runs after the saved page is restored, so the dot of the restored page starts
        // highlighted.
        initCirclePoint(view);

        return view;
    }

    // 初始化圆圈指示器
    private void initCirclePoint(View view) {

        // Dots are added even in NFC style, where this row is hidden, so onPageSelected still
        // finds one dot per page.
        ViewGroup group = (ViewGroup) view.findViewById(R.id.pagerIndicator);
        // One dot per page. The dot of the pager's current page starts selected.
        imageViews = new ImageView[Preconditions.checkNotNull(pagerList).size()];

        for (int i = 0; i < Preconditions.checkNotNull(pagerList).size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This gives a 2 dp gap on each side. At density 3.0, dip2px gives 2 × 3.0 + 0.5 =
            // 6.5, which truncates to 6 px.
            lp.setMargins(dip2px(getActivity(), 2.0f), 0, dip2px(getActivity(), 2.0f), 0);
            imageView.setLayoutParams(lp);
            imageViews[i]= imageView;
            // The first background marks the selected dot and the second marks the others, the
            // same pair used in onPageSelected.
            if (i == Preconditions.checkNotNull(pager).getCurrentItem()) {
                imageViews[i].setBackgroundResource(2131165340);
            } else {
                imageViews[i].setBackgroundResource(2131165339);
            }
            group.addView(imageViews[i]);
        }
    }

    private final class GuidancePageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrollStateChanged(final int state) {} // no-op

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                                   final int positionOffsetPixels) {} // no-op

        @Override
        public void onPageSelected(final int position) {
            // トレース用
            mDisplayedPages += "," + (position + 1);
            if (imageViews != null) {
                for (int i = 0; i < imageViews.length; i++) {
                    // After the loop exactly one dot is highlighted; selecting position 2 of 4
                    // sets dot 2 and resets dots 0, 1 and 3.
                    imageViews[position].setBackgroundResource(2131165340);
                    if (position !=i) {
                        imageViews[i].setBackgroundResource(2131165339);
                    }
                }
            }
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for positive values. For example, 2 dp at
     * density 2.625 is 5.25 + 0.5 = 5.75, giving 5 px.
     */
    public int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resize();
    }

    /**
     * The framework recreates fragments through this constructor. Only the list, header and page
     * come back, through onSaveInstanceState; the listener and NFC style set by the setters do
     * not.
     */
    public GuidanceDialogFragment() {
    }

    public void setOnDismissListener(OnDismissListener listener) {
        // Optional: when it is null at dismiss time, tryCallOnDismiss falls back to the activity
        // if that implements OnDismissListener.
        mListener = listener;
    }

    public GuidanceDialogFragment setTextHeader(String text) {
        textHeaderString = text;
        return this;
    }

    public void setPagerList(List<PagerInfoBase> list) {
        // Must be called before show unless the list comes from saved state, since onCreateView
        // requires it to be non-null.
        pagerList = list;
    }

    /**
     * スクリーンの幅に合わせてダイアログのサイズを変更する
     */
    public void resize() {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // Width becomes the full screen width in pixels; height keeps the window's current value.
        params.width = getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setAttributes(params);
        // Outside touches leave the dialog open; the cancel button and the back key close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    // 戻るキーが押されたらダイアログを閉じる
    public void onBackKeyListener(){
        getDialog().setOnKeyListener( new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dismiss();
                }
                // Returning false leaves the key event unconsumed, so default handling still sees
                // it.
                return false;
            }
        });
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Each fragment that FragmentUtil.foreach passes from this activity goes to
        // tryCallOnDismiss, which acts only on GuidanceDialogFragment instances; with no activity,
        // nothing is notified.
        final FragmentActivity fa = getActivity();
        if (fa == null) {
            return;
        }

        // 各Fragmentに対してonDismissの通知を試みる
        FragmentUtil.foreach(fa, new FragmentUtil.FragmentRunnable() {
            @Override
            public void run(final Fragment fragment) {
                tryCallOnDismiss(fragment);
            }
        });
    }

    /**
     * Feature by default; only changeStyleToNfcGuidance switches it to Nfc.
     */
    private GuidanceStyle style = GuidanceStyle.Feature;

    private View.OnClickListener footerClickListener = null;
    private View.OnClickListener detailClickListener = null;

    /**
     * Call before show: onCreateView reads the style and both listeners once, when the view is
     * built.
     */
    public void changeStyleToNfcGuidance(View.OnClickListener detailClickListener, View.OnClickListener footerClickListener)
    {
        this.style = GuidanceStyle.Nfc;
        this.detailClickListener = detailClickListener;
        this.footerClickListener = footerClickListener;
    }

    /**
     * onDismissを呼び出し可能であれば呼び出す。
     * 値を渡してインスタンスを生成する場合には、{@link #setOnDismissListener}を使用してもいい。
     */
    private void tryCallOnDismiss(final Object instance) {
        // The listener is always given this dialog, not the fragment being visited, so it runs
        // once for each GuidanceDialogFragment the iteration reaches.
        if (instance instanceof GuidanceDialogFragment) {
            // リスナが未設定の場合は、Activityがリスナを実装していればそれを使う
            if (mListener == null) {
                final FragmentActivity fa = getActivity();
                if (fa instanceof OnDismissListener) {
                    // Cached, so later dismiss calls reuse the activity without checking it again.
                    mListener = (OnDismissListener) fa;
                }
            }
            // mListenerはnonnull前提とする
            Preconditions.checkNotNull(mListener).onDismiss(this);
        }
    }

    /**
     * The class name in the key keeps entries apart from other fragments in the same Bundle, e.g.
     * "local.class
     * com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog.GuidanceDialogFragment.pageno".
     */
    private static final String EXTRA_CUR_PAGENO = new StringBuilder().append("local.").append(GuidanceDialogFragment.class).append(".pageno").toString();
    /**
     * Same class-qualified pattern with different suffixes, so the three keys stay distinct.
     */
    private static final String EXTRA_TEXT_HEADER = new StringBuilder().append("local.").append(GuidanceDialogFragment.class).append(".textheader").toString();
    private static final String EXTRA_PAGER_LIST = new StringBuilder().append("local.").append(GuidanceDialogFragment.class).append(".pagerlist").toString();
}
