/*
 * Holds the list of plugin entries the app offers. The constructor starts the list with the
 * card-printing entry (id 0), and the add methods append further entries on request, with no check
 * for duplicates, so calling one twice lists that plugin twice. Entries are identified by id in
 * equals and hashCode, and getPackages hands out the live list.
 */
package com.obvovan.mfc.brprint_usb.v2.plugin;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * サポートするプラグインを記憶する
 */
public class PluginInfo {

    private static final String PREF_KEY = PluginInfo.class.getName()
            + ".pref";
    private static final String PREF_KEY_INFO = PluginInfo.class.getName()
            + ".pref.info";

    /**
     * This initial list is discarded, because the constructor assigns a fresh one.
     */
    private List<PluginPackageInfo> packages = new ArrayList<>();

    public PluginInfo(){
        {
            //名刺印刷
            packages = new ArrayList<>();
            // Built with the base PluginPackageInfo, so this entry uses the id-derived scheme and
            // receives device parameters when it is opened.
            packages.add(new PluginPackageInfo.Builder()
                    .setLocal(true)
                    .setPluginId(0)
                    .setPackageName("com.obvovan.mfc.cardprint")
                    .addTitle("JP", "名刺・カードプリント")
                    .addShortTitle("JP", "名刺")
                    .setSupportRegions("JP")
                    .setLaunchIconDrawable(R.drawable.plugin_thumbnail_cardprint)
                    .setIconDrawable(R.drawable.plugin_icon_cardprint)
                    .build());
        }
    }

    /**
     * サポート対象パッケージの情報を取得する
     *
     * @return サポート対象パッケージの配列
     */
    public List<PluginPackageInfo> getPackages() {
        // Returns the internal list itself, so changes made by callers alter this PluginInfo.
        return packages;
    }

    /**
     * The titles are read from string resources through the given context, so they follow the
     * app's resource configuration at call time.
     */
    public void addDiskPrintAppInfo(Context context){
        {
            //ディスクレーベル印刷
            packages.add(new PluginPackageInfo.Builder()
                    .setLocal(true)
                    .setPluginId(1)
                    .setPackageName("com.obvovan.mfc.cdlabelprint")
                    .addTitle("JP", context.getResources().getString(R.string.diskprint_app_title))
                    .addShortTitle("JP", context.getResources().getString(R.string.diskprint_app_short_title))
                    .setSupportRegions("JP")
                    .setLaunchIconDrawable(R.drawable.plugin_thumbnail_cdlabel)
                    .setIconDrawable(R.drawable.plugin_icon_cdlabelprint)
                    .build());
        }

    }

    /**
     * A BocPackageInfo is added, so this entry is detected and opened through its fixed scheme
     * rather than an id-based one.
     */
    public void addBocAppInfo(Context context){
        {
            //デジタルストア
            packages.add(new BocPackageInfo.Builder()
                    .setLocal(true)
                    .setPluginId(2)
                    .setPackageName("com.obvovan.printerproplus")
                    .addTitle("US", "PrinterProPlus")
                    .addShortTitle("US", "Auto Fulfillment")
                    .setSupportRegions("US")
                    .setLaunchIconDrawable(R.drawable.plugin_thumbnail_boc)
                    .setIconDrawable(R.drawable.plugin_icon_boc)
                    .build());
        }
    }

    public void addEasyBuyBocAppInfo(){
            // The titles are literals here, so no context is needed.
            packages.add(new EasyBuyBocPackageInfo.Builder()
                    .setLocal(true)
                    .setPluginId(2)
                    .setPackageName("com.obvovan.mysupplies")
                    .addTitle("GB", "Hassle free ink & toner app")
                    .addShortTitle("GB", "My Supplies")
                    .setSupportRegions("GB")
                    .setLaunchIconDrawable(R.drawable.plugin_thumbnail_easybuy)
                    .setIconDrawable(R.drawable.plugin_icon_easybuy)
                    .build());
        }
}
