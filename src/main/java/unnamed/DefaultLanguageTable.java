/*
 * Turns the static ROWS table into fresh LanguageEntry lists and looks languages up in them. Every
 * public list getter goes through build, which pairs each row with its display-name resource by
 * position and, in every shown call, keys the entry by iFlytek code. Only getSpeechLanguages
 * leaves the dialect rows out. findLanguage makes an exact pass and then a language-prefix pass,
 * and the speaker and name lookups run it over the full list, each with its own fallback.
 */
package unnamed;

import android.content.Context;

import com.selviro.ai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The language table of the module. Each row gives a language's BCP-47 tag, its iFlytek code,
 * short code, Microsoft Translator code, iFlytek recognition parameters (language, domain,
 * accent), iFlytek speaker, Microsoft voice and kind (main language or Chinese dialect/minority).
 * The domestic (iFlytek) backend keys languages by iFlytek code ("cn", "en"); LanguageValidator
 * serves the same rows keyed by tag ("zh-CN", "en-US") for the Microsoft and overseas backends.
 * LanguageHelper picks between the two by the backend settings.
 */
public class DefaultLanguageTable {

    /**
     * build reads the columns by index: 0 tag, 1 iFlytek code, 2 short code, 3 Microsoft code, 4
     * to 6 recognition language, domain and accent, 7 speaker, 8 voice, 9 kind ("main" or
     * "dialect"). There are 31 rows, and the last five are the dialect rows.
     */
    static final String[][] ROWS = {
        {"zh-CN", "cn", "zh", "zh-Hans", "zh_cn", "iat", "mandarin", "x4_xiaoyan", "zh-CN-XiaoxiaoNeural", "main"},
        {"en-US", "en", "en", "en", "en_us", "iat", "mandarin", "x4_enus_catherine", "en-US-JennyNeural", "main"},
        {"ja-JP", "ja", "ja", "ja", "ja_jp", "iat", "mandarin", "x2_JaJp_ZhongCun", "ja-JP-NanamiNeural", "main"},
        {"ko-KR", "ko", "ko", "ko", "ko_kr", "iat", "mandarin", "x2_KoKr_Kyuri", "ko-KR-SunHiNeural", "main"},
        {"fr-FR", "fr", "fr", "fr", "fr_fr", "iat", "mandarin", "x2_FrRgM_Lisa", "fr-FR-DeniseNeural", "main"},
        {"de-DE", "de", "de", "de", "de_DE", "iat", "mandarin", "x2_DeDe_Christiane", "de-DE-KatjaNeural", "main"},
        {"es-ES", "es", "es", "es", "es_es", "iat", "mandarin", "x2_spes_aurora", "es-ES-ElviraNeural", "main"},
        {"ru-RU", "ru", "ru", "ru", "ru-ru", "iat", "mandarin", "x2_ruru_keshu", "ru-RU-SvetlanaNeural", "main"},
        {"it-IT", "it", "it", "it", "it_IT", "iat", "mandarin", "x2_ItIt_Anna", "it-IT-ElsaNeural", "main"},
        {"pt-PT", "pt", "pt", "pt", "pt_PT", "iat", "mandarin", "x2_PtPt_Ana", "pt-PT-RaquelNeural", "main"},
        {"ar-SA", "ar", "ar", "ar", "ar_il", "iat", "mandarin", "x2_ArEg_Yasmin", "ar-SA-ZariyahNeural", "main"},
        {"th-TH", "th", "th", "th", "th_TH", "iat", "mandarin", "x2_ThTh_Kanya", "th-TH-PremwadeeNeural", "main"},
        {"vi-VN", "vi", "vi", "vi", "vi_VN", "iat", "mandarin", "x2_ViVn_Linh", "vi-VN-HoaiMyNeural", "main"},
        {"id-ID", "id", "id", "id", "id_ID", "iat", "mandarin", "x2_IdId_Kris", "id-ID-GadisNeural", "main"},
        {"hi-IN", "hi", "hi", "hi", "hi_in", "iat", "mandarin", "x2_HiIn_Mohita", "hi-IN-SwaraNeural", "main"},
        {"tr-TR", "tr", "tr", "tr", "tr_TR", "iat", "mandarin", "x2_TrTr_Mira", "tr-TR-EmelNeural", "main"},
        {"zh-TW", "zh-TW", "zh", "zh-Hant", "zh_cn", "iat", "taiwanese", "x2_xiaoyuan", "zh-TW-HsiaoChenNeural", "main"},
        {"yue-HK", "cn_cantonese", "zh", "yue", "zh_cn", "iat", "cantonese", "x4_xiaoyue", "zh-HK-HiuMaanNeural", "main"},
        {"bg-BG", "bg", "bg", "bg", "bg_bg", "iat", "mandarin", "x2_BgBg_Kalina", "bg-BG-KalinaNeural", "main"},
        {"mn-MN", "mn", "mn", "mn", "mn_mn", "iat", "mandarin", "x2_MnMn_Yesui", "mn-MN-YesuiNeural", "main"},
        {"kk-KZ", "kka", "kk", "kk", "kk_kz", "iat", "mandarin", "x2_KkKz_Aigul", "kk-KZ-AigulNeural", "main"},
        {"mr-IN", "mr", "mr", "mr", "mr_in", "iat", "mandarin", "x2_MrIn_Aarohi", "mr-IN-AarohiNeural", "main"},
        {"yo-NG", "yo", "yo", "yo", "yo_ng", "iat", "mandarin", "x2_YoNg_Ayo", "en-NG-EzinneNeural", "main"},
        {"as-IN", "as", "as", "as", "as_in", "iat", "mandarin", "x2_AsIn_Priyom", "as-IN-YashicaNeural", "main"},
        {"or-IN", "or", "or", "or", "or_in", "iat", "mandarin", "x2_OrIn_Subhasini", "or-IN-SubhasiniNeural", "main"},
        {"jv-ID", "jv", "jv", "jv", "jv_id", "iat", "mandarin", "x2_JvId_Siti", "jv-ID-SitiNeural", "main"},
        {"bo-CN", "cn_tibetan", "bo", "bo", "zh_cn", "iat", "tibetan", "x2_xiaoyan", "zh-CN-XiaoxiaoNeural", "dialect"},
        {"ug-CN", "cn_uyghur", "ug", "ug", "zh_cn", "iat", "uyghur", "x2_xiaoyan", "zh-CN-XiaoxiaoNeural", "dialect"},
        {"zh-CN-sichuan", "cn_sichuanese", "zh", "zh-Hans", "zh_cn", "iat", "lmz", "x2_xiaorong", "zh-CN-sichuan-YunxiNeural", "dialect"},
        {"zh-CN-shandong", "cn_shandongnese", "zh", "zh-Hans", "zh_cn", "iat", "shandong", "x2_xiaoyan", "zh-CN-shandong-YunxiangNeural", "dialect"},
        {"wuu-CN", "cn_shanghainese", "zh", "zh-Hans", "zh_cn", "iat", "shanghainese", "x2_xiaoyan", "wuu-CN-XiaotongNeural", "dialect"},    };

