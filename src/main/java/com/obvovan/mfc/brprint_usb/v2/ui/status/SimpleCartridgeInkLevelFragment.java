/*
 * Shows the remaining ink of four cartridges, each as a main-cartridge bar, a sub-tank bar and a
 * colour-name image, from a list of four parcelable records kept in the fragment arguments under
 * one key. The arguments are the only store of that list: newInstance and updateInkView(list)
 * write it, and the private updateInkView() reads it and redraws all four slots on every resume.
 * initData must run before any redraw because it builds the slot lists the redraw indexes. The buy
 * button is shown only when the app's supply info reports Exist, and its URI is shared with the
 * cartridge-model dialog. Both button listeners share one 500 ms click debounce. updateStatusView
 * recolours the title bar from the device status.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.InkLevelGraphView;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mib.brim.LifeStatus;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * インク残量表示画面
 */
@AndroidLayout(R.layout.fragment_simple_cartridge_inklevel)
public class SimpleCartridgeInkLevelFragment extends FragmentBase {

    /**
     * Four main bars, four sub-tank bars and four colour-name images are injected by the autowire
     * layout binding. initData groups each kind into a list in slot order 0 to 3, and
     * updateInkView pairs slot i of every list with entry i of the argument list.
     */
    @AndroidView(R.id.graphColor1)
    private InkLevelGraphView graph0;
    @AndroidView(R.id.graphColor2)
    private InkLevelGraphView graph1;
    @AndroidView(R.id.graphColor3)
    private InkLevelGraphView graph2;
    @AndroidView(R.id.graphColor4)
    private InkLevelGraphView graph3;
    @AndroidView(R.id.graphColor1_sub)
    private InkLevelGraphView graph0_sub;
    @AndroidView(R.id.graphColor2_sub)
    private InkLevelGraphView graph1_sub;
    @AndroidView(R.id.graphColor3_sub)
    private InkLevelGraphView graph2_sub;
    @AndroidView(R.id.graphColor4_sub)
    private InkLevelGraphView graph3_sub;
    @AndroidView(R.id.imageColor1)
    private ImageView ink0;
    @AndroidView(R.id.imageColor2)
    private ImageView ink1;
    @AndroidView(R.id.imageColor3)
    private ImageView ink2;
    @AndroidView(R.id.imageColor4)
    private ImageView ink3;
    @AndroidView(R.id.cartridgeModelButton)
    private RelativeLayout cartridgeModelButton;

    @AndroidView(R.id.cartridgeBuyButton)
    private RelativeLayout buyButton;

    /**
     * Stays null unless initBuyButton finds that supplies exist. It is used both by the buy click
     * and by the model-number dialog.
     */
    private Uri buyUri = null;

    private List<ImageView> cartridgeNameViews;
    private List<InkLevelGraphView> cartridgeLifeViews;
    private List<InkLevelGraphView> subTankLifeViews;

