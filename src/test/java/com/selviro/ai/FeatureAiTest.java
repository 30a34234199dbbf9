/*
 * Robolectric tests that drive the FeatureAi singleton as a host would: configure it with init and
 * chained setters, call its start methods, then read the intent the shadow application recorded to
 * see which activity would open. Settings land in other singletons (AppSettings, UserManager,
 * ChinaMobileAiManager, DataReportManager), so the tests check them there. The home type and user
 * module settings changed in one test are put back at its end.
 */
package com.selviro.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.selviro.ai.data.ChinaMobileAiConfig;
import com.selviro.ai.ui.AIChatActivity;
import com.selviro.ai.ui.AIDrawActivity;
import com.selviro.ai.ui.CallTranslationActivity;
import com.selviro.ai.ui.ConvTranslationActivity;
import com.selviro.ai.ui.FreeTalkActivity;
import com.selviro.ai.ui.MachineTranslationActivity;
import com.selviro.ai.ui.RecordListActivity;
import com.selviro.ai.ui.SimulInterpActivity;
import com.selviro.ai.ui.AIHomeActivity;
import com.selviro.ai.ui.AIHomeRecordCardActivity;
import com.selviro.ai.ui.AIImageUnderstandingActivity;
import com.selviro.ai.ui.AiAuthProxyActivity;
import com.selviro.ai.ui.LoginActivity;
import com.selviro.ai.ui.VoiceTranslationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.ChinaMobileAiManager;
import unnamed.Constants;
import unnamed.DataReportManager;
import unnamed.UserManager;

