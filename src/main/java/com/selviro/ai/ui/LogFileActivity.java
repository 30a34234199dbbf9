package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

import java.io.File;
import java.util.Arrays;

/**
 * Hidden log viewer (long press on the Settings title): lists the module's log files (the "log"
 * folder in the app's files) with their sizes.
 */
public class LogFileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ysai_log_files);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        StringBuilder text = new StringBuilder();
        File[] files = new File(getFilesDir(), "log").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                text.append(file.getName()).append("  ").append(file.length()).append(" B\n");
            }
        }
        textView.setText(text.length() == 0 ? getString(R.string.ysai_log_files) + ": 0" : text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
