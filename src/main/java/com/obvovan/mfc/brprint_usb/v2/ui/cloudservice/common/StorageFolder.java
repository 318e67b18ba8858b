/*
 * Wraps a directory Entity created by StorageObj.create, reports the directory flag straight from
 * that entity, and dispatches to the StorageFolder overload of a Visitor.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

/**
 * CloudService storage class <br>
 *
 */

public class StorageFolder extends StorageObj {

    private Entity mEntity = null;

    public StorageFolder(Entity entity){
        super(entity);
        mEntity = entity;
    }

    @Override
    /**
     * Check whether it is directory
     */
    public boolean isDir() {
        return mEntity.mIsDir;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

}
