/*
 * Turns recognizer callbacks into two-way conversation results for FreeTalkModelImpl2. For each
 * result, the new transcriptions are joined into one text. The segment language seen most often
 * decides whether the speaker used the session's source or target language. When that language
 * asks for it, the text is converted to traditional Chinese script. The text is dispatched at once
 * and again after the translator returns the translation. A result with status 2 restarts
 * recognition, and an error cancels the session.
 */
package unnamed;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AsrCallbacks;
import com.iflytek.sparkchain.core.asr.Segment;
import com.iflytek.sparkchain.core.asr.Transcription;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.TranslateData;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsrResultCallback implements AsrCallbacks {
    /**
     * Session languages are fixed at construction; start creates a new callback for each session.
     */
    public final FreeTalkModelImpl2 owner;
    public final String language;
    public final String tranLanguage;

    public AsrResultCallback(final FreeTalkModelImpl2 owner, final String language, final String tranLanguage) {
        this.owner = owner;
        this.language = language;
        this.tranLanguage = tranLanguage;
    }

    @Override
    public void onResult(ASR.ASRResult result, Object o) {
        int status = result.getStatus();
        Logger.d(FreeTalkModelImpl2.TAG, "onASRResult begin = " + result.getBegin());
        Logger.d(FreeTalkModelImpl2.TAG, "onASRResult end = " + result.getEnd());
        Logger.d(FreeTalkModelImpl2.TAG, "onASRResult status = " + status);
        Logger.d(FreeTalkModelImpl2.TAG, "onASRResult bestMatchText = " + result.getBestMatchText());
        Logger.d(FreeTalkModelImpl2.TAG, "onASRResult tag = " + o);
        // Clearing running first is what lets start pass its guard. start also resets
        // transcriptionIndex to 0 and builds a new recognizer on the executor.
        if (status == 2) {
            // Restart recognition with the same settings
            FreeTalkModelImpl2.setRunning(owner, false);
            owner.start(FreeTalkModelImpl2.getTag(owner), FreeTalkModelImpl2.getLanguage(owner), FreeTalkModelImpl2.getTranLanguage(owner));
            return;
        }

        // The same identifier is used for the first dispatch and for the translated re-dispatch of
        // the same text, so listeners can match the two.
        String dataId = FreeTalkModelImpl2.TAG + System.currentTimeMillis();
        StringBuilder textSb = new StringBuilder();
        Map<String, Integer> lgCountMap = new HashMap<>();
        List<Transcription> transcriptions;
        String resultTextLang = null;
        int resultTextLangCount = 0;
        transcriptions = result.getTranscriptions();

        // The loop starts at the model's stored index, so transcriptions handled by earlier
        // callbacks of this recognizer are skipped. The stored index moves forward for each
        // transcription read here.
        for (int index = FreeTalkModelImpl2.getTranscriptionIndex(owner); index < transcriptions.size(); index++) {
            FreeTalkModelImpl2.setTranscriptionIndex(owner, FreeTalkModelImpl2.getTranscriptionIndex(owner) + 1);
            Transcription transcription = transcriptions.get(index);
            List<Segment> segments = transcription.getSegments();
            for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                Segment segment = segments.get(segmentIndex);
                String text = segment.getText();
                String lg = segment.getLg();
                textSb.append(text);
                // A language's first segment records 1 and each further segment adds 1, and the
                // winner changes only on a strictly larger count. Example: segments zh, zh, en
                // give zh 2 and en 1, so zh wins. A single segment makes its language the winner.
                Integer previous = lgCountMap.get(lg);
                int count;
                if (previous == null) {
                    count = 1;
                } else {
                    count = previous + 1;
                }
                lgCountMap.put(lg, count);
                if (count > resultTextLangCount) {
                    resultTextLang = lg;
                    resultTextLangCount = count;
                }
            }
        }
        if (resultTextLang != null) {
            Logger.d(FreeTalkModelImpl2.TAG, "onASRResult language = " + language);
            Logger.d(FreeTalkModelImpl2.TAG, "onASRResult tranLanguage = " + tranLanguage);
            Logger.d(FreeTalkModelImpl2.TAG, "onASRResult resultTextLang = " + resultTextLang);
            Logger.d(FreeTalkModelImpl2.TAG, "onASRResult textSb = " + textSb);
            Logger.d(FreeTalkModelImpl2.TAG, "onASRResult lgCountMap = " + Json.toJson(lgCountMap));
            // Both session languages must be found in the default registry; otherwise the text is
            // dropped.
            LanguageInfo language1 = DefaultLanguageTable.findLanguage(language, DefaultLanguageTable.getAllLanguages());
            LanguageInfo language2 = DefaultLanguageTable.findLanguage(tranLanguage, DefaultLanguageTable.getAllLanguages());
            if (language1 != null && language2 != null) {
                String outText = textSb.toString();
                // Text in the source language is attributed to Role.A and translated into the
                // target language. Text in the target language goes to Role.B and is translated
                // back. A detected language that matches neither produces no result.
                if (resultTextLang.equals(language1.getCode())) {
                    // The recognizer text is converted with OpenCC, using S2T for zh-Hant and S2TW
                    // for zh-TW; other languages keep the recognizer's text unchanged.
                    if (FreeTalkModelImpl2.getLanguage(owner).equals("zh-Hant")) {
                        outText = ChineseConverter.convert(outText, ConversionType.S2T, AppContextProvider.getContext());
                    } else if (FreeTalkModelImpl2.getLanguage(owner).equals("zh-TW")) {
                        outText = ChineseConverter.convert(outText, ConversionType.S2TW, AppContextProvider.getContext());
                    }
                    // The first dispatch carries the text with an empty translation. The callback
                    // below changes this same object and dispatches it again.
                    RTASRData data = new RTASRData(Role.A.name(), dataId, 2,
                            language, outText, 0, tranLanguage, "");
                    FreeTalkModelImpl2.dispatchResult(owner, data);
                    // A null translation leaves the first dispatch as the only result for this
                    // text.
                    FreeTalkModelImpl2.getTranslator(owner).translate(dataId, language, tranLanguage, outText, (TranslateData translateData) -> {
                        if (translateData != null) {
                            data.setDataState(0);
                            data.setTranState(2);
                            data.setTransData(translateData.getOutText());
                            FreeTalkModelImpl2.dispatchResult(owner, data);
                        }
                    });
                } else if (resultTextLang.equals(language2.getCode())) {
                    // The same script conversion, keyed on the target language.
                    if (tranLanguage.equals("zh-Hant")) {
                        outText = ChineseConverter.convert(outText, ConversionType.S2T, AppContextProvider.getContext());
                    } else if (tranLanguage.equals("zh-TW")) {
                        outText = ChineseConverter.convert(outText, ConversionType.S2TW, AppContextProvider.getContext());
                    }
                    RTASRData data = new RTASRData(Role.B.name(), dataId, 2,
                            tranLanguage, outText, 0, language, "");
                    FreeTalkModelImpl2.dispatchResult(owner, data);
                    FreeTalkModelImpl2.getTranslator(owner).translate(dataId, tranLanguage, language, outText, (TranslateData translateData) -> {
                        if (translateData != null) {
                            data.setDataState(0);
                            data.setTranState(2);
                            data.setTransData(translateData.getOutText());
                            FreeTalkModelImpl2.dispatchResult(owner, data);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRecordVolume(double v, int i) {

    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(ASR.ASRError asrError, Object o) {
        // Clearing running before cancel stops the audio callback from writing to the recognizer
        // straight away, before cancel's queued task runs.
        Logger.d(FreeTalkModelImpl2.TAG, "ASR.ASRError error " + asrError.getCode());
        FreeTalkModelImpl2.setRunning(owner, false);
        owner.cancel();
    }
}
