/*
 * Shows only the account page's title string in a padded plain TextView and uses the same string
 * as the window title; it reads no account data.
 */
package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * The signed-in user's account page, opened from the home avatar.
 */
public class UserInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(R.string.ysai_user_info);
        setContentView(textView);
        setTitle(R.string.ysai_user_info);
    }
}
