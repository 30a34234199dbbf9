package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selviro.ai.R;

import unnamed.CallRecordViewModel;
import unnamed.LanguageHelper;
import unnamed.MainThreadHandler;
import unnamed.ToastUtil;
import unnamed.UsageChecker;

/**
 * Call recording screen, opened from the record-card home. Start (after the recording usage
 * check) waits for a phone call as the call translation does, checking every second; during the
 * call both sides are recorded and recognised (CallRecordViewModel) and the transcript is shown.
 * Finish saves it as a record and opens its summary.
 */
public class CallRecordActivity extends AppCompatActivity {

    public CallRecordViewModel viewModel;
    public TextView textView;
    public Button controlButton;
    /** True while start waits for a call. */
    public boolean callWaiting;

    public final Runnable callWaitingChecker = new Runnable() {
        @Override
        public void run() {
            if (!callWaiting) return;
            if (viewModel.isConnected()) {
                callWaiting = false;
                viewModel.start(LanguageHelper.getDefaultLanguage());
                controlButton.setText(R.string.ysai_finish);
            } else {
                MainThreadHandler.getInstance().postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_activity_call_record);
        setTitle(R.string.ysai_call_record);
        textView = findViewById(R.id.tv_text);
        controlButton = findViewById(R.id.btn_control);
        viewModel = new ViewModelProvider(this).get(CallRecordViewModel.class);
        viewModel.getText().observe(this, textView::setText);
        controlButton.setOnClickListener(v -> {
            if (viewModel.isStarted()) {
                controlButton.setEnabled(false);
                viewModel.save(id -> {
                    RecordSummaryActivity.start(this, id);
                    finish();
                });
            } else if (callWaiting) {
                // A second tap stops waiting.
                callWaiting = false;
                controlButton.setText(R.string.ysai_start);
            } else {
                UsageChecker.getInstance().check(8, new UsageChecker.Callback() {
                    @Override
                    public void onAllowed() {
                        callWaiting = true;
                        controlButton.setText(R.string.ysai_call_translation_waiting_title);
                        callWaitingChecker.run();
                    }

                    @Override
                    public void onExceeded() {
                        ToastUtil.show(CallRecordActivity.this, getString(R.string.ysai_usage_exceeded_msg));
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainThreadHandler.getInstance().remove(callWaitingChecker);
    }
}
