/*
 * Opens the AI home through FeatureAi.startAIHome and checks what its buttons do, with
 * StandInServer running and the FeatureAi singleton set up before every test. openHome takes the
 * intent that startAIHome records on the application's shadow and builds that activity, so the
 * screen gets exactly what a real launch would deliver. FeatureAi keeps its flags between tests,
 * so a test that changes one sets it back at the end. Background work is awaited by polling,
 * either by idling the main looper in 100 ms steps or by sleeping the test thread, under a 10 s
 * limit.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.selviro.ai.FeatureAi;
import com.selviro.ai.R;
import com.selviro.ai.data.ChinaMobileAiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import stubs.server.StandInServer;
import unnamed.AppSettings;
import unnamed.ChinaMobileAiManager;
import unnamed.DeviceManager;

/**
 * The buttons of the AI home opened by FeatureAi.startAIHome.
 */
@RunWith(RobolectricTestRunner.class)
public class AIHomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The returned server is not kept; the home screen only needs it running.
        StandInServer.start();
        FeatureAi.getInstance().init(app);
        FeatureAi.getInstance().setDeviceId("device-1").setForceUseEarphone(false);
        // Notification, microphone and Bluetooth permissions are granted up front, so permission
        // checks pass under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    private AIHomeActivity openHome() {
        // startAIHome starts the activity from the application context; the shadow records that
        // intent instead of launching it.
        FeatureAi.getInstance().startAIHome();
        Intent home = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(AIHomeActivity.class, home).setup().get();
    }

    @Test
    public void settingsShowAndHideTheirButtons() {
        // The flags are read when the home is built, so they are set before openHome and reset
        // afterwards for the tests that follow.
        FeatureAi.getInstance().setShowFreeTalk(false).setShowRecordSummary(true).setShowDiscovery(true);
        AIHomeActivity activity = openHome();
        assertEquals(View.GONE, activity.binding.btnFreeTalk.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnRecordList.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.layoutExtraFeature.getVisibility());
        FeatureAi.getInstance().setShowFreeTalk(true).setShowRecordSummary(false).setShowDiscovery(false);
    }

    @Test
    public void featureButtonStopsAtTheRefusedLicence() {
        AIHomeActivity activity = openHome();
        activity.binding.btnAiChat.performClick();
        // Up to 10 s of wall time, advancing the main looper 100 ms at a time until the licence
        // dialog is added.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.mainDialog.isAdded() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(activity.getString(R.string.ysai_auth_tip), String.valueOf(activity.mainDialog.message));
        // With the licence refused, the auth tip is shown and no feature screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sleepMusicOpensItsWebPage() {
        FeatureAi.getInstance().setShowDiscovery(true);
        AIHomeActivity activity = openHome();
        activity.binding.btnSleepMusic.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The URL is passed as the failure message so a mismatch shows what was built.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/sleep_music"));
        FeatureAi.getInstance().setShowDiscovery(false);
    }

    @Test
    public void chinaMobilePageOfTheConfiguredDeviceOpensInWebActivity() throws InterruptedException {
        // The config is attached and init is called again so the manager picks it up.
        FeatureAi.getInstance().setChinaMobileAiConfig(new ChinaMobileAiConfig()
                .setProductId("p1").setProductKey("k1").setDeviceNo("SN9")).init(app);
        // This one deadline bounds both the token wait and the page wait, so together they get 10
        // s.
        long end = System.currentTimeMillis() + 10000;
        // The access token arrives off the main thread, so the test thread sleeps rather than
        // idling the looper.
        while (ChinaMobileAiManager.getInstance().getAccessToken() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        AIHomeActivity activity = openHome();
        // as the China Mobile button does once the licence check has passed
        activity.fetchChinaMobileDeviceInfo();
        Intent page = null;
        while (page == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            page = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The page URL carries the product id and the device number from the config; the product
        // key is not part of it.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/chinamobile/page?productId=p1&deviceNo=SN9"));
        FeatureAi.getInstance().setChinaMobileAiConfig(null);
    }

    @Test
    public void connectedBluetoothDeviceIsPickedFromTheDeviceList() {
        // Automatic device updating is what makes the ACL_CONNECTED broadcast below set the
        // current device.
        FeatureAi.getInstance().setAutoUpdateDeviceInfo(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice buds = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(buds).setName("Buds");
        shadowOf(adapter).setBondedDevices(Collections.singleton(buds));
        AIHomeActivity activity = openHome();

        // The connected broadcast for the bonded device makes it current and shows the device-list
        // icon.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11:22:33:44:55", DeviceManager.getInstance().getCurrentDevice().getMac());
        assertEquals(View.VISIBLE, activity.binding.ivDeviceList.getVisibility());

        // The current device is cleared so the later name check can only pass through the picker.
        DeviceManager.getInstance().setCurrentDevice(null);
        activity.binding.ivDeviceList.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is the latest AlertDialog; its first list entry is the single bonded device.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buds", DeviceManager.getInstance().getCurrentDevice().getDeviceName());
        assertEquals("Buds", activity.binding.tvDeviceName.getText().toString());
        FeatureAi.getInstance().setAutoUpdateDeviceInfo(false);
    }

    @Test
    public void finishAllClosesEveryScreen() {
        AIHomeActivity home = openHome();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // finishAll ends every open screen, including one not started from the home.
        FeatureAi.getInstance().finishAll();
        assertTrue(home.isFinishing());
        assertTrue(login.isFinishing());
    }
}
