/*
 * Handles results from the ASR session that OverseasFreeTalkModel.start creates, turning each
 * batch of new transcriptions into one sentence spoken by one side. The detected language that
 * occurs most often among the new segments decides the side: role A for language, role B for
 * tranLanguage. The text may be converted to Traditional Chinese with OpenCC. It is published
 * untranslated, sent to the model's translator, and published again with the translation. It reads
 * and writes the model's fields directly (recognizing, resultIndex, tag), so it shares session
 * state with the model.
 */
package unnamed;

import static unnamed.OverseasFreeTalkModel.TAG;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AsrCallbacks;
import com.iflytek.sparkchain.core.asr.Segment;
import com.iflytek.sparkchain.core.asr.Transcription;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.RTASRData;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsrResultCallbacks implements AsrCallbacks {

    public final OverseasFreeTalkModel model;
    public final String language;
    public final String tranLanguage;

    public AsrResultCallbacks(OverseasFreeTalkModel model, String language, String tranLanguage) {
        this.model = model;
        this.language = language;
        this.tranLanguage = tranLanguage;
    }

    @Override
    public void onResult(ASR.ASRResult result, Object usrTag) {
        int status = result.getStatus();
        Logger.d(TAG, "onASRResult begin = " + result.getBegin());
        Logger.d(TAG, "onASRResult end = " + result.getEnd());
        Logger.d(TAG, "onASRResult status = " + status);
        Logger.d(TAG, "onASRResult bestMatchText = " + result.getBestMatchText());
        Logger.d(TAG, "onASRResult tag = " + usrTag);
        // For status 2 the batch text is ignored. recognizing is cleared so the synchronized
        // start() is not skipped, then a new session is started with the model's current tag and
        // languages.
        if (status == 2) {
            model.recognizing = false;
            model.start(model.tag, model.language, model.tranLanguage);
            return;
        }
        // One id per emitted sentence, shared by its untranslated and translated updates so
        // listeners can match them.
        String sId = TAG + System.currentTimeMillis();
        StringBuilder textSb = new StringBuilder();
        Map<String, Integer> lgCountMap = new HashMap<>();
        List<Transcription> transcriptionList = result.getTranscriptions();
        // 每句话的lg不同，选择占比更大的lg
        String resultTextLang = null;
        Integer max = 0;
        // Reading starts at resultIndex, which rises once per transcription read, so later
        // callbacks skip transcriptions already emitted. If the first callback has 2 entries it
        // reads 0 and 1, leaving the index at 2; a next callback with 3 entries reads only entry
        // 2.
        for (int i = model.resultIndex; i < transcriptionList.size(); i++) {
            model.resultIndex++;
            Transcription transcription = transcriptionList.get(i);
            List<Segment> segments = transcription.getSegments();
            for (int j = 0; j < segments.size(); j++) {
                Segment segment = segments.get(j);
                String text = segment.getText();
                String lg = segment.getLg();
                // Text from every segment is kept, whatever its detected language.
                textSb.append(text);
                Integer count = lgCountMap.get(lg);
                // The first segment of a language stores 1, and each later segment adds 1. Because
                // count must exceed max, ties keep the earlier language. For en, en, fr, fr, fr the
                // counts reach en=2 and fr=3, so fr wins.
                count = count == null ? 1 : count + 1;
                lgCountMap.put(lg, count);
                if (count > max) {
                    resultTextLang = lg;
                    max = count;
                }
            }
        }
        if (resultTextLang != null) {
            Logger.d(TAG, "onASRResult language = " + language);
            Logger.d(TAG, "onASRResult tranLanguage = " + tranLanguage);
            Logger.d(TAG, "onASRResult resultTextLang = " + resultTextLang);
            Logger.d(TAG, "onASRResult textSb = " + textSb);
            Logger.d(TAG, "onASRResult lgCountMap = " + Json.toJson(lgCountMap));
            // Text is published only when both session languages are registered and the winning lg
            // matches one of them; otherwise the batch is dropped, though resultIndex has still
            // advanced.
            LanguageEntry lgEntryA = DefaultLanguageTable.findLanguage(language, DefaultLanguageTable.getAllLanguages());
            LanguageEntry lgEntryB = DefaultLanguageTable.findLanguage(tranLanguage, DefaultLanguageTable.getAllLanguages());
            if (lgEntryA != null && lgEntryB != null) {
                String textStr = textSb.toString();
                if (resultTextLang.equals(lgEntryA.getLg())) {
                    // Checks the model's current language instead of the one captured by this
                    // callback. The conversion is from Simplified to Traditional (S2T) or
                    // Taiwan-style Traditional (S2TW).
                    if (model.language.equals("zh-Hant")) {
                        // 繁体
                        textStr = ChineseConverter.convert(textStr, ConversionType.S2T, AppContextProvider.getContext());
                    } else if (model.language.equals("zh-TW")) {
                        // 台湾
                        textStr = ChineseConverter.convert(textStr, ConversionType.S2TW, AppContextProvider.getContext());
                    }
                    // Published at once with an empty translation. The translate callback later
                    // changes the states and adds the translation on this same object, then
                    // publishes it again.
                    RTASRData rtState = new RTASRData(Role.A.name(), sId, 2, language, textStr, 0, tranLanguage, "");
                    model.notifyRTASRData(rtState);
                    model.clock.translate(sId, language, tranLanguage, textStr, data -> {
                        // When no translation data arrives, the sentence is never published a
                        // second time.
                        if (data != null) {
                            rtState.setDataState(0);
                            rtState.setTranState(2);
                            rtState.setTransData(data.getOutText());
                            model.notifyRTASRData(rtState);
                        }
                    });
                } else if (resultTextLang.equals(lgEntryB.getLg())) {
                    if (tranLanguage.equals("zh-Hant")) {
                        // 繁体
                        textStr = ChineseConverter.convert(textStr, ConversionType.S2T, AppContextProvider.getContext());
                    } else if (tranLanguage.equals("zh-TW")) {
                        // 台湾
                        textStr = ChineseConverter.convert(textStr, ConversionType.S2TW, AppContextProvider.getContext());
                    }
                    RTASRData rtState = new RTASRData(Role.B.name(), sId, 2, tranLanguage, textStr, 0, language, "");
                    model.notifyRTASRData(rtState);
                    model.clock.translate(sId, tranLanguage, language, textStr, data -> {
                        if (data != null) {
                            rtState.setDataState(0);
                            rtState.setTranState(2);
                            rtState.setTransData(data.getOutText());
                            model.notifyRTASRData(rtState);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(ASR.ASRError error, Object usrTag) {
        Logger.d(TAG, "ASR.ASRError error " + error.getCode());
        // Clears the flag, then queues cancel(), which stops the timer, recording and ASR. The
        // model's error listener is not called.
        model.recognizing = false;
        model.cancel();
    }

    @Override
    public void onRecordVolume(double vol, int dbfs) {
    }

}
