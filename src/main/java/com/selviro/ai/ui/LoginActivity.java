package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * Sign-in screen. The account service and its sign-in methods cannot be had here, so the screen only says so; FeatureAi's TARGET_INTENT extra (the screen to open after sign-in) is therefore never used.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(R.string.ysai_login_unavailable);
        setContentView(textView);
        setTitle(R.string.ysai_login);
    }
}
