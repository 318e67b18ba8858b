/*
 * Holds a copy of the six restriction flags read from an SFLInfo, with each field marked for Gson
 * serialization under its own name. This lets the values be turned into JSON apart from the shared
 * singleton that the next query resets.
 */
package com.obvovan.mfc.brprint_usb.generic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SFLUtility {
	@Expose
	@SerializedName("isSfl")
	boolean isSfl;
	@Expose
	@SerializedName("isPrintable")
	boolean isPrintable;
	@Expose
	@SerializedName("isScannable")
	boolean isScannable;
	@Expose
	@SerializedName("isCopiable")
	boolean isCopiable;
	@Expose
	@SerializedName("isFaxrxable")
	boolean isFaxrxable;
	@Expose
	@SerializedName("isFaxtxable")
	boolean isFaxtxable;
	
	/**
	 * info must be non-null, and every field ends up equal to the matching value in info.
	 */
	public SFLUtility(SFLInfo info) {
		isSfl = false;
		isPrintable = true;
		isScannable = true;
		isCopiable = true;
		isFaxrxable = true;
		isFaxtxable = true;
		isSfl = info.isSfl();
		isPrintable = info.isPrintable();
		isScannable = info.isScannable();
		isCopiable = info.isCopiable();
		isFaxrxable = info.isFaxrxable();
		isFaxtxable = info.isFaxtxable();
	}

	public boolean isSfl() {
		return isSfl;
	}

	public boolean isPrintable() {
		return isPrintable;
	}

	public boolean isScannable() {
		return isScannable;
	}

	public boolean isCopiable() {
		return isCopiable;
	}

	public boolean isFaxrxable() {
		return isFaxrxable;
	}

	public boolean isFaxtxable() {
		return isFaxtxable;
	}
}
