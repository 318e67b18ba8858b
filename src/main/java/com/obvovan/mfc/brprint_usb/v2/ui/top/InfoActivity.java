/*
 * Builds an information screen out of several stacked lists that do not scroll on their own: a
 * help link, an optional service entry, a firmware switch, account management, companion apps and
 * legal pages. onCreate fixes the orientation and fonts. Each onResume rebuilds the row data,
 * creates a fresh adapter per list, stretches each ListView to the full height of its rows and
 * attaches click and touch listeners. Every list uses the same press highlight: ACTION_DOWN hides
 * the pressed row's background layer, and ACTION_UP posts message 60 to that list's own Handler,
 * which shows the layer again 200 ms later. The itemnum field carries the pressed row from the
 * touch listener to the handler.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.MapPrintAppInfo;
import com.obvovan.mfc.brprint_usb.generic.NengaAppInfo;
import com.obvovan.mfc.brprint_usb.generic.OtherAppGenericInfo;
import com.obvovan.mfc.brprint_usb.generic.PluginAppGenericInfo;
import com.obvovan.mfc.brprint_usb.generic.PluginAppInfo;
import com.obvovan.mfc.brprint_usb.generic.SupportCenterAppInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.plugin.PluginPackageInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BasUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.TeaserPageDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog.TipsDialog;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 情報画面のクラス
 */
@AndroidLayout(2131361859)
public class InfoActivity extends ActivityBase {
    /**
     * Set once in onCreate. isInstallBrotherApp and the companion-app launch path read it, so it
     * must exist before any row can be clicked.
     */
    private PackageManager mPackageManager;
    /**
     * Each list's rows are single-entry maps keyed "infoItem" that hold the display text. onResume
     * rebuilds every one of these lists with a new ArrayList.
     */
    private List<Map<String, String>> listData = null;
    private List<Map<String, String>> serviceListData = null;
    private List<Map<String, String>> firmListData = null;
    /**
     * AccountInfoAdapter reads this field directly instead of getting it through its constructor.
     * Reassigning it in setAccountListData therefore changes what the live adapter returns.
     */
    private List<Map<String, String>> accountListData = null;
    private List<Map<String, String>> otherInfoListData = null;
    /**
     * The autowire annotations fill these fields by view id. Code wraps them in
     * Preconditions.checkNotNull before use, so a missing view fails at the point of access.
     */
    @AndroidView(2131231124) private ListView infoListView;
    @AndroidView(2131231346) private ListView serviceListView;
    @AndroidView(2131231041) private ListView firmListView;
    @AndroidView(2131231083) private ListView accountInfoListView;
    @AndroidView(2131231249) private ListView otherAppListView;
    @AndroidView(2131231255) private ListView otherListView;

    @AndroidView(2131231116) private TextView aboutTextView;
    @AndroidView(2131231128) private TextView serviceTextView;
    @AndroidView(2131231119) private TextView firmwareTextView;
    @AndroidView(2131231117) private TextView accountTextView;
    @AndroidView(2131231245) private TextView otherAppTextView;
    /**
     * onCreate also reassigns this field through findViewById with the same id before setting its
     * typeface.
     */
    @AndroidView(2131231254) private TextView others;

    /**
     * switchServiceViewVisibility toggles these two together, so the service title and its list
     * always share one visibility.
     */
    @AndroidView(2131231344) private LinearLayout serviceTitleRootView;
    @AndroidView(2131231343) private LinearLayout serviceContainerView;

    /**
     * onResume replaces all of these, so each resume binds the lists to adapters built over the
     * freshly rebuilt data.
     */
    private InfoAdapter infoAdapter;
    private InfoAdapter firmwareAdapter;
    private InfoAdapter othersAdapter;
    private AccountInfoAdapter accountAdapter;
    private ServiceAdapter serviceAdapter;

    /** NFC 設定の TIPS 表示用ダイアログ */
    TipsDialog nfcTipsDlg = null;

    /** タッチされたリスト項目の位置 */
    private int itemnum = 0;

    /** 高さ計算に使うアダプタ */
    BaseAdapter listAdapter = null;

    /** 他アプリ用変数 */
    private List<OtherAppGenericInfo> mOtherAppItem = new ArrayList<OtherAppGenericInfo>();
    /**
     * Created only when mOtherAppItem has at least one entry at resume time. When the list is
     * empty the companion-app ListView gets no new adapter.
     */
    private OtherAppAdapter otherAppAdapter = null;

