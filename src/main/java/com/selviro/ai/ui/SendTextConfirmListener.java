/*
 * Confirm callback for the device authorization dialog. On confirm it shows loading and activates
 * with the scanned string through UserManager. It then hides loading and shows either the success
 * dialog or an error built from the returned code and message. Cancelling does nothing.
 */
package com.selviro.ai.ui;

import unnamed.ConfirmDialog;
import unnamed.UserManager;

public class SendTextConfirmListener implements ConfirmDialog.ConfirmCallback{
    private final AIImageUnderstandingActivity activity;
    /**
     * Scan result from the activity's contract; empty results never get here because they go to
     * showAuthFailed.
     */
    private final String result;

    public SendTextConfirmListener(final AIImageUnderstandingActivity activity, final String result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onConfirm() {
        activity.showLoadingDialog();
        UserManager.getInstance().activate(result, new UserManager.ActivateCallback() {
            @Override
            public void onSuccess() {
                activity.hideLoadingDialog();
                activity.showAuthSuccess();
            }

            @Override
            public void onFail(int errorCode, String errMsg) {
                activity.hideLoadingDialog();
                activity.showErrorWithCode(errorCode, errMsg);
            }
        });
    }

    @Override
    public void onCancel() {

    }
}
