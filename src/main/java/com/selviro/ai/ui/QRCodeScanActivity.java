package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * QR-code scanner for licence codes. The camera is a device that cannot be had here: the screen says so and, closed, returns no result (RESULT_CANCELED), which the callers treat as an empty scan.
 */
public class QRCodeScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(R.string.ysai_camera_unavailable);
        setContentView(textView);
        setTitle(R.string.ysai_scan_qr_code);
    }
}
