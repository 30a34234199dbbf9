/*
 * Runs the image-question screen against StandInServer with ChatHandlers, whose answers depend on
 * both the image bytes and the question. Every test opens the screen with a 32 by 24 red PNG
 * through startWithImage. The licence check then refuses and shows tipDialog with no view model.
 * afterActivation dismisses that dialog and calls observeViewModel, so the chat starts and the
 * image, the first question and its answer appear as three items. ask types, idles, sends and
 * waits for two new items with the session stopped. Other tests check that nothing reacts before
 * that point and that an image handed over later is still sent.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selviro.ai.data.AIChatImageUnderstandingListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.ChatHandlers;
import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class AIImageUnderstandingActivityTest {

    /**
     * The question the screen asks by itself once the chat starts; its answer is the third item
     * after start-up.
     */
    private static final String FIRST_QUESTION = "图片的内容是什么？";

    private StandInServer server;
    private ActivityController<AIImageUnderstandingActivity> controller;
    private AIImageUnderstandingActivity activity;
    /**
     * ChatHandlers.imageAnswer works on these bytes, so the expected answers below are worked out
     * from the same picture.
     */
    private final byte[] red = ChatHandlers.png(32, 24, 0xff0000);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        server = StandInServer.start();
        ChatHandlers.register(server);
        ConfigManager.getInstance().init();
        AppSettings.getInstance().setForceUseEarphone(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        // startWithImage starts the screen from the application context; the recorded intent is
        // taken from the shadow and built with its image.
        AIImageUnderstandingActivity.startWithImage(app, red);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(AIImageUnderstandingActivity.class, intent).setup();
        activity = controller.get();
        // A second of fake time lets the start-up work posted on the main looper run, including
        // the licence check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private AIChatImageUnderstandingListItem last() {
        return activity.chatAdapter.getItem(activity.chatAdapter.getItemCount() - 1);
    }

    /**
     * A question adds the question item and the answer item; waiting for the session to stop as
     * well keeps the next ask from overlapping.
     */
    private void ask(String question) throws Exception {
        int before = activity.chatAdapter.getItemCount();
        activity.binding.etInput.setText(question);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.binding.btnSend.performClick();
        ChatTestSupport.await(() -> activity.chatAdapter.getItemCount() == before + 2
                && !activity.viewModel.isSessionRunning());
    }

    /** The licence stand-in refuses, so the test goes on from where activation success leads. */
    private void afterActivation() throws Exception {
        // The refusal appears as tipDialog once the licence check fails.
        ChatTestSupport.await(() -> activity.tipDialog.isAdded());
        // the licence check stays in force: the refusal is shown and the chat does not start
        assertNull(activity.viewModel);
        activity.tipDialog.dismiss();
        // Called as activation success would call it; this creates the view model and starts the
        // chat.
        activity.observeViewModel();
        // Three items: the image, the automatic first question and its answer.
        ChatTestSupport.await(() -> activity.chatAdapter.getItemCount() == 3 && !activity.viewModel.isSessionRunning());
    }

    @Test
    public void imageIsShown_questionsAnsweredFromImage_albumSwapsImage_clearEmpties() throws Exception {
        afterActivation();
        AIChatImageUnderstandingListItem image = activity.chatAdapter.getItem(0);
        assertEquals(AIChatImageUnderstandingListItem.TYPE_IMAGE, image.getType());
        assertTrue(new File(image.getFilePath()).isFile());
        // The first answer is worked out from the red image and FIRST_QUESTION, so it shows the
        // handed-over bytes reached the server.
        assertEquals(ChatHandlers.imageAnswer(red, FIRST_QUESTION), last().getMsg());

        ask("What colour is it?");
        assertEquals(ChatHandlers.imageAnswer(red, "What colour is it?"), last().getMsg());
        ask("How big is it?");
        assertEquals(ChatHandlers.imageAnswer(red, "How big is it?"), last().getMsg());

        byte[] blue = ChatHandlers.png(40, 40, 0x0000ff);
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), blue);
        activity.binding.btnAlbum.performClick();
        // The album button asks for a file with a GET_CONTENT request for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The result carries a file URI to a 40 by 40 blue PNG written to the cache directory.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AIChatImageUnderstandingListItem.TYPE_IMAGE, last().getType());

        ask("How big is it?");
        assertEquals(ChatHandlers.imageAnswer(blue, "How big is it?"), last().getMsg());
        // The same question now gets a different answer, so it was worked out from the new blue
        // image, not the red one.
        assertNotEquals(ChatHandlers.imageAnswer(red, "How big is it?"), last().getMsg());

        // Delete only asks first; the items are removed after confirm.
        activity.binding.ivDelete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.tipDialog.confirmView.performClick();
        ChatTestSupport.await(() -> activity.chatAdapter.getItemCount() == 0);
    }

    @Test
    public void emptyQuestionIsRefused() throws Exception {
        afterActivation();
        int before = activity.chatAdapter.getItemCount();
        activity.binding.etInput.setText("");
        activity.binding.btnSend.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty question shows the input tip and adds no item.
        assertEquals(activity.getString(com.selviro.ai.R.string.ysai_please_enter_question_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(before, activity.chatAdapter.getItemCount());
    }

    @Test
    public void tapsBeforeActivationDoNothing() throws Exception {
        ChatTestSupport.await(() -> activity.tipDialog.isAdded());
        activity.tipDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        activity.binding.etInput.setText("What colour is it?");
        activity.binding.btnSend.performClick();
        activity.binding.ivVoice.performClick();
        activity.binding.ivMore.performClick();
        activity.binding.ivDelete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete would open tipDialog once the chat runs, so its absence shows that none of these
        // taps reacted before activation.
        assertFalse(activity.tipDialog.isAdded());
        // a pick delivered to a screen recreated while the chooser was open
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), red);
        // The result is delivered directly with the file request code, with no pending request, as
        // it would be after the screen was recreated.
        activity.onActivityResult(AIImageUnderstandingActivity.REQUEST_CODE_FILE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // Even with a picked image, no view model is created and no item is added before
        // activation.
        assertNull(activity.viewModel);
        assertEquals(0, activity.chatAdapter.getItemCount());
    }

    @Test
    public void imageHandedOverBeforeActivationIsSentOnceTheChatStarts() throws Exception {
        // this time the screen is opened without an image
        ChatTestSupport.await(() -> activity.tipDialog.isAdded());
        // The screen opened with an image is destroyed and a new one is built from a plain intent
        // with no image.
        controller.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(AIImageUnderstandingActivity.class,
                new Intent(app, AIImageUnderstandingActivity.class)).setup();
        activity = controller.get();
        ChatTestSupport.await(() -> activity.tipDialog.isAdded());
        AIImageUnderstandingActivity.startWithImage(app, red);
        // The image arrives through newIntent while the refusal dialog is still showing, before
        // the chat exists.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        activity.tipDialog.dismiss();
        activity.observeViewModel();
        // Once the chat starts, the held image goes out with the first question, giving the same
        // three items as with an image at launch.
        ChatTestSupport.await(() -> activity.chatAdapter.getItemCount() == 3 && !activity.viewModel.isSessionRunning());
        assertEquals(ChatHandlers.imageAnswer(red, FIRST_QUESTION), last().getMsg());
    }
}