    /**
     * Restores the highlight on the info list. Message 60 makes the background layer of the row at
     * itemnum visible again. The touch listener hides that layer on ACTION_DOWN and posts this
     * message 200 ms after ACTION_UP.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case 60:
                {
                    // getChildAt counts attached children, not adapter positions. The two match
                    // here because each list is sized to show every row at once. If itemnum is -1
                    // (a touch between rows), getChildAt returns null and nothing changes.
                    View view = Preconditions.checkNotNull(infoListView).getChildAt(itemnum);
                    if ( view != null ) {
                        LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                        background.setVisibility(View.VISIBLE);
                    }
                }
                    break;
            }
        }
    };

    /**
     * The same restore logic, for the account list. itemnum is shared by all five handlers, so it
     * holds the row last pressed in whichever list was touched most recently.
     */
    private Handler mAccountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case 60:
                {
                    final View view = Preconditions.checkNotNull(accountInfoListView).getChildAt(itemnum);
                    if ( view != null ) {
                        LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                        background.setVisibility(View.VISIBLE);
                    }
                }
                    break;
            }
        }
    };

    /**
     * The same restore logic for the companion-app list, driven by message 60 posted from
     * setOtherAppsListener's touch listener.
     */
    private Handler mOtherAppsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case 60:
                {
                    final View view = Preconditions.checkNotNull(otherAppListView).getChildAt(itemnum);
                    if ( view != null ) {
                        LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                        background.setVisibility(View.VISIBLE);
                    }
                }
                    break;
            }
        }
    };

    /**
     * The same restore logic for the legal and about list, driven by message 60 from
     * setOthersListener's touch listener.
     */
    private Handler mOthersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case 60:
                {
                    final View view = Preconditions.checkNotNull(otherListView).getChildAt(itemnum);
                    if ( view != null ) {
                        LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                        background.setVisibility(View.VISIBLE);
                    }
                }
                    break;
            }
        }
    };

    /**
     * The same restore logic for the service list, driven by message 60 from setServiceListener's
     * touch listener.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case 60:
                {
                    final View view = Preconditions.checkNotNull(serviceListView).getChildAt(itemnum);
                    if ( view != null ) {
                        LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                        background.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait unless this boolean resource is true. Otherwise the system
        // decides the orientation.
        if (!getResources().getBoolean(2130968584)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mPackageManager = getPackageManager();
        // The typeface is set on each section title's Paint, which forces the default family in
        // normal weight whatever the layout specifies.
        Preconditions.checkNotNull(aboutTextView).getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        Preconditions.checkNotNull(accountTextView).getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        Preconditions.checkNotNull(otherAppTextView).getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        Preconditions.checkNotNull(firmwareTextView).getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // onResume calls this again. Because setOtherAppListData clears the list before refilling
        // it, entries do not pile up across the two calls.
        setOtherAppListData();
        others = (TextView) findViewById(2131231254);
        others.getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    }

    /**
     * サービス欄の表示/非表示を切り替える
     */
    private void switchServiceViewVisibility(boolean visible) {
        // If either view was not injected, nothing is toggled. This keeps the title from showing
        // without its container, or the reverse.
        if (null == serviceTitleRootView || null == serviceContainerView) {
            return;
        }
        serviceTitleRootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        serviceContainerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the default device from the app-wide device list both for the service support check
        // and as the argument to setListData.
        TheApp app = TheApp.getInstance();
        DeviceBase devInfo = app.getDeviceList().getDefault();
        setListData(devInfo);
        // updateServiceView runs only when BocUtil's version check passes. When it fails, the
        // service section keeps whatever visibility it already had.
        if (BocUtil.isValidAndroidVersion()) {
            if (BocUtil.isSupportDeviceType(app, devInfo)) {
                BasUtil.checkCountryNameChanged(InfoActivity.this);
            }
            updateServiceView();
        }
        // The data must be built before the adapters below. InfoAdapter keeps the list it is
        // given, and AccountInfoAdapter and OtherAppAdapter read the outer fields.
        setFirmListData();
        setAccountListData();
        setOtherAppListData();
        setOthersListData();
        setOtherAppNoticePre();

        infoAdapter = new InfoAdapter(InfoActivity.this, listData);
        Preconditions.checkNotNull(infoListView).setAdapter(infoAdapter);
        // Sizing runs after setAdapter, so the ListView already exists as the parent for the
        // measured rows and its divider height is known.
        setListViewHeightBasedOnChildren(Preconditions.checkNotNull(infoListView), infoAdapter);

        firmwareAdapter = new InfoAdapter(InfoActivity.this, firmListData);
        Preconditions.checkNotNull(firmListView).setAdapter(firmwareAdapter);
        setListViewHeightBasedOnChildren(Preconditions.checkNotNull(firmListView), firmwareAdapter);

        othersAdapter = new InfoAdapter(InfoActivity.this, otherInfoListData);
        Preconditions.checkNotNull(otherListView).setAdapter(othersAdapter);
        setListViewHeightBasedOnChildren(Preconditions.checkNotNull(otherListView), othersAdapter);

        // Unlike InfoAdapter, this adapter takes no list. It reads accountListData, which was just
        // rebuilt above.
        accountAdapter = new AccountInfoAdapter(InfoActivity.this);
        Preconditions.checkNotNull(accountInfoListView).setAdapter(accountAdapter);
        setListViewHeightBasedOnChildren(Preconditions.checkNotNull(accountInfoListView), accountAdapter);

        // The companion-app list is made visible and bound only when at least one app qualified.
        // setOtherAppsVisibility below handles the empty case by hiding the whole section.
        if(!mOtherAppItem.isEmpty()) {
            Preconditions.checkNotNull(otherAppListView).setVisibility(View.VISIBLE);
            otherAppAdapter = new OtherAppAdapter(InfoActivity.this);
            Preconditions.checkNotNull(otherAppListView).setAdapter(otherAppAdapter);
            setListViewHeightBasedOnChildren(Preconditions.checkNotNull(otherAppListView), otherAppAdapter);
            setOtherAppsListener();
       }
        // Runs after binding, so the title and the surrounding views follow the current contents
        // of mOtherAppItem.
        setOtherAppsVisibility();

        // A ListView holds one click listener and one touch listener, so setting them on every
        // resume replaces the earlier ones instead of stacking them.
        setListener();
        setAccountListener();
        setOthersListener();
    }

    /**
     * サービス欄を更新する
     */
    private void updateServiceView() {
        // BocUtil decides whether a service exists. That result drives both the section's
        // visibility and whether the single service row is built.
        boolean isServiceExist = BocUtil.isServiceSupported(this);
        switchServiceViewVisibility(isServiceExist);

        if (isServiceExist) {
            // The text from BasUtil becomes the service list's only row. setServiceListener reacts
            // only to position 0, which is this row.
            String displayText =
                    BasUtil.getDisplayText(this, BasUtil.DisplayTextType.InformationScreen);

            Preconditions.checkNotNull(serviceTextView).getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            setServiceListData(displayText);

            serviceAdapter = new ServiceAdapter(InfoActivity.this, serviceListData);
            Preconditions.checkNotNull(serviceListView).setAdapter(serviceAdapter);
            setListViewHeightBasedOnChildren(Preconditions.checkNotNull(serviceListView), serviceAdapter);
            setServiceListener();
        }
    }

    /**
     * ListViewに表示するデータの取得
     */
    private void setListData(DeviceBase deviceBase) {
        // A single row whose text resource getMapToInfoNum maps to 1, so tapping it takes the
        // browser branch in setListener.
        listData = new ArrayList<Map<String, String>>();
        Map<String, String> listItem = null;
        listItem = new HashMap<String, String>();
        listItem.put("infoItem",getString(2131624599));
        listData.add(listItem);
    }

    /**
     * Wraps the given text as the only row of the service list. The click handler works by
     * position, so the text never affects what happens on tap.
     */
    private void setServiceListData(String serviceName){
        serviceListData = new ArrayList<Map<String, String>>();
        Map<String, String> listItem = null;
        listItem = new HashMap<String, String>();
        listItem.put("infoItem", serviceName);
        serviceListData.add(listItem);
    }

    /**
     * ListViewに表示するデータの取得
     */
    private void setFirmListData(){
        // A single row. InfoAdapter.getView compares each row's text with this same resource to
        // give this row a switch instead of an arrow.
        firmListData = new ArrayList<Map<String, String>>();
        Map<String, String> listItem = null;
        listItem = new HashMap<String, String>();
        listItem.put("infoItem", getString(2131624575));
        firmListData.add(listItem);
    }

    /**
     * ListViewに表示するデータの取得
     */
    private void setOthersListData(){
        // Four rows in display order. Through getMapToInfoNum they map to 6, 3, 2 and 4, which
        // setOthersListener starts as the EULA, privacy policy, about and license screens.
        otherInfoListData = new ArrayList<Map<String, String>>();
        Map<String,String> listItem = null;
        listItem = new HashMap<String, String>();
        Map<String,String> listItem2 = null;
        listItem2 = new HashMap<String, String>();
        listItem = new HashMap<String, String>();
        listItem.put("infoItem",getString(2131624573));
        otherInfoListData.add(listItem);

        listItem2 = new HashMap<String, String>();
        listItem2.put("infoItem",getString(2131624552));
        otherInfoListData.add(listItem2);

        listItem = new HashMap<String, String>();
        listItem.put("infoItem", getString(2131624602));
        otherInfoListData.add(listItem);

        listItem = new HashMap<String, String>();
        listItem.put("infoItem", getString(2131624590));
        otherInfoListData.add(listItem);
    }

    /**
     * ListViewに表示するデータの取得
     */
    private void setAccountListData() {
        // A single row. setAccountListener reacts by position, so tapping position 0 opens account
        // management whatever the text is.
        accountListData = new ArrayList<Map<String, String>>();
        Map<String, String> listItem = null;
        listItem = new HashMap<String, String>();
        listItem.put("infoItem", getString(2131624586));
        accountListData.add(listItem);
    }

    /**
     * リスト表示しているデータの情報番号
     * 0, 1:外部ブラウザ起動
     * 2:このアプリについて
     * 3:個人情報保護方針
     * 4:ライセンス
     * 6:EULA
     * 7:ネットワークスイッチ
     * -1:該当なし
     * @param listItem リストの項目
     * @return 情報番号
     */
    private int getMapToInfoNum(Map<String, String> listItem){
        // Finds the action for a row by checking, in a fixed order, whether any value in the map
        // equals a given string resource; the first match wins. Example: a row made by setListData
        // holds the text of resource 2131624599. It fails the first check and matches the second,
        // so the result is 1. If two resources resolved to the same text, the earlier check would
        // decide.
        if( listItem == null ){ return -1; }

        if(listItem.containsValue(getString(2131624600))){
            return 0;
        }

        if(listItem.containsValue(getString(2131624599))){
            return 1;
        }

        if(listItem.containsValue(getString(2131624598))){
            return 7;
        }

        if(listItem.containsValue(getString(2131624602))){
            return 2;
        }

        if(listItem.containsValue(getString(2131624552))) {
            return 3;
        }

        if(listItem.containsValue(getString(2131624590))) {
            return 4;
        }

        if(listItem.containsValue(getString(2131624573))){
            return 6;
        }

        return -1;
    }

    /**
     * リストのリスナー追加
     */
    private void setListener() {
        // Maps the tapped row through getMapToInfoNum. Values 0 and 1 both send an ACTION_VIEW
        // intent that opens a fixed web page, and every other value is ignored.
        Preconditions.checkNotNull(infoListView).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int item = getMapToInfoNum(listData.get(position));
                        Intent intent;
                        switch(item){
                            case 0: //外部ブラウザ起動
                                intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse("https://support.vendor.example/minisite/wiresoftware/otg/index.html");
                                intent.setData(uri);
                                startActivity(intent);
                                break;
                            case 1: //外部ブラウザ起動
                                intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri2 = Uri.parse("https://support.vendor.example/minisite/wiresoftware/otg/index.html");
                                intent.setData(uri2);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // Drives the press highlight for the info list. It returns false, so the ListView still
        // handles the event and fires the click listener above.
        Preconditions.checkNotNull(infoListView).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 0ミリ秒後に、color切替(透明にする)
                        if( handler.hasMessages(60) ){
                            handler.removeMessages(60);
                        }

                        int clickPosX = (int)event.getX();
                        int clickPosY = (int)event.getY();
                        // pointToPosition returns -1 when the touch hits no row. In that case the
                        // loop below finds no match and leaves every background visible.
                        itemnum = Preconditions.checkNotNull(infoListView).pointToPosition(clickPosX,clickPosY);
                        // Hides the background layer only on the pressed row and shows it on every
                        // other attached row, so only one row looks pressed at a time.
                        for (int i = 0; i < Preconditions.checkNotNull(infoListView).getAdapter().getCount(); i++) {
                            View view = Preconditions.checkNotNull(infoListView).getChildAt(i);
                            if ( view != null ) {
                                LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                                if(i==itemnum){
                                    background.setVisibility(View.INVISIBLE);
                                } else {
                                    background.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 移動イベントでは何もしない
                        break;
                    case MotionEvent.ACTION_UP:
                        // 200ミリ秒後に、color切替(見えるようにする)
                        handler.sendEmptyMessageDelayed(60, 200);
                        break;
                }
                // イベントは消費しない
                return false;
            }
        });
    }

    /**
     * 個人情報,ライセンス,このアプリについて
     */
    private void setOthersListener() {
        // Each row's number from getMapToInfoNum picks the screen to start. Numbers with no case,
        // including -1 for unmatched text, do nothing.
        Preconditions.checkNotNull(otherListView).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int item = getMapToInfoNum(otherInfoListData.get(position));
                        Intent intent;
                        switch (item) {
                            case 2: //このアプリについて(画面遷移)
                                intent = new Intent(InfoActivity.this, AboutActivity.class);
                                startActivity(intent);
                                break;
                            case 3: //個人情報保護方針(画面遷移)
                                intent = new Intent(InfoActivity.this, PrivacyPolicyActivity.class);
                                startActivity(intent);
                                break;
                            case 4: //ライセンス(画面遷移)
                                intent = new Intent(InfoActivity.this, LicenseActivity.class);
                                startActivity(intent);
                                break;
                            case 6: //EULA(画面遷移)
                                intent = new Intent(InfoActivity.this, InfoEulaActivity.class);
                                startActivity(intent);
                                break;
                            case 7: //ネットワークスイッチ
                                intent = new Intent(InfoActivity.this, NetworkSwitchActivity.class);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // The same highlight pattern as the info list, with the timing handled by mOthersHandler.
        Preconditions.checkNotNull(otherListView).setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 0ミリ秒後に、color切替(透明にする)
                                if( mOthersHandler.hasMessages(60) ){
                                    mOthersHandler.removeMessages(60);
                                }

                                int clickPosX = (int) event.getX();
                                int clickPosY = (int) event.getY();
                                itemnum = Preconditions.checkNotNull(otherListView).pointToPosition(clickPosX, clickPosY);
                                for (int i = 0; i < Preconditions.checkNotNull(otherListView).getAdapter().getCount(); i++) {
                                    View view = Preconditions.checkNotNull(otherListView).getChildAt(i);
                                    if (view != null) {
                                        LinearLayout background = (LinearLayout) view.findViewById(2131231500);
                                        if (i == itemnum) {
                                            background.setVisibility(View.INVISIBLE);
                                        } else {
                                            background.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // 移動イベントでは何もしない
                                break;
                            case MotionEvent.ACTION_UP:
                                // 200ミリ秒後に、color切替(見えるようにする)
                                mOthersHandler.sendEmptyMessageDelayed(60, 200);
                                break;
                        }
                        // イベントは消費しない
                        return false;
                    }
                });
    }

    /**
     * The action is chosen by position, not by text. Only position 0 starts
     * AccountManagementActivity.
     */
    private void setAccountListener() {
        Preconditions.checkNotNull(accountInfoListView).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent;
                        switch (position) {
                            case 0:
                                intent = new Intent(InfoActivity.this, AccountManagementActivity.class);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // The same highlight pattern, with the timing handled by mAccountHandler.
        Preconditions.checkNotNull(accountInfoListView).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 0ミリ秒後に、color切替(透明にする)
                        if( mAccountHandler.hasMessages(60) ){
                            mAccountHandler.removeMessages(60);
                        }

                        int clickPosX = (int)event.getX();
                        int clickPosY = (int)event.getY();
                        itemnum = Preconditions.checkNotNull(accountInfoListView).pointToPosition(clickPosX,clickPosY);
                        for (int i = 0; i < Preconditions.checkNotNull(accountInfoListView).getAdapter().getCount(); i++) {
                            View view = Preconditions.checkNotNull(accountInfoListView).getChildAt(i);
                            if (view != null) {
                                LinearLayout background = (LinearLayout) view.findViewById(2131231500);
                                if (i == itemnum) {
                                    background.setVisibility(View.INVISIBLE);
                                } else {
                                    background.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 移動イベントでは何もしない
                        break;
                    case MotionEvent.ACTION_UP:
                        // 200ミリ秒後に、color切替(見えるようにする)
                        mAccountHandler.sendEmptyMessageDelayed(60, 200);
                        break;
                }
                // イベントは消費しない
                return false;
            }
        });
    }

    /**
     * 他のアプリの起動
     */
    private void setOtherAppsListener() {
        // If the tapped app's package is installed, it is opened. Otherwise the store details page
        // for that package name is opened in a viewer.
        Preconditions.checkNotNull(otherAppListView).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String packageName = mOtherAppItem.get(position).mPackageName;
                        if (isInstallBrotherApp(packageName)) {
                            Intent intent;
                            // PluginAppGenericInfo entries open themselves through their package
                            // info. The early return skips the shared startActivity below, which
                            // would otherwise run with no intent assigned.
                            if (mOtherAppItem.get(position) instanceof PluginAppGenericInfo) {
                                PluginAppGenericInfo pluginAppGenericInfo = (PluginAppGenericInfo) mOtherAppItem.get(position);
                                pluginAppGenericInfo.getPackageInfo().openApp(InfoActivity.this);
                                return;
                            }
                            // PluginAppInfo entries open the system print settings instead of
                            // launching their own package.
                            if (mOtherAppItem.get(position) instanceof PluginAppInfo) {
                                intent = new Intent(Settings.ACTION_PRINT_SETTINGS);
                             } else {
                                // Every other installed app starts from its launcher intent, in a
                                // new task that may run beside an existing one.
                                intent = mPackageManager.getLaunchIntentForPackage(packageName);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            }
                            startActivity(intent);
                        }
                        else {
                            // The package name is appended as the id query parameter of the store
                            // details URL.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(intent);
                        }
                    }
                }
        );

        // The same highlight pattern, with the timing handled by mOtherAppsHandler.
        Preconditions.checkNotNull(otherAppListView).setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 0ミリ秒後に、color切替(透明にする)
                                if( mOtherAppsHandler.hasMessages(60) ){
                                    mOtherAppsHandler.removeMessages(60);
                                }

                                int clickPosX = (int) event.getX();
                                int clickPosY = (int) event.getY();
                                itemnum = Preconditions.checkNotNull(otherAppListView).pointToPosition(clickPosX, clickPosY);

                                for (int i = 0; i < Preconditions.checkNotNull(otherAppListView).getAdapter().getCount(); i++) {
                                    View view = Preconditions.checkNotNull(otherAppListView).getChildAt(i);
                                    if (view != null) {
                                        LinearLayout background = (LinearLayout) view.findViewById(2131231500);
                                        if (i == itemnum) {
                                            background.setVisibility(View.INVISIBLE);
                                        } else {
                                            background.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // 移動イベントでは何もしない
                                break;
                            case MotionEvent.ACTION_UP:
                                // 200ミリ秒後に、color切替(見えるようにする)
                                mOtherAppsHandler.sendEmptyMessageDelayed(60, 200);
                                break;
                        }
                        // イベントは消費しない
                        return false;
                    }
                });
    }

    /**
     * Tapping the one service row shows a teaser page for one of two packages, chosen by country.
     * If neither country check passes, the tap does nothing.
     */
    private void setServiceListener(){
        Preconditions.checkNotNull(serviceListView).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        switch (position) {
                            case 0:
                                if (BocUtil.isUSCountry()) {
                                    BocUtil.showTeaserPage(
                                            InfoActivity.this, "com.obvovan.printerproplus", getSupportFragmentManager(), TeaserPageDialogFragment.Style.SingleButton, null);

                                } else if (BocUtil.isUKCountry()) {
                                    BocUtil.showTeaserPage(
                                            InfoActivity.this, "com.obvovan.mysupplies", getSupportFragmentManager(), TeaserPageDialogFragment.Style.SingleButton, null);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // The same highlight pattern, with the timing handled by mServiceHandler.
        Preconditions.checkNotNull(serviceListView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 0ミリ秒後に、color切替(透明にする)
                        if( mServiceHandler.hasMessages(60) ){
                            mServiceHandler.removeMessages(60);
                        }

                        int clickPosX = (int)event.getX();
                        int clickPosY = (int)event.getY();
                        itemnum = Preconditions.checkNotNull(serviceListView).pointToPosition(clickPosX,clickPosY);
                        for (int i = 0; i < Preconditions.checkNotNull(serviceListView).getAdapter().getCount(); i++) {
                            View view = Preconditions.checkNotNull(serviceListView).getChildAt(i);
                            if (view != null) {
                                LinearLayout background = (LinearLayout)view.findViewById(2131231500);
                                if (i == itemnum) {
                                    background.setVisibility(View.INVISIBLE);
                                } else {
                                    background.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 移動イベントでは何もしない
                        break;
                    case MotionEvent.ACTION_UP:
                        // 200ミリ秒後に、color切替(見えるようにする)
                        mServiceHandler.sendEmptyMessageDelayed(60, 200);
                        break;
                }
                // イベントは消費しない
                return false;
            }
        });

    }

    /**
     * リスト内でスクロールをない設定
     */
    public void setListViewHeightBasedOnChildren(ListView listView, Object adpt) {
        // 一列のHeightを登録
        int totalHeight = 0;

        // Casts the adapter into the shared listAdapter field by checking each of the four adapter
        // classes in turn; the result is then used for counting and measuring rows.
        if ( adpt instanceof InfoAdapter) {
            listAdapter = (InfoAdapter) adpt;
        }
        else if (adpt instanceof AccountInfoAdapter) {
            listAdapter = (AccountInfoAdapter) adpt;
        }
        else if (adpt instanceof OtherAppAdapter) {
            listAdapter = (OtherAppAdapter) adpt;
        }else if(adpt instanceof ServiceAdapter) {
            listAdapter = (ServiceAdapter) adpt;
        }

        // listAdapter stays null only until the first call with one of the four adapter types, and
        // in that case the height is left as it is.
        if( listAdapter == null ){
            return;
        }

        // 一行のHeight取得
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // Inflates each row fresh, with no recycled view. measure(0, 0) passes an UNSPECIFIED
            // spec of size 0 for both axes, so each row reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Heightの設定
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows. Example: 4 rows of 120 px with a 2 px
        // divider give 480 + 2 × 3 = 486 px, tall enough that the list never scrolls inside the
        // page.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * An adapter over a list of "infoItem" maps, used by the info, firmware and others lists. It
     * also acts as the listener for the firmware switch it creates.
     */
    public class InfoAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        private final LayoutInflater inflater;
        private List<Map<String, String>> mlistData = new ArrayList<Map<String, String>>();

        public InfoAdapter(Context context, List<Map<String, String>> listData) {
            // Keeps the caller's list reference. Later changes to that same list show up in
            // getCount and getView.
            this.mlistData = listData;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mlistData.size();
        }

        public Object getItem(int position) {
            // Returns the row's display text, not the whole map.
            return mlistData.get(position).get("infoItem");
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> dataMap = mlistData.get(position);
            View view = convertView;
            // Row content is filled in only when a new view is inflated. A non-null convertView is
            // returned as it is.
            if (view == null) {
                view = inflater.inflate(2131361860, null);
                ((TextView) view.findViewById(2131231123)).setText(dataMap.get("infoItem"));
                // The firmware row, found by comparing its text with the firmware string, gets a
                // switch. Its state comes from the stored preference and defaults to on when no
                // value has been saved yet. Every other row shows an arrow image instead.
                if (dataMap.get("infoItem").equals(getString(2131624575))) {
                    Switch onOff = (Switch)view.findViewById(2131231122);
                    onOff.setVisibility(View.VISIBLE);
                    SharedPreferences persistentData = getSharedPreferences("shared_prefs_firmware", MODE_PRIVATE);
                    boolean switchIsOn = true;
                    if (persistentData != null) {
                        switchIsOn = persistentData.getBoolean("shared_prefs_firmware_key", true);
                    }
                    onOff.setChecked(switchIsOn);
                    // The adapter itself receives the change. Setting the listener after
                    // setChecked keeps the initial state from being written back.
                    onOff.setOnCheckedChangeListener(this);
                } else {
                    ImageView next = (ImageView) view.findViewById(2131231121);
                    next.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences persistentData = getSharedPreferences("shared_prefs_firmware",
                    MODE_PRIVATE);
            if (persistentData != null) {
                SharedPreferences.Editor editor = persistentData.edit();
                if (editor != null) {
                    editor.putBoolean("shared_prefs_firmware_key", isChecked);
                    editor.commit();
                }
            }
        }
    }

    /**
     * An adapter with the same map-based data as InfoAdapter but a different row layout. It only
     * sets the text, with no arrow or switch.
     */
    public class ServiceAdapter extends BaseAdapter{
        private final LayoutInflater inflater;
        private List<Map<String, String>> mlistData = new ArrayList<Map<String, String>>();

        public ServiceAdapter(Context context, List<Map<String, String>> listData) {
            this.mlistData = listData;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mlistData.size();
        }

        public Object getItem(int position) {
            return mlistData.get(position).get("infoItem");
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> dataMap = mlistData.get(position);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(2131361861, null);
                ((TextView) view.findViewById(2131231127)).setText(dataMap.get("infoItem"));
            }
            return view;
        }
    }

    /**
     * Reads the outer accountListData on every call, so it always reflects the list built most
     * recently. getItem returns the whole map, unlike InfoAdapter's text.
     */
    public class AccountInfoAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public AccountInfoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return InfoActivity.this.accountListData.size();
        }

        public Object getItem(int position) {
            return accountListData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> dataMap = InfoActivity.this.accountListData.get(position);
            View view = convertView;
            if (view == null) {
                view = this.inflater.inflate(2131361860, null);
                ((TextView) view.findViewById(2131231123)).setText(dataMap.get("infoItem"));
                ((ImageView) view.findViewById(2131231121)).setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Reads the outer mOtherAppItem on every call. Each row shows the app's icon and name.
     */
    public class OtherAppAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public OtherAppAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return InfoActivity.this.mOtherAppItem.size();
        }

        public Object getItem(int position) {
            return InfoActivity.this.mOtherAppItem.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(2131361875, null);
                ImageView icon = (ImageView) view.findViewById(2131231246);
                TextView title = (TextView) view.findViewById(2131231247);
                OtherAppGenericInfo genInfo = InfoActivity.this.mOtherAppItem.get(position);
                // Uses the icon file when it is set and exists on disk, decoding it into a bitmap.
                // Otherwise it falls back to the bundled icon resource, set as the view's
                // background.
                if ((genInfo.mAppIconFile == null) || (!genInfo.mAppIconFile.exists())) {
                    icon.setBackgroundResource(genInfo.mAppIconId);
                } else {
                    Bitmap bm = BitmapFactory.decodeFile(genInfo.mAppIconFile.getPath());
                    icon.setImageBitmap(bm);
                }
                title.setText(genInfo.mAppName);
            }
            return view;
        }
    }

    /**
     * Clears and refills the companion-app list in a fixed order: print plugin, support center,
     * NengaAppInfo, MapPrintAppInfo, then each qualifying plugin package. An entry is added only
     * when the SDK level, its supported region and the device check all pass.
     */
    private void setOtherAppListData() {
        mOtherAppItem.clear();

        PluginAppInfo pluginAppInfo = PluginAppInfo.create(this);
        // KITKAT is API 19, so this entry needs API 20 or newer.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) && Preconditions.checkNotNull(pluginAppInfo).isSupportRegion() && !Preconditions.checkNotNull(pluginAppInfo).isNotSupportDevice()) {
            Preconditions.checkNotNull(mOtherAppItem).add(pluginAppInfo);
        }

        SupportCenterAppInfo supportCenterApppInfo = SupportCenterAppInfo.create(this);
        // ICE_CREAM_SANDWICH is API 14, and the strict comparison means API 15 or newer.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) && Preconditions.checkNotNull(supportCenterApppInfo).isSupportRegion() && !Preconditions.checkNotNull(supportCenterApppInfo).isNotSupportDevice()) {
            Preconditions.checkNotNull(mOtherAppItem).add(supportCenterApppInfo);
        }

        NengaAppInfo nengaAppInfo = NengaAppInfo.creat(this);
        // Unlike the two entries above, this one and the next use the activity's own
        // isNotSupportDevice rather than a check on the info object. Both need API 14 or newer.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && Preconditions.checkNotNull(nengaAppInfo).isSupportRegion() && !isNotSupportDevice()) {
            mOtherAppItem.add(nengaAppInfo);
        }

        MapPrintAppInfo mapPrintAppInfo = MapPrintAppInfo.create(this);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && Preconditions.checkNotNull(mapPrintAppInfo).isSupportRegion() && !isNotSupportDevice()) {
            mOtherAppItem.add(mapPrintAppInfo);
        }

        // Goes through the app-wide plugin package list. Invalid packages and the package whose id
        // is 2 are skipped before a list entry is built.
        for (PluginPackageInfo pluginPackageInfo : TheApp.getInstance().getPluginInfo().getPackages()) {
            if (!pluginPackageInfo.isValid()) {
                continue;
            }
            if (pluginPackageInfo.getId() == 2) {
                continue;
            }
            PluginAppGenericInfo pluginInfo = PluginAppGenericInfo.create(pluginPackageInfo);
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && Preconditions.checkNotNull(pluginInfo).isSupportRegion() && !Preconditions.checkNotNull(pluginInfo).isNotSupportDevice()) {
                Preconditions.checkNotNull(mOtherAppItem).add(pluginInfo);
            }
        }
    }

    /**
     * 他アプリのインストール状態を調べる。 true インストール済み false インストールされていない
     */
    private boolean isInstallBrotherApp(String packagename) {
        // A null or empty name is treated as not installed without asking the package manager.
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that is also reported as false.
        if ((packagename != null) && !"".equals(packagename)) {
            try {
                PackageInfo packageInfo = mPackageManager.getPackageInfo(packagename, 0);
                if (packageInfo != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // インストールされていない
                return false;
            }
        }
        return false;
    }

    /**
     * 通知時期にある他アプリについて、今年の通知設定が未設定なら設定する
     */
    private void setOtherAppNoticePre() {
        // Notices are tracked per calendar year, so this reads the year in the device's default
        // time zone.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        for (OtherAppGenericInfo genInfo : mOtherAppItem) {
            // Only apps that report being in their notice period are considered.
            if (genInfo.isShowTimeofNotice() == false) {
                continue;
            }

            // Sets this year's notice flag to true only if it is currently false. A flag that is
            // already set stays as it is, and the next year starts with its own unset key.
            if (!genInfo.getNoticePreference(this, currentYear)) {
                genInfo.setNoticePreference(true, this, currentYear);
            }
        }
    }

    /**
     * Reports an unsupported device when Build.MANUFACTURER exactly equals one fixed manufacturer
     * string. The comparison is case-sensitive.
     */
    private boolean isNotSupportDevice() {
        String modelName = Build.MANUFACTURER;
        if ("Amazon".equals(modelName)) {
            return true;
        }

        return false;
    }

    /**
     * When no companion app qualified, hides the section title, the list and four related views.
     * Otherwise it shows them again, but only if the title is currently GONE, which keeps the six
     * views switching together.
     */
    private void setOtherAppsVisibility() {
        if (mOtherAppItem.isEmpty()) {
            Preconditions.checkNotNull(otherAppTextView).setVisibility(View.GONE);
            Preconditions.checkNotNull(otherAppListView).setVisibility(View.GONE);
            findViewById(2131230778).setVisibility(View.GONE);
            findViewById(2131230777).setVisibility(View.GONE);
            findViewById(2131230776).setVisibility(View.GONE);
            findViewById(2131230775).setVisibility(View.GONE);
        }
        else if(Preconditions.checkNotNull(otherAppTextView).getVisibility() == View.GONE){
            Preconditions.checkNotNull(otherAppTextView).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(otherAppListView).setVisibility(View.VISIBLE);
            findViewById(2131230778).setVisibility(View.VISIBLE);
            findViewById(2131230777).setVisibility(View.VISIBLE);
            findViewById(2131230776).setVisibility(View.VISIBLE);
            findViewById(2131230775).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks BocUtil to resize the teaser page dialog that the service row may have opened, so it
     * fits the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resize the dialog of "TeaserPageDialogFragment".
        BocUtil.resizeTeaserPage(this);
    }
}
