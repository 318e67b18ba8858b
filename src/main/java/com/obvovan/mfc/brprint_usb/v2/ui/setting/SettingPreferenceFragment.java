/*
 * Builds a settings screen from a list of Capabilities objects and writes the user's choices back
 * into them. The screen is split across three child preference fragments: attributes, trays and
 * pdf mode. onCreate finds the capability list and the device for the uuid extra. initPrefs then
 * rebuilds all three screens, sends each visible capability to a screen by its id, and applies
 * rules that tie one setting to another: duplex by size, switch and borderless enablement, scanner
 * auto-size, quality by media type, and tray constraints. List changes pass through
 * mChangeListener into onPreferenceListChange, which can cascade into other preferences.
 * getCapsList copies the preference values back into the capabilities before returning them, and
 * every dialog open or close switches the NFC listen mode and the show flag on each preference.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFuncInterface;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.FilterMode;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.presets.SkipTrayConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SettingPreferenceFragment extends FragmentBase {
    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {
    }

    /**
     * Used as the tag for every failThrowable report raised in this class.
     */
    public static final String TAG = "" + SettingPreferenceFragment.class.getSimpleName();
    /**
     * Key for the intent extra, and for the saved-state entry, that holds the NFC listen mode to
     * restore when a dialog closes. It is built from the Class object's toString, so the key
     * contains the "class " prefix and the fully qualified name.
     */
    public static final String EXTRA_LOCAL_POST_NFC_LISTEN_MODE = "extra." + SettingPreferenceFragment.class + ".EXTRA_LOCAL_POST_NFC_LISTEN_MODE";
    private UUID uuid;
    private Context mContext;
    private FragmentManager fm;
    /**
     * All capabilities in their original order. The screens are built from this list, and save
     * methods write into its objects in place.
     */
    private List<Capabilities> mCapsList;
    /**
     * The visible subset of mCapsList, rebuilt on every initPrefs. getVisibleCapslist and the
     * quality and size helpers search only this list, so a hidden capability can never be matched
     * to a preference.
     */
    private List<Capabilities> mVisibleCapsList;
    private TheApp app;
    PreferenceScreen mAttrScreen;
    private PreferenceFragment mAttrFragment;
    PreferenceScreen mTrayScreen;
    private PreferenceFragment mTrayFragment;
    private TextView mTitleTraySetting;
    private TextView mPdfModeSetting;
    PreferenceScreen mPdfModeScreen;
    private PreferenceFragment mPdfModeFragment;
    /**
     * Set while initPrefs routes capabilities, read when it decides which sections to hide or
     * show, then reset to false so the next rebuild starts clean.
     */
    private boolean mIsTraySettingVisible = false;
    private boolean mIsPdfModeVisible = false;
    /**
     * True from the moment any setting dialog is being prepared until it closes.
     * changePreferenceState pushes this value to every list, edit-text and seek-bar preference.
     */
    private boolean mDialogIsShowing = false;
    private boolean mIsFromPlugin = false;
    public DeviceBase mDevice = null;
    /**
     * Localized size labels filled by initMediaSize. setDuplexBySize compares the selected size
     * against them, and SCAN_SETTING_SIZE_AUTO is the entry the scanner rules add to or remove
     * from the size list.
     */
    private String PRINT_SETTING_SIZE_LETTER = "";
    private String PRINT_SETTING_SIZE_A4 = "";
    private String PRINT_SETTING_SIZE_B5 = "";
    private String PRINT_SETTING_SIZE_A5 = "";
    private String PRINT_SETTING_SIZE_A6 = "";
    private String PRINT_SETTING_SIZE_LEGAL = "";
    private String SCAN_SETTING_SIZE_AUTO = "";
    /**
     * Static lookup tables from the localized labels shown in the list preferences to SDK enums.
     * Each onCreate refills them with put, so a label that is already present is overwritten and
     * never duplicated. The skip-tray and quality rules use them to turn displayed text back into
     * media types, trays and sizes.
     */
    private static final Map<String, PrintMediaType> STRING_MEDIA_TYPE_MAP = new HashMap();
    private static final Map<String, PaperFeedingTray> STRING_PAPER_FEEDING_TRAY_MAP = new HashMap();
    private static final Map<String, MediaSize> STRING_MEDIA_SIZE_MAP = new HashMap();
    /**
     * preNfcListenMode is applied when a setting dialog opens and postNfcListenMode when it
     * closes. Both start as Ignored in the constructor.
     */
    private BBeamControlFragmentBase.NfcListenMode preNfcListenMode;
    private BBeamControlFragmentBase.NfcListenMode postNfcListenMode;
    /**
     * Shared by every list preference created in addListPreference. A null value is rejected and
     * the preference keeps its old value. Otherwise the dependent-setting cascade runs first,
     * while this preference's summary still shows the previous value, and only then does the
     * summary take the new text. The listener returns true so the ListPreference stores the value.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener;

    public boolean isFromPlugin() {
        return this.mIsFromPlugin;
    }

    public SettingPreferenceFragment() {
        this.preNfcListenMode = BBeamControlFragmentBase.NfcListenMode.Ignored;
        this.postNfcListenMode = BBeamControlFragmentBase.NfcListenMode.Ignored;
        this.mChangeListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    SettingPreferenceFragment.this.onPreferenceListChange(preference, (String)newValue);
                    preference.setSummary((CharSequence)newValue);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Sets the mode applied to NFC listening each time a setting dialog closes.
     */
    public void setPostNfcListenMode(BBeamControlFragmentBase.NfcListenMode postNfcListenMode) {
        this.postNfcListenMode = postNfcListenMode;
    }

    /**
     * If the application is not ready the method returns before mContext is set, and a later
     * initPrefs then reports a failure through failThrowable. The capability list comes from the
     * saved state first and falls back to the intent extra. Without a uuid extra the method stops
     * before the device and the label maps are filled, so mDevice stays null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TheApp.getInstance().isReady()) {
            return;
        }

        this.mContext = this.getActivity();
        this.fm = this.getActivity().getSupportFragmentManager();
        this.app = (TheApp)this.getActivity().getApplicationContext();
        if (savedInstanceState != null) {
            this.mCapsList = (List)savedInstanceState.getSerializable("SettingPreferenceFragment_settingParam");
        }

        if (this.mCapsList == null) {
            this.mCapsList = (List)this.getActivity().getIntent().getSerializableExtra("SettingPreferenceFragment_settingParam");
        }

        this.postNfcListenMode = Uty.nonNull((BBeamControlFragmentBase.NfcListenMode)this.getActivity().getIntent().getSerializableExtra(EXTRA_LOCAL_POST_NFC_LISTEN_MODE), this.postNfcListenMode);
        this.uuid = (UUID)this.getActivity().getIntent().getSerializableExtra("extra.uuid");
        if (this.uuid == null) {
            return;
        }

        // The device is looked up in the app's function list under the uuid from the intent.
        // setDeviceChange repeats this same lookup later to pick up a new device for the same
        // uuid.
        this.mDevice = ((TheApp)this.getActivity().getApplicationContext()).getFuncList().get(this.uuid).getDevice();
        // initMediaSize needs mContext, which was assigned above, so these calls must stay after
        // that assignment.
        this.initMediaSize();
        this.fillInQualityMap(this.mContext);
        this.fillInPaperFeedingTrayMap(this.mContext);
        this.filleInMediaSizeMap(this.mContext);
    }

    /**
     * Maps three localized labels to PrintMediaType values. The media type and quality rules rely
     * on this mapping to read the selected type from a preference summary.
     */
    private void fillInQualityMap(Context context) {
        STRING_MEDIA_TYPE_MAP.put(context.getString(2131624698), PrintMediaType.Plain);
        STRING_MEDIA_TYPE_MAP.put(context.getString(2131624697), PrintMediaType.InkjetPaper);
        STRING_MEDIA_TYPE_MAP.put(context.getString(2131624696), PrintMediaType.Photographic);
    }

    /**
     * Maps the localized tray labels to PaperFeedingTray values.
     * setMediaTypeAndSizeByInpuTrayWhenSkipTray3BinModel accepts an input tray value only if it is
     * a key here.
     */
    private void fillInPaperFeedingTrayMap(Context context) {
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624694), PaperFeedingTray.AutoTray);
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624695), PaperFeedingTray.MPTray);
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624689), PaperFeedingTray.Tray1);
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624690), PaperFeedingTray.Tray2);
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624691), PaperFeedingTray.Tray3);
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624692), PaperFeedingTray.Tray4);
        STRING_PAPER_FEEDING_TRAY_MAP.put(context.getString(2131624693), PaperFeedingTray.Tray5);
    }

    /**
     * Maps localized size labels to MediaSize values. The three photo sizes take their labels from
     * different resources depending on isUSAorCANADA, so the same enum can be reached through a
     * different label in each region.
     */
    private void filleInMediaSizeMap(Context context) {
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624732), MediaSize.Letter);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624719), MediaSize.A4);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624731), MediaSize.Legal);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624718), MediaSize.A3);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624730), MediaSize.Ledger);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624723), MediaSize.JISB4);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624728), MediaSize.Hagaki);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624724), MediaSize.JISB5);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624720), MediaSize.A5);
        STRING_MEDIA_SIZE_MAP.put(context.getString(2131624721), MediaSize.A6);
        if(SettingUtility.isUSAorCANADA(context)) {
            STRING_MEDIA_SIZE_MAP.put(context.getString(2131624717), MediaSize.Index4x6);
            STRING_MEDIA_SIZE_MAP.put(context.getString(2131624729), MediaSize.PhotoL);
            STRING_MEDIA_SIZE_MAP.put(context.getString(2131624716), MediaSize.Photo2L);
        } else {
            STRING_MEDIA_SIZE_MAP.put(context.getString(2131625166), MediaSize.Index4x6);
            STRING_MEDIA_SIZE_MAP.put(context.getString(2131625170), MediaSize.PhotoL);
            STRING_MEDIA_SIZE_MAP.put(context.getString(2131625169), MediaSize.Photo2L);
        }
    }

    /**
     * initPrefs runs here only when a capability list was found. It needs the child fragments
     * located in onCreateView, which has already run by the time onActivityCreated is called.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.mCapsList != null) {
            this.initPrefs();
        }

    }

    /**
     * The three child PreferenceFragments are found by id in the child fragment manager, so the
     * inflated layout must declare them. initPrefs and the save paths reach them through
     * Preconditions.checkNotNull.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131361959, container, false);
        this.mTitleTraySetting = (TextView)view.findViewById(R.id.titletxt3);
        this.mPdfModeSetting = (TextView)view.findViewById(R.id.titletxt_pdf_mode);
        this.mAttrFragment = (PreferenceFragment)this.getChildFragmentManager().findFragmentById(R.id.prefattr);
        this.mTrayFragment = (PreferenceFragment)this.getChildFragmentManager().findFragmentById(R.id.preftray);
        this.mPdfModeFragment = (PreferenceFragment)this.getChildFragmentManager().findFragmentById(R.id.prefpdf_mode);
        return view;
    }

    /**
     * The list is cast to Serializable, so the list implementation in use must implement it or the
     * cast throws ClassCastException.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SettingPreferenceFragment_settingParam", (Serializable)this.mCapsList);
        outState.putSerializable(EXTRA_LOCAL_POST_NFC_LISTEN_MODE, this.postNfcListenMode);
    }

    /**
     * Replaces the list and rebuilds every screen at once. It must only be called after onCreate
     * and onCreateView have set the context and the child fragments.
     */
    public void setCapsList(List<Capabilities> capsList) {
        this.mCapsList = capsList;
        this.initPrefs();
    }

    /**
     * Loads the size labels used by the duplex rule and the auto-size label used by the scanner
     * rules. Without a context it only reports a failure, and the fields keep their initial
     * values.
     */
    private void initMediaSize() {
        if (this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("initPrefs() mCapsList or mContext =null"));
        } else {
            this.PRINT_SETTING_SIZE_LETTER = this.mContext.getString(2131624664);
            this.PRINT_SETTING_SIZE_A4 = this.mContext.getString(2131624719);
            this.PRINT_SETTING_SIZE_A5 = this.mContext.getString(2131624720);
            this.PRINT_SETTING_SIZE_A6 = this.mContext.getString(2131624721);
            this.PRINT_SETTING_SIZE_B5 = this.mContext.getString(2131624724);
            this.PRINT_SETTING_SIZE_LEGAL = this.mContext.getString(2131624731);
            this.SCAN_SETTING_SIZE_AUTO = this.mContext.getString(2131624722);
        }
    }

    private void initPrefs() {
        if (this.mCapsList == null || this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("initPrefs() mCapsList or mContext =null"));
            return;
        }

        // Rebuilt from scratch so that preferences created below map back only to capabilities
        // that are visible now.
        this.mVisibleCapsList = new ArrayList();
        for (Capabilities capabilities : this.mCapsList) {
            if (capabilities.isVisible()) {
                this.mVisibleCapsList.add(capabilities);
            }
        }

        // Fresh screens are created on every build. They replace the screens the fragments already
        // hold once they are attached further down.
        PreferenceScreen attrScreen = Preconditions.checkNotNull(this.mAttrFragment).getPreferenceManager().createPreferenceScreen(this.mContext);
        this.mAttrScreen = attrScreen;
        PreferenceScreen trayScreen = Preconditions.checkNotNull(this.mTrayFragment).getPreferenceManager().createPreferenceScreen(this.mContext);
        this.mTrayScreen = trayScreen;
        PreferenceScreen pdfModeScreen = Preconditions.checkNotNull(this.mPdfModeFragment).getPreferenceManager().createPreferenceScreen(this.mContext);
        this.mPdfModeScreen = pdfModeScreen;
        // Preference keys are capability titles, so stored values from an earlier build would sit
        // under the same keys. Clearing the backing SharedPreferences stops those stale values
        // from being restored over the values taken from the capabilities.
        SharedPreferences pref_sub = attrScreen.getSharedPreferences();
        SharedPreferences pref_sub2 = trayScreen.getSharedPreferences();
        SharedPreferences pref_sub3 = pdfModeScreen.getSharedPreferences();
        this.clearSharedPreference(pref_sub);
        this.clearSharedPreference(pref_sub2);
        this.clearSharedPreference(pref_sub3);
        // Both section titles start hidden. Each is shown again only if at least one capability is
        // routed to its screen.
        this.mTitleTraySetting.setVisibility(View.GONE);
        this.mPdfModeSetting.setVisibility(View.GONE);

        // Routing by id. For example, a capability with id 38 goes to the tray screen, one with id
        // 41 goes to the pdf-mode screen, and one with id 24 goes to the attribute screen.
        for (Capabilities capabilities : this.mCapsList) {
            if (!capabilities.isVisible()) {
                continue;
            }

            if (this.isTraycapsVisible(capabilities)) {
                this.addPreferenceScreen(trayScreen, capabilities);
                this.mTitleTraySetting.setVisibility(View.VISIBLE);
                this.mIsTraySettingVisible = true;
            } else if (41 == capabilities.getId()) {
                this.addPreferenceScreen(pdfModeScreen, capabilities);
                this.mPdfModeSetting.setVisibility(View.VISIBLE);
                this.mIsPdfModeVisible = true;
            } else {
                this.addPreferenceScreen(attrScreen, capabilities);
            }
        }

        // Hides a section that received no preferences, and shows a section that a previous build
        // had hidden once it has content again.
        FragmentTransaction ft = Preconditions.checkNotNull(this.fm).beginTransaction();
        if (!this.mIsTraySettingVisible) {
            ft.hide(Preconditions.checkNotNull(this.mTrayFragment));
        } else  if(Preconditions.checkNotNull(this.mTrayFragment).isHidden()){
            ft.show(Preconditions.checkNotNull(this.mTrayFragment));
        }

        if (!this.mIsPdfModeVisible) {
            ft.hide(Preconditions.checkNotNull(this.mPdfModeFragment));
        } else if(Preconditions.checkNotNull(this.mPdfModeFragment).isHidden())  {
            ft.show(Preconditions.checkNotNull(this.mPdfModeFragment));
        }

        // Any exception from commit is ignored. That includes the IllegalStateException thrown
        // once the activity state has been saved, in which case the section visibility stays as it
        // was.
        try {
            ft.commit();
        } catch(Exception e) {

        }

        this.mIsTraySettingVisible = false;
        this.mIsPdfModeVisible = false;
        // The screens are attached only after all preferences have been added. The dependency
        // rules that follow find their preferences through mAttrScreen and mTrayScreen.
        Preconditions.checkNotNull(this.mAttrFragment).setPreferenceScreen(attrScreen);
        Preconditions.checkNotNull(this.mTrayFragment).setPreferenceScreen(trayScreen);
        Preconditions.checkNotNull(this.mPdfModeFragment).setPreferenceScreen(pdfModeScreen);
        // The dependency rules run against the values just built from the capabilities, so the
        // initial screen already shows disabled or forced choices.
        this.initDuplexPref();
        this.initSwitchPref();
        this.initBorderlessPref();
        // Sizes each list view to the total height of its rows, so every section shows all its
        // rows.
        this.setListViewHeightBasedOnChildren(Preconditions.checkNotNull(this.mAttrFragment), attrScreen);
        this.setListViewHeightBasedOnChildren(Preconditions.checkNotNull(this.mTrayFragment), trayScreen);
        this.setListViewHeightBasedOnChildren(Preconditions.checkNotNull(this.mPdfModeFragment), pdfModeScreen);
        // Saves the freshly built values into the capabilities, then applies the model-specific
        // rules.
        this.adjustPrefForIPS(this.mDevice);
    }

    /**
     * Returns true if any capability's title equals string resource 2131624661, the same title
     * used to find the auto-size preference. An empty list returns false.
     */
    private boolean isScanSetting(List<Capabilities> mCapsList) {
        String scannerTilte = Preconditions.checkNotNull(this.mContext).getString(2131624661);
        Iterator iterator = mCapsList.iterator();

        Capabilities capabilities;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            capabilities = (Capabilities)iterator.next();
        } while(!capabilities.getTitleName().equals(scannerTilte));

        return true;
    }

    /**
     * Ids 37, 38 and 39 are the capabilities placed on the tray screen.
     */
    private boolean isTraycapsVisible(Capabilities capabilities) {
        return capabilities.getId() == 37 || capabilities.getId() == 38 || capabilities.getId() == 39;
    }

    /**
     * Chooses the preference type from the capability subtype. A SelectCaps with one option or
     * none fails the first test and falls through to the later type checks; if none of them
     * matches, no preference is added for it.
     */
    private void addPreferenceScreen(PreferenceScreen attrScreen, Capabilities capabilities) {
        if (capabilities instanceof SelectCaps && ((SelectCaps)capabilities).getOptions().size() > 1) {
            this.addListPreference(attrScreen, capabilities);
        } else if (capabilities instanceof NumberCaps) {
            this.addEditTextPreference(attrScreen, capabilities);
        } else if (capabilities instanceof SlideItemCaps) {
            this.addSeekBarDialogListPreference(attrScreen, capabilities);
        } else if (capabilities instanceof TypedValueCaps) {
            this.addSwitchPreference(attrScreen, capabilities);
        }

    }

    /**
     * commit writes synchronously, so the cleared store is empty before any new preference is
     * attached to it.
     */
    private void clearSharedPreference(SharedPreferences pref_sub) {
        if (pref_sub != null) {
            SharedPreferences.Editor editor = pref_sub.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Key and title are both the capability title, which lets getVisibleCapslist match the switch
     * by its title and setSwitchPreEnable find it by key. The initial checked state comes from
     * isMUseStdTrayWhenFull.
     */
    private void addSwitchPreference(final PreferenceScreen attrScreen, Capabilities capabilities) {
        if (this.mContext != null && this.fm != null) {
            TypedValueCaps switchCaps = (TypedValueCaps)capabilities;
            SettingSwitchPreference switchPreference = new SettingSwitchPreference(this.mContext);
            switchPreference.setLayoutResource(2131361934);
            switchPreference.setKey(switchCaps.getTitleName());
            switchPreference.setTitle(switchCaps.getTitleName());
            switchPreference.setChecked(switchCaps.isMUseStdTrayWhenFull());
            switchPreference.setSettingFragment(this);
            attrScreen.addPreference(switchPreference);
        } else {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("addSwitchPreference() some members =null "));
        }
    }

    /**
     * Copies the switch's checked state back into the capability. The capability passed in must be
     * a TypedValueCaps, or the cast throws ClassCastException.
     */
    private void saveSwitchPreference(Preference preference, Capabilities capabilitiess) {
        SwitchPreference switchPreference = (SwitchPreference)preference;
        TypedValueCaps switchCapability = (TypedValueCaps)capabilitiess;
        switchCapability.setMUseStdTrayWhenFull(switchPreference.isChecked());
    }

    /**
     * Reloads the device for the same uuid and rebuilds from the new list. The old list object is
     * emptied in place before it is replaced, so any other holder of that list sees it empty.
     */
    public void setDeviceChange(List<Capabilities> capsList) {
        if (this.mCapsList != null && this.mVisibleCapsList != null) {
            this.mDevice = ((TheApp)this.getActivity().getApplicationContext()).getFuncList().get(this.uuid).getDevice();
            this.mCapsList.clear();
            this.mVisibleCapsList.clear();
            this.mCapsList = capsList;
            this.initPrefs();
        } else {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("setDeviceChange() mCapsList or mVisibleCapsList =null "));
        }
    }

    /**
     * The anonymous subclass brackets each dialog. Opening applies preNfcListenMode and sets the
     * showing flag; closing applies postNfcListenMode and clears it. Both then push the flag to
     * every preference through changePreferenceState.
     */
    public void addListPreference(final PreferenceScreen attrScreen, Capabilities capabilities) {
        if (this.mContext != null && this.fm != null) {
            final FragmentManager fragmentManager = this.fm;
            final SelectCaps selectCaps = (SelectCaps)capabilities;
            CustomListPreference listPreference = new CustomListPreference(this.mContext) {

                @Override
                protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                    super.onPrepareDialogBuilder(builder);
                    SettingPreferenceFragment.this.mDialogIsShowing = true;
                    BBeamControlFragment.setNfcListenMode(fragmentManager, preNfcListenMode);
                    SettingPreferenceFragment.this.changePreferenceState();
                }

                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    super.onDialogClosed(positiveResult);
                    BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
                    SettingPreferenceFragment.this.mDialogIsShowing = false;
                    SettingPreferenceFragment.this.changePreferenceState();
                }
            };
            listPreference.setLayoutResource(2131361933);
            listPreference.setTitle(selectCaps.getTitleName());
            listPreference.setKey(selectCaps.getTitleName());
            // Entries and entry values are both the option names, so the stored value is the
            // display text. The option whose name equals the current option's name becomes the
            // selected index and the summary. For example, with options [A4, Letter] and Letter
            // current, the value index is 1 and the summary is "Letter". The loop does not break,
            // so if two names are equal the last one wins.
            List<Option> list = selectCaps.getOptions();
            Option ddopt = selectCaps.getCurrentOption();
            CharSequence[] arrStr = new CharSequence[list.size()];

            int i;
            for(i = 0; i < list.size(); ++i) {
                arrStr[i] = list.get(i).getName();
                if (arrStr[i].equals(ddopt.getName())) {
                    listPreference.setValue(ddopt.getName());
                    listPreference.setValueIndex(i);
                    listPreference.setSummary(ddopt.getName());
                }
            }

            listPreference.setEntries(arrStr);
            listPreference.setEntryValues(arrStr);
            listPreference.setDialogTitle(selectCaps.getDialogTitle());
            listPreference.setOnPreferenceChangeListener(this.mChangeListener);
            // On click the value and index are realigned with the summary text, because the rule
            // methods change summary, value and index together and the summary is what the user
            // sees.
            listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    String selectedItemName = preference.getSummary().toString();
                    if (preference instanceof CustomListPreference) {
                        CustomListPreference ddpref = (CustomListPreference)preference;
                        CharSequence[] arrStr = ddpref.getEntries();

                        for(int i = 0; i < arrStr.length; ++i) {
                            if (arrStr[i].toString().equals(selectedItemName)) {
                                ddpref.setValue(selectedItemName);
                                ddpref.setSummary(selectedItemName);
                                ddpref.setValueIndex(i);
                            }
                        }
                    }

                    return true;
                }
            });
            // With NoDevice the choices are shown but cannot be opened.
            if (this.mDevice instanceof NoDevice) {
                listPreference.setEnabled(false);
            } else {
                listPreference.setEnabled(true);
            }

            attrScreen.addPreference(listPreference);
        } else {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("addListPreference() some members =null "));
        }
    }

    /**
     * Reads the current value of the preference titled by resource 2131624747 and applies the
     * duplex rule for the device type. NfcDevice is always treated as NFC with both ink and laser
     * false, GcpDevice as NFC with its connector's ink and laser flags, USBDevice as non-NFC with
     * those flags, and EsDevice gets no rule. Any other case is cast to WifiDevice. A null mDevice
     * passes the NoDevice test and the instanceof checks, reaches the cast as null, and is
     * reported through failThrowable.
     */
    private void initDuplexPref() {
        CustomListPreference pref = (CustomListPreference)this.mAttrScreen.findPreference(Preconditions.checkNotNull(this.mContext).getString(2131624747));
        if (pref != null && !(this.mDevice instanceof NoDevice)) {
            String key = pref.getValue();
            if (this.mDevice instanceof NfcDevice) {
                this.setDuplexBySize(key, true, false, false);
            } else if (this.mDevice instanceof GcpDevice) {
                this.setDuplexBySize(key, true, GcpDescHelper.isInk(this.mDevice.getConnector()), GcpDescHelper.isLaser(this.mDevice.getConnector()));
            } else if (!(this.mDevice instanceof EsDevice)) {
                if (this.mDevice instanceof USBDevice) {
                    this.setDuplexBySize(key, false, GcpDescHelper.isInk(this.mDevice.getConnector()), GcpDescHelper.isLaser(this.mDevice.getConnector()));
                } else {
                    WifiDevice devbase = (WifiDevice)this.mDevice;
                    if (devbase == null) {
                        TheApp.failThrowable("" + TAG, new IllegalArgumentException("onPreferenceListChange() mDevice =null "));
                        return;
                    }

                    this.setDuplexBySize(key, false, GcpDescHelper.isInk(devbase.getConnector()), GcpDescHelper.isLaser(devbase.getConnector()));
                }
            }
        }
    }

    /**
     * Applies the switch rule only when the first capability with id 38 is visible and has more
     * than two options. The input is the value of the tray preference titled by resource
     * 2131624744.
     */
    private void initSwitchPref() {
        CustomListPreference pref = (CustomListPreference)this.mTrayScreen.findPreference(this.getString(2131624744));
        if (pref == null) {
            return;
        }

        String key = pref.getValue();
        SelectCaps switchCaps = null;

        for (Capabilities capabilities : Preconditions.checkNotNull(this.mCapsList)) {
            if (capabilities.getId() == 38) {
                switchCaps = (SelectCaps)capabilities;
                break;
            }
        }

        if (switchCaps != null && switchCaps.isVisible() && switchCaps.getOptions().size() > 2) {
            this.setSwitchPreEnable(key);
        }

    }

    /**
     * If the key equals one of four label strings, the switch titled by resource 2131624748 is
     * turned off and locked. Any other key re-enables it. The switch keeps whatever checked state
     * it had, so re-enabling does not restore a value cleared here.
     */
    private void setSwitchPreEnable(String key) {
        String offStr = this.getString(2131624704);
        String oneSideBookStr = this.getString(2131624703);
        String twoSideBookStr = this.getString(2131624706);
        String twoSideRrealeaf = this.getString(2131624705);
        SwitchPreference switchPref = (SwitchPreference)this.mTrayScreen.findPreference(this.getString(2131624748));
        if (switchPref == null) {
            return;
        }

        if (offStr.equals(key) || oneSideBookStr.equals(key) || twoSideBookStr.equals(key) || twoSideRrealeaf.equals(key)) {
            switchPref.setChecked(false);
            switchPref.setEnabled(false);
        } else {
            if (!switchPref.isEnabled()) {
                switchPref.setEnabled(true);
            }
        }
    }

    /**
     * Runs the borderless rule only when the first capability with id 27 is visible. It reads the
     * same preference whose value drives the duplex rule.
     */
    private void initBorderlessPref() {
        CustomListPreference pref = (CustomListPreference)this.mAttrScreen.findPreference(this.getString(2131624747));
        if (pref == null) {
            return;
        }

        String key = pref.getValue();
        SelectCaps borderSetting = null;

        for (Capabilities capabilities : Preconditions.checkNotNull(this.mCapsList)) {
            if (capabilities.getId() == 27) {
                borderSetting = (SelectCaps)capabilities;
                break;
            }
        }

        if (borderSetting != null && borderSetting.isVisible()) {
            this.setBorderlessPreEnable(key);
        }

    }

    /**
     * When the key is one of the labels that STRING_MEDIA_SIZE_MAP ties to Legal, JISB4, JISB5 or
     * A5, the preference titled by resource 2131624679 is locked to the label from resource
     * 2131624680. The index is fixed at 1, so that label is expected to be the second entry. Any
     * other key re-enables the preference.
     */
    private void setBorderlessPreEnable(String key) {
        String defaultBorder = this.getString(2131624680);
        String legal = this.getString(2131624731);
        String b4 = this.getString(2131624723);
        String b5 = this.getString(2131624724);
        String a5 = this.getString(2131624720);
        CustomListPreference paperSizePref = (CustomListPreference)this.mAttrScreen.findPreference(this.getString(2131624679));
        if (paperSizePref == null) {
            return;
        }

        if (!legal.equals(key) && !b4.equals(key) && !b5.equals(key) && !a5.equals(key)) {
            if (!paperSizePref.isEnabled()) {
                paperSizePref.setEnabled(true);
            }
        } else {
            paperSizePref.setEnabled(false);
            paperSizePref.setSummary(defaultBorder);
            paperSizePref.setValue(defaultBorder);
            paperSizePref.setValueIndex(1);
        }

    }

    /**
     * When the colour preference shows the label from resource 2131624712, the auto entry is
     * removed from the size list. If auto was the displayed size, the size falls back to the A4
     * label. It dereferences both preferences without checks, so callers invoke it only after
     * isScanSetting has confirmed the scan size capability exists.
     */
    private void initAdsAutoSizePrefByScanType() {
        CustomListPreference autoSizePref = (CustomListPreference)this.mAttrScreen.findPreference(Preconditions.checkNotNull(this.mContext).getString(2131624661));
        String colorTypeString = ((CustomListPreference)this.mAttrScreen.findPreference(Preconditions.checkNotNull(this.mContext).getString(2131624746))).getSummary().toString();
        String sizeKey = autoSizePref.getSummary().toString();
        if (colorTypeString.equals(this.mContext.getString(2131624712))) {
            this.removeAutoSizeWhenAdsAndBW(autoSizePref);
            if (sizeKey.equals(this.mContext.getString(2131624722))) {
                this.setA4AsCapsCurrent(autoSizePref);
            }
        }

    }

    /**
     * Looks up the printer's resolution map for the media type now displayed. If that type has
     * more than one quality, the quality preference is enabled; otherwise it is fixed to one
     * option and greyed out. For example, a map with two entries enables the preference, and a map
     * with one entry or none locks it. Either preference being missing ends the method without
     * changes.
     */
    private void initBH17QualityPrefByMediaType(IConnector connector) {
        Context context = Preconditions.checkNotNull(this.mContext);
        CustomListPreference mediaListPref = (CustomListPreference)this.mAttrScreen.findPreference(context.getString(2131624743));
        if (mediaListPref == null) {
            return;
        }

        CustomListPreference qualityListPref = (CustomListPreference)this.mAttrScreen.findPreference(context.getString(2131624745));
        if (qualityListPref == null) {
            return;
        }

        String mediaTypeKey = mediaListPref.getSummary().toString();
        Map<PrintQuality, Resolution> quality = connector.getDevice().printer.capabilities.outputResolutions.get(STRING_MEDIA_TYPE_MAP.get(mediaTypeKey));
        if (quality != null && quality.size() > 1) {
            qualityListPref.setEnabled(true);
        } else {
            this.setFineAsCapsCurrentAndGrayout(qualityListPref);
        }

    }

    /**
     * Runs only for print or fax-receive functions. Once for each key derived from the activity's
     * mime type, it switches the first visible id 24 capability, and its preference, to the option
     * labelled by resource 2131624708. ModelUtility records the key, so later calls with the same
     * mime key do nothing.
     */
    private void setNormalWhenBh17SelectedFirstTime() {
        if (this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("setNormalWhenBh17SelectedFirstTime"));
            return;
        }

        FuncBase func = ((TheApp)this.getActivity().getApplicationContext()).getFuncList().get(this.uuid);
        if (func instanceof PrintFuncInterface || func instanceof FaxRxFunc) {
            // The hosting context is cast to SettingActivity, so this path requires the fragment
            // to live in that activity.
            SettingActivity settingActivity = (SettingActivity)this.mContext;
            String mimeType = settingActivity.getMimeType();
            String mimeKey = this.getKeyForChangeQuality(mimeType);
            if (!ModelUtility.isBh17OnceChangedNormalByMime(this.mContext, mimeKey)) {
                ModelUtility.setBh17OnceChangedNormal(this.mContext, mimeKey, true);
                CustomListPreference qualityListPref = (CustomListPreference)this.mAttrScreen.findPreference(this.mContext.getString(2131624745));
                if (qualityListPref == null) {
                    return;
                }

                List<Capabilities> capabilityList = this.mVisibleCapsList;
                List<CharSequence> entryList = Arrays.asList(qualityListPref.getEntries());
                if (capabilityList == null) {
                    return;
                }

                for (Capabilities capabilities : capabilityList) {
                    if (capabilities.getId() != 24) {
                        continue;
                    }

                    SelectCaps qualityCapabilities = (SelectCaps)capabilities;
                    for (Option option : qualityCapabilities.getOptions()) {
                        if (option.getName().equals(this.getString(2131624708))) {
                            qualityCapabilities.setCurrentOption(option);
                            qualityListPref.setSummary(option.getName());
                            qualityListPref.setValue(option.getName());
                            // The index is looked up in the preference's current entries and is -1
                            // if the label is not among them.
                            qualityListPref.setValueIndex(entryList.indexOf(option.getName()));
                            return;
                        }
                    }
                    return;
                }
            }
        }

    }

    /**
     * Reduces a mime type to the FilterMode name used as the once-only key. Any type containing
     * "image/" gives IMAGEPRINT. text/plain, text/html and application/pdf give TEXTPRINT,
     * WEBPRINT and PDFPRINT.
     */
    private String getKeyForChangeQuality(String mimeType) {
        if (mimeType.contains("image/")) {
            return FilterMode.IMAGEPRINT.name();
        } else if ("text/plain".equals(mimeType)) {
            return FilterMode.TEXTPRINT.name();
        } else if ("text/html".equals(mimeType)) {
            return FilterMode.WEBPRINT.name();
        } else if ("application/pdf".equals(mimeType)) {
            return FilterMode.PDFPRINT.name();
        } else {
            // The two spreadsheet types give XLSOFFICEPRINT and the three vendor types give their
            // own modes. Any other type, for example application/msword, falls through to
            // OFFICEPRINT.
            return !"application/vnd.ms-excel".equals(mimeType) && !"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType) ? ("application/vnd.brother-mapprint".equals(mimeType) ? FilterMode.MAPPRINT.name() : ("application/vnd.brother-ipsplugin".equals(mimeType) ? FilterMode.PLUGIN_PRINT.name() : ("application/vnd.brother-ipsplugin-cdlabel".equals(mimeType) ? FilterMode.PLUGIN_CDLABEL_PRINT.name() : FilterMode.OFFICEPRINT.name()))) : FilterMode.XLSOFFICEPRINT.name();
        }
    }

    /**
     * Runs before saving in syncCapsList. With the colour label from resource 2131624712 shown, it
     * puts the auto entry back at position 0. saveListPreference matches the chosen value by its
     * position in entryValues, so this keeps positions aligned with an option list that starts
     * with that entry. adjustPrefForIPS then removes the entry again through
     * initAdsAutoSizePrefByScanType.
     */
    private void setAdsAutoSizeToPrefByScanType() {
        CustomListPreference autoSizePref = (CustomListPreference)this.mAttrScreen.findPreference(Preconditions.checkNotNull(this.mContext).getString(2131624661));
        CustomListPreference colorPref = (CustomListPreference)this.mAttrScreen.findPreference(Preconditions.checkNotNull(this.mContext).getString(2131624746));
        String cloName = colorPref.getSummary().toString();
        if (cloName.equals(this.mContext.getString(2131624712))) {
            this.addAutoSizeWhenAdsAndColor(autoSizePref);
        }

    }

    /**
     * Dispatches on the preference title, not its key, and each block is checked on its own, so
     * one title can fire several rules. The title from resource 2131624747 fires both the duplex
     * and the borderless rules. It is called with the new value from mChangeListener, from
     * adjustPrefForIPS, and again from the skip-tray updates, which re-enter here for the media
     * type and size preferences they change.
     */
    public void onPreferenceListChange(Preference pref, String key) {
        if (this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("onPreferenceListChange() some members =null "));
        } else {
            DeviceBase gcpDev;
            if (pref.getTitle().equals(this.mContext.getString(2131624747))) {
                if (this.mDevice instanceof NfcDevice) {
                    this.setDuplexBySize(key, true, false, false);
                } else if (this.mDevice instanceof GcpDevice) {
                    gcpDev = this.mDevice;
                    this.setDuplexBySize(key, true, GcpDescHelper.isInk(gcpDev.getConnector()), GcpDescHelper.isLaser(gcpDev.getConnector()));
                } else if (!(this.mDevice instanceof EsDevice)) {
                    if (this.mDevice instanceof USBDevice) {
                        gcpDev = this.mDevice;
                        this.setDuplexBySize(key, false, GcpDescHelper.isInk(gcpDev.getConnector()), GcpDescHelper.isLaser(gcpDev.getConnector()));
                    } else {
                        WifiDevice netDev = (WifiDevice)this.mDevice;
                        if (netDev == null) {
                            TheApp.failThrowable("" + TAG, new IllegalArgumentException("onPreferenceListChange() mDevice =null "));
                            return;
                        }

                        this.setDuplexBySize(key, false, GcpDescHelper.isInk(netDev.getConnector()), GcpDescHelper.isLaser(netDev.getConnector()));
                    }
                }
            }

            // The colour-driven size rule applies only to ADS scanners that are not ADS2, ADS3,
            // CDS2 or MDS3 models.
            if (pref.getTitle().equals(this.mContext.getString(2131624746))) {
                gcpDev = this.mDevice;
                if (gcpDev != null) {
                    if (ModelUtility.isADSScanner(gcpDev.getConnector())
                            && !ModelUtility.isADS2Scanner(gcpDev.getConnector())
                            && !ModelUtility.isADS3Scanner(gcpDev.getConnector())
                            && !ModelUtility.isCDS2Scanner(gcpDev.getConnector())
                            && !ModelUtility.isMDS3Scanner(gcpDev.getConnector())) {
                        this.setMediaSizeByColorType(key, true);
                    }
                }
            }

            if (pref.getTitle().equals(this.getString(2131624744))) {
                this.setSwitchPreEnable(key);
            }

            if (pref.getTitle().equals(this.getString(2131624747))) {
                this.setBorderlessPreEnable(key);
            }

            // On BH17OrNewerAll models, choosing a media type decides whether the quality
            // preference stays selectable.
            if (pref.getTitle().equals(this.getString(2131624743))) {
                gcpDev = this.mDevice;
                if (gcpDev != null && ModelUtility.isBH17OrNewerAll(gcpDev.getConnector())) {
                    this.setQualityByMediaType(key, gcpDev.getConnector());
                }
            }

            // A tray choice re-filters media type and size. Those updates call back here under
            // their own titles and fire the quality, duplex and borderless rules, but never the
            // tray rule again, so the cascade ends.
            if (pref.getTitle().equals(this.getString(2131624741))) {
                this.setMediaTypeAndSizeByInpuTrayWhenSkipTray3BinModel(this.mDevice, key);
            }
        }

    }

    /**
     * Acts only for a WifiDevice of a skip-tray model and a non-empty tray label known to the tray
     * map. A NullPointerException anywhere in the SDK capability chain ends the update silently.
     */
    private void setMediaTypeAndSizeByInpuTrayWhenSkipTray3BinModel(DeviceBase connector, String inputTrayValue) {
        if (connector instanceof WifiDevice && ModelUtility.isSkipTray3BinModel(connector.getConnector()) && !TextUtils.isEmpty(inputTrayValue) && STRING_PAPER_FEEDING_TRAY_MAP.containsKey(inputTrayValue)) {
            Context context = this.mContext;
            if (context == null) {
                return;
            }

            try {
                SkipTrayConstraint constraint = connector.getConnector().getDevice().printer.capabilities.skipTrayConstraint;
                if (constraint == null) {
                    return;
                }

                PaperFeedingTray defaultPaperTray = STRING_PAPER_FEEDING_TRAY_MAP.get(inputTrayValue);
                // The media type is updated first. The size block then reads the type summary
                // again, so the size list is filtered for the type that update may have just
                // selected.
                CustomListPreference mediaTypeListPref = (CustomListPreference)this.mAttrScreen.findPreference(context.getString(2131624743));
                String typeKey;
                if (mediaTypeListPref != null) {
                    typeKey = mediaTypeListPref.getSummary().toString();
                    PrintMediaType defaultMedia = PrintMediaType.Plain;
                    defaultMedia = !TextUtils.isEmpty(typeKey) && STRING_MEDIA_TYPE_MAP.containsKey(typeKey) ? STRING_MEDIA_TYPE_MAP.get(typeKey) : defaultMedia;
                    this.updateMediaTypePrefWhenSkipTray3BinModel(context, mediaTypeListPref, constraint, defaultPaperTray, defaultMedia);
                }

                CustomListPreference mediaSizeListPref = (CustomListPreference)this.mAttrScreen.findPreference(context.getString(2131624747));
                if (mediaSizeListPref != null) {
                    // The default size is Letter in the US or Canada and A4 elsewhere. It is
                    // replaced by the displayed size whenever that label is in the size map.
                    MediaSize defaultSize = SettingUtility.isUSAorCANADA(context) ? MediaSize.Letter : MediaSize.A4;
                    String sizeKey = mediaSizeListPref.getSummary().toString();
                    defaultSize = !TextUtils.isEmpty(sizeKey) && STRING_MEDIA_SIZE_MAP.containsKey(sizeKey) ? STRING_MEDIA_SIZE_MAP.get(sizeKey) : defaultSize;
                    PrintMediaType defaultMedia = PrintMediaType.Plain;
                    if (mediaTypeListPref != null) {
                        typeKey = mediaTypeListPref.getSummary().toString();
                        if (!TextUtils.isEmpty(typeKey) && STRING_MEDIA_TYPE_MAP.containsKey(typeKey)) {
                            defaultMedia = STRING_MEDIA_TYPE_MAP.get(typeKey);
                        }
                    }

                    this.updateMediaSizePrefWhenSkipTray3BinModel(context, mediaSizeListPref, constraint, defaultPaperTray, defaultMedia, defaultSize);
                }
            } catch (NullPointerException e) {
                return;
            }

        }
    }

    /**
     * Uses the first SelectCaps titled by resource 2131624743 and the media types the constraint
     * allows for the chosen tray. It leaves everything untouched if the tray is not listed or the
     * lists are empty. The preference is locked when exactly one type is allowed.
     */
    private void updateMediaTypePrefWhenSkipTray3BinModel(Context context, CustomListPreference mediaType, SkipTrayConstraint constraint, PaperFeedingTray paperTray, PrintMediaType mediaTypeValue) {
        List<Capabilities> capabilities = this.mCapsList;
        if (!this.isValidList(capabilities)) {
            return;
        }

        String mediaTypeTitle = context.getString(2131624743);
        SelectCaps mediaTypeCapabilities = null;
        List<Option> mediaTypeOptions = null;
        for (Capabilities capability : capabilities) {
            if (capability instanceof SelectCaps && mediaTypeTitle.equals(capability.getTitleName())) {
                mediaTypeCapabilities = (SelectCaps)capability;
                mediaTypeOptions = mediaTypeCapabilities.getOptions();
                if (!this.isValidList(mediaTypeOptions)) {
                    return;
                }
                break;
            }
        }

        if (!this.isValidList(mediaTypeOptions)) {
            return;
        }

        List<PaperFeedingTray> feedingTrays = constraint.getFeedingTrays();
        if (!this.isValidList(feedingTrays) || !feedingTrays.contains(paperTray)) {
            return;
        }

        SkipTrayConstraint.FeedingTrayMediaTypeSizeConstraint feedingTrayMediaTypeSizeConstraint = constraint.getFeedingTrayMediaTypeSizeConstraint(paperTray);
        if (feedingTrayMediaTypeSizeConstraint == null) {
            return;
        }

        List<PrintMediaType> mediaTypes = feedingTrayMediaTypeSizeConstraint.getMediaTypes();
        if (!this.isValidList(mediaTypes)) {
            return;
        }

        if (mediaTypes.size() == 1) {
            mediaType.setEnabled(false);
        } else if (mediaTypes.size() > 1) {
            mediaType.setEnabled(true);
        }

        // Picks a default type. For example, with allowed types [InkjetPaper, Plain] and a
        // preferred type of Photographic, the preferred type is absent and Plain is present, so
        // Plain is chosen. The displayed type then overrides this default whenever it is still
        // allowed.
        PrintMediaType preferredMediaType = this.isInkModelPhotoPrint(context) ? PrintMediaType.Photographic : PrintMediaType.Plain;
        PrintMediaType defaultPrintMediaType = !mediaTypes.contains(preferredMediaType) && mediaTypes.contains(PrintMediaType.Plain) ? PrintMediaType.Plain : mediaTypes.get(0);
        if (mediaTypes.contains(mediaTypeValue)) {
            defaultPrintMediaType = mediaTypeValue;
        }

        // Keeps, in option order, only the labels whose mapped type the tray allows. These become
        // both the entries and the entry values.
        List<CharSequence> englishMediaTypes = new ArrayList();
        for (Option mediaTypeOption : mediaTypeOptions) {
            String name = mediaTypeOption.getName();
            if (STRING_MEDIA_TYPE_MAP.containsKey(name) && mediaTypes.contains(STRING_MEDIA_TYPE_MAP.get(name))) {
                englishMediaTypes.add(name);
            }
        }

        if (!this.isValidList(englishMediaTypes)) {
            return;
        }

        // Selects the first kept label whose type equals the default. If none matches, the first
        // kept label at index 0 is used.
        String selectedMediaType = englishMediaTypes.get(0).toString();
        int index = 0;
        for (CharSequence item : englishMediaTypes) {
            if (mediaTypes.contains(STRING_MEDIA_TYPE_MAP.get(item.toString()))) {
                PrintMediaType mediaTypeType1 = STRING_MEDIA_TYPE_MAP.get(item.toString());
                if (mediaTypeType1 == defaultPrintMediaType) {
                    selectedMediaType = item.toString();
                    index = englishMediaTypes.indexOf(item);
                    break;
                }
            }
        }

        // The capability's current option is set by name so that it agrees with the value written
        // to the preference.
        for (Option item : mediaTypeOptions) {
            if (!TextUtils.isEmpty(item.getName()) && item.getName().equals(selectedMediaType)) {
                mediaTypeCapabilities.setCurrentOption(item);
                break;
            }
        }

        mediaType.setEntries(englishMediaTypes.toArray(new CharSequence[englishMediaTypes.size()]));
        mediaType.setEntryValues(englishMediaTypes.toArray(new CharSequence[englishMediaTypes.size()]));
        mediaType.setValue(selectedMediaType);
        mediaType.setSummary(selectedMediaType);
        mediaType.setValueIndex(index);
        // Fires the change handler so that rules keyed on the media type title, such as quality on
        // BH17OrNewerAll models, follow the new selection.
        this.onPreferenceListChange(mediaType, selectedMediaType);
    }

    /**
     * Works like the media type update, for the SelectCaps titled by resource 2131624747. It also
     * requires the given media type to be allowed for the tray and takes the allowed sizes from
     * that type's own constraint. The preference is locked when exactly one size remains.
     */
    private void updateMediaSizePrefWhenSkipTray3BinModel(Context context, CustomListPreference mediaSize, SkipTrayConstraint constraint, PaperFeedingTray paperTray, PrintMediaType mediaTypeValue, MediaSize defaultMediaSize) {
        List<Capabilities> capabilities = this.mCapsList;
        if (!this.isValidList(capabilities)) {
            return;
        }

        String mediaSizeTitle = context.getString(2131624747);
        SelectCaps mediaSizeCapabilities = null;
        List<Option> mediaSizeOptions = null;
        for (Capabilities capability : capabilities) {
            if (capability instanceof SelectCaps && mediaSizeTitle.equals(capability.getTitleName())) {
                mediaSizeCapabilities = (SelectCaps)capability;
                mediaSizeOptions = mediaSizeCapabilities.getOptions();
                if (!this.isValidList(mediaSizeOptions)) {
                    return;
                }
                break;
            }
        }

        if (!this.isValidList(mediaSizeOptions)) {
            return;
        }

        List<PaperFeedingTray> feedingTrays = constraint.getFeedingTrays();
        if (!this.isValidList(feedingTrays) || !feedingTrays.contains(paperTray)) {
            return;
        }

        SkipTrayConstraint.FeedingTrayMediaTypeSizeConstraint trayMediaTypeSizeConstraint = constraint.getFeedingTrayMediaTypeSizeConstraint(paperTray);
        if (trayMediaTypeSizeConstraint == null) {
            return;
        }

        List<PrintMediaType> supportedMediaType = trayMediaTypeSizeConstraint.getMediaTypes();
        if (!this.isValidList(supportedMediaType) || !supportedMediaType.contains(mediaTypeValue)) {
            return;
        }

        SkipTrayConstraint.MediaTypeSizeConstraint mediaTypeSizeConstraint = trayMediaTypeSizeConstraint.getMediaTypeSizeConstraint(mediaTypeValue);
        if (mediaTypeSizeConstraint == null) {
            return;
        }

        List<MediaSize> mediaSizes = mediaTypeSizeConstraint.getMediaSizes();
        if (!this.isValidList(mediaSizes)) {
            return;
        }

        if (mediaSizes.size() == 1) {
            mediaSize.setEnabled(false);
        } else if (mediaSizes.size() > 1) {
            mediaSize.setEnabled(true);
        }

        // The preferred size is A4, or Letter in the US or Canada. It becomes Index4x6 or PhotoL
        // respectively when isInkModelPhotoPrint is true.
        MediaSize preferredSize = MediaSize.A4;
        if (SettingUtility.isUSAorCANADA(context)) {
            preferredSize = MediaSize.Letter;
        }

        if (this.isInkModelPhotoPrint(context)) {
            preferredSize = SettingUtility.isUSAorCANADA(context) ? MediaSize.Index4x6 : MediaSize.PhotoL;
        }

        // For example, outside the US or Canada, with a non-photo model and allowed sizes [Letter,
        // A4, A5], the preferred A4 is present, so the first size, Letter, is taken. If the
        // displayed size maps to A5, the next step overrides it to A5.
        MediaSize defaultSize;
        if (SettingUtility.isUSAorCANADA(context)) {
            defaultSize = !mediaSizes.contains(preferredSize) && mediaSizes.contains(MediaSize.Letter) ? MediaSize.Letter : mediaSizes.get(0);
        } else {
            defaultSize = !mediaSizes.contains(preferredSize) && mediaSizes.contains(MediaSize.A4) ? MediaSize.A4 : mediaSizes.get(0);
        }

        if (mediaSizes.contains(defaultMediaSize)) {
            defaultSize = defaultMediaSize;
        }

        List<CharSequence> englishMediaSizes = new ArrayList();
        for (Option sizeOption : mediaSizeOptions) {
            String name = sizeOption.getName();
            if (STRING_MEDIA_SIZE_MAP.containsKey(name) && mediaSizes.contains(STRING_MEDIA_SIZE_MAP.get(name))) {
                englishMediaSizes.add(name);
            }
        }
        if (!this.isValidList(englishMediaSizes)) {
            return;
        }
        String selectedMediaSize = englishMediaSizes.get(0).toString();
        int index = 0;
        for (CharSequence item : englishMediaSizes) {
            if (mediaSizes.contains(STRING_MEDIA_SIZE_MAP.get(item.toString()))) {
                MediaSize mediaTypeType1 = STRING_MEDIA_SIZE_MAP.get(item.toString());
                if (mediaTypeType1 == defaultSize) {
                    selectedMediaSize = item.toString();
                    index = englishMediaSizes.indexOf(item);
                    break;
                }
            }
        }

        for (Option item : mediaSizeOptions) {
            if (!TextUtils.isEmpty(item.getName()) && item.getName().equals(selectedMediaSize)) {
                mediaSizeCapabilities.setCurrentOption(item);
                break;
            }
        }
        mediaSize.setEntryValues(englishMediaSizes.toArray(new CharSequence[englishMediaSizes.size()]));
        mediaSize.setEntries(englishMediaSizes.toArray(new CharSequence[englishMediaSizes.size()]));
        mediaSize.setValue(selectedMediaSize);
        mediaSize.setSummary(selectedMediaSize);
        mediaSize.setValueIndex(index);
        // Re-enters the change handler with the size title, which re-runs the duplex and
        // borderless rules for the chosen size.
        this.onPreferenceListChange(mediaSize, selectedMediaSize);
    }

    /**
     * A null or empty list counts as invalid.
     */
    private <T> boolean isValidList(List<T> list) {
        return list != null && list.size() > 0;
    }

    /**
     * True when any capability titled by resource 2131624747 offers a label that the size map ties
     * to Index4x6, PhotoL or Photo2L. A null or empty capability list returns false.
     */
    private boolean isInkModelPhotoPrint(Context context) {
        List<Capabilities> capabilities = this.mCapsList;
        if (capabilities != null && capabilities.size() != 0) {
            String mediaSizeTitle = context.getString(2131624747);

            for (Capabilities capability : capabilities) {
                if (!(capability instanceof SelectCaps) || !mediaSizeTitle.equals(capability.getTitleName())) {
                    continue;
                }

                SelectCaps mediaSizeCapabilities = (SelectCaps)capability;
                for (Option sizeOption : mediaSizeCapabilities.getOptions()) {
                    String name = sizeOption.getName();
                    if (!TextUtils.isEmpty(name) && STRING_MEDIA_SIZE_MAP.containsKey(name)
                            && (MediaSize.Index4x6 == STRING_MEDIA_SIZE_MAP.get(name)
                            || MediaSize.PhotoL == STRING_MEDIA_SIZE_MAP.get(name)
                            || MediaSize.Photo2L == STRING_MEDIA_SIZE_MAP.get(name))) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Searches only the first visible capability with id 10. If it has the option labelled by
     * resource 2131624719, that option becomes current and the preference shows it; otherwise
     * nothing changes.
     */
    private void setA4AsCapsCurrent(CustomListPreference autoSizePref) {
        List<Capabilities> capabilities = this.mVisibleCapsList;
        List<CharSequence> sizeEntries = Arrays.asList(autoSizePref.getEntries());
        if (capabilities == null) {
            return;
        }

        for (Capabilities capability : capabilities) {
            if (capability.getId() != 10) {
                continue;
            }

            SelectCaps sizeOptionCapabilities = (SelectCaps)capability;
            for (Option option : sizeOptionCapabilities.getOptions()) {
                if (option.getName().equals(this.getString(2131624719))) {
                    sizeOptionCapabilities.setCurrentOption(option);
                    autoSizePref.setSummary(option.getName());
                    autoSizePref.setValue(option.getName());
                    autoSizePref.setValueIndex(sizeEntries.indexOf(option.getName()));
                    return;
                }
            }
            return;
        }

    }

    /**
     * Sets the first visible id 24 capability to the option labelled by resource 2131624707, if
     * present, and always disables the preference afterwards. The one exception is a null visible
     * list, which returns before the preference is disabled.
     */
    private void setFineAsCapsCurrentAndGrayout(CustomListPreference qualityPref) {
        List<Capabilities> capabilities = this.mVisibleCapsList;
        List<CharSequence> qualityEntries = Arrays.asList(qualityPref.getEntries());
        if (capabilities == null) {
            return;
        }

        for (Capabilities capability : capabilities) {
            if (capability.getId() != 24) {
                continue;
            }

            SelectCaps qualityCapabilities = (SelectCaps)capability;
            for (Option option : qualityCapabilities.getOptions()) {
                if (option.getName().equals(this.getString(2131624707))) {
                    qualityCapabilities.setCurrentOption(option);
                    qualityPref.setSummary(option.getName());
                    qualityPref.setValue(option.getName());
                    qualityPref.setValueIndex(qualityEntries.indexOf(option.getName()));
                    break;
                }
            }
            break;
        }

        qualityPref.setEnabled(false);
    }

    /**
     * A false isVal makes the call a no-op. The colour label from resource 2131624712 removes the
     * auto size and moves a displayed auto size to A4; any other colour puts auto back at the
     * front.
     */
    private void setMediaSizeByColorType(String key, boolean isVal) {
        if (!isVal) {
            return;
        }

        if (this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("setMediaSizeByColorType() some members =null "));
        } else {
            CustomListPreference sizePref = (CustomListPreference)this.mAttrScreen.findPreference(this.mContext.getString(2131624661));
            if (sizePref != null) {
                if (this.mContext.getString(2131624712).equals(key)) {
                    this.removeAutoSizeWhenAdsAndBW(sizePref);
                    if (sizePref.getSummary().equals(this.getString(2131624722))) {
                        this.setA4AsCapsCurrent(sizePref);
                    }
                } else {
                    this.addAutoSizeWhenAdsAndColor(sizePref);
                }
            }

        }
    }

    /**
     * The same quality rule as initBH17QualityPrefByMediaType, except that the media type comes
     * from the new value rather than the displayed summary.
     */
    private void setQualityByMediaType(String key, IConnector connector) {
        if (this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("setMediaSizeByColorType() some members =null "));
        } else {
            CustomListPreference qualityListPref = (CustomListPreference)this.mAttrScreen.findPreference(this.mContext.getString(2131624745));
            if (qualityListPref != null) {
                Map<PrintQuality, Resolution> quality = connector.getDevice().printer.capabilities.outputResolutions.get(STRING_MEDIA_TYPE_MAP.get(key));
                if (quality != null && quality.size() > 1) {
                    qualityListPref.setEnabled(true);
                } else {
                    this.setFineAsCapsCurrentAndGrayout(qualityListPref);
                }
            }

        }
    }

    /**
     * Removes the first auto label from the entries and keeps the entry values identical to the
     * entries. The capability's options are not touched.
     */
    private void removeAutoSizeWhenAdsAndBW(CustomListPreference autoSizePref) {
        CharSequence[] autoSizes = autoSizePref.getEntries();
        List<CharSequence> autoSizeList = new ArrayList(Arrays.asList(autoSizes));
        if (autoSizeList.contains(this.SCAN_SETTING_SIZE_AUTO)) {
            autoSizeList.remove(this.SCAN_SETTING_SIZE_AUTO);
        }

        CharSequence[] resultAutoSizes = new CharSequence[autoSizeList.size()];
        autoSizeList.toArray(resultAutoSizes);
        autoSizePref.setEntries(resultAutoSizes);
        autoSizePref.setEntryValues(resultAutoSizes);
    }

    /**
     * Inserts auto at position 0 only when it is absent, so repeated colour changes never
     * duplicate it.
     */
    private void addAutoSizeWhenAdsAndColor(CustomListPreference autoSizePref) {
        CharSequence[] autoSizes = autoSizePref.getEntries();
        List<CharSequence> autoSizeList = new ArrayList(Arrays.asList(autoSizes));
        if (!autoSizeList.contains(this.SCAN_SETTING_SIZE_AUTO)) {
            autoSizeList.add(0, this.SCAN_SETTING_SIZE_AUTO);
            CharSequence[] resultAutoSizes = new CharSequence[autoSizeList.size()];
            autoSizeList.toArray(resultAutoSizes);
            autoSizePref.setEntries(resultAutoSizes);
            autoSizePref.setEntryValues(resultAutoSizes);
        }

    }

    /**
     * Enables duplex only for sizes the device can print two-sided. Letter and A4 always qualify,
     * B5 and A5 need isNfc or isBH7, and Legal needs isNfc or isYLM, because && binds tighter than
     * || in the test. For example, a USB device with ink true and laser false allows A5 but not
     * Legal. Any size that fails is locked to the no-duplex option.
     */
    private void setDuplexBySize(String sizeKey, boolean isNfc, boolean isBH7, boolean isYLM) {
        if (this.mContext == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("setDuplexBySize() some members =null "));
        } else {
            SelectCaps duplexCaps = null;

            for (Capabilities caps : Preconditions.checkNotNull(this.mCapsList)) {
                if (caps.getId() == 11) {
                    duplexCaps = (SelectCaps)caps;
                    break;
                }
            }

            if (duplexCaps == null) {
                return;
            }

            // The no-duplex label is found in the first capability with id 11. Its position there
            // serves as the preference index, since addListPreference built the entries in option
            // order. The index defaults to 0 when the label is missing.
            String duplexName = SettingUtility.getDuplexString(this.mContext, CDD.Duplex.Option.newBuilder().setType(CDD.Duplex.Type.NO_DUPLEX).build());
            int index = 0;
            int i = 0;

            List<Option> duLst;
            for(duLst = duplexCaps.getOptions(); i < duLst.size(); ++i) {
                if (duLst.get(i).getName().equals(duplexName)) {
                    index = i;
                    break;
                }
            }

            // The duplex preference is looked up under the title from resource 2131624740 first,
            // then under the one from resource 2131624119. The rule is skipped only if neither
            // exists.
            CustomListPreference duplexPref = (CustomListPreference)this.mAttrScreen.findPreference(this.mContext.getString(2131624740));

            CustomListPreference duplexPrefBorder = (CustomListPreference)this.mAttrScreen.findPreference(this.mContext.getString(2131624119));
            if (duplexPref != null || duplexPrefBorder != null) {
                if (duplexPref == null) {
                    duplexPref = duplexPrefBorder;
                }

                if (this.PRINT_SETTING_SIZE_LETTER.equals(sizeKey) || this.PRINT_SETTING_SIZE_A4.equals(sizeKey) || this.PRINT_SETTING_SIZE_B5.equals(sizeKey) && (isNfc || isBH7) || this.PRINT_SETTING_SIZE_LEGAL.equals(sizeKey) && (isNfc || isYLM) || this.PRINT_SETTING_SIZE_A5.equals(sizeKey) && (isNfc || isBH7)) {
                    if (!duplexPref.isEnabled()) {
                        duplexPref.setEnabled(true);
                    }

                    return;
                }

                duplexPref.setEnabled(false);
                duplexPref.setSummary(duplexName);
                duplexPref.setValue(duplexName);
                duplexPref.setValueIndex(index);
            }

        }
    }

    /**
     * Returns true if any size option of the scanner section produces a label equal to sizeName.
     */
    boolean containScanSize(CDD.ScannerDescriptionSection section, String sizeName) {
        for (CDD.MediaSize.Option option : section.getSize().getOptionList()) {
            if (SettingUtility.getSizeString(Preconditions.checkNotNull(this.mContext), option).equals(sizeName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the list's chosen value into the capability's current option. For models that are not
     * skip-tray models, the position of the value in entryValues selects the option at the same
     * position. For example, entryValues [A4, Letter] with the value Letter selects options[1]. A
     * value that matches no entry leaves the current option unchanged.
     */
    void saveListPreference(Preference pref, Capabilities capabilities) {
        CustomListPreference listPref = (CustomListPreference)pref;
        SelectCaps selectCaps = (SelectCaps)capabilities;
        List<Option> options = selectCaps.getOptions();
        String value = listPref.getValue();
        CharSequence[] entryValues = listPref.getEntryValues();
        if (this.mDevice != null && ModelUtility.isSkipTray3BinModel(this.mDevice.getConnector())) {
            // entries may be filtered for these models, so match the option by name
            for (Option option : options) {
                if (option != null && !TextUtils.isEmpty(value) && value.equals(option.getName())) {
                    selectCaps.setCurrentOption(option);
                    return;
                }
            }
            return;
        }

        for (int i = 0; i < entryValues.length; ++i) {
            if (entryValues[i].equals(value) && i < options.size()) {
                selectCaps.setCurrentOption(options.get(i));
            }
        }
    }

    /**
     * The edit text accepts only digits, at most three, so typed values range from 0 to 999 before
     * the min and max limits are applied.
     */
    void addEditTextPreference(PreferenceScreen attrScreen, Capabilities capabilities) {
        if (this.mContext != null && this.fm != null) {
            NumberCaps numberCaps = (NumberCaps)capabilities;
            final FragmentManager fragmentManager = this.fm;
            CustomEditTextPreference editTextPreference = new CustomEditTextPreference(this.mContext) {

                @Override
                protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                    super.onPrepareDialogBuilder(builder);
                    BBeamControlFragment.setNfcListenMode(fragmentManager, preNfcListenMode);
                    SettingPreferenceFragment.this.mDialogIsShowing = true;
                    SettingPreferenceFragment.this.changePreferenceState();
                }

                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    super.onDialogClosed(positiveResult);
                    BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
                    SettingPreferenceFragment.this.mDialogIsShowing = false;
                    SettingPreferenceFragment.this.changePreferenceState();
                }
            };
            editTextPreference.setTitle(numberCaps.getTitleName());
            editTextPreference.setKey(numberCaps.getTitleName());
            editTextPreference.setLayoutResource(2131361933);
            editTextPreference.setDialogTitle(numberCaps.getDialogTitle());
            editTextPreference.setDefaultValue(Integer.toString(numberCaps.getCurrentValue()));
            editTextPreference.setSummary(Integer.toString(numberCaps.getCurrentValue()));
            editTextPreference.setDialogTitle(numberCaps.getDialogTitle());
            editTextPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextPreference.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            final int min = numberCaps.getMinValue();
            final int max = numberCaps.getMaxValue();
            // The summary, not the stored text, carries the value: saveEditTextPreference parses
            // it later. For example, with min 1 and max 99, typing "150" leaves the summary at
            // "99". Empty or non-numeric input is rejected and the summary keeps its previous
            // number.
            editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue != null) {
                        try {
                            int value = Integer.parseInt((String)newValue);
                            // out-of-range input is clamped to the nearest limit
                            if (value >= min && value <= max) {
                                preference.setSummary(Integer.toString(value));
                                return true;
                            }

                            if (value < min) {
                                preference.setSummary(Integer.toString(min));
                                return true;
                            }

                            if (value > max) {
                                preference.setSummary(Integer.toString(max));
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }

                    return false;
                }
            });
            // Preloads the field with the summary, which is the clamped value, and selects it so
            // typing replaces it.
            editTextPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    String currentText = preference.getSummary().toString();
                    if (preference instanceof CustomEditTextPreference) {
                        EditText editText = ((CustomEditTextPreference)preference).getEditText();
                        editText.setText(currentText);
                        editText.selectAll();
                    }

                    return true;
                }
            });
            if (this.mDevice instanceof NoDevice) {
                editTextPreference.setEnabled(false);
            } else {
                editTextPreference.setEnabled(true);
            }

            attrScreen.addPreference(editTextPreference);
        } else {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("addEditTextPreference() some members =null "));
        }
    }

    /**
     * Parses the summary, which addEditTextPreference and the change listener only ever set to an
     * integer string.
     */
    void saveEditTextPreference(Preference pref, Capabilities capabilities) {
        CustomEditTextPreference editTextPref = (CustomEditTextPreference)pref;
        NumberCaps editTextCaps = (NumberCaps)capabilities;
        String value = editTextPref.getSummary().toString();
        editTextCaps.setCurrentValue(Integer.parseInt(value));
    }

    /**
     * Builds the same kind of dialog-bracketed preference for a SlideItemCaps. The slider range
     * comes from the capability's minimum and maximum.
     */
    void addSeekBarDialogListPreference(PreferenceScreen attrScreen, Capabilities capabilities) {
        if (this.mContext != null && this.fm != null) {
            SlideItemCaps slideCaps = (SlideItemCaps)capabilities;
            final FragmentManager fragmentManager = this.fm;
            SeekBarDialogListPreference seekBarPreference = new SeekBarDialogListPreference(this.mContext) {

                @Override
                protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                    super.onPrepareDialogBuilder(builder);
                    BBeamControlFragment.setNfcListenMode(fragmentManager, preNfcListenMode);
                    SettingPreferenceFragment.this.mDialogIsShowing = true;
                    SettingPreferenceFragment.this.changePreferenceState();
                }

                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    super.onDialogClosed(positiveResult);
                    BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
                    SettingPreferenceFragment.this.mDialogIsShowing = false;
                    SettingPreferenceFragment.this.changePreferenceState();
                }
            };
            seekBarPreference.setLayoutResource(2131361933);
            seekBarPreference.setTitle(slideCaps.getTitleName());
            seekBarPreference.setKey(slideCaps.getTitleName());
            seekBarPreference.setDialogTitle(slideCaps.getDialogTitle());
            seekBarPreference.setDefaultValue(Integer.toString(slideCaps.getCurrentValue()));
            seekBarPreference.setValue(Integer.toString(slideCaps.getCurrentValue()));
            seekBarPreference.setSummary(Integer.toString(slideCaps.getCurrentValue()));
            seekBarPreference.updateSeekBar(slideCaps.getMinValue(), slideCaps.getMaxValue());
            seekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue != null) {
                        int progress = Integer.parseInt((String)newValue);
                        preference.setSummary((CharSequence)newValue);
                        if (preference instanceof SeekBarDialogListPreference) {
                            SeekBarDialogListPreference seekBarPref = (SeekBarDialogListPreference)preference;
                            seekBarPref.setIntialProgress(progress);
                            seekBarPref.setProgressPercentOnTextView(progress);
                        }
                    }

                    return false;
                }
            });
            // The framework holds a single change listener, so this one is the one in effect. It
            // updates the summary, progress and value itself and returns false, so the framework
            // does not apply the value a second time. saveSeekBarDialogListPreference reads the
            // summary it sets.
            seekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference != null) {
                        String value = (String)newValue;
                        int progress = Integer.parseInt(value);
                        preference.setSummary((CharSequence)newValue);
                        if (preference instanceof SeekBarDialogListPreference) {
                            SeekBarDialogListPreference seekBarPref = (SeekBarDialogListPreference)preference;
                            seekBarPref.setIntialProgress(progress);
                            seekBarPref.setValue(value);
                            seekBarPref.setProgressPercentOnTextView(progress);
                        }
                    }

                    return false;
                }
            });
            if (this.mDevice instanceof NoDevice) {
                seekBarPreference.setEnabled(false);
            } else {
                seekBarPreference.setEnabled(true);
            }

            attrScreen.addPreference(seekBarPreference);
        } else {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("addSeekBarDialogListPreference() some members =null "));
        }
    }

    /**
     * Parses the summary, which the change listener keeps in step with the slider.
     */
    void saveSeekBarDialogListPreference(Preference pref, Capabilities capabilities) {
        SeekBarDialogListPreference seekBarDialogPref = (SeekBarDialogListPreference)pref;
        SlideItemCaps seekBarDlgCaps = (SlideItemCaps)capabilities;
        String value = seekBarDialogPref.getSummary().toString();
        seekBarDlgCaps.setCurrentValue(Integer.parseInt(value));
    }

    /**
     * For the ADS scanner case, puts the auto size back before saving so that list positions line
     * up with the options. It then saves the attribute and tray screens and lets adjustPrefForIPS
     * save again and re-apply the model rules, which remove the auto entry once more.
     */
    void syncCapsList() {
        DeviceBase dev = this.mDevice;
        if (dev != null && ModelUtility.isADSScanner(dev.getConnector()) && this.mCapsList != null && this.isScanSetting(this.mCapsList) && !ModelUtility.isADS2Scanner(dev.getConnector()) && !ModelUtility.isADS3Scanner(dev.getConnector()) && !ModelUtility.isCDS2Scanner(dev.getConnector()) && !ModelUtility.isMDS3Scanner(dev.getConnector())) {
            this.setAdsAutoSizeToPrefByScanType();
        }

        PreferenceScreen attrScreen = Preconditions.checkNotNull(this.mAttrFragment).getPreferenceScreen();
        PreferenceScreen trayScreen = Preconditions.checkNotNull(this.mTrayFragment).getPreferenceScreen();
        this.savePreference(attrScreen);
        this.savePreference(trayScreen);
        this.adjustPrefForIPS(dev);
    }

    /**
     * All three screens are saved first, so the capability objects match the UI before the model
     * rules read or change them. For skip-tray models, the current input tray value is replayed
     * through onPreferenceListChange so that the media type and size lists are filtered again.
     */
    private void adjustPrefForIPS(DeviceBase device) {
        PreferenceScreen attrScreen = Preconditions.checkNotNull(this.mAttrFragment).getPreferenceScreen();
        PreferenceScreen trayScreen = Preconditions.checkNotNull(this.mTrayFragment).getPreferenceScreen();
        PreferenceScreen pdfModeScreen = Preconditions.checkNotNull(this.mPdfModeFragment).getPreferenceScreen();
        this.savePreference(attrScreen);
        this.savePreference(trayScreen);
        this.savePreference(pdfModeScreen);
        if (device != null) {
            IConnector connector = device.getConnector();
            if (ModelUtility.isADSScanner(connector) && this.mCapsList != null && this.isScanSetting(this.mCapsList) && !ModelUtility.isADS2Scanner(connector) && !ModelUtility.isADS3Scanner(connector) && !ModelUtility.isCDS2Scanner(connector) && !ModelUtility.isMDS3Scanner(connector)) {
                this.initAdsAutoSizePrefByScanType();
            }

            if (ModelUtility.isBH17OrNewerAll(connector)) {
                this.setNormalWhenBh17SelectedFirstTime();
                this.initBH17QualityPrefByMediaType(connector);
            }

            if (ModelUtility.isSkipTray3BinModel(connector) && this.mContext != null) {
                CustomListPreference inputTrayListPref = (CustomListPreference)trayScreen.findPreference(this.mContext.getString(2131624741));
                if (inputTrayListPref != null) {
                    this.onPreferenceListChange(inputTrayListPref, inputTrayListPref.getValue());
                }
            }

        }
    }

    /**
     * Saves each preference on the screen through the handler for its type. The seek-bar test sits
     * inside the list branch, so a seek-bar preference that is also a CustomListPreference is
     * saved as a slider value rather than a list option.
     */
    private void savePreference(PreferenceScreen prefScr) {
        int countPref = prefScr.getPreferenceCount();

        for(int index = 0; index < countPref; ++index) {
            Preference pref = prefScr.getPreference(index);
            Capabilities capabilities = this.getVisibleCapslist(pref);
            if (pref instanceof CustomListPreference) {
                if (pref instanceof SeekBarDialogListPreference) {
                    this.saveSeekBarDialogListPreference(pref, capabilities);
                } else {
                    this.saveListPreference(pref, capabilities);
                }
            } else if (pref instanceof CustomEditTextPreference) {
                this.saveEditTextPreference(pref, capabilities);
            } else if (pref instanceof SwitchPreference) {
                this.saveSwitchPreference(pref, capabilities);
            }
        }

    }

    /**
     * Matches a preference back to its capability by dialog title for list, seek-bar and edit-text
     * preferences, and by title for switches. The first match in the visible list wins, and null
     * is returned when nothing matches.
     */
    public Capabilities getVisibleCapslist(Preference pref) {
        if (this.mVisibleCapsList == null) {
            TheApp.failThrowable("" + TAG, new IllegalArgumentException("getVisibleCapslist() some members =null "));
            return null;
        } else {
            String prefTitle = "";
            if (pref instanceof CustomListPreference) {
                prefTitle = (String)((CustomListPreference)pref).getDialogTitle();
            } else if (pref instanceof CustomEditTextPreference) {
                prefTitle = (String)((CustomEditTextPreference)pref).getDialogTitle();
            } else if (pref instanceof SwitchPreference) {
                prefTitle = (String)pref.getTitle();
            }

            for (Capabilities capabilities : this.mVisibleCapsList) {
                if (capabilities instanceof NumberCaps) {
                    if (prefTitle.equals(((NumberCaps)capabilities).getDialogTitle())) {
                        return capabilities;
                    }
                } else if (capabilities instanceof SelectCaps) {
                    if (prefTitle.equals(((SelectCaps)capabilities).getDialogTitle())) {
                        return capabilities;
                    }
                } else if (capabilities instanceof SlideItemCaps) {
                    if (prefTitle.equals(((SlideItemCaps)capabilities).getDialogTitle())) {
                        return capabilities;
                    }
                } else if (capabilities instanceof TypedValueCaps && prefTitle.equals(capabilities.getTitleName())) {
                    return capabilities;
                }
            }

            return null;
        }
    }

    /**
     * Copies the values currently on screen into the capabilities before returning the list, so
     * callers always get what the user last chose. It requires the child fragments and their
     * screens to exist.
     */
    public List<Capabilities> getCapsList() {
        this.syncCapsList();
        return this.mCapsList;
    }

    /**
     * Sums the measured heights of all rows and adds one divider between each pair of rows. For
     * example, three rows of 96 px with a 2 px divider give 288 + 4 = 292 px. measure(0, 0) passes
     * unspecified specs, so each row reports its natural size. A screen without an adapter keeps
     * its current height.
     */
    private void setListViewHeightBasedOnChildren(PreferenceFragment prefFragment, PreferenceScreen prefScreen) {
        ListAdapter listAdapter = prefScreen.getRootAdapter();
        ListView listView = prefFragment.getListView();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int j = 0;

        for(int max = listAdapter.getCount(); j < max; ++j) {
            View listItem = listAdapter.getView(j, (View)null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Resizes only the tray list, using the tray screen built by the last initPrefs.
     */
    public void setListViewHeight() {
        this.setListViewHeightBasedOnChildren(Preconditions.checkNotNull(this.mTrayFragment), Preconditions.checkNotNull(this.mTrayScreen));
    }

    public void setFromPlugin(boolean isFromPlugin) {
        this.mIsFromPlugin = isFromPlugin;
    }

    /**
     * Pushes mDialogIsShowing to the preference behind each capability. Each is looked up by title
     * key in the attribute, tray and pdf-mode managers in that order, and only the first hit is
     * updated. Switch preferences for TypedValueCaps get no flag.
     */
    private void changePreferenceState() {
        PreferenceManager attrPrefManager = Preconditions.checkNotNull(this.mAttrFragment).getPreferenceManager();
        PreferenceManager trayPrefManager = Preconditions.checkNotNull(this.mTrayFragment).getPreferenceManager();
        PreferenceManager pdfPrefManager = Preconditions.checkNotNull(this.mPdfModeFragment).getPreferenceManager();

        for (Capabilities capabilities : Preconditions.checkNotNull(this.mCapsList)) {
            if (capabilities instanceof SelectCaps) {
                CustomListPreference listPreference = (CustomListPreference)attrPrefManager.findPreference(capabilities.getTitleName());
                CustomListPreference traylistPreference = (CustomListPreference)trayPrefManager.findPreference(capabilities.getTitleName());
                CustomListPreference pdflistPreference = (CustomListPreference)pdfPrefManager.findPreference(capabilities.getTitleName());
                if (listPreference != null) {
                    listPreference.setShowFlag(this.mDialogIsShowing);
                } else if (traylistPreference != null) {
                    traylistPreference.setShowFlag(this.mDialogIsShowing);
                } else if (pdflistPreference != null) {
                    pdflistPreference.setShowFlag(this.mDialogIsShowing);
                }
            } else if (capabilities instanceof NumberCaps) {
                CustomEditTextPreference editTextPreference = (CustomEditTextPreference)attrPrefManager.findPreference(capabilities.getTitleName());
                CustomEditTextPreference trayEditTextPreference = (CustomEditTextPreference)trayPrefManager.findPreference(capabilities.getTitleName());
                CustomEditTextPreference pdfEditTextPreference = (CustomEditTextPreference)pdfPrefManager.findPreference(capabilities.getTitleName());
                if (editTextPreference != null) {
                    editTextPreference.setShowFlag(this.mDialogIsShowing);
                } else if (trayEditTextPreference != null) {
                    trayEditTextPreference.setShowFlag(this.mDialogIsShowing);
                } else if (pdfEditTextPreference != null) {
                    pdfEditTextPreference.setShowFlag(this.mDialogIsShowing);
                }
            } else if (capabilities instanceof SlideItemCaps) {
                SeekBarDialogListPreference seekBarPreference = (SeekBarDialogListPreference)attrPrefManager.findPreference(capabilities.getTitleName());
                SeekBarDialogListPreference traySeekBarPreference = (SeekBarDialogListPreference)trayPrefManager.findPreference(capabilities.getTitleName());
                SeekBarDialogListPreference pdfSeekBarPreference = (SeekBarDialogListPreference)pdfPrefManager.findPreference(capabilities.getTitleName());
                if (seekBarPreference != null) {
                    seekBarPreference.setShowFlag(this.mDialogIsShowing);
                } else if (traySeekBarPreference != null) {
                    traySeekBarPreference.setShowFlag(this.mDialogIsShowing);
                } else if (pdfSeekBarPreference != null) {
                    pdfSeekBarPreference.setShowFlag(this.mDialogIsShowing);
                }
            }
        }

    }
}
