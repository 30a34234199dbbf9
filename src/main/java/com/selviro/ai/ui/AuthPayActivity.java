package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * Purchase of the device's licence, started with the device's name, MAC, bid and pid. Payment cannot be had here (the store answers unpaid): the screen shows the device the licence is for.
 */
public class AuthPayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(getString(R.string.ysai_auth_pay_tip) + "\n" + getIntent().getStringExtra("device_name") + " " + getIntent().getStringExtra("device_mac"));
        setContentView(textView);
        setTitle(R.string.ysai_auth_pay);
    }
}
