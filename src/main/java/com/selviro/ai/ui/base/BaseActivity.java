/*
 * Base of the module's screens. onCreate inflates the screen's view binding, sets its root as the
 * content view and then calls the screen's hooks: first the view hooks, then the data hooks, then
 * the listener hooks. The screens name the same hooks differently (inflateBinding, createBinding,
 * getViewBinding or createViewBinding for the binding; initView, initViews or setupWindow for the
 * views; initData, initViewModel or initObservers for the data; initListener, initListeners,
 * bindListeners or setListeners for the listeners), so each name is a hook here and does nothing
 * unless the screen overrides it.
 */
package com.selviro.ai.ui.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    /** The screen's view binding, set in onCreate before any hook runs. */
    public VB binding;

    /** The screen's class name, used as log tag and as the tag of the dialogs it shows. */
    public final String tag = getClass().getSimpleName();
    public final String logTag = tag;
    public final String TAG = tag;
    public final String dialogTag = tag;

    /** True between onResume and onPause, so dialogs are only shown while the screen is in front. */
    public boolean resumed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = inflateBinding();
        setContentView(binding.getRoot());
        keepScreenOn();

        setupWindow();
        initView();
        initViews();
        initRecycler();
        initRecyclerView();

        initViewModel();
        initObservers();
        initData();

        initListener();
        initListeners();
        bindListeners();
        setListeners();

        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /** Creates the screen's binding; by default asks createBinding. */
    public VB inflateBinding() {
        return createBinding();
    }

    public VB createBinding() {
        return getViewBinding();
    }

    public VB getViewBinding() {
        return createViewBinding();
    }

    public VB createViewBinding() {
        throw new IllegalStateException(tag + " creates no view binding");
    }

    public void keepScreenOn() {
    }

    public void setupWindow() {
    }

    public void initView() {
    }

    public void initViews() {
    }

    public void initRecycler() {
    }

    public void initRecyclerView() {
    }

    public void initViewModel() {
    }

    public void initObservers() {
    }

    public void initData() {
    }

    public void initListener() {
    }

    public void initListeners() {
    }

    public void bindListeners() {
    }

    public void setListeners() {
    }

    public void refreshViews() {
    }
}
