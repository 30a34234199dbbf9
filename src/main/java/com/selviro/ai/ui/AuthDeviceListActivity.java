/*
 * Lists authorized devices from AuthDeviceViewModel, reloading them each time the page resumes.
 * Tapping a permanently authorized device only shows a toast; any other device opens
 * AuthPayActivity with its name, MAC, bid and pid as extras.
 */
package com.selviro.ai.ui;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityAuthDeviceListBinding;
import unnamed.AuthDeviceAdapter;
import unnamed.AuthDeviceViewModel;
import unnamed.Analytics;
import unnamed.ToastUtil;

/**
 * 已授权设备列表页面
 * 展示已授权的设备列表，支持：
 * - 展示设备列表
 * - 点击未永久授权设备 -> 跳转到 AuthPayActivity
 * - 点击永久授权设备 -> 提示已永久授权
 */
public class AuthDeviceListActivity extends BaseActivity<ActivityAuthDeviceListBinding> {

    /**
     * Created in initData; onResume calls refresh on it, so initData must have run before the page
     * resumes.
     */
    public AuthDeviceViewModel viewModel;
    /**
     * Created in setupWindow; the devices observer and the click listener use it, so setupWindow
     * must run before initData and bindListeners.
     */
    public AuthDeviceAdapter adapter;

    @Override
    public ActivityAuthDeviceListBinding inflateBinding() {
        return ActivityAuthDeviceListBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        Analytics.getInstance().trackAuthDeviceList();

        viewModel = new ViewModelProvider(this).get(AuthDeviceViewModel.class);

        // 观察设备列表数据
        viewModel.getDevices().observe(this, devices -> {
            // The empty view is visible exactly when the submitted list is empty, and hidden
            // otherwise.
            adapter.submitList(devices);
            // 更新空状态显示
            binding.emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void bindListeners() {
        // 返回按钮
        binding.backButton.setOnClickListener(v -> finish());

        // 设备列表项点击事件
        adapter.setOnItemClickListener(device -> {
            if (device.isPermanent()) {
                // 永久授权设备，提示已永久授权
                ToastUtil.show(this, getString(R.string.ysai_device_permanent_activation));
            } else {
                // 未永久授权设备，跳转到 AuthPayActivity
                Intent intent = new Intent(this, AuthPayActivity.class);
                // AuthPayActivity receives the device through the keys device_name, device_mac,
                // device_bid and device_pid, so it must read them under these same keys.
                intent.putExtra("device_name", device.getName());
                intent.putExtra("device_mac", device.getMac());
                intent.putExtra("device_bid", device.getBid());
                intent.putExtra("device_pid", device.getPid());
                startActivity(intent);
            }
        });
    }

    @Override
    public void setupWindow() {
        // 设置 RecyclerView
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AuthDeviceAdapter();
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        // Animations are off and the size is fixed, so list updates replace rows without animating
        // them.
        binding.recyclerView.setItemAnimator(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 页面恢复时刷新数据
        viewModel.refresh();
    }
}
