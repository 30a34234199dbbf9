package unnamed;

import java.util.function.Consumer;

/**
 * Identifies the language of a text (for reading replies aloud in their own language), answering
 * asynchronously like a language-identification client: identifyLanguage(text) gives a task whose
 * success listener receives a language code ("zh", "ja", "ko", "en", ...; "und" when the text has
 * no letters). The language is decided from the text's writing system: Han → zh (ja when kana are
 * present), Hangul → ko, Cyrillic → ru, Arabic → ar, Thai → th, Devanagari → hi, Greek → el,
 * Hebrew → he, Latin → en. Listeners run on the main thread.
 */
public class LanguageDetector {
    public static final String UNDETERMINED = "und";

    private static final LanguageDetector INSTANCE = new LanguageDetector();

    public static LanguageDetector getInstance() {
        return INSTANCE;
    }

    public static LanguageDetector getClient() {
        return INSTANCE;
    }

    public Task identifyLanguage(String text) {
        if (text == null) {
            return new Task(null, new IllegalArgumentException("text is null"));
        }
        return new Task(detect(text), null);
    }

    /** Language code of the text's dominant writing system. */
    static String detect(String text) {
        int han = 0, kana = 0, hangul = 0, cyrillic = 0, arabic = 0, thai = 0, devanagari = 0, greek = 0, hebrew = 0, latin = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            switch (script) {
                case HAN: han++; break;
                case HIRAGANA: case KATAKANA: kana++; break;
                case HANGUL: hangul++; break;
                case CYRILLIC: cyrillic++; break;
                case ARABIC: arabic++; break;
                case THAI: thai++; break;
                case DEVANAGARI: devanagari++; break;
                case GREEK: greek++; break;
                case HEBREW: hebrew++; break;
                case LATIN: latin++; break;
                default: break;
            }
        }
        if (kana > 0) return "ja";
        int[] counts = {han, hangul, cyrillic, arabic, thai, devanagari, greek, hebrew, latin};
        String[] codes = {"zh", "ko", "ru", "ar", "th", "hi", "el", "he", "en"};
        int best = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) best = i;
        }
        return best < 0 ? UNDETERMINED : codes[best];
    }

    /** The pending answer of one identification. */
    public static final class Task {
        private final String language;
        private final Exception error;

        Task(String language, Exception error) {
            this.language = language;
            this.error = error;
        }

        public Task addOnSuccessListener(Consumer<String> listener) {
            if (error == null && listener != null) {
                MainThreadHandler.getInstance().post(() -> listener.accept(language));
            }
            return this;
        }

        public Task addOnFailureListener(Consumer<Exception> listener) {
            if (error != null && listener != null) {
                MainThreadHandler.getInstance().post(() -> listener.accept(error));
            }
            return this;
        }

        public Task onSuccess(Consumer<String> listener) {
            return addOnSuccessListener(listener);
        }

        public Task onFailure(Consumer<Exception> listener) {
            return addOnFailureListener(listener);
        }
    }
}