    /**
     * This array is parallel to ROWS: entry i names row i. Adding, removing or reordering a row
     * needs the same change here; otherwise build pairs rows with the wrong names or runs past the
     * end of this array.
     */
    static int[] nameRes() {
        return new int[]{
            R.string.ysai_lang_zh_cn,
            R.string.ysai_lang_en_us,
            R.string.ysai_lang_ja_jp,
            R.string.ysai_lang_ko_kr,
            R.string.ysai_lang_fr_fr,
            R.string.ysai_lang_de_de,
            R.string.ysai_lang_es_es,
            R.string.ysai_lang_ru_ru,
            R.string.ysai_lang_it_it,
            R.string.ysai_lang_pt_pt,
            R.string.ysai_lang_ar_sa,
            R.string.ysai_lang_th_th,
            R.string.ysai_lang_vi_vn,
            R.string.ysai_lang_id_id,
            R.string.ysai_lang_hi_in,
            R.string.ysai_lang_tr_tr,
            R.string.ysai_lang_zh_tw,
            R.string.ysai_lang_yue_hk,
            R.string.ysai_lang_bg_bg,
            R.string.ysai_lang_mn_mn,
            R.string.ysai_lang_kk_kz,
            R.string.ysai_lang_mr_in,
            R.string.ysai_lang_yo_ng,
            R.string.ysai_lang_as_in,
            R.string.ysai_lang_or_in,
            R.string.ysai_lang_jv_id,
            R.string.ysai_lang_bo_cn,
            R.string.ysai_lang_ug_cn,
            R.string.ysai_lang_zh_cn_sichuan,
            R.string.ysai_lang_zh_cn_shandong,
            R.string.ysai_lang_wuu_cn,        };
    }

