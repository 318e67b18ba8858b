/*
 * Splits a function list into ViewPager pages of three TopFuncButton icons each, building each
 * page as a horizontal LinearLayout when the pager asks for it. getCount and instantiateItem each
 * apply the three-per-page rule, so the two must change together. Before an icon is created,
 * setFuncButtonIcon gives its function a drawable chosen by type. Each new icon also receives the
 * click listener set through setOnTopFuncButtonListener.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.EWSFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PluginFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PluginGenericFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.plugin.PluginPackageInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;

public class TopPagerAdapter extends PagerAdapter {

    private View.OnClickListener onTopFuncButtonListener;
    /**
     * Returns this for chaining. The listener is read only when pages are built, so a listener set
     * later reaches only pages created after that.
     */
    public TopPagerAdapter setOnTopFuncButtonListener(View.OnClickListener listener) {
        onTopFuncButtonListener = listener;
        return this;
    }

    private final Context context;
    private final ArrayUuidList<FuncBase> funcList;

    public TopPagerAdapter(final Context context, final ArrayUuidList<FuncBase> funcList) {
        this.context = context;
        this.funcList = funcList;
    }

    @Override
    public int getCount() {
        // 溢れるコマの数も表示するので、数値を補正しておく。
        final int size = funcList.size();
        final int iconsPerPage = 3;
        // Rounds up: 7 functions give (7 + 2) / 3 = 3 pages, the last holding one icon, and an
        // empty list gives 0 pages.
        return (size + iconsPerPage - 1) / iconsPerPage;
    }

    /**
     * instantiateItem returns the page layout itself as its key, so an identity comparison matches
     * a page to its view.
     */
    @Override
    public boolean isViewFromObject(final View view, final Object obj) {
        // 要求されているobjectが自分(=TopPagerAdaptorの子View)だった場合の処理
        return view == (View) obj;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object obj) {
        // A null container is ignored.
        if (container == null) {
            return;
        }
        container.removeView((View) obj);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        if (container == null) {
            return null;
        }
        final ArrayUuidList<FuncBase> funcList = this.funcList;

        // 追加子View＝横一列のLinearLayout
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        final int iconsPerPage = 3;
        // The page position selects a slice. For page 2 of 7 functions, the range runs from index
        // 6 up to min(7, 9) = 7, so only index 6 is shown.
        final int firstIndex = position * iconsPerPage;
        final int lastIndex = Math.min(funcList.size(), firstIndex + iconsPerPage);

        for (int i = firstIndex; i < lastIndex; i++) {
            final FuncBase func = funcList.get(i);
            setFuncButtonIcon(func);
            final TopFuncButton icon = new TopFuncButton(context);
            icon.setTag(TopFuncButton.class);
            icon.setFunc(func);
            icon.setOnTopFuncButtonListener(onTopFuncButtonListener);
            // A non-zero dimension gives each icon that fixed width with weight 0. A zero value
            // gives width 0 and weight 10, so the icons share the row equally.
            final int commandButtonWidth = (int)context.getResources().getDimension(2131099816);
            LinearLayout.LayoutParams layoutParams = null;
            if( commandButtonWidth  != 0 ){
                layoutParams = new LinearLayout.LayoutParams(commandButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT,0);
            } else {
                layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,10);
            }
            layoutParams.gravity =  Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(layoutParams);
            linearLayout.addView(icon);
        }
        // The page is added to the container and returned as the key used by isViewFromObject and
        // destroyItem.
        container.addView(linearLayout, 0);
        return linearLayout;

    }


    /**
     * Types not listed here keep their current icon, as does a PluginGenericFunc without package
     * info. Otherwise a PluginGenericFunc gets its plugin's own launch icon resource.
     */
    private void setFuncButtonIcon(final FuncBase func) {
        if (func instanceof CopyFunc) {
            func.setButtonIcon(Preconditions.checkNotNull(context.getResources().getDrawable(2131165788)));
        } else if (func instanceof FaxFunc) {
            func.setButtonIcon(Preconditions.checkNotNull(context.getResources().getDrawable(2131165803)));
        } else if (func instanceof SettingFunc) {
            func.setButtonIcon(Preconditions.checkNotNull(context.getResources().getDrawable(2131165848)));
        } else if (func instanceof PluginFunc) {
            func.setButtonIcon(Preconditions.checkNotNull(context.getResources().getDrawable(2131165816)));
        } else if (func instanceof PluginGenericFunc) {
            final PluginPackageInfo info = ((PluginGenericFunc) func).getInfo();

            if (info != null) {
                func.setButtonIcon(Preconditions.checkNotNull(context.getResources().getDrawable(info.getLaunchIconDrawable())));
            }
        } else if (func instanceof EWSFunc) {
            func.setButtonIcon(Preconditions.checkNotNull(context.getResources().getDrawable(2131165848)));
        }
    }

    @Override
    public int getItemPosition (final Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // changes to the function list appear on pages that already exist.
        return POSITION_NONE;
    }
}
