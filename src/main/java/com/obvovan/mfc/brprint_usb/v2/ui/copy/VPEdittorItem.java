/*
 * Minimal editor item that pairs an image URI with paper layout parameters and a checked flag.
 * Default serialization keeps only the parameters and the flag, because the URI field is
 * transient.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.copy;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.util.EdittorItemInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

public class VPEdittorItem implements EdittorItemInterface, Serializable {

    /**
     * Fixed stream version. Changing it makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -1L;

    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
            justification = "no necessary to restore sourceBitmapUri")
    private final transient Uri path;

    private PaperViewParam paperViewParam;

    private boolean checked = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getSourceBitmapUri() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaperViewParam getPaperViewParam() {
        return paperViewParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaperViewParam(@NonNull PaperViewParam paperViewParam) {
        // Explicit run-time null check, because @NonNull is only an annotation.
        if (paperViewParam == null) {
            throw new NullPointerException("paperViewParam");
        }

        this.paperViewParam = paperViewParam;
    }

    public VPEdittorItem(@NonNull Uri path, @NonNull PaperViewParam paperViewParam) {
        this.path = path;
        this.paperViewParam = paperViewParam;
    }

}
