/*
 * Runs MachineTranslationActivity against the StandInServer on two translation paths. One is the
 * Microsoft setting with picked and swapped languages; the other is the iFlytek path, with the
 * SparkChain SDK first unloaded and then started by FeatureAi. translate() types text, presses the
 * button and runs the main looper until the button is enabled again. The button comes back whether
 * the request succeeded or failed. The Microsoft setting is captured when the test object is built
 * and restored in tearDown, which also resets the oversea flag.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.SpeechTestSupport.pick;

import android.app.Application;

import com.iflytek.sparkchain.core.SparkChain;
import com.selviro.ai.FeatureAi;
import com.selviro.ai.R;

import org.junit.After;
import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class MachineTranslationActivityTest {

    /**
     * Read when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final boolean microsoft = AppSettings.getInstance().isUseMicrosoftTranslation();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextProvider.setContext(app);
        // Preferences are bound to the app before the activity reads or writes the mt_lang keys.
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        StandInServer.start();
    }

    @After
    public void tearDown() {
        AppSettings.getInstance().setUseMicrosoftTranslation(microsoft);
        AppSettings.getInstance().setOversea(false);
    }

    @Test
    public void pickedAndSwappedLanguagesAreStored_twoTextsTranslatedBetweenThem_emptyTextIsRefused() {
        AppSettings.getInstance().setUseMicrosoftTranslation(true);
        MachineTranslationActivity activity = Robolectric.buildActivity(MachineTranslationActivity.class).setup().get();
        pick(activity, activity.srcLangView, "ja-JP");
        pick(activity, activity.outLangView, "en-US");
        // After picking ja-JP as source and en-US as output, swap stores en-US in and ja-JP out.
        activity.swapView.performClick();
        assertEquals("en-US", PrefsCache.getInstance().getString("mt_lang_in", ""));
        assertEquals("ja-JP", PrefsCache.getInstance().getString("mt_lang_out", ""));

        // After the swap the output language is ja-JP, which prefixes each result.
        assertEquals("[ja-JP] Hello", translate(activity, "Hello"));
        assertEquals("[ja-JP] Good morning", translate(activity, "Good morning"));

        // Whitespace-only input is refused with the hint toast and leaves the previous result on
        // screen.
        activity.inputText.setText("   ");
        activity.translateButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ysai_machine_translation_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("[ja-JP] Good morning", activity.resultText.getText().toString());
    }

    @Test
    public void aFailedTranslationBringsTheButtonBack_anOverseasHostGetsTheSdkStarted() {
        FeatureAi.getInstance().setOversea(true);
        SparkChain.getInst().unInit();
        MachineTranslationActivity activity = Robolectric.buildActivity(MachineTranslationActivity.class).setup().get();
        // With the SDK uninitialised the iFlytek request fails: the result stays empty and the
        // failure toast shows, yet the button comes back.
        assertEquals("", translate(activity, "你好"));   // iFlytek ITS, SDK not started
        assertEquals(activity.getString(R.string.ysai_machine_translation_failed), ShadowToast.getTextOfLatestToast());

        // init starts the SDK again under the oversea setting, after which the same text
        // translates into the activity's outLang.
        FeatureAi.getInstance().init(app);
        assertEquals("[" + activity.outLang + "] 你好", translate(activity, "你好"));
        assertEquals("[" + activity.outLang + "] 早上好", translate(activity, "早上好"));
    }

    /** Types the text, presses translate and waits until the button is back; the result shown. */
    private static String translate(MachineTranslationActivity activity, String text) {
        activity.inputText.setText(text);
        activity.translateButton.performClick();
        // Allows up to 15 s of wall time; if the button is still disabled by then, the assertion
        // below fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!activity.translateButton.isEnabled() && System.currentTimeMillis() < end) {
            // Each pass runs pending main-thread work, including the callback that re-enables the
            // button.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.translateButton.isEnabled());
        return activity.resultText.getText().toString();
    }
}
