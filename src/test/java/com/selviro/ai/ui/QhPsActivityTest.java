/*
 * Checks that QhPsActivity in mode 1 shows each recognised utterance and puts later ones on a new
 * line. SpeechTestSupport.shortMicrophone shares the speech counter with the microphone, so the
 * test sets how many samples of speech come before silence and then presses the mic. Each await
 * needs both the expected result text and asrModel to have stopped running.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static stubs.server.SpeechTestSupport.await;

import android.content.Intent;

import com.selviro.ai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicLong;

import stubs.server.SpeechTestSupport;

@RunWith(RobolectricTestRunner.class)
public class QhPsActivityTest {

    private SpeechTestSupport support;
    private ActivityController<QhPsActivity> controller;
    /** Samples of speech (a sawtooth) the microphone still gives before silence. */
    private final AtomicLong speech = new AtomicLong();

    @Before
    public void setUp() {
        support = new SpeechTestSupport();
        // speech is shared with the microphone and set again before each press below.
        SpeechTestSupport.shortMicrophone(speech);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void speechRecognitionShowsTheTextOfEachUtterance() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QhPsActivity.class).putExtra(QhPsActivity.EXTRA_MODE, 1);
        controller = Robolectric.buildActivity(QhPsActivity.class, intent).setup();
        QhPsActivity activity = controller.get();

        // 25600 samples at 16000 per second is 1.6 s.
        speech.set(25600);   // 1.6 s
        activity.findViewById(R.id.iv_mic).performClick();
        // Waiting for asrModel to stop as well makes sure the next press starts a fresh utterance.
        await(() -> activity.resultView.getText().toString().equals("1.6 seconds of audio") && !activity.asrModel.isRunning());
        // 32000 samples is 2.0 s; the second result is appended after a newline.
        speech.set(32000);   // 2.0 s
        activity.findViewById(R.id.iv_mic).performClick();
        await(() -> activity.resultView.getText().toString().equals("1.6 seconds of audio\n2.0 seconds of audio")
                && !activity.asrModel.isRunning());
    }
}
