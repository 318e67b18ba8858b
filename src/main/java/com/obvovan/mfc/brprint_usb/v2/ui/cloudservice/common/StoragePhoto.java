/*
 * Wraps an Entity as a StorageObj whose directory flag is read from the entity's mIsDir and which
 * hands itself to a Visitor.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

public class StoragePhoto extends StorageObj {
    private Entity entity = null;

    public StoragePhoto(Entity entity){
        super(entity);
        this.entity = entity;
    }

    @Override
    public boolean isDir() {
        return entity.mIsDir;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
