/*
 * Shows the records of one saved interpretation session, chosen by id, and lets the user delete
 * it. initData reads the id, creates the view model and loads the detail into the adapter. The
 * delete button confirms through a dialog, then deletes and closes the screen.
 */
package com.selviro.ai.ui;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivitySimulInterpShowBinding;
import unnamed.ConfirmDialog;
import unnamed.SimulInterpAdapter;
import unnamed.SimulInterpShowViewModel;

public class SimulInterpShowActivity extends BaseActivity<ActivitySimulInterpShowBinding> {
    public long itemId;
    public SimulInterpShowViewModel viewModel;
    public SimulInterpAdapter adapter;
    /**
     * A single instance is reused. The isAdded guard in showDeleteConfirmDialog stops a second
     * show while it is open.
     */
    public final ConfirmDialog deleteDialog = new ConfirmDialog();

    @Override
    public void initData() {
        // -1 means no id was passed. initData then returns before the view model is created, so
        // nothing loads.
        long id = getIntent().getLongExtra("id", -1);
        if (id == -1) {
            return;
        }
        itemId = id;

        viewModel = new ViewModelProvider(this).get(SimulInterpShowViewModel.class);
        viewModel.getItems().observe(this, recordListItemList -> adapter.setItems(recordListItemList));
        viewModel.loadDetail(itemId);
    }

    @Override
    public void initListener() {
        binding.ivBack.setOnClickListener(v -> finish());

        binding.ivDelete.setOnClickListener(v -> showDeleteConfirmDialog());
    }

    @Override
    public void initView() {
        adapter = new SimulInterpAdapter();
        binding.rvContent.setLayoutManager(new LinearLayoutManager(this));
        binding.rvContent.setAdapter(adapter);
    }

    @Override
    public ActivitySimulInterpShowBinding createBinding() {
        return ActivitySimulInterpShowBinding.inflate(getLayoutInflater());
    }

    private void showDeleteConfirmDialog() {
        if (deleteDialog.isAdded()) {
            return;
        }
        deleteDialog.setTitle(getString(R.string.ysai_tip));
        deleteDialog.setMessage(getString(R.string.ysai_delete_confirm_tip));

        deleteDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Deletes by the stored itemId and finishes at once. The list screen reloads in
                // onResume and no longer shows the entry.
                viewModel.delete(itemId);
                finish();
            }

            @Override
            public void onCancel() {
            }
        });

        deleteDialog.show(getSupportFragmentManager(), TAG);
    }
}
