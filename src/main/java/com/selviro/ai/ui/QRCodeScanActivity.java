package com.selviro.ai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.king.camera.scan.CameraScan;
import com.king.camera.scan.ScanSource;
import com.selviro.ai.R;

/**
 * QR-code scanner for licence codes. The camera is a device that cannot be had here: the scan
 * source is the stand-in ScanSource; a text it holds is returned at once as the scan result
 * (CameraScan.SCAN_RESULT). Without one the screen says the camera is unavailable and, closed,
 * returns no result (RESULT_CANCELED), which the callers treat as an empty scan.
 */
public class QRCodeScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String scanned = ScanSource.take();
        if (scanned != null) {
            setResult(RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, scanned));
            finish();
            return;
        }
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(R.string.ysai_camera_unavailable);
        setContentView(textView);
        setTitle(R.string.ysai_scan_qr_code);
    }
}
