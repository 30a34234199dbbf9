/*
 * Receives WeChat Pay results. handleIntent is given the launching intent and calls onResp, and
 * only pay-type responses are passed to PayManager as a PayCallback. The activity finishes as soon
 * as any response arrives.
 */
package com.selviro.ai.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.Logger;
import unnamed.AppSettings;
import unnamed.PayManager;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "WXPayEntryActivity";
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
        setIntent(intent);
        // Without setIntent, later getIntent calls would still return the first callback intent.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // ignore
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // finish only schedules closing, so the rest of the method still runs.
        finish();
        Logger.d(TAG, "onPayFinish, errCode = " + baseResp.errCode);
        // Other response types are logged and ignored.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayManager.getInstance().notifyResult(new PayManager.PayCallback<String>() {
                @Override
                public int getCode() {
                    // The result code is the SDK's errCode, passed through unchanged, and the
                    // message is errStr.
                    return baseResp.errCode;
                }

                @Override
                public String getMsg() {
                    return baseResp.errStr;
                }

                @Override
                public int getType() {
                    // Always returns 100 for every WeChat Pay result.
                    return 100;
                }
            });
        }
    }
}
