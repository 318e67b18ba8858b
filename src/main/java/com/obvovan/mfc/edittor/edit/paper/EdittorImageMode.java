package com.obvovan.mfc.edittor.edit.paper;

/**
 * Edit modes of EditImageView. Passed between activities as a Serializable extra.
 */
public enum EdittorImageMode {
    View,
    Resize,
    Rotate,
    Crop
}
