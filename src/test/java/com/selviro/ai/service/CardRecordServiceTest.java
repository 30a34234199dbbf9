/*
 * Tests CardRecordService by setting a device into TransDeviceManager, building the service with
 * Robolectric and pushing state, button events and audio through the listeners its recorder
 * registered on that device. A TransDeviceConfig of type 0 with a RecordEngine (CardEngine,
 * 40-byte frames) is cast to DefaultCardRecorder, and type 1 with a RecordDevice (TypeOneDevice,
 * 1280-byte PCM buffers) to TypeOneCardRecorder. Decoding, file writing, recognition and saving
 * happen on the recorder's executors, so each check polls with RecordsTestSupport.await. Several
 * tests hold an executor with a latch, destroy the service mid-work, and then check that the file
 * still holds all the audio and that no worker thread threw.
 */
package com.selviro.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.selviro.ai.FeatureAi;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.data.TransDeviceConfig;
import com.selviro.ai.database.entity.RecordInfoEntity;
import com.selviro.ai.ui.CardRecordListActivity;
import com.selviro.ai.ui.RecordsTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.server.SpeechTestSupport;
import unnamed.AppSettings;
import unnamed.CardRecorder;
import unnamed.DefaultCardRecorder;
import unnamed.PrefsCache;
import unnamed.RecognitionState;
import unnamed.RecordDevice;
import unnamed.RecordEngine;
import unnamed.RecordRepository;
import unnamed.RtasrModelImpl2;
import unnamed.TransDevice;
import unnamed.TransDeviceManager;
import unnamed.TypeOneCardRecorder;

@RunWith(RobolectricTestRunner.class)
public class CardRecordServiceTest {

    /** The card recorder's engine: its button starts and stops, and it sends its audio. */
    static final class CardEngine implements RecordEngine {
        /**
         * Set when the recorder registers. start and stop send RUNNING and STOPPED through state,
         * and the tests deliver frames by calling audio.onData directly.
         */
        Listener<StateInfo> state;
        Listener<byte[]> audio;

        @Override public void setStateListener(Listener<StateInfo> l) { state = l; }
        @Override public void setPcmListener(Listener<byte[]> l) { audio = l; }
        @Override public void setCommandListener(CommandListener l) { }
        /**
         * Null-guarded, so start and stop do nothing until a recorder has registered.
         */
        @Override public void start() { if (state != null) state.onData(new StateInfo(RecognitionState.RUNNING)); }
        @Override public void pause() { }
        @Override public void resume() { start(); }
        @Override public void stop() { if (state != null) state.onData(new StateInfo(RecognitionState.STOPPED)); }
        @Override public void finish() { stop(); }
        @Override public void release() { }
        @Override public boolean isReady() { return true; }
        /**
         * Answers at once on the caller's thread, so an availability check completes before it
         * returns.
         */
        @Override public void checkAvailability(Listener<Boolean> callback) { if (callback != null) callback.onData(true); }
    }

    /** A "type one" card recorder: its buttons (1 record, 3 pause, 4 resume, 2 stop) and its PCM. */
    static final class TypeOneDevice implements RecordDevice {
        DataListener<StateInfo> state;
        DataListener<byte[]> audio;
        /**
         * The recorder's button handler; tests press a button by calling onEvent with one of the
         * codes in the class comment.
         */
        EventListener button;

        @Override public void setStateListener(DataListener<StateInfo> l) { state = l; }
        @Override public void setAudioListener(DataListener<byte[]> l) { audio = l; }
        @Override public void setEventListener(EventListener l) { button = l; }
        @Override public void setStatusListener(DataListener<Boolean> l) { }
        @Override public void startRecord() { if (state != null) state.onData(new StateInfo(RecognitionState.RUNNING)); }
        @Override public void stopRecord() { if (state != null) state.onData(new StateInfo(RecognitionState.STOPPED)); }
        @Override public void enable() { }
        @Override public void disable() { }
        @Override public boolean isAvailable() { return true; }
        @Override public void release() { }

        /**
         * Sends a tone in 1280-byte buffers, synchronously on the caller's thread; audio must
         * already be set. 38400 bytes make 30 buffers and 12800 make ten. For a length that is not
         * a multiple of 1280, copyOfRange pads the last buffer with zeros.
         */
        void speak(int bytes) {
            byte[] pcm = SpeechTestSupport.tone(bytes);
            for (int off = 0; off < bytes; off += 1280) audio.onData(Arrays.copyOfRange(pcm, off, off + 1280));
        }
    }

