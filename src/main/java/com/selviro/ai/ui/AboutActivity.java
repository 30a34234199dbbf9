/*
 * Shows the app name and version and opens the agreement, privacy, feedback and license pages
 * through AppInfoUtils. Withdrawing agreement goes through a confirm dialog whose confirm closes
 * the current RecordSession, if there is one.
 */
package com.selviro.ai.ui;

import android.annotation.SuppressLint;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityAboutBinding;
import unnamed.AppInfoUtils;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.RecordManager;
import unnamed.RecordSession;

public class AboutActivity extends BaseActivity<ActivityAboutBinding> {

    /**
     * Created on first use and reused for later calls; the isAdded check stops a second tap from
     * showing it twice.
     */
    public ConfirmDialog cancelAgreeDialog;


    @Override
    public ActivityAboutBinding inflateBinding() {
        return ActivityAboutBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
    }

    @Override
    public void bindListeners() {
        binding.backButton.setOnClickListener(v -> finish());

        binding.userAgreementItem.setOnClickListener(v -> AppInfoUtils.openUserAgreement(this));

        binding.privacyItem.setOnClickListener(v -> AppInfoUtils.openPrivacyPolicy(this));

        binding.feedbackItem.setOnClickListener(v -> AppInfoUtils.openFeedback(this));

        binding.licenseItem.setOnClickListener(v -> AppInfoUtils.openLicense(this));

        binding.cancelAgreeItem.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showCancelAgreeDialog();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupWindow() {
        // The version name is shown with a "V" in front of it.
        binding.versionText.setText("V" + AppInfoUtils.getVersionName(this));
        binding.appNameText.setText(AppInfoUtils.getAppName(this));
    }

    public final void showCancelAgreeDialog() {
        if (cancelAgreeDialog == null) {
            cancelAgreeDialog = new ConfirmDialog();
        }
        if (cancelAgreeDialog.isAdded()) {
            return;
        }
        cancelAgreeDialog.setTitle(getString(R.string.ysai_cancel_agree));
        cancelAgreeDialog.setMessage(getString(R.string.ysai_cancel_agree_tip));
        cancelAgreeDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirming only closes the session RecordManager currently holds; when there is
                // none, nothing happens.
                RecordSession session = RecordManager.getInstance().getSession();
                if (session != null) {
                    session.close();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        cancelAgreeDialog.show(getSupportFragmentManager(), tag);
    }
}
