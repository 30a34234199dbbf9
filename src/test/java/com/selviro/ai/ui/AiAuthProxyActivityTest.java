/*
 * Checks the gate activity that sits in front of a feature screen. Given a target intent in its
 * extras, it must not start that target while the licence check fails, and with no target it
 * finishes at once. The first test prepares the app context, the local server, config, settings,
 * device id and permissions, builds the activity, then pumps the main looper until a TipDialog is
 * attached. shownTip scans the fragment manager for that dialog.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.selviro.ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfigManager;
import unnamed.TipDialog;
import unnamed.UserManager;

/**
 * The licence gate in front of every feature: AiAuthProxyActivity asks AuthHelper, which asks the
 * licence server (the stand-in always refuses: the device is not activated), so the user is asked to
 * scan a licence code and the target screen never opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AiAuthProxyActivityTest {

    @Test
    public void refusedLicenceAsksForALicenceScanAndOpensNoTarget() {
        Application app = RuntimeEnvironment.getApplication();
        // These steps come before buildActivity so that the check started during setup already
        // sees the context, server config and device id.
        AppContextProvider.setContext(app);
        StandInServer.start();
        ConfigManager.getInstance().init();
        AppSettings.getInstance().setForceUseEarphone(false);
        UserManager.getInstance().setDeviceId("device-1");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT);
        Intent proxy = new Intent(app, AiAuthProxyActivity.class)
                .putExtra(AiAuthProxyActivity.targetIntentKey, new Intent(app, MachineTranslationActivity.class));
        AiAuthProxyActivity activity = Robolectric.buildActivity(AiAuthProxyActivity.class, proxy).setup().get();

        // The licence answer arrives asynchronously, so the loop advances the main looper in 100
        // ms steps for up to 10 s of wall time. If no tip ever appears, the loop ends and the
        // assertion below fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (shownTip(activity) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        TipDialog tip = shownTip(activity);
        // A missing dialog yields null here, so the failure shows the expected text against null
        // rather than throwing a NullPointerException.
        assertEquals(activity.getString(R.string.ysai_auth_tip), tip == null ? null : String.valueOf(tip.message));
        // null means the target MachineTranslationActivity was never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserManager.getInstance().isAuthorized());
    }

    @Test
    public void withoutTargetTheProxyCloses() {
        AiAuthProxyActivity activity = Robolectric.buildActivity(AiAuthProxyActivity.class).setup().get();
        // With no target extra, the activity finishes during setup itself.
        assertTrue(activity.isFinishing());
    }

    private static TipDialog shownTip(AiAuthProxyActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // isAdded skips dialogs that are created but not attached or already dismissed; the
            // first attached one is returned.
            if (fragment instanceof TipDialog && fragment.isAdded()) {
                return (TipDialog) fragment;
            }
        }
        return null;
    }
}
