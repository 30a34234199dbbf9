package com.selviro.ai.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;
import com.selviro.ai.data.ASRData;

import unnamed.AppSettings;
import unnamed.AsrClient;
import unnamed.AsrModel2;
import unnamed.AzureAsrModel;
import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.ToastUtil;
import unnamed.UsageChecker;

/**
 * Speech recognition (mode 1) and MTAS (mode 0) screen of the home's extra features. In mode 1 a
 * tap on the microphone (after the usage check) starts the one-shot recogniser the chat screen's
 * microphone uses, which ends with the utterance; each utterance's text is added on a line of its
 * own. Mode 0 shows only its title.
 */
public class QhPsActivity extends AppCompatActivity {

    public static final String EXTRA_MODE = "mode";
    public static final String TAG = "QhPsActivity";

    public TextView resultView;
    public AsrModel2 asrModel;
    /** The text of the utterances ended so far. */
    private String doneText = "";

    public static void start(Context context, int mode) {
        Intent intent = new Intent(context, QhPsActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra(EXTRA_MODE, 0);
        int title = mode == 1 ? R.string.ysai_speech_recognition : R.string.ysai_mtas;
        setTitle(title);
        if (mode == 1) {
            setContentView(R.layout.ai_activity_speech_recognition);
            resultView = findViewById(R.id.tv_text);
            findViewById(R.id.iv_mic).setOnClickListener(v -> UsageChecker.getInstance().check(0, new UsageChecker.Callback() {
                @Override
                public void onAllowed() {
                    startRecognition();
                }

                @Override
                public void onExceeded() {
                    ToastUtil.show(QhPsActivity.this, getString(R.string.ysai_usage_exceeded_msg));
                }
            }));
            return;
        }
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(title);
        setContentView(textView);
    }

    private void startRecognition() {
        if (asrModel == null) {
            asrModel = AppSettings.getInstance().isUseMicrosoftTranslation() ? new AzureAsrModel() : new AsrClient();
            asrModel.setResultListener(data -> MainThreadHandler.getInstance().post(() -> show(data)));
            asrModel.setErrorListener(error -> Logger.e(TAG, "ASR error: " + error.getMessage()));
        }
        asrModel.start();
    }

    /** Shows the utterance's text so far after the ended ones; type 2 ends it. */
    private void show(ASRData data) {
        String text = doneText.isEmpty() ? data.getText() : doneText + "\n" + data.getText();
        resultView.setText(text);
        if (data.getType() == 2) {
            doneText = text;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (asrModel != null) {
            asrModel.release();
        }
    }
}
