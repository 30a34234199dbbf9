/*
 * Uses reflection to check that each speech and translation engine declares at least one method
 * name from each group of alternative names for an operation. A second test checks that the
 * Translator listener setters reach each translator's own field. Groups are written as
 * "name/parameter count". check scans a class's declared methods for any match and fails with the
 * class name and the group.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.TranslateData;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The engine interfaces name one operation several ways; each name's default hands on to the
 * next name of its group, and groups that close in a ring rely on every engine implementing at
 * least one name of the group (else a call would go round for ever).
 */
public class SpeechInterfacesTest {

    /**
     * Each inner array lists the names of one AsrModel operation, and an engine passes when it
     * declares any one of them. For example, a class that declares only cancel() passes the
     * stopRecognition/cancel/stopRecording group.
     */
    private static final String[][] ASR_MODEL_RINGS = {
            {"start/4", "startRecognition/4"},
            {"startWithLanguage/2", "start/2", "startRecognitionWithoutTranslation/2", "startRecognitionWithTag/2", "startSimple/2"},
            {"stopRecognition/0", "cancel/0", "stopRecording/0"},
            {"release/0", "stop/0"},
            {"isRunning/0", "isRunningState/0", "isRecognizing/0"},
            {"isRecording/0", "isServiceRecording/0", "isAudioServiceRecording/0", "isRecordServiceRecording/0"},
            {"isPaused/0", "isPausedState/0", "isRecordingPaused/0"},
            {"getElapsedMillis/0", "getDuration/0", "getTotalDuration/0", "getElapsedTime/0"},
            {"setResultListener/1", "setResultCallback/1"},
            {"setErrorListener/1", "setErrorCallback/1"},
            {"setDurationListener/1", "setDurationCallback/1"},
            {"setVolumeListener/1", "setVolumeCallback/1", "setDbListener/1"},
            {"feedAudio/1", "feedExternalAudio/1", "writeAudioData/1", "feedAudioData/1"},
            {"setUseExternalAudio/1", "setExternalAudio/1", "setUseExternalAudioData/1"},
            {"setPcmPath/1", "setCachePath/1", "setPcmFilePath/1"},
            {"saveAsAac/1", "convertPcmToAac/1", "exportAac/1", "exportAudioFile/1"},
    };
    /**
     * One group mixes arities, so declaring start with four parameters also satisfies the start/3
     * group. Single-name groups such as setVolumeListener/1 require that exact method.
     */
    private static final String[][] RTASR_MODEL_RINGS = {
            {"start/3", "startRTASR/3", "startRecognition/3", "start/4"},
            {"release/0", "stop/0"},
            {"isRunning/0", "isRecording/0", "isRecognizing/0"},
            {"setResultListener/1", "setRtasrListener/1"},
            {"setVolumeListener/1"},
            {"setErrorListener/1"},
    };

    @Test
    public void everyEngineImplementsOneNameOfEachRing() {
        for (Class<?> c : Arrays.asList(AzureRtasrModel.class, RtasrApiModelImpl.class, RtasrModelImpl2.class,
                OverseasRtasrModel.class, MsAstRtasrModel.class)) {
            // Only this first list of engines is also required to have AsrModel as a supertype.
            assertTrue(AsrModel.class.isAssignableFrom(c));
            check(c, ASR_MODEL_RINGS);
        }
        for (Class<?> c : Arrays.asList(FreeTalkModelImpl.class, FreeTalkModelImpl2.class, FreeTalkAsrModel.class,
                FreeTalkRtasrModel.class, OverseasFreeTalkModel.class, RtasrModelImpl.class)) {
            check(c, RTASR_MODEL_RINGS);
        }
        for (Class<?> c : Arrays.asList(AsrClient.class, AzureAsrModel.class)) {
            // AsrClient and AzureAsrModel use their own inline groups. start with 0 and with 1
            // parameter are separate groups, so each arity needs its own match.
            check(c, new String[][]{{"start/0", "startAutoDetect/0"}, {"start/1", "startWithLanguage/1"},
                    {"isRecording/0", "isCapturing/0"}, {"setResultListener/1"}, {"setErrorListener/1"}});
        }
        for (Class<?> c : Arrays.asList(TranslateModelImpl.class, OverseaTranslateModel.class)) {
            check(c, new String[][]{{"translate/5", "translateWithCallback/5"}, {"translate/4", "translateWithoutListener/4"},
                    {"setResultListener/1"}, {"setErrorListener/1"}});
        }
    }

    @Test
    public void aLambdaReachesTheTranslatorsOwnListenerForm() {
        // TranslateModelImpl takes Listener, OverseaTranslateModel takes Callback.
        TranslateModelImpl microsoft = new TranslateModelImpl();
        // Explicit lambda parameter types pick the Translator setter overload. The non-null fields
        // then show the call reached each class's own listener field: translateListener on one
        // class and resultListener on the other.
        Translator t = microsoft;
        t.setResultListener((TranslateData d) -> { });
        t.setErrorListener((ErrorMsg e) -> { });
        assertNotNull(microsoft.translateListener);
        assertNotNull(microsoft.errorListener);

        OverseaTranslateModel iflytek = new OverseaTranslateModel();
        t = iflytek;
        t.setResultListener((TranslateData d) -> { });
        t.setErrorListener((ErrorMsg e) -> { });
        assertNotNull(iflytek.resultListener);
        assertNotNull(iflytek.errorListener);
    }

    private static void check(Class<?> c, String[][] rings) {
        for (String[] ring : rings) {
            boolean found = false;
            for (String name : ring) {
                String[] p = name.split("/");
                // getDeclaredMethods sees only methods declared in the class itself, not inherited
                // ones or interface defaults. Only the parameter count is compared, not the
                // parameter types.
                for (Method m : c.getDeclaredMethods()) {
                    // For example, "start/4" splits into the name "start" and the count 4.
                    if (m.getName().equals(p[0]) && m.getParameterCount() == Integer.parseInt(p[1])) {
                        found = true;
                    }
                }
            }
            // found becomes true if any name in the group matched. The failure message names the
            // class and the whole group.
            assertTrue(c.getSimpleName() + " implements none of " + Arrays.toString(ring), found);
        }
    }
}
