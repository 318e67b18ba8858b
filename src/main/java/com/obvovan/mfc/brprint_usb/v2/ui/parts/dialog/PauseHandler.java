/*
 * Holds back messages while no activity is attached and replays them once one is. pause clears the
 * activity, and handleMessage buffers copies of messages that arrive meanwhile. resume stores the
 * new activity and re-sends the buffer in arrival order. Each message handled while an activity is
 * set goes to the subclass's processMessage with that activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PauseHandler extends Handler {
    final private List<Message> messageQueueBuffer = Collections.synchronizedList(new ArrayList<Message>());
    private Activity activity;

    public final synchronized void resume(final Activity activity) {
        this.activity = activity;
        while (messageQueueBuffer.size() > 0) {
            final Message msg = messageQueueBuffer.get(0);
            messageQueueBuffer.remove(0);
            sendMessage(msg);
        }
    }
    public final synchronized void pause() {
        this.activity = null;
    }

    @Override
    public final synchronized void handleMessage(final Message msg) {
        if (activity == null) {
            final Message msgCopy = new Message();
            // A copy is buffered because the looper recycles the original Message once
            // handleMessage returns.
            msgCopy.copyFrom(msg);
            messageQueueBuffer.add(msgCopy);
        } else {
            processMessage(activity, msg);
        }
    }

    protected abstract void processMessage(final Activity activity, final Message msg);

}
