/*
 * Holds the fax preview items in an observable list and adds lookup by image UUID, filtering by
 * checked state, counting of checked pages and bulk updates across all items. Filtered lists are
 * new lists that share the same item objects. countCheckedItem and isAddedImage both treat the
 * default placeholder image specially, so callers can tell a list with real pages from one that
 * holds only the placeholder.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import com.obvovan.mfc.edittor.util.ObservableArrayList;

import java.util.Collection;
import java.util.UUID;

public class FaxTxPreviewImageList extends ObservableArrayList<FaxTxSendPreviewItem> {

    private static final long serialVersionUID = 1L;

    public FaxTxPreviewImageList(Collection<? extends FaxTxSendPreviewItem> c) { super(c);}

    public FaxTxPreviewImageList() {}

    /**
     * A UUID argument is matched against each item's getImageUuid and returns -1 if no item
     * matches; any other argument falls back to normal element equality.
     */
    public int indexOf(Object Object) {
        if (Object != null && Object instanceof UUID) {
            int id = -1;
            for (FaxTxSendPreviewItem item : super.subList(0, super.size())) {
                if (item != null && item.getImageUuid().equals(Object)) {
                    // The position is looked up again through super.indexOf, which returns the
                    // first element equal to the matched item.
                    id = super.indexOf(item);
                    break;
                }
            }
            return id;
        } else {
            return super.indexOf(Object);
        }
    }

    /**
     * Keeps the original order and puts the same item objects into a new list, so changes to an
     * item show in both lists.
     */
    public FaxTxPreviewImageList subListIsChecked(boolean isChecked) {
        FaxTxPreviewImageList subList = new FaxTxPreviewImageList();
        for (FaxTxSendPreviewItem item : this) {
            if (item.isChecked() == isChecked) {
                subList.add(item);
            }
        }
        return subList;
    }

    public FaxTxPreviewImageList getCheckedSubList() {
        return subListIsChecked(true);
    }

    /**
     * Counts checked items that are not the default image, but returns -1 as soon as a default
     * image is seen: [checked, unchecked] gives 1, while [checked, default] gives -1.
     */
    public int countCheckedItem() {
        int count = 0;
        for (FaxTxSendPreviewItem item : this) {
            if (item.isChecked() && !item.isDefaultImage()) {
                count++;
            } else if (item.isDefaultImage()) {
                count = -1;
                break;
            }
        }
        return count;
    }

    /**
     * Imageが加えられたこのリストかどうかを判定する
     */
    public boolean isAddedImage() {
        // One item counts as added only if it is not the default image, any list of two or more
        // items counts as added, and an empty list does not.
        if(this.size() == 1) {
            return !this.get(0).isDefaultImage();
        } else if(this.size() >= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the same output mode to every item in the list.
     */
    public void setOutputMode(FaxTxSendPreviewItem.OutputMode outputMode) {
        for (FaxTxSendPreviewItem item : this) {
            item.setOutputMode(outputMode);
        }
    }

    public void deleteAllTempBitmapFile() {
        for (FaxTxSendPreviewItem item : this) {
            item.deletePrintableBitmapFile();
        }
    }
}
