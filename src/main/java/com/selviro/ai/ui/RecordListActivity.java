/*
 * Lists saved recordings and starts new ones. The list is reloaded from RecordListViewModel on
 * every onResume and shown through RecordListAdapter, whose taps open a record's summary or ask
 * before deleting it. The record button asks for a language and opens RecordActivity with it. The
 * import button asks for a language and keeps it in importLang, then opens the system audio
 * picker. The chosen file goes through importAudio, whose callbacks drive the loading dialog until
 * success opens the name dialog. Confirming a name saves the imported record and opens its
 * summary.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.data.AudioRecordListItem;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.AiActivityRecordListBinding;
import unnamed.AppSettings;
import unnamed.AudioFileImporter;
import unnamed.ClickAction;
import unnamed.Analytics;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.LoadingDialogFragment;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.InputDialogFragment;
import unnamed.RecordListAdapter;
import unnamed.RecordListViewModel;
import unnamed.StringUtils;
import unnamed.TimeFormat;
import unnamed.TipDialog;

public class RecordListActivity extends BaseActivity<AiActivityRecordListBinding> {

    public RecordListViewModel viewModel;

    /**
     * Shared by the delete-confirm and error dialogs; both return early while it is already added.
     */
    public final TipDialog tipDialog = new TipDialog();

    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();

    public final InputDialogFragment nameDialog = new InputDialogFragment();

    /**
     * One language dialog serves both the record and import flows, and each opening replaces its
     * list and listener.
     */
    public final LanguageSelectDialog languageDialog = LanguageSelectDialog.newInstance();

    /**
     * Registered in a field initializer, during construction, which meets the rule that result
     * launchers are registered before the activity starts. Anything other than RESULT_OK with a
     * data intent, such as backing out of the picker, is ignored.
     */
    public final ActivityResultLauncher<Intent> audioPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    importAudioFile(result.getData().getData());
                }
            }
    );

    public RecordListAdapter adapter;

    /**
     * Language chosen for the pending import. It is set just before the picker opens and read when
     * the picker's result arrives.
     */
    public String importLang;

    @Override
    public AiActivityRecordListBinding inflateBinding() {
        return AiActivityRecordListBinding.inflate(getLayoutInflater());
    }

    public final void openRecordActivity(String lang) {
        // An empty code opens nothing.
        if (StringUtils.isEmpty(lang)) {
            return;
        }

        Intent intent = new Intent(this, RecordActivity.class);
        intent.putExtra("lang", lang);
        startActivity(intent);
    }

    public final void importAudioFile(Uri audioUri) {
        // Without a language from the import dialog, the selected file is not processed.
        if (StringUtils.isEmpty(importLang)) {
            Logger.e(logTag, "importAudioFileLang is null");
            return;
        }

        Logger.i(logTag, "Selected audio URI: " + audioUri);

        // The import reports through callbacks. onStart sets the tip text and shows the loading
        // dialog, and onProgress rewrites the text with the remaining time. onError closes the
        // dialog and shows the failure message appended to the import-failed text. onSuccess
        // closes it and asks for a name.
        viewModel.importAudio(audioUri, importLang, new AudioFileImporter.Callback() {
            @Override
            public void onProgress(int maxTime) {
                updateLoadingText(getString(R.string.ysai_audio_file_trans_tip) + "\n" + getString(R.string.ysai_time_left, TimeFormat.formatDuration(maxTime)));
            }

            @Override
            public void onError(String errorMsg) {
                dismissLoading();
                showErrorDialog(getString(R.string.ysai_import_failed) + errorMsg);
            }

            @Override
            public void onStart() {
                updateLoadingText(getString(R.string.ysai_audio_file_trans_tip));
                showLoading();
            }

            @Override
            public void onSuccess() {
                dismissLoading();
                showNameDialog();
            }
        });
    }

    @Override
    public void initViewModel() {
        // Reported each time the view model is set up for this screen.
        Analytics.getInstance().reportRecordListShown();

        viewModel = new ViewModelProvider(this).get(RecordListViewModel.class);

        // An empty list swaps the list view for the empty hint, and the adapter receives the list
        // either way.
        viewModel.getRecordList().observe(this, list -> {
            if (list.isEmpty()) {
                binding.rvRecordList.setVisibility(View.INVISIBLE);
                binding.llEmpty.setVisibility(View.VISIBLE);
            } else {
                binding.rvRecordList.setVisibility(View.VISIBLE);
                binding.llEmpty.setVisibility(View.INVISIBLE);
            }

            adapter.setData(list);
        });
    }

    @Override
    public void initListeners() {
        binding.ivBack.setOnClickListener(v -> finish());

        binding.llImport.setOnClickListener(new ImportLanguageClickListener(this));

        binding.llRecord.setOnClickListener(new RecordLanguageClickListener(this));

        // Relies on initViews having already created adapter.
        adapter.setOnItemListener(new RecordListAdapter.OnItemListener() {
            @Override
            public void onItemClick(AudioRecordListItem item) {
                openSummary(item.getId());
            }

            @Override
            public void onItemDelete(AudioRecordListItem item) {
                showDeleteConfirm(item);
            }
        });
    }

    @Override
    public void initViews() {
        adapter = new RecordListAdapter();
        binding.rvRecordList.setLayoutManager(new LinearLayoutManager(this));
        binding.rvRecordList.setHasFixedSize(true);
        binding.rvRecordList.setAdapter(adapter);

        // The import entry is hidden when the app is set to oversea or to Microsoft translation,
        // and shown otherwise.
        boolean showImport = AppSettings.getInstance().isOversea()
                || AppSettings.getInstance().isUseMicrosoftTranslation();

        binding.llImport.setVisibility(showImport ? View.GONE : View.VISIBLE);
    }

    public final void launchAudioPicker() {
        // 跳转到手机的文件夹选择音频文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            Intent audioPickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            audioPickIntent.setType("audio/*");
            audioPickerLauncher.launch(audioPickIntent);
        } else {
            PermissionUtils.with(this).permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .request((allGranted, grantedList, deniedList) -> {
                        if (allGranted) {
                            Intent audioPickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            audioPickIntent.setType("audio/*");
                            audioPickerLauncher.launch(audioPickIntent);
                        }
                    });
        }
    }

    public final void showDeleteConfirm(final AudioRecordListItem item) {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitleText(getString(R.string.ysai_tip));
        tipDialog.setEmphasis(true);
        tipDialog.setMessage(getString(R.string.ysai_delete_confirm_tip));
        // The record is deleted only on confirm; cancelling leaves it in place.
        tipDialog.setListener(new TipDialog.Listener() {
            @Override
            public void onConfirm() {
                viewModel.deleteRecord(item.getId());
            }

            @Override
            public void onCancel() {

            }
        });
        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume picks up records added while another screen was in front, such
        // as one saved from RecordActivity.
        viewModel.loadRecords();
    }

    private void dismissLoading() {
        loadingDialog.dismiss();
    }

    private void showLoading() {
        // Not cancelable, so back press cannot close it while an import is in progress.
        loadingDialog.setCancelable(false);
        loadingDialog.show(getSupportFragmentManager(), logTag);
    }

    private void showErrorDialog(String message) {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitleText(getString(R.string.ysai_tip));

        // As in RecordActivity, emphasis is on only around the setMessage call.
        tipDialog.setEmphasis(true);
        tipDialog.setMessage(message);
        tipDialog.setEmphasis(false);

        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    private void openSummary(long recordId) {
        Intent intent = new Intent(this, RecordSummaryActivity.class);
        intent.putExtra("id", recordId);
        startActivity(intent);
    }

    private void showNameDialog() {
        if (nameDialog.isAdded()) {
            return;
        }

        nameDialog.setTitle(getString(R.string.ysai_record_name));
        nameDialog.setHintText(getString(R.string.ysai_please_input_record_name));
        nameDialog.setOnDialogClickListener(new RecordListNameListener(this));

        // Not cancelable, so the imported audio has to be named through the dialog's buttons. The
        // listener's onCancel saves nothing.
        nameDialog.setCancelable(false);
        nameDialog.show(getSupportFragmentManager(), logTag);
    }

    private void updateLoadingText(String content) {
        loadingDialog.setLoadingText(content);
    }

    private void showLanguageDialog(List<LanguageEntry> languages, LanguageSelectDialog.OnLanguageSelectedListener listener) {
        // A second tap while the dialog is open is ignored.
        if (languageDialog.isAdded()) {
            return;
        }

        languageDialog.setLanguages(languages);
        languageDialog.setListener(listener);
        languageDialog.show(getSupportFragmentManager(), logTag);
    }

    public static class ImportLanguageClickListener extends ClickAction {

        private final RecordListActivity activity;

        public ImportLanguageClickListener(RecordListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick() {
            Analytics.getInstance().reportImportClick();

            // Import offers the full list from getAllLanguages, while recording uses
            // getLanguageList.
            List<LanguageEntry> languages = LanguageHelper.getAllLanguages();

            // Flags are cleared first, so that only the first entry starts selected, whatever the
            // list was marked with before.
            for (LanguageEntry language : languages) {
                language.setSelected(false);
            }

            LanguageEntry first = languages.get(0);

            first.setSelected(true);

            activity.showLanguageDialog(languages, new LanguageSelectDialog.OnLanguageSelectedListener() {
                @Override
                public void onLanguageSelected(LanguageEntry language) {
                    // A null selection ends the flow.
                    if (null == language) {
                        return;
                    }

                    // Stored before launching the picker, because the picker result arrives later
                    // through audioPickerLauncher and importAudioFile reads it there.
                    activity.importLang = language.getCode();

                    activity.launchAudioPicker();
                }
            });
        }

    }

    public static class RecordLanguageClickListener extends ClickAction {

        private final RecordListActivity activity;

        public RecordLanguageClickListener(RecordListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick() {
            Analytics.getInstance().reportRecordClick();

            List<LanguageEntry> languages = LanguageHelper.getLanguageList();

            for (LanguageEntry l : languages) {
                l.setSelected(false);
            }

            LanguageEntry first = languages.get(0);

            first.setSelected(true);

            activity.showLanguageDialog(languages, new LanguageSelectDialog.OnLanguageSelectedListener() {
                @Override
                public void onLanguageSelected(LanguageEntry language) {
                    if (null == language) {
                        return;
                    }

                    // The chosen code reaches RecordActivity as its lang extra.
                    activity.openRecordActivity(language.getCode());
                }
            });
        }

    }

    /**
     * Unlike RecordActivity's name listener, this one keeps RecordListActivity open after opening
     * the summary.
     */
    public static class RecordListNameListener implements InputDialogFragment.OnDialogClickListener {

        final RecordListActivity activity;

        public RecordListNameListener(RecordListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onConfirm(String value) {
            // Saves the imported audio under the entered name. When the new id comes back, its
            // summary screen opens.
            activity.viewModel.saveImportedRecord(value, aLong -> {
                Logger.d(activity.logTag, "数据已保存 id = " + aLong);

                activity.openSummary(aLong);
            });
        }

        @Override
        public void onCancel() {

        }

    }

}
