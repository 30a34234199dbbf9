/*
 * Picks language lists, default codes and lookups by reading AppSettings on every call and routing
 * each request to either LanguageValidator or DefaultLanguageTable. LanguageValidator answers when
 * isUseMicrosoftTranslation is set, or when isUseIflyApi and isOversea are both set; in every
 * other case DefaultLanguageTable answers. On the LanguageValidator side, the list methods drop
 * fixed language tags chosen by mode and resolved server type. The candidate-language methods
 * match the system locale through findLanguage and fall back to four fixed codes.
 * clearLanguageSettings removes the stored per-mode language choices from PrefsCache.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 语种常量及工具类
 */
public class LanguageHelper {

    /**
     * Tag used by the candidate-language and spokesman log calls in this class.
     */
    public static final String logTag = "LanguageConstant";

    /**
     * 获取支持的语种列表
     */
    public static List<LanguageEntry> getSupportedLanguages() {
        // Settings are read fresh on every call and nothing is cached here, so the returned list
        // follows whatever mode is current at call time.
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        int serverType = AppSettings.getInstance().getResolvedServerType();
        
        // Branch order matters. When isUseMicrosoftTranslation is set, this branch wins even if
        // isUseIflyApi and isOversea are also set, so that case gets the six-tag filter and not
        // the server-type filter.
        if (isUseMicrosoftTranslation) {
            // 使用微软翻译API时，过滤掉特定语言（包括方言）
            List<LanguageEntry> allLanguages = LanguageValidator.getLanguageList();
            // The filtered branch builds a new ArrayList, so a caller that changes the result does
            // not change the list LanguageValidator returned.
            List<LanguageEntry> filteredLanguages = new ArrayList<>();
            for (LanguageEntry entry : allLanguages){
                LanguageInfo info = entry.getInfo();
                // An entry with no info gets an empty tag. An empty tag equals none of the
                // excluded tags, so such an entry is kept and causes no null dereference.
                String languageTag = (info != null) ? info.getLanguageTag() : "";
                // Matching uses exact, case-sensitive String.equals. For example, an entry tagged
                // "jv-ID" is dropped, but one tagged "jv-id" would be kept.
                if (!languageTag.equals("wuu-CN") &&
                        !languageTag.equals("zh-CN-shandong") &&
                        !languageTag.equals("zh-CN-sichuan") &&
                        !languageTag.equals("as-IN") &&
                        !languageTag.equals("or-IN") &&
                        !languageTag.equals("jv-ID")) {
                    filteredLanguages.add(entry);
                }
            }
            return filteredLanguages;
        } else if (isUseIflyApi && isOversea) {
            // 海外版本时，根据服务类型过滤不支持的语言
            List<LanguageEntry> allLanguages = LanguageValidator.getLanguageList();
            // Only SERVER_TYPE_OPEN_PLATFORM is filtered here. Any other server type,
            // SERVER_TYPE_ASR included, returns the LanguageValidator list unchanged.
            if (serverType == Constants.SERVER_TYPE_OPEN_PLATFORM) {
                // 不支持保加利亚语、蒙古语、哈萨克语、马拉地语
                List<LanguageEntry> filteredLanguages = new ArrayList<>();
                for (LanguageEntry entry : allLanguages) {
                    LanguageInfo info = entry.getInfo();
                    String languageTag = (info != null) ? info.getLanguageTag() : "";
                    // 过滤掉不支持的语言
                    if (!languageTag.equals("bg-BG") && 
                        !languageTag.equals("mn-MN") && 
                        !languageTag.equals("kk-KZ") && 
                        !languageTag.equals("mr-IN")) {
                        filteredLanguages.add(entry);
                    }
                }
                return filteredLanguages;
            }
            // The list from LanguageValidator is returned without copying in this method, unlike
            // the filtered branch, which builds a new list.
            return allLanguages;
        } else {
            // Reached when neither mode holds, for example when isUseIflyApi is set but isOversea
            // is clear. The default table's list is returned unfiltered.
            return DefaultLanguageTable.getSupportedLanguages();
        }
    }
    
