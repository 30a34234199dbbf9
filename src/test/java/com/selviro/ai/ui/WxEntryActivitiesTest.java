/*
 * Checks that WXEntryActivity and WXPayEntryActivity pass the response carried in their intent to
 * the WxRespManager and PayManager listeners, and that both finish afterwards. fromWeChat builds
 * each intent from the response's bundle plus the message extras, including the content, SDK
 * version, package, checksum and token. The app id in AppSettings is set to match the appid in
 * that content and put back at the end. The managers are single instances, so each listener is
 * removed once its part is done.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.PayManager;
import unnamed.WxRespManager;

@RunWith(RobolectricTestRunner.class)
public class WxEntryActivitiesTest {

    @Test
    public void responsesReachTheirManagers_andTheActivitiesFinish() {
        // Saved here so the app id can be restored at the end of the test.
        String appId = AppSettings.getInstance().getWeChatAppId();
        // This must equal the appid inside the "_mmessage_content" string that fromWeChat builds.
        AppSettings.getInstance().setWeChatAppId("wx-stand-in-app");

        List<BaseResp> responses = new ArrayList<>();
        WxRespManager.RespListener respListener = responses::add;
        WxRespManager.getInstance().addListener(respListener);
        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.code = "login-code-1";
        login.state = "state-1";
        // setup() runs onCreate, which handles the intent; the activity must finish and the
        // listener must get exactly one response.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(login)).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue(WxRespManager.getInstance().isRespReceived());
        assertEquals(1, responses.size());
        assertEquals("login-code-1", ((SendAuth.Resp) responses.get(0)).code);

        // Removed here so the login listener does not collect anything from the pay part that
        // follows.
        WxRespManager.getInstance().removeListener(respListener);

        List<PayManager.PayCallback<?>> results = new ArrayList<>();
        PayManager.PayListener payListener = results::add;
        PayManager.getInstance().addPayListener(payListener);
        PayResp pay = new PayResp();
        // A cancelled payment checks that a non-success code and its errStr come through in the
        // pay result.
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.errStr = "cancelled";
        pay.prepayId = "prepay-1";
        Activity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(pay)).setup().get();
        assertTrue(payEntry.isFinishing());
        assertEquals(1, results.size());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, results.get(0).getCode());
        assertEquals("cancelled", results.get(0).getMsg());
        assertEquals(100, results.get(0).getType());

        // A response that is not a payment finishes the pay entry without a pay result.
        Activity other = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(login)).setup().get();
        assertTrue(other.isFinishing());
        // The count is still 1, so the second pay entry added no result.
        assertEquals(1, results.size());
        PayManager.getInstance().removePayListener(payListener);
        AppSettings.getInstance().setWeChatAppId(appId);
    }

    /** The intent the WeChat app sends back: the response's bundle, its token and checksum. */
    private static Intent fromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields, such as errCode and code, into the extras the
        // activities read back.
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=wx-stand-in-app";
        int sdkVersion = 0x27000D41;
        String appPackage = "com.tencent.mm";
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", appPackage);
        // The checksum extra is computed from the same content, SDK version and package as the
        // extras above, so changing any of those three also changes this value.
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, appPackage));
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return intent;
    }
}
