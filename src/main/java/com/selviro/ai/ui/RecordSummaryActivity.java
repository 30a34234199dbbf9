/*
 * Loads one saved recording by id through the repository, shows it, and asks the chat client for a
 * summary when the stored one is empty. BaseActivity's onCreate calls initData first, which wires
 * the client's reply and error listeners before loadRecord runs, so any reply finds them in place.
 * initListeners then hooks up the back and menu buttons. Repository callbacks are posted to the
 * main thread before they touch views or the cached record, which the menu actions read and
 * update. The popup menu is built on first use and reused after that.
 */
package com.selviro.ai.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import com.daasuu.bl.BubblePopupHelper;
import com.selviro.ai.R;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.database.entity.RecordInfoEntity;
import com.selviro.ai.ui.base.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import unnamed.AiActivityRecordSummaryBinding;
import unnamed.LlmClient;
import unnamed.LlmClientImpl;
import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.InputDialogFragment;
import unnamed.PopupRecordBinding;
import unnamed.RecordRepository;
import unnamed.StringUtils;
import unnamed.TimeFormat;
import unnamed.TipDialog;
import unnamed.ToastUtil;

/**
 * A saved recording (extra "id"): its title, time, summary and transcript. A recording without a
 * summary is summarised through the chat client when it opens; the menu renames, summarises again,
 * exports the audio or deletes it.
 */
public class RecordSummaryActivity extends BaseActivity<AiActivityRecordSummaryBinding> {

    public static final String EXTRA_ID = "id";

    /**
     * Each dialog is a single instance reused on every open, and the isAdded checks below stop a
     * second show while one is already up.
     */
    public final TipDialog tipDialog = new TipDialog();
    public final InputDialogFragment nameDialog = new InputDialogFragment();

    /**
     * One client serves the whole screen, both for the automatic summary and for re-summarising,
     * and onDestroy calls cancel on it.
     */
    public final LlmClient llmClient = new LlmClientImpl();

    public long recordId;
    public RecordInfoEntity record;
    public PopupWindow menu;
    public PopupRecordBinding menuBinding;