    /**
     * 获取候选语言字符串
     */
    public static String getCandidateLanguages() {
        // The system locale is matched against getLanguageList(), so the result depends on the
        // same settings and filters as that method.
        List<LanguageEntry> languageList = getLanguageList();
        return joinCandidateLanguages(languageList);
    }
    
    /**
     * 根据提供的语言列表构建候选语言字符串
     */
    public static String joinCandidateLanguages(List<LanguageEntry> languageList) {
        // This list ends up holding either the single code matched from the system locale or the
        // four fixed defaults, never a mix of both.
        List<String> candidateLanguages = new ArrayList<>();
        
        // 1. 获取系统首选语言并添加到候选列表
        try {
            // Any exception thrown while getting the context or the locale, or during the lookup,
            // is swallowed, so the method still returns the defaults.
            Context context = AppContextProvider.getContext();
            Locale systemLocale = LocaleUtils.getSystemLocale(context);
            
            if (systemLocale != null) {
                String language = systemLocale.getLanguage();
                // The lookup key is the language plus "-" and the upper-cased country. Language
                // "en" with country "US" gives "en-US"; with an empty country only "en" is used,
                // with no trailing hyphen.
                String country = systemLocale.getCountry();
                
                // 构建locale字符串，格式为language-COUNTRY
                String localeString = language + (TextUtils.isEmpty(country) ? "" : "-" + country.toUpperCase());
                
                // 查找对应的语言标签
                LanguageEntry languageEntry = findLanguage(localeString, languageList);
                
                // A locale that has no matching entry in languageList adds nothing here, which
                // leads to the defaults below.
                if (languageEntry != null) {
                    // The entry's code is added, not the locale string, so the output uses
                    // whatever code the chosen table stores for that entry.
                    candidateLanguages.add(languageEntry.getCode());
                }
            }
        } catch (Exception e) {
            // 如果获取系统首选语言失败，忽略错误
        }
        
        // 2. 如果没有获取到系统语言或列表为空，添加常用语言作为默认值
        if (candidateLanguages.isEmpty()) {
            // Used only when no system match was found. With these defaults the joined result is
            // "zh-CN,en-US,ja-JP,ko-KR".
            candidateLanguages.add("zh-CN");
            candidateLanguages.add("en-US");
            candidateLanguages.add("ja-JP");
            candidateLanguages.add("ko-KR");
        }
        
        // 将列表转换为逗号分隔的字符串
        StringBuilder result = new StringBuilder();
        // A comma goes only between items. For codes "a" and "b" the loop gives "a,b", with no
        // comma after the last one.
        for (int i = 0; i < candidateLanguages.size(); i++) {
            result.append(candidateLanguages.get(i));
            if (i < candidateLanguages.size() - 1) {
                result.append(",");
            }
        }
        
        String languages = result.toString();
        // Logs the final string on every call, including when it is the defaults.
        Logger.i(logTag, "getCandidateLanguages: " + languages);
        return languages;
    }
    
    /**
     * 获取候选语言列表（返回列表格式）
     * 结合系统首选语言和常用语言
     * 
     * @return 候选语言列表
     */
    public static List<String> getCandidateLanguageList() {
        // Follows the same steps as joinCandidateLanguages, but always looks up against
        // getLanguageList() and returns the codes as a list instead of a joined string.
        List<String> candidateLanguages = new ArrayList<>();
        
        // 1. 获取系统首选语言并添加到候选列表
        try {
            Context context = AppContextProvider.getContext();
            Locale systemLocale = LocaleUtils.getSystemLocale(context);
            
            // getLanguageList() runs only when a system locale exists and runs inside the try, so
            // a failure in its settings reads also falls back to the defaults.
            if (systemLocale != null) {
                String language = systemLocale.getLanguage();
                String country = systemLocale.getCountry();
                
                // 构建locale字符串，格式为language-COUNTRY
                String localeString = language + (TextUtils.isEmpty(country) ? "" : "-" + country.toUpperCase());
                
                // 查找对应的语言标签
                LanguageEntry languageEntry = findLanguage(localeString, getLanguageList());
                
                if (languageEntry != null) {
                    candidateLanguages.add(languageEntry.getCode());
                }
            }
        } catch (Exception e) {
            // 如果获取系统首选语言失败，忽略错误
        }
        
        // 2. 如果没有获取到系统语言或列表为空，添加常用语言作为默认值
        if (candidateLanguages.isEmpty()) {
            // These are the same four defaults as in joinCandidateLanguages. Changing one set
            // without the other makes the string and list results disagree.
            candidateLanguages.add("zh-CN");
            candidateLanguages.add("en-US");
            candidateLanguages.add("ja-JP");
            candidateLanguages.add("ko-KR");
        }
        
        Logger.i(logTag, "getCandidateLanguagesList: " + candidateLanguages);
        return candidateLanguages;
    }

