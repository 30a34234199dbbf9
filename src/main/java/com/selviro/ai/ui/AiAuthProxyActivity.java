/*
 * Runs an authorization check and, once it completes, starts an Intent passed in under
 * TARGET_INTENT and finishes itself. Cancelling, or having no target Intent, finishes without
 * launching anything.
 */
package com.selviro.ai.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AuthHelper;
import androidx.annotation.Nullable;

/**
 * AI 授权校验代理 Activity
 *
 * 用于在完成 AI 授权校验后，再跳转到目标 Activity。
 */
public class AiAuthProxyActivity extends AppCompatActivity {

    public static final String targetIntentKey = "TARGET_INTENT";
    public AuthHelper authHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        authHelper = new AuthHelper(this);
        
        // Callers must put the target Intent as a Parcelable extra under targetIntentKey; without
        // it there is nothing to launch, so the page closes at once.
        Intent targetIntent = getIntent().getParcelableExtra(targetIntentKey);
        if (targetIntent == null) {
            finish();
            return;
        }

        // 使用带回调的方式：授权成功后执行跳转，取消则关闭代理页面
        authHelper.startWithCallback(() -> {
            startActivity(targetIntent);
            finish();
        }, new AuthHelper.AuthListener() {
            // Left empty: launching happens only in the first callback.
            @Override
            public void onSuccess() {
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

}
