package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.R;

import java.util.Locale;

/**
 * This is the application class of support center (Brother Solution Center).<br>
 * However, only the name is stored here.<br>
 * 
 */
public class SupportCenterAppInfo extends OtherAppGenericInfo
{
    /**
     * Shared by every caller of create().
     */
    private static SupportCenterAppInfo supportCenterAppInfo;
    // Regions supported by the support center
    private String[] mRegion = new String[] { "US", "GB", "IT", "AT", "NL", "CH", "SE", "ES",
            "CZ", "DK", "DE", "NO", "HU", "FI", "FR", "BG", "BE", "PL", "PT", "RO", "RU" };

    public static SupportCenterAppInfo create(Context context)
    {
        // Rebuilt only when missing or when its name is empty.
        if(supportCenterAppInfo == null || "".equals(supportCenterAppInfo.mAppName))
        {
            supportCenterAppInfo = new SupportCenterAppInfo(
                "com.obvovan.product.bsc",
                context.getResources().getString(R.string.str_another_app_number_supportcenter),
                R.drawable.ic_solution_center_default,
                "",
                new NoticeTimeClass(0, 0));
        }
        // Re-read on every call so the name follows the current string resources.
        supportCenterAppInfo.mAppName = context.getResources().getString(R.string.str_another_app_number_supportcenter);
        return supportCenterAppInfo;
    }

    public SupportCenterAppInfo(String in_packageName, String in_AppName,
            int in_AppIconId, String in_supportRegion, NoticeTimeClass start)
    {
        super(in_packageName, in_AppName, in_AppIconId, in_supportRegion, start);
    }
    
    // Amazonの場合、SupportCenterアプリは非対応とする
    public boolean isNotSupportDevice()
    {
        return isNotSupportDevice("Amazon");
    }
    
    //! Whether the current country is a support center area
    //! \return area support
    //! - true Support Center corresponding area
    //! - false Support Center Not supported area
    @Override
    public boolean isSupportRegion()
    {
        boolean ret = false;

        // Get the country / region code.
        String country = Locale.getDefault().getCountry();
        // An empty country code never reaches true, because no listed code is contained in an
        // empty string.
        if  (country == null)
        {
            // Returns the default value false unable to obtain
            return false;
        }
        
        // Check if supported area
        for (int i = 0; i < mRegion.length; i++)
        {
            // Uses contains rather than equals. A two-letter code matches only its own entry, and
            // numeric region codes match none.
            if (country.contains(mRegion[i]))
            {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