    /** Builds fresh entries (pickers set their selection flags), keyed by tag or by iFlytek code. */
    static List<LanguageEntry> build(boolean byTag, boolean withDialects) {
        int[] names = nameRes();
        List<LanguageEntry> list = new ArrayList<>();
        // The index runs over every row, even the ones that are skipped, so names[i] stays aligned
        // with ROWS[i].
        for (int i = 0; i < ROWS.length; i++) {
            String[] r = ROWS[i];
            // With withDialects false, rows whose column 9 is "dialect" are dropped, e.g. bo-CN
            // and wuu-CN, leaving 26 entries.
            if (!withDialects && "dialect".equals(r[9])) {
                continue;
            }
            // byTag picks the entry's key: the tag from column 0, or the iFlytek code from column
            // 1 (for "yue-HK" that is "cn_cantonese"). The tag goes in as the second argument
            // either way.
            list.add(new LanguageEntry(byTag ? r[0] : r[1], r[0], names[i], r[2], r[3], r[4], r[5], r[6], r[7], r[8]));
        }
        return list;
    }

    public static List<LanguageEntry> getAllLanguages() {
        // This method and the next three all call build(false, true), so each call returns a new
        // list of all 31 rows keyed by iFlytek code.
        return build(false, true);
    }

    public static List<LanguageEntry> getLanguageList() {
        return build(false, true);
    }

    public static List<LanguageEntry> getSupportedLanguages() {
        return build(false, true);
    }

    public static List<LanguageEntry> getAvailableLanguages() {
        return build(false, true);
    }

    /** Languages that speech synthesis and machine translation serve (no dialects). */
    public static List<LanguageEntry> getSpeechLanguages() {
        // Keyed by iFlytek code like the other getters, but without the five dialect rows.
        return build(false, false);
    }

    /**
     * Finds the entry named by locale in languages: by its code, tag or Microsoft code, else by the
     * language part of a tag ("fr-CA" finds French). Null when nothing matches.
     */
    public static LanguageEntry findLanguage(String locale, List<LanguageEntry> languages) {
        // A null or empty locale, or a null list, returns null before any lookup.
        if (locale == null || locale.isEmpty() || languages == null) {
            return null;
        }
        // The exact pass covers the whole list before the prefix pass starts. An exact match later
        // in the list therefore wins over an earlier entry that only shares the language part.
        for (LanguageEntry entry : languages) {
            if (entry.matches(locale)) {
                return entry;
            }
        }
        // Takes the part before the first hyphen; a locale without a hyphen is used whole, e.g.
        // "fr-CA" gives "fr".
        String base = locale.split("-")[0];
        for (LanguageEntry entry : languages) {
            // The base may equal the entry's code or the first part of its tag, ignoring case, and
            // list order decides among several matches. A locale such as "zh-SG" that matches no
            // entry exactly falls to base "zh", and zh-CN, listed before zh-TW and the dialects,
            // is returned.
            if (base.equalsIgnoreCase(entry.getCode()) || entry.getLanguageTag().split("-")[0].equalsIgnoreCase(base)) {
                return entry;
            }
        }
        return null;
    }

    public static String getLanguageSpokesman(String language) {
        LanguageEntry entry = findLanguage(language, getAllLanguages());
        // An unknown or null language falls back to the same speaker the zh-CN row uses.
        return entry == null ? "x4_xiaoyan" : entry.getSpokesman();
    }

    /** Display name of the language, or the code itself when the table lacks it. */
    public static String getLanguageName(Context context, String languageTag) {
        LanguageEntry entry = findLanguage(languageTag, getAllLanguages());
        if (entry == null) {
            // Null or empty input also ends up here and comes back unchanged.
            return languageTag;
        }
        return context.getString(entry.getNameRes());
    }
}
