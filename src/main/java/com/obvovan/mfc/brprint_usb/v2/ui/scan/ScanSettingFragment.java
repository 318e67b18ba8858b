/*
 * Scan settings screen that, on each resume, finds the list preferences in a child preference
 * fragment and keeps the duplex option in step with the chosen paper size. onResume walks the
 * child screen, disables every entry when mDevice is a NoDevice, and picks out the size and duplex
 * preferences by their titles. It then installs SizeChangeListener and runs checkPaperSize on the
 * current size. checkPaperSize asks isDuplexable, which for a WifiDevice reads the duplex scanner
 * section and lets containScanSize compare each supported size's display string with the
 * selection. The first check and later size changes share this path.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingPreferenceFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.preview.Preconditions;
import com.obvovan.mfc.gcp.descriptor.CDD;

public class ScanSettingFragment extends SettingPreferenceFragment {

    /**
     * Set by title matching in onResume and not cleared on later resumes; while null, the listener
     * and size check are skipped.
     */
    ListPreference sizePreference;
    /**
     * While null, checkPaperSize and isDuplexable leave duplex alone.
     */
    ListPreference duplexPreference;

    @Override
    public void onResume() {
        super.onResume();

        PreferenceFragment fragment = (PreferenceFragment) getChildFragmentManager().findFragmentById(2131231488);

        // If the child screen is null, count stays 0 and no preference is scanned.
        int count = 0;
        if (fragment.getPreferenceScreen() != null) {
            count = fragment.getPreferenceScreen().getPreferenceCount();
        }
        for (int i = 0; i < count; i++) {
            // Every entry on the child screen is treated as a ListPreference.
            ListPreference listPref = (ListPreference) fragment.getPreferenceScreen().getPreference(i);
            if (mDevice instanceof NoDevice) {
                listPref.setEnabled(false);
            }
            // Titles are compared with two string resources to pick out size and duplex; other
            // entries are only affected by the NoDevice disable above.
            if (listPref.getTitle().equals(getString(2131624661))) {
                sizePreference = listPref;
            } else if (listPref.getTitle().equals(getString(2131625197))) {
                duplexPreference = listPref;
            }
        }

        if (sizePreference != null) {

            Preconditions.checkNotNull(sizePreference).setOnPreferenceChangeListener(new SizeChangeListener());
            // The stored size value is checked now, so duplex is correct before the user changes
            // anything.
            checkPaperSize(Preconditions.checkNotNull(sizePreference).getValue());
        }
    }

    /**
     * Example: a device that is neither NfcDevice nor WifiDevice makes isDuplexable false, so
     * duplex is disabled and its summary and value are set to one string.
     */
    private void checkPaperSize(String sizeString) {
        if ((mDevice instanceof NfcDevice) || duplexPreference == null) {

        } else {
            if (!isDuplexable(sizeString)) {

                Preconditions.checkNotNull(duplexPreference).setEnabled(false);
                Preconditions.checkNotNull(duplexPreference).setSummary(getString(2131624688));
                Preconditions.checkNotNull(duplexPreference).setValue(getString(2131624688));
            } else if (mDevice instanceof NoDevice) {
                Preconditions.checkNotNull(duplexPreference).setEnabled(false);
            } else {
                Preconditions.checkNotNull(duplexPreference).setEnabled(true);
            }
        }
        return;
    }

    /**
     * Returns true only for a WifiDevice whose duplex section lists sizeString; other devices, a
     * null duplex preference or NotHasCapabilityException give false.
     */
    private boolean isDuplexable(String sizeString) {
        if (mDevice instanceof WifiDevice) {
            CDD.ScannerDescriptionSection myScannerDescriptionSection;
            try {
                myScannerDescriptionSection = mDevice.getScannerAdapter().getDuplexScannerDescriptionSection();
                if (duplexPreference == null)
                    return false;
                return containScanSize(myScannerDescriptionSection, sizeString);
            } catch (NotHasCapabilityException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Turns each size option into its display string with SettingUtility.getSizeString and stops
     * at the first equal to strSize; an empty option list gives false.
     */
    boolean containScanSize(CDD.ScannerDescriptionSection scannerSection, String strSize) {
        boolean result = false;
        for (CDD.MediaSize.Option cap : scannerSection.getSize().getOptionList()) {

            String jobSize = SettingUtility.getSizeString(
                    com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(getActivity())
                    , cap);

            if (jobSize.equals(strSize)) {
                result = true;
                break;
            }
        }
        return result;
    }




    /**
     * Runs on every size change so duplex is re-evaluated against the new value.
     */
    class SizeChangeListener implements Preference.OnPreferenceChangeListener {


        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning false for null makes the preference keep its old value; true lets it store
            // newValue.
            if (newValue != null) {
                Preconditions.checkNotNull(sizePreference).setSummary((CharSequence) newValue);
                checkPaperSize((String) newValue);
            } else {
                return false;
            }

            return true;
        }
    }

}