    /**
     * The list is stored under the same key that updateInkView and the model click read back. Any
     * size other than four leaves the graphs undrawn and makes the model button do nothing.
     */
    public static SimpleCartridgeInkLevelFragment newInstance(ArrayList<SimpleCartridgeLifeInfo> simpleCartridgeLifeInfos) {
        SimpleCartridgeInkLevelFragment fragment = new SimpleCartridgeInkLevelFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("simple_cartridge_life_info", simpleCartridgeLifeInfos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * initData runs first because the slot lists it builds are indexed by updateInkView, which
     * onResume calls after view creation.
     */
    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {
        initData();
        initModelButton();
        initBuyButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing from the stored arguments on each resume shows data that was handed in while
        // the view was not visible.
        updateInkView();
    }

    private void initData() {
        cartridgeNameViews = Arrays.asList(
                ink0, ink1, ink2, ink3
        );

        cartridgeLifeViews = Arrays.asList(
                graph0, graph1, graph2, graph3
        );

        // cartridge default no device
        for (InkLevelGraphView cartridgeLifeView : cartridgeLifeViews) {
            // Each main bar starts in the no-device state, and views missing from the layout are
            // skipped. Sub-tank bars get no such default.
            if (cartridgeLifeView != null) {
                cartridgeLifeView.setNoDevice(true);
            }
        }
        subTankLifeViews = Arrays.asList(
                graph0_sub, graph1_sub, graph2_sub, graph3_sub
        );
    }

    private void initBuyButton() {
        if (buyButton != null && (getActivity() != null) &&
                (getActivity().getApplication() != null)) {
            TheApp app = (TheApp) getActivity().getApplication();
            SupplyInfo info = app.getSupplyInfo();
            // Any supply result other than Exist hides the button, so buyUri stays null.
            if (info.getResult() != SupplyUtil.CheckerResult.Exist) {
                buyButton.setVisibility(View.GONE);
            } else {
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setBackgroundColor(Color.WHITE);
                // SupplyUtil.getUrl fills the template's placeholders from the supply info.
                buyUri = Uri.parse(SupplyUtil.getUrl("http://update.vendor.example/Genuine/Redirect/index.aspx?model=%s&country=%s&gengo=%s&site=%s", info));
                buyButton.setOnClickListener(cartridgeBuyClickListener);
            }
        }
    }

    private final View.OnClickListener cartridgeBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // lastClickTime is shared with the model button, so an accepted click on either button
            // blocks both for 500 ms.
            if (isTooFastClick()) {
                return;
            }
            if (getActivity() != null) {
                Intent intent = new Intent("android.intent.action.VIEW", buyUri);
                getActivity().startActivity(intent);
            }
        }
    };

    private void initModelButton() {
        if (cartridgeModelButton != null) {
            cartridgeModelButton.setOnClickListener(cartridgeModelClickListener);
        }
    }

