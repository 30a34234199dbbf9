package unnamed;

/**
 * Descriptor of one language as the recognition, translation and speech engines need it: the
 * app code (iFlytek codes such as "cn", or tags such as "zh-CN"), its BCP-47 tag, the engine
 * parameters (iFlytek language/domain/accent, Microsoft codes) and the selection flag of pickers.
 */
public class LanguageInfo {
    private final String code;
    private final String languageTag;
    private final String shortCode;
    private final String msCode;
    private final String language;
    private final String domain;
    private final String accent;
    private final String spokesman;
    private final String voiceName;
    private boolean selected;

    public LanguageInfo(String code, String languageTag, String shortCode, String msCode, String language,
                        String domain, String accent, String spokesman, String voiceName) {
        this.code = code;
        this.languageTag = languageTag;
        this.shortCode = shortCode;
        this.msCode = msCode;
        this.language = language;
        this.domain = domain;
        this.accent = accent;
        this.spokesman = spokesman;
        this.voiceName = voiceName;
    }

    /** Code the app stores and hands to the engines ("cn", "en" or "zh-CN", "en-US"). */
    public String getCode() { return code; }
    /** BCP-47 tag, e.g. "zh-CN". */
    public String getLanguageTag() { return languageTag; }
    /** Short language code used by iFlytek's multilingual recognition and segments, e.g. "zh". */
    public String getShortCode() { return shortCode; }
    /** Language of a recognised segment (same as the short code). */
    public String getLg() { return shortCode; }
    /** Microsoft Translator code, e.g. "zh-Hans". */
    public String getMsCode() { return msCode; }
    /** Microsoft speech-to-text locale, e.g. "zh-CN". */
    public String getMsSttCode() { return languageTag; }
    /** BCP-47 code for speech services (same as the tag). */
    public String getLanguageCode() { return languageTag; }
    /** iFlytek recognition language parameter, e.g. "zh_cn". */
    public String getLanguage() { return language; }
    public String getDomain() { return domain; }
    public String getAccent() { return accent; }
    /** "cn" for Chinese (and its dialects), else the short code. */
    public String getLanguageType() { return languageTag != null && languageTag.startsWith("zh") ? "cn" : shortCode; }
    /** Speaker (TTS voice) for this language. */
    public String getSpokesman() { return spokesman; }
    /** Microsoft neural voice for this language. */
    public String getVoiceName() { return voiceName; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    /** True when the text names this language by any of its codes. */
    public boolean matches(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        return text.equalsIgnoreCase(code) || text.equalsIgnoreCase(languageTag) || text.equalsIgnoreCase(msCode);
    }

    @Override
    public String toString() {
        return code + "(" + languageTag + ")";
    }
}
