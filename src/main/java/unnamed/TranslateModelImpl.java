/*
 * Translates text through the Microsoft Translator service: both language codes are mapped through
 * a fixed table, checked against LanguageHelper's speech language list, and passed through a
 * throttle before an asynchronous Retrofit request is sent. Successful results go to the shared
 * result listener and, when one is given, to a per-call listener; failures go to the shared error
 * listener as ErrorMsg values. The translating flag and lastTranslateTime are shared between the
 * throttle and the response callbacks, with no locking.
 */
package unnamed;

import android.text.TextUtils;

import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.TranslateData;
import com.selviro.ai.data.request.Text;
import com.selviro.ai.data.response.AzureTranslation;
import com.selviro.ai.data.response.AzureTranslationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 翻译服务实现类（Microsoft Translator API）
 * 使用微软认知服务翻译API
 */
public class TranslateModelImpl implements Translator {
    public static final String TAG = "MTModelImplMs";
    /**
     * A new request is refused only while an earlier one is still pending and fewer than these 10
     * seconds have passed since it started; after that a new request proceeds even if the old one
     * has not answered.
     */
    public static final long TRANSLATE_INTERVAL_MS = 10000L;
    /**
     * Static table from device codes to service codes, filled once when the class loads; codes
     * absent from it pass through unchanged.
     */
    public static final Map<String, String> LANGUAGE_MAP = new HashMap<>();
    static {
        //初始化语言代码映射表（部分语言代码与微软翻译服务的语言代码不一致，需要映射）
        initLanguageMap();
    }

    /**
     * Both shared listeners may be null, in which case dispatchResult and dispatchError skip them.
     */
    public Listener<TranslateData> translateListener;
    public Listener<ErrorMsg> errorListener;
    /**
     * Milliseconds at which the last accepted request started, written by translateThrottled.
     */
    public long lastTranslateTime;
    /**
     * True from request start until either callback runs; together with lastTranslateTime it
     * blocks overlapping requests.
     */
    public boolean translating = false;

    @Override
    public void release() {
    }

    /**
     * On an unsupported language the error goes to the shared error listener, and only when a
     * per-call listener was passed; that listener itself gets nothing in this case.
     */
    @Override
    public void translate(String tag, String srcLang, String outLang, String srcText, Listener<TranslateData> listener) {
        // 关键点：映射语言代码（处理Microsoft Translator API与设备语言代码的差异）
        String mappedSrcLang = mapLanguageCode(srcLang);
        String mappedOutLang = mapLanguageCode(outLang);

        // 检查语言转换是否成功
        if (mappedSrcLang == null || mappedOutLang == null) {
            Logger.e(TAG, "Language conversion failed: srcLang=" + srcLang + ", outLang=" + outLang);
            if (listener != null) {
                dispatchError(new ErrorMsg(tag, -1, "Language not supported"));
            }
            return;
        }

        // 检查映射后的语言是否在支持的语言列表中
        LanguageEntry srcLanguage = LanguageHelper.findLanguage(mappedSrcLang, LanguageHelper.getSpeechLanguages());
        // Example: zh-CN maps to zh-Hans, and zh-Hans, not zh-CN, must then be found in the list.
        LanguageEntry outLanguage = LanguageHelper.findLanguage(mappedOutLang, LanguageHelper.getSpeechLanguages());

        if (srcLanguage == null || outLanguage == null) {
            Logger.e(TAG, "Language not found: srcLang=" + srcLang + " (converted: " + mappedSrcLang + 
                  "), outLang=" + outLang + " (converted: " + mappedOutLang + ")");
            if (listener != null) {
                dispatchError(new ErrorMsg(tag, -1, "Language not supported"));
            }
            return;
        }

        // The mapped codes are passed on, so results and errors carry zh-Hans rather than zh-CN.
        translateThrottled(tag, mappedSrcLang, mappedOutLang, srcText, listener);
    }

