/*
 * Base list adapter for discovered connectors, with getView left to subclasses. It keeps its own
 * copy of the results and a white list of model names that decides which rows are enabled. It also
 * holds the name, identifier and MAC of the current connector, which subclasses compare against
 * when drawing rows.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DeviceAdapter extends BaseAdapter {
    public LayoutInflater mInflater;

    public List<ConnectorDescriptor> mResults = new ArrayList<ConnectorDescriptor>();
    public HashMap<String, Boolean> mDeviceLockedInfo = new HashMap<String, Boolean>();
    /**
     * These placeholders hold until a setter or a current connector replaces them; the setters
     * reject null, so subclasses can call equals on these fields directly.
     */
    public String mCurrentMac = "UnknownDevice";
    public String mCurrentIdentifier = "UnknownDevice";
    public String mCurrentName = "UnknownDevice";
    public Context mContext;
    private String[] mDeviceWhiteList = new String[]{};

    public IConnector mCurrentConnector;

    public DeviceAdapter(Context context){
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getMCurrentMac(){
        return mCurrentMac;
    }

    public void setMCurrentMac(String mac){
        if(mac == null){
            throw new NullPointerException("mCurrentMac");
        }
        mCurrentMac = mac;
    }

    public void setMCurrentIdentifier(String identifier){
        if(identifier == null){
            throw new NullPointerException("mCurrentIdentifier");
        }
        mCurrentIdentifier = identifier;
    }

    public void setMCurrentName(String name){
        if(name == null){
            throw new NullPointerException("mCurrentName");
        }
        mCurrentName = name;
    }

    /**
     * Copies while holding the caller list's monitor, so a caller that also synchronizes on it
     * cannot change it mid-copy. A null list leaves the adapter empty. No notification is sent;
     * callers call notifyDataSetChanged themselves.
     */
    public void setResults(List<ConnectorDescriptor> results){
        mResults.clear();
        if(results != null){
            synchronized (results){
                mResults.addAll(results);
            }
        }
    }

    public void setmDeviceWhiteList(String[] whiteList) {
        if (whiteList != null) {
            // Cloned so later changes to the caller's array do not change which rows are enabled.
            mDeviceWhiteList = whiteList.clone();
        } else {
            mDeviceWhiteList = new String[]{};
        }
        // Notifies here because which rows are enabled depends on the white list.
        notifyDataSetChanged();
    }

    public void setDeviceLockedInfo(HashMap<String, Boolean> deviceLockedInfo){
        mDeviceLockedInfo.clear();
        if(deviceLockedInfo != null){
            synchronized (deviceLockedInfo){
                mDeviceLockedInfo.putAll(deviceLockedInfo);
            }
        }
    }

    public void setmCurrentConnector(IConnector connector) {
        mCurrentConnector = connector;
        if (mCurrentConnector != null) {
            // The name gets the same prefix removal as rows, so getView compares like with like. A
            // null connector leaves the previous values.
            mCurrentName = mCurrentConnector.getDevice().modelName.replace("Brother ", "");
            mCurrentIdentifier = mCurrentConnector.getConnectorIdentifier().toString();
            mCurrentMac = mCurrentConnector.getDevice().macaddress;
        }
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // An empty white list enables every row.
        if (mDeviceWhiteList == null || mDeviceWhiteList.length == 0) {
            return true;
        } else {
            ConnectorDescriptor descriptor = mResults.get(position);
            // With a white list in force, a row without a model name is disabled.
            if ( descriptor == null || descriptor.getModelName() == null || descriptor.getModelName().isEmpty() ) {
                return false;
            }

            // The match is exact and case-sensitive after the prefix is removed; for example, the
            // prefix followed by X matches the entry X but not x.
            String serial = descriptor.getModelName().replace("Brother ", "");
            for (final String s : mDeviceWhiteList) {
                if (serial.equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
