package unnamed;

import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.TranslateData;

/**
 * Machine translation: TranslateModelImpl (Microsoft Translator) and OverseaTranslateModel
 * (iFlytek ITS). Listener is a Callback; a lambda takes the Listener form, which reaches
 * translators written against either form. translate/translateWithCallback and the four-argument
 * translate/translateWithoutListener hand on to each other.
 */
public interface Translator {

    interface Callback<T> {
        void onResult(T result);
    }

    interface Listener<T> extends Callback<T> {
    }

    /** Translates text and reports the result to listener (and to the shared result listener). */
    default void translate(String tag, String srcLang, String outLang, String text, Listener<TranslateData> listener) {
        translateWithCallback(tag, srcLang, outLang, text, listener);
    }

    default void translateWithCallback(String tag, String srcLang, String outLang, String text, Callback<TranslateData> callback) {
        translate(tag, srcLang, outLang, text, asListener(callback));
    }

    /** Translates text and reports the result only to the shared result listener. */
    default void translate(String tag, String srcLang, String outLang, String text) {
        translateWithoutListener(tag, srcLang, outLang, text);
    }

    default void translateWithoutListener(String tag, String srcLang, String outLang, String text) {
        translate(tag, srcLang, outLang, text);
    }

    default void setResultListener(Listener<TranslateData> listener) {
        setResultListener((Callback<TranslateData>) listener);
    }

    default void setResultListener(Callback<TranslateData> listener) {
        setResultListener(asListener(listener));
    }

    default void setErrorListener(Listener<ErrorMsg> listener) {
        setErrorListener((Callback<ErrorMsg>) listener);
    }

    default void setErrorListener(Callback<ErrorMsg> listener) {
        setErrorListener(asListener(listener));
    }

    default void initialize() {
    }

    default void release() {
    }

    /** The same callback in the Listener form. */
    static <T> Listener<T> asListener(Callback<T> callback) {
        if (callback == null || callback instanceof Listener) {
            return (Listener<T>) callback;
        }
        return callback::onResult;
    }
}
