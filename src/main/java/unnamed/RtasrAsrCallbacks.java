/*
 * Receives ASR engine results for one segment and turns each into an RTASRData for the model's
 * listener, converting text to Traditional Chinese for zh-Hant and zh-TW. When a segment finishes
 * with status 2, it translates the final text, re-sends the result with the translation under the
 * same pid and, if the session is still running, starts the next ASR segment. All shared session
 * state lives in RtasrModelImpl and is reached through its package-private accessors.
 */
package unnamed;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AsrCallbacks;
import com.selviro.ai.data.RTASRData;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.UUID;

/**
 * 语音识别可处理结果的回调
 *
 */
public class RtasrAsrCallbacks implements AsrCallbacks {

    private static final String TAG = "RTASRModelImplIfAll";

    /**
     * tag, paraId and both language codes are fixed when the segment starts and copied into every
     * result it produces.
     */
    private final RtasrModelImpl outer;
    private final String tag;
    private final String paraId;
    private final String language;
    private final String tranLanguage;

    public RtasrAsrCallbacks(RtasrModelImpl outer, String tag, String paraId, String language, String tranLanguage) {
        this.outer = outer;
        this.tag = tag;
        this.paraId = paraId;
        this.language = language;
        this.tranLanguage = tranLanguage;
    }

    @Override
    public void onResult(ASR.ASRResult asrResult, Object o) {

        String bestMatchText; // 识别结果
        int status = asrResult.getStatus();

        Logger.d(TAG, "onASRResult sid = " + asrResult.getSid()); // 转写结果sid
        Logger.d(TAG, "onASRResult begin = " + asrResult.getBegin());
        Logger.d(TAG, "onASRResult end = " + asrResult.getEnd());
        Logger.d(TAG, "onASRResult status = " + status);

        // 获取识别结果
        bestMatchText = asrResult.getBestMatchText();
        Logger.d(TAG, "onASRResult bestMatchText = " + bestMatchText);
        Logger.d(TAG, "onASRResult tag = " + o);

        // 识别开始时生成新的pid
        if (status == 0) {
            outer.setPid(UUID.randomUUID().toString());
        }

        // A final result that arrives with no pid yet gets one here, so the text and its
        // translation still share a pid.
        if (status == 2 && StringUtils.isEmpty(outer.getPid())) {
            // 识别结束时pid为空则生成新的pid
            outer.setPid(UUID.randomUUID().toString());
        }

        // The conversion depends on the session language; for any other code the text passes
        // through unchanged.
        if (outer.getLanguage().equals("zh-Hant")) {
            bestMatchText = ChineseConverter.convert(bestMatchText, ConversionType.S2T, AppContextProvider.getContext());
        } else if (outer.getLanguage().equals("zh-TW")) {
            bestMatchText = ChineseConverter.convert(bestMatchText, ConversionType.S2TW, AppContextProvider.getContext());

        }

        // 发送转写文本给客户端的内容
        RTASRData rtasrData = new RTASRData(
                tag,
                paraId,
                status, language, bestMatchText, 0, tranLanguage, "");
        // The result is sent and then kept as lastData; the translation callback below changes and
        // re-sends this same object.
        rtasrData.setPid(outer.getPid());
        outer.dispatchRtasrData(rtasrData);
        outer.setLastData(rtasrData);

        String fromLanguage = outer.getLanguage();
        String toLanguage = outer.getTranLanguage();

        // 方言语种统一按中文翻译
        if (StringUtils.isSame(fromLanguage, "cn_wuhanese")
                || StringUtils.isSame(fromLanguage, "cn_minnanese")
                || StringUtils.isSame(fromLanguage, "cn_shandongnese")
                || StringUtils.isSame(fromLanguage, "cn_henanese")
                || StringUtils.isSame(fromLanguage, "cn_taiwanese")
                || StringUtils.isSame(fromLanguage, "cn_shanxinese")
                || StringUtils.isSame(fromLanguage, "cn_hefeinese")
                || StringUtils.isSame(fromLanguage, "cn_shanghainese")
                || StringUtils.isSame(fromLanguage, "cn_dongbeiese")
                || StringUtils.isSame(fromLanguage, "cn_sichuanese")
                || StringUtils.isSame(fromLanguage, "cn_changshanese")
        ) {
            fromLanguage = "cn";
        }

        if (StringUtils.isSame(toLanguage, "cn_wuhanese")
                || StringUtils.isSame(toLanguage, "cn_minnanese")
                || StringUtils.isSame(toLanguage, "cn_shandongnese")
                || StringUtils.isSame(toLanguage, "cn_henanese")
                || StringUtils.isSame(toLanguage, "cn_taiwanese")
                || StringUtils.isSame(toLanguage, "cn_shanxinese")
                || StringUtils.isSame(toLanguage, "cn_hefeinese")
                || StringUtils.isSame(toLanguage, "cn_shanghainese")
                || StringUtils.isSame(toLanguage, "cn_dongbeiese")
                || StringUtils.isSame(toLanguage, "cn_sichuanese")
                || StringUtils.isSame(toLanguage, "cn_changshanese")) {
            toLanguage = "cn";
        }

        if (status == 2) {// 识别结束后翻译，并在运行中开始下一段识别

            // Translation uses the segment's pid and text that is never null. A non-null reply
            // re-sends the object with data state 0, translation state 2 and the translated text
            // plus a trailing space; a null reply sends nothing.
            outer.getTranslator().translate(outer.getPid(), fromLanguage, toLanguage, LanguageUtils.nullToEmpty(bestMatchText), asrTranData -> {
                if (asrTranData != null) {
                    rtasrData.setDataState(0);
                    rtasrData.setTranState(2);
                    rtasrData.setTransData(asrTranData.getOutText() + " ");
                    outer.dispatchRtasrData(rtasrData);

                    // If the session stopped during translation, the object is sent once more with
                    // data state 3 and translation state 0 as the final message.
                    if (!outer.isRunningFlag()) {
                        rtasrData.setDataState(3);
                        rtasrData.setTranState(0);
                        outer.dispatchRtasrData(rtasrData);
                    }
                }
            });
            // The next segment starts right after translation is requested, without waiting for
            // the reply; startAsr builds a new engine and new callbacks with the same paraId.
            if (outer.isRunningFlag()) {
                outer.dispatchStartAsr(paraId, outer.getTag(), outer.getLanguage(), outer.getTranLanguage(), outer.isTran());
            }
        }

    }

    @Override
    public void onError(ASR.ASRError error, Object o) {
        int errorCode = error.getCode();
        Logger.d(TAG, "ASR.ASRError error " + errorCode);
        // running is cleared first, so no further segment is started and audio writes stop before
        // stop runs.
        outer.setRunning(false);
        outer.stop();
    }

    @Override
    public void onRecordVolume(double volume, int level) {

    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }
}