    /**
     * 获取默认语言
     */
    public static String getDefaultLanguage() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        
        // Uses the same mode test as the list methods. The LanguageValidator side gets the
        // region-qualified "zh-CN"; otherwise, for example with isUseIflyApi set but isOversea
        // clear, the result is "cn".
        if (isUseMicrosoftTranslation || (isUseIflyApi && isOversea)) {
            return "zh-CN";
        } else {
            return "cn";
        }
    }

    /**
     * 获取Fallback语言
     */
    public static String getFallbackLanguage() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        
        // Mirrors getDefaultLanguage: "en-US" on the LanguageValidator side and "en" otherwise, so
        // the fallback code has the same form as the default code.
        if (isUseMicrosoftTranslation || (isUseIflyApi && isOversea)) {
            return "en-US";
        } else {
            return "en";
        }
    }

    /**
     * 获取可用语言列表
     */
    public static List<LanguageEntry> getAvailableLanguages() {
        // 检查是否使用微软翻译API
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        // LanguageValidator.getAvailableLanguages() is fetched before the mode is tested, so it is
        // called even when the last branch returns the default table's list instead.
        int serverType = AppSettings.getInstance().getResolvedServerType();
        
        // 获取所有语言
        List<LanguageEntry> allLanguages = LanguageValidator.getAvailableLanguages();
        
        // 创建过滤后的列表
        List<LanguageEntry> filteredLanguages = new ArrayList<>();
        
        // Unlike getSupportedLanguages, this method starts from
        // LanguageValidator.getAvailableLanguages(). In the isUseIflyApi-and-isOversea mode it
        // also filters for SERVER_TYPE_ASR.
        if (isUseMicrosoftTranslation) {
            // 如果使用微软翻译API，过滤掉特定语言（包括方言）
            for (LanguageEntry entry : allLanguages){
                LanguageInfo info = entry.getInfo();
                String languageTag = (info != null) ? info.getLanguageTag() : "";
                // 过滤掉指定的语言和方言
                if (!languageTag.equals("wuu-CN") && 
                    !languageTag.equals("zh-CN-shandong") && 
                    !languageTag.equals("zh-CN-sichuan") && 
                    !languageTag.equals("as-IN") &&
                    !languageTag.equals("or-IN") && 
                    !languageTag.equals("jv-ID")) {
                    filteredLanguages.add(entry);
                }
            }
            return filteredLanguages;
        } else if (isUseIflyApi && isOversea) {
            // 海外版本时，根据服务类型过滤不支持的语言
            for (LanguageEntry entry : allLanguages) {
                LanguageInfo info = entry.getInfo();
                String languageTag = (info != null) ? info.getLanguageTag() : "";
                
                // 根据服务类型过滤
                if (serverType == Constants.SERVER_TYPE_ASR) {
                    // 不支持阿萨姆语和奥里亚语
                    if (languageTag.equals("as-IN") || languageTag.equals("or-IN")) {
                        // continue skips the add at the end of the loop body, which is how an
                        // entry is left out of the result.
                        continue;
                    }
                } else if (serverType == Constants.SERVER_TYPE_OPEN_PLATFORM) {
                    // 不支持保加利亚语、蒙古语、哈萨克语、马拉地语、阿萨姆语、奥里亚语
                    if (languageTag.equals("bg-BG") || 
                        languageTag.equals("mn-MN") || 
                        languageTag.equals("kk-KZ") || 
                        languageTag.equals("mr-IN") ||
                        languageTag.equals("as-IN") ||
                        languageTag.equals("or-IN")) {
                        continue;
                    }
                }
                
                // Every entry not skipped above reaches this add, including entries whose info is
                // null, because their tag is empty.
                filteredLanguages.add(entry);
            }
            return filteredLanguages;
        } else {
            // 其他情况返回默认的语言列表
            return DefaultLanguageTable.getAvailableLanguages();
        }
    }

    /**
     * 查找指定的语言
     */
    public static LanguageEntry findLanguage(String locale, List<LanguageEntry> languages) {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        
        // This condition is the negation of the mode test used elsewhere, so the default table
        // does the lookup only when neither mode holds. The languages list is passed through
        // untouched, so it should come from the same settings, as it does in
        // getCandidateLanguages.
        if (!isUseMicrosoftTranslation && (!isUseIflyApi || !isOversea)) {
            return DefaultLanguageTable.findLanguage(locale, languages);
        } else {
            return LanguageValidator.findLanguage(locale, languages);
        }
    }

    /**
     * 获取语言发音人
     */
    public static String getLanguageSpokesman(String language) {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        // The requested language is logged before routing, whichever table then answers.
        Logger.d(logTag, "getLanguageSpokesman language = " + language);
        // Routes the same way as findLanguage, and returns the chosen table's string as it is.
        if (!isUseMicrosoftTranslation && (!isUseIflyApi || !isOversea)) {
            return DefaultLanguageTable.getLanguageSpokesman(language);
        } else {
            return LanguageValidator.getLanguageSpokesman(language);
        }
    }

    /**
     * 获取语言名称
     */
    public static String getLanguageName(Context context, String languageTag) {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        if (!isUseMicrosoftTranslation && (!isUseIflyApi || !isOversea)) {
            return DefaultLanguageTable.getLanguageName(context, languageTag);
        } else {
            // LanguageValidator supplies a string resource id, which is resolved here through the
            // given context. The other branch passes both the context and the tag on to
            // DefaultLanguageTable.getLanguageName.
            return context.getString(LanguageValidator.getLanguageNameRes(languageTag));
        }
    }

    /**
     * Only isUseMicrosoftTranslation is checked, so the isUseIflyApi-and-isOversea mode gets the
     * default table. Neither branch applies any tag filtering.
     */
    public static List<LanguageEntry> getAllLanguages() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        if (isUseMicrosoftTranslation) {
            return LanguageValidator.getLanguageList();
        } else {
            return DefaultLanguageTable.getAllLanguages();
        }
    }

    /**
     * Has the same branches and filters as getSupportedLanguages. getCandidateLanguages and
     * getCandidateLanguageList match the system locale against this list.
     */
    public static List<LanguageEntry> getLanguageList() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        int serverType = AppSettings.getInstance().getResolvedServerType();
        
        if (isUseMicrosoftTranslation) {
            List<LanguageEntry> allLanguages = LanguageValidator.getLanguageList();
            List<LanguageEntry> filteredLanguages = new ArrayList<>();
            for (LanguageEntry entry : allLanguages){
                LanguageInfo info = entry.getInfo();
                String languageTag = (info != null) ? info.getLanguageTag() : "";
                if (!languageTag.equals("wuu-CN") &&
                        !languageTag.equals("zh-CN-shandong") &&
                        !languageTag.equals("zh-CN-sichuan") &&
                        !languageTag.equals("as-IN") &&
                        !languageTag.equals("or-IN") &&
                        !languageTag.equals("jv-ID")) {
                    filteredLanguages.add(entry);
                }
            }
            return filteredLanguages;
        } else if (isUseIflyApi && isOversea) {
            List<LanguageEntry> allLanguages = LanguageValidator.getLanguageList();
            // For SERVER_TYPE_OPEN_PLATFORM four tags are dropped. Unlike in
            // getAvailableLanguages, "as-IN" and "or-IN" stay in this branch.
            if (serverType == Constants.SERVER_TYPE_OPEN_PLATFORM) {
                List<LanguageEntry> filteredLanguages = new ArrayList<>();
                for (LanguageEntry entry : allLanguages){
                    LanguageInfo info = entry.getInfo();
                    String languageTag = (info != null) ? info.getLanguageTag() : "";
                    if (!languageTag.equals("bg-BG") &&
                            !languageTag.equals("mn-MN") &&
                            !languageTag.equals("kk-KZ") &&
                            !languageTag.equals("mr-IN")) {
                        filteredLanguages.add(entry);
                    }
                }
                return filteredLanguages;
            }
            return allLanguages;
        } else {
            return DefaultLanguageTable.getLanguageList();
        }
    }

    /**
     * In the isUseMicrosoftTranslation mode the source is
     * LanguageValidator.getTranslationLanguages() rather than getLanguageList(), with the same
     * six-tag filter. The other two branches behave like getLanguageList.
     */
    public static List<LanguageEntry> getLanguagesForTranslation() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        int serverType = AppSettings.getInstance().getResolvedServerType();
        
        if (isUseMicrosoftTranslation) {
            List<LanguageEntry> allLanguages = LanguageValidator.getTranslationLanguages();
            List<LanguageEntry> filteredLanguages = new ArrayList<>();
            for (LanguageEntry entry : allLanguages){
                LanguageInfo info = entry.getInfo();
                String languageTag = (info != null) ? info.getLanguageTag() : "";
                if (!languageTag.equals("wuu-CN") &&
                        !languageTag.equals("zh-CN-shandong") &&
                        !languageTag.equals("zh-CN-sichuan") &&
                        !languageTag.equals("as-IN") &&
                        !languageTag.equals("or-IN") &&
                        !languageTag.equals("jv-ID")) {
                    filteredLanguages.add(entry);
                }
            }
            return filteredLanguages;
        } else if (isUseIflyApi && isOversea) {
            List<LanguageEntry> allLanguages = LanguageValidator.getLanguageList();
            if (serverType == Constants.SERVER_TYPE_OPEN_PLATFORM) {
                List<LanguageEntry> filteredLanguages = new ArrayList<>();
                for (LanguageEntry entry : allLanguages){
                    LanguageInfo info = entry.getInfo();
                    String languageTag = (info != null) ? info.getLanguageTag() : "";
                    if (!languageTag.equals("bg-BG") &&
                            !languageTag.equals("mn-MN") &&
                            !languageTag.equals("kk-KZ") &&
                            !languageTag.equals("mr-IN")) {
                        filteredLanguages.add(entry);
                    }
                }
                return filteredLanguages;
            }
            return allLanguages;
        } else {
            // Falls back to DefaultLanguageTable.getLanguageList(); no translation-specific list
            // is requested from the default table.
            return DefaultLanguageTable.getLanguageList();
        }
    }

    public static List<LanguageEntry> getSpeechLanguages() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        int serverType = AppSettings.getInstance().getResolvedServerType();
        
        if (isUseMicrosoftTranslation) {
            // In the isUseMicrosoftTranslation mode the speech list is returned without any
            // filtering.
            return LanguageValidator.getSpeechLanguages();
        } else if (isUseIflyApi && isOversea) {
            // This mode starts from DefaultLanguageTable, not LanguageValidator, so the filter
            // below compares entry codes instead of tags.
            List<LanguageEntry> allLanguages = DefaultLanguageTable.getSpeechLanguages();
            if (serverType == Constants.SERVER_TYPE_OPEN_PLATFORM) {
                List<LanguageEntry> filteredLanguages = new ArrayList<>();
                for (LanguageEntry entry : allLanguages){
                    // Entries whose code exactly matches "bg", "kka", "mn", "mr" or "yo" are
                    // dropped. equals is called directly on getCode(), so a null code would throw
                    // here.
                    String code = entry.getCode();
                    if (!code.equals("bg") &&
                            !code.equals("kka") &&
                            !code.equals("mn") &&
                            !code.equals("mr") &&
                            !code.equals("yo")) {
                        filteredLanguages.add(entry);
                    }
                }
                return filteredLanguages;
            }
            return allLanguages;
        } else {
            return DefaultLanguageTable.getSpeechLanguages();
        }
    }

    /**
     * Only isUseMicrosoftTranslation is checked. Otherwise the method returns the default table's
     * speech-language list.
     */
    public static List<LanguageEntry> getAllLanguageTags() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        if (isUseMicrosoftTranslation) {
            return LanguageValidator.getLanguageTags();
        } else {
            return DefaultLanguageTable.getSpeechLanguages();
        }
    }

    /**
     * Has the same sources, branches and filters as getLanguagesForTranslation, so the UI list
     * matches the translation list under every setting.
     */
    public static List<LanguageEntry> getUiLanguages() {
        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        boolean isOversea = AppSettings.getInstance().isOversea();
        int serverType = AppSettings.getInstance().getResolvedServerType();
        
        if (isUseMicrosoftTranslation) {
            List<LanguageEntry> allLanguages = LanguageValidator.getTranslationLanguages();
            List<LanguageEntry> filteredLanguages = new ArrayList<>();
            for (LanguageEntry entry : allLanguages){
                LanguageInfo info = entry.getInfo();
                String languageTag = (info != null) ? info.getLanguageTag() : "";
                if (!languageTag.equals("wuu-CN") &&
                        !languageTag.equals("zh-CN-shandong") &&
                        !languageTag.equals("zh-CN-sichuan") &&
                        !languageTag.equals("as-IN") &&
                        !languageTag.equals("or-IN") &&
                        !languageTag.equals("jv-ID")) {
                    filteredLanguages.add(entry);
                }
            }
            return filteredLanguages;
        } else if (isUseIflyApi && isOversea) {
            List<LanguageEntry> allLanguages = LanguageValidator.getLanguageList();
            if (serverType == Constants.SERVER_TYPE_OPEN_PLATFORM) {
                List<LanguageEntry> filteredLanguages = new ArrayList<>();
                for (LanguageEntry entry : allLanguages){
                    LanguageInfo info = entry.getInfo();
                    String languageTag = (info != null) ? info.getLanguageTag() : "";
                    if (!languageTag.equals("bg-BG") &&
                            !languageTag.equals("mn-MN") &&
                            !languageTag.equals("kk-KZ") &&
                            !languageTag.equals("mr-IN")) {
                        filteredLanguages.add(entry);
                    }
                }
                return filteredLanguages;
            }
            return allLanguages;
        } else {
            return DefaultLanguageTable.getLanguageList();
        }
    }

    /**
     * 清除所有语言相关的设置
     */
    public static void clearLanguageSettings() {
        // If PrefsCache is not ready, nothing is removed; the call does nothing and raises no
        // error.
        if (!PrefsCache.getInstance().isReady()) {
            return;
        }
        
        // 清除所有模式的语言设置
        PrefsCache.getInstance().remove("mt_lang_in");
        PrefsCache.getInstance().remove("mt_lang_out");
        
        // Keys come in _in/_out pairs, one pair for each of the six prefixes. A new prefix needs
        // both of its keys removed here.
        PrefsCache.getInstance().remove("ct_lang_in");
        PrefsCache.getInstance().remove("ct_lang_out");
        
        PrefsCache.getInstance().remove("vt_lang_in");
        PrefsCache.getInstance().remove("vt_lang_out");
        
        PrefsCache.getInstance().remove("si_lang_in");
        PrefsCache.getInstance().remove("si_lang_out");
        
        PrefsCache.getInstance().remove("ft_lang_in");
        PrefsCache.getInstance().remove("ft_lang_out");
        
        PrefsCache.getInstance().remove("cat_lang_in");
        PrefsCache.getInstance().remove("cat_lang_out");
        
        // "cr_lang" is the only key that has no _in/_out pair.
        PrefsCache.getInstance().remove("cr_lang");
    }
}
