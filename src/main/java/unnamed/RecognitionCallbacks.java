/*
 * Receives recognizer results for one session and turns each final result into an RTASRData for
 * the owning FreeTalkAsrModel. The result's main language decides the speaker. A match with the
 * input language makes role A, translated to tranLanguage; a match with the output language makes
 * role B, translated back. Each record is pushed once as recognized, then the same object is
 * updated and pushed again when its translation returns. Errors mark the owner stopped and queue
 * its stopRecognition.
 */
package unnamed;

import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.RTASRData;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.UUID;

/**
 * ASR 回调处理器。
 *
 * <p>接收 {@code onResult} 回调，对最终识别结果：
 * <ul>
 *   <li>按识别出的语种判断说话方（A / B）；</li>
 *   <li>简繁转换（{@code zh-Hant} / {@code zh-TW} 时用 ChineseConverter.b）；</li>
 *   <li>先推送识别结果，再交给 {@link Translator#translate} 翻译，翻译完成后通过
 *       {@link FreeTalkAsrModel} 再次推送。</li>
 * </ul>
 */
public class RecognitionCallbacks implements RTASRCallbacks {
    private final String language;
    private final String tranLanguage;
    private final FreeTalkAsrModel owner;
    private final LanguageEntry inLgItem;
    private final LanguageEntry outLgItem;

    public RecognitionCallbacks(FreeTalkAsrModel owner, LanguageEntry inLgItem,
                                 String language, String tranLanguage, LanguageEntry outLgItem) {
        this.owner = owner;
        this.inLgItem = inLgItem;
        this.language = language;
        this.tranLanguage = tranLanguage;
        this.outLgItem = outLgItem;
    }

    @Override
    public void onError(RTASR.RtAsrError error, Object usrContext) {
        Logger.d(FreeTalkAsrModel.TAG, "ASR.ASRError error " + error.getCode());
        // running is cleared at once so audio stops being written before the queued stop runs.
        owner.running = false;
        owner.stopRecognition();
    }

    @Override
    public void onResult(RTASR.RtAsrResult result, Object usrContext) {
        String text = result.getData();
        String rawResult = result.getRawResult();
        int status = result.getStatus();
        String sid = result.getSid();
        // Parsed for every result, including partial ones that are discarded just below.
        String asrLang = owner.extractMainLanguage(rawResult);
        Logger.d(FreeTalkAsrModel.TAG, "ASR.onResult data:" + text + "\nasrLang:" + asrLang + "\nstatus:" + status + "\nsid:" + sid);
        if (status != 2) {
            // 非最终结果
            return;
        }
        // 最终结果
        String id = UUID.randomUUID().toString();
        if (asrLang != null){
            // A detected cn is mapped to zh before it is compared with the registry tags.
            if (asrLang.equals("cn")){
                asrLang = "zh";
            }
            // Results whose language matches neither side, or whose language cannot be detected,
            // are dropped without notice.
            if (asrLang.equals(inLgItem.getLanguageTag())){
                // The branch depends on the requested language string, not the detected one, so
                // only zh-Hant and zh-TW requests pass the text through ChineseConverter.b.
                if (language.equals("zh-Hant")) {
                    // 简转繁
                    text = ChineseConverter.convert(text,
                            ConversionType.S2T,
                            AppContextProvider.getContext());
                } else if (language.equals("zh-TW")) {
                    text = ChineseConverter.convert(text,
                            ConversionType.S2TW,
                            AppContextProvider.getContext());
                }
                RTASRData rtasrData = new RTASRData(Role.A.name(), id, 2, language,
                        text, 0, tranLanguage, "");
                owner.notifyRtasrData(rtasrData);
                // The callback changes the record that was already sent, so a listener holding the
                // first object sees its fields change. A null translation leaves the record as
                // first sent.
                owner.pipeline.translate(id, language, tranLanguage, text, transData -> {
                    if (transData != null) {
                        rtasrData.setDataState(0);
                        rtasrData.setTranState(2);
                        rtasrData.setTransData(transData.getOutText());
                        owner.notifyRtasrData(rtasrData);
                    }
                });

            } else if (asrLang.equals(outLgItem.getLanguageTag())) {
                // Mirrors the branch above with the two languages swapped and role B.
                if (tranLanguage.equals("zh-Hant")) {
                    // 简转繁
                    text = ChineseConverter.convert(text,
                            ConversionType.S2T,
                            AppContextProvider.getContext());
                } else if (tranLanguage.equals("zh-TW")) {
                    text = ChineseConverter.convert(text,
                            ConversionType.S2TW,
                            AppContextProvider.getContext());
                }
                RTASRData rtasrData = new RTASRData(Role.B.name(), id, 2, tranLanguage,
                        text, 0, language, "");
                owner.notifyRtasrData(rtasrData);
                owner.pipeline.translate(id, tranLanguage, language, text, transData -> {
                    if (transData != null) {
                        rtasrData.setDataState(0);
                        rtasrData.setTranState(2);
                        rtasrData.setTransData(transData.getOutText());
                        owner.notifyRtasrData(rtasrData);
                    }
                });
            }
        }
    }


}
