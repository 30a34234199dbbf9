package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * Call recording screen, opened from the record-card home.
 */
public class CallRecordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(R.string.ysai_call_record);
        setContentView(textView);
        setTitle(R.string.ysai_call_record);
    }
}
