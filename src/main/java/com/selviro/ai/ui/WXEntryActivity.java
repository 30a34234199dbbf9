/*
 * Receives WeChat SDK callbacks. It creates an IWXAPI with the configured app id and passes the
 * launching intent to handleIntent, which calls onReq or onResp on this activity. Responses are
 * relayed to WxRespManager and the activity finishes straight away.
 */
package com.selviro.ai.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.Logger;
import unnamed.AppSettings;
import unnamed.WxRespManager;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "WXEntryActivity";
    public IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, AppSettings.getInstance().getWeChatAppId());
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a reused instance handles the new callback rather than
        // the original one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.d(TAG, "onReq " + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // WxRespManager is told a response arrived before handleResp receives its contents.
        WxRespManager.getInstance().onRespReceived();
        finish();
        Logger.d(TAG, "onResp " + baseResp);
        WxRespManager.getInstance().handleResp(baseResp);
    }
}
