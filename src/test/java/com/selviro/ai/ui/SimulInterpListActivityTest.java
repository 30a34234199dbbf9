/*
 * Robolectric test of the saved-session screens. Two sessions are written straight to
 * SimulInterpRepository, and the list screen must show them newest first. Tapping a row opens
 * SimulInterpShowActivity with that session's id, where the records and their translations appear.
 * Deleting waits for the dialog's confirm, finishes the screen and removes the session, and
 * pausing then resuming the list shows only the session left. setUp only points the app context at
 * the test application.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import unnamed.AppContextProvider;
import unnamed.SimulInterpInfoListItem;
import unnamed.SimulInterpRepository;

@RunWith(RobolectricTestRunner.class)
public class SimulInterpListActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
    }

    @Test
    public void listsSavedSessions_opensOne_deletesItAfterConfirm() throws Exception {
        long first = save(1000, "good morning");
        // The second session has the larger add time, so it must come first in the list.
        long second = save(2000, "see you", "thank you");

        ActivityController<SimulInterpListActivity> list = Robolectric.buildActivity(SimulInterpListActivity.class).setup();
        SimulInterpListActivity listActivity = list.get();
        await(() -> rows(listActivity).size() == 2);
        assertEquals(second, rows(listActivity).get(0).getId());
        assertEquals(first, rows(listActivity).get(1).getId());
        listActivity.binding.rvList.measure(0, 0);
        listActivity.binding.rvList.layout(0, 0, 1080, 1600);
        // The list row shows the first sentence of the session, not the second.
        assertEquals("see you", ((TextView) listActivity.binding.rvList.getChildAt(0).findViewById(R.id.tv_content)).getText());

        listActivity.binding.rvList.getChildAt(0).performClick();
        Intent open = shadowOf(listActivity).getNextStartedActivity();
        // The row passes the session id as the "id" extra; -1 is only the default if the extra is
        // missing.
        assertEquals(second, open.getLongExtra("id", -1));
        // The show screen is built from the captured intent, because Robolectric records started
        // activities without launching them.
        ActivityController<SimulInterpShowActivity> show = Robolectric.buildActivity(SimulInterpShowActivity.class, open).setup();
        SimulInterpShowActivity showActivity = show.get();
        await(() -> showActivity.adapter.getItemCount() == 2);
        showActivity.binding.rvContent.measure(0, 0);
        showActivity.binding.rvContent.layout(0, 0, 1080, 1600);
        // Show rows are 0-based, so row 1 is the second record, "thank you", with its stored
        // translation.
        assertEquals("thank you", ((TextView) showActivity.binding.rvContent.getChildAt(1).findViewById(R.id.tv_src)).getText());
        assertEquals("[ja] thank you", ((TextView) showActivity.binding.rvContent.getChildAt(1).findViewById(R.id.tv_trans)).getText());

        showActivity.binding.ivDelete.performClick();
        idle();
        assertTrue(showActivity.deleteDialog.isAdded());
        // Opening the dialog alone must not delete anything; both sessions stay in the repository.
        assertEquals(2, SimulInterpRepository.getInstance().getAllSync().size());   // not before the confirm
        showActivity.deleteDialog.confirmView.performClick();
        idle();
        assertTrue(showActivity.isFinishing());
        // The deletion is awaited because the repository may finish it after the screen has
        // closed.
        await(() -> SimulInterpRepository.getInstance().getSync(second) == null);
        show.pause().stop().destroy();

        // Pausing and resuming reloads the list, which now holds only the older session.
        list.pause().resume();
        await(() -> rows(listActivity).size() == 1);
        assertEquals(first, rows(listActivity).get(0).getId());
        list.pause().stop().destroy();
    }

    private static long save(long addTime, String... sentences) {
        SimulInterpInfoListItem info = new SimulInterpInfoListItem();
        info.setAddTime(addTime);
        info.setSrcLang("en-US");
        info.setOutLang("ja-JP");
        ChatListItem[] items = new ChatListItem[sentences.length];
        for (int i = 0; i < sentences.length; i++) {
            // Every record gets a source sentence in en-US and the same text with a "[ja] " prefix
            // as its ja-JP translation, matching what the show screen is checked for.
            items[i] = new ChatListItem("p" + i, "t", sentences[i], "en-US", "[ja] " + sentences[i], "ja-JP");
        }
        info.setRecords(Arrays.asList(items));
        // saveSync returns the id that the list rows and the open intent are compared against.
        return SimulInterpRepository.getInstance().saveSync(info);
    }

    private static List<SimulInterpInfoListItem> rows(SimulInterpListActivity activity) {
        List<SimulInterpInfoListItem> list = activity.viewModel.getItems().getValue();
        return list == null ? java.util.Collections.emptyList() : list;
    }
}
