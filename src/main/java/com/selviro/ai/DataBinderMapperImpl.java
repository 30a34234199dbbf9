/*
 * Maps layout resources to generated data-binding classes for the one layout this module has,
 * ai_item_device. A layout id is first translated through resourceToLayoutId into a small internal
 * constant. The root view's tag is then checked against the expected tag string before a binding
 * is built, and layouts it does not know yield null. LayoutIdLookup and BindingNameLookup answer
 * the reverse lookups, from tag to layout id and from binding id to property name.
 */
package com.selviro.ai;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AiItemDeviceBindingImpl;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

public class DataBinderMapperImpl extends DataBinderMapper {

    public static final int layoutAiItemDevice = 1;
    /**
     * SparseIntArray.get returns 0 for a missing key, so the internal constants start at 1 and
     * callers treat only values above 0 as known layouts.
     */
    public static final SparseIntArray resourceToLayoutId;
    static {
        resourceToLayoutId = new SparseIntArray(1);
        resourceToLayoutId.put(R.layout.ai_item_device, layoutAiItemDevice);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Registers the base-adapters mapper as a dependency so its bindings are reachable next to
        // this one.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int localizationId) {
        // SparseArray.get yields null for a missing key, so any id other than 0 or 1 returns null.
        return BindingNameLookup.idToName.get(localizationId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int viewId) {
        final int cachedId = resourceToLayoutId.get(viewId);
        if (cachedId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (cachedId) {
                case layoutAiItemDevice: {
                    // The tag must match exactly; a view from this layout with any other tag gets
                    // the IllegalArgumentException below instead of a binding.
                    if ("layout/ai_item_device_0".equals(tag)) {
                        return new AiItemDeviceBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for ai_item_device is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // This overload never builds a binding: for a known layout it only checks that the first
        // view carries a tag, and it returns null in every case.
        if(views == null || views.length == 0) {
            return null;
        }
        final int cachedId = resourceToLayoutId.get(layoutId);
        if (cachedId > 0) {
            if(views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and an unknown tag both give 0. For example, "layout/ai_item_device_0" gives
        // R.layout.ai_item_device.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = LayoutIdLookup.tagToLayoutId.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    public static class LayoutIdLookup {

        public static final HashMap<String, Integer> tagToLayoutId;

        static {
            tagToLayoutId = new HashMap<String, Integer>(1);

            tagToLayoutId.put("layout/ai_item_device_0", R.layout.ai_item_device);

        }
    }

    public static class BindingNameLookup {

        public static final SparseArray<String> idToName;

        static {
            idToName = new SparseArray<String>(2);

            idToName.put(0, "_all");
            idToName.put(1, "deviceInfo");

        }
    }
}
