package unnamed;

import com.selviro.ai.R;

import java.util.List;

/**
 * The language table keyed by BCP-47 tag ("zh-CN"), as the Microsoft and overseas iFlytek
 * backends use it. Rows come from DefaultLanguageTable.
 */
public class LanguageValidator {

    public static List<LanguageEntry> getLanguageList() {
        return DefaultLanguageTable.build(true, true);
    }

    public static List<LanguageEntry> getAvailableLanguages() {
        return DefaultLanguageTable.build(true, true);
    }

    public static List<LanguageEntry> getTranslationLanguages() {
        return DefaultLanguageTable.build(true, true);
    }

    public static List<LanguageEntry> getSpeechLanguages() {
        return DefaultLanguageTable.build(true, false);
    }

    public static List<LanguageEntry> getLanguageTags() {
        return DefaultLanguageTable.build(true, true);
    }

    public static LanguageEntry findLanguage(String locale, List<LanguageEntry> languages) {
        return DefaultLanguageTable.findLanguage(locale, languages);
    }

    /** True when code is the tag of a language in the table. */
    public static boolean isValid(String code) {
        if (code == null) {
            return false;
        }
        for (String[] row : DefaultLanguageTable.ROWS) {
            if (row[0].equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    public static String getLanguageSpokesman(String language) {
        return getVoiceName(language);
    }

    /** Microsoft neural voice of the language (Chinese voice when the table lacks it). */
    public static String getVoiceName(String language) {
        LanguageEntry entry = findLanguage(language, getLanguageList());
        return entry == null ? "zh-CN-XiaoxiaoNeural" : entry.getVoiceName();
    }

    public static int getLanguageNameRes(String languageTag) {
        LanguageEntry entry = findLanguage(languageTag, getLanguageList());
        return entry == null ? R.string.ysai_lang_unknown : entry.getNameRes();
    }
}
