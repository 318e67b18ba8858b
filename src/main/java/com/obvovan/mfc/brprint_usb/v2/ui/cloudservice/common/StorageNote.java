package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

/**
 * CloudService note  <br>
 */

public class StorageNote extends StorageObj {
    private Entity mEntity = null;

    /**
     * @param entity
     */
    public StorageNote(Entity entity){
        super(entity);
        mEntity = entity;
    }



    /**
     * Check whether it is a directory
     */
    public boolean isDir() {
        // Returns the entity flag unchanged; a null entity throws rather than returning false.
        return mEntity.mIsDir;
    }



    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
