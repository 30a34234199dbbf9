/*
 * Lists saved recordings: the view model's list stream switches between the recycler view and an
 * empty view and feeds the adapter, while its loading stream swaps a loading view for the content.
 * The list is reloaded in every onResume, so recordings saved on the recording screen show up on
 * return. Tapping a row opens the summary for its id, delete confirms through a dialog before
 * asking the view model to delete, and the record button opens CardRecordActivity.
 */
package com.selviro.ai.ui;

import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.data.AudioRecordListItem;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityCardRecordListBinding;
import unnamed.Navigator;
import unnamed.CardRecordListAdapter;
import unnamed.CardRecordListViewModel;
import unnamed.ClickAction;
import unnamed.TipDialog;

public class CardRecordListActivity extends BaseActivity<ActivityCardRecordListBinding> {
    public static final String TAG = "CardRecordListActivity";

    /**
     * One dialog instance is reused for every delete; showDeleteDialog replaces its listener so
     * confirm acts on the latest id.
     */
    public final TipDialog deleteDialog = new TipDialog();

    public CardRecordListViewModel viewModel;
    /**
     * Created in initView and used by the list observer and initListener, so it must exist before
     * data arrives or listeners are attached.
     */
    public CardRecordListAdapter adapter;

    @Override
    public ActivityCardRecordListBinding getViewBinding() {
        return ActivityCardRecordListBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        viewModel = new ViewModelProvider(this).get(CardRecordListViewModel.class);

        // 观察record列表
        viewModel.getRecordListLiveData().observe(this, data -> {
            // A null or empty list shows the empty view and does not call setData, so the adapter
            // keeps whatever rows it had before.
            if (data == null || data.isEmpty()) {
                binding.rvRecords.setVisibility(View.INVISIBLE);
                binding.emptyView.setVisibility(View.VISIBLE);
            } else {
                binding.rvRecords.setVisibility(View.VISIBLE);
                binding.emptyView.setVisibility(View.INVISIBLE);
                adapter.setData(data);
            }
        });

        // 观察查询状态
        viewModel.getLoadingLiveData().observe(this, loading -> {
            // While loading, the content layout is set to GONE and the loading view is shown in
            // its place.
            if (loading) {
                binding.loadingView.setVisibility(View.VISIBLE);
                binding.contentLayout.setVisibility(View.GONE);
            } else {
                binding.contentLayout.setVisibility(View.VISIBLE);
                binding.loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void initListener() {
        // 返回事件
        binding.ivBack.setOnClickListener(v -> finish());

        adapter.setOnItemActionListener(new CardRecordListAdapter.OnItemActionListener() {
            @Override
            public void onDelete(AudioRecordListItem record) {
                // Deletion goes through a confirmation dialog rather than acting on the tap
                // directly.
                showDeleteDialog(record.getId());
            }

            @Override
            public void onItemClick(AudioRecordListItem record) {
                RecordSummaryActivity.start(CardRecordListActivity.this, record.getId());
            }
        });

        // 立即录音点击事件
        binding.btnRecord.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                Navigator.start(CardRecordListActivity.this, CardRecordActivity.class);
            }
        });
    }

    @Override
    public void initView() {
        adapter = new CardRecordListAdapter();
        binding.rvRecords.setLayoutManager(new LinearLayoutManager(this));
        // The recycler view's size does not depend on its adapter contents, so item changes need
        // no relayout of the list itself.
        binding.rvRecords.setHasFixedSize(true);
        binding.rvRecords.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the list after returning from recording or from a
        // summary.
        if (viewModel != null) {
            viewModel.loadRecords();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 显示删除对话框
     */
    public final void showDeleteDialog(long id) {
        // Returns while the dialog is already shown, so a second delete tap is ignored until the
        // first dialog closes.
        if (deleteDialog.isAdded()) {
            return;
        }
        deleteDialog.setTitle(getString(R.string.ysai_tip));
        deleteDialog.setMessage(getString(R.string.ysai_delete_confirm_tip));
        deleteDialog.setOnActionListener(new TipDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // Confirm deletes by the captured id; cancel does nothing.
                viewModel.deleteRecord(id);
            }

            @Override
            public void onCancel() {

            }
        });
        deleteDialog.show(getSupportFragmentManager(), TAG);
    }
}
