/*
 * Lists saved interpretation sessions and opens a tapped one in SimulInterpShowActivity, passing
 * its id as the "id" extra. The view model's list is reloaded on every resume, so returning from
 * the detail screen shows changes such as a deletion.
 */
package com.selviro.ai.ui;

import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivitySimulInterpListBinding;
import unnamed.SimulInterpListAdapter;
import unnamed.SimulInterpListViewModel;

public class SimulInterpListActivity extends BaseActivity<ActivitySimulInterpListBinding> {
    public SimulInterpListViewModel viewModel;
    public SimulInterpListAdapter adapter;

    @Override
    public void initData() {
        viewModel = new ViewModelProvider(this).get(SimulInterpListViewModel.class);
        // Hands each emitted list straight to the adapter, so the adapter must exist before data
        // arrives.
        viewModel.getItems().observe(this, simulInterpInfoListItemList -> adapter.setItems(simulInterpInfoListItemList));
    }

    @Override
    public void initListener() {
        binding.ivBack.setOnClickListener(v -> finish());

        adapter.setOnItemClickListener(infoItem -> {
            Intent intent = new Intent(this, SimulInterpShowActivity.class);
            // The detail screen reads this key with -1 as its default.
            intent.putExtra("id", infoItem.getId());
            startActivity(intent);
        });
    }

    @Override
    public void initView() {
        adapter = new SimulInterpListAdapter();
        binding.rvList.setLayoutManager(new LinearLayoutManager(this));
        binding.rvList.setAdapter(adapter);
        binding.rvList.setHasFixedSize(true);
    }

    @Override
    public ActivitySimulInterpListBinding createBinding() {
        return ActivitySimulInterpListBinding.inflate(getLayoutInflater());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only the first, so the list stays current after the detail
        // screen closes.
        viewModel.loadData();
    }
}