    public static void start(Context context, long id) {
        Intent intent = new Intent(context, RecordSummaryActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    @Override
    public AiActivityRecordSummaryBinding inflateBinding() {
        return AiActivityRecordSummaryBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        // A missing extra gives -1, which is passed to the repository as is; a null entity from
        // the lookup closes the screen.
        recordId = getIntent().getLongExtra(EXTRA_ID, -1);
        llmClient.setResponseListener(reply -> {
            // State 2 carries the whole answer.
            if (reply.getState() == 2) {
                String summary = reply.getText();
                // The summary is stored from the listener's own thread, while the view and the
                // cached record change only inside the posted block on the main thread.
                RecordRepository.getInstance().updateSummary(recordId, summary, null);
                MainThreadHandler.getInstance().post(() -> {
                    // Guarded because record is assigned only in loadRecord's posted callback.
                    if (record != null) record.setSummary(summary);
                    binding.tvSummary.setText(summary);
                });
            }
        });
        llmClient.setErrorListener(error -> {
            Logger.e(tag, "summary failed: " + error);
            MainThreadHandler.getInstance().post(() -> binding.tvSummary.setText(R.string.records_summary_failed));
        });
        loadRecord();
    }

    @Override
    public void initListeners() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.ivMore.setOnClickListener(this::showMenu);
    }

    @Override
    protected void onDestroy() {
        llmClient.cancel();
        if (menu != null) {
            menu.dismiss();
        }
        super.onDestroy();
    }

    private void loadRecord() {
        // The repository callback may arrive on another thread, so the work is posted to the main
        // thread, and it is dropped if the screen is finishing or gone by then.
        RecordRepository.getInstance().get(recordId, entity -> MainThreadHandler.getInstance().post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // record is assigned even when the entity is null, so showMenu and summarize then see
            // no recording and do nothing.
            record = entity;
            if (entity == null) {
                ToastUtil.show(this, getString(R.string.records_not_found));
                finish();
                return;
            }
            showRecord();
            // A null or empty summary starts one summary request as the screen opens; a stored
            // summary is shown without a request.
            if (StringUtils.isEmpty(entity.getSummary())) {
                summarize();
            }
        }));
    }

    private void showRecord() {
        binding.tvTitle.setText(record.getTitle());
        // Date reads addTime as epoch milliseconds, and the text shows it beside the formatted
        // duration, separated by two spaces.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(record.getAddTime()));
        binding.tvInfo.setText(date + "  " + TimeFormat.formatDuration(record.getDuration()));
        binding.tvText.setText(StringUtils.isEmpty(record.getTextData()) ? getString(R.string.records_no_text) : record.getTextData());
        binding.tvSummary.setText(record.getSummary());
    }

    /** Asks the chat client for a summary of the transcript; nothing to summarise without text. */
    public final void summarize() {
        if (record == null || StringUtils.isEmpty(record.getTextData())) {
            binding.tvSummary.setText(R.string.records_no_text);
            return;
        }
        binding.tvSummary.setText(R.string.records_summarizing);
        // The transcript fills the format argument of the prompt string, and the request is a
        // single user message with no earlier history.
        String prompt = getString(R.string.records_summary_prompt, record.getTextData());
        llmClient.send(Collections.singletonList(new ChatGptMessages("user", prompt)));
    }

    private void showMenu(View anchor) {
        if (record == null) {
            return;
        }
        // Built lazily on the first tap, so later taps reuse the same popup, binding and click
        // listeners.
        if (menu == null) {
            PopupRecordBinding popup = PopupRecordBinding.inflate(getLayoutInflater());
            menuBinding = popup;
            menu = BubblePopupHelper.create(this, popup.getRoot());
            // Each item dismisses the popup before it acts, so the popup is not left open behind a
            // dialog or a closing screen.
            popup.tvRename.setOnClickListener(v -> {
                menu.dismiss();
                showRenameDialog();
            });
            popup.tvReSummary.setOnClickListener(v -> {
                menu.dismiss();
                summarize();
            });
            popup.tvExportAudio.setOnClickListener(v -> {
                menu.dismiss();
                shareAudio();
            });
            popup.tvDelete.setOnClickListener(v -> {
                menu.dismiss();
                showDeleteConfirm();
            });
        }
        menu.showAsDropDown(anchor);
    }

    private void showRenameDialog() {
        // A tap while the dialog is already added is ignored, which keeps the same fragment
        // instance from being shown twice.
        if (nameDialog.isAdded()) {
            return;
        }
        nameDialog.setTitle(getString(R.string.ysai_record_name));
        nameDialog.setHintText(getString(R.string.ysai_please_input_record_name));
        nameDialog.setOnDialogClickListener(new InputDialogFragment.OnDialogClickListener() {
            @Override
            public void onConfirm(String value) {
                rename(value);
            }

            @Override
            public void onCancel() {
            }
        });
        nameDialog.show(getSupportFragmentManager(), tag);
    }

    /** A blank name changes nothing. */
    public final void rename(String value) {
        // The name is trimmed before use, so "  Lecture " becomes "Lecture" and a name of only
        // spaces changes nothing.
        if (record == null || value == null || value.trim().isEmpty()) {
            return;
        }
        String title = value.trim();
        // The cached record and the title view change only when the repository reports success.
        RecordRepository.getInstance().rename(recordId, title, ok -> MainThreadHandler.getInstance().post(() -> {
            if (ok) {
                record.setTitle(title);
                binding.tvTitle.setText(title);
            }
        }));
    }

    private void showDeleteConfirm() {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setTitleText(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_delete_confirm_tip));
        tipDialog.setEmphasis(true);
        tipDialog.setListener(new TipDialog.Listener() {
            @Override
            public void onConfirm() {
                // The screen closes once the delete callback arrives, whatever ok says.
                RecordRepository.getInstance().delete(recordId, ok -> MainThreadHandler.getInstance().post(RecordSummaryActivity.this::finish));
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), tag);
    }

    /** Copies the recording's audio into the shared Music/Records folder. */
    private void shareAudio() {
        // record is non-null here because showMenu returns early without one.
        String path = record.getFilePath();
        File source = StringUtils.isEmpty(path) ? null : new File(path);
        if (source == null || !source.exists()) {
            ToastUtil.show(this, getString(R.string.records_not_found));
            return;
        }
        // The file name is the title plus the source's extension, for example title "Meeting" with
        // path "/a/b.m4a" gives "Meeting.m4a".
        String name = record.getTitle() + path.substring(Math.max(0, path.lastIndexOf('.')));
        try {
            OutputStream out;
            String where;
            // From Android 10 the copy goes through MediaStore into Music/Records, while older
            // versions write into the app-specific external Music directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Records");
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Both a null Uri from insert and a null stream become the IOException below, so
                // every failure is reported through the same catch.
                out = uri == null ? null : getContentResolver().openOutputStream(uri);
                where = Environment.DIRECTORY_MUSIC + "/Records/" + name;
            } else {
                File target = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), name);
                out = new FileOutputStream(target);
                where = target.getAbsolutePath();
            }
            if (out == null) {
                throw new IOException("no place to write");
            }
            // try-with-resources closes both streams even when the copy fails partway.
            try (InputStream in = new FileInputStream(source); OutputStream o = out) {
                byte[] buf = new byte[8192];
                int n;
                // The loop stops at the end of the stream, when read returns -1.
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                }
            }
            // The toast shows where the copy went: the relative MediaStore path on Android 10 and
            // later, the absolute file path before.
            ToastUtil.show(this, where);
        } catch (IOException e) {
            Logger.e(tag, "export failed: " + e.getMessage());
            // The exception's message itself is what the user sees.
            ToastUtil.show(this, e.getMessage());
        }
    }
}
