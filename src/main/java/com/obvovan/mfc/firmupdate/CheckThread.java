package com.obvovan.mfc.firmupdate;

import android.os.Handler;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Asks the version-notice server, off the calling thread, whether newer firmware exists for the
 * device's model and firmware versions, and always posts exactly one callback to the Handler.
 * The server answers a NewVersion element for each firmware that has a newer version, so any
 * NewVersion element in the answer means an update.
 */
public class CheckThread extends Thread {

    private Handler mHandler;
    private CheckCallbackIfc mCallback;
    private FirmVersionInfo mFirmVersionInfo;

    public CheckThread(Handler handler, CheckCallbackIfc callback, FirmVersionInfo firmVersionInfo) {
        mHandler = handler;
        mCallback = callback;
        mFirmVersionInfo = firmVersionInfo;
    }

    @Override
    public void run() {
        CheckClient client = new CheckClient();
        try {
            client.open();
            String res = client.check(createRequest(mFirmVersionInfo));
            client.close();

            final ResponseHandler handler = parseResponse(res);
            final boolean hasUpdate = handler.mHasNewVersionElement;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCheckResultSuccess(hasUpdate, handler.getNewVersionInfo());
                }
            });

        } catch (final CheckException exp) {
            client.close();
            postFailure(exp);
        } catch (RuntimeException exp) {
            // e.g. a notice URL that is not https
            client.close();
            postFailure(new CheckException(CheckException.ID.EXP_INTERNAL));
        }
    }

    private void postFailure(final CheckException exp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCheckResultFailure(exp);
            }
        });
    }

    /**
     * The request: the model, its spec and each firmware id with its current version.
     */
    static String createRequest(FirmVersionInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<NoticeRequest><Model>");
        sb.append("<Name>").append(escape(info.getModel())).append("</Name>");
        sb.append("<Spec>").append(escape(info.getSpec())).append("</Spec>");
        Hashtable<String, String> versions = info.getFirmVersions();
        Enumeration<String> en = versions.keys();
        while (en.hasMoreElements()) {
            String firmId = en.nextElement();
            sb.append("<Firm><Id>").append(escape(firmId)).append("</Id>");
            sb.append("<Version>").append(escape(versions.get(firmId))).append("</Version></Firm>");
        }
        sb.append("</Model></NoticeRequest>");
        return sb.toString();
    }

    static ResponseHandler parseResponse(String res) throws CheckException {
        ResponseHandler handler = new ResponseHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // ResponseHandler matches local names, which only a namespace-aware parser gives.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(res)), handler);
        } catch (Exception e) {
            throw new CheckException(CheckException.ID.EXP_IO);
        }
        return handler;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