    @Override
    public void setErrorListener(Listener<ErrorMsg> errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Runs the same checks as translate, but errors are dispatched unconditionally and success
     * reaches only the shared result listener.
     */
    @Override
    public void translateWithoutListener(String tag, String srcLang, String outLang, String srcText) {
        // 关键点：映射语言代码
        String mappedSrcLang = mapLanguageCode(srcLang);
        String mappedOutLang = mapLanguageCode(outLang);

        // 检查语言转换是否成功
        if (mappedSrcLang == null || mappedOutLang == null) {
            Logger.e(TAG, "Language conversion failed: srcLang=" + srcLang + ", outLang=" + outLang);
            dispatchError(new ErrorMsg(tag, -1, "Language not supported"));
            return;
        }

        // 检查映射后的语言是否在支持的语言列表中
        LanguageEntry srcLanguage = LanguageHelper.findLanguage(mappedSrcLang, LanguageHelper.getSpeechLanguages());
        LanguageEntry outLanguage = LanguageHelper.findLanguage(mappedOutLang, LanguageHelper.getSpeechLanguages());

        if (srcLanguage == null || outLanguage == null) {
            Logger.e(TAG, "Language not found: srcLang=" + srcLang + " (converted: " + mappedSrcLang + 
                  "), outLang=" + outLang + " (converted: " + mappedOutLang + ")");
            dispatchError(new ErrorMsg(tag, -1, "Language not supported"));
            return;
        }

        translateThrottled(tag, mappedSrcLang, mappedOutLang, srcText, null);
    }

    @Override
    public void setResultListener(Listener<TranslateData> translateListener) {
        this.translateListener = translateListener;
    }

    /**
     * Empty text or an active throttle ends the call with just a log line, so neither the error
     * listener nor the per-call listener is told. Example: a request started at t=0 and still
     * pending blocks a call at t=4000, while a call at t=10000 proceeds because 10000 is not below
     * 10000.
     */
    private void translateThrottled(String tag, String srcLang, String outLang, String srcText, Listener<TranslateData> listener) {
        if (TextUtils.isEmpty(srcText)) {
            Logger.e(TAG, "srcText is null");
            return;
        }
        if (translating && System.currentTimeMillis() - lastTranslateTime < TRANSLATE_INTERVAL_MS) {
            Logger.e(TAG, "isTranslate");
            return;
        }
        // Stamped before sending, so the 10-second window counts from request start, not from its
        // answer.
        lastTranslateTime = System.currentTimeMillis();
        requestTranslation(tag, srcLang, outLang, srcText, listener);
    }

    /**
     * 初始化语言代码映射表
     * 映射设备语言代码到 Microsoft Translator API 支持的语言代码
     */
    public static void initLanguageMap() {
        // 中文
        LANGUAGE_MAP.put("zh-CN", "zh-Hans");      // 简体中文
        LANGUAGE_MAP.put("zh-TW", "zh-Hant");      // 繁體中文
        LANGUAGE_MAP.put("zh-HK", "zh-Hant");      // 繁體中文（香港，映射到繁體中文）
        LANGUAGE_MAP.put("yue-HK", "yue");          // 粵語
        LANGUAGE_MAP.put("cn", "zh-Hans");
    }

    /**
     * 映射语言代码
     * 如果设备语言代码需要映射，则返回映射后的代码；否则原样返回
     */
    public final String mapLanguageCode(String languageCode) {
        // Null or empty codes return null, which both callers treat as a conversion failure.
        if (TextUtils.isEmpty(languageCode)) {
            return null;
        }
        
        // 检查是否有映射
        String mappedCode = LANGUAGE_MAP.get(languageCode);
        // Example: yue-HK returns yue and cn returns zh-Hans, while en is not in the table and
        // comes back unchanged.
        if (mappedCode != null) {
            Logger.d(TAG, "Mapped language code: " + languageCode + " -> " + mappedCode);
            return mappedCode;
        }
        
        // 对于其他情况，直接使用原始语言代码
        return languageCode;
    }

    /**
     * Does nothing when no error listener is set or the message is null; dispatchResult below
     * follows the same rule.
     */
    private void dispatchError(ErrorMsg errorMsg) {
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    private void dispatchResult(TranslateData translateData) {
        if (translateListener != null && translateData != null) {
            translateListener.onResult(translateData);
        }
    }

    private void requestTranslation(String tag, String srcLang, String outLang, String srcText, Listener<TranslateData> listener) {
        // Set before the call is enqueued; each callback clears it, which reopens the throttle.
        translating = true;
        
        Logger.d(TAG, "Translating: srcLang=" + srcLang + ", outLang=" + outLang + ", text=" + srcText);
        
        // 创建微软 Translator API 请求对象
        List<Text> texts = new ArrayList<>();
        Text textObj = new Text();
        textObj.setText(srcText);
        texts.add(textObj);
        
        // 使用 Microsoft Translator API 进行翻译
        TranslatorApiClient.getService().translate("3.0", srcLang, outLang, texts).enqueue(new retrofit2.Callback<List<AzureTranslationResponse>>() {
            @Override
            public void onResponse(retrofit2.Call<List<AzureTranslationResponse>> call, retrofit2.Response<List<AzureTranslationResponse>> response) {
                // Cleared before any parsing, so an exception below still leaves the throttle
                // open.
                translating = false;
                // Success needs an HTTP 2xx status and a non-null body; otherwise the else branch
                // reports the status code and message.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        List<AzureTranslationResponse> responseList = response.body();
                        Logger.d(TAG, "Translation response size: " + responseList.size());
                        
                        if (!responseList.isEmpty()) {
                            AzureTranslationResponse translationResponse = responseList.get(0);
                            // Only the first translation of the first response item is used,
                            // matching the single text sent.
                            AzureTranslation translation = translationResponse.getFirstTranslation();
                        
                            if (translation != null && translation.getText() != null) {
                                String outText = translation.getText();
                                
                                // 转换为我们的格式
                                TranslateData translateData = new TranslateData();
                                translateData.setTag(tag);
                                translateData.setSrcLang(srcLang);
                                translateData.setOutLang(outLang);
                                translateData.setSrcText(srcText);
                                translateData.setOutText(outText);
                                
                                Logger.d(TAG, "Translation success: " + srcText + " -> " + outText);
                                // The shared listener receives the result before the per-call
                                // listener does.
                                dispatchResult(translateData);
                                if (listener != null) {
                                    listener.onResult(translateData);
                                }
                                if (!TextUtils.isEmpty(srcText)) {
                                    int textLength = srcText.length();
                                }
                                // Returning here skips the failure reporting below.
                                return;
                            }
                        }
                        
                        // 如果解析失败或响应体为空，返回错误
                        Logger.e(TAG, "Failed to parse translation response: empty or invalid data");
                        // Reached when the list is empty or the first item has no translation
                        // text; -1 is used for errors that carry no HTTP status.
                        ErrorMsg errorMsg = new ErrorMsg(tag, -1, "Failed to parse translation response");
                        dispatchError(errorMsg);
                        if (listener != null) {
                            // The per-call listener gets null to signal failure, while the details
                            // go only to the error listener.
                            listener.onResult(null);
                        }
                    } catch (Exception e) {
                        // Reports exceptions thrown while reading the body the same way as an
                        // empty response, adding the exception message.
                        Logger.e(TAG, "Error parsing translation response: " + e.getMessage());
                        ErrorMsg errorMsg = new ErrorMsg(tag, -1, "Translation parse error: " + e.getMessage());
                        dispatchError(errorMsg);
                        if (listener != null) {
                            listener.onResult(null);
                        }
                    }
                } else {
                    String errorMsg = response.message();
                    int errorCode = response.code();
                    Logger.e(TAG, "Translation API error: " + errorCode + " - " + errorMsg);
                    // Here the HTTP status replaces -1 as the error code, for example 401 with its
                    // reason phrase.
                    ErrorMsg msg = new ErrorMsg(tag, errorCode, "Translation API error: " + errorMsg);
                    dispatchError(msg);
                    if (listener != null) {
                        listener.onResult(null);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<AzureTranslationResponse>> call, Throwable t) {
                // Network or conversion failure: clears the flag and reports with code -1, as the
                // parse-error paths do.
                translating = false;
                Logger.e(TAG, "Translation request failed: " + t.getMessage());
                ErrorMsg errorMsg = new ErrorMsg(tag, -1, "Translation request failed: " + t.getMessage());
                dispatchError(errorMsg);
                if (listener != null) {
                    listener.onResult(null);
                }
            }
        });
    }
}
