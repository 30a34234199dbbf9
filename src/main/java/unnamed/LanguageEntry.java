package unnamed;

/**
 * A selectable language of the language tables: a LanguageInfo with the string resource of its
 * display name.
 */
public class LanguageEntry extends LanguageInfo {
    private final int nameRes;

    public LanguageEntry(String code, String languageTag, int nameRes, String shortCode, String msCode, String language,
                         String domain, String accent, String spokesman, String voiceName) {
        super(code, languageTag, shortCode, msCode, language, domain, accent, spokesman, voiceName);
        this.nameRes = nameRes;
    }

    public LanguageInfo getInfo() {
        return this;
    }

    public int getNameRes() {
        return nameRes;
    }

    /** Tag the pickers show and store: the code. */
    public String getTag() {
        return getCode();
    }
}
