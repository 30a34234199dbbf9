/*
 * Checks both web pages on a StandInServer that serves two small HTML pages. For each page, the
 * test checks that the activity loads its "url" extra, shows the title reported to its chrome
 * client, and handles the back button. ShadowWebView does not run a page, so the test fetches the
 * HTML with OkHttp, takes out the title, and calls the chrome client's callbacks itself. Back
 * calls goBack while the WebView can go back and finishes the activity once it cannot; the usage
 * page also reloads on refresh.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selviro.ai.ui.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import stubs.server.StandInServer;
import unnamed.ActivityWebBinding;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void webPagesLoadTheirUrl_showTitle_backAndRefreshWork() throws Exception {
        StandInServer server = StandInServer.start();
        server.handle("/web/help", (request, s) -> new MockResponse()
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><title>Stand-in help</title></head><body>help</body></html>"));
        server.handle("/web/usage", (request, s) -> new MockResponse()
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><title>Usage and recharge</title></head><body>usage</body></html>"));

        // Both classes extend BaseActivity<ActivityWebBinding>, so one loop can reach the same
        // binding fields for each page.
        for (Class<? extends BaseActivity<ActivityWebBinding>> page : java.util.List.of(WebActivity.class, WebMsUsagePayActivity.class)) {
            String url = server.baseUrl() + (page == WebActivity.class ? "/web/help" : "/web/usage");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("url", url);
            BaseActivity<ActivityWebBinding> activity = Robolectric.buildActivity(page, intent).setup().get();
            WebView webView = activity.binding.webView;
            ShadowWebView shadow = shadowOf(webView);
            // The shadow records the last URL passed to loadUrl, which must be exactly the extra.
            assertEquals(url, shadow.getLastLoadedUrl());

            // The page as a WebView engine would load it: its title goes to the chrome client.
            String html;
            // Try-with-resources closes the response once its body is read.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                html = response.body().string();
            }
            // The greedy group spans the whole title because each page puts it on one line with a
            // single closing tag.
            Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
            assertTrue(title.find());
            // Progress reaches 100 before the title is delivered, in the order a loading engine
            // reports them.
            shadow.getWebChromeClient().onProgressChanged(webView, 100);
            shadow.getWebChromeClient().onReceivedTitle(webView, title.group(1));
            assertEquals(title.group(1), activity.binding.tvTitle.getText().toString());

            if (page == WebMsUsagePayActivity.class) {
                // Only the usage/recharge page shows the refresh button.
                activity.binding.btnRefresh.performClick();
                // getReloadInvocations counts calls to reload, so one click gives exactly 1.
                assertEquals(1, shadow.getReloadInvocations());
            }

            // setCanGoBack sets what canGoBack returns, and that value decides whether back goes
            // back or finishes the activity.
            shadow.setCanGoBack(true);
            activity.binding.btnBack.performClick();
            assertEquals(1, shadow.getGoBackInvocations());
            assertFalse(activity.isFinishing());
            shadow.setCanGoBack(false);
            activity.binding.btnBack.performClick();
            // With no history left, back finishes the activity.
            assertTrue(activity.isFinishing());
        }
    }
}
