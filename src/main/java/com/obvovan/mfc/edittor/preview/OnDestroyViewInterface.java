package com.obvovan.mfc.edittor.preview;

/**
 * Implemented by views and adapters that must stop their background loads when the preview view
 * goes away.
 */
public interface OnDestroyViewInterface {
    void onDestroyView();
}
