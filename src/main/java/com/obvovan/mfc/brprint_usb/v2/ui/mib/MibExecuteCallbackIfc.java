/*
 * Receives the result of a MIB read; MibQueryThread posts one of these two calls through its
 * Handler for each run.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.mib;

import com.obvovan.mfc.firmupdate.MibCheckException;

public interface MibExecuteCallbackIfc {
    // Query成功時にコールバック
    void onMibQueryResultSuccess( String response );
    // Query失敗時にコールバック
    void onMibQueryResultFailure( MibCheckException exp);

}
