package unnamed;

import static org.junit.Assert.assertTrue;
import static stubs.server.SpeechTestSupport.await;

import com.iflytek.sparkchain.core.SparkChain;
import com.selviro.ai.FeatureAi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.SpeechTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AiEngineManagerTest {

    private SpeechTestSupport support;
    private RtasrModelImpl2 model;

    @After
    public void tearDown() {
        if (model != null) model.stopRecording();
        support.tearDown();
    }

    @Test
    public void domesticInitStartsTheSdkSoItsRtasrRecognisesSpeech() throws Exception {
        support = new SpeechTestSupport();
        // SparkChain is uninitialised first, so the final isInitialized() assertion can only pass
        // if FeatureAi.init started the SDK again.
        SparkChain.getInst().unInit();
        AppSettings.getInstance().setOversea(false);
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        FeatureAi.getInstance().init(RuntimeEnvironment.getApplication());

        List<String> heard = new CopyOnWriteArrayList<>();
        model = new RtasrModelImpl2();
        model.setResultListener(d -> heard.add(d.getData()));
        model.startRecognition("t", "cn", "en", false);
        support.speak(48000);   // 1.5 s
        await(support::allRead);
        model.stopRecording();
        await(() -> heard.contains("1.5 seconds of audio"));
        assertTrue(SparkChain.getInst().isInitialized());
    }
}
