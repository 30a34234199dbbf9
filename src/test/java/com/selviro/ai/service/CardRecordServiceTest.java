package com.selviro.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

import stubs.server.SpeechTestSupport;
import unnamed.PrefsCache;
import unnamed.RecognitionState;
import unnamed.RecordEngine;
import unnamed.RecordRepository;
import unnamed.TransDevice;
import unnamed.TransDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class CardRecordServiceTest {

    /** The card recorder's engine: its button starts and stops, and it sends its audio. */
    static final class CardEngine implements RecordEngine {
        Listener<StateInfo> state;
        Listener<byte[]> audio;

        @Override public void setStateListener(Listener<StateInfo> l) { state = l; }
        @Override public void setPcmListener(Listener<byte[]> l) { audio = l; }
        @Override public void setCommandListener(CommandListener l) { }
        @Override public void start() { if (state != null) state.onData(new StateInfo(RecognitionState.RUNNING)); }
        @Override public void pause() { }
        @Override public void resume() { start(); }
        @Override public void stop() { if (state != null) state.onData(new StateInfo(RecognitionState.STOPPED)); }
        @Override public void finish() { stop(); }
        @Override public void release() { }
        @Override public boolean isReady() { return true; }
        @Override public void checkAvailability(Listener<Boolean> callback) { if (callback != null) callback.onData(true); }
    }

    private final CardEngine engine = new CardEngine();
    private ServiceController<CardRecordService> service;

    @Before
    public void setUp() {
        RecordsTestSupport.setUp();
        PrefsCache.getInstance().putString("cr_lang", "en-US");
        RecordRepository.getInstance().getAllSync(); // opens the database before recording starts
        TransDeviceManager.getInstance().setCurrentDevice(new TransDevice(new TransDeviceConfig(0, "card", "00:11:22:33:44:55"), engine, null));
    }

    @After
    public void tearDown() {
        TransDeviceManager.getInstance().setCurrentDevice(null);
        RecordsTestSupport.tearDown();
        if (CardRecordService.isRunning()) service.destroy();
    }

    @Test
    public void cardRecordingIsDecodedSavedAndListed() throws Exception {
        service = Robolectric.buildService(CardRecordService.class).create();
        engine.start();
        assertTrue(CardRecordService.isRecording());
        byte[] pcm = SpeechTestSupport.tone(40 * 100);
        for (int off = 0; off < pcm.length; off += 400) {
            byte[] chunk = new byte[400];
            System.arraycopy(pcm, off, chunk, 0, 400);
            engine.audio.onData(chunk);
            Thread.sleep(15);
        }
        RecordsTestSupport.await(() -> service.get().recordId != -1 && service.get().recorder.getDuration() >= 1000);
        engine.stop();

        RecordsTestSupport.await(() -> {
            List<RecordInfoEntity> all = RecordRepository.getInstance().getAllSync();
            return all.size() == 1 && all.get(0).getFilePath() != null && all.get(0).getFilePath().endsWith(".wav");
        });
        RecordInfoEntity saved = RecordRepository.getInstance().getAllSync().get(0);
        assertEquals(RecordInfoEntity.TYPE_CARD, saved.getRecordType());
        assertEquals("en-US", saved.getLang());
        // every 40-byte frame became 320 samples of PCM behind the 44-byte WAV header
        assertEquals(44 + (pcm.length / 40) * 640, new File(saved.getFilePath()).length());

        ActivityController<CardRecordListActivity> list = Robolectric.buildActivity(CardRecordListActivity.class).setup();
        RecordsTestSupport.await(() -> list.get().adapter.getItemCount() == 1);
        list.pause().stop().destroy();
    }
}
