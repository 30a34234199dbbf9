/*
 * Handles the record-name prompt after a session stops: confirm saves the record under the typed
 * name, cancel discards it, and both end by resetting the view model.
 */
package com.selviro.ai.ui;

import unnamed.InputDialogFragment;
import unnamed.Logger;

public class RecordNameListener implements InputDialogFragment.OnDialogClickListener {

    private final CallTranslationActivity activity;

    public RecordNameListener(CallTranslationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(String text) {
        // The reset runs only inside the save callback, after an id comes back.
        activity.callViewModel.saveRecord(text, id -> {
            Logger.d(activity.logTag, "数据已保存 id = " + id);
            activity.callViewModel.reset();
        });
    }

    @Override
    public void onCancel() {
        activity.callViewModel.reset();
    }
}
