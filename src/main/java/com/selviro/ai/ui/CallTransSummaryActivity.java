/*
 * Loads one saved session from CallTransStore by the id extra and renders its stored JSON
 * transcript as a single text block; a record that cannot be found closes the screen at once.
 */
package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.selviro.ai.R;
import com.selviro.ai.data.CallTransInfoListItem;
import com.selviro.ai.data.ChatListItem;

import java.util.List;

import unnamed.CallTransStore;
import unnamed.Json;
import unnamed.StringUtils;

/**
 * One saved call translation session (extra "id", a long): its name and its transcript, each
 * sentence followed by its translation.
 */
public class CallTransSummaryActivity extends AppCompatActivity {

    public TextView titleView;
    public TextView contentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_activity_call_trans_summary);
        titleView = findViewById(R.id.tv_summary_title);
        contentView = findViewById(R.id.tv_summary_content);
        // Reads -1 when the extra is absent.
        CallTransInfoListItem record = CallTransStore.getInstance().get(getIntent().getLongExtra("id", -1));
        if (record == null) {
            finish();
            return;
        }
        titleView.setText(record.getName());
        // Empty content is not parsed and leaves the text blank.
        List<ChatListItem> items = StringUtils.isEmpty(record.getContent()) ? null
                : Json.fromJson(record.getContent(), new TypeToken<List<ChatListItem>>() {
                });
        StringBuilder text = new StringBuilder();
        if (items != null) {
            for (ChatListItem item : items) {
                // A blank line separates sentences and a single newline comes before a
                // translation, so two translated items read: source, translation, blank line,
                // source, translation.
                if (text.length() > 0) text.append("\n\n");
                text.append(item.getSrc());
                if (!StringUtils.isEmpty(item.getTrans())) text.append('\n').append(item.getTrans());
            }
        }
        contentView.setText(text.toString());
    }
}
