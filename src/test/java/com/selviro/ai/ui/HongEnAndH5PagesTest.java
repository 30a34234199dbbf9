/*
 * Checks FeatureAi's two page launchers, startHongEnPage and startAiH5Page, against their show
 * flags and against a target screen that is already open. Each launch is read from the
 * application's shadow as the next started intent. FeatureAi gets a fixed device id and a
 * StandInServer base URL. The old flags and device id are put back in finally, because FeatureAi
 * and AppSettings are shared singletons.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selviro.ai.FeatureAi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class HongEnAndH5PagesTest {

    @Test
    public void pagesOpenOnlyWhenEnabled_andNotTwice() {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        FeatureAi ai = FeatureAi.getInstance();
        ai.init(app);
        // Saved along with the two flags below so the finally block can restore them.
        String deviceId = ai.getDeviceId();
        ai.setDeviceId("pages-device-1");
        // The server base URL and channel 7 become part of the H5 page address checked further
        // down.
        ai.setDeepSeekParam(server.baseUrl(), "7");
        boolean hongEn = AppSettings.getInstance().isHongEn();
        boolean deepSeek = AppSettings.getInstance().isShowDeepSeek();
        try {
            // Disabled: nothing opens.
            ai.setShowHongEn(false);
            ai.setShowDeepSeek(false);
            ai.startHongEnPage();
            ai.startAiH5Page();
            assertNull(shadowOf(app).getNextStartedActivity());

            // HongEn enabled: it goes through the authorisation proxy, carrying the HongEn page.
            ai.setShowHongEn(true);
            ai.startHongEnPage();
            Intent proxy = shadowOf(app).getNextStartedActivity();
            assertEquals(AiAuthProxyActivity.class.getName(), proxy.getComponent().getClassName());
            // The HongEn page goes through AiAuthProxyActivity, which carries the real target in
            // its TARGET_INTENT extra.
            Intent target = proxy.getParcelableExtra("TARGET_INTENT");
            assertEquals(HongEnWebActivity.class.getName(), target.getComponent().getClassName());
            // Already on top: not opened a second time.
            Robolectric.buildActivity(HongEnWebActivity.class).setup();
            ai.startHongEnPage();
            assertNull(shadowOf(app).getNextStartedActivity());

            // H5 enabled: the DeepSeek page (served by the stand-in) opens in the web page screen.
            ai.setShowDeepSeek(true);
            ai.startAiH5Page();
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            String url = page.getStringExtra("url");
            // The address is the server base, then /h6/#/, channel=7 from setDeepSeekParam and
            // userId from setDeviceId; it ends in a time value, so only the prefix is matched.
            assertTrue(url, url.startsWith(server.baseUrl() + "/h6/#/?channel=7&userId=pages-device-1&time="));
            // Built from the same intent so the open WebActivity shows this page, and the repeat
            // call is skipped.
            Robolectric.buildActivity(WebActivity.class, page).setup();
            ai.startAiH5Page();
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            ai.setShowHongEn(hongEn);
            ai.setShowDeepSeek(deepSeek);
            ai.setDeviceId(deviceId);
        }
    }
}
