/*
 * Tests RecordSummaryActivity on one saved record. Its summary comes from the chat server, is
 * shown on screen and is stored on the record. The more menu then renames the record. setUp saves
 * a record with fixed text and opens the activity with its id. The expected summary is
 * ChatHandlers.chatAnswer applied to records_summary_prompt formatted with that text.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selviro.ai.R;
import com.selviro.ai.database.entity.RecordInfoEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ChatHandlers;
import unnamed.RecordRepository;

@RunWith(RobolectricTestRunner.class)
public class RecordSummaryActivityTest {

    private static final String TEXT = "We agreed to ship the new release on Friday.";

    private ActivityController<RecordSummaryActivity> controller;
    private RecordSummaryActivity activity;
    private long id;

    @Before
    public void setUp() {
        Application app = RecordsTestSupport.setUp();
        RecordInfoEntity e = new RecordInfoEntity();
        e.setTitle("Planning");
        e.setTextData(TEXT);
        // saveSync returns the new record's id, which the activity is opened with.
        id = RecordRepository.getInstance().saveSync(e);
        controller = Robolectric.buildActivity(RecordSummaryActivity.class,
                new android.content.Intent(app, RecordSummaryActivity.class).putExtra("id", id)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        RecordsTestSupport.tearDown();
        controller.pause().stop().destroy();
    }

    @Test
    public void summaryComesFromTheStandIn_isKept_andMenuRenames() throws Exception {
        String expected = ChatHandlers.chatAnswer(activity.getString(R.string.records_summary_prompt, TEXT));
        // The summary is awaited twice, first on screen and then on the stored record, as each
        // arrives asynchronously.
        RecordsTestSupport.await(() -> expected.equals(activity.binding.tvSummary.getText().toString()));
        RecordsTestSupport.await(() -> expected.equals(RecordRepository.getInstance().getSync(id).getSummary()));
        assertEquals(TEXT, activity.binding.tvText.getText().toString());

        activity.binding.ivMore.performClick();
        RecordsTestSupport.idle();
        assertTrue(activity.menu.isShowing());
        activity.menuBinding.tvRename.performClick();
        RecordsTestSupport.idle();
        // The name is given with spaces around it; both the stored title and the shown title come
        // out trimmed.
        activity.nameDialog.listener.onConfirm(" Release plan ");
        RecordsTestSupport.await(() -> "Release plan".equals(RecordRepository.getInstance().getSync(id).getTitle()));
        RecordsTestSupport.await(() -> "Release plan".equals(activity.binding.tvTitle.getText().toString()));
    }
}
