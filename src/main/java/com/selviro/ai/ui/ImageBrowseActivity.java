package com.selviro.ai.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;

import java.util.Collections;

import unnamed.ImagePreviewAdapter;

/**
 * Full-screen, zoomable view of one image, opened by the image chats with the image's Uri in the
 * extra "uri". A screen without a Uri closes at once.
 */
public class ImageBrowseActivity extends AppCompatActivity {

    public static final String EXTRA_URI = "uri";

    public ImagePreviewAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_image_browse);
        RecyclerView pager = findViewById(R.id.image_pager);
        pager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(pager);
        adapter = new ImagePreviewAdapter(this);
        pager.setAdapter(adapter);
        adapter.setData(Collections.singletonList(uri.toString()));
    }
}
