/*
 * Shows the remaining page counts for four cartridges, using either ISO-rated figures or
 * coverage-based figures depending on a mode read from shared preferences. The cartridge data
 * travels in the fragment's arguments bundle under one key: newInstance puts it there, and the
 * public updatePageView(list) replaces it. The private updatePageView then reads the mode, sets
 * the title and fills the four image/text pairs. View work is posted to the UI thread when the
 * caller runs on another thread. A click on the setting button opens the page setting activity, at
 * most once per half second. The counts are redrawn on each resume, so a changed mode shows when
 * the user returns.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@AndroidLayout(R.layout.fragment_status_simple_cartridge_rempage)
public class SimpleCartridgeRempageFragment extends FragmentBase implements View.OnClickListener {

    @AndroidView(R.id.ink0)
    private ImageView ink0;
    @AndroidView(R.id.ink1)
    private ImageView ink1;
    @AndroidView(R.id.ink2)
    private ImageView ink2;
    @AndroidView(R.id.ink3)
    private ImageView ink3;

    @AndroidView(R.id.ink0_pages)
    private TextView ink0_pages;
    @AndroidView(R.id.ink1_pages)
    private TextView ink1_pages;
    @AndroidView(R.id.ink2_pages)
    private TextView ink2_pages;
    @AndroidView(R.id.ink3_pages)
    private TextView ink3_pages;

    @AndroidView(R.id.remPageSettingButton)
    private RelativeLayout remPageSettingButton;

    /**
     * Parallel lists indexed 0 to 3, matched by position to the four entries of the page info list
     * that setPageView reads.
     */
    private List<ImageView> cartridgeNameViews;
    private List<TextView> cartridgePageViews;

    /**
     * Elapsed-realtime time of the last accepted click; starting at 0 lets the first click
     * through.
     */
    private long lastClickTime = 0;


    /**
     * The list goes into the arguments bundle rather than a field, and setPageView draws nothing
     * unless it holds exactly four entries.
     */
    public static SimpleCartridgeRempageFragment newInstance(ArrayList<SimpleCartridgePageInfo> info) {

        SimpleCartridgeRempageFragment fragment = new SimpleCartridgeRempageFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("simple_cartridge_page_info", info);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {

        // Builds the view lists that every later setPageView call indexes into.
        initData();
        initSettingButton();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Redraws on every resume, so a mode chosen in the setting activity is shown when the user
        // comes back.
        updatePageView();
    }

    private void initData() {

        cartridgeNameViews = Arrays.asList(ink0, ink1, ink2, ink3);
        cartridgePageViews = Arrays.asList(ink0_pages, ink1_pages, ink2_pages, ink3_pages);
    }

    private void initSettingButton() {

        if (remPageSettingButton != null) {
            remPageSettingButton.setOnClickListener(this);
        }
    }

    private void updatePageView() {

        if (getActivity() == null) {
            return;
        }

        SharedPreferences pref =
                getActivity().getSharedPreferences(SimpleCartridgePageSettingActivity.PREF_PAGE_SETTING,
                                                   Context.MODE_PRIVATE);
        String mode =
                pref.getString(SimpleCartridgePageSettingActivity.KEY_PAGE_SETTING_MODE,
                               "ISO");

        // Any stored value other than USAGE, including a missing key (which defaults to ISO),
        // selects the ISO view.
        if ("USAGE".equals(mode)) {
            setPageTitle(getString(R.string.status_rem_page) + getString(R.string.status_simple_usage));
            // Mode 1 makes setPageView read the coverage fields; mode 0 makes it read the ISO
            // fields.
            setPageView(1);
        } else {
            setPageTitle(getString(R.string.status_rem_page) + getString(R.string.status_simple_iso));
            setPageView(0);
        }
    }

    /**
     * The list is written into the arguments bundle first, and the redraw that follows reads it
     * back from there rather than from the parameter.
     */
    public void updatePageView(ArrayList<SimpleCartridgePageInfo> info) {

        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (bundle.containsKey("simple_cartridge_page_info")) {
            bundle.remove("simple_cartridge_page_info");
        }
        bundle.putParcelableArrayList("simple_cartridge_page_info", info);

        if (getActivity() == null) {
            return;
        }

        // Views may only be touched on the main thread, so calls from other threads are posted to
        // it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleCartridgeRempageFragment.this.updatePageView();
                }
            });
        } else {
            updatePageView();
        }
    }

    /**
     * Chooses the background of the page setting area from the device status: one drawable for
     * NoDevice or Offline, another for every other status.
     */
    public void updateStatusView(StatusActivity.DeviceStatus status) {

        final View view = getView();
        final Activity activity = getActivity();
        if (view == null || activity == null) {
            return;
        }

        int resId = 2131165878;
        switch (status) {
            case NoDevice:
            case Offline:
                resId = 2131165877;
                break;
            default:
                resId = 2131165878;
                break;
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final int finalResId = resId;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout con = (RelativeLayout) view.findViewById(R.id.pageSettingRoot);
                    setBackground(con, activity.getResources().getDrawable(finalResId));
                }
            });
        } else {
            RelativeLayout con = (RelativeLayout) view.findViewById(R.id.pageSettingRoot);
            setBackground(con, activity.getResources().getDrawable(resId));
        }
    }


    /**
     * setBackground exists only from API 16, so older releases use setBackgroundDrawable; a null
     * view or drawable leaves the background as it is.
     */
    private void setBackground(View view, Drawable drawable) {

        if (view == null || drawable == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    private void setPageTitle(String title) {

        if (getView() == null) {
            return;
        }

        TextView titleTextView = (TextView) getView().findViewById(R.id.remPageCodingTextView);
        titleTextView.setText(title);
    }

    /**
     * Fills each of the four slots from the same index of the stored list. In ISO mode (0), a
     * remaining count above the max shows as the max with a plus: rem 120 and max 100 give "100+".
     * Otherwise a non-negative count shows as is and a negative one as "----": in coverage mode,
     * rem 50 gives "50" and rem -1 gives "----".
     */
    private void setPageView(int mode) {

        try {
            View view = getView();
            Bundle bundle = getArguments();
            if (view == null || bundle == null) {
                return;
            }

            if (!bundle.containsKey("simple_cartridge_page_info")) {
                return;
            }

            ArrayList<SimpleCartridgePageInfo> infos =
                    bundle.getParcelableArrayList("simple_cartridge_page_info");
            // Any size other than four leaves the current texts untouched, since the view lists
            // hold exactly four entries.
            if (infos == null || infos.size() != 4) {
                return;
            }

            for (int i = 0; i < 4; i++) {
                SimpleCartridgePageInfo info = infos.get(i);

                ImageView cartridgeNameView = cartridgeNameViews.get(i);
                TextView cartridgePageView = cartridgePageViews.get(i);

                // color is used as an index into CMYK.values(); a -1 result from the lookup keeps
                // the image already shown.
                int res = getCartridgeNameImageResId(CMYK.values()[info.color]);
                if (res > 0) {
                    cartridgeNameView.setImageResource(res);
                }

                int rem = mode == 0 ? info.isoRemPage : info.coverageRemPage;
                int max = mode == 0 ? info.isoMaxPage : info.coverageMaxRemPage;

                if ((mode == 0) && (rem > max)) {
                    cartridgePageView.setText(max + "+");
                } else {
                    cartridgePageView.setText((rem >= 0) ? "" + rem : "----");
                }
            }
        } catch (NullPointerException e) {
            // ignored
        }
    }

    /**
     * Maps a CMYK value to its cartridge label drawable; any value not listed returns -1.
     */
    private int getCartridgeNameImageResId(CMYK color) {

        int resid = -1;

        switch (color) {
            case Black:
                resid = R.drawable.status_ct_k;
                break;
            case Cyan:
                resid = R.drawable.status_ct_c;
                break;
            case Magenta:
                resid = R.drawable.status_ct_m;
                break;
            case Yellow:
                resid = R.drawable.status_ct_y;
                break;
        }

        return resid;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Cartridge Page SettingButton
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {

        // Ignores repeat taps within 500 ms so that a double tap does not start the setting
        // activity twice.
        if (isTooFastClick()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), SimpleCartridgePageSettingActivity.class);
        startActivity(intent);
    }

    /**
     * A rejected click does not move lastClickTime, so the window counts from the last accepted
     * click. With clicks at 1000, 1300 and 1600 ms, the second is dropped and the third passes.
     */
    private boolean isTooFastClick() {

        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 500) {
            return true;
        }

        lastClickTime = now;
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static Class
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static class SimpleCartridgePageInfo implements Parcelable {

        /**
         * One cartridge's data: color is an index into CMYK, followed by the remaining and max
         * page counts for ISO and for coverage.
         */
        private final int color;
        private int isoRemPage;
        private int isoMaxPage;
        private int coverageRemPage;
        private int coverageMaxRemPage;

        public SimpleCartridgePageInfo(
                int color, int isoRemPage, int isoMaxPage, int coverageRemPage, int coverageMaxRemPage) {

            this.color = color;
            this.isoRemPage = isoRemPage;
            this.isoMaxPage = isoMaxPage;
            this.coverageRemPage = coverageRemPage;
            this.coverageMaxRemPage = coverageMaxRemPage;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other mixes up the values.
         */
        protected SimpleCartridgePageInfo(Parcel in) {

            color = in.readInt();
            isoRemPage = in.readInt();
            isoMaxPage = in.readInt();
            coverageRemPage = in.readInt();
            coverageMaxRemPage = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(color);
            dest.writeInt(isoRemPage);
            dest.writeInt(isoMaxPage);
            dest.writeInt(coverageRemPage);
            dest.writeInt(coverageMaxRemPage);
        }

        public static final Creator<SimpleCartridgePageInfo> CREATOR = new Creator<SimpleCartridgePageInfo>() {

            @Override
            public SimpleCartridgePageInfo createFromParcel(Parcel in) {
                return new SimpleCartridgePageInfo(in);
            }

            @Override
            public SimpleCartridgePageInfo[] newArray(int size) {
                return new SimpleCartridgePageInfo[size];
            }
        };
    }
}
