package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * Text machine translation screen, opened from the homes and FeatureAi.startMachineTranslation.
 */
public class MachineTranslationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(R.string.ysai_machine_translation);
        setContentView(textView);
        setTitle(R.string.ysai_machine_translation);
    }
}