    private final View.OnClickListener cartridgeModelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isTooFastClick()) {
                return;
            }

            Bundle args = getArguments();
            if (args == null) {
                return;
            }

            ArrayList<SimpleCartridgeLifeInfo> infos = args.getParcelableArrayList("simple_cartridge_life_info");
            // The dialog needs all four cartridges. A missing list, or any size other than four,
            // does nothing.
            if (infos == null || infos.size() != 4) {
                return;
            }

            // This keeps the dialog from being shown on an activity that is finishing or has no
            // fragment manager.
            if (getActivity() == null || getActivity().getApplicationContext() == null
                    || getActivity().isFinishing()
                    || getActivity().getSupportFragmentManager() == null) {
                return;
            }

            // The dialog receives the colour-to-model map, a null third argument, the buy URI
            // (possibly null) and true.
            Map<CMYK, String> modelMap = revertCartridgeModelMap(infos);
            DialogFactory.createCartridgeNumberDialog(
                    getActivity(),
                    modelMap,
                    null,
                    buyUri,
                    true)
                    .show(getActivity().getSupportFragmentManager(), "dialog_cartridge");
        }
    };

    private InkLevelGraphView.InkColor colorConverter(CMYK color) {
        // A null colour maps to Unknown, as does any constant other than the four inks.
        CMYK cmyk = color == null ? CMYK.UNKNOWN : color;
        switch (cmyk) {
            case Black:
                return InkLevelGraphView.InkColor.Black;
            case Cyan:
                return InkLevelGraphView.InkColor.Cyan;
            case Magenta:
                return InkLevelGraphView.InkColor.Magenta;
            case Yellow:
                return InkLevelGraphView.InkColor.Yellow;
            default:
                return InkLevelGraphView.InkColor.Unknown;
        }
    }

    private int getCartridgeNameImageResId(CMYK color) {
        // It stays -1 for any colour without a drawable. The caller only applies ids above zero,
        // so the image keeps its previous resource.
        int resId = -1;
        switch (color) {
            case Black:
                resId = R.drawable.snpl_print_simple_rue_ink_black;
                break;
            case Yellow:
                resId = R.drawable.snpl_print_simple_rue_ink_yellow;
                break;
            case Magenta:
                resId = R.drawable.snpl_print_simple_rue_ink_magenta;
                break;
            case Cyan:
                resId = R.drawable.snpl_print_simple_rue_ink_cyan;
                break;
        }
        return resId;
    }

    private void updateInkView() {
        try {
            Bundle args = getArguments();

            View view = getView();
            // getView is null before the view is created or after it is destroyed. A missing key
            // means no data has been stored yet.
            if (view == null || args == null || !args.containsKey("simple_cartridge_life_info")) {
                return;
            }

            ArrayList<SimpleCartridgeLifeInfo> infos = args.getParcelableArrayList("simple_cartridge_life_info");
            if (infos == null || infos.size() != 4) {
                return;
            }

            for (int i = 0; i < 4; i++) {
                SimpleCartridgeLifeInfo info = infos.get(i);

                // info.color is an ordinal index into CMYK.values(), so the sender must use the
                // same enum order.
                CMYK color = CMYK.values()[info.color];
                InkLevelGraphView.InkColor inkColor = colorConverter(color);
                int life = info.cartridgeLife;
                int subLife = info.subTankLife;
                int stat = info.status;

                // This value is passed to setGraph as the animation duration for both bars.
                final int animationDuration = 30;
                final InkLevelGraphView cartridgeLifeView = this.cartridgeLifeViews.get(i);
                final InkLevelGraphView subTankLifeView = this.subTankLifeViews.get(i);
                final ImageView cartridgeNameView = this.cartridgeNameViews.get(i);

                int cartridgeNameResourceId = getCartridgeNameImageResId(color);
                if (cartridgeNameResourceId > 0) {
                    cartridgeNameView.setImageResource(cartridgeNameResourceId);
                }

                // Only OK_Full clears the error and alert flags. Example: NoUnit_NoCartridge sets
                // error and draws life 0 and subLife 0. Low_Near with life 0 and subLife 5 draws 1
                // and 5 with an alert. Any other non-OK status shows an alert and keeps the
                // reported values.
                if (stat != LifeStatus.OK_Full.getMibValue()) {
                    if (stat == LifeStatus.NoUnit_NoCartridge.getMibValue()) {
                        cartridgeLifeView.dispError(true);
                        life = 0;
                        subLife = 0;
                    } else if (stat == LifeStatus.Low_Near.getMibValue()) {
                        // A near-empty cartridge reported at 0 or below is raised to 1, so its
                        // graph gets a nonzero level rather than the empty drawing used for no
                        // cartridge.
                        if (life <= 0) {
                            life = 1;
                        }
                        if (subLife <= 0) {
                            subLife = 1;
                        }
                        cartridgeLifeView.dispAlert(true);
                    } else {
                        cartridgeLifeView.dispAlert(true);
                    }
                } else {
                    cartridgeLifeView.dispError(false);
                    cartridgeLifeView.dispAlert(false);
                }

                cartridgeLifeView.setGraph(inkColor, life, animationDuration);
                cartridgeLifeView.setBackgroundResource(R.drawable.snpl_print_simple_table_line_v_c);

                // The sub-tank bar gets the same colour but no error or alert flag. Its level is
                // still zeroed or raised to 1 by the status rules above.
                subTankLifeView.setGraph(inkColor, subLife, animationDuration);
                subTankLifeView.setBackgroundResource(R.drawable.snpl_print_simple_table_line_v_c);
            }
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * インク残量画面のデータを更新する
     *
     * @param infos 更新するデータ
     */
    public void updateInkView(final ArrayList<SimpleCartridgeLifeInfo> infos) {
        // The new list replaces the stored one before any drawing. When the fragment is detached,
        // storing is all that happens here, and onResume draws from the arguments later.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        if (args.containsKey("simple_cartridge_life_info")) {
            args.remove("simple_cartridge_life_info");
        }
        args.putParcelableArrayList("simple_cartridge_life_info", infos);

        if (getActivity() == null) {
            return;
        }

        // main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInkView();
                }
            });
        } else {
            updateInkView();
        }
    }

    /**
     * ステータス関連画面の更新を行う。引数で渡されたステータスにあった更新を行う。
     *
     * @param deviceStatus updateStatus
     */
    public void updateStatusView(StatusActivity.DeviceStatus deviceStatus) {
        // view and activity are captured as finals so the posted runnable can use them after this
        // method returns.
        final View view = getView();
        final Activity activity = getActivity();
        if (view == null || activity == null) {
            return;
        }
        // Green is the default, and only NoDevice and Offline switch it to gray. Every other
        // status keeps the green bar.
        int drawableId = R.drawable.snpl_print_simple_title_bg_green;
        switch (deviceStatus) {
            case NoDevice:
            case Offline:
                drawableId = R.drawable.snpl_print_simple_title_bg_gray;
                break;
        }
        final int fDrawableId = drawableId;
        // main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout title = (RelativeLayout) view.findViewById(R.id.titlebar);
                    setBackground(title, activity.getResources().getDrawable(fDrawableId));
                }
            });
        } else {
            RelativeLayout title = (RelativeLayout) view.findViewById(R.id.titlebar);
            setBackground(title, activity.getResources().getDrawable(fDrawableId));
        }
    }

    /**
     * A missing title bar or drawable is ignored.
     */
    private void setBackground(View v, Drawable drawable) {
        if (v == null || drawable == null) {
            return;
        }
        // Below API 16, setBackground does not exist, so the older setBackgroundDrawable is used
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    private Map<CMYK, String> revertCartridgeModelMap(ArrayList<SimpleCartridgeLifeInfo> slfs) {
        // LinkedHashMap keeps the slot order for the dialog. If two slots share a colour, the
        // later model replaces the earlier one, and the key stays in its first position.
        Map<CMYK, String> modelMap = new LinkedHashMap<>();

        for (SimpleCartridgeLifeInfo slf : slfs) {
            modelMap.put(CMYK.values()[slf.color], slf.model);
        }

        return modelMap;
    }

    // buttonリスナーの連打防止
    private long lastClickTime = 0;

    /**
     * 前回のタッチから0.5秒未満か判定します。
     *
     * @return 連打の場合はtrue
     */
    private boolean isTooFastClick() {
        long currentTime = SystemClock.elapsedRealtime();
        // Example: accepted clicks at 1000 ms and 1300 ms give a 300 ms gap, so the second is
        // rejected. lastClickTime is not updated on a rejection, so a click at 1600 ms is
        // accepted, being 600 ms after the last accepted click.
        if ((currentTime - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * カートリッジ残量情報。
     */
    public static class SimpleCartridgeLifeInfo implements Parcelable {

        /**
         * Parcelable requires this CREATOR so the list can be restored from the fragment's
         * argument bundle.
         */
        public static final Creator<SimpleCartridgeLifeInfo> CREATOR = new Creator<SimpleCartridgeLifeInfo>() {
            @Override
            public SimpleCartridgeLifeInfo createFromParcel(Parcel in) {
                return new SimpleCartridgeLifeInfo(in);
            }

            @Override
            public SimpleCartridgeLifeInfo[] newArray(int size) {
                return new SimpleCartridgeLifeInfo[size];
            }
        };
        /**
         * The colour is stored as a CMYK ordinal, and the level fields are drawn as given unless
         * the status rules change them.
         */
        private final int color;
        private final String model;
        private int cartridgeLife;
        private int subTankLife;
        private int status;

        public SimpleCartridgeLifeInfo(final int color,
                                       final int cartridgeLife, final int subTankLife,
                                       final int status,
                                       final String model) {
            this.color = color;
            this.cartridgeLife = cartridgeLife;
            this.subTankLife = subTankLife;
            this.status = status;
            this.model = model;
        }


        /**
         * Fields are read in the same order writeToParcel writes them: colour, cartridge life,
         * sub-tank life, status, model. Changing one order without the other mixes up the fields.
         */
        protected SimpleCartridgeLifeInfo(Parcel in) {
            this.color = in.readInt();
            this.cartridgeLife = in.readInt();
            this.subTankLife = in.readInt();
            this.status = in.readInt();
            this.model = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.color);
            dest.writeInt(this.cartridgeLife);
            dest.writeInt(this.subTankLife);
            dest.writeInt(this.status);
            dest.writeString(this.model);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the record holds only ints and a string, with no file descriptors.
            return 0;
        }
    }

}
