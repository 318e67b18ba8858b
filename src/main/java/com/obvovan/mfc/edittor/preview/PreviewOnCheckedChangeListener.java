package com.obvovan.mfc.edittor.preview;

import com.obvovan.mfc.edittor.util.PreviewItemInterface;

/**
 * Told when the user checks or unchecks a preview page.
 */
public interface PreviewOnCheckedChangeListener {
    void onCheckedChanged(PreviewItemInterface item, boolean isChecked);
}