/**
 * The jobs of FeatureAi, run as the host app runs them. FeatureAi is a process-wide singleton whose
 * device id a host cannot clear; each test starts without one.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureAiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. The field is private and has no public clearer, so it is reached by
     * reflection; renaming it in FeatureAi makes every test fail with NoSuchFieldException.
     */
    @Before
    public void clearDeviceId() throws Exception {
        Field deviceId = FeatureAi.class.getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        deviceId.set(FeatureAi.getInstance(), null);
    }

    /**
     * Pops the oldest start recorded by the shadow application, or returns null when none is
     * queued; each call consumes one intent.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startAIHomeWithoutDeviceIdOpensNothing() {
        FeatureAi.getInstance().init(app);
        FeatureAi.getInstance().startAIHome();
        // Without a device id, startAIHome records no start at all.
        assertNull(nextStarted());
    }

    @Test
    public void initAndSettersStoreWhereTheCodeReads() {
        FeatureAi ai = FeatureAi.getInstance();
        ai.init(app);
        ChinaMobileAiConfig config = new ChinaMobileAiConfig();
        // Each setter returns the same FeatureAi, so the chain configures one instance; the third
        // argument of setDeviceAuthInfo becomes the licence and the fourth of setDevicePayInfo
        // becomes the device name, as the asserts below read.
        ai.setForceUseEarphone(false).setShowHomeBack(false).setAuthType(3)
                .setDeviceAuthInfo("bid", "pid", "LIC-1").setDevicePayInfo("cid", "bid2", "pid2", "Earbuds")
                .setChinaMobileAiConfig(config).setUmAppKey("um-key").setDeepSeekParam("https://h5.test", "7");
        assertFalse(AppSettings.getInstance().isForceUseEarphone());
        assertFalse(AppSettings.getInstance().isShowHomeBack());
        assertEquals("LIC-1", UserManager.getInstance().getLicense());
        assertEquals("Earbuds", AppSettings.getInstance().getDeviceName());
        assertSame(config, ChinaMobileAiManager.getInstance().getConfig());
        assertEquals("um-key", DataReportManager.getInstance().getUmAppKey());
        String url = ai.getDeepSeekUrl("user-1", true);
        assertTrue(url, url.startsWith("https://h5.test/h6/#/?channel=7&userId=user-1&time="));
        // After time come a sign of 64 lowercase hex digits, a lang value without '&', and finally
        // theme=dark, which ends the URL when the second argument is true.
        assertTrue(url, url.matches(".*&sign=[0-9a-f]{64}&lang=[^&]*&theme=dark"));
    }

    @Test
    public void startAIHomeOpensTheHomeOfItsTypeOrTheForcedLogin() {
        FeatureAi ai = FeatureAi.getInstance();
        ai.init(app);
        ai.setDeviceId("device-1").startAIHome();
        Intent home = nextStarted();
        assertEquals(AIHomeActivity.class.getName(), home.getComponent().getClassName());
        // setup drives the activity through its creation, so its binding exists before the
        // visibility checks.
        AIHomeActivity activity = Robolectric.buildActivity(AIHomeActivity.class, home).setup().get();
        assertEquals(View.VISIBLE, activity.binding.btnAiChat.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnMachineTranslation.getVisibility());

        AppSettings.getInstance().setHomeType(Constants.HOME_TYPE_RECORD_CARD);
        ai.startAIHome();
        Intent recordCardHome = nextStarted();
        assertEquals(AIHomeRecordCardActivity.class.getName(), recordCardHome.getComponent().getClassName());
        AIHomeRecordCardActivity recordCard = Robolectric.buildActivity(AIHomeRecordCardActivity.class, recordCardHome).setup().get();
        assertEquals(View.VISIBLE, recordCard.binding.layoutAiChat.getVisibility());
        // Put back because AppSettings outlives this test in the same process.
        AppSettings.getInstance().setHomeType(0);

        // With the user module on, login forced and no user signed in during this test,
        // startAIHome opens LoginActivity instead of a home.
        ai.enableUserModule(true).setForceLogin(true).startAIHome();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        ai.enableUserModule(false);
    }

    @Test
    public void everyStartGoesThroughTheAuthProxyWithItsTarget() {
        FeatureAi ai = FeatureAi.getInstance();
        ai.init(app);
        ai.setDeviceId("device-1");
        // Insertion order is kept, so the starts run and are checked in the listed order; each
        // value is the activity the proxy must wrap.
        Map<Runnable, Class<?>> starts = new LinkedHashMap<>();
        starts.put(ai::startAIChat, AIChatActivity.class);
        starts.put(ai::startAIDraw, AIDrawActivity.class);
        starts.put(ai::startFreeTalk, FreeTalkActivity.class);
        starts.put(ai::startConvTranslation, ConvTranslationActivity.class);
        starts.put(ai::startSimulInterp, SimulInterpActivity.class);
        starts.put(ai::startMachineTranslation, MachineTranslationActivity.class);
        starts.put(ai::startRecordSummary, RecordListActivity.class);
        starts.put(ai::startCallTranslation, CallTranslationActivity.class);
        starts.put(ai::startVoiceTranslation, VoiceTranslationActivity.class);
        for (Map.Entry<Runnable, Class<?>> start : starts.entrySet()) {
            start.getKey().run();
            Intent proxy = nextStarted();
            assertEquals(AiAuthProxyActivity.class.getName(), proxy.getComponent().getClassName());
            // The real target travels inside the proxy intent as a parcelable extra under
            // targetIntentKey.
            Intent target = proxy.getParcelableExtra(AiAuthProxyActivity.targetIntentKey);
            assertEquals(start.getValue().getName(), target.getComponent().getClassName());
        }
    }

    @Test
    public void startAIImageUnderstandingRejectsMissingOrEmptyFilesAndPassesRealBytes() throws Exception {
        FeatureAi ai = FeatureAi.getInstance();
        ai.init(app);
        ai.setDeviceId("device-1");
        File dir = app.getCacheDir();
        ai.startAIImageUnderstanding(new File(dir, "missing.jpg"));
        File empty = new File(dir, "empty.jpg");
        empty.createNewFile();
        ai.startAIImageUnderstanding(empty);
        // One check covers both calls, since a start from either would still be queued here.
        assertNull(nextStarted());

        // Values wrap when cast, so they run 0 to 127 and then -128 upward; i = 200 stores -56.
        // The 5000 bytes make a non-empty file whose content can be compared exactly.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File image = new File(dir, "image.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }
        ai.startAIImageUnderstanding(image);
        assertEquals(AIImageUnderstandingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The activity receives the image through this static field, and the whole array must
        // match the file's bytes.
        assertArrayEquals(bytes, AIImageUnderstandingActivity.pendingImageBytes);
    }
}
