/*
 * A background task that asks BasUtil for a model's registration info and stores the result. Its
 * work runs in doInBackground, so the synchronous request stays off the calling thread.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.ui.base.BasUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ServiceRegistrationInfo;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;

public class CallBasApiOnlyOnceTask extends AsyncTaskWithTPE<Void, Void, Void> {

    private Context context;
    private String modelName;

    public CallBasApiOnlyOnceTask(Context context, String modelName){
        this.context = context;
        this.modelName = modelName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The blocking request's result goes straight to the save call, with no check in this
        // task.
        ServiceRegistrationInfo info = BasUtil.requestRegistrationInfoSync(context, modelName);
        BasUtil.saveRegistrationInfoAfterUpdate(context, info);
        return null;
    }
}
