/*
 * Drives the About screen under Robolectric. It checks the app name and the V-prefixed version,
 * then clicks each link row and reads the next started activity to confirm that a WebActivity
 * opens with that row's address, and that the feedback row opens FeedbackActivity. Last, it
 * installs a built CardRecordService as the static INSTANCE, clicks the withdraw-consent row,
 * confirms the dialog found under the activity's tag, and expects the service to have stopped
 * itself. tearDown clears INSTANCE so that static does not carry into later tests.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.selviro.ai.FeatureAi;
import com.selviro.ai.service.CardRecordService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppInfoUtils;
import unnamed.AppSettings;
import unnamed.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() {
        // The test assigns this static, so clearing it here keeps the built service from being
        // seen by other tests in the same process.
        CardRecordService.INSTANCE = null;
    }

    @Test
    public void showsNameAndVersion_itemsOpenPages_confirmClosesSession() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(activity.getString(com.selviro.ai.R.string.app_name),
                activity.binding.appNameText.getText().toString());
        assertEquals("V" + AppInfoUtils.getVersionName(activity), activity.binding.versionText.getText().toString());

        // The pages the host gives (FeatureAi.addAgreementUrl, addPolicyUrl, addActiveAgreementUrl).
        FeatureAi.getInstance().addAgreementUrl("en", "http://127.0.0.1/agreement");
        FeatureAi.getInstance().addPolicyUrl("en", "http://127.0.0.1/privacy");
        // The licence row reads its address from the help URL in AppSettings, not from FeatureAi
        // as the agreement and privacy rows do.
        AppSettings.getInstance().setHelpUrl("en", "http://127.0.0.1/licence");
        View[] items = {activity.binding.userAgreementItem, activity.binding.privacyItem, activity.binding.licenseItem};
        String[] urls = {"http://127.0.0.1/agreement", "http://127.0.0.1/privacy", "http://127.0.0.1/licence"};
        // items and urls are paired by index. getNextStartedActivity pops one intent per call, so
        // each click must start exactly one activity, or every later comparison shifts by one.
        for (int i = 0; i < items.length; i++) {
            items[i].performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("url"));
        }
        activity.binding.feedbackItem.performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A running background recording is the current session; confirming withdrawal closes it.
        CardRecordService service = Robolectric.buildService(CardRecordService.class).get();
        // The service is only built, not started; the withdrawal path reaches it through this
        // static field.
        CardRecordService.INSTANCE = service;
        activity.binding.cancelAgreeItem.performClick();
        // Showing a dialog fragment commits asynchronously, so the main looper must run before the
        // fragment manager can find the dialog by tag.
        ShadowLooper.idleMainLooper();
        ConfirmDialog dialog = (ConfirmDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.tag);
        assertNotNull(dialog);
        assertEquals(activity.getString(com.selviro.ai.R.string.ysai_cancel_agree),
                ((TextView) dialog.requireView().findViewById(com.selviro.ai.R.id.tv_confirm_title)).getText().toString());
        dialog.requireView().findViewById(com.selviro.ai.R.id.tv_confirm_ok).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records a stopSelf call on the service, so this proves that the confirm
        // click reached the running recording.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