    /**
     * The same engine setUp installs as the type 0 device, so tests on that path drive it through
     * this field.
     */
    private final CardEngine engine = new CardEngine();
    /**
     * A field, so tearDown can destroy a service the test left running.
     */
    private ServiceController<CardRecordService> service;

    @Before
    public void setUp() {
        RecordsTestSupport.setUp();
        // The saved record takes its language from this key; the first test checks that the row
        // shows en-US.
        PrefsCache.getInstance().putString("cr_lang", "en-US");
        RecordRepository.getInstance().getAllSync(); // opens the database before recording starts
        // Type 0 with an engine and no RecordDevice: tests that use it cast the service's recorder
        // to DefaultCardRecorder.
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(0, "card", "00:11:22:33:44:55"), engine, null));
    }

    @After
    public void tearDown() {
        TransDeviceManager.getInstance().setCurrentDevice(null);
        RecordsTestSupport.tearDown();
        // Only destroyed while the static isRunning still reports the service, so tests that
        // destroyed it themselves are skipped here.
        if (CardRecordService.isRunning()) service.destroy();
    }

    @Test
    public void cardRecordingIsDecodedSavedAndListed() throws Exception {
        service = Robolectric.buildService(CardRecordService.class).create();
        // RUNNING from the engine starts the recording, and isRecording already reports it on the
        // next line.
        engine.start();
        assertTrue(CardRecordService.isRecording());
        // 4000 bytes, which is 100 frames of 40 bytes, sent as ten 400-byte chunks 15 ms apart.
        byte[] pcm = SpeechTestSupport.tone(40 * 100);
        for (int off = 0; off < pcm.length; off += 400) {
            byte[] chunk = new byte[400];
            System.arraycopy(pcm, off, chunk, 0, 400);
            engine.audio.onData(chunk);
            Thread.sleep(15);
        }
        // Stops only once the service holds a record id (-1 means none yet) and the recorder
        // counts at least 1000 ms.
        RecordsTestSupport.await(() -> service.get().recordId != -1 && service.get().recorder.getDuration() >= 1000);
        engine.stop();

        RecordsTestSupport.await(() -> {
            List<RecordInfoEntity> all = RecordRepository.getInstance().getAllSync();
            return all.size() == 1 && all.get(0).getFilePath() != null && all.get(0).getFilePath().endsWith(".wav");
        });
        // 4000 bytes are 100 frames, so the file must be 44 + 100 × 640 = 64044 bytes, 640 being
        // 320 samples at two bytes each.
        RecordInfoEntity saved = RecordRepository.getInstance().getAllSync().get(0);
        assertEquals(RecordInfoEntity.TYPE_CARD, saved.getRecordType());
        assertEquals("en-US", saved.getLang());
        // every 40-byte frame became 320 samples of PCM behind the 44-byte WAV header
        assertEquals(44 + (pcm.length / 40) * 640, new File(saved.getFilePath()).length());

        // The list screen is brought to resumed; its adapter fills asynchronously, hence the wait
        // for one item.
        ActivityController<CardRecordListActivity> list = Robolectric.buildActivity(CardRecordListActivity.class).setup();
        RecordsTestSupport.await(() -> list.get().adapter.getItemCount() == 1);
        list.pause().stop().destroy();
    }

    @Test
    public void typeOneRecordingIsTranscribedFromTheDeviceAcrossAPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Feeds the phone's own microphone; assertFalse(phone.allRead()) at the end shows that its
        // 3 s were not all consumed.
        SpeechTestSupport phone = new SpeechTestSupport();
        AppSettings.getInstance().setOversea(false);   // the default recogniser, RtasrModelImpl2
        FeatureAi.getInstance().init(app);
        phone.speak(3 * 32000);   // what the phone's own microphone hears must not be transcribed
        TypeOneDevice device = new TypeOneDevice();
        // Type 1 with no engine and a RecordDevice: the service builds a TypeOneCardRecorder,
        // which the cast below assumes.
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(1, "card", "00:11:22:33:44:66"), null, device));
        service = Robolectric.buildService(CardRecordService.class).create();
        TypeOneCardRecorder recorder = (TypeOneCardRecorder) service.get().recorder;

        // Button 1 starts recording; audio is sent only after awaitRecogniserOnDevice sees the
        // recogniser started on the device.
        device.button.onEvent(1);
        awaitRecogniserOnDevice(app);
        device.speak(38400);   // 1.2 s
        // The rate here is 32000 bytes per second, so 38400 is 1.2 s. The temp file grows by
        // exactly the PCM taken, with no header yet.
        RecordsTestSupport.await(() -> new File(recorder.model.tempFilePath).length() == 38400);
        // Button 3 pauses; each pause closes one transcribed segment in getListData, taking it
        // from 0 to 1 here and to 2 later.
        device.button.onEvent(3);
        RecordsTestSupport.await(() -> recorder.getListData().size() == 1);
        // Button 4 resumes, which starts the recogniser on the device again, hence the second
        // wait.
        device.button.onEvent(4);
        awaitRecogniserOnDevice(app);
        device.speak(25600);   // 0.8 s
        RecordsTestSupport.await(() -> new File(recorder.model.tempFilePath).length() == 38400 + 25600);
        device.button.onEvent(3);
        RecordsTestSupport.await(() -> recorder.getListData().size() == 2);
        // Button 2 stops and saves; the saved text is the two segments joined with nothing between
        // them.
        device.button.onEvent(2);

        RecordsTestSupport.await(() -> {
            List<RecordInfoEntity> all = RecordRepository.getInstance().getAllSync();
            return all.size() == 1 && all.get(0).getFilePath().endsWith(".wav");
        });
        assertEquals("1.2 seconds of audio0.8 seconds of audio", RecordRepository.getInstance().getAllSync().get(0).getTextData());
        assertFalse(phone.allRead());
    }

    @Test
    public void typeOnePauseKeepsTheAudioSpokenJustBeforeIt() throws Exception {
        TypeOneDevice device = new TypeOneDevice();
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(1, "card", "00:11:22:33:44:66"), null, device));
        service = Robolectric.buildService(CardRecordService.class).create();
        TypeOneCardRecorder recorder = (TypeOneCardRecorder) service.get().recorder;

        device.button.onEvent(1);
        device.speak(128000);   // 4 s
        // Pauses by a direct call right after 128000 bytes (4 s); the temp file must still reach
        // 128000, so audio already handed over survives the pause.
        recorder.pause();
        RecordsTestSupport.await(() -> new File(recorder.model.tempFilePath).length() == 128000);
        // Destroyed without a stop button. awaitTermination is true only if the destroy shut the
        // write executor down and it drained within 20 s.
        service.destroy();
        assertTrue(recorder.model.writeExecutor.awaitTermination(20, TimeUnit.SECONDS));   // its export has run
    }

    @Test
    public void typeOneSpeechRightAfterAQuickPauseAndResumeIsTranscribed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SpeechTestSupport();
        AppSettings.getInstance().setOversea(false);   // the default recogniser, RtasrModelImpl2
        FeatureAi.getInstance().init(app);
        TypeOneDevice device = new TypeOneDevice();
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(1, "card", "00:11:22:33:44:66"), null, device));
        service = Robolectric.buildService(CardRecordService.class).create();
        TypeOneCardRecorder recorder = (TypeOneCardRecorder) service.get().recorder;

        device.button.onEvent(1);
        awaitRecogniserOnDevice(app);
        // The recogniser's worker is still busy (say, finishing its start) while pause and resume come.
        CountDownLatch busy = new CountDownLatch(1);
        ((RtasrModelImpl2) recorder.model.asrEngine).workExecutor.execute(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // Both buttons are pressed before the latch is released, so any work they hand to that
        // worker waits behind the busy task.
        device.button.onEvent(3);
        device.button.onEvent(4);
        busy.countDown();
        // The resume must start the recogniser on the device again before the 0.8 s of speech is
        // sent.
        awaitRecogniserOnDevice(app);
        device.speak(25600);   // 0.8 s
        RecordsTestSupport.await(() -> new File(recorder.model.tempFilePath).length() == 25600);
        device.button.onEvent(3);
        RecordsTestSupport.await(() -> recorder.getListData().size() == 1);
        // The single segment holds only the 25600 bytes spoken after the resume.
        assertEquals("0.8 seconds of audio", recorder.getListData().get(0).getText());
        device.button.onEvent(2);
    }

    @Test
    public void finishFromTheNotificationSavesTheRecordingOnce() throws Exception {
        service = Robolectric.buildService(CardRecordService.class).create();
        engine.start();
        engine.audio.onData(SpeechTestSupport.tone(40 * 2000));   // 2000 frames: an export of them takes a while
        RecordsTestSupport.await(() -> service.get().recordId != -1 && service.get().recorder.getDuration() > 0);
        DefaultCardRecorder recorder = (DefaultCardRecorder) service.get().recorder;

        // The first action of the foreground notification carries the finish intent; its saved
        // intent is delivered to onStartCommand as the system would deliver it.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
        // Finishing makes the service stop itself; Robolectric does not destroy it then, hence the
        // explicit destroy.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();   // as the system does after stopSelf
        assertTrue(recorder.model.writeExecutor.awaitTermination(20, TimeUnit.SECONDS));   // every export has run

        // Exactly one file in files/records and one row: finishing and destroying must not each
        // save a record.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "records").list().length);
        RecordsTestSupport.await(() -> RecordRepository.getInstance().getAllSync().get(0).getFilePath().endsWith(".wav"));
        assertEquals(1, RecordRepository.getInstance().getAllSync().size());
    }

    @Test
    public void finishKeepsTheAudioTheFileHasNotTakenYet() throws Exception {
        service = Robolectric.buildService(CardRecordService.class).create();
        engine.start();
        RecordsTestSupport.await(() -> service.get().recordId != -1 && service.get().recorder.getDuration() > 0);
        DefaultCardRecorder recorder = (DefaultCardRecorder) service.get().recorder;
        // Blocks the write executor, so decoded frames queue for the file while the service is
        // destroyed.
        CountDownLatch slowFile = hold(recorder.model.writeExecutor);
        int[] decoded = {0};
        // Counts decoded frames; all 100 must be decoded before the destroy, so they are queued
        // but not yet written.
        recorder.setPcmListener((data, length) -> decoded[0]++);
        engine.audio.onData(SpeechTestSupport.tone(40 * 100));
        RecordsTestSupport.await(() -> decoded[0] == 100);

        service.destroy();   // the 100 frames still wait for the file
        slowFile.countDown();
        assertTrue(recorder.model.writeExecutor.awaitTermination(20, TimeUnit.SECONDS));
        RecordsTestSupport.await(() -> RecordRepository.getInstance().getAllSync().get(0).getFilePath().endsWith(".wav"));
        // 44 + 100 × 640 = 64044 bytes: every queued frame reached the file after the destroy.
        assertEquals(44 + 100 * 640, new File(RecordRepository.getInstance().getAllSync().get(0).getFilePath()).length());
    }

    @Test
    public void typeOneFinishKeepsTheAudioTheFileHasNotTakenYet() throws Exception {
        TypeOneDevice device = new TypeOneDevice();
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(1, "card", "00:11:22:33:44:66"), null, device));
        service = Robolectric.buildService(CardRecordService.class).create();
        TypeOneCardRecorder recorder = (TypeOneCardRecorder) service.get().recorder;
        device.button.onEvent(1);
        RecordsTestSupport.await(() -> service.get().recordId != -1 && recorder.getDuration() > 0);
        CountDownLatch slowFile = hold(recorder.model.writeExecutor);
        int[] taken = {0};
        // Counts each buffer the recorder takes from the device.
        recorder.setPcmListener((data, length) -> taken[0]++);
        device.speak(12800);   // ten buffers
        RecordsTestSupport.await(() -> taken[0] == 10);

        service.destroy();   // the ten buffers still wait for the file
        slowFile.countDown();
        assertTrue(recorder.model.writeExecutor.awaitTermination(20, TimeUnit.SECONDS));
        RecordsTestSupport.await(() -> RecordRepository.getInstance().getAllSync().get(0).getFilePath().endsWith(".wav"));
        // Type one buffers reach the file as raw PCM, so it is the 44-byte header plus 12800
        // bytes, 12844 in all.
        assertEquals(44 + 12800, new File(RecordRepository.getInstance().getAllSync().get(0).getFilePath()).length());
    }

    @Test
    public void stopAfterAPauseEndsAndSavesTheRecording() throws Exception {
        service = Robolectric.buildService(CardRecordService.class).create();
        engine.start();
        RecordsTestSupport.await(() -> service.get().recordId != -1 && service.get().recorder.getDuration() > 0);
        // The stop comes while paused; isRecording must turn false at once, and the record still
        // gets its .wav.
        service.get().recorder.pause();
        CardRecordService.stopRecording();

        assertFalse(CardRecordService.isRecording());
        RecordsTestSupport.await(() -> RecordRepository.getInstance().getAllSync().get(0).getFilePath().endsWith(".wav"));
    }

    @Test
    public void aSaveAskedForWhileTheDatabaseIsSlowDoesNotRunOnTheReleasedRecorder() throws Exception {
        CountDownLatch slowDatabase = new CountDownLatch(1);
        Thread[] database = {null};
        // Holds the repository's database thread for up to 5 s and remembers which thread it is,
        // so an exception there can be caught below.
        RecordRepository.getInstance().getAll(all -> {
            database[0] = Thread.currentThread();
            try {
                slowDatabase.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        service = Robolectric.buildService(CardRecordService.class).create();
        engine.start();   // its first save waits for the database
        engine.audio.onData(SpeechTestSupport.tone(40 * 10));   // the audio asks for one more
        // pendingSave shows that the second save was asked for while the first still waits for the
        // database.
        RecordsTestSupport.await(() -> service.get().pendingSave);
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only exceptions on the database thread are kept; the previous handler is restored in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (t == database[0]) crash[0] = e; });
        try {
            service.destroy();
            slowDatabase.countDown();
            CountDownLatch saved = new CountDownLatch(1);
            // Waits for one more getAll callback, queued after the held task, before crash is
            // read.
            RecordRepository.getInstance().getAll(all -> saved.countDown());
            assertTrue(saved.await(20, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // null: the delayed save threw nothing on the database thread after the recorder was
        // released.
        assertEquals(null, crash[0]);
    }

    @Test
    public void audioStillDecodingAtFinishDoesNotCrash() throws Exception {
        service = Robolectric.buildService(CardRecordService.class).create();
        engine.start();
        DefaultCardRecorder recorder = (DefaultCardRecorder) service.get().recorder;
        // The default recorder's frames pass through its decode executor, whose thread is the one
        // watched for exceptions.
        ExecutorService decoding = recorder.model.decodeExecutor;
        // Two 40-byte frames; the first call to the listener blocks the decode thread inside the
        // frame.
        assertEquals(null, finishWhileAFrameIsOnItsWay(recorder, () -> engine.audio.onData(SpeechTestSupport.tone(40 * 2)), decoding));
    }

    @Test
    public void typeOneAudioStillOnItsWayAtFinishDoesNotCrash() throws Exception {
        TypeOneDevice device = new TypeOneDevice();
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(1, "card", "00:11:22:33:44:66"), null, device));
        service = Robolectric.buildService(CardRecordService.class).create();
        device.button.onEvent(1);
        TypeOneCardRecorder recorder = (TypeOneCardRecorder) service.get().recorder;
        // For type one the buffers pass through model.executor instead.
        ExecutorService taking = recorder.model.executor;
        assertEquals(null, finishWhileAFrameIsOnItsWay(recorder, () -> device.speak(1280), taking));
    }

    /** Keeps the thread busy until the returned latch is counted down (or 5 s pass). */
    private static CountDownLatch hold(ExecutorService thread) {
        // The task occupies one thread of the executor; on a single-thread executor everything
        // queued later waits until countDown or the 5 s timeout.
        CountDownLatch latch = new CountDownLatch(1);
        thread.execute(() -> {
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    /** Finishes from the notification while the recorder's thread is inside a frame; what that thread threw then. */
    private Throwable finishWhileAFrameIsOnItsWay(CardRecorder recorder, Runnable audio, ExecutorService thread) throws Exception {
        // inside tells the test that the listener is running; finished keeps it there until the
        // service has been destroyed.
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        Thread[] frameThread = {null};
        // Replaces the PCM listener; the first frame records its thread and blocks, capped at 5 s
        // so the executor can still drain.
        recorder.setPcmListener((data, length) -> {
            frameThread[0] = Thread.currentThread();
            inside.countDown();
            try {
                finished.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        audio.run();
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (t == frameThread[0]) crash[0] = e; });
        try {
            // The destroy runs while a frame is held, and then that frame is released into the
            // finished recorder.
            service.destroy();
            finished.countDown();
            // True only if the destroy shut the executor down and the held frame finished within
            // 20 s.
            assertTrue(thread.awaitTermination(20, TimeUnit.SECONDS));
            Thread.sleep(100);   // the uncaught report follows the task
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return crash[0];
    }

    /** Waits until the recogniser runs on the device's audio (its live service, not the microphone's). */
    private static void awaitRecogniserOnDevice(Application app) throws InterruptedException {
        // getNextStartedService removes each intent it returns, so each poll consumes one start:
        // other services are skipped, and every call waits for a fresh start of
        // DeviceRecordLiveService.
        RecordsTestSupport.await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(DeviceRecordLiveService.class.getName());
        });
    }
}
