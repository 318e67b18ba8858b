/*
 * Lets the user pick an NFC-connected device on the find-device screen. When the fragment starts,
 * it checks the device's NFC adapter. If NFC is on and the current device is an NfcDevice with a
 * connector, it shows a check mark. Otherwise it shows a dialog offering to open the system NFC
 * settings. Tapping the NFC row, after a location-permission check where needed, builds a
 * connector with fixed capabilities, hands it to the host activity through setResult, and finishes
 * that activity. The mIsOpenNFCSetting flag links the settings round-trip: onActivityResult redoes
 * the check, so the next onStart skips its own.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.scanner.Scanner;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.ColorTypes;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.Duplices;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PaperEjectionTrays;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PaperFeedingTrays;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintColorMatchings;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintContents;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintMargins;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintMediaTypes;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintOrientations;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintQualities;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintResolutions;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.PrintScales;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.ScanPaperSources;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.ScanResolutions;
import com.obvovan.sdk.common.presets.BrotherDevicePresets.ScanSpecialModes;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.Arrays;

@AndroidLayout(R.layout.fragment_finddevice_search_nfc)
public class NfcFragment extends FragmentBase implements AlertDialogFragment.OnClickListener, AlertDialogFragment.OnDismissListener {
    /**
     * Used only by the log call in onCreate.
     */
    private static final String TAG = "tag " + NfcFragment.class.getSimpleName();

    /** Request code for the system NFC settings screen. */
    private static final int REQUEST_NFC_SETTING = 100;

    @AndroidView(R.id.nfc_device_view)
    private LinearLayout mNfcView;
    @AndroidView(R.id.device_check_image)
    private ImageView mDeviceCheck;

    /**
     * Non-null while the NFC-off dialog is showing, which stops a second dialog being stacked on
     * top; onDismiss resets it to null.
     */
    private AlertDialogFragment mNfcNotOpenDialog = null;
    /**
     * Set only through newInstance and not saved in fragment arguments, so a fragment recreated by
     * the system sees null here and never shows the check mark.
     */
    private DeviceBase mCurrentDevice = null;
    private IConnector mConnector = null;
    private FragmentActivity mActivity = null;
    /**
     * True from the moment the settings screen is launched until the next onStart, which reads it
     * and then resets it.
     */
    private boolean mIsOpenNFCSetting = false;
    private FragmentManager mFragmentManager = null;

    /**
     * Stores the device directly on the instance; the fragment has no other way to receive it.
     */
    public static NfcFragment newInstance(DeviceBase currentDevice) {
        NfcFragment fragment = new NfcFragment();
        fragment.mCurrentDevice = currentDevice;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // If the application is not ready, the host activity is closed and no further setup
        // happens.
        if (! TheApp.getInstance().isReady()) {
            getActivity().finish();
            return;
        }
    }

    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {
        // Cached because checkNfcIsAlready later reads the activity through this field rather than
        // getActivity().
        mActivity = Preconditions.checkNotNull(getActivity());

        if (! TheApp.getInstance().isReady()) {
            mActivity.finish();
            return;
        }

        // The check mark stays hidden until an NFC device is confirmed in initNfcFragmentView,
        // onActivityResult or runSelectNFC.
        Preconditions.checkNotNull(mDeviceCheck).setVisibility(View.INVISIBLE);
        Preconditions.checkNotNull(mNfcView).setOnClickListener(onClickOkListener);

        // Needed by onStart, so this method must have run first.
        mFragmentManager = Preconditions.checkNotNull(mActivity.getSupportFragmentManager());
    }

    @Override
    public void onStart() {
        super.onStart();
        // When returning from NFC settings, onActivityResult has already re-checked, so discovery
        // (and a possible second dialog) is skipped once. The flag is then cleared so later starts
        // check again.
        if (! mIsOpenNFCSetting) {
            startDiscovery();
        }
        mIsOpenNFCSetting = false;
        // The listen mode is reapplied on every start, so it holds after returning from other
        // screens.
        BBeamControlFragment.setNfcListenMode(mFragmentManager,
                BBeamControlFragmentBase.NfcListenMode.UrlOnly);
    }

    /**
     * Both NotHaveNfc and HaveNfcButNotOpen lead to the settings dialog. With NFC on but no
     * NfcDevice or no connector, the view is left unchanged.
     */
    public void initNfcFragmentView() {
        if (checkNfcIsAlready()) {
            if (mCurrentDevice instanceof NfcDevice) {
                mConnector = mCurrentDevice.getConnector();
                if (mConnector != null) {
                    Preconditions.checkNotNull(mDeviceCheck).setImageResource(R.drawable.list_bt_ok);
                    Preconditions.checkNotNull(mDeviceCheck).setVisibility(View.VISIBLE);
                }
            }
        } else {
            showNfcDisableScanErrorDialog();
        }
    }

    /**
     * Returns true only for HaveNfcAndOpened.
     */
    private boolean checkNfcIsAlready() {
        FinddeviceMainActivity.NfcStatus _nfcStatus =
                checkNfcStatus(Preconditions.checkNotNull(mActivity));
        if (_nfcStatus.equals(FinddeviceMainActivity.NfcStatus.HaveNfcAndOpened)) {
            return true;
        } else {
            return false;
        }
    }

    public FinddeviceMainActivity.NfcStatus checkNfcStatus(Context context) {
        // Below API 14 the method reports NotHaveNfc without asking the system. A null default
        // adapter means the hardware has no NFC.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            NfcAdapter nfcAdapter =
                    ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
            if (nfcAdapter != null) {
                if (nfcAdapter.isEnabled()) {
                    return FinddeviceMainActivity.NfcStatus.HaveNfcAndOpened;
                } else {
                    return FinddeviceMainActivity.NfcStatus.HaveNfcButNotOpen;
                }
            } else {
                return FinddeviceMainActivity.NfcStatus.NotHaveNfc;
            }
        } else {
            return FinddeviceMainActivity.NfcStatus.NotHaveNfc;
        }
    }

    private void showNfcDisableScanErrorDialog() {
        // Clears any check mark left from an earlier success.
        Preconditions.checkNotNull(mDeviceCheck).setImageDrawable(null);
        // Shown only when no dialog is already open; the tag lets onClick and onDismiss recognise
        // it.
        if (mNfcNotOpenDialog == null) {
            mNfcNotOpenDialog =
                    DialogFactory.createNfcDisablePrintErrorDialog(Preconditions.checkNotNull(getActivity()));
            mNfcNotOpenDialog.show(
                    Preconditions.checkNotNull(getActivity().getSupportFragmentManager()),
                    CONFIRM_OPEN_NFC_DIALOG);
        }
    }

    /**
     * Builds a Device with fixed print and scan capabilities rather than querying hardware. Only
     * paper sizes depend on the locale's country. For Japan, all sizes are kept, including Hagaki
     * and the four B sizes. For China or EastAsia, the B sizes are kept but Hagaki is dropped. For
     * any other country, all five are removed.
     */
    public static NetworkDelayConnector createNfcConnector(final Activity activity) {
        final Device device = new Device();
        Printer printer = new Printer();
        Scanner scanner = new Scanner();

        // Arrays.asList is fixed-size, so it is copied into an ArrayList that allows the remove
        // and add calls below.
        printer.capabilities.paperSizes = new ArrayList<MediaSize>(Arrays.asList(MediaSize.values()));

        // The five region-specific sizes are removed first and then re-added per region. Any
        // re-added size therefore moves to the end of the list.
        printer.capabilities.paperSizes.remove(MediaSize.B4);
        printer.capabilities.paperSizes.remove(MediaSize.B5);
        printer.capabilities.paperSizes.remove(MediaSize.JISB4);
        printer.capabilities.paperSizes.remove(MediaSize.JISB5);
        printer.capabilities.paperSizes.remove(MediaSize.Hagaki);

        final CountrySpec _countrySpec =
                CountrySpec.fromISO_3166_1_Alpha2(activity.getResources().getConfiguration().locale.getCountry());

        if (_countrySpec == CountrySpec.Japan) {
            printer.capabilities.paperSizes.add(MediaSize.Hagaki);
        }

        if (_countrySpec == CountrySpec.Japan || _countrySpec == CountrySpec.China
                || _countrySpec == CountrySpec.EastAsia) {
            printer.capabilities.paperSizes.add(MediaSize.B4);
            printer.capabilities.paperSizes.add(MediaSize.JISB4);
            printer.capabilities.paperSizes.add(MediaSize.B5);
            printer.capabilities.paperSizes.add(MediaSize.JISB5);
        }

        printer.capabilities.mediaTypes = PrintMediaTypes.INK_MODELS;
        printer.capabilities.colorTypes = ColorTypes.COLOR_MODELS;
        printer.capabilities.duplices = Duplices.DUPLEX_MODELS;
        printer.capabilities.qualities = PrintQualities.DEFAULT_MODELS;
        printer.capabilities.resolutions = PrintResolutions.DEFAULT_MODELS;
        printer.capabilities.margins = PrintMargins.INK_MODELS;
        printer.capabilities.colorMatchings = PrintColorMatchings.DEFAULT_MODELS;
        printer.capabilities.orientations = PrintOrientations.DEFAULT_MODELS;
        printer.capabilities.scales = PrintScales.DEFAULT_MODELS;
        printer.capabilities.printableContents = PrintContents.DEFAULT_MODELS;
        // Caps copies per job at 100.
        printer.capabilities.maxCopyCount = 100;
        printer.capabilities.paperFeedingTrays = PaperFeedingTrays.ALL_SELECT_MODELS;
        printer.capabilities.paperEjectionTray = PaperEjectionTrays.ALL_SELECT_MODELS;
        scanner.capabilities.colorTypes = ColorTypes.COLOR_MODELS;
        scanner.capabilities.duplices = Duplices.DUPLEX_MODELS;
        scanner.capabilities.resolutions = ScanResolutions.DEFAULT_MODELS;
        scanner.capabilities.paperSources = ScanPaperSources.DEFAULT_MODELS;
        scanner.capabilities.specialScanModes = ScanSpecialModes.DEFAULT_MODELS;

        scanner.autoDocumentSizeScanSupport = true;
        device.printer = printer;
        device.scanner = scanner;
        // The connector must be Serializable, because runSelectNFC passes it through
        // Bundle.putSerializable.
        return new NetworkDelayConnector(device, _countrySpec);
    }

    /**
     * Called from the row click. With NFC on, it returns a new connector to the caller instead of
     * mCurrentDevice; with NFC off, it shows the settings dialog.
     */
    public void runSelectNFC() {
        if (checkNfcIsAlready()) {
            FragmentActivity nfcActivity = getActivity();
            // If the activity is already closing, no result is set and the saved info is left
            // untouched.
            if (nfcActivity.isFinishing()) {
                return;
            }
            // The stored MAC address, IP address and device name are overwritten with the literal
            // "NONE" and saved before the result is returned.
            TheApp.getInstance().getWidiInfo().setMacAddress("NONE");
            TheApp.getInstance().getWidiInfo().setIpAddress("NONE");
            TheApp.getInstance().getWidiInfo().setDeviceName("NONE");
            TheApp.getInstance().getWidiInfo().save(nfcActivity);

            Preconditions.checkNotNull(mDeviceCheck).setImageResource(R.drawable.list_bt_ok);

            Intent resultIntent = new Intent();
            Bundle resultBundle = new Bundle();
            NetworkDelayConnector nfcConnector = createNfcConnector(nfcActivity);
            // The result holds the connector under EXTRA_SELECT_DEVICE and the type string
            // "NFCDevice" under EXTRA_SELECT_DEVICE_TYPE.
            resultBundle.putSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE,
                    nfcConnector);
            resultBundle.putString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE,
                    "NFCDevice");
            resultIntent.putExtras(resultBundle);

            Preconditions.checkNotNull(mDeviceCheck).setVisibility(View.VISIBLE);
            // The result must be set before finish so it reaches the caller of this activity.
            Preconditions.checkNotNull(getActivity()).setResult(Activity.RESULT_OK, resultIntent);
            Preconditions.checkNotNull(getActivity()).finish();
        } else {
            showNfcDisableScanErrorDialog();
        }
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        final String tag = dialog.getTag();

        if (CONFIRM_OPEN_NFC_DIALOG.equals(tag)) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //if older than Ice Cream Sandwich
                        return;
                    } else { //open nfc setting activity
                        startNfcSettingsActivity();
                        // The flag makes the onStart that follows the settings screen skip
                        // discovery, because onActivityResult does the re-check.
                        mIsOpenNFCSetting = true;
                    }
                    break;
            }

            return;
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();

        if (CONFIRM_OPEN_NFC_DIALOG.equals(tag)) {
            mNfcNotOpenDialog = null;
            return;
        }
    }

    /**
     * Shared by show() and both dialog callbacks to identify the dialog.
     */
    private final String CONFIRM_OPEN_NFC_DIALOG = "confirm.open.nfc.dialog.tag";

    private void startNfcSettingsActivity() {
        final Intent _intent = new Intent();
        // This action string is the system NFC settings screen, the same value as
        // Settings.ACTION_NFC_SETTINGS.
        _intent.setAction("android.settings.NFC_SETTINGS");
        startActivityForResult(_intent, REQUEST_NFC_SETTING);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_NFC_SETTING:
                if (checkNfcIsAlready()) {
                    if (mCurrentDevice instanceof NfcDevice) {
                        mConnector = mCurrentDevice.getConnector();
                        if (mConnector != null) {
                            Preconditions.checkNotNull(mDeviceCheck).setImageResource(R.drawable.list_bt_ok);
                            Preconditions.checkNotNull(mDeviceCheck).setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delegates to initNfcFragmentView.
     */
    public void startDiscovery() {
        initNfcFragmentView();
    }

    private final View.OnClickListener onClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Proceeds at once when permission checks are not needed. Otherwise it proceeds only
            // if checkPermissionWithDialog reports the location permissions granted.
            if (!PermissionUtil.isNeedCheckPermission
                    || PermissionUtil.checkPermissionWithDialog(NfcFragment.this
                            .getActivity(),
                    PermissionUtil.getLocationPermissions(),
                    26,
                    2005)) {
                runSelectNFC();
            }
        }
    };
}
