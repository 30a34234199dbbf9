/*
 * Feedback page (opened from About and Settings): the user writes the feedback and Send hands it
 * to an email app, addressed to the support address that Settings' contact row also uses.
 */
package com.selviro.ai.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityFeedbackBinding;
import unnamed.ClickAction;
import unnamed.Logger;
import unnamed.StringUtils;
import unnamed.ToastUtil;

public class FeedbackActivity extends BaseActivity<ActivityFeedbackBinding> {

    /**
     * The recipient of the mailto Uri built in sendFeedback.
     */
    public static final String SUPPORT_EMAIL = "support@mail.example";

    @Override
    public ActivityFeedbackBinding inflateBinding() {
        return ActivityFeedbackBinding.inflate(getLayoutInflater());
    }

    @Override
    public void bindListeners() {
        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnSend.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Trimmed first, so text made only of spaces counts as empty.
                sendFeedback(binding.etFeedback.getText().toString().trim());
            }
        });
    }

    public final void sendFeedback(String text) {
        if (StringUtils.isEmpty(text)) {
            ToastUtil.show(this, getString(R.string.foundation_feedback_empty));
            return;
        }
        // SENDTO with a mailto Uri lets only apps that handle email answer; the subject and body
        // travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.foundation_feedback_title));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The page closes only once an email app has taken the intent; when there is none, the
            // exception keeps the page and the typed text and shows a toast.
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "No email client installed.");
            ToastUtil.show(this, getString(R.string.foundation_feedback_no_mail_app));
        }
    }
}
