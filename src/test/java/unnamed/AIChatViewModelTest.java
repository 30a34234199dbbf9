package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ASRData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.ChatHandlers;
import stubs.server.StandInServer;

/**
 * The AI chat's path below AIChatActivity (which waits for the voice-call screen it opens): the
 * activity's send sequence against the stand-in, reading an answer out, and voice input.
 */
@RunWith(RobolectricTestRunner.class)
public class AIChatViewModelTest {

    private AIChatViewModel viewModel;
    private final AtomicReference<List<AIChatListItem>> rows = new AtomicReference<>(new ArrayList<>());

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        ChatHandlers.register(StandInServer.start());
        ConfigManager.getInstance().init();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        viewModel = new AIChatViewModel(app);
        viewModel.listLiveData().observeForever(rows::set);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        SessionManager.getInstance().release();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** What AIChatActivity.sendChatMessage does once usage allows it. */
    private void send(String question, int n) throws InterruptedException {
        String answerSid = "1" + n;
        assertTrue(viewModel.addUserMessage(answerSid, question));
        viewModel.addMessage("0" + n, 0, question);
        viewModel.addMessage(answerSid, 1, "…");
        viewModel.startReply();
        await(() -> !viewModel.isBusy() && rows.get().size() == 2 * n
                && rows.get().get(2 * n - 1).getMsg().equals(ChatHandlers.chatAnswer(question)));
    }

    @Test
    public void questionsAnsweredInOrder_answerReadOutReachesPlayer_releaseClears() throws Exception {
        send("What is two plus two?", 1);
        send("And three plus three?", 2);
        List<AIChatListItem> list = rows.get();
        assertEquals("What is two plus two?", list.get(0).getMsg());
        assertEquals(0, list.get(0).getRole());
        assertEquals(1, list.get(1).getRole());
        assertEquals("And three plus three?", list.get(2).getMsg());
        assertEquals("12", viewModel.playTextLiveData().getValue());

        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            viewModel.playTts("12");
            await(() -> played.get() > 0);
            assertTrue(viewModel.sidLiveData().getValue().isPlaying());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        viewModel.release();
        await(() -> rows.get().isEmpty());
    }

    @Test
    public void aSecondQuestionIsRefusedWhileAnAnswerRuns() {
        assertTrue(viewModel.addUserMessage("11", "first"));
        viewModel.startReply();
        assertTrue(viewModel.isBusy());
        assertFalse(viewModel.addUserMessage("12", "second"));
        assertFalse(viewModel.addUserMessage("13", ""));
    }

    private static void pace(int bytes) {
        try {
            Thread.sleep(bytes * 1000L / 32000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void microphonePcmIsRecognisedIntoText() throws Exception {
        // a microphone at real-time pace: 16 kHz 16-bit mono, a sawtooth
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                pace(sizeInBytes);
                for (int i = 0; i < sizeInBytes; i++) audioData[offsetInBytes + i] = (byte) (i * 7);
                return sizeInBytes;
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                pace(sizeInShorts * 2);
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (i * 7);
                return sizeInShorts;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                pace(sizeInBytes);
                for (int i = 0; i < sizeInBytes; i++) buffer.put((byte) (i * 7));
                return sizeInBytes;
            }
        });
        AtomicReference<ASRData> last = new AtomicReference<>();
        viewModel.dataLiveData().observeForever(last::set);
        viewModel.startRecording();
        await(() -> last.get() != null && last.get().getText().endsWith("seconds of audio"));
        viewModel.stopPlaying();
        await(() -> last.get().getType() == 2);
        assertTrue(last.get().getText().endsWith("seconds of audio"));
    }
}
