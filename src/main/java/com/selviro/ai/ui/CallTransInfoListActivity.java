/*
 * Shows the list of call transcription records, opens a record's summary screen on tap, and
 * deletes a record after the user confirms. The view model's item LiveData drives both the adapter
 * contents and whether the list or the empty view is visible, and onResume asks for a reload so
 * the list is refreshed each time the screen comes back. The adapter made in initRecyclerView must
 * exist before setListeners attaches the item listener, and the view model made in
 * initViewModel must exist before onResume calls it.
 */
package com.selviro.ai.ui;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.data.CallTransInfoListItem;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityCallTransInfoListBinding;
import unnamed.CallTransInfoViewModel;
import unnamed.ConfirmDialog;
import unnamed.InputDialogFragment;
import unnamed.LoadingDialogFragment;
import unnamed.TransInfoAdapter;

public class CallTransInfoListActivity extends BaseActivity<ActivityCallTransInfoListBinding> {
    /**
     * One dialog instance serves both the tip and the delete prompt, so each path checks isAdded
     * first and does nothing while it is already showing.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    public final InputDialogFragment tipHelper = new InputDialogFragment();
    public CallTransInfoViewModel viewModel;
    public TransInfoAdapter adapter;

    private void dismissLoadingDialog() {
        loadingDialog.dismiss();
    }

    private void showLoadingDialog() {
        loadingDialog.setCancelable(false);
        // With cancel disabled, back presses and outside taps do not close it; only
        // dismissLoadingDialog does.
        loadingDialog.show(getSupportFragmentManager(), dialogTag);
    }

    private void showTipDialog(String msgText) {

        if (confirmDialog.isAdded()) {
            return;
        }
        confirmDialog.setTitle(getString(com.selviro.ai.R.string.ysai_tip));
        confirmDialog.setCancelVisible(true);
        confirmDialog.setMessage(msgText);
        confirmDialog.setCancelVisible(false);
        confirmDialog.show(getSupportFragmentManager(), dialogTag);
    }

    @Override
    public ActivityCallTransInfoListBinding inflateBinding() {
        return ActivityCallTransInfoListBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initViewModel() {
        viewModel = new ViewModelProvider(this).get(CallTransInfoViewModel.class);
        // Every emission replaces the whole adapter data set.
        viewModel.getItems().observe(this, callTransInfoItems -> {
            // Show the empty view instead of the list when there are no records
            if (callTransInfoItems.isEmpty()) {
                binding.recyclerView.setVisibility(View.INVISIBLE);
                binding.emptyView.setVisibility(View.VISIBLE);
            } else {
                binding.recyclerView.setVisibility(View.VISIBLE);
                binding.emptyView.setVisibility(View.INVISIBLE);
            }
            // Runs for an empty list too, so rows left from a previous load are cleared.
            adapter.setData(callTransInfoItems);
        });
    }

    @Override
    public void setListeners() {
        binding.backButton.setOnClickListener(v -> finish());
        adapter.setOnItemActionListener(new TransInfoAdapter.OnItemActionListener() {
            @Override
            public void onDelete(CallTransInfoListItem item) {
                showDeleteConfirm(item);
            }

            @Override
            public void onItemClick(CallTransInfoListItem item) {
                navigateToSummary(item.getId());
            }
        });
    }

    @Override
    public void initRecyclerView() {
        adapter = new TransInfoAdapter();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tells RecyclerView that adapter content changes do not alter its own size.
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up records added or removed while the user was away from this
        // screen.
        viewModel.loadItems();
    }

    public final void navigateToSummary(long recordId) {
        Intent intent = new Intent(this, CallTransSummaryActivity.class);
        // The summary screen gets the record under the key "id" as a long.
        intent.putExtra("id", recordId);
        startActivity(intent);
    }

    public final void showDeleteConfirm(final CallTransInfoListItem item) {
        if (confirmDialog.isAdded()) {
            return;
        }
        confirmDialog.setTitle(getString(com.selviro.ai.R.string.ysai_tip));
        confirmDialog.setCancelVisible(true);
        confirmDialog.setMessage(getString(com.selviro.ai.R.string.ysai_delete_confirm_tip));
        confirmDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Nothing is removed from the adapter here; the list only changes when the items
                // observer receives new data.
                viewModel.deleteItem(item.getId());
            }

            @Override
            public void onCancel() {
            }
        });
        confirmDialog.show(getSupportFragmentManager(), dialogTag);
    }

    /**
     * Changes only the loading dialog's text; it does not show the dialog.
     */
    public final void setLoadingText(String msg) {
        loadingDialog.setText(msg);
    }
}
