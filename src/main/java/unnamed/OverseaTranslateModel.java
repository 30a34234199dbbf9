/*
 * Translates text asynchronously. Language names are resolved to codes through LanguageHelper, and
 * each request is throttled against the shared translating flag and lastTranslateTime. An ITS
 * client, cached per language pair, then runs the request. Each result goes to resultListener and
 * then to the optional per-call listener, while failures go only to errorListener. Listeners
 * should be set before translating, because the callbacks read those fields when they fire.
 */
package unnamed;

import android.text.TextUtils;

import com.iflytek.sparkchain.core.its.ITS;
import com.iflytek.sparkchain.core.its.ITSCallbacks;
import com.iflytek.sparkchain.core.its.TransType;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.TranslateData;

import java.util.HashMap;
import java.util.Map;

/**
 * 海外翻译实现，内部复用各语言的 ITS 客户端。
 */
public class OverseaTranslateModel implements Translator {
    public static final String TAG = "MTModelImplIfOversea";
    /**
     * A request is dropped only while translating is true and fewer than 10,000 ms have passed
     * since the last accepted start: if a request started at 0 is still running, a call at 4,000
     * is dropped but one at 12,000 proceeds.
     */
    public static final long TRANSLATE_INTERVAL_MS = 10_000L;

    /**
     * Set in doTranslate; cleared by a result, by a service error, or by a nonzero arun return.
     */
    public boolean translating = false;
    public long lastTranslateTime;

    public Callback<ErrorMsg> errorListener;
    public Callback<TranslateData> resultListener;
    /**
     * Keyed by cacheKey, so codes en and fr give en_fr and each language pair reuses one client.
     */
    public final Map<String, ITS> itsCache = new HashMap<>();

    @Override
    public void initialize() {
    }

    @Override
    public void setResultListener(Callback<TranslateData> listener) {
        this.resultListener = listener;
    }

    @Override
    public void setErrorListener(Callback<ErrorMsg> listener) {
        this.errorListener = listener;
    }

    @Override
    public void translateWithCallback(String tag, String srcLanguage, String outLanguage, String msg, Callback<TranslateData> listener) {
        // If either name is missing from the language list, the request is only logged and no
        // listener hears of it.
        LanguageEntry fromEntry = LanguageHelper.findLanguage(srcLanguage, LanguageHelper.getLanguageList());
        LanguageEntry toEntry = LanguageHelper.findLanguage(outLanguage, LanguageHelper.getLanguageList());
        if (fromEntry != null && toEntry != null) {
            startTranslate(tag, fromEntry.getCode(), toEntry.getCode(), msg, listener);
        } else {
            Logger.e(TAG, "not find lang src=" + srcLanguage + " out=" + outLanguage);
        }
    }

    @Override
    public void translate(String tag, String srcLanguage, String outLanguage, String msg) {
        LanguageEntry fromEntry = LanguageHelper.findLanguage(srcLanguage, LanguageHelper.getLanguageList());
        LanguageEntry toEntry = LanguageHelper.findLanguage(outLanguage, LanguageHelper.getLanguageList());
        if (fromEntry != null && toEntry != null) {
            // Same as translateWithCallback but with no per-call listener, so output reaches only
            // resultListener.
            startTranslate(tag, fromEntry.getCode(), toEntry.getCode(), msg, null);
        } else {
            Logger.e(TAG, "not find lang src=" + srcLanguage + " out=" + outLanguage);
        }
    }

    private void startTranslate(String tag, String srcLanguage, String outLanguage, String srcText, Callback<TranslateData> listener) {
        // Null or empty text is logged and dropped without notifying any listener.
        if (TextUtils.isEmpty(srcText)) {
            Logger.e(TAG, "srcText is null");
            return;
        }

        if (translating && (System.currentTimeMillis() - lastTranslateTime) < TRANSLATE_INTERVAL_MS) {
            Logger.e(TAG, "isTranslate");
            return;
        }

        // The timestamp marks the start of the latest accepted request, which the throttle above
        // measures from.
        lastTranslateTime = System.currentTimeMillis();
        doTranslate(tag, srcLanguage, outLanguage, srcText, listener);
    }

    private String cacheKey(String from, String to) {
        return from + "_" + to;
    }

    private void notifyError(ErrorMsg msg) {
        if (errorListener != null && msg != null) {
            errorListener.onResult(msg);
        }
    }

    private void notifyResult(TranslateData data) {
        if (resultListener != null && data != null) {
            resultListener.onResult(data);
        }
    }

    private void doTranslate(String tag, String srcLanguage, String outLanguage, String srcText, Callback<TranslateData> listener) {
        translating = true;
        Logger.d(TAG, "srcLanguage " + srcLanguage + " outLanguage " + outLanguage);
        Logger.d(TAG, "srcText " + srcText);

        ITS its = getOrCreateIts(srcLanguage, outLanguage);
        // A new callback is registered on every run so that it captures this call's language codes
        // and listener.
        its.registerCallbacks(new ITSCallbacks() {
            @Override
            public void onError(ITS.ITSError error, Object usrTag) {
                Logger.e(TAG, "error sid:" + error.getSid());
                Logger.e(TAG, "error code:" + error.getCode());
                Logger.e(TAG, "error tag:" + (String) usrTag);
                // Errors from the service clear the busy flag and go to errorListener; the
                // per-call listener is not told.
                translating = false;
                notifyError(new ErrorMsg(TAG, error.getCode(), "translate error:" + error.getCode()));
            }

            @Override
            public void onResult(ITS.ITSResult result, Object usrTag) {
                String src = result.getTransResult().getSrc();
                String dst = result.getTransResult().getDst();
                String resultStr = "sid:" + result.getSid()
                        + "\nsrc:" + src + "\ndst:" + dst
                        + "\nstatus:" + result.getStatus() + "\n";
                Logger.d(TAG, "Translation result " + resultStr);

                // Non-empty translated text has one fixed substring replaced before it is
                // delivered.
                if (!StringUtils.isEmpty(dst)) {
                    dst = dst.replace("习近平", "习");
                }

                TranslateData translateData = new TranslateData();
                // usrTag is the tag passed to arun below.
                translateData.setTag((String) usrTag);
                translateData.setSrcLang(srcLanguage);
                translateData.setOutLang(outLanguage);
                translateData.setSrcText(src);
                translateData.setOutText(dst);

                notifyResult(translateData);
                if (listener != null) {
                    listener.onResult(translateData);
                }
                // The flag clears only after both listeners return, so a listener that translates
                // again from inside onResult is dropped by the throttle.
                translating = false;
            }
        });

        // The tag travels as the user tag back to the callbacks; a nonzero return is reported as
        // error -1 with the returned value in the message, and the flag is cleared.
        int ret = its.arun(srcText, tag);
        Logger.d(TAG, "its.arun ret:" + ret);
        if (ret != 0) {
            translating = false;
            notifyError(new ErrorMsg(TAG, -1, "run error:" + ret));
        }
    }

    public ITS getOrCreateIts(String from, String to) {
        String key = cacheKey(from, to);
        ITS its = itsCache.get(key);
        if (its == null) {
            its = new ITS(from, to, TransType.GTRANS);
            itsCache.put(key, its);
            Logger.d(TAG, "Created new ITS for: " + key);
        }
        return its;
    }
}
