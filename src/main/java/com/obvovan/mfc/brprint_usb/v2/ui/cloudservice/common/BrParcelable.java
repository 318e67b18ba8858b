/*
 * A Parcelable holder for a string map plus a linked notestore URL and share key, so these can
 * travel inside an Intent or Bundle. writeToParcel and the private Parcel constructor must keep
 * the same order (map, URL, key), or values read back land in the wrong fields.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class BrParcelable implements Parcelable {

    public Map<String, String> mMap;

    public String mLinkedNotestoreUrl;
    public String mLinkedNoteShareKey;


    public BrParcelable() {
        mMap = new HashMap<String, String>();
        mLinkedNotestoreUrl = "";
        mLinkedNoteShareKey = "";
    }

    private BrParcelable(Parcel source) {
        // readHashMap uses HashMap's class loader to rebuild the map that writeMap wrote.
        mMap = source.readHashMap(HashMap.class.getClassLoader());
        mLinkedNotestoreUrl = source.readString();
        mLinkedNoteShareKey = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mMap);
        dest.writeString(mLinkedNotestoreUrl);
        dest.writeString(mLinkedNoteShareKey);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances through the private
     * constructor.
     */
    public static final Creator<BrParcelable> CREATOR = new Creator<BrParcelable>() {

        @Override
        public BrParcelable createFromParcel(Parcel source) {
            return new BrParcelable(source);
        }

        @Override
        public BrParcelable[] newArray(int size) {
            return new BrParcelable[size];
        }
    };
}
