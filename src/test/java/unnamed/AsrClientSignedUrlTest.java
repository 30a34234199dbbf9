package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ErrorMsg;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AsrClientSignedUrlTest {

    @Test
    public void urlSignedWithConfiguredKeysIsAcceptedAndRecognised() throws Exception {
        StandInServer.start();
        ConfigManager.getInstance().init(); // as FeatureAi.init does; the values come from the stand-in
        // The microphone gives a 440 Hz tone in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/16000 seconds paces the source at 16 kHz real time. For
                    // example, a 1600-sample read blocks for 100 ms.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the read with zero samples instead of
                    // propagating.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // The sample counter carries across reads, so the 440 Hz sine stays continuous
                    // between chunks. Amplitude 3000 stays well inside the 16-bit range.
                    data[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000));
                }
                return size;
            }
        });
        AsrClient client = new AsrClient();
        BlockingQueue<ASRData> results = new LinkedBlockingQueue<>();
        List<ErrorMsg> errors = new CopyOnWriteArrayList<>();
        client.setResultListener((AsrModel2.AsrCallback<ASRData>) results::add);
        client.setErrorListener((AsrModel2.AsrCallback<ErrorMsg>) errors::add);

        client.start();
        // Each wait is bounded at 15 s. A null result fails with the errors gathered so far, which
        // shows why nothing was recognised.
        ASRData partial = results.poll(15, TimeUnit.SECONDS);
        assertNotNull("no result; errors: " + errors, partial);
        assertEquals(1, partial.getType());
        client.stop();
        ASRData last = partial;
        // Partial results can still arrive after stop(). They are skipped until a type-2 result
        // arrives, or until a 15 s timeout leaves last null.
        while (last != null && last.getType() != 2) {
            last = results.poll(15, TimeUnit.SECONDS);
        }
        assertNotNull(last);
        assertTrue(last.getText(), last.getText().matches("\\d+\\.\\d seconds of audio"));
        assertTrue(errors.toString(), errors.isEmpty());
        client.release();
        // The source provider is set through a static shadow call, so it is cleared once the
        // client is released.
        ShadowAudioRecord.clearSource();
    }
}
