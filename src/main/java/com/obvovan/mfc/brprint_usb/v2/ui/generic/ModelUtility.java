/*
 * Classifies the connected device from what an IConnector reports: printer capabilities, printer
 * and scanner model types, and the model name checked against fixed lists. Every check returns
 * false when the connector, device or needed field is missing, either through explicit null tests
 * or by catching the exception thrown while dereferencing. The scanner lists need the full name to
 * match ignoring case, while the HT lists only need the upper-cased name to contain an entry. The
 * class also stores two flags in SharedPreferences, one of them kept separately for each MIME
 * string.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.WidiInfo;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.device.scanner.ScannerModelType;
import com.obvovan.sdk.common.presets.SkipTrayConstraint;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ModelUtility {

    /**
     * isADS2Scanner and the three scanner checks like it need the whole model name to equal one
     * entry, ignoring case, so a name with extra text does not match.
     */
    private static final String[] ADS2_MODEL_LIST = {
            "Brother ADS-2400N",
            "Brother ADS-2800W",
            "Brother ADS-3000N",
            "Brother ADS-3600W",
    };

    private static final String[] ADS3_MODEL_LIST = {
            "Brother ADS-2700W",
    };

    private static final String[] CDS2_MODEL_LIST = {
            "Brother ADS-1250W",
            "Brother ADS-1700W",
            "Brother ADS-1200",
    };

    private static final String[] MDS3_MODEL_LIST = {
            "Brother DS-640",
            "Brother DS-740D",
            "Brother DS-940DW",
            "Brother MDS-940DW",
    };

    /**
     * isBH17HTModel matches these as substrings of the upper-cased model name, so a longer
     * reported name still counts.
     */
    public  static final String[] BHM17HT_MODEL_LIST = {
            "MFC-T4500DW",
            "HL-T4000DW"
    };

    /**
     * List.contains compares exactly, so case must match too: "dcp-t310" does not count.
     */
    public static final List<String> UNSUPPORT_LEGAL_USB_MODEL_LIST = Arrays.asList("DCP-T310");

    public static final List<MediaSize> BH17HT_LANDSCAPE_PAPERS = Arrays.asList(MediaSize.A4,
            MediaSize.Letter, MediaSize.Executive, MediaSize.JISB5);

    /**
     * This list includes both entries of BHM17HT_MODEL_LIST, so every model that isBH17HTModel
     * accepts is also accepted by isHTModel.
     */
    private static final String[] HT_MODELS = {
            "HL-T4000DW",
            "MFC-T4500DW",
            "DCP-T710W",
            "MFC-T810W",
            "MFC-T910DW",
            "DCP-T310",
            "DCP-T510W",

    };

    public static boolean isBH17OrNewerAll(IConnector connector) {
        if(connector == null) return false;
        if(connector.getDevice() == null) return false;
        if(connector.getDevice().printer == null) return false;

        PrintCapabilities capabilities  = connector.getDevice().printer.capabilities;
        if(capabilities == null) return false;
        if(capabilities.outputResolutions == null) return false;

        // Any non-empty resolution list counts. Capabilities with no resolutions list, or an empty
        // one, give false.
        return capabilities.outputResolutions.size() > 0;
    }

    public static boolean isSkipTray3BinModel(IConnector iConnector) {
        if(iConnector == null) return false;
        Device device =  iConnector.getDevice();
        if(device == null) return false;
        if(TextUtils.isEmpty(device.modelName)) return false;

        return SkipTrayConstraint.isSkipTray3BinModel(device.modelName);
    }

    public static boolean isUnsupportLegalUSBModel(IConnector iConnector) {
        if(iConnector == null) return false;
        Device device =  iConnector.getDevice();
        if(device == null) return false;
        if(TextUtils.isEmpty(device.modelName)) return false;

        return UNSUPPORT_LEGAL_USB_MODEL_LIST.contains(device.modelName);
    }

    public static boolean isBC4OrNewerLaserOneMode(IConnector connector) {
        if(connector == null) return false;
        if(connector.getDevice() == null) return false;
        if(connector.getDevice().printer == null) return false;

        PrintCapabilities capabilities = connector.getDevice().printer.capabilities;
        PrinterModelType modelType = connector.getDevice().printer.modelType;
        if(capabilities== null) return false;
        if(capabilities.outputResolutions == null) return false;

        // Requires exactly one resolution and the laser model type. A laser printer reporting two
        // resolutions gives false.
        return capabilities.outputResolutions.size() == 1
                && modelType == PrinterModelType.PRINT_LASER;
    }

    public static boolean isADSScanner(IConnector connector) {
        try {
            // Only a device with no printer part and a document-scanner model type passes. A null
            // connector, device, scanner or model type throws a NullPointerException, which is
            // caught and gives false.
            if (connector.getDevice().printer == null &&
                    connector.getDevice().scanner.modelType.equals(ScannerModelType.DocumentScanner)) {
                return true;
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public static boolean isHTModel(IConnector connector) {
        if(connector == null) return false;

        try{
            Device device  = connector.getDevice();
            if(device == null) return false;

            String modelName = device.modelName;
            if(TextUtils.isEmpty(modelName)) return false;

            for (String ht : HT_MODELS) {
                if(ht != null) {
                    // Locale.US upper-casing makes the match independent of the device language.
                    // For example, "mfc-t910dw" becomes "MFC-T910DW", which contains that entry.
                    if(modelName.toUpperCase(Locale.US).contains(ht)) return true;
                }
            }
         }
        catch (Exception e) {
        }
        return false;
    }

    public static boolean isADS2Scanner(IConnector connector) {
        try {
            String modelName = connector.getDevice().modelName;
            for (String ads2Model :  ADS2_MODEL_LIST) {
                // equalsIgnoreCase returns false for a null modelName without throwing, so only a
                // null connector or device reaches the catch.
                if (ads2Model.equalsIgnoreCase(modelName)) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public static boolean isADS3Scanner(IConnector connector) {
        try {
            String modelName = connector.getDevice().modelName;
            for (String ads3Model :  ADS3_MODEL_LIST) {
                if (ads3Model.equalsIgnoreCase(modelName)) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public static boolean isCDS2Scanner(IConnector connector) {
        try {
            String modelName = connector.getDevice().modelName;
            // Same exact, case-ignoring match as isADS2Scanner, checked against the three-entry
            // list.
            for (String cds2Model :  CDS2_MODEL_LIST) {
                if (cds2Model.equalsIgnoreCase(modelName)) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public static boolean isMDS3Scanner(IConnector connector) {
        try {
            String modelName = connector.getDevice().modelName;
            for (String mds3Model :  MDS3_MODEL_LIST) {
                if (mds3Model.equalsIgnoreCase(modelName)) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public static boolean isCurrentWidiDevice(Context context) {
        WidiInfo info = TheApp.getInstance().getWidiInfo();
        // load is called on the shared WidiInfo on every call before reading it. The device counts
        // only when neither the IP nor the MAC address equals the literal "NONE".
        info.load(context);
        return  (!"NONE".equals(info.getIpAddress()) && !"NONE".equals(info.getMacAddress()));
    }

    public static boolean isBh17OnceChangedNormalByMime(Context context, String mimeString) {
        SharedPreferences preferences = context.getSharedPreferences("shared_prefs_bh17_once_changed_quality_name", Context.MODE_PRIVATE);
        // The key ends with the MIME string, so each type has its own flag. For example,
        // "application/pdf" reads "..._key_application/pdf", and a null MIME string reads a key
        // ending in "null".
        return preferences != null && preferences.getBoolean("shared_prefs_bh17_once_changed_quality_key_" + mimeString, false);
    }

    public static void setBh17OnceChangedNormal(Context context, String mimeString, boolean isChanged) {
        SharedPreferences preferences = context.getSharedPreferences("shared_prefs_bh17_once_changed_quality_name", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        // The key prefix matches the reader above, so each write pairs with the read for the same
        // MIME string. apply stores the value asynchronously.
        editor.putBoolean("shared_prefs_bh17_once_changed_quality_key_" + mimeString, isChanged);
        editor.apply();
    }

    public static boolean isBH17HTModel(IConnector connector) {
        if(connector == null) return false;

        try{
            Device device  = connector.getDevice();
            if(device == null) return false;

            String modelName = device.modelName;
            if(TextUtils.isEmpty(modelName)) return false;

            for (String ht : BHM17HT_MODEL_LIST) {
                if(ht != null) {
                    if(modelName.toUpperCase(Locale.US).contains(ht)) return true;
                }
            }
        }
        catch (Exception e) {
        }

        return false;
    }

    public static boolean isBH17HTLandscapePaperAlreadyAdded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("shared_prefs_bh17xht_already_add_landscape_paper_name", Context.MODE_PRIVATE);
        // A single flag whose key repeats the file name. It reads false until it is set.
        return preferences != null && preferences.getBoolean("shared_prefs_bh17xht_already_add_landscape_paper_name", false);
    }

    public static void setBH17HTLandscapePaperAlreadyAdded(Context context, boolean alreadyAdded) {
        SharedPreferences preferences = context.getSharedPreferences("shared_prefs_bh17xht_already_add_landscape_paper_name", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        // Uses the same key as isBH17HTLandscapePaperAlreadyAdded, which reads it back.
        editor.putBoolean("shared_prefs_bh17xht_already_add_landscape_paper_name", alreadyAdded);
        editor.apply();
    }
}
