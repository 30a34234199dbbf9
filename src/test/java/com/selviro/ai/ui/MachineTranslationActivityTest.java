package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selviro.ai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.PrefsCache;
import unnamed.TranslatorApiClient;

@RunWith(RobolectricTestRunner.class)
public class MachineTranslationActivityTest {

    private final boolean microsoft = AppSettings.getInstance().isUseMicrosoftTranslation();

    @After
    public void tearDown() {
        TranslatorApiClient.setBaseUrl(TranslatorApiClient.DEFAULT_BASE_URL);
        AppSettings.getInstance().setUseMicrosoftTranslation(microsoft);
    }

    @Test
    public void twoTextsAreTranslatedInTurn_emptyTextIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        StandInServer server = StandInServer.start();
        TranslatorApiClient.setBaseUrl(server.baseUrl() + "/");
        AppSettings.getInstance().setUseMicrosoftTranslation(true);

        MachineTranslationActivity activity = Robolectric.buildActivity(MachineTranslationActivity.class).setup().get();
        for (String text : new String[]{"你好", "早上好"}) {
            activity.inputText.setText(text);
            activity.translateButton.performClick();
            String expected = "[" + activity.outLang + "] " + text;
            long end = System.currentTimeMillis() + 15000;
            while (!expected.equals(activity.resultText.getText().toString()) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
            }
            assertEquals(expected, activity.resultText.getText().toString());
        }

        activity.inputText.setText("   ");
        activity.translateButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ysai_machine_translation_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("[" + activity.outLang + "] 早上好", activity.resultText.getText().toString());
    }
}
