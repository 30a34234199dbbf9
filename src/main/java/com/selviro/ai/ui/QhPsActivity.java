package com.selviro.ai.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;

/**
 * Speech recognition (mode 1) and MTAS (mode 0) screen of the home's extra features.
 */
public class QhPsActivity extends AppCompatActivity {

    public static final String EXTRA_MODE = "mode";

    public static void start(Context context, int mode) {
        Intent intent = new Intent(context, QhPsActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        int title = getIntent().getIntExtra(EXTRA_MODE, 0) == 1 ? R.string.ysai_speech_recognition : R.string.ysai_mtas;
        textView.setText(title);
        setContentView(textView);
        setTitle(title);
    }
}
