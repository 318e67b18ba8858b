/*
 * Describes another app offered to the user: package, display name, icon, region and the months
 * during which its notice may appear. The constructor picks a notice SharedPreferences file from
 * the icon id, and the notice methods store, read and clear "shown" flags in that file keyed by
 * package name plus notice version. Installation, manufacturer, month and region checks decide
 * whether the app and its notice are offered.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obvovan.mfc.brprint_usb.R;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/********************************************************************
 *本类包含了其它APP的信息
 *
 ********************************************************************/
public class OtherAppGenericInfo {
	/**
	 * Months are 1 to 12; 0 in either field means the notice may be shown all year.
	 */
	private int mNoticeStartMonth		= 0;
	private int mNoticeEndMonth			= 0;
	/**
	 * Public and written directly by subclasses, for example to refresh the display name.
	 */
	public String mPackageName			= "";
	public String mAppName				= "";
	public int mAppIconId				= 0;
	@SuppressFBWarnings(justification = "ignore", value = "UWF_NULL_FIELD")
	public  File mAppIconFile			= null;
	private String mRegion				= "";
	/**
	 * Chosen in the constructor from the icon id; for other icons it stays empty.
	 */
	private String mNoticeSharedPref	= "";

	@Override
	public String toString() {
		return "OtherAppGenericInfo(mNoticeStartMonth=" + this.mNoticeStartMonth + ", mNoticeEndMonth=" + this.mNoticeEndMonth + ", mPackageName=" + this.mPackageName + ", mAppName=" + this.mAppName + ", mAppIconId=" + this.mAppIconId + ", mAppIconFile=" + this.mAppIconFile + ", mRegion=" + this.mRegion + ", mNoticeSharedPref=" + this.mNoticeSharedPref + ")";
	}

	/**
	 * Leaves every field at its default, including an empty preference file name.
	 */
	public OtherAppGenericInfo () {}

	/**
	 * Null strings are stored as empty strings; timeClass must not be null, or reading its months
	 * throws.
	 */
	public OtherAppGenericInfo (String packageName, String appName, int appIconId, String region, NoticeTimeClass timeClass) {
		this.mPackageName 		= packageName == null ? "" : packageName;
		this.mAppName			= appName == null ? "" : appName;
		this.mAppIconId			= appIconId;
		this.mRegion			= region == null ? "" : region;
		this.mNoticeStartMonth	= timeClass.getNoticeStartMonth();
		this.mNoticeEndMonth	= timeClass.getNoticeEndMonth();

		// choose the notice preference file by app icon
		if (mAppIconId == R.drawable.app_mapprint_list_icon) {
			mNoticeSharedPref = "map_notice_shared_pref";
		} else if (mAppIconId == R.drawable.app_nenga_list_icon) {
			mNoticeSharedPref = "nenga_notice_shared_pref";
		} else if (mAppIconId == R.drawable.app_plugin_list_icon) {
			mNoticeSharedPref = "plugin_notice_shared_pref";
		} else if (mAppIconId == R.drawable.app_supportcenter_list_icon) {
			mNoticeSharedPref = "supportcenter_notice_shared_pref";
		}
	}

	//判断brother APP是否安装
	public boolean isInstallBrotherApp (PackageManager mPackageManager) {
		boolean isInstalled = false;

		if (mPackageManager == null) {
			return false;
		}

		if ("".equals(mPackageName)) {
			return false;
		}

		try {
			PackageInfo packageInfo = mPackageManager.getPackageInfo(mPackageName, 0);
			if (packageInfo != null) {
				isInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}

	//不同管业或地域屏蔽
	protected boolean isNotSupportDevice(String disableString) {
        // Exact, case-sensitive comparison with the device manufacturer.
        return Build.MANUFACTURER.equals(disableString);
    }

	//记录Notice的显示标志SharedPreferenceshared
	// 提示内容version 保存方式：APP包名+version
	public void setNoticePreference(boolean isShown, Context context, int version) {
		if (context == null) {
			return;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				mNoticeSharedPref, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The key is the package name followed by the version. For example, version 3 of
			// "com.obvovan.mfc.nenga" gives "com.obvovan.mfc.nenga3".
			editor.putBoolean(mPackageName + version, isShown);
			editor.commit();
		}
	}

	//清理Notice的显示标志SharedPreferenceshared
	public void initNoticePreference(Context context) {
		if (context == null) {
			return;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				mNoticeSharedPref, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			editor.commit();
		}
	}

	//获得Notice的显示标志SharedPreferenceshared
	public boolean getNoticePreference(Context context, int version) {
		if (context == null) {
			return false;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				mNoticeSharedPref, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getBoolean(mPackageName + version, false);
		}
		return true;
	}

	//判断notice是否在允许的时间内，months 1 到 12
	public boolean isShowTimeofNotice() {
		if (mNoticeStartMonth == 0 || mNoticeEndMonth == 0) {
			return true;	//默认全年时间都可显示
		}

		// Only both months above 12 return false here; one out-of-range month falls through to the
		// comparisons below.
		if (mNoticeStartMonth > 12 && mNoticeEndMonth > 12) {
			return false;
		}

		Calendar currCal 	= Calendar.getInstance();
		int currMonth 		= currCal.get(Calendar.MONTH) + 1;	// 0 - 11, +1 -> 1 - 12

		if (mNoticeStartMonth > mNoticeEndMonth) {
			if (currMonth <= mNoticeEndMonth || currMonth >= mNoticeStartMonth) {
				return true;
			} else {
				return false;
			}
		}

		// Ordinary range, both ends inclusive: start 3, end 5 shows in months 3, 4 and 5.
		if (currMonth < mNoticeStartMonth || currMonth > mNoticeEndMonth) {
			return false;
		}

		return  true;
	}

	//根据地域屏蔽不要在这个local显示的app
	public boolean isSupportRegion() {
		String local = Locale.getDefault().getCountry();
		boolean isLanguageSupport;
		if ("".equals(mRegion)) {
			isLanguageSupport = true;
		} else if (mRegion.contains(local)) {
			isLanguageSupport = true;	//支持当前语言的地域
		} else {
			isLanguageSupport = false;
		}
		return isLanguageSupport;
	}

	//开始时间月信息
	public static class NoticeTimeClass {
		private int mNoticeStartMonth = 0;
		private int mNoticeEndMonth = 0;

		public NoticeTimeClass (int startMonth, int endMonth) {
			this.mNoticeStartMonth = startMonth;
			this.mNoticeEndMonth = endMonth;
		}

		public int getNoticeStartMonth() {
			return mNoticeStartMonth;
		}

		public int getNoticeEndMonth() {
			return mNoticeEndMonth;
		}
	}
}
