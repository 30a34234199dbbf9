/*
 * Checks the drawing screen end to end against StandInServer with ChatHandlers registered, reading
 * results from the adapter's current list and from RecyclerView rows laid out on demand. Prompts
 * go in through draw, which types, lets the main looper run and clicks send. Each prompt yields a
 * prompt row and a picture row, whose PNG colour depends on the prompt text. The first test
 * follows a picture from generation through opening the browser, saving to MediaStore and deleting
 * on clear. The second covers refusal of an empty prompt and the listening toggle.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.data.AIChatListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.server.ChatHandlers;
import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class AIDrawActivityTest {

    private StandInServer server;
    private ActivityController<AIDrawActivity> controller;
    private AIDrawActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The application context is handed to AppContextProvider before the server starts and the
        // config is initialised, and the paid flag is set, all before the activity is built.
        AppContextProvider.setContext(app);
        server = StandInServer.start();
        ChatHandlers.register(server);
        ConfigManager.getInstance().init();
        server.setPaid(true);
        controller = Robolectric.buildActivity(AIDrawActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private List<AIChatListItem> rows() {
        return activity.adapter.getCurrentList();
    }

    /**
     * A second of fake main-looper time passes between typing and clicking, so work posted by the
     * text change runs before send; the empty prompt goes through the same path.
     */
    private void draw(String prompt) {
        activity.binding.inputEdit.setText(prompt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.binding.sendButton.performClick();
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = activity.binding.chatRecyclerView;
        // An exact 1080 by 8000 measure is tall enough to lay out all four rows;
        // findViewHolderForAdapterPosition returns null for any position that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void twoPromptsGivePictures_tapOpensBrowser_saveWritesFile_clearAfterConfirm() throws Exception {
        draw("a red fox");
        // Waiting for the session to stop running as well as for the row count keeps the second
        // prompt from being sent while the first is still being drawn.
        ChatTestSupport.await(() -> rows().size() == 2 && !activity.viewModel.isRunning());
        draw("a blue whale");
        ChatTestSupport.await(() -> rows().size() == 4 && !activity.viewModel.isRunning());
        assertEquals("a red fox", rows().get(0).getMsg());
        assertEquals(0, rows().get(0).getType());
        AIChatListItem picture = rows().get(3);
        assertEquals(1, picture.getType());
        byte[] png = Files.readAllBytes(new File(picture.getFilePath()).toPath());
        // ChatHandlers colours the PNG from the prompt, so matching the whale's colour shows that
        // row 3 comes from the second prompt and not the first.
        assertArrayEquals(ChatHandlers.png(64, 64, ChatHandlers.colourOf("a blue whale")), png);

        row(3).itemView.performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), browse.getComponent().getClassName());
        // The browser is given a file URI to the saved picture, and it shows that single image.
        assertEquals(Uri.fromFile(new File(picture.getFilePath())), browse.getParcelableExtra("uri"));
        ImageBrowseActivity browser = Robolectric.buildActivity(ImageBrowseActivity.class, browse).setup().get();
        assertEquals(1, browser.adapter.getItemCount());

        Uri expected = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        // the shadow resolver numbers inserted rows from 1
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The registered stream captures whatever the save writes to the first inserted image URI,
        // so its bytes can be compared with the file on disk.
        shadowOf(activity.getContentResolver()).registerOutputStream(expected, saved);
        row(3).itemView.findViewById(com.selviro.ai.R.id.save_button).performClick();
        assertArrayEquals(png, saved.toByteArray());
        assertEquals(activity.getString(com.selviro.ai.R.string.ysai_image_save_success_tip), ShadowToast.getTextOfLatestToast());

        // Clear only opens the confirmation dialog; all four rows stay until confirm is tapped.
        activity.binding.clearButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows().size());
        activity.tipDialog.confirmView.performClick();
        ChatTestSupport.await(() -> rows().isEmpty());
        // Confirming clear removes the rows and deletes the picture files they point to.
        assertFalse(new File(picture.getFilePath()).exists());
    }

    @Test
    public void emptyPromptIsRefused_stopEndsListening() throws Exception {
        int before = rows().size();
        draw("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty prompt shows the input tip and adds no row.
        assertEquals(activity.getString(com.selviro.ai.R.string.ysai_please_input_draw), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows().size());

        // The toggle starts listening, selecting itself and showing the timer; stop reverses both.
        activity.binding.toggleButton.performClick();
        assertTrue(activity.binding.toggleButton.isSelected());
        assertEquals(View.VISIBLE, activity.binding.timerLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.binding.stopButton.performClick();
        assertFalse(activity.binding.toggleButton.isSelected());
        assertEquals(View.GONE, activity.binding.timerLayout.getVisibility());
    }
}
