/*
 * Wraps an Entity for a document-type file created by StorageObj.create, reports the directory
 * flag straight from that entity, and dispatches to the StorageFile overload of a Visitor.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

/**
 * CloudService storage class <br>
 */

public class StorageFile extends StorageObj {

    private Entity mEntity = null;

    public StorageFile(Entity entity){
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
