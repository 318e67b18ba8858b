package com.obvovan.mfc.edittor.edit;

/**
 * Told by EditImageView whether the current crop can be committed, that is whether the crop
 * rectangle still overlaps the paper.
 */
public interface EditImageViewListener {
    void onCanCommitChanged(boolean canCommit);
}
