/*
 * Robolectric tests of SettingsActivity. setUp saves every shared setting, the device id and the
 * default locale that the tests change, then writes known values, so each option row starts from a
 * known label. tearDown writes the saved values back for the tests that follow. The tests drive
 * the screen through its binding: they tap rows, choose entries in the option picker or confirm
 * dialog, and read the stored results from AppSettings. Other checks cover the stored values after
 * recreation, a language that holds after the host runs init again, and the licence server's
 * refusal in both licence flows.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.king.camera.scan.ScanSource;
import com.selviro.ai.FeatureAi;
import com.selviro.ai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import unnamed.ActivityStackManager;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfirmDialog;
import unnamed.Constants;
import unnamed.LocaleUtils;
import unnamed.OptionPickerDialog;
import unnamed.PrefsCache;
import unnamed.ThemeUtils;
import unnamed.UserManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    /** The shared settings this test changes, kept to be put back for the tests that follow. */
    private boolean oversea, voice, languageSelect, themeSelect, microsoft, earphone, reScan, broadcast, assistant, wakeUp;
    /**
     * Each of these is read from AppSettings before any setter runs and written back in tearDown.
     */
    private int speed, theme, serverType, node;
    private String deviceId;
    private Locale locale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        AppContextProvider.setContext(app);
        StandInServer.start();
        AppSettings settings = AppSettings.getInstance();
        oversea = settings.isEnableOversea();
        voice = settings.isEnableVoice();
        languageSelect = settings.isShowLanguageSelect();
        themeSelect = settings.isShowThemeSelect();
        microsoft = settings.isUseMicrosoftTranslation();
        earphone = settings.isForceUseEarphone();
        reScan = settings.isShowReScan();
        broadcast = settings.isAutoBroadcast();
        assistant = settings.isVoiceAssistantShow();
        wakeUp = settings.isVoiceWakeUp();
        speed = settings.getTtsSpeed();
        theme = settings.getThemeMode();
        serverType = settings.getServerType();
        node = settings.getMsServerNode();
        deviceId = UserManager.getInstance().getDeviceId();
        // Saved so tearDown can both set and apply the system locale again after the English and
        // German picks.
        locale = Locale.getDefault();
        // These values fix the starting labels: speed 50 shows normal, node 1 shows east US, theme
        // 0 shows follow-system, and all three switches start checked.
        settings.setEnableOversea(true);
        settings.setEnableVoice(true);
        settings.setShowLanguageSelect(true);
        settings.setShowThemeSelect(true);
        settings.setUseMicrosoftTranslation(true);
        settings.setForceUseEarphone(false);
        settings.setShowReScan(true);
        settings.setTtsSpeed(50);
        settings.setThemeMode(0);
        settings.setServerType(Constants.SERVER_TYPE_CHINA);
        settings.setMsServerNode(1);
        settings.setAutoBroadcast(true);
        settings.setVoiceAssistantShow(true);
        settings.setVoiceWakeUp(true);
        UserManager.getInstance().setDeviceId("settings-device-1");
        // The camera permission lets the scan-licence flow start QRCodeScanActivity, and the other
        // two permissions cover the recording and Bluetooth paths the screen may touch.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        AppSettings settings = AppSettings.getInstance();
        // Oversea is switched on while the saved server type is written back, and it takes its own
        // saved value only on the next line.
        settings.setEnableOversea(true);
        settings.setServerType(serverType);
        settings.setEnableOversea(oversea);
        settings.setEnableVoice(voice);
        settings.setVoiceAssistantShow(assistant);
        settings.setVoiceWakeUp(wakeUp);
        settings.setShowLanguageSelect(languageSelect);
        settings.setShowThemeSelect(themeSelect);
        settings.setUseMicrosoftTranslation(microsoft);
        settings.setForceUseEarphone(earphone);
        settings.setShowReScan(reScan);
        settings.setAutoBroadcast(broadcast);
        settings.setTtsSpeed(speed);
        settings.setThemeMode(theme);
        settings.setMsServerNode(node);
        UserManager.getInstance().setDeviceId(deviceId);
        ThemeUtils.setNightMode(-1);
        Locale.setDefault(locale);
        LocaleUtils.applyLocale(locale);
    }

    @Test
    public void optionsShowStoredValues_pickerWritesBack_themeAndLanguageRecreate() {
        // setup() takes the activity through create, start and resume, so the binding shows the
        // values written in setUp.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals(activity.getString(R.string.ysai_normal), text(activity.binding.speedText));
        assertEquals(activity.getString(R.string.ysai_server_type_china), text(activity.binding.serverTypeText));
        assertEquals(activity.getString(R.string.ysai_ms_server_node_east_us), text(activity.binding.msServerNodeText));
        assertEquals(activity.getString(R.string.ysai_theme_mode_follow_system), text(activity.binding.themeText));
        assertTrue(activity.binding.autoBroadcastSwitch.isChecked());
        assertTrue(activity.binding.voiceAssistantSwitch.isChecked());
        assertTrue(activity.binding.wakeUpSwitch.isChecked());

        activity.binding.speedItem.performClick();
        // Picker row 2 stores a speed of 70; after recreation the speed row reads fast instead of
        // normal.
        pick(activity, 2);
        assertEquals(70, AppSettings.getInstance().getTtsSpeed());

        activity.binding.serverSwitchItem.performClick();
        // The server row asks for confirmation in messageDialog before it opens the picker, so the
        // picker is used only after confirm.
        confirm(activity);
        // The row is found by its label, so the check does not depend on where the Europe entry
        // sits in the option list.
        pick(activity, activity.serverTypeOptions.indexOf(activity.getString(R.string.ysai_server_type_europe)));
        assertEquals(Constants.SERVER_TYPE_EUROPE, AppSettings.getInstance().getServerType());

        activity.binding.msServerNodeItem.performClick();
        // Row 3 stores node 3, which the recreated screen shows as east Asia.
        pick(activity, 3);
        assertEquals(3, AppSettings.getInstance().getMsServerNode());

        // The switch is marked pressed before the click, in the same way for each switch the test
        // turns off.
        activity.binding.autoBroadcastSwitch.setPressed(true);
        activity.binding.autoBroadcastSwitch.performClick();
        assertEquals(false, AppSettings.getInstance().isAutoBroadcast());
        activity.binding.wakeUpSwitch.setPressed(true);
        activity.binding.wakeUpSwitch.performClick();
        assertEquals(false, AppSettings.getInstance().isVoiceWakeUp());
        // Turning wake-up off leaves the voice-assistant setting as it was.
        assertTrue(AppSettings.getInstance().isVoiceAssistantShow());

        // Theme: the choice is stored and every open screen is recreated.
        activity.binding.themeItem.performClick();
        pick(activity, 2);
        assertEquals(2, AppSettings.getInstance().getThemeMode());
        // Recreation is posted to the main looper, so the new instance exists only after this
        // idle.
        ShadowLooper.idleMainLooper();
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        assertTrue(top instanceof SettingsActivity);
        // The top of the activity stack is a new SettingsActivity object, which shows the old one
        // was recreated and not reused.
        assertNotSame(activity, top);
        SettingsActivity restarted = (SettingsActivity) top;
        // Every label is read from the recreated instance, which shows each choice was stored and
        // not just kept in the old views.
        assertEquals(activity.getString(R.string.ysai_fast), text(restarted.binding.speedText));
        assertEquals(activity.getString(R.string.ysai_server_type_europe), text(restarted.binding.serverTypeText));
        assertEquals(activity.getString(R.string.ysai_ms_server_node_east_asia), text(restarted.binding.msServerNodeText));
        assertEquals(activity.getString(R.string.ysai_theme_mode_dark), text(restarted.binding.themeText));
        assertEquals(false, restarted.binding.autoBroadcastSwitch.isChecked());
        assertEquals(false, restarted.binding.wakeUpSwitch.isChecked());
        assertTrue(restarted.binding.voiceAssistantSwitch.isChecked());

        // Language: English is applied and the screens are recreated again.
        restarted.binding.languageItem.performClick();
        // Picker row 1 is English; after the looper runs, the next top activity carries an "en"
        // configuration.
        pick(restarted, 1);
        ShadowLooper.idleMainLooper();
        SettingsActivity again = (SettingsActivity) ActivityStackManager.getInstance().getTopActivity();
        assertNotSame(restarted, again);
        assertEquals("en", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(again.getString(R.string.ysai_language_select_english), text(again.binding.languageText));
    }

    @Test
    public void languageChosenInSettingsHoldsAfterInitRunsAgain() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.binding.languageItem.performClick();
        // Picker row 5 is the German entry that the reopened screen is expected to show.
        pick(activity, 5);
        // a restart: the process comes up in the system's language, then the host runs init
        LocaleUtils.applyLocale(locale);
        FeatureAi.getInstance().init(app);
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The German label shows the stored choice survived both the system locale being reapplied
        // and init running again.
        assertEquals(reopened.getString(R.string.ysai_language_select_german), text(reopened.binding.languageText));
    }

    @Test
    public void licenceActionsEndInTheRefusal() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The text each licence message is expected to carry after its action's own prefix.
        String refusal = "（40301）\nlicence code refused";

        // Online activation: the licence server refuses; the activation wording is used.
        assertEquals(View.VISIBLE, activity.binding.onlineActivationItem.getVisibility());
        activity.binding.onlineActivationItem.performClick();
        // The licence request is answered off the main thread, so the dialog is awaited in real
        // time rather than found after one idle.
        waitFor(() -> activity.messageDialog.isAdded());
        assertEquals(activity.getString(R.string.ysai_auth_fail) + refusal, text(activity.messageDialog.messageView));
        confirm(activity);

        // Scan licence: the scanned licence is switched to after the device is confirmed; refused.
        activity.binding.scanLicenseItem.performClick();
        // The scan flow asks for confirmation first, and only then starts the scanner for a
        // result.
        confirm(activity);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // The code is queued before the scanner is built, so the scanner can find it during setup
        // and finish with a result.
        ScanSource.offer("LICENCE-CODE-1");
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, scan).setup().get();
        // Passes the scanner's result code and intent back to the settings screen, as the system
        // would when the scanner closes.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.deviceConfirmDialog.isAdded());
        activity.deviceConfirmDialog.confirmView.performClick();
        waitFor(() -> activity.messageDialog.isAdded());
        assertEquals(activity.getString(R.string.ysai_unbind_failed) + refusal, text(activity.messageDialog.messageView));
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /**
     * Idles first so the dialog has been added, fails if it is not showing, and idles again so the
     * work posted by the confirm has run.
     */
    private static void confirm(SettingsActivity activity) {
        ShadowLooper.idleMainLooper();
        ConfirmDialog dialog = activity.messageDialog;
        assertTrue(dialog.isAdded());
        dialog.confirmView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row at position in the open option picker, then its confirm button. */
    private static void pick(SettingsActivity activity, int position) {
        ShadowLooper.idleMainLooper();
        OptionPickerDialog picker = activity.optionPicker;
        assertTrue(picker.isAdded());
        RecyclerView list = picker.binding.recyclerView;
        // An exact 1080 by 8000 size lays out far more rows than the pickers hold, so the holder
        // for any position used here exists; findViewHolderForAdapterPosition returns null for
        // rows that were not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(row);
        row.itemView.performClick();
        picker.binding.confirmText.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most 15 s of real time, running due main-looper work every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of ending the loop quietly.
                throw new AssertionError(e);
            }
        }
        // After a timeout the final check fails with a plain assertion rather than a timeout
        // message.
        assertTrue(condition.getAsBoolean());
    }
}
