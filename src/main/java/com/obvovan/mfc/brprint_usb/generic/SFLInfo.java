package com.obvovan.mfc.brprint_usb.generic;

/**
 * Process-wide holder of the SFL state and the per-function permissions. There is one instance per
 * process.
 */
public class SFLInfo {
	// Self object
	private static SFLInfo mSelf;
	
	boolean isSfl;
	boolean isPrintable;
	boolean isScannable;
	boolean isCopiable;
	boolean isFaxrxable;
	boolean isFaxtxable;

	private SFLInfo()
	{
		// Defaults: SFL off and every function allowed. init() must keep the same values.
		isSfl = false;
		isPrintable = true;
		isScannable = true;
		isCopiable = true;
		isFaxrxable = true;
		isFaxtxable = true;
	}

	/**
	 * Whether or not SFL
	 * @return true if SFL is enabled
	 */
	public boolean isSfl() {
		return isSfl;
	}

	/**
	 * SFL Save information
	 * @param isSfl
	 */
	public void setSfl(boolean isSfl) {
		this.isSfl = isSfl;
	}
	
	/**
	 * Whether printing is possible
	 * @return true Print enabled false Print impossible
	 */
	public boolean isPrintable() {
		return isPrintable;
	}

	/**
	 * Print availability save
	 * @param isPrintable true Print enabled false Print NG
	 */
	public void setPrintable(boolean isPrintable) {
		this.isPrintable = isPrintable;
	}

	/**
	 * Availability of scanning
	 * @return true Scan enabled false Scan impossible
	 */
	public boolean isScannable() {
		return isScannable;
	}

	/**
	 * Save scanning availability
	 * @param isScannable true Scan enabled false Scan impossible
	 */
	public void setScannable(boolean isScannable) {
		this.isScannable = isScannable;
	}

	/**
	 * Availability of copying
	 * @return true Copyable false Copying impossible
	 */
	public boolean isCopiable() {
		return isCopiable;
	}

	/**
	 * Save copy availability
	 * @param isCopiable true Copyable false Copying impossible
	 */
	public void setCopiable(boolean isCopiable) {
		this.isCopiable = isCopiable;
	}

	/**
	 * Incoming availability
	 * @return true Incoming call enabled false Incoming call impossible
	 */
	public boolean isFaxrxable() {
		return isFaxrxable;
	}

	/**
	 * Incoming call availability save
	 * @param isFaxrxable true Incoming call enabled false Incoming call impossible
	 */
	public void setFaxrxable(boolean isFaxrxable) {
		this.isFaxrxable = isFaxrxable;
	}

	/**
	 * Outgoing call availability
	 * @return true Outgoing call enabled false Outgoing call impossible
	 */
	public boolean isFaxtxable() {
		return isFaxtxable;
	}

	/**
	 * Outgoing call availability save
	 * @param isFaxtxable true Outgoing call is possible false Outgoing call is not possible
	 */
	public void setFaxtxable(boolean isFaxtxable) {
		this.isFaxtxable = isFaxtxable;
	}
	
	//==========================================================================
	// Singleton Methods
	//==========================================================================
	public static SFLInfo getInstance(){
		// Created lazily on first access. Later calls return the same object.
		if(mSelf == null){
			mSelf = new SFLInfo();
		}
		return mSelf;
	}
	
	/**
	 * Resets the shared instance in place. Anyone holding a reference to it sees the reset values.
	 */
	public void init(){
		isSfl = false;
		isPrintable = true;
		isScannable = true;
		isCopiable = true;
		isFaxrxable = true;
		isFaxtxable = true;
	}
}
