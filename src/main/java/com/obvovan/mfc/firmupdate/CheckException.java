/*
 * Checked exception from CheckClient, carrying an ID for the failed stage.
 */
package com.obvovan.mfc.firmupdate;

public class CheckException extends Exception {
	
	public enum ID {
		EXP_OPEN,
		EXP_IO,
		EXP_INTERNAL,
	};
	ID mId;
	
	public CheckException(ID id) {
		mId = ID.EXP_INTERNAL;
		mId = id;
	}
}
