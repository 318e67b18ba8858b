package com.obvovan.mfc.edittor.preview;

/**
 * Lets a pager or grid scale a child where View.setScaleX/Y are not available.
 */
public interface ScaleViewInterface {
    void setScaleX(float scaleX);

    void setScaleY(float scaleY);
}
