/*
 * Runs one supply-page existence check in the background. The background step fills a query
 * template from the held info and asks SupplyUtil for the verdict. The post-execute step hands
 * that verdict, together with the info's site, to the callback.
 */
package com.obvovan.mfc.brprint_usb.v2.supply;

import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil.CheckerResult;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;

/**
 * Checks in the background whether the supply page exists for the given info.
 */
public class SupplyCheckerTask extends AsyncTaskWithTPE<Void, Void, CheckerResult> {
    SupplyInfo info;
    SupplyCallback callback;
    public SupplyCheckerTask(SupplyInfo info, SupplyCallback callback) {
        this.info = info;
        this.callback = callback;
    }

    @Override
    protected CheckerResult doInBackground(Void... voids) {
        // The base address can be overridden by the mfc.supply.url system property; the four %s
        // slots are filled in model, country, language, site order.
        return SupplyUtil.isExistUrl(
                SupplyUtil.getUrl(System.getProperty("mfc.supply.url", "http://update.vendor.example/Genuine/Redirect/urlcheck.aspx") + "?model=%s&country=%s&gengo=%s&site=%s", info)
        );
    }

    @Override
    protected void onPostExecute(CheckerResult checkerResult) {
        callback.onChecked(info.getSite(), checkerResult);
    }
}
